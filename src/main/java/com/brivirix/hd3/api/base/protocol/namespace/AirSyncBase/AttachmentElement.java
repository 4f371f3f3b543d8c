package com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * An attachment of an item. A reply's Attachment gives its name, file reference, method, size,
 * content id and location and whether it is inline; a request (EAS 16) adds one with an Add, which
 * carries a client id, the content and its type, or removes one with a Delete of its reference.
 */
public class AttachmentElement extends TopLevelElement {

    /**
     * In a reply the client id, content type and content are usually null. In a Delete everything
     * but the file reference is null.
     */
    public final StringElement mClientId;
    public final StringElement mDisplayName;
    public final FileReferenceElement mFileReference;
    public final IntegerElement mMethod;
    public final IntegerElement mEstimatedDataSize;
    public final StringElement mContentId;
    public final StringElement mContentLocation;
    public final IntegerElement mIsInline;
    public final StringElement mContentType;
    public final StringElement mContent;

    private AttachmentElement(String name, StringElement clientId, StringElement displayName,
                              FileReferenceElement fileReference, IntegerElement method,
                              IntegerElement estimatedDataSize, StringElement contentId,
                              StringElement contentLocation, IntegerElement isInline, StringElement contentType,
                              StringElement content) {
        // The name is "Attachment", "Add" or "Delete". It is passed in, so that one class can
        // model all three.
        super("AirSyncBase:", name);
        mClientId = clientId;
        mDisplayName = displayName;
        mFileReference = fileReference;
        mMethod = method;
        mEstimatedDataSize = estimatedDataSize;
        mContentId = contentId;
        mContentLocation = contentLocation;
        mIsInline = isInline;
        mContentType = contentType;
        mContent = content;
    }

    @Override
    protected Object[] children() {
        // A null field has no element. A Delete therefore writes only its FileReference, and an
        // Add never writes a FileReference or EstimatedDataSize.
        return new Object[]{mClientId, mDisplayName, mFileReference, mMethod, mEstimatedDataSize, mContentId,
                mContentLocation, mIsInline, mContentType, mContent};
    }

    /**
     * An attachment to add to an item (EAS 16).
     *
     * @param method  1 for a normal attachment, 5 for an embedded message, 6 for an OLE object
     * @param content the attachment's content as the request carries it
     */
    public static AttachmentElement createAdd(String clientId, int method, String displayName, String contentId,
                                              String contentLocation, boolean isInline, String contentType,
                                              String content) {
        // A reference exists only once the server holds the attachment, so an Add carries none.
        // Null strings give no element.
        return new AttachmentElement("Add", BodyElement.string("ClientId", clientId),
                BodyElement.string("DisplayName", displayName), null,
                new IntegerElement("AirSyncBase:", "Method", method) {
                }, null,
                BodyElement.string("ContentId", contentId), BodyElement.string("ContentLocation", contentLocation),
                isInline ? new IntegerElement("AirSyncBase:", "IsInline", 1) {
                } : null,
                BodyElement.string("ContentType", contentType), BodyElement.string("Content", content));
    }

    /** The removal of the attachment with that reference from an item (EAS 16). */
    public static AttachmentElement createDelete(FileReferenceElement fileReference) {
        // The server identifies the attachment by its reference alone, so nothing else is set.
        return new AttachmentElement("Delete", null, null, fileReference, null, null, null, null, null, null, null);
    }

    /**
     * Returns null when the element is null.
     */
    public static AttachmentElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // The element's own name is kept, so the same reader serves Attachment, Add and Delete.
        return new AttachmentElement(e.getName(),
                BodyElement.string("ClientId", text(child(e, "ClientId"))),
                BodyElement.string("DisplayName", text(child(e, "DisplayName"))),
                FileReferenceElement.createInstance(child(e, "FileReference")),
                BodyElement.integer(e, "Method"),
                BodyElement.integer(e, "EstimatedDataSize"),
                BodyElement.string("ContentId", text(child(e, "ContentId"))),
                BodyElement.string("ContentLocation", text(child(e, "ContentLocation"))),
                BodyElement.integer(e, "IsInline"),
                BodyElement.string("ContentType", text(child(e, "ContentType"))),
                BodyElement.string("Content", text(child(e, "Content"))));
    }
}
