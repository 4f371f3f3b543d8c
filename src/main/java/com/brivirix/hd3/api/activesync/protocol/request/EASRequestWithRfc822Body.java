/*
 * Sends a file as an RFC822 message body, streamed through a file entity, with matching content
 * and caching headers. For logging, getRequestBody loads the file text into mBody lazily and keeps
 * it once it is set.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.base.http.NxFileEntity;
import com.brivirix.hd3.domain.platform.IHttpClient;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * Base class for ActiveSync HTTP requests with
 * Rfc822 message body
 */
public abstract class EASRequestWithRfc822Body extends EASRequest {

    /**
     * Files of this many bytes or more are not read for logging.
     */
    private static final Long DEBUG_OUT_BODY_SIZE_LIMIT = 512000L;
    private final IFile mFile;

    public EASRequestWithRfc822Body(IHttpClient client, IFile file) {
        super(client);
        mFile = file;
        // With a null file no entity is set and the logged body stays null.
        if (file != null) {
            NxFileEntity e = new NxFileEntity(file, "message/rfc822");
            setEntity(e);
        }

        setHeader("Content-Type", "message/rfc822");
        setHeader("Cache-Control", "no-cache");
        // This is set after the superclass constructor, which had set Connection to Keep-Alive.
        setHeader("Connection", "Close");
        setHeader("Accept-Encoding", "identity");
    }

    /**
     * @return RFC822 message body, or a placeholder text if it is too large
     */
    @Override
    public String getRequestBody() {
        // Not-found and IO errors leave mBody null, so a later call tries the read again; a size
        // placeholder, once set, stays.
        if (mBody == null) {
            if (mFile != null) {
                BufferedInputStream is = null;
                long bodySize = 0;
                try {
                    bodySize = mFile.length();
                    if (bodySize < DEBUG_OUT_BODY_SIZE_LIMIT) {
                        is = mFile.newBufferedInputStream();
                        mBody = IOUtils.toString(is);
                    } else {
                        mBody = "Do not supported. [size: " + bodySize + " Byets]";
                    }
                } catch (OutOfMemoryError e) {
                    // Running out of memory while reading gives the same placeholder as an
                    // oversized file.
                    mBody = "Do not supported. [size: " + bodySize + " Byets]";
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
        return mBody;
    }
}
