package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * The options of ResolveRecipients: which certificates to return and how many, how many
 * suggestions for an ambiguous name, the free/busy span and the picture request.
 */
public class OptionsElement extends TopLevelElement {

    private final CertificateRetrievalElement mCertificateRetrieval;
    private final MaxCertificatesElement mMaxCertificates;
    private final MaxAmbiguousRecipientsElement mMaxAmbiguousRecipients;
    /**
     * Only a request builds this element; with no parser, these fields stay private.
     */
    private final AvailabilityElement mAvailability;
    /**
     * Any element may be given as the picture request; it is held as given.
     */
    private final TopLevelElement mPicture;

    public OptionsElement(CertificateRetrievalElement certificateRetrieval, MaxCertificatesElement maxCertificates,
                          MaxAmbiguousRecipientsElement maxAmbiguousRecipients) {
        // Certificate and ambiguity options only; the free/busy span and picture request stay
        // null.
        this(certificateRetrieval, maxCertificates, maxAmbiguousRecipients, null, null);
    }

    /**
     * @param picture a Picture element asking for the recipients' photos; null for none
     */
    public OptionsElement(CertificateRetrievalElement certificateRetrieval, MaxCertificatesElement maxCertificates,
                          MaxAmbiguousRecipientsElement maxAmbiguousRecipients, AvailabilityElement availability,
                          TopLevelElement picture) {
        super("ResolveRecipients:", "Options");
        mCertificateRetrieval = certificateRetrieval;
        mMaxCertificates = maxCertificates;
        mMaxAmbiguousRecipients = maxAmbiguousRecipients;
        mAvailability = availability;
        mPicture = picture;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mCertificateRetrieval, mMaxCertificates, mMaxAmbiguousRecipients, mAvailability,
                mPicture};
    }
}
