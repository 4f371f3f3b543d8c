/*
 * Looks up an event through JobEventSearch and reports whether it was found. execute passes the
 * thread topic, the search parameters' date range and the target mailbox id to the job. It runs
 * the job with the account's credentials and keeps the job's long id and total count. The Bundle
 * carries that total as the hit count, with status 0 when a long id came back or 2 otherwise.
 * getExtra returns the long id, so it only has a value after execute.
 */
package com.brivirix.hd3.api.activesync.ops.search;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.job.JobEventSearch;
import com.brivirix.hd3.api.activesync.ops.EasEventSearch;
import com.brivirix.hd3.domain.model.ISearchParams;
import com.brivirix.hd3.domain.model.ServerType;

import java.util.Date;

public class SearchEvent implements SearchImpl {
    private static final String TAG = SearchEvent.class.getSimpleName();
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

    private Context context;
    private EasEventSearch ops;
    private Bundle result = new Bundle();
    private final ISearchParams searchParams;
    private String threadTopic;
    private long searchMailboxId;
    private String serverType;

    private String longId = null;
    private int totalCount = 0;

    public SearchEvent(Context context, EasEventSearch easOps, String serverType, ISearchParams params,
                       String threadTopic, long searchMailboxId) {
        this.context = context;
        this.ops = easOps;
        this.serverType = serverType;
        this.searchParams = params;
        this.threadTopic = threadTopic;
        this.searchMailboxId = searchMailboxId;
    }

    @Override
    public Bundle execute() {
        // Conversation-id mode is on for every server type except Office365; here it only decides
        // whether an empty thread topic gets logged.
        boolean isConversationIdSearchMode = !ServerType.Office365.getType().equals(serverType);
        Date startDate = searchParams.getStartDate();
        Date endDate = searchParams.getEndDate();

        // The warning does not stop the search; the job still runs with the empty topic.
        if ((!isConversationIdSearchMode) && TextUtils.isEmpty(threadTopic)) {
            LogTimber.tag(TAG).w("thread topic is empty");
        }

        final JobEventSearch job = new JobEventSearch(
                context, ops, ops.getAccount(),
                ops.getHostAddress(),
                threadTopic, startDate, endDate, 0, searchMailboxId, ops.getDomainFactory());

        // Any exception is logged and swallowed, leaving longId and totalCount as they were, so
        // the status comes out as 2.
        try {
            job.run(ops.getAccount(), ops.getAuth(true));
            longId = job.getLongId();
            totalCount = job.getTotalCount();
        } catch (Exception e) {
            LogTimber.tag(TAG).wtf(e, "message search failed\n");
        }

        // The status follows the long id, not the total: a found id gives 0 and none gives 2,
        // while the Bundle's hit count is totalCount.
        int hitCount = longId == null ? 0 : 1;
        int status =  hitCount == 0 ? 2 : 0;

        result.putInt(HIT_COUNT, totalCount);
        result.putInt(STATUS_CODE, status);
        return result;
    }

    @Override
    public Object getExtra() {
        return longId;
    }

    @Override
    public void setDebug(boolean enable) {
    }
}
