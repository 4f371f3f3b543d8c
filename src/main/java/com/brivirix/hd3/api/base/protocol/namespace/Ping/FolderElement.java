package com.brivirix.hd3.api.base.protocol.namespace.Ping;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * A folder of a Ping: in a request its id and class; in a reply the server id of a folder that
 * changed, as its text.
 */
public class FolderElement extends TopLevelElement {

    public final IdElement mId;
    public final ClassElement mClass;
    private final String mValue;

    /**
     * Request form: an id and a class, with no text.
     */
    public FolderElement(IdElement id, ClassElement klass) {
        this(id, klass, null);
    }

    private FolderElement(IdElement id, ClassElement klass, String value) {
        super("Ping:", "Folder");
        mId = id;
        mClass = klass;
        mValue = value;
    }

    /** The server id of the changed folder a reply names; null in a request. */
    public String value() {
        return mValue;
    }

    /**
     * Text is written only in the reply form; in a request it is null.
     */
    @Override
    protected String text() {
        return mValue;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mId, mClass};
    }

    /**
     * Reply form: only the text is kept, so mId and mClass are null and value() gives the id of
     * the changed folder.
     */
    public static FolderElement createInstance(Element e) {
        return e == null ? null : new FolderElement(null, null, text(e));
    }
}
