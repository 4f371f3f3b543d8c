package com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The attachments of an item: in a reply each Attachment; in a request (EAS 16) the attachments
 * to add and those to delete. Each list is null when empty.
 */
public class AttachmentsElement extends TopLevelElement {

    /**
     * Set only when read from a reply. The public constructor always leaves it null.
     */
    public final AttachmentElement[] mAttachment;
    public final AttachmentElement[] mAdd;
    public final AttachmentElement[] mDelete;

    /**
     * Changes to an item's attachments to send.
     *
     * @param add    attachments made by {@link AttachmentElement#createAdd}, or null
     * @param delete removals made by {@link AttachmentElement#createDelete}, or null
     */
    public AttachmentsElement(AttachmentElement[] add, AttachmentElement[] delete) {
        this(null, add, delete);
    }

    private AttachmentsElement(AttachmentElement[] attachment, AttachmentElement[] add, AttachmentElement[] delete) {
        super("AirSyncBase:", "Attachments");
        mAttachment = attachment;
        mAdd = add;
        mDelete = delete;
    }

    /** Whether an attachment to add carries content, which the request then has to upload. */
    public boolean hasContents() {
        if (mAdd != null) {
            for (AttachmentElement add : mAdd) {
                if (add != null && add.mContent != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected Object[] children() {
        // Deletions are written before additions.
        return new Object[]{mAttachment, mDelete, mAdd};
    }

    /**
     * Reads AirSyncBase Attachments; the Email code page's Attachments of EAS 2.5, whose
     * attachments carry an AttName instead of a DisplayName, give null.
     */
    public static AttachmentsElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        AttachmentElement[] attachment = each(e, "Attachment", AttachmentElement::createInstance,
                AttachmentElement[]::new);
        // Only the first Attachment is checked for AttName, and that decides the whole list. A
        // non-null array has at least one Attachment child, so get(0) cannot fail here.
        if (attachment != null && child(children(e, "Attachment").get(0), "AttName") != null) {
            // Null lets the EAS 2.5 form be read through the Email code page instead of being
            // misread here.
            return null;
        }
        return new AttachmentsElement(attachment,
                each(e, "Add", AttachmentElement::createInstance, AttachmentElement[]::new),
                each(e, "Delete", AttachmentElement::createInstance, AttachmentElement[]::new));
    }
}
