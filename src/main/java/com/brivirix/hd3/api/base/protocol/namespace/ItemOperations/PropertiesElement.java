/*
 * Turns the Properties element of a Fetch result into one object whose public fields are read
 * directly. The constructor is private, so instances come only from createInstance, which fills
 * each field from the reply. The ContentType and Part parsers return null when their child is
 * absent, so those fields are null when the server leaves them out.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * What a Fetch returns: the item's email properties, body, attachments and rights management
 * license, or for an attachment or document its content type with the content inline (Data) or
 * in a part of the multipart reply (Part).
 */
public class PropertiesElement extends TopLevelElement {

    public final ApplicationDataElement.EmailProperties mEmailProperties;
    public final BodyElement mBody;
    public final AttachmentsElement mAttachments;
    public final RightsManagementLicenseElement mRMLicense;
    public final ContentTypeElement mContentType;
    public final PartElement mPart;
    public final DataElement mData;

    private PropertiesElement(ApplicationDataElement.EmailProperties emailProperties, BodyElement body,
                              AttachmentsElement attachments, RightsManagementLicenseElement rmLicense,
                              ContentTypeElement contentType, PartElement part, DataElement data) {
        super("ItemOperations:", "Properties");
        mEmailProperties = emailProperties;
        mBody = body;
        mAttachments = attachments;
        mRMLicense = rmLicense;
        mContentType = contentType;
        mPart = part;
        mData = data;
    }

    @Override
    protected Object[] children() {
        // Data comes before Part here, which differs from the order of the fields and of the
        // constructor arguments.
        return new Object[]{mEmailProperties, mBody, mAttachments, mRMLicense, mContentType, mData, mPart};
    }

    public static PropertiesElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // The email properties are read from the Properties element itself, while every other
        // field is parsed from its own named child.
        return new PropertiesElement(
                ApplicationDataElement.EmailProperties.createInstance(e),
                BodyElement.createInstance(child(e, "Body")),
                AttachmentsElement.createInstance(child(e, "Attachments")),
                RightsManagementLicenseElement.createInstance(child(e, "RightsManagementLicense")),
                ContentTypeElement.createInstance(child(e, "ContentType")),
                PartElement.createInstance(child(e, "Part")),
                DataElement.createInstance(child(e, "Data")));
    }

    /**
     * The MIME type of a fetched attachment or message (an AirSyncBase element).
     */
    public static class ContentTypeElement extends StringElement {

        /**
         * Written with the AirSyncBase prefix even though it sits inside an ItemOperations
         * Properties element.
         */
        private ContentTypeElement(String value) {
            super("AirSyncBase:", "ContentType", value);
        }

        /**
         * Package-private, so it is reached through PropertiesElement.createInstance; it returns
         * null for an absent element.
         */
        static ContentTypeElement createInstance(Element e) {
            return e == null ? null : new ContentTypeElement(text(e));
        }
    }
}
