package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.DocumentLibrary.LinkIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

import java.util.Base64;

/**
 * The properties of an item that a search found. Which code page they are in depends on the
 * store searched, which the reply doesn't say: a mailbox item has its email or calendar
 * properties, body, attachments and rights management license; a GAL entry its GAL properties; a
 * document library item its DocumentLibrary properties. The others are null.
 */
public class PropertiesElement extends TopLevelElement {

    /**
     * At most one group is set, chosen by the store in createInstance: the first five fields for
     * the mailbox, mGALProperties for the GAL, mDocLibProperties for a document library.
     */
    public final ApplicationDataElement.EmailProperties mEmailProperties;
    public final ApplicationDataElement.CalendarProperties mCalendarProperties;
    public final BodyElement mBody;
    public final AttachmentsElement mAttachments;
    public final RightsManagementLicenseElement mRMLicense;
    public final GALProperties mGALProperties;
    public final DocLibProperties mDocLibProperties;

    private PropertiesElement(ApplicationDataElement.EmailProperties emailProperties,
                              ApplicationDataElement.CalendarProperties calendarProperties, BodyElement body,
                              AttachmentsElement attachments, RightsManagementLicenseElement rmLicense,
                              GALProperties galProperties, DocLibProperties docLibProperties) {
        super("Search:", "Properties");
        mEmailProperties = emailProperties;
        mCalendarProperties = calendarProperties;
        mBody = body;
        mAttachments = attachments;
        mRMLicense = rmLicense;
        mGALProperties = galProperties;
        mDocLibProperties = docLibProperties;
    }

    @Override
    protected Object[] children() {
        // The GAL and DocumentLibrary groups aren't elements themselves, so their fields go in as
        // a nested array. A null group contributes null.
        return new Object[]{mEmailProperties, mCalendarProperties, mBody, mAttachments, mRMLicense,
                mGALProperties != null ? mGALProperties.elements() : null,
                mDocLibProperties != null ? mDocLibProperties.elements() : null};
    }

    /**
     * @param name the store that the request searched; the mailbox when null
     */
    public static PropertiesElement createInstance(NameElement name, Element e) {
        if (e == null) {
            return null;
        }
        // The reply can't tell the stores apart, so the request's store picks the code page.
        // equals with a null name is false, so null falls through to the mailbox branch.
        if (NameElement.GAL.equals(name)) {
            return new PropertiesElement(null, null, null, null, null, new GALProperties(e), null);
        }
        if (NameElement.DOCUMENT_LIBRARY.equals(name)) {
            return new PropertiesElement(null, null, null, null, null, null, new DocLibProperties(e));
        }
        // Both property sets are read from the same element; the result's class is not consulted
        // here.
        return new PropertiesElement(
                ApplicationDataElement.EmailProperties.createInstance(e),
                ApplicationDataElement.CalendarProperties.createInstance(e),
                BodyElement.createInstance(child(e, "Body")),
                AttachmentsElement.createInstance(child(e, "Attachments")),
                RightsManagementLicenseElement.createInstance(child(e, "RightsManagementLicense")),
                null, null);
    }

    /** The child of parent with that name as a text element of the namespace, or null. */
    private static StringElement string(Element parent, String namespace, String name) {
        Element e = child(parent, name);
        // The empty braces make an anonymous subclass, so a generic element can carry any
        // namespace and name without a class per property.
        return e == null ? null : new StringElement(namespace, name, text(e)) {
        };
    }

    /** The child of parent with that name as a number element of the namespace, or null. */
    private static IntegerElement integer(Element parent, String namespace, String name) {
        Element e = child(parent, name);
        // This works the same way for numbers; the text is handed to IntegerElement as a string,
        // as the reply carries it.
        return e == null ? null : new IntegerElement(namespace, name, text(e)) {
        };
    }

    /**
     * The properties of a contact of the Global Address List (GAL code page); each is null when
     * the server didn't send it.
     */
    public static class GALProperties {

        public final StringElement mDisplayName;
        public final StringElement mPhone;
        public final StringElement mOffice;
        public final StringElement mTitle;
        public final StringElement mCompany;
        public final StringElement mAlias;
        public final StringElement mFirstName;
        public final StringElement mLastName;
        public final StringElement mHomePhone;
        public final StringElement mMobilePhone;
        public final StringElement mEmailAddress;
        public final Picture mPicture;

