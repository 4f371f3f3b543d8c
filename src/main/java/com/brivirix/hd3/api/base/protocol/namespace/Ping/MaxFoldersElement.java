/*
 * Holds the server's Ping:MaxFolders limit, and is read only from a parsed reply because its one
 * constructor is private and takes the text.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Ping;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * The most folders the server lets a Ping watch.
 */
public class MaxFoldersElement extends IntegerElement {

    private MaxFoldersElement(String value) {
        super("Ping:", "MaxFolders", value);
    }

    public static MaxFoldersElement createInstance(Element e) {
        return e == null ? null : new MaxFoldersElement(text(e));
    }
}
