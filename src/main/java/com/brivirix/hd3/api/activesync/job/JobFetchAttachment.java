/*
 * Downloads one attachment over Exchange ActiveSync and stores it through the file manager.
 * makeupEASCommand picks an ItemOperations Fetch command when isAboveVer14 accepts
 * mProtocolVersion, otherwise a GetAttachment command, and on a retry may first switch to a legacy
 * version read from the account's extra data. handleResponse then either opens the file the
 * ItemOperations command already downloaded, or copies the GetAttachment body into a temp file
 * through mWriteResponse; it sets the attachment's MIME type and calls saveAttachment. Because
 * mProtocolVersion is read by both methods, the version chosen while building the command also
 * decides which response branch runs. interrupted() may be called from another thread: it aborts
 * the stored request and sets a flag, and handleResponse checks that flag at several points and
 * returns 131086.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64DataException;
import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandAttachmentItemOperations;
import com.brivirix.hd3.api.activesync.protocol.command.CommandGetAttachment;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseAttachmentItemOperations;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseGetAttachment;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.FileReferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementSupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.consts.GeneralKey;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;
import com.brivirix.hd3.domain.utils.Base64TempFileInputStream;
import com.brivirix.hd3.domain.utils.BinaryTempFileInputStream;
import com.brivirix.hd3.domain.utils.MimeTable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 첨부 파일 다운로드를 수행하는 Activesync Job클래스이다.
 * EAS14 이상의 버젼인 경우 ItemOpearation을 이용해서 첨부파일을 다운로드 수행한다.
 * EAS12이하의 버젼인 경우 GetAttachment를 이용해서 첨부파일을 다운로드 수행한다.
 *
 * 첨부 파일은 수신된 Attachment 객체로부터 첨부파임의 위치 정보를 알아 그것으로 부터
 * 첨부 파일을 다운로드 한다. 따라서 수신된 첨부파일의 정보가 저장되는 Attachment 객체는
 * 반드시 초기화 되어 있어야 한다.
 *
 * 첨부파일의 다운로드가 완료되면 첨부파일은 파라미터로 입력 받은 Attachment 객체의 정보를
 * 기반으로 디스크에 저장된다.
 */
public class JobFetchAttachment extends Job {
	private static final String TAG = "JobFetchAttachment";
	private final AccountEntity mAccount;
	private final AttachmentEntity mAttachment;
	private final File mCacheDir;
	private final FileManager.IAttachmentResponse mWriteResponse;
    private final String mRequiredAccountName;
	/**
	 * Request currently in flight, guarded by this object's monitor so interrupted() can abort it;
	 * it is stored when the ItemOperations command is built and again at the start of
	 * handleResponse.
	 */
	private EASRequest mRequest;
	/**
	 * Once set by interrupted(), nothing in this class clears it, so every later check in
	 * handleResponse returns 131086.
	 */
	private boolean mInterrupted;
    private boolean mIRMSupport;
    /**
     * Starts as the constructor argument and may be replaced on a retry; makeupEASCommand and
     * handleResponse both branch on it.
     */
    private double mProtocolVersion;
    /**
     * Only these versions are offered to EASVersion.getVersion when a retry falls back to a legacy
     * protocol.
     */
    private static final EASVersion[] SUPPORTED_LEGACY_VERSIONS = {
        EASVersion.EAS_12_1,
        EASVersion.EAS_12_0,
        EASVersion.EAS_2_5,
    };

    /**
     * 컨트럭터
     * @param account 계정 정보
     * @param attachment 첨부 파일 식별자로 이 attacment 객체는 반드시 Location정보가 설정되어 있어야 한다.
     * @param receiver 첨부파일 저장을 담당하는 저장자 객채
     */
	public JobFetchAttachment(Context context, final CommandNotifier handler, double protocolVersion, AccountEntity account,
			final AttachmentEntity attachment, FileManager.IAttachmentResponse receiver, DomainFactory factory) {
		super(context, factory, handler);
        mProtocolVersion = protocolVersion;
		// The cache directory is read once here; later branches create and write files under it.
		mCacheDir = factory.getFileManager().getCacheDir();
		mAttachment = attachment;
		mWriteResponse = receiver;
		mAccount = account;
        // Falls back to "unknown" when no account is given, so the field is never null.
        if (account != null && account != null) {
            mRequiredAccountName = account.getEmailAddress();
        } else {
            mRequiredAccountName = "unknown";
        }

        // 0x1000000: IRM support flag of the account
        if (account != null && (account.getFlags() & 0x1000000) != 0) {
            mIRMSupport = true;
        } else {
            mIRMSupport = false;
        }
	}

