package com.brivirix.hd3.domain.http;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP request: method, URI, headers and body. It can be aborted while it is being sent, from
 * another thread; the client that sends it closes its connection then.
 */
public abstract class NxCommonRequest {

    private final String mMethod;
    private URI mUri;
    private final List<NxConnectionHeader> mHeaders = new ArrayList<>();
    private NxEntity mEntity;
    /**
     * Volatile because abort sets it on another thread and isStop reads it without the monitor.
     */
    private volatile boolean mStopped;
    private Closeable mConnection;

    protected NxCommonRequest(String method) {
        mMethod = method;
    }

    public String getMethod() {
        return mMethod;
    }

    /**
     * Always HTTP/1.1; getRequestLine uses it.
     */
    public String getProtocolVersion() {
        return "HTTP/1.1";
    }

    public URI getURI() {
        return mUri;
    }

    public void setURI(URI uri) {
        mUri = uri;
    }

    public String getRequestLine() {
        return mMethod + " " + mUri + " " + getProtocolVersion();
    }

    public void addHeader(String name, String value) {
        // A null value adds nothing, so no header ever holds a null value.
        if (value != null) {
            mHeaders.add(new NxConnectionHeader(name, value));
        }
    }

    /** Replaces the headers of that name; a null value removes them. */
    public void setHeader(String name, String value) {
        // Names match in any case, as HTTP header names do.
        mHeaders.removeIf(h -> h.getName().equalsIgnoreCase(name));
        addHeader(name, value);
    }

    public NxConnectionHeader[] getAllHeaders() {
        // A copy, so changing the array leaves the request's headers as they are.
        return mHeaders.toArray(new NxConnectionHeader[0]);
    }

    public NxEntity getEntity() {
        return mEntity;
    }

    public void setEntity(NxEntity entity) {
        mEntity = entity;
    }

    /**
     * The client sending this request gives the connection to close on abort; null once the
     * exchange is over.
     */
    public synchronized void setConnection(Closeable connection) {
        mConnection = connection;
        // If abort ran before the connection was handed over, that connection is closed at once. A
        // late setConnection therefore cannot escape the abort.
        if (connection != null && mStopped) {
            closeQuietly(connection);
        }
    }

    /** Stops the request: a pending exchange fails, a later one is not sent. */
    public synchronized void abort() {
        mStopped = true;
        // With no connection yet only the flag is set; setConnection closes one handed over later.
        if (mConnection != null) {
            closeQuietly(mConnection);
        }
    }

    public boolean isStop() {
        return mStopped;
    }

    private static void closeQuietly(Closeable connection) {
        try {
            connection.close();
        } catch (IOException ignore) {
        }
    }
}
