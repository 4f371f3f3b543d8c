package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.LogTimber;

import java.util.Set;

/**
 * The revocation state of the recipients' certificates, which are the rows of the
 * EasRecipientRepository (a revoked certificate is kept, marked, until it is valid again).
 */
public class CertificateRepository {

    private static final String TAG = "CertificateRepository";

    private final EasRecipientRepository mRecipients;

    public CertificateRepository(EasRecipientRepository easRecipientRepository) {
        mRecipients = easRecipientRepository;
    }

    /** Marks the certificates of those recipient ids revoked (or no longer revoked). */
    public void updateRevoked(Set<Long> recipientIds, boolean revoked) {
        // An empty set does nothing and logs nothing. A null set throws.
        if (recipientIds.isEmpty()) {
            return;
        }
        // Ids with no row are skipped by updateRevoked, but the log counts every id given.
        mRecipients.updateRevoked(recipientIds, revoked);
        LogTimber.tag(TAG).v("%d certificate(s) marked %s", recipientIds.size(), revoked ? "revoked" : "valid");
    }
}
