/*
 * Maps a folder command's status to an object. It reuses SUCCESS or ALREADY_EXIST when find
 * matches the reply text against KNOWN, and otherwise makes a new element from the text.
 */
package com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The status of a FolderSync, FolderCreate, FolderUpdate or FolderDelete.
 */
public class StatusElement extends EnumerationElement {

    public static final StatusElement SUCCESS = new StatusElement(1);
    public static final StatusElement ALREADY_EXIST = new StatusElement(2);

    private static final StatusElement[] KNOWN = {SUCCESS, ALREADY_EXIST};

    /**
     * The constants pass their codes as an int, while parsed values keep the reply's text exactly
     * as it came.
     */
    private StatusElement(int value) {
        super("FolderHierarchy:", "Status", value);
    }

    private StatusElement(String value) {
        super("FolderHierarchy:", "Status", value);
    }

    public static StatusElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        StatusElement known = find(KNOWN, text(e));
        return known != null ? known : new StatusElement(text(e));
    }
}
