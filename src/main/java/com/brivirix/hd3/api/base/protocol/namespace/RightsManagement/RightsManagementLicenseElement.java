/*
 * Reads a RightsManagementLicense element into fifteen fields in one pass. The private constructor
 * pulls each named child through the integer or string helper, or through TemplateIDElement for
 * the template id. children() returns the fields in the same order. The string helper is
 * package-visible, so RightsManagementTemplateElement reuses it for its name and description.
 */
package com.brivirix.hd3.api.base.protocol.namespace.RightsManagement;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The rights management license of a protected item: its template, owner, expiry and, as 1 or 0,
 * each thing the user may do with it. Each is null when the server didn't send it.
 */
public class RightsManagementLicenseElement extends TopLevelElement {

    public final IntegerElement mOwner;
    public final StringElement mContentOwner;
    public final IntegerElement mReplyAllAllowed;
    public final IntegerElement mEditAllowed;
    public final IntegerElement mReplyAllowed;
    public final IntegerElement mForwardAllowed;
    public final IntegerElement mExportAllowed;
    public final IntegerElement mModifyRecipientsAllowed;
    public final TemplateIDElement mTemplateID;
    public final IntegerElement mExtractAllowed;
    public final StringElement mTemplateDescription;
    public final StringElement mContentExpiryDate;
    public final StringElement mTemplateName;
    public final IntegerElement mPrintAllowed;
    public final IntegerElement mProgrammaticAccessAllowed;

    /**
     * Reached only through createInstance, so e is not null here.
     */
    private RightsManagementLicenseElement(Element e) {
        super("RightsManagement:", "RightsManagementLicense");
        mOwner = integer(e, "Owner");
        mContentOwner = string(e, "ContentOwner");
        mReplyAllAllowed = integer(e, "ReplyAllAllowed");
        mEditAllowed = integer(e, "EditAllowed");
        mReplyAllowed = integer(e, "ReplyAllowed");
        mForwardAllowed = integer(e, "ForwardAllowed");
        mExportAllowed = integer(e, "ExportAllowed");
        mModifyRecipientsAllowed = integer(e, "ModifyRecipientsAllowed");
        // TemplateID goes through its own factory, which tests the element itself for null rather
        // than its text.
        mTemplateID = TemplateIDElement.createInstance(child(e, "TemplateID"));
        mExtractAllowed = integer(e, "ExtractAllowed");
        mTemplateDescription = string(e, "TemplateDescription");
        mContentExpiryDate = string(e, "ContentExpiryDate");
        mTemplateName = string(e, "TemplateName");
        mPrintAllowed = integer(e, "PrintAllowed");
        mProgrammaticAccessAllowed = integer(e, "ProgrammaticAccessAllowed");
    }

    @Override
    protected Object[] children() {
        return new Object[]{mOwner, mContentOwner, mReplyAllAllowed, mEditAllowed, mReplyAllowed, mForwardAllowed,
                mExportAllowed, mModifyRecipientsAllowed, mTemplateID, mExtractAllowed, mTemplateDescription,
                mContentExpiryDate, mTemplateName, mPrintAllowed, mProgrammaticAccessAllowed};
    }

    public static RightsManagementLicenseElement createInstance(Element e) {
        return e == null ? null : new RightsManagementLicenseElement(e);
    }

    /** The child of parent with that name as a text element, or null. */
    static StringElement string(Element parent, String name) {
        // For example, a TemplateName child with text "Confidential" gives a StringElement named
        // TemplateName that holds that text. When text returns null, the field stays null.
        String value = text(child(parent, name));
        // The empty braces make an anonymous subclass, so one helper can build an element for any
        // child name without needing a class of its own.
        return value == null ? null : new StringElement("RightsManagement:", name, value) {
        };
    }

    /** The child of parent with that name as a number (a boolean is 1 or 0), or null. */
    private static IntegerElement integer(Element parent, String name) {
        String value = text(child(parent, name));
        // The value is passed on as text, so PrintAllowed with text "1" becomes an IntegerElement
        // named PrintAllowed built from "1".
        return value == null ? null : new IntegerElement("RightsManagement:", name, value) {
        };
    }
}
