/*
 * Downloads one shared document named by a link through an ActiveSync ItemOperations Fetch and
 * copies it into a local folder. makeupEASCommand builds a single Fetch for the link, with user
 * name and password options when both are given, and has the command write the download into the
 * cache directory. handleResponse checks the fetch status and the temporary file, then copies that
 * file into mPath under a name that does not clash with existing files. After a copy that produces
 * a non-empty file, getSavedPath returns the resulting absolute path; until then it returns null.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandAttachmentItemOperations;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseAttachmentItemOperations;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.DocumentLibrary.LinkIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.PasswordElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.RangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.UserNameElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.manager.EnvironmentManager;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;
import com.brivirix.hd3.domain.utils.BinaryTempFileInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

/**
 * Job for Fetch the original file that stored file engine.
 */
@Deprecated
public class JobFetchSharedResources extends Job {

    private static final String TAG = JobSearchSharedResources.class.getSimpleName();

    /**
     * Link sent as the LinkId of the fetch; its last URI path segment also becomes the local file
     * name.
     */
    private String mValue;
    /**
     * Directory the downloaded file is copied into; handed to getDefaultDownloadFile as its parent
     * folder.
     */
    private String mPath;
    private String mUserId;
    private String mPassword;
    /**
     * Set only when the copied file has a length above zero, so it stays null after any failure or
     * empty download.
     */
    private String mSavedPath = null;

    /**
     * Folder the command writes the temporary download into, before it is copied to mPath.
     */
    private final File mCacheDir;
    private final EnvironmentManager mEnvManager;

    public JobFetchSharedResources(Context context, CommandNotifier notifier, String value,
            String savePath, String userId, String password, DomainFactory factory) {
        super(context, factory, notifier);

        mValue = value;
        mPath = savePath;
        mUserId = userId;
        mPassword = password;

        mCacheDir = factory.getFileManager().getCacheDir();
        mEnvManager = factory.getEnvManager();
    }

    @Override
    public int parseElement(TopLevelElement top) throws EASResponseException {
        // Returns 0 without reading the element; the result is handled in handleResponse instead.
        return 0;
    }

