/*
 * Runs one page of a find request against a mailbox through JobMailboxFind and returns a Bundle
 * with a hit count and a status code. execute reads paging, filter, date and scope values from the
 * search parameters. It resolves the server id of the folder to search, or uses "0" for an
 * entire-mailbox or virtual-mailbox search, then runs the job and writes the sync state and total
 * onto the account's type-8 mailbox. A static end-of-range count is cleared on every offset-0
 * request and reused by later pages whose job returns no total. isSuccess and isEndRange classify
 * the find status values for this flow.
 */
package com.brivirix.hd3.api.activesync.ops.search;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobMailboxFind;
import com.brivirix.hd3.api.activesync.ops.EasSearch;
import com.brivirix.hd3.api.base.protocol.namespace.Find.StatusElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.ISearchParams;
import com.brivirix.hd3.domain.model.SearchFilter;
import com.brivirix.hd3.domain.model.search.SearchSyntax;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.Date;

public class FindMailbox implements SearchImpl {
    private static final String TAG = SearchMailbox.class.getSimpleName();
    private Context mContext;
    private EasSearch mOps;
    private Bundle mResult = new Bundle();
    private final DomainFactory mDomainFactory;
    private final MailboxRepository mMailboxRepo;

    private ISearchParams mParam;
    private long mMailboxId;
    /**
     * Hit count learned from the last page that gave an end index but no total; being static, it
     * outlives this instance and is read by any later FindMailbox run.
     */
    private static int sEndOfRangeCount = 0;

    public FindMailbox(Context context, DomainFactory domainFactory, EasSearch ops, ISearchParams param, long destMailboxId) {
        this.mContext = context;
        this.mOps = ops;
        this.mParam = param;
        this.mMailboxId = destMailboxId;
        this.mDomainFactory = domainFactory;
        this.mMailboxRepo = mDomainFactory.getMailboxRepository();
    }

