package com.brivirix.hd3.api.base.http;

import java.io.IOException;

/**
 * The server sent no reply within the command's time.
 */
public class NxNoResponseTimeoutException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * An IOException, so callers that catch IOException also catch this timeout.
     */
    public NxNoResponseTimeoutException(String message) {
        super(message);
    }
}
