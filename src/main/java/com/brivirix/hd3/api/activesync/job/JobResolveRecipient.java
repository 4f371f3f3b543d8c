/*
 * Sends an ActiveSync ResolveRecipients request for a list of addresses and collects the server's
 * resolution status for each address, along with the matching recipients and their X.509
 * certificates. The constructor turns each address into a To element and fixes the options: X.509
 * retrieval, zero ambiguous recipients, and a certificate limit. makeupEASCommand wraps these into
 * the command. handleResponse reads the response straight into ResolveRecipientsData,
 * RecipientData and CertificateData objects through null-tolerant helpers, and appends them to the
 * list that getAddressCheckResult returns.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandResolveRecipients;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestResolveRecipients;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseResolveRecipients;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;
import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.CertificateElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.CertificateRetrievalElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.CertificatesElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.MaxAmbiguousRecipientsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.MaxCertificatesElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.MiniCertificateElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.RecipientElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.ResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.ToElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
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

public class JobResolveRecipient extends Job {

    private static final String TAG = "ResolveRecipientJob";

    /**
     * Filled only by handleResponse, and only when the overall status is success; entries are
     * appended and this class never clears them.
     */
    private final ArrayList<ResolveRecipientsData> mResolveRecipients;

    /**
     * One entry per server Response element. Status and to are always set, while recipientCount
     * and recipients are filled only when that response itself succeeded.
     */
    public static class ResolveRecipientsData {
        public int status = 0;
        public String to = null;
        public int recipientCount = 0;
        public ArrayList<RecipientData> recipients = new ArrayList<RecipientData>();

        public int getStatus() {
            return status;
        }

        public String getToAddress() {
            return to;
        }

        public ArrayList<RecipientData> getRecipient() {
            return recipients;
        }

        /**
         * Package-private, so only code in this package creates these entries.
         */
        ResolveRecipientsData() {}
    }

    /**
     * Certificate details for one recipient; missing counts or status become 0, and both string
     * lists are always non-null, though possibly empty.
     */
    public static class CertificateData {
        public int certificateCount;
        public int recipientCount;
        public int status;
        public ArrayList<String> certificate = null;
        public ArrayList<String> miniCertificate = null;

        /**
         * Each Certificate and MiniCertificate element becomes one string, with a null element
         * value mapped to "".
         */
        public CertificateData(final CertificatesElement certElement) {
            certificateCount = integerElementValueOf(certElement.mCertificateCount);
            recipientCount = integerElementValueOf(certElement.mRecipientCount);
            status = enumElementValueOf(certElement.mStatus);

            certificate = new ArrayList<String>();
            if (certElement.mCertificate != null) {
                for (CertificateElement cert : certElement.mCertificate) {
                    certificate.add(stringElementValueOf(cert));
                }
            }

            miniCertificate = new ArrayList<String>();
            if (certElement.mMiniCertificate != null) {
                for (MiniCertificateElement cert : certElement.mMiniCertificate) {
                    miniCertificate.add(stringElementValueOf(cert));
                }
            }
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * One resolved recipient; a missing email address or display name becomes "", and the
     * certificate list is always non-null.
     */
    public static class RecipientData {
        public int type = 0;
        public String emailAddress;
        public String displayName;

        public ArrayList<CertificateData> certificates = null;

        public RecipientData(final RecipientElement recipientElement) {
            emailAddress = stringElementValueOf(recipientElement.mEmailAddress);
            displayName = stringElementValueOf(recipientElement.mDisplayName);

            certificates = new ArrayList<CertificateData>();
            if (recipientElement.mCertificates != null) {
                for (CertificatesElement cert : recipientElement.mCertificates) {
                    certificates.add(new CertificateData(cert));
                }
            }
        }

        public ArrayList<CertificateData> getCertificates() {
            return certificates;
        }
    }

    private final CertificateRetrievalElement certificateRetrieval;
    private final int maxAmbiguousRecipient;
    private final int maxCertificate;

    /**
     * Built once in the constructor, in the order of the caller's address list, and reused by
     * every makeupEASCommand call.
     */
    private ArrayList<ToElement> mToElements = new ArrayList<ToElement>();

    /**
     * Helpers map an absent element to a default (0 or "") so a partial response never throws a
     * NullPointerException while the data objects are built.
     */
    private static int enumElementValueOf(EnumerationElement e) {
        if (e != null) {
            return e.enumValue();
        }
        return 0;
    }

    private static String stringElementValueOf(StringElement se) {
        if (se != null) {
            return se.value();
        }
        return "";
    }

    private static int integerElementValueOf(IntegerElement ie) {
        if (ie != null) {
            // A non-null element's value goes through Integer.valueOf before it is unboxed to an
            // int.
            return Integer.valueOf(ie.value());
        }
        return 0;
    }

    public JobResolveRecipient(
            final Context context,
            final CommandNotifier notifier,
            final ArrayList<String> mailAddress,
            final int maxCertificates,
            DomainFactory domainFactory
    ) {
        super(context, domainFactory, notifier);


        for (int i = 0; i < mailAddress.size(); i++) {
            mToElements.add(new ToElement(mailAddress.get(i)));
            Log.w(TAG, mailAddress.get(i));
        }

        // Retrieval is fixed to X.509 and the ambiguous-recipient limit to 0; only the certificate
        // limit comes from the caller.
        this.certificateRetrieval = CertificateRetrievalElement.X509_CERTIFICATE;
        this.maxAmbiguousRecipient = 0;
        this.maxCertificate = maxCertificates;

        mResolveRecipients = new ArrayList<ResolveRecipientsData>();
    }

    public JobResolveRecipient(
            final Context context,
            final CommandNotifier notifier,
            final ArrayList<String> mailAddress,
            DomainFactory domainFactory
    ) {
        // Uses the address count as the certificate limit, so three addresses request at most
        // three certificates.
        this(context, notifier, mailAddress, mailAddress.size(), domainFactory);
    }


    /**
     * Returns the live list, not a copy, so it is empty until a successful response has been
     * handled.
     */
    public ArrayList<ResolveRecipientsData> getAddressCheckResult() {
        return mResolveRecipients;
    }

    @Override
    public int parseElement(TopLevelElement te) throws EASResponseException {

        return 0;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop)
            throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException,
            MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        OptionsElement optionsElement =
                new OptionsElement(
                        certificateRetrieval,
                        new MaxCertificatesElement(maxCertificate),
                        new MaxAmbiguousRecipientsElement(maxAmbiguousRecipient)
                );

        ResolveRecipientsElement resolveRecipientElement =
                new ResolveRecipientsElement(mToElements.toArray(new ToElement[0]), optionsElement);

        final CommandResolveRecipients cmd = new CommandResolveRecipients(mNetworkManager.createHttpClient(prop),
                getFileManager(), resolveRecipientElement);
        return cmd;
    }

    @Override
    protected int handleResponse(EASRequest req, EASResponse resp)
            throws EASResponseException,
            Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException {

        RequestResolveRecipients ro = (RequestResolveRecipients) req;
        ResponseResolveRecipients ao = (ResponseResolveRecipients) resp;
        assert ro != null;
        assert ao != null;

        // Both the top element and the overall status must be present; either one missing is
        // thrown as an EASResponseException.
        if (ao.getTopElement() == null) {
            throw new EASResponseException("Empty ResolveRecipients response.");
        }

        final StatusElement ie = ao.getStatus();
        if (ie == null) {
            throw new EASResponseException("Null ResolveRecipients status.");
        }

        if (ie == StatusElement.SUCCESS) {
            final ResolveRecipientsElement element = ((ResolveRecipientsElement) ao.getTopElement());
            if (element.mResponse != null) {
                for (ResponseElement responseElement : element.mResponse) {
                    // Responses without a status are dropped entirely, so the result list can be
                    // shorter than the address list.
                    if (responseElement.mStatus != null) {
                        ResolveRecipientsData addData = new ResolveRecipientsData();

                        addData.status = responseElement.mStatus.enumValue();
                        // A missing To element is stored as "", which keeps getToAddress non-null
                        // for each entry.
                        addData.to = (responseElement.mTo != null) ? (responseElement.mTo.value()) : ("");

                        // Failed per-address responses are still recorded, with their status and
                        // address but no recipients, so callers can tell which address failed.
                        if (responseElement.mStatus == StatusElement.SUCCESS) {
                            addData.recipientCount =
                                    (responseElement.mRecipientCount != null) ? (Integer
                                            .valueOf(responseElement.mRecipientCount.value())) : (0);
                            if (responseElement.mRecipient != null) {
                                for (RecipientElement recipientElement : responseElement.mRecipient) {
                                    final RecipientData recipientData = new RecipientData(recipientElement);
                                    addData.recipients.add(recipientData);
                                }
                            }
                        }
                        mResolveRecipients.add(addData);
                    }
                }
            }
        } else {
            LogTimber.tag(TAG).e("ResolveRecipients failed... " + ie);
        }

        // Returns the overall status value whether or not it is success; on failure the result
        // list gains nothing.
        return ie.enumValue();
    }
}
