package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.entity.AttachmentEntity;

/**
 * Downloads an attachment of an account's message or event from its server.
 */
public interface AttachmentDownloader {

    /**
     * Downloads the attachment, reporting progress to the callback given when the downloader was
     * made.
     *
     * @param background whether the download runs without the user waiting for it
     * @return the status: the command's status, or an error code
     */
    int download(AttachmentEntity attachment, boolean background);

    /** Stops a running download. */
    void forceStop();
}
