/*
 * Finds one message of a conversation through JobMessageSearch and reports whether it was found.
 * execute builds a window of two days on either side of the received time. It passes that window,
 * the conversation id and index, and the thread topic to the job, then keeps the job's long id.
 * The Bundle holds hit count 1 and status 0 when a long id came back, or 0 and 2 otherwise.
 * getExtra returns that long id once execute has run.
 */
package com.brivirix.hd3.api.activesync.ops.search;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.job.JobMessageSearch;
import com.brivirix.hd3.api.activesync.ops.EasSearch;
import com.brivirix.hd3.domain.model.ServerType;

import java.util.Date;

public class SearchMessage implements SearchImpl {
    private static final String TAG = SearchMessage.class.getSimpleName();
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

    private Context context;
    private EasSearch ops;
    private Bundle result = new Bundle();
    private String serverType;
    private String conversationId;
    private String conversationIndex;
    private long dateReceived;
    private String threadTopic;

    private String longId = null;

    public SearchMessage(Context context, EasSearch easOps, String serverType, String conversationId,
             String conversationIndex, long dateReceived,  String threadTopic) {
        this.context = context;
        this.ops = easOps;
        this.serverType = serverType;
        this.conversationId = conversationId;
        this.conversationIndex = conversationIndex;
        this.dateReceived = dateReceived;
        this.threadTopic = threadTopic;
    }

    @Override
    public Bundle execute() {
        // Every server type except Office365 searches by conversation id; this flag is passed on
        // to the job.
        boolean isConversationIdSearchMode = !ServerType.Office365.getType().equals(serverType);
        // With DAY_IN_MILLIS at 86,400,000, a message received at noon on day D gives a window
        // from noon on D-2 to noon on D+2.
        Date startDate = new Date(dateReceived - DAY_IN_MILLIS * 2L);
        Date endDate = new Date(dateReceived + DAY_IN_MILLIS * 2L);

        // An empty topic outside conversation-id mode is only logged; the search still runs.
        if ((!isConversationIdSearchMode) && TextUtils.isEmpty(threadTopic)) {
            LogTimber.tag(TAG).w("thread topic is empty");
        }

        final JobMessageSearch job = new JobMessageSearch(
                context, ops, ops.getAccount(),
                isConversationIdSearchMode, conversationId,
                conversationIndex, threadTopic, startDate, endDate, ops.getDomainFactory());

        // Any exception is logged and swallowed, leaving longId null so the result reads as not
        // found with status 2.
        try {
            job.run(ops.getAccount(), ops.getAuth(true));
            longId = job.getLongId();
        } catch (Exception e) {
            LogTimber.tag(TAG).wtf(e, "message search failed\n");
        }

        int hitCount = longId == null ? 0 : 1;
        int status =  hitCount == 0 ? 2 : 0;

        result.putInt(HIT_COUNT, hitCount);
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
