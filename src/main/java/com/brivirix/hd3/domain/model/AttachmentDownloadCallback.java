package com.brivirix.hd3.domain.model;

/**
 * Told how an attachment download goes.
 */
public interface AttachmentDownloadCallback {

    /**
     * @param status   1 while the download is in progress
     * @param progress percent done, 0 to 100
     */
    void loadAttachmentStatus(long messageId, long attachmentId, long attachmentSize, int status, int progress);
}
