/*
 * Runs one page of a mailbox search through JobMailboxSearch and returns the hit count and status
 * code in a Bundle. execute resolves the folder's server id from the search parameters, or uses
 * "0" for an entire-mailbox or virtual-mailbox search. It builds the job with end index offset +
 * limit - 1, runs it, and writes the sync state and total onto the account's type-8 mailbox, which
 * the repository fetches or creates. A static end-of-range count, cleared whenever offset is 0,
 * lets a later page that hits the end of the range report the count learned earlier. Success and
 * end of range are judged by JobMailboxSearch's own status checks.
 */
package com.brivirix.hd3.api.activesync.ops.search;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobMailboxSearch;
import com.brivirix.hd3.api.activesync.ops.EasSearch;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.ISearchParams;
import com.brivirix.hd3.domain.model.SearchFilter;
import com.brivirix.hd3.domain.model.search.SearchSyntax;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.Date;

public class SearchMailbox implements SearchImpl {
    private static final String TAG = SearchMailbox.class.getSimpleName();
    private Context mContext;
    private EasSearch mOps;
    private Bundle mResult = new Bundle();
    private final DomainFactory mDomainFactory;
    private final MailboxRepository mMailboxRepo;

    private ISearchParams mParam;
    long mMailboxId;
    /**
     * Being static, this count outlives the instance; later pages of a search read the value set
     * by an earlier page.
     */
    private static int sEndOfRangeCount = 0;

    public SearchMailbox(Context context, DomainFactory domainFactory, EasSearch ops, ISearchParams param,
                         long destMailboxId) {
        this.mContext = context;
        this.mOps = ops;
        this.mDomainFactory = domainFactory;
        this.mMailboxRepo = mDomainFactory.getMailboxRepository();
        this.mParam = param;
        this.mMailboxId = destMailboxId;
    }

    @Override
    public Bundle execute() {
        int statusCode = 0;
        int hitCount = 0;
        final int offset = mParam.getOffset();
        final int limit = mParam.getLimit();
        String filter = mParam.getFilter();
        final long mailboxId = mParam.getMailboxId();
        // Offset 0 is a first page: the job rebuilds its results and the shared count is reset
        // below.
        final boolean isRebuild = offset == 0;
        final boolean isDeepTraversal = mParam.getIncludeChildren();
        final Date startDate = mParam.getStartDate();
        final Date endDate = mParam.getEndDate();

        // Reset static data
        if (offset == 0) {
            sEndOfRangeCount = 0;
        }

        MailboxEntity mailbox = this.mMailboxRepo.getMailbox(mailboxId);
        String destMailboxId;

        if (!mParam.getEntireMailbox() && !MailboxEntity.isVirtualMailbox(mailboxId)) {
            // A search folder is replaced by the account's mailbox of type 0
            if (mailbox != null && mailbox.isSearchFolder()) {
                // The repository fetches or creates the account's type-0 mailbox, which then
                // stands in for the search folder.
                mailbox = this.mMailboxRepo
                        .getOrCreateMailboxByAccountIdAndType(((EasSearch) mOps).mAccount.getId(), 0);
            }

            // A null mailbox ends the search with status 65632 and zero hits, before any request
            // is sent.
            if (mailbox == null) {
                LogTimber.tag(TAG).w("Search target mailbox is none");
                mResult.putInt(HIT_COUNT, 0);
                mResult.putInt(STATUS_CODE, 65632);
                return mResult;
            }

            // These mailbox types and search folders can't be searched
            if (mailbox.getType() == 4 ||
                    mailbox.getType() == 3 ||
                    mailbox.isSearchFolder()) {
                LogTimber.tag(TAG).w("Specific mailbox searching is not supported");
                mResult.putInt(HIT_COUNT, 0);
                mResult.putInt(STATUS_CODE, 131073);
                return mResult;
            }

            destMailboxId = mailbox.getServerId();

        } else {
            destMailboxId = "0";
        }

        int startIndex = offset;
        // With offset 20 and limit 10 the job gets 20 and 29.
        int endIndex = offset + limit - 1;

        // normalize the filter.
        filter = SearchFilter.get(filter);

        // create local filter.
        SearchSyntax syntax = new SearchSyntax(filter);

        final JobMailboxSearch job = new JobMailboxSearch(mContext, mOps, mOps,
                this.mOps.getAccount(), this.mOps.getHostAddress(), new String[] { destMailboxId },
                syntax, startDate, endDate, isDeepTraversal,
                startIndex, endIndex, isRebuild, mOps.getDomainFactory());

        ContentValues values = new ContentValues();

        // This mailbox is fetched or created; if it still comes back null, the search ends with
        // status 131073 and no hits.
        MailboxEntity searchMailbox =
                mMailboxRepo.getOrCreateMailboxByAccountIdAndType(mOps.getAccountId(), 8);
        if (searchMailbox == null) {
            mResult.putInt(HIT_COUNT, 0);
            mResult.putInt(STATUS_CODE, 131073);
            return mResult;
        }

        int lastSyncResult = 0;
        // The total stays null when the job fails, so the final status update carries no total.
        Integer totalCount = null;

        try {
            // The sync status is set to 4 before the request, and the finally block always writes
            // 0 with the outcome afterwards.
            mMailboxRepo.updateSyncStatus(searchMailbox, 4);
            statusCode = job.run(this.mOps.getAccount(), this.mOps.getAuth(true));

        } catch (final EasCommonException e) {
            statusCode = e.getStatusCode();

        } catch (Exception e) {
            e.printStackTrace();
            statusCode = 65632;

        } finally {
            if (JobMailboxSearch.isSuccess(statusCode)) {
                LogTimber.tag(TAG).v("searchMailbox() #1." + statusCode + ", total:" + job.getTotalCount()
                        + ",lastIndex:" + job.getEndIndex() + ",sEndOfRangeCount:" + sEndOfRangeCount);
                // With no total, an end-of-range status reuses the count stored by an earlier
                // page; any other status means zero hits.
                if (job.getTotalCount() == 0) {
                    if (JobMailboxSearch.isEndRange(statusCode)) {
                        hitCount = sEndOfRangeCount;
                    } else {
                        hitCount = 0;
                    }
                } else {
                    // At end of range with an end index, the hits are end index + 1 and are stored
                    // for later pages. For example, end index 29 gives 30.
                    if (JobMailboxSearch.isEndRange(statusCode) && job.getEndIndex() > 0) {
                        sEndOfRangeCount = job.getEndIndex() + 1;
                        hitCount = sEndOfRangeCount;
                    } else {
                        hitCount = job.getTotalCount();
                    }
                }

                // Result 107 is recorded when the range ended, nothing matched, or the page end
                // passes the hits, e.g. endIndex 29 with 25 hits; otherwise 0.
                if (JobMailboxSearch.isEndRange(statusCode) || hitCount == 0 || endIndex > hitCount) {
                    lastSyncResult = 107;
                } else {
                    lastSyncResult = 0;
                }

                totalCount = hitCount;

            } else {
                // A failed status records 106 and leaves the total null.
                lastSyncResult = 106;
            }
            long currentTime = System.currentTimeMillis();
            mMailboxRepo.updateSyncStatus(searchMailbox, 0,
                    lastSyncResult, totalCount, currentTime);
        }

        mResult.putInt(HIT_COUNT, hitCount);
        mResult.putInt(STATUS_CODE, statusCode);

        return mResult;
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
