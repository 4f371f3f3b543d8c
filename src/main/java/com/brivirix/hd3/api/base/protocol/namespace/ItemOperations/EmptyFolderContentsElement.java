/*
 * Builds an EmptyFolderContents request and reads its reply in one type. The public constructor
 * sets the folder and options with no status, and createInstance keeps only the reply's status.
 * Collection id and options are private and are read only by children() in this class.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * EmptyFolderContents: the request names the folder to empty and its options; the reply gives a
 * status.
 */
public class EmptyFolderContentsElement extends TopLevelElement {

    public final StatusElement mStatus;
    private final CollectionIdElement mCollectionId;
    private final OptionsElement mOptions;

    /**
     * Status stays null until a reply is parsed into a separate object.
     */
    public EmptyFolderContentsElement(CollectionIdElement collectionId, OptionsElement options) {
        this(null, collectionId, options);
    }

    private EmptyFolderContentsElement(StatusElement status, CollectionIdElement collectionId,
                                       OptionsElement options) {
        super("ItemOperations:", "EmptyFolderContents");
        mStatus = status;
        mCollectionId = collectionId;
        mOptions = options;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStatus, mCollectionId, mOptions};
    }

    public static EmptyFolderContentsElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // Unlike the folder commands, this factory does not call requireName. It returns null for
        // a null element and reads no child other than Status.
        return new EmptyFolderContentsElement(StatusElement.createInstance(child(e, "Status")), null, null);
    }
}
