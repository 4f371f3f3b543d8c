/*
 * Reads the EASProvisionDoc policy document into one field per setting. The constructor looks each
 * setting up by its tag name: number wraps a setting as an IntegerElement and choice wraps it as
 * an EnumerationElement. Both go through setting, which turns an absent or blank setting into a
 * null field. children returns the fields in the constructor's order, and each wrapper keeps the
 * raw text under its own tag. Objects come only from createInstance, which returns null for a null
 * element.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Provision;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;
import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The policy document of the MS-EAS-Provisioning-WBXML policy type: one field per setting (a number
 * or a 0/1 flag, or an enumeration read with enumValue()); null when the server leaves it out or
 * sends it empty, which means no limit.
 */
public class EASProvisionDocElement extends TopLevelElement {

    /**
     * Each numeric or 0/1 field holds the setting's text as an IntegerElement whose tag is the
     * setting's name; it is null when the setting is absent or only whitespace.
     */
    public final IntegerElement mDevicePasswordEnabled;
    public final IntegerElement mAlphanumericDevicePasswordRequired;
    public final IntegerElement mPasswordRecoveryEnabled;
    public final IntegerElement mRequireStorageCardEncryption;
    public final IntegerElement mDeviceEncryptionEnabled;
    public final IntegerElement mAttachmentsEnabled;
    public final IntegerElement mMinDevicePasswordLength;
    public final IntegerElement mMaxInactivityTimeDeviceLock;
    public final IntegerElement mMaxDevicePasswordFailedAttempts;
    public final IntegerElement mMaxAttachmentSize;
    public final IntegerElement mAllowSimpleDevicePassword;
    public final IntegerElement mDevicePasswordExpiration;
    public final IntegerElement mDevicePasswordHistory;
    public final IntegerElement mAllowStorageCard;
    public final IntegerElement mAllowCamera;
    public final IntegerElement mRequireDeviceEncryption;
    public final IntegerElement mAllowUnsignedApplications;
    public final IntegerElement mAllowUnsignedInstallationPackages;
    public final IntegerElement mMinDevicePasswordComplexCharacters;
    public final IntegerElement mAllowWiFi;
    public final IntegerElement mAllowTextMessaging;
    public final IntegerElement mAllowPOPIMAPEmail;
    public final IntegerElement mAllowBluetooth;
    public final IntegerElement mAllowIrDA;
    public final IntegerElement mRequireManualSyncWhenRoaming;
    public final IntegerElement mAllowDesktopSync;
    /**
     * One of four enumerations, with MaxCalendarAgeFilter and the three S/MIME algorithm settings;
     * it is built by choice rather than number, and is null under the same conditions.
     */
    public final EnumerationElement mMaxCalendarAgeFilter;
    public final IntegerElement mAllowHTMLEmail;
    public final IntegerElement mMaxEmailAgeFilter;
    public final IntegerElement mMaxEmailBodyTruncationSize;
    public final IntegerElement mMaxEmailHTMLBodyTruncationSize;
    public final IntegerElement mRequireSignedSMIMEMessages;
    public final IntegerElement mRequireEncryptedSMIMEMessages;
    public final EnumerationElement mRequireSignedSMIMEAlgorithm;
    public final EnumerationElement mRequireEncryptionSMIMEAlgorithm;
    public final EnumerationElement mAllowSMIMEEncryptionAlgorithmNegotiation;
    public final IntegerElement mAllowSMIMESoftCerts;
    public final IntegerElement mAllowBrowser;
    public final IntegerElement mAllowConsumerEmail;
    public final IntegerElement mAllowRemoteDesktop;
    public final IntegerElement mAllowInternetSharing;