    @Override
    public Bundle execute() {
        int statusCode = 0;
        int hitCount = 0;
        final int offset = mParam.getOffset();
        final int limit = mParam.getLimit();
        String filter = mParam.getFilter();
        final long mailboxId = mParam.getMailboxId();
        // Offset 0 marks a first page, so the job is told to rebuild and the shared end-of-range
        // count is cleared just below.
        final boolean isRebuild = offset == 0;
        final boolean isDeepTraversal = mParam.getIncludeChildren();
        final String searchString = mParam.getUUID();
        final Date startDate = mParam.getStartDate();
        final Date endDate = mParam.getEndDate();
        int lastSyncResult = 0;
        int totalCount = 0;

        // Reset static data
        if (offset == 0) {
            sEndOfRangeCount = 0;
        }

        MailboxEntity mailbox = this.mMailboxRepo.getMailbox(mailboxId);
        String destMailboxId;

        // Only a specific, non-virtual folder is resolved to a server id; every other case falls
        // to the else branch and sends "0".
        if (!mParam.getEntireMailbox() && !MailboxEntity.isVirtualMailbox(mailboxId)) {
            // A search folder is replaced by the account's mailbox of type 0
            if (mailbox != null && mailbox.isSearchFolder()) {
                // This lookup may return null, which the next check turns into status 65632 with
                // zero hits.
                mailbox = this.mMailboxRepo
                    .getMailboxByAccountIdAndType(((EasSearch)mOps).mAccount.getId(), 0);
            }

            if (mailbox == null) {
                LogTimber.tag(TAG, this.mOps.getAccountId()).w("Search target mailbox is none");
                mResult.putInt(HIT_COUNT, 0);
                mResult.putInt(STATUS_CODE, 65632);
                return mResult;
            }

            // These mailbox types and search folders can't be searched
            if (mailbox.getType() == 4 ||
                    mailbox.getType() == 3 ||
                    mailbox.isSearchFolder()) {
                LogTimber.tag(TAG, this.mOps.getAccountId()).w("Specific mailbox searching is not supported");
                mResult.putInt(HIT_COUNT, 0);
                mResult.putInt(STATUS_CODE, 131073);
                return mResult;
            }

            destMailboxId = mailbox.getServerId();

        } else {
            destMailboxId = "0";
        }

        int startIndex = offset;
        // With offset 20 and limit 10 the job gets 20 and 30; the same end index is later compared
        // with the hit count.
        int endIndex = offset + limit;

        // normalize the filter.
        filter = SearchFilter.get(filter);

        // create local filter.
        SearchSyntax syntax = new SearchSyntax(filter);

        final JobMailboxFind job = new JobMailboxFind(mContext, mOps, mOps,
                this.mOps.getAccount(), destMailboxId, searchString,
                syntax, isDeepTraversal,
                startDate, endDate,
                startIndex, endIndex, isRebuild, mDomainFactory);

        ContentValues values = new ContentValues();

        // Progress and totals are recorded on the account's type-8 mailbox; if it is missing, the
        // job never runs and the result is status 131073 with zero hits.
        MailboxEntity searchMailbox =
            mMailboxRepo.getMailboxByAccountIdAndType(mOps.getAccountId(), 8);
        if (searchMailbox == null) {
            mResult.putInt(HIT_COUNT, 0);
            mResult.putInt(STATUS_CODE, 131073);
            return mResult;
        }

        try {
            // The mailbox is set to sync status 4 before the request, and the finally block writes
            // 0 with the outcome even when the job throws.
            mMailboxRepo.updateSyncStatus(searchMailbox, 4);
            statusCode = job.run(this.mOps.getAccount(), this.mOps.getAuth(true));

        } catch (final EasCommonException e) {
            // A protocol exception keeps its own status code; any other exception is printed and
            // mapped to 65632.
            statusCode = e.getStatusCode();

        } catch (Exception e) {
            e.printStackTrace();
            statusCode = 65632;

        } finally {
            if (isSuccess(statusCode)) {
                LogTimber.tag(TAG).v("searchMailbox() #1." + statusCode + ", total:" + job.getTotalCount() +
                        ",lastIndex:" + job.getEndIndex() + ",sEndOfRangeCount:" + sEndOfRangeCount);
                // An end index of 0 without a total means this page returned nothing, so the
                // remembered end-of-range count is reported only when the status marks the end of
                // the range.
                if (job.getEndIndex() == 0 && job.getTotalCount() == 0) {
                    // An empty page reports the count remembered from an earlier page only under
                    // an end-of-range status; otherwise it reports zero.
                    if (isEndRange(statusCode)) {
                        hitCount = sEndOfRangeCount;
                    } else {
                        hitCount = 0;
                    }
                } else {
                    // End index without a total: the hit count becomes end index + 1 and is stored
                    // for later pages. For example, end index 49 gives 50 hits.
                    if (job.getTotalCount() == 0 && job.getEndIndex() > 0) {
                        sEndOfRangeCount = job.getEndIndex() + 1;
                        hitCount = sEndOfRangeCount;
                    } else {
                        hitCount = job.getTotalCount();
                    }
                }

                // Result 107 is recorded when the range ended, nothing matched, or the requested
                // end passes the hits, e.g. endIndex 30 with 25 hits; otherwise 0.
                if (isEndRange(statusCode) || hitCount == 0 || endIndex > hitCount) {
                    lastSyncResult = 107;
                } else {
                    lastSyncResult = 0;
                }

                totalCount = hitCount;

            } else {
                // On a failed status the sync result is 106 and the stored total stays 0.
                lastSyncResult = 106;
            }
            long currentTime = System.currentTimeMillis();
            mMailboxRepo.updateSyncStatus(searchMailbox, 0, lastSyncResult, totalCount, currentTime);
        }

        mResult.putInt(HIT_COUNT, hitCount);
        mResult.putInt(STATUS_CODE, statusCode);

        return mResult;
    }

    /**
     * The SUCCESS status and an end-of-range status both count as success.
     */
    public static boolean isSuccess(int status) {
        boolean ret = false;
        if (status == StatusElement.SUCCESS.enumValue() || isEndRange(status)) {
            ret = true;
        }
        return ret;
    }

    /**
     * True for REQUEST_WAS_INVALID or START_WITH_RANGE_ZERO, which execute handles as the end of
     * the result range.
     */
    public static boolean isEndRange(int status) {
        boolean ret = false;
        if (status == StatusElement.REQUEST_WAS_INVALID.enumValue() ||
                status == StatusElement.START_WITH_RANGE_ZERO.enumValue()) {
            ret = true;
        }
        return ret;
    }
    @Override
    public Object getExtra() {
        return null;
    }

    /**
     * The debug flag is ignored.
     */
    @Override
    public void setDebug(boolean debug) {
    }
}
