/*
 * Wraps a decoded Provision command response and turns its policy list into device security
 * settings. The constructor builds the provision element tree from the WBXML root. If that fails,
 * the element stays null and every accessor falls back to null, false or a default value. Each
 * policy getter walks the policy array and returns the first value it finds. It reads either a
 * structured EAS provisioning document or, for some settings, a WAP/OMA XML string that
 * searchWapProvisionData searches by parameter name. createPolicy gathers these into a
 * ProvisionPolicy: password limits only when a device password is enabled, then
 * setExtensionSecurity copies the remaining restrictions.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.EASProvisionDocElement;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.PoliciesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.PolicyElement;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.ProvisionElement;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.StatusElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.model.ProvisionPolicy;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class ResponseProvision extends EASResponseWithWbxmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.PROVISION;

	/**
	 * Parsed top element; null when the root could not be turned into a provision element, which
	 * every accessor below checks before reading children.
	 */
	private ProvisionElement mProvision;

	public ResponseProvision(FileManager fileManager, NxConnectionResponseBase response)
    		throws NxHttpResponseException, WbxmlException {
		super(fileManager, response);
        // The parse exception is swallowed so a malformed body still yields a response object;
        // callers see the failure through getTopElement or getStatus returning null.
        try {
			mProvision = ProvisionElement.createInstance(getRootElement());
		} catch (EASResponseException e) {
		}
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

	@Override
	public ProvisionElement getTopElement() {
		return mProvision;
	}

    /**
     * Null both when parsing failed and when the response carried no Status element.
     */
    public StatusElement getStatus() {
        return (mProvision != null) ? mProvision.mStatus : null;
    }

    public PoliciesElement getPolicies() {
        return (mProvision != null) ? mProvision.mPolicies : null;
    }

    /**
     * Returns the Policy children of Policies, or null if either level is absent; the getters
     * below also skip any null entry in the array.
     */
    public PolicyElement[] getPolicy() {
        PoliciesElement policies = getPolicies();
        return (policies != null) ? policies.mPolicy : null;
    }

    /**
     * Presence of the RemoteWipe element alone signals the request; its content is never read.
     */
    public boolean isRemoteWipeRequested() {
        return (mProvision != null) ? mProvision.mRemoteWipe != null : false;
    }

    public boolean isAccountOnlyRemoteWipeRequested() {
        return (mProvision != null) ? mProvision.mAccountOnlyRemoteWipe != null : false;
    }

    /**
     * Parses a WAP/OMA provisioning XML string and scans the attributes of every parm element for
     * one whose value equals keyword, returning the value of the attribute at the next index in
     * the same map. For a parm with name "X" then value "5" and keyword X, index 0 matches and
     * index 1 gives "5". Returns null if parsing fails or nothing matches; the first match in
     * document order wins, and attribute names are not compared.
     */
    private String searchWapProvisionData(String xml_data, String keyword) {

        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Asks the parser to reject documents containing a DOCTYPE declaration; a factory
                // that does not recognise the feature throws, which is only printed, so parsing
                // goes ahead without it.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }catch (Exception e) {
                e.printStackTrace();
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml_data));
            doc = db.parse(is);
        } catch (Exception e) {
            return null;
        }

        // getElementsByTagName matches parm elements at any depth, in document order.
        NodeList nodelist = doc.getElementsByTagName("parm");
        NamedNodeMap nnm = null;
        int len = nodelist.getLength();
        for (int j = 0; j < len; j++) {
            Element element = (Element) nodelist.item(j);
            nnm = element.getAttributes();
            if (nnm != null) {
                for(int i=0; i<nnm.getLength(); i++) {
                    Node node = nnm.item(i);
                    node.getNodeName();
                    String attr_val = node.getNodeValue();
                    // the value attribute follows the name attribute
                    if (keyword.equals(attr_val)) {
                        return nnm.item(i+1).getNodeValue();
                    }
                }
            }
        }

        return null;
    }

    /**
     * True when the first policy that states the setting enables it: an EAS document counts any
     * nonzero DevicePasswordEnabled, while the WAP form reads parameter 4131 and counts only 0 as
     * enabled, so "0" gives true and "1" gives false. Policies lacking both forms are skipped;
     * with none, the result is false.
     */
    public boolean isDevicePasswordEnabled() {
        PolicyElement[] policies = getPolicy();
        if (policies != null) {
            for (PolicyElement policy : policies) {
                if (policy != null && policy.mData != null) {
                    // An EAS document takes precedence: if it exists but lacks the field, the WAP
                    // string of that same policy is not consulted and the loop moves on.
                    if (policy.mData.mEASProvisionDoc != null) {
                        if(policy.mData.mEASProvisionDoc.mDevicePasswordEnabled != null) {
                            return policy.mData.mEASProvisionDoc.mDevicePasswordEnabled.intValue() != 0;
                        }
                    }else if (policy.mData.mValue != null) {
                        // WAP/OMA format
                        String val = searchWapProvisionData(policy.mData.mValue, "4131");
                        if(val != null) {
                            // Integer.parseInt throws NumberFormatException on non-numeric text,
                            // and that exception propagates out of this method.
                            int enable = Integer.parseInt(val);
                            return enable == 0;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Defaults to true when no EAS document states AllowSimpleDevicePassword; policies that carry
     * only WAP data do not change the result.
     */
    public boolean allowSimpleDevicePassword() {
        PolicyElement[] policies = getPolicy();
        if (policies != null) {
            for (PolicyElement policy : policies) {
                if (policy != null && policy.mData != null) {
                    if (policy.mData.mEASProvisionDoc != null) {
                        if(policy.mData.mEASProvisionDoc.mAllowSimpleDevicePassword != null) {
                            return policy.mData.mEASProvisionDoc.mAllowSimpleDevicePassword.intValue() != 0;
                        }
                    }else if (policy.mData.mValue != null) {
                        // WAP/OMA format
                    }
                }
            }
        }

        return true;
    }

    /**
     * The WAP form reads PasswordComplexity and treats only 0 as requiring an alphanumeric
     * password, so "0" gives true and "2" gives false; with nothing found the result is false.
     */
    public boolean isAlphanumericDevicePasswordRequired() {
        PolicyElement[] policies = getPolicy();
        if (policies != null) {
            for (PolicyElement policy : policies) {
                if (policy != null && policy.mData != null) {
                    if (policy.mData.mEASProvisionDoc != null) {
                        if(policy.mData.mEASProvisionDoc.mAlphanumericDevicePasswordRequired != null) {
                            return policy.mData.mEASProvisionDoc.mAlphanumericDevicePasswordRequired.intValue() != 0;
                        }
                    }else if (policy.mData.mValue != null) {
                        // WAP/OMA format
                        String val = searchWapProvisionData(policy.mData.mValue, "PasswordComplexity");

                        if(val != null) {
                            int mode = Integer.parseInt(val);
                            return mode == 0;
                        }
                    }
                }

            }
        }

        return false;
    }

    /**
     * Gated on isDevicePasswordEnabled, so 0 comes back whenever passwords are off, even if an
     * expiration is present; the field text is parsed as a decimal integer.
     */
    public int getDevicePasswordExpiration() {
        if (isDevicePasswordEnabled()) {
            PolicyElement[] policies = getPolicy();
            if (policies != null) {
                for (PolicyElement policy : policies) {
                    if (policy != null && policy.mData != null) {
                        if (policy.mData.mEASProvisionDoc != null) {
                            if(policy.mData.mEASProvisionDoc.mDevicePasswordExpiration != null) {
                                return Integer.parseInt(policy.mData.mEASProvisionDoc.mDevicePasswordExpiration.value());
                            }
                        }else if (policy.mData.mValue != null) {
                            // WAP/OMA format
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Same gating and parsing as the expiration getter; returns 0 when passwords are off or no EAS
     * document gives a history value.
     */
    public int getDevicePasswordHistory() {
        if (isDevicePasswordEnabled()) {
            PolicyElement[] policies = getPolicy();
            if (policies != null) {
                for (PolicyElement policy : policies) {
                    if (policy != null && policy.mData != null) {
                        if (policy.mData.mEASProvisionDoc != null) {
                            if (policy.mData.mEASProvisionDoc.mDevicePasswordHistory != null) {
                                return Integer.parseInt(policy.mData.mEASProvisionDoc.mDevicePasswordHistory.value());
                            }
                        }else if (policy.mData.mValue != null) {
                            // WAP/OMA format
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * EAS documents supply the value directly. For WAP data the value counts only when
     * AEFrequencyType is 1, and AEFrequencyValue is then multiplied by 60, so 5 returns 300. Any
     * other type, or a missing value, lets the loop continue to the next policy.
     */
    public int getMaxInactivityTimeDeviceLock() {
        PolicyElement[] policies = getPolicy();
        if (policies != null) {
            for (PolicyElement policy : policies) {
                if (policy != null && policy.mData != null) {
                    if (policy.mData.mEASProvisionDoc != null) {
                        if (policy.mData.mEASProvisionDoc.mMaxInactivityTimeDeviceLock != null) {
                            return Integer.parseInt(policy.mData.mEASProvisionDoc.mMaxInactivityTimeDeviceLock.value());
                        }
                    }else if (policy.mData.mValue != null) {
                        String isEnabled = searchWapProvisionData(policy.mData.mValue, "AEFrequencyType");
                        if(isEnabled != null) {
                            int enable = Integer.parseInt(isEnabled);
                            if(enable == 1) {
                                String val = searchWapProvisionData(policy.mData.mValue, "AEFrequencyValue");
                                if (val != null) {
                                    return Integer.parseInt(val) * 60;
                                }
                            }
                        }
                    }
                }
            }
        }

        return 0;

    }

    /**
     * Reads MaxDevicePasswordFailedAttempts from an EAS document or DeviceWipeThreshold from WAP
     * data; returns 0 when neither is found.
     */
    public int getMaxDevicePasswordFailedAttempts() {
        PolicyElement[] policies = getPolicy();
        if (policies != null) {
            for (PolicyElement policy : policies) {
                if (policy != null && policy.mData != null) {
                    if (policy.mData.mEASProvisionDoc != null) {
                        if (policy.mData.mEASProvisionDoc.mMaxDevicePasswordFailedAttempts != null) {
                            return Integer.parseInt(policy.mData.mEASProvisionDoc.mMaxDevicePasswordFailedAttempts.value());
                        }
                    }else if (policy.mData.mValue != null) {
                        String val = searchWapProvisionData(policy.mData.mValue, "DeviceWipeThreshold");
                        if(val != null) {
                            return Integer.parseInt(val);
                        }
                    }
                }
            }
        }

        return 0;
    }


    /**
     * A complex-character count is taken only from a document that also has a nonzero
     * AlphanumericDevicePasswordRequired; otherwise the loop continues, and with no match the
     * minimum defaults to 1.
     */
    public int getMinDevicePasswordComplexCharacters() {
        PolicyElement[] policies = getPolicy();
        if (policies != null) {
            for (PolicyElement policy : policies) {
                if (policy != null && policy.mData != null) {
                    if (policy.mData.mEASProvisionDoc != null) {
                        if ((policy.mData.mEASProvisionDoc.mAlphanumericDevicePasswordRequired != null) &&
                                (policy.mData.mEASProvisionDoc.mAlphanumericDevicePasswordRequired.intValue() != 0)) {
                            if (policy.mData.mEASProvisionDoc.mMinDevicePasswordComplexCharacters != null) {
                                return Integer.parseInt(policy.mData.mEASProvisionDoc.mMinDevicePasswordComplexCharacters.value());
                            }
                        }
                    }else if (policy.mData.mValue != null) {
                        // WAP/OMA format
                    }
                }
            }
        }

        return 1;
    }

    /**
     * Falls back to 1 rather than 0 when no policy gives a length; for example, a WAP
     * MinimumPasswordLength of "8" returns 8.
     */
    public int getMinDevicePasswordLength() {
        PolicyElement[] policies = getPolicy();
        if (policies != null) {
            for (PolicyElement policy : policies) {
                if (policy != null && policy.mData != null) {
                    if (policy.mData.mEASProvisionDoc != null) {
                        if (policy.mData.mEASProvisionDoc.mMinDevicePasswordLength != null) {
                            return Integer.parseInt(policy.mData.mEASProvisionDoc.mMinDevicePasswordLength.value());
                        }
                    }else if (policy.mData.mValue != null) {
                        String val = searchWapProvisionData(policy.mData.mValue, "MinimumPasswordLength");
                        if(val != null) {
                            return Integer.parseInt(val);
                        }
                    }
                }
            }
        }

        return 1;
    }

    /**
     * Only EAS documents are consulted, and the first one carrying RequireDeviceEncryption decides
     * the result.
     */
    public boolean isRequireDeviceEncryption() {
        PolicyElement[] policies = getPolicy();
        if (policies != null) {
            for (PolicyElement policy : policies) {
                if (policy != null && policy.mData != null) {
                    if (policy.mData.mEASProvisionDoc != null) {
                        if (policy.mData.mEASProvisionDoc.mRequireDeviceEncryption != null) {
                            return policy.mData.mEASProvisionDoc.mRequireDeviceEncryption.intValue() != 0;
                        }
                    }
                }

            }
        }

        return false;
    }

    /**
     * Unlike the getters above, this does not stop at the first document that has a field. It
     * returns true as soon as any EAS document has a nonzero DeviceEncryptionEnabled or
     * RequireStorageCardEncryption, and false only after all documents are checked.
     */
    public boolean isRequireStorageCardEncryption() {
        PolicyElement[] policies = getPolicy();
        if (policies != null) {
            for (PolicyElement policy : policies) {
                if (policy != null && policy.mData != null) {
                    if (policy.mData.mEASProvisionDoc != null) {
                        if (policy.mData.mEASProvisionDoc.mDeviceEncryptionEnabled != null &&
                                policy.mData.mEASProvisionDoc.mDeviceEncryptionEnabled.intValue() != 0) {
                            return true;
                        }
                        if (policy.mData.mEASProvisionDoc.mRequireStorageCardEncryption != null &&
                                policy.mData.mEASProvisionDoc.mRequireStorageCardEncryption.intValue() != 0) {
                            return true;
                        }
                    }
                }

            }
        }

        return false;
    }

    /**
     * Copies the remaining EAS document fields into policySet. Every EAS document in the array is
     * applied in turn, so when several exist the last one's values stand. The DontAllow flags and
     * manual roaming sync are written on each pass and fall back to false when a field is missing.
     * The numeric, enum and S/MIME settings are written only when present and otherwise keep what
     * policySet already held.
     */
    private void setExtensionSecurity(ProvisionPolicy policySet) {
        PolicyElement[] policies = getPolicy();
        // Computed once before the loop because it scans all policies itself; the same value is
        // written on every document's pass.
        boolean isRequireStorageCardEncryption = isRequireStorageCardEncryption();
        if (policies != null) {
            for (PolicyElement policy : policies) {
                if (policy != null && policy.mData != null) {
                    if(policy.mData.mEASProvisionDoc != null) {
                        EASProvisionDocElement doc = policy.mData.mEASProvisionDoc;
                        // Allow fields are inverted into DontAllow flags: 1 gives false, any other
                        // value gives true, and a missing field gives false.
                        policySet.setDontAllowCamera(doc.mAllowCamera != null ? intValueToNegativeBoolean(
                                doc.mAllowCamera.intValue()) : false);
                        policySet.setDontAllowAttachments(doc.mAttachmentsEnabled != null ? intValueToNegativeBoolean(
                                doc.mAttachmentsEnabled.intValue()) : false);
                        policySet.setDontAllowHtml(doc.mAllowHTMLEmail != null ? intValueToNegativeBoolean(
                                doc.mAllowHTMLEmail.intValue()) : false);
                        policySet.setDontAllowSimpleDevicePassword(doc.mAllowSimpleDevicePassword != null ? intValueToNegativeBoolean(
                                doc.mAllowSimpleDevicePassword.intValue()) : false);
                        policySet.setDontAllowStorageCard(doc.mAllowStorageCard != null ? intValueToNegativeBoolean(
                                doc.mAllowStorageCard.intValue()) : false);
                        policySet.setDontAllowUnsignedApplications(doc.mAllowUnsignedApplications != null ? intValueToNegativeBoolean(
                                doc.mAllowUnsignedApplications.intValue()) : false);
                        policySet.setDontAllowWiFi(doc.mAllowWiFi != null ? intValueToNegativeBoolean(
                                doc.mAllowWiFi.intValue()) : false);

                        policySet.setDontAllowTextMessaging(doc.mAllowTextMessaging != null ? intValueToNegativeBoolean(
                                doc.mAllowTextMessaging.intValue()) : false);
                        policySet.setDontAllowIrDA(doc.mAllowIrDA != null ? intValueToNegativeBoolean(
                                doc.mAllowIrDA.intValue()) : false);
                        policySet.setDontAllowDesktopSync(doc.mAllowDesktopSync != null ? intValueToNegativeBoolean(
                                doc.mAllowDesktopSync.intValue()) : false);
                        policySet.setDontAllowBrowser(doc.mAllowBrowser != null ? intValueToNegativeBoolean(
                                doc.mAllowBrowser.intValue()) : false);
                        policySet.setDontAllowConsumerEmail(doc.mAllowConsumerEmail != null ? intValueToNegativeBoolean(
                                doc.mAllowConsumerEmail.intValue()) : false);
                        policySet.setDontAllowRemoteDesktop(doc.mAllowRemoteDesktop != null ? intValueToNegativeBoolean(
                                doc.mAllowRemoteDesktop.intValue()) : false);
                        policySet.setDontAllowInternetSharing(doc.mAllowInternetSharing != null ? intValueToNegativeBoolean(
                                doc.mAllowInternetSharing.intValue()) : false);
                        policySet.setDontAllowPop3Imap(doc.mAllowPOPIMAPEmail != null ? intValueToNegativeBoolean(
                                doc.mAllowPOPIMAPEmail.intValue()) : false);
                        policySet.setDontAllowUnsignedInstallationPackages(doc.mAllowUnsignedInstallationPackages != null ? intValueToNegativeBoolean(
                                doc.mAllowUnsignedInstallationPackages.intValue()) : false);
                        // RequireManualSyncWhenRoaming is not inverted: only a value of 1 gives
                        // true.
                        policySet.setRequireManualSyncWhenRoaming(doc.mRequireManualSyncWhenRoaming != null ? intValueToBoolean(
                                doc.mRequireManualSyncWhenRoaming.intValue()) : false);

                        if (doc.mMaxAttachmentSize != null) {
                            policySet.setMaxAttachmentSize(Integer.parseInt(doc.mMaxAttachmentSize.value()));
                        }

                        if (doc.mMaxEmailBodyTruncationSize != null) {
                            policySet.setMaxEmailBodyTruncationSize(Integer.parseInt(doc.mMaxEmailBodyTruncationSize.value()));
                        }

                        if (doc.mMaxEmailHTMLBodyTruncationSize != null) {
                            policySet.setMaxEmailHTMLBodyTruncationSize(Integer.parseInt(doc.mMaxEmailHTMLBodyTruncationSize.value()));
                        }

                        if (doc.mMaxEmailAgeFilter != null) {
                            policySet.setMaxEmailAgeFilter(Integer.parseInt(doc.mMaxEmailAgeFilter.value()));
                        }

                        if (doc.mMaxCalendarAgeFilter != null) {
                            // The calendar age filter and the S/MIME algorithm fields are passed
                            // as the element's enumValue rather than as a parsed integer.
                            policySet.setMaxCalendarAgeFilter(doc.mMaxCalendarAgeFilter.enumValue());
                        }

                        if (doc.mPasswordRecoveryEnabled != null) {
                            policySet.setPasswordRecoveryEnabled(intValueToBoolean(doc.mPasswordRecoveryEnabled.intValue()));
                        }

                        if (doc.mRequireDeviceEncryption != null) {
                            policySet.setRequireDeviceEncryption(intValueToBoolean(doc.mRequireDeviceEncryption.intValue()));
                        }

                        if (doc.mAllowBluetooth != null) {
                            // Bluetooth is passed as the parsed integer itself rather than being
                            // mapped to a boolean.
                            policySet.setAllowBluetooth(Integer.parseInt(doc.mAllowBluetooth.value()));
                        }

                        if (doc.mRequireEncryptedSMIMEMessages != null) {
                            policySet.setRequireEncryptedSMIMEMessages(intValueToBoolean(doc.mRequireEncryptedSMIMEMessages.intValue()));
                        }

                        if (doc.mAllowSMIMESoftCerts != null) {
                            policySet.setAllowSMIMESoftCerts(intValueToBoolean(doc.mAllowSMIMESoftCerts.intValue()));
                        }

                        if (doc.mAllowSMIMEEncryptionAlgorithmNegotiation != null) {
                            policySet.setAllowSMIMEEncryptionAlgorithmNegotiation(doc.mAllowSMIMEEncryptionAlgorithmNegotiation.enumValue());
                        }

                        if (doc.mRequireSignedSMIMEMessages != null) {
                            policySet.setRequireSignedSMIMEMessages(intValueToBoolean(doc.mRequireSignedSMIMEMessages.intValue()));
                        }

                        if (doc.mRequireSignedSMIMEAlgorithm != null) {
                            policySet.setRequireSignedSMIMEAlgorithm(doc.mRequireSignedSMIMEAlgorithm.enumValue());
                        }

                        if (doc.mRequireEncryptionSMIMEAlgorithm != null) {
                            policySet.setRequireEncryptionSMIMEAlgorithm(doc.mRequireEncryptionSMIMEAlgorithm.enumValue());
                        }

                        // Written inside the loop, so it is set only when at least one EAS
                        // document exists; otherwise policySet keeps its own default.
                        policySet.setRequireEncryptionExternal(isRequireStorageCardEncryption);
                    }
                }
            }
        }

    }

    /**
     * Maps 1 to false and every other value, including 0 and 2, to true.
     */
    private boolean intValueToNegativeBoolean(int value) {
        if (value == 1) {
            return false;
        }

        return true;
    }


    /**
     * Only exactly 1 maps to true; 0, 2 and negative values all give false.
     */
    private boolean intValueToBoolean(int value) {
        if (value == 1) {
            return true;
        }

        return false;
    }



    /**
     * Builds a fresh ProvisionPolicy from this response. Password mode starts at None, becomes
     * Simple when a password is enabled, and becomes Strong when an alphanumeric password is also
     * required. The failure, length, complexity, expiration and history limits are set only in
     * that enabled case. Each getter rescans the policy array and may reparse WAP XML on every
     * call.
     */
    public ProvisionPolicy createPolicy() {
        ProvisionPolicy policySet = new ProvisionPolicy();
        boolean isAlphanumericDevicePasswordRequired = isAlphanumericDevicePasswordRequired();
        boolean isDevicePasswordEnabled = isDevicePasswordEnabled();
        boolean isRemoteWipeRequested = isRemoteWipeRequested();
        boolean isAccountOnlyRemoteWipeRequested = isAccountOnlyRemoteWipeRequested();
        int MaxInactivityTimeDeviceLock = getMaxInactivityTimeDeviceLock();
        policySet.setMaxScreenLockTime(MaxInactivityTimeDeviceLock);
        // None is set first so policySet carries a mode even when passwords are off.
        policySet.setPasswordMode(ProvisionPolicy.PasswordMode.None);
        policySet.setRequireRemoteWipe(isRemoteWipeRequested);
        policySet.setRequireAccountOnlyRemoteWipe(isAccountOnlyRemoteWipeRequested);
        if (isDevicePasswordEnabled) {
            policySet.setPasswordMode(ProvisionPolicy.PasswordMode.Simple);
            if (isAlphanumericDevicePasswordRequired) {
                policySet.setPasswordMode(ProvisionPolicy.PasswordMode.Strong);
            }
            policySet.setPasswordMaxFails(getMaxDevicePasswordFailedAttempts());
            policySet.setPasswordMinLength(getMinDevicePasswordLength());
            policySet.setPasswordComplexChars(getMinDevicePasswordComplexCharacters());
            policySet.setPasswordExpirationDays(getDevicePasswordExpiration());
            policySet.setPasswordHistory(getDevicePasswordHistory());
            // Calls isAlphanumericDevicePasswordRequired again instead of reusing the local; both
            // read the same elements, so the value matches.
            policySet.setAlphanumericDevicePasswordRequired(isAlphanumericDevicePasswordRequired());
        }
        setExtensionSecurity(policySet);
        return policySet;
    }
}