    @Override
    protected EASCommandBase<EASRequest, EASResponse> makeupEASCommand(Properties prop)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException,
            SSLException, UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
            Exceptions.UnSupportedJobException {
        // The storage check comes first, so unmounted storage throws StorageNotReadyException even
        // when mValue is also null.
        if (!mEnvManager.isSdCardMounted()) {
            throw new Exceptions.StorageNotReadyException();
        }
        if (mValue == null) {
            throw new IllegalArgumentException("Value should not be NULL.");
        }

        CommandAttachmentItemOperations command = null;
        OptionsElement opt = null;
        // A one-element array, so the request always carries exactly one Fetch.
        FetchElement[] fetch = new FetchElement[1];

        // Both values must be non-empty; if either is null or empty, opt stays null and the Fetch
        // carries no options element.
        if (!TextUtils.isEmpty(mUserId) && !TextUtils.isEmpty(mPassword)) {
            // No range is given, so the whole shared resource is fetched when credentials are
            // given.
            opt = new OptionsElement(null, null,
                    UserNameElement.createInstance(mUserId),
                    PasswordElement.createInstance(mPassword), null, null, null, null);
        }
        fetch[0] = new FetchElement(new LinkIdElement(mValue), opt);
        ItemOperationsElement itemOperations = new ItemOperationsElement(fetch);

        // The cache path becomes the download folder, and the response later reports the temporary
        // file path inside it.
        String attachmentFolder = mCacheDir.getAbsolutePath();
        command = new CommandAttachmentItemOperations(mNetworkManager.createHttpClient(prop),
                getFileManager(), itemOperations, attachmentFolder,
                null, null);
        return (EASCommandBase) command;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EASClientException {
        assert response != null;

        // A link whose path ends in /docs/report.pdf gives "report.pdf"; a link with no path
        // segment gives null, which getDefaultDownloadFile rejects with an IOException.
        String displayName = Uri.parse(mValue).getLastPathSegment();
        String contentType = null;
        InputStream in = null;
        int status;
        String tempFilePath;

        try {
            ResponseAttachmentItemOperations fileItemOperation =
                    (ResponseAttachmentItemOperations) response;
            status = fileItemOperation.getFetchStatus();
            tempFilePath = fileItemOperation.getDownloadFilePath();
            contentType = fileItemOperation.getFileType();

            // Falls back to the generic binary type when the response gives no file type.
            if (contentType == null) {
                contentType = "application/octet-stream";
            }

            // A success status alone is not enough; without a temporary path the branch fails as
            // well.
            if (status == StatusElement.SUCCESS.enumValue() && tempFilePath != null) {
                IFile output = mFileManager.newFile(new File(tempFilePath));
                // A reported but missing temporary file counts as a failed fetch.
                if (!output.exists()) {
                    throw new EASResponseException(
                            "Failed to get shared resources file.");
                }
                in = new BinaryTempFileInputStream(output);

                // Picks a file in mPath that does not exist yet, so an earlier download is never
                // overwritten.
                File destFile = getDefaultDownloadFile(mPath, displayName);
                FileOutputStream out = new FileOutputStream(destFile);
                if (out != null) {
                    try {
                        // downloading
                        copyLarge(in, out);
                        // An empty copy leaves a zero-length file at destFile but keeps mSavedPath
                        // null.
                        if (destFile.length() > 0) {
                            mSavedPath = destFile.getAbsolutePath();
                        }
                    } catch (IOException e) {
                        // Any copy failure is reported as low storage, but the outer catch then
                        // wraps it again.
                        throw new Exceptions.StorageLowException();
                    } finally {
                        // The streams are closed here, and in is set to null so the outer finally
                        // does not close it a second time.
                        out.flush();
                        out.close();
                        in.close();
                        in = null;
                    }
                }
            } else {
                throw new EASResponseException("Failed to get shared resources file.");
            }
        } catch (Exception e) {
            // Every exception raised in the try block, including the EASResponseException and
            // StorageLowException thrown above, leaves this method as an EASClientException.
            throw new EASClientException(e);
        } finally {
            // This close runs only when a failure happened after in was opened but before the
            // inner try, such as getDefaultDownloadFile or the FileOutputStream constructor
            // throwing.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    public String getSavedPath() {
        return mSavedPath;
    }

    /**
     * Copy the stream from the {@code input} write to {@code output}.
     * @return the number of bytes copied
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        // Copies in 16 KiB chunks.
        byte[] buffer = new byte[16384];
        long count = 0;
        int n = 0;

        // read returns -1 at end of stream; for a 40000-byte input the reads give 16384, 16384 and
        // 7232 bytes, so count ends at 40000.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            // Flushes after each chunk as well as once at the end.
            output.flush();
            count += n;
        }
        output.flush();
        return count;
    }

    public File getDefaultDownloadFile(String localPath, String displayName) throws IOException {
        if (displayName != null) {
            // getName keeps only the final name part, so "a/b/report.pdf" becomes "report.pdf";
            // empty, "." and ".." are then rejected.
            displayName = new File(displayName).getName();
        }
        if (TextUtils.isEmpty(displayName) || ".".equals(displayName)
                || "..".equals(displayName)) {
            throw new IOException("Failed a build display name.");
        }

        File file = null;
        String name = displayName;
        int position;
        int index = 1;

        // Tries the plain name first, then numbered names; the loop checks "(1)" through "(997)"
        // and throws when all of them exist.
        do {
            file = new File(localPath, name);
            if (!file.exists()) {
                return file;
            }
            // The dot is found in the original displayName, so suffixes never pile up: report.pdf
            // gives report(1).pdf, then report(2).pdf, not report(1)(2).pdf.
            position = displayName.lastIndexOf('.');
            // A dot at index 0, as in ".profile", is not treated as an extension, so the name
            // becomes ".profile(1)".
            if (position > 0) {
                name = displayName.substring(0, position) + "(" + index + ")"
                        + displayName.substring(position);
            } else {
                name = displayName + "(" + index + ")";
            }
        } while (++index < 999);

        throw new IOException("Failed a build localPath.");
    }
}
