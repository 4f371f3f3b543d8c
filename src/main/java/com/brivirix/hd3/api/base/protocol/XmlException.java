package com.brivirix.hd3.api.base.protocol;

/**
 * A plain XML body (Autodiscover) that could not be read.
 */
public class XmlException extends Exception {

    /**
     * Keeps the parse failure as its cause, so callers can reach the underlying error.
     */
    private static final long serialVersionUID = 1L;

    public XmlException(Throwable cause) {
        super(cause);
    }
}
