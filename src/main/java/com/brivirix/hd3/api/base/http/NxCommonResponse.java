package com.brivirix.hd3.api.base.http;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;
import com.brivirix.hd3.domain.http.NxConnectionHeader;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxEntity;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;

/**
 * Base of the replies of the commands: the HTTP reply they were read from.
 */
public abstract class NxCommonResponse {

    private final NxConnectionResponseBase mResponse;
    /**
     * Starts empty, not null, so getAllHeaders and getLastHeader work before setHeaders is called.
     */
    private NxConnectionHeader[] mHeaders = new NxConnectionHeader[0];
    private NxEntity mEntity;

    protected NxCommonResponse(FileManager fileManager, NxConnectionResponseBase response) {
        mResponse = response;
    }

    public NxStatusLine getStatusLine() {
        // Comes from the connection's reply, not from the headers a subclass set.
        return mResponse.getStatusLine();
    }

    protected void setHeaders(NxConnectionHeader[] headers) {
        mHeaders = headers;
    }

    public NxConnectionHeader[] getAllHeaders() {
        return mHeaders;
    }

    /** The last header of that name, or null. */
    public NxConnectionHeader getLastHeader(String name) {
        return NxConnectionHeader.findLast(mHeaders, name);
    }

    protected void setEntity(NxEntity entity) {
        mEntity = entity;
    }

    public NxEntity getEntity() {
        // Null until a subclass calls setEntity.
        return mEntity;
    }

    /**
     * Whether the body tells the client to provision first; a reply whose body carries no
     * status never does.
     */
    public boolean isProvisionError() {
        // Subclasses whose body has a status override this. The base never reports a provisioning
        // need.
        return false;
    }

    /** Whether a reply that is to have no body came with one; only such replies can be. */
    public boolean isInvalidResponse() {
        // Base replies are never flagged. Only a subclass that expects no body can say otherwise.
        return false;
    }

    /** The status the body carries, or null for a reply whose body has none. */
    public EnumerationElement getStatus() {
        return null;
    }

    /** Releases the connection of the reply. */
    public void disconnect() {
        mResponse.disconnect();
    }
}
