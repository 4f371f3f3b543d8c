/*
 * Holds one fetched email item: the collection and server ids that locate it, its email
 * properties, its rights-management license, its attachments and its body. Every value is fixed at
 * construction except the body. When the item's content arrives as raw MIME instead, setMimeData
 * clears the body and stores the MIME bytes and a truncation flag on the email properties object.
 */
package com.brivirix.hd3.api.activesync.model;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.MIMETruncatedElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;

public class FetchResult {
    private final String collectionId;
    private final String serverId;
    private final ApplicationDataElement.EmailProperties email;
    private final RightsManagementLicenseElement rmLicense;
    private final AttachmentsElement attachments;
    private BodyElement body;

    public FetchResult(String collectionId, String serverId, ApplicationDataElement.EmailProperties email, AttachmentsElement attachments, BodyElement body, RightsManagementLicenseElement rmLicense) {
        this.collectionId = collectionId;
        this.serverId = serverId;
        this.email = email;
        this.rmLicense = rmLicense;
        this.attachments = attachments;
        this.body = body;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getServerId() {
        return serverId;
    }

    public ApplicationDataElement.EmailProperties getEmail() {
        return email;
    }

    public RightsManagementLicenseElement getRmLicense() {
        return rmLicense;
    }

    public AttachmentsElement getAttachments() {
        return attachments;
    }

    public BodyElement getBody() {
        return body;
    }

    /**
     * Needs a non-null email or it throws NullPointerException; truncated true is stored as
     * MIMETruncated "1" and false as "0", and the body is cleared so getBody returns null once raw
     * MIME replaces it.
     */
    public void setMimeData(byte[] mimeData, boolean truncated) {
        this.body = null;
        email.setTempMimeData(mimeData);
        email.mMimeTruncated = MIMETruncatedElement.createInstance(truncated? "1" : "0");
    }
}