        private GALProperties(Element e) {
            mDisplayName = string(e, "GAL:", "DisplayName");
            mPhone = string(e, "GAL:", "Phone");
            mOffice = string(e, "GAL:", "Office");
            mTitle = string(e, "GAL:", "Title");
            mCompany = string(e, "GAL:", "Company");
            mAlias = string(e, "GAL:", "Alias");
            mFirstName = string(e, "GAL:", "FirstName");
            mLastName = string(e, "GAL:", "LastName");
            mHomePhone = string(e, "GAL:", "HomePhone");
            mMobilePhone = string(e, "GAL:", "MobilePhone");
            mEmailAddress = string(e, "GAL:", "EmailAddress");
            // Unlike the other fields, the photo is a nested element with its own children.
            mPicture = Picture.createInstance(child(e, "Picture"));
        }

        /**
         * This is the order in which the GAL fields go out as children of Properties; keep it in
         * step with the fields above.
         */
        private Object[] elements() {
            return new Object[]{mDisplayName, mPhone, mOffice, mTitle, mCompany, mAlias, mFirstName,
                    mLastName, mHomePhone, mMobilePhone, mEmailAddress, mPicture};
        }

        /**
         * The contact's photo: a status (1 when there is one) and the photo's data.
         */
        public static class Picture extends TopLevelElement {

            public final IntegerElement mStatus;
            public final Data mData;

            private Picture(IntegerElement status, Data data) {
                super("GAL:", "Picture");
                mStatus = status;
                mData = data;
            }

            @Override
            protected Object[] children() {
                return new Object[]{mStatus, mData};
            }

            /**
             * Status and data are read independently, so either may be null while the other is
             * set.
             */
            static Picture createInstance(Element e) {
                return e == null ? null : new Picture(integer(e, "GAL:", "Status"), Data.createInstance(child(e, "Data")));
            }
        }

        /**
         * The data of a contact's photo, base64 encoded.
         */
        public static class Data extends StringElement {

            private Data(String value) {
                super("GAL:", "Data", value);
            }

            /** The photo's bytes, decoded from base64. */
            public byte[] getBytes() {
                // The MIME decoder skips line breaks and other characters outside the base64
                // alphabet, so wrapped data still decodes. Bad padding throws
                // IllegalArgumentException.
                return Base64.getMimeDecoder().decode(value());
            }

            static Data createInstance(Element e) {
                return e == null ? null : new Data(text(e));
            }
        }
    }

    /**
     * The properties of a folder or file of a document library (DocumentLibrary code page); each
     * is null when the server didn't send it.
     */
    public static class DocLibProperties {

        public final LinkIdElement mLinkId;
        public final StringElement mDisplayName;
        public final IntegerElement mIsFolder;
        public final StringElement mCreationDate;
        public final StringElement mLastModifiedDate;
        public final IntegerElement mIsHidden;
        public final IntegerElement mContentLength;
        public final StringElement mContentType;

        private DocLibProperties(Element e) {
            // The link id is built directly rather than through string(), so it keeps its
            // LinkIdElement type, which EqualToElement also uses.
            Element linkId = child(e, "LinkId");
            mLinkId = linkId == null ? null : new LinkIdElement(text(linkId));
            mDisplayName = string(e, "DocumentLibrary:", "DisplayName");
            // IsFolder is read as a number, like IsHidden and ContentLength; the dates stay text
            // as received.
            mIsFolder = integer(e, "DocumentLibrary:", "IsFolder");
            mCreationDate = string(e, "DocumentLibrary:", "CreationDate");
            mLastModifiedDate = string(e, "DocumentLibrary:", "LastModifiedDate");
            mIsHidden = integer(e, "DocumentLibrary:", "IsHidden");
            mContentLength = integer(e, "DocumentLibrary:", "ContentLength");
            mContentType = string(e, "DocumentLibrary:", "ContentType");
        }

        /**
         * This is the order in which the DocumentLibrary fields go out; keep it in step with the
         * fields above.
         */
        private Object[] elements() {
            return new Object[]{mLinkId, mDisplayName, mIsFolder, mCreationDate, mLastModifiedDate, mIsHidden,
                    mContentLength, mContentType};
        }
    }
}
