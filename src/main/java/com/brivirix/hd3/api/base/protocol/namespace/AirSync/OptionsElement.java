package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPartPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementSupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * How the items of a collection are synced or estimated: the class the options apply to, the
 * time filter, text truncation (EAS 2.5), conflict resolution (0 client wins, 1 server wins),
 * MIME support and truncation, the most items (for the recipient information cache), the body
 * and body part preferences and rights management support. Absent ones are left out.
 */
public class OptionsElement extends TopLevelElement {

    private final ClassElement mClass;
    private final FilterTypeElement mFilterType;
    private final TruncationElement mTruncation;
    private final IntegerElement mConflict;
    private final MIMESupportElement mMIMESupport;
    private final IntegerElement mMIMETruncation;
    private final IntegerElement mMaxItems;
    private final BodyPreferenceElement[] mBodyPreference;
    private final BodyPartPreferenceElement[] mBodyPartPreference;
    private final RightsManagementSupportElement mRightsManagementSupport;

    private OptionsElement(String className, Integer filter, Integer truncation, Integer conflict,
                           Integer mimeSupport, Integer mimeTruncation, Integer maxItems,
                           BodyPreferenceElement[] bodyPreference, BodyPartPreferenceElement[] bodyPartPreference,
                           Boolean rightsManagementSupport) {
        super("AirSync:", "Options");
        // A null name gives a null Class, so Options without a class leave Class out.
        mClass = ClassElement.createInstance(className);
        // The filter is sent as text because FilterTypeElement takes a string.
        mFilterType = filter == null ? null : FilterTypeElement.createInstance(String.valueOf(filter));
        mTruncation = truncation == null ? null : TruncationElement.getInstance(truncation);
        mConflict = number("Conflict", conflict);
        mMIMESupport = mimeSupport == null ? null : MIMESupportElement.createInstance(mimeSupport);
        mMIMETruncation = number("MIMETruncation", mimeTruncation);
        mMaxItems = number("MaxItems", maxItems);
        mBodyPreference = bodyPreference;
        mBodyPartPreference = bodyPartPreference;
        mRightsManagementSupport = rightsManagementSupport == null ? null
                : RightsManagementSupportElement.createInstance(rightsManagementSupport);
    }

    @Override
    protected Object[] children() {
        // Null children are left out, so each factory only sends what it passes.
        return new Object[]{mClass, mFilterType, mTruncation, mConflict, mMIMESupport, mMIMETruncation, mMaxItems,
                mBodyPreference, mBodyPartPreference, mRightsManagementSupport};
    }

    private static IntegerElement number(String name, Integer value) {
        // A new anonymous element per tag name serves Conflict, MIMETruncation and MaxItems alike;
        // null leaves the tag out.
        return value == null ? null : new IntegerElement("AirSync:", name, value) {
        };
    }

    /**
     * The whole MIME of each message without truncation (MIMESupport 2, MIMETruncation 8, and a
     * BodyPreference of Type 4, which a server asks for from EAS 12.0), for a Sync that fetches
     * one message as MIME.
     */
    public static OptionsElement createMimeInstance() {
        // 2 asks for MIME of every message, and 8 asks for no MIME truncation. No filter,
        // Truncation or Conflict is sent.
        return new OptionsElement(null, null, null, null, 2, 8, null, new BodyPreferenceElement[]{
                BodyPreferenceElement.createInstance(TypeElement.MIME.enumValue(), null, null)}, null, null);
    }

    /**
     * Messages as MIME (HTML in MIME of EAS 2.5), the MIME truncated like the text would be.
     *
     * @param truncation a TruncationElement value, also sent as Truncation
     */
    public static OptionsElement createMimeInstance(int filter, int truncation, int conflict,
                                                    BodyPreferenceElement[] bodyPreference) {
        // The same truncation number goes out twice. For example, Truncation 4 also sends
        // MIMETruncation 2, and 7 sends 6.
        return new OptionsElement(null, filter, truncation, conflict, 2, mimeTruncation(truncation), null,
                bodyPreference, null, null);
    }

    /** The MIMETruncation value (0 to 8) that matches a Truncation value (0 to 9). */
    private static int mimeTruncation(int truncation) {
        // Text truncations 1 to 3 all map to 1, and 5 skips MIMETruncation 3. Any value above 8,
        // or any negative value, falls to 8, so nothing is cut.
        switch (truncation) {
            case 0:
                return 0;
            case 1:
            case 2:
            case 3:
                return 1; // 4096 bytes
            case 4:
                return 2; // 5120
            case 5:
                return 4; // 10240
            case 6:
                return 5; // 20480
            case 7:
                return 6; // 51200
            case 8:
                return 7; // 102400
            default:
                return 8; // all
        }
    }

    /** A filter and text truncation with body preferences. */
    public static OptionsElement createInstance(int filter, int truncation, BodyPreferenceElement[] bodyPreference) {
        // Sends no Conflict or MIME settings, so the server's defaults apply to them.
        return new OptionsElement(null, filter, truncation, null, null, null, null, bodyPreference, null, null);
    }

    /** A text truncation with body preferences, for a fetch. */
    public static OptionsElement createInstance(int truncation, BodyPreferenceElement[] bodyPreference) {
        // There is no filter, only truncation and body preferences.
        return new OptionsElement(null, null, truncation, null, null, null, null, bodyPreference, null, null);
    }

    /**
     * Options from EAS 14.0, for the given class; null arguments are left out.
     *
     * @param rightsManagementSupport true to ask for rights-managed items with their license
     */
    public static OptionsElement createInstance(int filter, int conflict, Integer mimeTruncation,
                                                Integer mimeSupport, String className, Integer maxItems,
                                                BodyPreferenceElement[] bodyPreference,
                                                BodyPartPreferenceElement[] bodyPartPreference,
                                                Boolean rightsManagementSupport) {
        // From 14.0, Truncation is never sent. Filter and conflict are ints here, so they are
        // always present.
        return new OptionsElement(className, filter, null, conflict, mimeSupport, mimeTruncation, maxItems,
                bodyPreference, bodyPartPreference, rightsManagementSupport);
    }

    /** Options before EAS 14.0; null arguments are left out. */
    public static OptionsElement createInstance(int filter, int truncation, Integer conflict, Integer mimeTruncation,
                                                Integer mimeSupport, BodyPreferenceElement[] bodyPreference) {
        // Unlike the 14.0 overload, Truncation is always sent, and Class and MaxItems never are.
        return new OptionsElement(null, filter, truncation, conflict, mimeSupport, mimeTruncation, null,
                bodyPreference, null, null);
    }

    /** The options of the SMS class of a folder (EAS 14.0). */
    public static OptionsElement createSMSInstance(int filter, BodyPreferenceElement[] bodyPreference) {
        // The constructor maps the name back through ClassElement, giving the SMS constant again.
        return new OptionsElement(ClassElement.SMS.value(), filter, null, null, null, null, null, bodyPreference,
                null, null);
    }

    /** A class and filter, for GetItemEstimate from EAS 14.0. */
    public static OptionsElement createInstance(String className, Integer filter) {
        // Here the filter may be null and is then left out.
        return new OptionsElement(className, filter, null, null, null, null, null, null, null, null);
    }
}
