/*
 * Asks the server to validate certificates with an ActiveSync ValidateCert request and collects
 * the status codes it returns. The constructor accepts only 0 or 1 as the CRL-check flag.
 * makeupEASCommand removes line breaks from each certificate string and wraps the strings in chain
 * and certificate elements. handleResponse checks the reply and its overall status; on success it
 * appends the status values of the first returned certificate to the public mCerts list, which
 * callers read afterwards. The overall status number is returned in every case that gets past the
 * checks.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandValidateCert;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestValidateCert;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseValidateCert;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.api.base.protocol.namespace.ValidateCert.CertificateChainElement;
import com.brivirix.hd3.api.base.protocol.namespace.ValidateCert.CertificateElement;
import com.brivirix.hd3.api.base.protocol.namespace.ValidateCert.CertificateStatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.ValidateCert.CertificatesElement;
import com.brivirix.hd3.api.base.protocol.namespace.ValidateCert.CheckCRLElement;
import com.brivirix.hd3.api.base.protocol.namespace.ValidateCert.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.ValidateCert.ValidateCertElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.SSLException;

public class JobValidateCert extends Job {

    private static final String TAG = "ValidateCertJob";
    private int mCheckCrl;
    private String[] mCertificateChain;
    private String[] mCertificates;
    /**
     * Starts empty at construction. handleResponse only appends to it and nothing here clears it,
     * so a second handled response would add to the earlier values.
     */
    public ArrayList<Integer> mCerts;

    public JobValidateCert(Context context, CommandNotifier caller,
            String[] certificateChain, String[] certificate,
            int checkCrl, DomainFactory factory) {
        super(context, factory, caller);

        // CheckCRL is a 0/1 flag, so a value such as 2 throws IllegalArgumentException before any
        // field is set.
        if (checkCrl != 0 && checkCrl != 1) {
            throw new IllegalArgumentException();
        }

        mCheckCrl = checkCrl;
        mCertificateChain = certificateChain;
        mCertificates = certificate;
        mCerts = new ArrayList<Integer>();
    }

    /**
     * Returns false for every exception, so no failure of this job is flagged for a follow-up
     * sync.
     */
    @Override
    public boolean isTrySyncAtException(Exception e) {
        return false;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties protocolVersionProperty)
            throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, NxHttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException,
            Exceptions.StorageNotReadyException,
            Exceptions.UnSupportedJobException {

        CertificateChainElement certificateChain = null;
        CertificatesElement certificates = null;
        ArrayList<CertificateElement> certChainsList = new ArrayList<CertificateElement>();

        // A null chain leaves certificateChain null, so no chain element is built. An empty array
        // still produces a chain element with no certificates.
        if (mCertificateChain != null) {
            for (String certificateString : mCertificateChain) {
                // Line breaks are removed everywhere in the string, not only at the ends, and then
                // it is trimmed. For example, "AB\r\nCD\n" becomes "ABCD".
                certificateString = certificateString.replaceAll("[\\r\\n]", "").trim();
                CertificateElement certChainElement = new CertificateElement(certificateString);

                certChainsList.add(certChainElement);
            }

            CertificateElement certChains[] = new CertificateElement[certChainsList.size()];
            certChains = certChainsList.toArray(certChains);
            certificateChain = new CertificateChainElement(certChains);
        }

        ArrayList<CertificateElement> certsList = new ArrayList<CertificateElement>();
        // Follows the same rules as the chain: null input leaves certificates null, and each
        // string is stripped of line breaks.
        if (mCertificates != null) {
            for (String certificateString : mCertificates) {
                certificateString = certificateString.replaceAll("[\\r\\n]", "").trim();
                CertificateElement certElement = new CertificateElement(certificateString);

                certsList.add(certElement);
            }

            CertificateElement certs[] = new CertificateElement[certsList.size()];
            certs = certsList.toArray(certs);
            certificates = new CertificatesElement(certs);
        }

        // mCheckCrl was limited to 0 or 1 in the constructor, so only those values reach the
        // request.
        CheckCRLElement checkCRL = new CheckCRLElement(mCheckCrl);
        ValidateCertElement validates = new ValidateCertElement(
                certificateChain, certificates, checkCRL);
        CommandValidateCert command = new CommandValidateCert(
                mNetworkManager.createHttpClient(protocolVersionProperty),
                getFileManager(), validates);

        return command;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException {
        RequestValidateCert requestValidateCert = (RequestValidateCert) request;
        ResponseValidateCert responseValidateCert = (ResponseValidateCert) response;

        assert requestValidateCert != null;
        assert responseValidateCert != null;

        if (responseValidateCert.getTopElement() == null) {
            throw new EASResponseException("Empty ValidateCert response.");
        }

        StatusElement status = responseValidateCert.getStatus();
        if (status == null) {
            throw new EASResponseException("Null ValidateCert status.");
        }

        // Per-certificate results are read only when the overall status is SUCCESS. Otherwise
        // mCerts is left unchanged and only the overall code is returned.
        if (status == StatusElement.SUCCESS) {
            CertificateStatusElement[] certs = responseValidateCert.getCertificate();

            // Only the first returned certificate's statuses are collected. An empty array adds
            // nothing, and any further certificates are ignored.
            if (certs.length > 0) {
                CertificateStatusElement cert = certs[0];

                for (StatusElement certStatus : cert.mStatus) {
                    mCerts.add(certStatus.enumValue());
                }
            }
        }

        return status.enumValue();
    }

    /**
     * Returns 0 without reading the element. This job reads its reply in handleResponse instead.
     */
    @Override
    public int parseElement(TopLevelElement topLevelElement)
            throws EASResponseException {
        return 0;
    }
}
