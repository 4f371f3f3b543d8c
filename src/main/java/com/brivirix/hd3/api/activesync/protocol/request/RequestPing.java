/*
 * Wraps a Ping element as a WBXML-bodied ActiveSync request and carries an account key alongside
 * it. The element and file manager go to the base constructor, setURI() then sets the target, and
 * the key is kept only so getAccountKey() can return it.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.Ping.PingElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public final class RequestPing extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.PING;

    /**
     * Not handed to the base request; only getAccountKey() reads it.
     */
    private final long mAccountKey;

    public RequestPing(final IHttpClient client, final FileManager fileManager, final PingElement e, final long accountKey)
            throws WbxmlException, SetURIException {
        super(client, fileManager, e);
        setURI();
        mAccountKey = accountKey;
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    public long getAccountKey() {
        return mAccountKey;
    }
}