	/**
	 * GetAttachment에 대한 응답은 헤더정보로 파싱할 정보도 없이 Body에
	 * 첨부 파일 내용만 실제로 반환되기 때문에
	 * 응답에서는 아무것도 파싱할 것이 없다.
	 */
	@Override
	public int parseElement(final TopLevelElement eles) throws EASResponseException {

		return 0;
	}

	/**
	 * 첨부 파일 요청 객체를 구성하여 헬퍼가 실제 서버로 요청을 수행할 수 있도록 해준다.
	 */
	@Override
	protected EASCommandBase<EASRequest, EASResponse> makeupEASCommand(Properties requestProperties) throws IllegalArgumentException,
			EASClientException, EASVersionException, PolicyException, MalformedURLException,
			ProtocolException, NxHttpResponseException, SSLException, UnknownHostException,
			SocketException, SocketTimeoutException, InterruptedIOException, IOException,
			Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        EASCommandBase result = null;

        // On a retry the request may drop to a legacy protocol version; on the first attempt the
        // constructor's version is used unchanged.
        if (isRetried()) {
            LogTimber.tag(TAG).i("retry attachment download with legacy command.");
            // Only the first stored extra-data entry is parsed as JSON; a null or empty list
            // leaves the version as it was.
            List<String> extraDatas = mAccountRepository
                    .getAccountExt(mAccount.getId(), GeneralKey.EXTRA_DATA.toString());
            if (extraDatas != null && extraDatas.size() > 0) {
                try {
                    JSONObject json = new JSONObject(extraDatas.get(0));
                    // optString gives an empty string when the key is absent, and a null result
                    // from getVersion also leaves the version unchanged.
                    String versionStr = json.optString("MS-ASProtocolVersions");
                    EASVersion findVersion = EASVersion.getVersion(SUPPORTED_LEGACY_VERSIONS,
                            versionStr);
                    if (findVersion != null) {
                        LogTimber.tag(TAG).d("trying... EAS[%s]", findVersion.toString());
                        // The field and the request header are updated together, so the command
                        // branch chosen below and the version sent to the server agree.
                        mProtocolVersion = EASVersion.getProtocolVersionDouble(findVersion.toString());
                        requestProperties.setProperty("MS-ASProtocolVersion",
                                findVersion.toString());
                    }
                } catch (JSONException e) {
                    // A malformed JSON entry is only logged; the retry goes on with the version
                    // already held.
                    LogTimber.tag(TAG).wtf(e, "unexpected.\n");
                }
            }
        }

		if(isAboveVer14(mProtocolVersion)) {
            OptionsElement options = null;
            FetchElement fetchElement = null;
            // Without the IRM flag the Fetch element is built with null options, so no
            // rights-management support is requested.
            if (mIRMSupport) {
                options = new OptionsElement(null, null, null, null, null, null, null,
                        RightsManagementSupportElement.createInstance(true));
            }
            // The attachment's location becomes the file reference, so the attachment must already
            // carry its location.
            fetchElement = new FetchElement(options, FileReferenceElement.createInstance(mAttachment.getLocation()));

			final ItemOperationsElement roorEle = new ItemOperationsElement(new FetchElement[] { fetchElement });

			final String attachFolder = mCacheDir.getAbsolutePath();
			// This command is given the cache folder and the write-response object, so it writes
			// the download to a file there itself; handleResponse later reads that file's path.
			result = new CommandAttachmentItemOperations(mNetworkManager.createHttpClient(requestProperties), getFileManager(), roorEle, attachFolder, null, mWriteResponse);
			// Storing the request now lets interrupted() abort the download while it runs; the
			// GetAttachment branch does not store it here, so its request becomes abortable only
			// once handleResponse calls setRequest.
			setRequest(((CommandAttachmentItemOperations) result).getRequest());
		} else {
			result = new CommandGetAttachment(mNetworkManager.createHttpClient(requestProperties), getFileManager(), mAttachment.getLocation());
		}

