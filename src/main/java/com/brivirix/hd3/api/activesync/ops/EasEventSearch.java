/*
 * Searches for calendar events for one account and returns the hit count. Only genuine Exchange
 * servers are searched; for others the result is 0. A SearchEvent built from the params is run
 * through Search, and the hit count is read from the returned Bundle. searchMailbox routes to
 * searchEvent with the params' filter as the thread topic.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.ops.search.Search;
import com.brivirix.hd3.api.activesync.ops.search.SearchEvent;
import com.brivirix.hd3.api.base.ops.SearchMessageOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.ISearchParams;
import com.brivirix.hd3.domain.model.ServerType;

public class EasEventSearch extends EasOperation implements SearchMessageOperation {
    static final String TAG = EasEventSearch.class.getSimpleName();

    private final boolean mDebugEnabled;

    private final Context mContext;

    public EasEventSearch(Context context, AccountEntity acc, CommandAlarm alarm, final DomainFactory factory) {
        super(acc, alarm, factory);

        // The shorter constructor leaves debug output off.
        mDebugEnabled = false;
        mContext = context;
    }

    public EasEventSearch(Context context, AccountEntity acc, CommandAlarm alarm, boolean debugEnabled, final DomainFactory factory) {
        super(acc, alarm, factory);
        mDebugEnabled = debugEnabled;
        mContext = context;
    }

    public int searchMailbox(ISearchParams searchParams, long searchMailboxId) {
        // The filter string doubles as the thread topic for the event search.
        return searchEvent(searchParams, searchParams.getFilter(), searchMailboxId);
    }

    public int searchEvent(ISearchParams searchParams, String threadTopic, long searchMailboxId) {
        LogTimber.tag(TAG, mAccountId).v("search specific event...");

        if (!ServerType.isGenuineExchange(mAccount.getServerType()) ) {
            // only supported on genuine Exchange servers
            LogTimber.tag(TAG, mAccountId).d("not supported feature for this server: %s", mAccount.getServerType());
            // The same 0 is returned for no hits, so callers cannot tell an unsupported server
            // from an empty search.
            return 0;
        }

        SearchEvent searchEvent = new SearchEvent(mContext, this, mAccount.getServerType(), searchParams, threadTopic, searchMailboxId);
        Search search = new Search(searchEvent);
        Bundle bundle = search.execute();
        // Bundle.getInt yields 0 when the key is absent.
        int hitCount = bundle.getInt("hitCount");
        bundle.getInt("statusCode");

        LogTimber.tag(TAG, mAccountId).i("hit count %d", hitCount);
        return hitCount;
    }
}
