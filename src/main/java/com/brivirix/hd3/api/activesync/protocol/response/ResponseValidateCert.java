/*
 * Wraps the reply to a ValidateCert command. The constructor converts the WBXML root into a
 * ValidateCertElement. The getters return the overall Status and the array of per-certificate
 * status elements. Both return null when conversion failed.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.ValidateCert.CertificateStatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.ValidateCert.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.ValidateCert.ValidateCertElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public final class ResponseValidateCert extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.VALIDATE_CERT;

    private ValidateCertElement mValidateCert;

    public ResponseValidateCert(
            FileManager fileManager,
            NxConnectionResponseBase connectionResponse)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, connectionResponse);
        try {
            // An EASResponseException is swallowed, so mValidateCert stays null and both getters
            // return null.
            mValidateCert = ValidateCertElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    /* (非 Javadoc)
     * @see com.brivirix.hd3.api.activesync.protocol.response.EASResponseWithWbxmlBody#getTopElement()
     */
    @Override
    public ValidateCertElement getTopElement() {
        return mValidateCert;
    }

    /**
     * This is the top-level Status of the reply, separate from the per-certificate statuses
     * returned by getCertificate.
     */
    public StatusElement getStatus() {
        return (mValidateCert != null) ? mValidateCert.mStatus : null;
    }

    /**
     * The array field is returned as it is, and null is returned when the reply could not be
     * converted.
     */
    public CertificateStatusElement[] getCertificate() {
        return (mValidateCert != null) ? mValidateCert.mCertificate : null;
    }
}