		return result;
	}

	/**
	 * Synchronized with setRequest, so an abort cannot miss a request stored at the same moment;
	 * the flag is set even when no request is held yet.
	 */
	public synchronized void interrupted() {
		if (mRequest != null) {
			mRequest.abort();
		}
		mInterrupted = true;
	}

	public synchronized void setRequest(EASRequest request) {
		mRequest = request;
	}

	private synchronized boolean isInterrupted() {
		return mInterrupted;
	}

	/**
	 * 첨부파일 다운로드 요청 처리후 응답 결과를 파싱해서 첨부 파일을 디스크에 저장한다.
	 */
	@Override
	protected int handleResponse(EASRequest aRequest, EASResponse aResponse)
			throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
		// Only checked when assertions are enabled; a null response otherwise fails on first use
		// below.
		assert aResponse != null;

		// 131086: canceled by the user
		if (isInterrupted()) {
			return 131086;
		}

		// Keeps the request reachable for interrupted() during the long copy and save steps that
		// follow.
		this.setRequest(aRequest);
        ResponseAttachmentItemOperations fileItemOperation = null;
		InputStream in = null;
		try {
			String contentType = null;

			long contentLen = 0;
			if (isAboveVer14(mProtocolVersion)) {
				fileItemOperation = (ResponseAttachmentItemOperations)aResponse;
				// The fetch status decides success; the sync status is only logged.
				int status = fileItemOperation.getFetchStatus();
                final int syncStatus = fileItemOperation.getSyncStatus();
				final String filePath = fileItemOperation.getDownloadFilePath();
				contentType = fileItemOperation.getFileType();
                LogTimber.tag(TAG, mAccount.getId()).w("Attachment response: %d, %s, %d", status, contentType, syncStatus);
				// A missing file type is treated as generic binary before the MIME lookup.
				if (contentType == null) {
					contentType = "application/octet-stream";
				}

				// Success needs both a SUCCESS status and a downloaded file path; a SUCCESS status
				// with no path falls into the failure branch.
				if( status == StatusElement.SUCCESS.enumValue() && filePath != null ) {
					if( isInterrupted() ) {
						return 131086;
					}

					IFile file = mFileManager.newFile(new File(filePath));

					// A path whose file no longer exists is reported as an I/O failure of the
					// response.
					if (file.exists()) {
						contentLen = file.length();
					} else {
						throw new EASResponseException(
								"Failed to get attachment file.(I/O failed)");
					}

					// The response says whether the stored file holds raw bytes or Base64 text,
					// and the stream is chosen to match.
					if( fileItemOperation.isBinaryContents() ) {
						in = file.newBufferedInputStream();
					} else {
						in = new Base64TempFileInputStream(file);
					}
				} else {
                    LogTimber.tag(TAG, mAccount.getId()).w("Failed to get attachment file. status: %d, path: %s, type: %s",
                            status, filePath, contentType);
					// Status 10 maps to error code 65649 and any other failing status, for example
					// 2, maps to 131079; the code travels inside the exception.
					final int errorCode = (status == 10 ? 65649 : 131079);
					throw new EASResponseException("Failed to get attachment file. code:" + errorCode, errorCode);
				}

				// The MIME type is set before saving so the saved attachment carries it.
				final String type = MimeTable.getMimeType(contentType, mAttachment.getFileName());
				mAttachment.setMimeType(type);

                mFileManager.saveAttachment(in, mAttachment);
                mWriteResponse.end();
			} else {
				// The legacy response has no status element: the body stream is the attachment
				// itself.
				contentType = ((ResponseGetAttachment) aResponse).getContentType();
				in = ((ResponseGetAttachment) aResponse).getResponseBodyStream();
				// The response is consumed before throwing so its connection resources are
				// released.
				if (in == null) {
					((ResponseGetAttachment) aResponse).consume(); // Clean up everything...
					throw new EASResponseException("Empty GetAttachment response.");
				}
				if (!(in instanceof BufferedInputStream)) {
					in = new BufferedInputStream(in);
				}
				// The declared length is handed to begin and copyAll to size the copy.
				contentLen = ((ResponseGetAttachment) aResponse).getContentLength();
				final String attachFolder = mCacheDir.getAbsolutePath();
				File baseCacheDir = new File(attachFolder);
				// Create cache folder
				if (!baseCacheDir.exists() && baseCacheDir.mkdirs() == false) {
                    Log.e("JobFetchAttachment", "Attachment Folder is created Fail!!");
                    throw new IOException("Attachment Folder is created Fail!!");
                }

                IFile attachFile = mFileManager.createTempFile("attachment_file", null, baseCacheDir);
                BufferedOutputStream os = attachFile.newBufferedOutputStream();
                try {
					// Copying happens only when begin accepts the length; otherwise the temp file
					// stays as created and the steps below still read it.
					if (mWriteResponse.begin(contentLen) ) {
						mWriteResponse.copyAll(contentLen, in, os);
					}
				} catch (IOException e) {
					// Remove the partial file when the transfer fails.
					if( attachFile.exists() ) {
						// A failed transfer deletes the partial temp file before the error
						// propagates.
						attachFile.delete();
					}
					throw e;
				} finally {
					// This runs on success and failure alike; setting in to null stops the outer
					// finally from closing the body stream a second time.
					os.flush();
					os.close();
					in.close();
					in = null;
					((ResponseGetAttachment) aResponse).consume(); // Clean up everything...
				}

				// A cancel that arrived during the copy is honoured before any decoding or saving.
				if (isInterrupted()) {
					return 131086;
				}

				// A message/rfc822 body is read back through Base64 decoding; every other type is
				// read as raw bytes.
				if (false == TextUtils.isEmpty(contentType) && MimeTable.mimeTypeMatches(contentType, "message/rfc822")) { // $$ EML
                    in = new Base64TempFileInputStream(attachFile);
				} else {
					in = new BinaryTempFileInputStream(attachFile);
				}

				// Only an exact, case-insensitive match of the generic type is refined using the
				// file contents and file name; a type carrying parameters is left as it is.
				if ("application/octet-stream".equalsIgnoreCase(contentType)) {
					contentType = MimeTable.getContentTypeByMagicCode(contentType, attachFile, mAttachment.getFileName());
					LogTimber.tag(TAG).i("ContentType = "+contentType + ", fileName :"+mAttachment.getFileName());
				}

				final String type = MimeTable.getMimeType(contentType, mAttachment.getFileName());
				mAttachment.setMimeType(type);

				// If Base64 decoding fails, the stream is expired and the same temp file is saved
				// again as raw bytes; when the stream was not Base64 the exception is swallowed
				// and nothing is retried.
				try {
                    mFileManager.saveAttachment(in, mAttachment);
				} catch (Base64DataException base64DataException) {
					if (in instanceof Base64TempFileInputStream) {
						base64DataException.printStackTrace();
						((Base64TempFileInputStream) in).expire();
						in = new BinaryTempFileInputStream(attachFile);
                        mFileManager.saveAttachment(in, mAttachment);
					}
				}

                mWriteResponse.end();
			}

			if (in == null) {
				throw new EASResponseException("Empty GetAttachment response.");
			}
		} catch (FileNotFoundException fnfe) {
            throw new EASClientException(fnfe);
		} catch (SecurityException se) {
            throw new EASClientException(se);
		} catch (IOException ioe) {
            throw new EASClientException(ioe);
		} finally {
			// Close errors are only printed, so they never hide the result or an exception already
			// in flight.
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

            // The ItemOperations response is cleaned up whether the save succeeded or threw.
            if (fileItemOperation != null) {
                try {
                    fileItemOperation.cleanup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}

		return 0;
	}
}
