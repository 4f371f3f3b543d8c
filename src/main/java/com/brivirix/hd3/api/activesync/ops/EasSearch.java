/*
 * Carries out ActiveSync searches for one account: mailbox searches, a lookup of one message by
 * conversation, and global address list queries. Each method builds a request object, wraps it in
 * a Search and calls execute. It then reads hitCount and statusCode from the returned Bundle, or
 * takes the result object from getExtra. Mailbox searches go to FindMailbox when the account
 * reports canFindApi, otherwise to SearchMailbox. searchDocumentLibrary always returns 0.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.ops.search.FindMailbox;
import com.brivirix.hd3.api.activesync.ops.search.Search;
import com.brivirix.hd3.api.activesync.ops.search.SearchGAL;
import com.brivirix.hd3.api.activesync.ops.search.SearchMailbox;
import com.brivirix.hd3.api.activesync.ops.search.SearchMessage;
import com.brivirix.hd3.api.base.ops.SearchMessageOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.GalResult;
import com.brivirix.hd3.domain.model.ISearchParams;
import com.brivirix.hd3.domain.model.ServerType;

public class EasSearch extends EasOperation implements SearchMessageOperation {

    static final String TAG = EasSearch.class.getSimpleName();
    private final Context mContext;
    /**
     * False when built with the shorter constructor. It gates the searchGAL log line and is handed
     * to Search.setDebug, only in searchGAL.
     */
    private final boolean mDebugEnabled;

    public EasSearch(final Context context, final AccountEntity account,
                     CommandAlarm commandAlarm,
                     final DomainFactory factory) {
        super(account, commandAlarm, factory);
        mDebugEnabled = false;
        mContext = context;
    }

    public EasSearch(final Context context, final AccountEntity account,
                     CommandAlarm commandAlarm, boolean debug,
                     final DomainFactory factory) {
        super(account, commandAlarm, factory);
        mDebugEnabled = debug;
        mContext = context;
    }

    @Override
    public int searchMailbox(ISearchParams searchParams, long destinationMailboxId) {
        // The choice is made per call from the account, so a change in canFindApi takes effect on
        // the next search.
        if (mAccount.canFindApi()) {
            return findMailbox(searchParams, destinationMailboxId);
        } else {
            return searchMailboxInternal(searchParams, destinationMailboxId);
        }
    }

    private int searchMailboxInternal(ISearchParams searchParams, long destinationMailboxId) {
        LogTimber.tag(TAG, mAccountId).i("search email messages... %d, all? %b, sub? %b", destinationMailboxId,
                searchParams.getEntireMailbox(), searchParams.getIncludeChildren());
        SearchMailbox searchMailbox = new SearchMailbox(mContext, mDomainFactory, this, searchParams,
                destinationMailboxId);
        Search search = new Search(searchMailbox);
        Bundle b = search.execute();
        // Bundle.getInt yields 0 for a missing key, so a result without hitCount reports no hits.
        // The status is only logged; callers get just the count.
        int hitCount = b.getInt("hitCount");
        int status = b.getInt("statusCode");
        LogTimber.tag(TAG, mAccountId).i("search email messages. done: %d [hit: %d, status: %d]", destinationMailboxId, hitCount, status);
        return hitCount;
    }

    @Override
    public int findMailbox(ISearchParams searchParams, long destinationMailboxId) {
        LogTimber.tag(TAG, mAccountId).i("find email messages... %d, all? %b, sub? %b", destinationMailboxId,
                searchParams.getEntireMailbox(), searchParams.getIncludeChildren());
        FindMailbox searchMailbox = new FindMailbox(mContext, mDomainFactory, this, searchParams,
                destinationMailboxId);
        Search search = new Search(searchMailbox);
        Bundle b = search.execute();
        int hitCount = b.getInt("hitCount");
        int status = b.getInt("statusCode");
        LogTimber.tag(TAG, mAccountId).i("find email messages. done: %d [hit: %d, status: %d]", destinationMailboxId, hitCount, status);
        return hitCount;
    }

    @Override
    public String searchMessage(String conversationId, String conversationIndex, long dateReceived, String threadTopic) {
        LogTimber.tag(TAG, mAccountId).v("search specific message... %s, %s", conversationId, conversationIndex);
        // Servers that are not genuine Exchange return null, the same value as "not found", so
        // callers cannot tell the two apart.
        if (!ServerType.isGenuineExchange(mAccount.getServerType())) {
            LogTimber.tag(TAG, mAccountId).d("not supported feature for this server: %s", mAccount.getServerType());
            return null;
        }
        SearchMessage searchMessage = new SearchMessage(mContext, this, mAccount.getServerType(), conversationId,
                conversationIndex, dateReceived, threadTopic);
        Search search = new Search(searchMessage);
        search.execute();
        // The result is the String left in the Search extra after execute; null is logged as not
        // found.
        String result = (String) search.getExtra();
        LogTimber.tag(TAG, mAccountId).i("specific message %s", result == null ? "not found.":"found.");
        return result;
    }

    @Override
    public GalResult searchGAL(String query, int startRange, int endRange, boolean picture, String savePhotoUri) {
        if (mDebugEnabled) {
            LogTimber.tag(TAG, mAccountId).d("searchGAL(%s, %d, %d, %b)", query, startRange, endRange, picture);
        }
        SearchGAL searchGAL = new SearchGAL(mContext, this, query, startRange, endRange, picture, savePhotoUri);
        Search search = new Search(searchGAL);
        // Set before execute, so the flag applies to the whole request.
        search.setDebug(mDebugEnabled);
        search.execute();
        // The extra is cast to GalResult without a status check, so a failed query returns
        // whatever execute left there, possibly null.
        GalResult galResult = (GalResult) search.getExtra();
        return galResult;
    }

    @Override
    public int searchDocumentLibrary() {
        return 0;
    }
}
