/*
 * Downloads one attachment over ActiveSync and reports progress to an optional callback. download
 * first checks the stop state, then builds a JobFetchAttachment whose response handler copies the
 * stream in 16 KB chunks and throttles progress reports. It then applies the policy and compliance
 * limits and runs the job. The result is the job's status, the code carried by an
 * EasCommonException, 413 for policy refusals, or fixed codes for a stopped operation and for
 * other failures. The job is kept in a field shared with forceStop, which aborts the operation and
 * interrupts that job.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobFetchAttachment;
import com.brivirix.hd3.api.base.exception.DisallowedMaxRequestException;
import com.brivirix.hd3.api.base.exception.DisallowedRequestException;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.model.AttachmentDownloadCallback;
import com.brivirix.hd3.domain.model.AttachmentDownloader;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.repository.PolicyRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EasAttachmentSync extends EasOperation implements AttachmentDownloader {
    private static final String TAG = "EasAttachmentLoader";

    /**
     * 16384 bytes: the read buffer size and also the unit by which getCallbackRefreshFrequency
     * counts chunks.
     */
    private static final int CHUNK_SIZE = 16 * 1024;
    private static final long NOTIFY_CALLBACK_TIMEOUT_MILLIS = 5000; // 5 seconds.
    private static final long NOTIFY_INLINE_CALLBACK_TIMEOUT_MILLIS = 10000; // 10 seconds.
    private static final long NOTIFY_BACKGROUND_CALLBACK_TIMEOUT_MILLIS = 20000; // 20 seconds.
    /**
     * The 500 ms and 1 s gaps only gate foreground non-inline reports; the 1.5 s floor in copy
     * applies after them.
     */
    private static final long NOTIFY_MINIMUM_CALLBACK_TIMEOUT_MILLIS = 500; // 500ms.
    private static final long NOTIFY_MEDIUM_CALLBACK_TIMEOUT_MILLIS = 1000; // 1 seconds.

    private final Context mContext;
    private final AttachmentDownloadCallback mCallback;
    private final PolicyRepository mPolicyRepo;
    private final PolicyEntity mPolicy;
    /**
     * Replaced on every download call; forceStop interrupts whichever job is held here, if any.
     */
    private JobFetchAttachment mJobFetchAttachment;

    public EasAttachmentSync(Context context, AccountEntity account, CommandAlarm alarm,
            AttachmentDownloadCallback callback, DomainFactory domainFactory) {
        super(account, alarm, domainFactory);
        mContext = context;
        mCallback = callback;
        mPolicyRepo = domainFactory.getPolicyRepository();
        // The policy is read once here, so a policy change after construction does not affect this
        // instance.
        mPolicy = mPolicyRepo.restorePolicyWithIdProxy(account.getPolicyKey());
    }

    /**
     * With no callback, status and progress reports are silently dropped.
     */
    public void doStatusCallback(long messageId, long attachmentId, long attachmentSize, int status, int progress) {
        if (mCallback != null) {
            mCallback.loadAttachmentStatus(messageId, attachmentId, attachmentSize, status, progress);
        }
    }

    public void doProgressCallback(long messageId, long attachmentId, long attachmentSize, int progress) {
        // status 1: download in progress
        doStatusCallback(messageId, attachmentId, attachmentSize, 1, progress);
    }

    /**
     * True only for protocol 14.0 or later on a server that is not genuine Exchange; a null
     * account gives false.
     */
    private boolean allowRetry(AccountEntity account) {
        if (account == null) {
            return false;
        }

        if (EASVersion.getProtocolVersionDouble(account.getProtocolVersion()) >= 14.0 && !ServerType.isGenuineExchange(account.getServerType())) {
            return true;
        }

        return false;
    }

    /**
     * Returns the percent step between foreground progress reports: 10 for sizes up to 163840
     * bytes, otherwise 100 divided by the chunk count, at least 1. For example, 200000 bytes is 12
     * chunks, giving 100 / 12 = 8; 1 MB is 64 chunks, giving 1.
     */
    private int getCallbackRefreshFrequency(long size) {
        // callback frequency band.
        int frequency = 10;

        if (size > 10 * CHUNK_SIZE) {
            long tmp = size / CHUNK_SIZE;
            tmp = 100 / (int) tmp;
            frequency = tmp < 1 ? 1 : (int) tmp;
        }

        return frequency;
    }

    public int download(AttachmentEntity att, boolean background) {
        if (isStopped()) {
            // A stopped operation returns this code without building a job or touching the
            // network.
            return 131086;
        }

        // The attachment belongs to an event rather than a message, and such attachments never
        // count as inline even with a content id.
        final boolean attachmentOnEvent = att.getEventKey() > 0 && att.getMessageKey() <= 0;
        final boolean isInline = att.getContentId() != null && !attachmentOnEvent;

        mJobFetchAttachment = new JobFetchAttachment(mContext, this, mProtocolVersion, mAccount, att, new FileManager.IAttachmentResponse() {
            long contentLen = 0;
            int totalRead = 0;
            // cbSentCount counts the percent steps passed, starting at 1; the next step is reached
            // at cbSentAmountDownloadSize * cbSentCount percent.
            int cbSentCount = 1;
            int cbSentAmountDownloadSize = 10;
            long lastCallbackTime = 0;
            byte[] bytes = new byte[CHUNK_SIZE];

            @Override
            public boolean begin(long len) {
                this.contentLen = len;

                // When the server gives no usable length, the size recorded on the attachment
                // entity is used for percent math and step size.
                if (contentLen <= 0) {
                    contentLen = att.getSize(); // heuristic
                }

                cbSentAmountDownloadSize = getCallbackRefreshFrequency(contentLen);

                return true;
            }

            @Override
            public void copyAll(long length, InputStream is, OutputStream os) throws IOException {
                int read;

                // copy is called until it returns a negative value, at end of stream or when more
                // bytes arrive than expected.
                do {
                    read = copy(0, CHUNK_SIZE, is, os, length);
                } while (read >= 0);
            }

            public int copy(int offset, int length, InputStream is, OutputStream os, long isLength) throws IOException {
                int read = 0;

                // Without a stream, the requested length is counted as read so progress still
                // advances.
                if (is == null) {
                    // no input stream; count the requested length
                    read = length;
                } else {
                    // Read a chunk and write it to the output stream
                    read = is.read(bytes, 0, CHUNK_SIZE);
                    if (read >= 0) {
                        os.write(bytes, 0, read);
                    }
                }

                // End of stream always reports 100 percent before returning the negative count
                // that stops copyAll.
                if (read < 0) {
                    // end of stream; report completion
                    doProgressCallback(att.getMessageKey(), att.getId(), att.getSize(), 100);
                    return read;
                }

                totalRead += read;
                long pct = 0;
                if (isLength > 0) {
                    // An overshoot returns -1 at once, so no 100 percent report is sent on this
                    // path.
                    if (totalRead > isLength) {
                        // too many bytes copied
                        return -1;
                    }
                    // For example, 32768 bytes read of 131072 expected gives 25 percent.
                    pct = totalRead * 100L / isLength;
                } else if (contentLen > 0) {
                    pct = totalRead * 100L / contentLen;
                }
                // Below 1 percent nothing is reported.
                if (pct == 0) {
                    return read;
                }

                boolean fire = false;

                // Background downloads and foreground inline ones report at most once per 10
                // seconds. Foreground non-inline ones report on reaching the next percent step or
                // after 5 seconds.
                if (background) {
                    if (lastCallbackTime + NOTIFY_INLINE_CALLBACK_TIMEOUT_MILLIS < System.currentTimeMillis()) {
                        fire = true;
                    }
                } else {
                    if (isInline) {
                        if (lastCallbackTime + NOTIFY_INLINE_CALLBACK_TIMEOUT_MILLIS < System.currentTimeMillis()) {
                            fire = true;
                        }
                    } else {
                        if (pct >= cbSentAmountDownloadSize * cbSentCount || lastCallbackTime + NOTIFY_CALLBACK_TIMEOUT_MILLIS < System.currentTimeMillis()) {
                            // The step count rises on each crossing, even when no report fires, so
                            // the threshold moves on; with step 10, passing 10 percent makes the
                            // next threshold 20.
                            cbSentCount++;

                            // Since the count is raised first, only counts 2 to 4 use the 500 ms
                            // gap; later crossings need 1 second.
                            if (cbSentCount < 5 &&lastCallbackTime + NOTIFY_MINIMUM_CALLBACK_TIMEOUT_MILLIS < System.currentTimeMillis()) {
                                fire = true;
                            } else if (lastCallbackTime + NOTIFY_MEDIUM_CALLBACK_TIMEOUT_MILLIS < System.currentTimeMillis()) {
                                fire = true;
                            }
                        }
                    }
                }

                // A zero time means nothing was reported yet, so the first report passes; after
                // that, no report may follow the previous one within 1.5 seconds.
                if (fire && lastCallbackTime != 0 && System.currentTimeMillis() < lastCallbackTime + 1500) {
                    // 1.5 seconds.
                    fire = false;
                }

                if (fire) {
                    doCallCallback((int) pct);
                }

                return read;
            }

            private void doCallCallback(int pct) {
                // The time is stamped before reporting, so the throttling checks in copy measure
                // from the start of this report.
                lastCallbackTime = System.currentTimeMillis();
                doProgressCallback(att.getMessageKey(), att.getId(), att.getSize(), pct);
            }

            @Override
            public void end() {
            }

            public boolean isInline() {
                return false;
            }

            public long getAccountId() {
                return mAccount.getId();
            }
        } , mDomainFactory);

        final int statusCode;

        try {
            // Check if the policy prohibits anyway; if so, return failure
            if (mPolicy.getDontAllowAttachments()) {
                LogTimber.tag(TAG, mAccount.getId())
                        .i("Attachment download not allowed by policy!");
                throw new DisallowedRequestException("Disallowed by policy...");
            }

            // This size limit applies only to background downloads; a policy maximum of 0 or less
            // means no limit.
            if (background && mPolicy.getMaxAttachmentSize() > 0
                    && mPolicy.getMaxAttachmentSize() < att.getSize()) {
                LogTimber.tag(TAG, mAccount.getId())
                        .i("Attachment file size limited. Request:%d, Policy:%d",
                                att.getSize(), mPolicy.getMaxAttachmentSize());
                throw new DisallowedMaxRequestException("Disallowed Max Attachment by policy...");
            }

            long limitSize = mComplianceManager.getUserDownloadableAttachmentsMaxSize(mAccount.getEmailAddress());

            if (limitSize > 0) {
                // The compliance limit is in megabytes and applies in the foreground too; for
                // example, 5 gives 5242880 bytes.
                final long policyMaxAttachmentSize = limitSize * 1024 * 1024;
                if (policyMaxAttachmentSize < att.getSize()) {
                    LogTimber.tag(TAG, mAccount.getId())
                            .i("[Compliance] Attachment file size limited. Request:%d, Policy:%d",
                                    att.getSize(), policyMaxAttachmentSize);
                    throw new DisallowedMaxRequestException("Disallowed Max Attachment by policy...");
                }
            }

            // retry sync at exception if allowed.
            mJobFetchAttachment.setTrySyncAtException(allowRetry(mAccount));

            LogTimber.tag(TAG, mAccount.getId())
                    .i("Attachment [%d] Download has started. %d bytes, isInline : %d",
                            att.getId(), att.getSize(), isInline ? 1 : 0);

            // The job's return value becomes the result of download when no exception is thrown.
            statusCode = mJobFetchAttachment.run(mAccount, getAuth(true));

        } catch (EasCommonException e) {
            return e.getStatusCode();
        } catch (DisallowedRequestException ignore) {
            // Both policy refusals map to 413, so callers cannot tell them apart by code.
            return 413;
        } catch (DisallowedMaxRequestException ignore) {
            return 413;
        } catch (Exception ignore) {
            // Any other failure, including the job's own exceptions that are not
            // EasCommonException, maps to this code.
            return 65666;
        }

        return statusCode;
    }

    @Override
    public void forceStop() {
        abort();

        // If download has not run yet there is no job, and only abort takes effect.
        if (mJobFetchAttachment != null) {
            mJobFetchAttachment.interrupted();
        }
    }
}