    /**
     * e must not be null, which createInstance ensures. Each setting is found by its tag name, so
     * the order of the tags in the document does not matter.
     */
    private EASProvisionDocElement(Element e) {
        super("Provision:", "EASProvisionDoc");
        mDevicePasswordEnabled = number(e, "DevicePasswordEnabled");
        mAlphanumericDevicePasswordRequired = number(e, "AlphanumericDevicePasswordRequired");
        mPasswordRecoveryEnabled = number(e, "PasswordRecoveryEnabled");
        mRequireStorageCardEncryption = number(e, "RequireStorageCardEncryption");
        mDeviceEncryptionEnabled = number(e, "DeviceEncryptionEnabled");
        mAttachmentsEnabled = number(e, "AttachmentsEnabled");
        mMinDevicePasswordLength = number(e, "MinDevicePasswordLength");
        mMaxInactivityTimeDeviceLock = number(e, "MaxInactivityTimeDeviceLock");
        mMaxDevicePasswordFailedAttempts = number(e, "MaxDevicePasswordFailedAttempts");
        mMaxAttachmentSize = number(e, "MaxAttachmentSize");
        mAllowSimpleDevicePassword = number(e, "AllowSimpleDevicePassword");
        mDevicePasswordExpiration = number(e, "DevicePasswordExpiration");
        mDevicePasswordHistory = number(e, "DevicePasswordHistory");
        mAllowStorageCard = number(e, "AllowStorageCard");
        mAllowCamera = number(e, "AllowCamera");
        mRequireDeviceEncryption = number(e, "RequireDeviceEncryption");
        mAllowUnsignedApplications = number(e, "AllowUnsignedApplications");
        mAllowUnsignedInstallationPackages = number(e, "AllowUnsignedInstallationPackages");
        mMinDevicePasswordComplexCharacters = number(e, "MinDevicePasswordComplexCharacters");
        mAllowWiFi = number(e, "AllowWiFi");
        mAllowTextMessaging = number(e, "AllowTextMessaging");
        mAllowPOPIMAPEmail = number(e, "AllowPOPIMAPEmail");
        mAllowBluetooth = number(e, "AllowBluetooth");
        mAllowIrDA = number(e, "AllowIrDA");
        mRequireManualSyncWhenRoaming = number(e, "RequireManualSyncWhenRoaming");
        mAllowDesktopSync = number(e, "AllowDesktopSync");
        mMaxCalendarAgeFilter = choice(e, "MaxCalendarAgeFilter");
        mAllowHTMLEmail = number(e, "AllowHTMLEmail");
        mMaxEmailAgeFilter = number(e, "MaxEmailAgeFilter");
        mMaxEmailBodyTruncationSize = number(e, "MaxEmailBodyTruncationSize");
        mMaxEmailHTMLBodyTruncationSize = number(e, "MaxEmailHTMLBodyTruncationSize");
        mRequireSignedSMIMEMessages = number(e, "RequireSignedSMIMEMessages");
        mRequireEncryptedSMIMEMessages = number(e, "RequireEncryptedSMIMEMessages");
        mRequireSignedSMIMEAlgorithm = choice(e, "RequireSignedSMIMEAlgorithm");
        mRequireEncryptionSMIMEAlgorithm = choice(e, "RequireEncryptionSMIMEAlgorithm");
        mAllowSMIMEEncryptionAlgorithmNegotiation = choice(e, "AllowSMIMEEncryptionAlgorithmNegotiation");
        mAllowSMIMESoftCerts = number(e, "AllowSMIMESoftCerts");
        mAllowBrowser = number(e, "AllowBrowser");
        mAllowConsumerEmail = number(e, "AllowConsumerEmail");
        mAllowRemoteDesktop = number(e, "AllowRemoteDesktop");
        mAllowInternetSharing = number(e, "AllowInternetSharing");
    }

    @Override
    protected Object[] children() {
        // Same order as the assignments in the constructor; absent settings are null entries.
        return new Object[]{
                mDevicePasswordEnabled, mAlphanumericDevicePasswordRequired,
                mPasswordRecoveryEnabled, mRequireStorageCardEncryption, mDeviceEncryptionEnabled,
                mAttachmentsEnabled, mMinDevicePasswordLength, mMaxInactivityTimeDeviceLock,
                mMaxDevicePasswordFailedAttempts, mMaxAttachmentSize, mAllowSimpleDevicePassword,
                mDevicePasswordExpiration, mDevicePasswordHistory, mAllowStorageCard, mAllowCamera,
                mRequireDeviceEncryption, mAllowUnsignedApplications,
                mAllowUnsignedInstallationPackages, mMinDevicePasswordComplexCharacters, mAllowWiFi,
                mAllowTextMessaging, mAllowPOPIMAPEmail, mAllowBluetooth, mAllowIrDA,
                mRequireManualSyncWhenRoaming, mAllowDesktopSync, mMaxCalendarAgeFilter,
                mAllowHTMLEmail, mMaxEmailAgeFilter, mMaxEmailBodyTruncationSize,
                mMaxEmailHTMLBodyTruncationSize, mRequireSignedSMIMEMessages,
                mRequireEncryptedSMIMEMessages, mRequireSignedSMIMEAlgorithm,
                mRequireEncryptionSMIMEAlgorithm, mAllowSMIMEEncryptionAlgorithmNegotiation,
                mAllowSMIMESoftCerts, mAllowBrowser, mAllowConsumerEmail, mAllowRemoteDesktop,
                mAllowInternetSharing};
    }

    public static EASProvisionDocElement createInstance(Element e) {
        // A null element means there is no document, and the result is null rather than an object
        // with every field null.
        return e == null ? null : new EASProvisionDocElement(e);
    }

    /** The text of the setting, or null when it is absent or empty. */
    private static String setting(Element doc, String name) {
        // The text of the child named after the setting.
        String value = text(child(doc, name));
        // The value is tested trimmed but returned as it came: "  " gives null, "4" gives "4", and
        // " 4 " gives " 4 " with its spaces.
        return value == null || value.trim().isEmpty() ? null : value;
    }

    private static IntegerElement number(Element doc, String name) {
        String value = setting(doc, name);
        // For example, MinDevicePasswordLength with text "4" gives a NumberValue tagged
        // MinDevicePasswordLength holding "4"; an empty tag gives null.
        return value == null ? null : new NumberValue(name, value);
    }

    private static EnumerationElement choice(Element doc, String name) {
        String value = setting(doc, name);
        // Same as number, but the value is kept as an enumeration and is meant to be read with
        // enumValue().
        return value == null ? null : new ChoiceValue(name, value);
    }

    /**
     * One class stands for every numeric setting; its tag is the name passed in, always in the
     * Provision: namespace.
     */
    private static final class NumberValue extends IntegerElement {
        NumberValue(String name, String value) {
            super("Provision:", name, value);
        }
    }

    /**
     * Does the same for the enumeration settings that choice reads.
     */
    private static final class ChoiceValue extends EnumerationElement {
        ChoiceValue(String name, String value) {
            super("Provision:", name, value);
        }
    }
}
