/*
 * Resolves S/MIME recipient certificates for a list of email addresses on one account and returns
 * those fit for encryption. Certificates are looked up in the local recipient store first.
 * Addresses that are missing, invalid, or lack key usage bit 4 are sent to an ActiveSync
 * ResolveRecipients job, and group-like answers are re-queried one address at a time. Optionally,
 * LDAP is searched for any addresses still missing, and stored entries that pass a relaxed
 * validity check are added back. The whole set then goes through certificate and CRL verification.
 * Results are shared between steps through a map keyed by address, and store changes are written
 * in batches.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.mail.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.job.JobResolveRecipient;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.StatusElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.EasRecipientEntity;
import com.brivirix.hd3.domain.exception.CRLNotFoundException;
import com.brivirix.hd3.domain.exception.CertificateVerificationException;
import com.brivirix.hd3.domain.exception.RevokedOrExpiredCertificateException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.EWSManager;
import com.brivirix.hd3.domain.model.BatchType;
import com.brivirix.hd3.domain.model.smime.CertificateCRLWrapper;
import com.brivirix.hd3.domain.policy.RetryPolicy;
import com.brivirix.hd3.domain.repository.CertificateRepository;
import com.brivirix.hd3.domain.repository.EasRecipientRepository;
import com.brivirix.hd3.domain.repository.LDAPRepository;
import com.brivirix.hd3.domain.smime.SMIMECertificateVerifier;
import com.brivirix.hd3.domain.status.CRLReason;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

public class EasResolveRecipient extends EasOperation {
    private final SMIMECertificateVerifier mVerifier;
    private final RetryPolicy mRetryPolicy;
    private final boolean mIsSupportEasRecipient;

    private final CertificateRepository mCertificateRepo;
    private final EasRecipientRepository mEasRecipientRepo;
    private final LDAPRepository mLdapRepo;
    private final Context mContext;
    private final CRLNotFoundHandler mCRLNotFoundHandler;
    private final EWSManager ewsManager;

    /**
     * Counts calls to runSyncInternal over the life of this instance and is never reset, so the
     * retry policy sees the total attempts so far, not the attempts of one runSync call.
     */
    private int mRetryCount;
    private boolean mUseLDAPQuery;

    /**
     * Decides what a missing CRL means. checkCRLNotFound may rethrow, while
     * checkCRLNotFoundOrNotThrow has to answer with a boolean: true keeps the recipient, false
     * drops it.
     */
    public interface CRLNotFoundHandler {
        boolean checkCRLNotFound(CRLNotFoundException exception, EasRecipientEntity easRecipientEntity) throws CRLNotFoundException;
        boolean checkCRLNotFoundOrNotThrow(CRLNotFoundException exception, EasRecipientEntity easRecipientEntity);
    }

    /**
     * Strict policy. checkCRLNotFound rethrows the exception to the caller, and the non-throwing
     * variant returns false, so the local lookup treats the recipient as invalid and deletes it.
     */
    static class StrongCRLNotFoundHandler implements CRLNotFoundHandler {
        @Override
        public boolean checkCRLNotFound(CRLNotFoundException exception, EasRecipientEntity easRecipientEntity) throws CRLNotFoundException {
            throw exception;
        }

        @Override
        public boolean checkCRLNotFoundOrNotThrow(CRLNotFoundException exception, EasRecipientEntity easRecipientEntity) {
            return false;
        }
    }

    /**
     * Lenient policy. The recipient is kept but marked with CRL_NOT_FOUND as its CRL reason, so
     * later code can see that no revocation list was checked.
     */
    public static class LenientCRLNotFoundHandler implements CRLNotFoundHandler {
        @Override
        public boolean checkCRLNotFound(CRLNotFoundException exception, EasRecipientEntity easRecipientEntity) {
            easRecipientEntity.setCRLReason(CRLReason.CRL_NOT_FOUND);
            return true;
        }

        @Override
        public boolean checkCRLNotFoundOrNotThrow(CRLNotFoundException exception, EasRecipientEntity easRecipientEntity) {
            return checkCRLNotFound(exception, easRecipientEntity);
        }
    }

    /**
     * The handler is fixed here from lenientCRLCheck and never changes. The lenient flag passed to
     * runSyncInternal only affects the verifier calls, not which handler is used.
     */
    public EasResolveRecipient(Context context, AccountEntity account, SMIMECertificateVerifier verifier,
                               boolean useLDAP, boolean lenientCRLCheck, boolean isSupportEasRecipient,
                               RetryPolicy retryPolicy, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        super(account, commandAlarm, domainFactory);
        mContext = context;
        mIsSupportEasRecipient = isSupportEasRecipient;
        mVerifier = verifier;
        mRetryPolicy = retryPolicy;
        mUseLDAPQuery = useLDAP;

        mCertificateRepo = domainFactory.getCertificateRepository();
        mEasRecipientRepo = domainFactory.getEasRecipientRepository();
        mLdapRepo = domainFactory.getLDAPRepository();
        mCRLNotFoundHandler = lenientCRLCheck ? new LenientCRLNotFoundHandler() : new StrongCRLNotFoundHandler();
        ewsManager = domainFactory.getEWSManager();
    }

    /**
     * Makes at most two attempts. If the first throws anything and the policy agrees, the second
     * runs with lenient CRL checking, and its exceptions go to the caller. If the policy refuses,
     * the caller gets an empty list instead of the error.
     */
    public List<EasRecipientEntity> runSync(String[] addresses, boolean withAccount) throws RevokedOrExpiredCertificateException, CertificateVerificationException, CRLNotFoundException {
        try {
            return runSyncInternal(addresses, withAccount, false);
        } catch (Exception e) {
            // mRetryCount already includes the failed attempt here, so on the first failure the
            // policy is asked about count 1.
            if (mRetryPolicy.shouldRetry(mRetryCount, e)) {
                return runSyncInternal(addresses, withAccount, true);
            }
        }
        return Lists.newArrayList();
    }

    /**
     * The order of steps matters: the local and ActiveSync lookup fills savedRecipientMap first,
     * and LDAP and the relaxed-validity store query only get addresses that no earlier step
     * produced. Everything gathered is then passed once through CRL verification.
     */
    public List<EasRecipientEntity> runSyncInternal(String[] addresses, boolean withAccount,
                                                    boolean lenientCRLCheck) throws RevokedOrExpiredCertificateException, CertificateVerificationException, CRLNotFoundException {
        mRetryCount += 1;
        HashMap<String, EasRecipientEntity> savedRecipientMap = Maps.newHashMap();
        List<String> searchMailList = getRecipientMailList(Arrays.asList(addresses), withAccount ? mAccount : null);
        List<EasRecipientEntity> obtainedRecipients = runSyncInternal(mContext, mAccount, this, searchMailList, savedRecipientMap, withAccount);

        // The LDAP search runs only when the map has fewer entries than requested addresses. For
        // example, 3 addresses with 2 resolved leaves one address for LDAP.
        if (mUseLDAPQuery && searchMailList.size() != savedRecipientMap.size()) {
            List<String> emails = filterLdapRecipients(searchMailList, obtainedRecipients);
            obtainedRecipients.addAll(mLdapRepo.getRecipientInfoByEmailSearch(mAccount.getId(), emails, savedRecipientMap));
        }

        // Recomputed after LDAP so that addresses LDAP already answered are not looked up again in
        // the store.
        List<String> emails = filterLdapRecipients(searchMailList, obtainedRecipients);
        obtainedRecipients.addAll(getEasExpiredRecipient(mContext, mAccount, emails));

        return verifyCRL(obtainedRecipients, lenientCRLCheck);
    }

    private ArrayList<String> getRecipientMailList(List<String> addresses, AccountEntity account) {
        Set<String> targetAddresses = Sets.newHashSet();
        for (String address : addresses) {
            if (!TextUtils.isEmpty(address)) {
                targetAddresses.add(address.toLowerCase());
            }
        }

        // The account's own address is included only when withAccount is true. It is added as
        // stored, without lowercasing.
        if (account != null) {
            String address = account.getEmailAddress();
            if (!TextUtils.isEmpty(address)) {
                targetAddresses.add(address);
            }
        }
        return new ArrayList<>(targetAddresses);
    }

    private List<EasRecipientEntity> verifyCRL(List<EasRecipientEntity> recipients, boolean lenientCRLCheck) throws RevokedOrExpiredCertificateException, CertificateVerificationException, CRLNotFoundException {
        return getCRLAndVerify(recipients, lenientCRLCheck);
    }

    /**
     * Recipients flagged to ignore the CRL skip all verification and come first in the result. The
     * rest are returned only if they survive checkCRLAndVeriy. A CertificateVerificationException
     * or CRLNotFoundException from that step reaches the caller.
     */
    private List<EasRecipientEntity> getCRLAndVerify(List<EasRecipientEntity> recipients,
                                                     boolean lenientCRLCheck) throws RevokedOrExpiredCertificateException, CertificateVerificationException, CRLNotFoundException {
        NPDebug.Assert(mVerifier != null);
        List<CertificateCRLWrapper> validRecipients = Lists.newArrayList();
        List<CertificateCRLWrapper> doCheckRecipients = Lists.newArrayList();

        for (EasRecipientEntity recipient : recipients) {
            if (recipient.isIgnoreCRL()) {
                validRecipients.add(new CertificateCRLWrapper(recipient));
            } else {
                doCheckRecipients.add(new CertificateCRLWrapper(recipient));
            }
        }

        if (!doCheckRecipients.isEmpty()) {
            List<CertificateCRLWrapper> checkedCertItem
                    = checkCRLAndVeriy(mContext, mVerifier, mCRLNotFoundHandler,
                    doCheckRecipients, lenientCRLCheck);
            if (!checkedCertItem.isEmpty()) {
                validRecipients.addAll(checkedCertItem);
            }
        }
        // Unwraps the surviving wrappers back into recipient entities.
        return CertificateCRLWrapper.convertEasRecipientList(validRecipients);
    }

    /**
     * Two stages: a per-certificate check that also finds each CRL distribution point, then
     * verifyCRLAndUpdateDB on the survivors, which may also write results to the store. If the
     * first stage leaves nothing, the verifier is not called at all.
     */
    public static List<CertificateCRLWrapper> checkCRLAndVeriy(Context context,
                                                               final SMIMECertificateVerifier verifier,
                                                               CRLNotFoundHandler handler,
                                                               List<CertificateCRLWrapper> doCheckRecipients,
                                                               boolean lenientCRLCheck) throws RevokedOrExpiredCertificateException, CertificateVerificationException, CRLNotFoundException {
        List<CertificateCRLWrapper> recipientList = null;

        try {
            recipientList = defaultCheckCert(verifier, handler, doCheckRecipients, lenientCRLCheck);
        } catch (CertificateVerificationException e) {
            throw e;
        }

        if (recipientList != null && recipientList.size() == 0) {
            return recipientList;
        }

        return verifier.verifyCRLAndUpdateDB(context, recipientList, lenientCRLCheck);
    }

    /**
     * Returns the subset of wrappers that the verifier does not reject. In strict mode, the first
     * rejected certificate aborts the whole batch by throwing.
     */
    private static List<CertificateCRLWrapper> defaultCheckCert(
            SMIMECertificateVerifier verifier,
            CRLNotFoundHandler notFoundCRLHandler,
            List<CertificateCRLWrapper> doCheckRecipients,
            boolean lenientCRLCheck) throws CertificateVerificationException, CRLNotFoundException {

        List<CertificateCRLWrapper> defaultValidRecipients = Lists.newArrayList();
        for (CertificateCRLWrapper item : doCheckRecipients) {
            boolean valid = true;
            try {
                // A revoked or expired certificate exception is swallowed here and the item stays
                // in the list, so revocation is left to the CRL stage. A CRL that cannot be found
                // goes to the handler: the strict handler throws out of this method, and the
                // lenient one marks the item and keeps it.
                item.defaultVerifyCertAndGetCRLDP(verifier);
            } catch (RevokedOrExpiredCertificateException e) {
            } catch (CertificateVerificationException e) {
                // In lenient mode a rejected certificate is only left out, and the loop moves on
                // to the remaining items.
                valid = false;
                if (!lenientCRLCheck) {
                    throw e;
                }
            } catch (CRLNotFoundException e) {
                notFoundCRLHandler.checkCRLNotFound(e, item.recipient);
            }

            if (valid) {
                defaultValidRecipients.add(item);
            }
        }

        return defaultValidRecipients;
    }

    /**
     * Returns the requested addresses that no obtained recipient matches, ignoring case. For
     * example, requiring [a, b] with a recipient for "A" returns [b]. With no recipients, every
     * address is returned. The cost is requested count times obtained count.
     */
    private List<String> filterLdapRecipients(List<String> requireAddresses, List<EasRecipientEntity> obtainedRecipients) {
        List<String> items = Lists.newArrayList();
        for (String addr : requireAddresses) {
            boolean find = false;
            for (EasRecipientEntity recipient : obtainedRecipients) {
                if (Strings.equalsIgnoreCase(recipient.getEmailAddress(), addr)) {
                    find = true;
                    break;
                }
            }

            if (!find) {
                items.add(addr);
            }
        }
        return items;
    }

    /**
     * Second chance for stored entries that the strict lookup did not accept, such as ones skipped
     * as revoked. An entry is returned if checkValid passes with its flag set to false, and any
     * exception drops it silently.
     */
    private List<EasRecipientEntity> getEasExpiredRecipient(Context context, AccountEntity account, List<String> targetAddresses) {
        if (targetAddresses.isEmpty()) {
            return Lists.newArrayList();
        }
        List<EasRecipientEntity> items = Lists.newArrayList();
        List<EasRecipientEntity> allItems = mEasRecipientRepo.findRecipients(targetAddresses, account.getId());
        Set<Long> restoreItems = Sets.newHashSet();

        for (EasRecipientEntity recipient : allItems) {
            try {
                if (mVerifier != null) {
                    mVerifier.checkValid(recipient, false);
                }
                items.add(recipient);
                // An entry that is flagged revoked yet passes the relaxed check is collected so
                // that its revoked flag can be cleared.
                if (recipient.isRevoked()) {
                    restoreItems.add(recipient.getId());
                }

            } catch (Exception e) {
            }
        }

        // Called even when the set is empty, so whether an empty update is a no-op depends on the
        // repository.
        mCertificateRepo.updateRevoked(restoreItems, false);
        return items;
    }

    /**
     * Classifies each stored entry: it is kept in savedRecipientMap under its lowercased address,
     * deleted as invalid, or flagged revoked. It then chooses which addresses need a server
     * resolve. The map is filled by side effect, and the returned list is always a copy of its
     * values.
     */
    private List<EasRecipientEntity> runSyncInternal(Context context, AccountEntity account, EasOperation operation, List<String> targetAddresses, Map<String, EasRecipientEntity> savedRecipientMap, boolean withAccount) {
        List<EasRecipientEntity> allItems = mEasRecipientRepo.findRecipients(targetAddresses, account.getId());
        Set<String> validRecipients = Sets.newHashSet();
        Set<Long> noValidRecipients = Sets.newHashSet();
        Set<Long> revokedRecipients = Sets.newHashSet();
        for (EasRecipientEntity recipient : allItems) {
            // Entries already flagged revoked are left out, so their addresses end up among the
            // ones to re-resolve.
            if (recipient.isRevoked()) {
                continue;
            }
            try {
                if (mVerifier != null) {
                    // With no verifier every stored, non-revoked entry counts as valid without any
                    // check.
                    mVerifier.checkValid(recipient, true);
                }
                validRecipients.add(recipient.getEmailAddress().toLowerCase());
                savedRecipientMap.put(recipient.getEmailAddress().toLowerCase(), recipient);
            } catch (CertificateVerificationException e) {
                noValidRecipients.add(recipient.getId());
            } catch (RevokedOrExpiredCertificateException e) {
                if (e.isRevoked()) {
                    revokedRecipients.add(recipient.getId());
                }
            } catch (CRLNotFoundException e) {
                // The lenient handler marks the entry and keeps it as valid. The strict one
                // returns false, so the entry is deleted like any other invalid certificate.
                if (mCRLNotFoundHandler.checkCRLNotFoundOrNotThrow(e, recipient)) {
                    validRecipients.add(recipient.getEmailAddress().toLowerCase());
                    savedRecipientMap.put(recipient.getEmailAddress().toLowerCase(), recipient);
                } else {
                    noValidRecipients.add(recipient.getId());
                }
            }
        }

        // Invalid entries are removed from the store before any resolve. A later server answer for
        // the same address is then queued as an insert, because the exist check finds nothing.
        if (!noValidRecipients.isEmpty()) {
            mEasRecipientRepo.deleteRecipientsByIds(noValidRecipients);
        }
        // Revoked certificates are flagged, not deleted, so the relaxed lookup in
        // getEasExpiredRecipient can still find them.
        mCertificateRepo.updateRevoked(revokedRecipients, true);

        // AutoResolve를 진행해야 하는 대상을 선정한다.
        // 1. 유효하지 않은 것은 갯신은 해야 함
        ArrayList<String> checkEmailAddress = Lists.newArrayList();
        for (String emailAddress : targetAddresses) {
            if (!validRecipients.contains(emailAddress)) {
                checkEmailAddress.add(emailAddress);
            }
        }
        // 2. 키 용도(4)가 없는 인증서의 대상은 갱신
        for (Map.Entry<String, EasRecipientEntity> entry : savedRecipientMap.entrySet()) {
            String key = entry.getKey();
            EasRecipientEntity recipient = entry.getValue();
            // Bit 4 of the key-usage mask has to be set for the certificate to be kept as-is. For
            // example, a mask of 5 has the bit and 3 does not. Each address is queued at most once
            // even if it is also invalid.
            boolean missingKeyUsage = (recipient.getKeyUsages() & 4) == 0;
            if (missingKeyUsage && (!checkEmailAddress.contains(recipient.getEmailAddress().toLowerCase()))) {
                checkEmailAddress.add(recipient.getEmailAddress().toLowerCase());
            }
        }

        // Personal and EWS accounts, or calls without an operation, return the locally valid
        // entries with no server resolve.
        if (checkEmailAddress.isEmpty() || operation == null || account.isPersonalProtocolType() || account.isEWSProtocolType()) {
            // 더 이상 작업할 필요가 없음.
            return new ArrayList<>(savedRecipientMap.values());
        }

        // recipient resolve를 시작한다.
        if (!mIsSupportEasRecipient) {
            return new ArrayList<>(savedRecipientMap.values());
        }

        resolveRecipient(context, account, operation, savedRecipientMap, checkEmailAddress);
        return new ArrayList<>(savedRecipientMap.values());
    }

    /**
     * Sends the chosen addresses to the server in one ResolveRecipients job. Individual results
     * are written to the store in one batch and put into savedRecipientMap. Group-like results are
     * re-queried afterwards, and those entities are only added to the map, not stored.
     */
    private void resolveRecipient(Context context, AccountEntity account,
                                  EasOperation operation, Map<String, EasRecipientEntity> savedRecipientMap,
                                  ArrayList<String> checkEmailAddress) {
        if (!account.isActiveSync()) {
            // operation가 eas가 아니면, 작업하지 않는다.
            return;
        }

        HashMap<String, Integer> groupEmailAddress = Maps.newHashMap();
        try {
            JobResolveRecipient resolveRecipient = new JobResolveRecipient(context, operation, checkEmailAddress, mDomainFactory);
            int status = resolveRecipient.run(account, operation.getAuth(true));
            // Any status other than SUCCESS skips the whole response, and only the status is
            // logged.
            if (status == StatusElement.SUCCESS.enumValue()) {
                ArrayList<JobResolveRecipient.ResolveRecipientsData> resolveResult = resolveRecipient.getAddressCheckResult();
                List<Pair<BatchType, EasRecipientEntity>> ops = Lists.newArrayList();
                Set<String> duplicateChecker = Sets.newHashSet();
                // 가져온 데이터를 반영하기 전에 savedRecipientMap에 있는 데이터를 반드시 확인 바람.
                for (JobResolveRecipient.ResolveRecipientsData rrData : resolveResult) {
                    for (JobResolveRecipient.RecipientData rData : rrData.recipients) {
                        for (JobResolveRecipient.CertificateData cData : rData.certificates) {
                            String emailAddress = rData.emailAddress;
                            // Status 8, or a recipient count above 1 that reaches the certificate
                            // count, makes the address a group, which is re-queried later with
                            // that count. For example, a recipient count of 3 with 2 certificates
                            // goes to the group path, while a count of 1 with 1 certificate goes
                            // to the individual path.
                            if (cData.status == 8 || (cData.recipientCount > 1 && cData.recipientCount >= cData.certificateCount)) {
                                groupEmailAddress.put(emailAddress, cData.recipientCount);
                            } else {
                                // The map key is the address as the server returned it, not
                                // lowercased, and a later certificate for the same address
                                // replaces the earlier map entry.
                                EasRecipientEntity recipient = addRecipient(context, account, emailAddress, cData, duplicateChecker, ops, savedRecipientMap);
                                if (recipient != null) {
                                    savedRecipientMap.put(emailAddress, recipient);
                                }
                            }
                        }
                    }
                }

                // All inserts and updates gathered from the response are applied in a single
                // batch.
                if (!ops.isEmpty()) {
                    mEasRecipientRepo.applyBatch(ops);
                }
            } else {
                // 응답이 없으면...
                getLogger().d("Failed resolve recipient :" + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().d("Failed resolve recipient :" + e.toString());
        }

        // Runs even when the first job failed or threw. In that case the map may be empty, and the
        // loop does nothing.
        if (!groupEmailAddress.isEmpty()) {
            ArrayList<EasRecipientEntity> recipientList = internalGroupResolveRecipients(context, account, operation, mDomainFactory, groupEmailAddress, savedRecipientMap);
            for (EasRecipientEntity recipient : recipientList) {
                // Entries already present under the lowercased address win over group results, so
                // directly resolved certificates are not replaced by group members.
                if (!savedRecipientMap.containsKey(recipient.getEmailAddress().toLowerCase())) {
                    savedRecipientMap.put(recipient.getEmailAddress().toLowerCase(), recipient);
                }
            }
        }
    }

    private LogTimber.Tree getLogger() {
        return LogTimber.tag("ResolveRecipient", mAccountId);
    }

    /**
     * Runs one resolve job per group address and passes the recorded recipient count to the job.
     * Members found this way are returned as in-memory entities only, and a failure for one group
     * is logged without stopping the others.
     */
    private ArrayList<EasRecipientEntity> internalGroupResolveRecipients(Context context, AccountEntity account, EasOperation operation, DomainFactory domainFactory,
                                                                         HashMap<String, Integer> groupEmailAddress,
                                                                         Map<String, EasRecipientEntity> savedRecipients) {
        ArrayList<EasRecipientEntity> recipients = Lists.newArrayList();
        ArrayList<String> checkEmailAddress = Lists.newArrayList();

        for (String emailAddress : groupEmailAddress.keySet()) {
            int resolveRecipientCount = groupEmailAddress.get(emailAddress);

            checkEmailAddress.clear();
            checkEmailAddress.add(emailAddress);

            try {
                JobResolveRecipient resolveRecipient = new JobResolveRecipient(context, operation, checkEmailAddress, resolveRecipientCount, domainFactory);
                int status = resolveRecipient.run(account, operation.getAuth(true));

                if (status == StatusElement.SUCCESS.enumValue()) {
                    ArrayList<JobResolveRecipient.ResolveRecipientsData> resolveResult = resolveRecipient.getAddressCheckResult();
                    for (JobResolveRecipient.ResolveRecipientsData rrData : resolveResult) {
                        for (JobResolveRecipient.RecipientData rData : rrData.recipients) {
                            for (JobResolveRecipient.CertificateData cData : rData.certificates) {
                                // Skips certificate blocks that hold fewer certificates than
                                // recipients.
                                if (cData.recipientCount > cData.certificateCount) {
                                    continue;
                                }
                                // Null duplicateChecker and ops mean nothing is queued for the
                                // store. The entities carry the group address as their
                                // distribution list.
                                List<EasRecipientEntity> recipientList = addRecipients(account, emailAddress, cData, null, null, savedRecipients);
                                recipients.addAll(recipientList);
                            }
                        }
                    }
                } else {
                    getLogger().d("Failed resolve recipient :" + status);
                }

            } catch (Exception e) {
                e.printStackTrace();
                getLogger().d("Failed resolve recipient :" + e.toString());
            }
        }
        return recipients;
    }

    /**
     * Builds one entity per certificate string, each with the address read from its own
     * certificate, and the flags set to 4. A certificate that fails to parse is logged and skipped
     * without affecting the others. Store changes are queued only when ops and duplicateChecker
     * are both given.
     */
    private List<EasRecipientEntity> addRecipients(AccountEntity account,
                                                   String distributionList, JobResolveRecipient.CertificateData cData,
                                                   Set<String> duplicateChecker,
                                                   List<Pair<BatchType, EasRecipientEntity>> ops,
                                                   Map<String, EasRecipientEntity> savedRecipientMap) {
        List<EasRecipientEntity> recipientList = new ArrayList<>();
        EasRecipientEntity recipient = null;
        if (cData.status == 1) {
            for (String data : cData.certificate) {
                String pem = makePemByCertificate(data);
                ByteArrayInputStream io = null;

                try {
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    io = new ByteArrayInputStream(pem.getBytes());
                    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(io);
                    // The member's address comes from the certificate itself, because a group
                    // answer covers several people under one requested address.
                    String emailaddressOfCert = ewsManager.parseEmailAddressFromCert(cert);
                    Date validFrom = cert.getNotBefore();
                    Date validTo = cert.getNotAfter();
                    if (validFrom != null && validTo != null) {
                        recipient = mEasRecipientRepo.createEmptyEasRecipient();
                        recipient.setAccountKey(account.getId());
                        recipient.setEmailAddress(emailaddressOfCert);
                        recipient.setCertificate(pem);
                        recipient.setValidFrom(validFrom.getTime());
                        recipient.setValidTo(validTo.getTime());
                        recipient.setLastUpdate(System.currentTimeMillis());
                        recipient.setFlags(4);
                        recipient.setKeyUsages(EasRecipientEntity.getKeyUsageFlagFromPemData(pem));
                        recipient.setDistributionList(distributionList);
                        // Only the first certificate per address is queued. An existing store
                        // entry is updated only when savedRecipientMap holds it, because its id is
                        // needed. Otherwise nothing is queued, but the entity is still returned.
                        if (ops != null && duplicateChecker != null && !duplicateChecker.contains(emailaddressOfCert)) {
                            duplicateChecker.add(emailaddressOfCert);
                            if (!mEasRecipientRepo.exist(account.getId(), emailaddressOfCert)) {
                                ops.add(new Pair<>(BatchType.Insert, recipient));
                            } else if (savedRecipientMap.containsKey(emailaddressOfCert)){
                                EasRecipientEntity savedRecipient = savedRecipientMap.get(emailaddressOfCert);
                                if (savedRecipient != null) {
                                    recipient.setId(savedRecipient.getId());
                                    ops.add(new Pair<>(BatchType.Update, recipient));
                                }
                            }
                        }

                        recipientList.add(recipient);
                    }
                } catch (Exception e) {
                    LogTimber.tag("ResolveRecipient").d("Failed resolve recipient :%s", e.toString());
                } finally {
                    if (io != null) {
                        try {
                            io.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } else {
            LogTimber.tag("ResolveRecipient").d("Failed resolve recipient : %s", cData.status);
        }
        return recipientList;
    }

    /**
     * Joins all certificate strings of one answer into a single PEM text and stores that whole
     * text. Validity dates come from the certificate that generateCertificate reads from the
     * stream. Returns null when the status is not 1, parsing fails, or either date is missing.
     */
    private EasRecipientEntity addRecipient(Context context,
                                            AccountEntity account,
                                            String emailAddress, JobResolveRecipient.CertificateData cData, Set<String> duplicateChecker, List<Pair<BatchType, EasRecipientEntity>> ops, Map<String, EasRecipientEntity> savedRecipientMap) {
        StringBuilder pemData = new StringBuilder(4 * 1024);
        EasRecipientEntity recipient = null;
        if (cData.status == 1) {
            // Each entry is wrapped in its own BEGIN/END block, so the stored PEM can contain
            // several certificates one after another.
            for (String data : cData.certificate) {
                pemData.append(makePemByCertificate(data));
            }
            String pem = pemData.toString();
            ByteArrayInputStream io = null;

            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                io = new ByteArrayInputStream(pem.getBytes());

                X509Certificate cert = (X509Certificate)certFactory.generateCertificate(io);


                Date validFrom = cert.getNotBefore();
                Date validTo = cert.getNotAfter();
                if (validFrom != null && validTo != null) {
                    recipient = mEasRecipientRepo.createEmptyEasRecipient();
                    recipient.setAccountKey(account.getId());
                    // The address here is the one that was requested, not one read from the
                    // certificate, and the flags are 0, unlike group members.
                    recipient.setEmailAddress(emailAddress);
                    recipient.setCertificate(pem);
                    recipient.setValidFrom(validFrom.getTime());
                    recipient.setValidTo(validTo.getTime());
                    recipient.setLastUpdate(System.currentTimeMillis());
                    recipient.setFlags(0);
                    recipient.setKeyUsages(EasRecipientEntity.getKeyUsageFlagFromPemData(pem));
                    // Same queueing rule as addRecipients: the first certificate per address in
                    // this batch is an insert if the store has no entry, or an update using the id
                    // from savedRecipientMap.
                    if (ops != null && duplicateChecker != null && !duplicateChecker.contains(emailAddress)) {
                        duplicateChecker.add(emailAddress);
                        if (!mEasRecipientRepo.exist(account.getId(), emailAddress)) {
                            ops.add(new Pair<>(BatchType.Insert, recipient));
                        } else if (savedRecipientMap.containsKey(emailAddress)){
                            EasRecipientEntity savedRecipient = savedRecipientMap.get(emailAddress);
                            if (savedRecipient != null) {
                                recipient.setId(savedRecipient.getId());
                                ops.add(new Pair<>(BatchType.Update, recipient));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                getLogger().d("Failed resolve recipient :" + e.toString());
            } finally {
                if (io != null) {
                    try {
                        io.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            getLogger().d("Failed resolve recipient :" + cData.status);
        }
        return recipient;
    }

    /**
     * Wraps base64 text in PEM markers, 64 characters per line. For example, 100 characters give
     * one line of 64 and one of 36, and empty input gives only the two marker lines.
     */
    public static String makePemByCertificate(String cert) {
        StringBuilder pemData = new StringBuilder();

        pemData.append("-----BEGIN CERTIFICATE-----");
        pemData.append("\n");
        for (int i = 0; i < cert.length(); i++) {
            int end = i + 64;
            // Caps end at the string length for the last line. When exactly 64 characters remain,
            // end is set to the length, which is the same value.
            if (end > cert.length() - 1) {
                end = cert.length();
            }

            CharSequence base64line = cert.subSequence(i, end);
            // Together with the loop's own i++, this moves i forward by 64, to the start of the
            // next line.
            i += 63;
            pemData.append(base64line);
            pemData.append("\n");
        }
        pemData.append("-----END CERTIFICATE-----\n");
        return pemData.toString();
    }
}
