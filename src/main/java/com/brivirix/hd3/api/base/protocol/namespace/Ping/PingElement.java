/*
 * Builds a Ping request from a heartbeat interval and folders, and reads a reply into a status, an
 * interval, the changed folders and a folder limit. createInstance first checks the root's name,
 * then reads the four optional children; any field the message lacks stays null.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Ping;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Ping: the request gives the heartbeat interval and the folders to watch; the reply a status,
 * the folders that changed, and the limits the server allows.
 */
public class PingElement extends TopLevelElement {

    public final StatusElement mStatus;
    public final HeartbeatIntervalElement mHeartbeatInterval;
    public final FoldersElement mFolders;
    public final MaxFoldersElement mMaxFolders;

    /**
     * Request form: status and max folders come only from replies, so they stay null here.
     */
    public PingElement(HeartbeatIntervalElement heartbeatInterval, FoldersElement folders) {
        this(null, heartbeatInterval, folders, null);
    }

    private PingElement(StatusElement status, HeartbeatIntervalElement heartbeatInterval,
                        FoldersElement folders, MaxFoldersElement maxFolders) {
        super("Ping:", "Ping");
        mStatus = status;
        mHeartbeatInterval = heartbeatInterval;
        mFolders = folders;
        mMaxFolders = maxFolders;
    }

    @Override
    protected Object[] children() {
        // Listed in the constructor's field order; a request leaves the first and last entries
        // null.
        return new Object[]{mStatus, mHeartbeatInterval, mFolders, mMaxFolders};
    }

    public static PingElement createInstance(Element e) throws EASResponseException {
        // The name check runs before the four children are read, and each factory turns a null
        // child into a null field.
        requireName(e, "Ping");
        return new PingElement(StatusElement.createInstance(child(e, "Status")),
                HeartbeatIntervalElement.createInstance(child(e, "HeartbeatInterval")),
                FoldersElement.createInstance(child(e, "Folders")),
                MaxFoldersElement.createInstance(child(e, "MaxFolders")));
    }
}
