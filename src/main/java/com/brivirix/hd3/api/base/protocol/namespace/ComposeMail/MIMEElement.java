package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The MIME message that SendMail, SmartReply or SmartForward sends. It holds the path of the RFC 822
 * file, whose content the request streams in its place.
 */
public class MIMEElement extends StringElement {

    private MIMEElement(String path) {
        super("ComposeMail:", "Mime", path);
    }

    /**
     * The argument is a file path, not the message text. Null for null.
     */
    public static MIMEElement createInstance(String path) {
        return path == null ? null : new MIMEElement(path);
    }
}
