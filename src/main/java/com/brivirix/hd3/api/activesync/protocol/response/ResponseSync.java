/*
 * Wraps the reply to a Sync command. The constructor converts the WBXML root into a SyncElement,
 * using the requested Class together with the requested body type and size. The static helpers
 * read the Limit and Wait children of any SyncElement and tolerate null. A conversion failure
 * leaves mSync null.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.LimitElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.WaitElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public final class ResponseSync extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;

    private SyncElement mSync;

    public ResponseSync(
            FileManager fileManager,
            NxConnectionResponseBase connectionResponse,
            ClassElement reqKlass)
            throws NxHttpResponseException, WbxmlException {
        // The short form passes null as the body type and -1 as the body size, which means no body
        // preference is given to createInstance.
        this(fileManager, connectionResponse, reqKlass, null, -1);
    }

    public ResponseSync(
            FileManager fileManager,
            NxConnectionResponseBase connectionResponse,
            ClassElement reqKlass,
            String requestedBodyType, int requestedBodySize)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, connectionResponse);
        try {
            // The request's class, body type and size all go to createInstance together with the
            // root. An EASResponseException is swallowed, leaving mSync null.
            mSync =
                    SyncElement.createInstance(getRootElement(), reqKlass, requestedBodyType, requestedBodySize);
        } catch (EASResponseException e) {
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    /* (非 Javadoc)
     * @see com.brivirix.hd3.api.activesync.protocol.response.EASResponseWithWbxmlBody#getTopElement()
     */
    @Override
    public SyncElement getTopElement() {
        return mSync;
    }

    /**
     * Both helpers are static and take a SyncElement argument, so they can be used on any sync
     * tree, not only mSync, and they return null when it is null.
     */
    public static LimitElement getLimit(SyncElement sync) {
        return (sync != null) ? sync.mLimit : null;
    }

    public static WaitElement getWait(SyncElement sync) {
        return (sync != null) ? sync.mWait : null;
    }
}
