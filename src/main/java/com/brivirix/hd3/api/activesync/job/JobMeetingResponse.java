/*
 * Builds and checks an ActiveSync MeetingResponse request that accepts, tentatively accepts or
 * declines one meeting request for an account. Every public constructor feeds one private
 * constructor. It records the reply code and identifies the meeting by collection and request ids,
 * by a long id or by an instance id, and it takes ids from a message when one is passed.
 * makeupEASCommand validates those ids, turns the reply code and optional SendResponseArgs into a
 * MeetingResponse element, and wraps it in a CommandMeetingResponse. handleResponse reads the
 * first result's status and, on success, has parseElement check the returned request id and
 * calendar id against the same fields.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandMeetingResponse;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseMeetingResponse;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.job.CollectionIdSelector;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.CalendarIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.InstanceIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.MeetingResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.ProposedEndTimeElement;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.ProposedStartTimeElement;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.RequestElement;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.RequestIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.ResultElement;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.SendResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.UserResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.LongIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;

import java.io.IOException;
import java.util.Properties;

public class JobMeetingResponse extends Job {

    private static final String TAG = JobMeetingResponse.class.getSimpleName();

    /**
     * Reply code: 1 accept, 2 tentative, 3 decline. makeupEASCommand throws for any other value,
     * and parseElement uses it to decide whether a calendar id must come back.
     */
    private final int mUserResponse;
    /**
     * Not final, like mRequestId, because the private constructor may replace both with values
     * taken from a message.
     */
    private String mCollectionId;
    private String mRequestId;
    /**
     * Set only when a message is given and account.canFindApi() is false; otherwise it stays null.
     */
    private String mLongId;
    private final String mInstanceId;
    /**
     * May be null, in which case the request carries no SendResponse element at all.
     */
    private final SendResponseArgs mSendResponseArgs;

    /**
     * Without an instance id or long id, the request is identified only by collectionId and
     * requestId, so both must be non-null or makeupEASCommand throws.
     */
    public JobMeetingResponse(Context context, AccountEntity account, CommandNotifier service, int userResponse,
            String collectionId, String requestId, DomainFactory domainFactory) {
        this(context, account, service, userResponse, collectionId, requestId, null, null, null, domainFactory);
    }

    public JobMeetingResponse(Context context, AccountEntity account, CommandNotifier service, String instanceId,
            String collectionId, String requestId, int userResponse, DomainFactory domainFactory) {
        this(context, account, service, userResponse, collectionId, requestId, null, instanceId, null, domainFactory);
    }

    /**
     * Passes null collection and request ids; the private constructor derives the ids from msg
     * instead.
     */
    public JobMeetingResponse(Context context, AccountEntity account, CommandNotifier service, String instanceId,
            MessageEntity msg, int userResponse, SendResponseArgs sendResponseInfo,
            DomainFactory domainFactory) {
        this(context, account, service, userResponse, null, null, msg, instanceId, sendResponseInfo, domainFactory);
    }

    public JobMeetingResponse(Context context, AccountEntity account, CommandNotifier service, String instanceId,
            String collectionId, String requestId, int userResponse, SendResponseArgs sendResponseInfo,
            DomainFactory domainFactory) {
        this(context, account, service, userResponse, collectionId, requestId, null, instanceId, sendResponseInfo,
                domainFactory);
    }

    private JobMeetingResponse(Context context, AccountEntity account, CommandNotifier service, int userResponse,
            String collectionId, String requestId, MessageEntity msg, String instanceId,
            SendResponseArgs sendResponseInfo, DomainFactory domainFactory) {
        super(context, domainFactory, service);

        mUserResponse = userResponse;
        mCollectionId = collectionId;
        mRequestId = requestId;

        // The ids come from the message only when msg is given; the other constructors keep the
        // ids exactly as passed.
        if (msg != null) {
            CollectionIdSelector selector = new CollectionIdSelector(domainFactory.getMailboxRepository(), account,
                    collectionId, msg);
            // When true, the message's server id becomes the request id and the selector supplies
            // the collection id. Otherwise the server id is sent as a long id and the collection
            // and request ids stay as passed.
            if (account.canFindApi()) {
                mCollectionId = selector.getSourceCollectionId();
                mRequestId = msg.getServerId();
            } else {
                mLongId = msg.getServerId();
            }
        }

        mInstanceId = instanceId;
        mSendResponseArgs = sendResponseInfo;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop)
            throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, IOException,
            Exceptions.StorageNotReadyException {

        // A long id or an instance id alone is enough; without either, both collection and request
        // id are required. For example, instance id set with collection id null passes, while only
        // a request id set throws.
        if (mLongId == null && mInstanceId == null && (mCollectionId == null || mRequestId == null)) {
            throw new IllegalArgumentException("CollectionId/RequestId should not be NULL.");
        }

        if (mCollectionId == null && mRequestId == null && mLongId == null && mInstanceId == null) {
            throw new IllegalArgumentException("all argument is NULL");
        }

        UserResponseElement usrResponse = null;
        // Maps the numeric reply code onto the protocol enum, so 2 becomes TENTATIVELY_ACCEPTED.
        switch (mUserResponse) {
            case 1:
                usrResponse = UserResponseElement.ACCEPTED;
                break;

            case 2:
                usrResponse = UserResponseElement.TENTATIVELY_ACCEPTED;
                break;

            case 3:
                usrResponse = UserResponseElement.DECLINED;
                break;

            default:
                throw new IllegalArgumentException("Unknown UserResponse: " + mUserResponse);
        }

        SendResponseElement sendResponse = null;
        if (mSendResponseArgs != null) {
            BodyElement body = null;
            ProposedStartTimeElement proposedStartTime = null;
            ProposedEndTimeElement proposedEndTime = null;

            // TextUtils.isEmpty treats both null and "" as empty, so no body element is sent for
            // either. bodyType is sent as its decimal text, so 2 becomes "2".
            if (!TextUtils.isEmpty(mSendResponseArgs.body)) {
                body = BodyElement.createInstance(String.valueOf(mSendResponseArgs.bodyType), mSendResponseArgs.body);
            }

            // A proposed time window is sent only when both ends are present; a lone start or end
            // time is dropped.
            if (mSendResponseArgs.proposedStartTime != null && mSendResponseArgs.proposedEndTime != null) {
                proposedStartTime = new ProposedStartTimeElement(mSendResponseArgs.proposedStartTime);
                proposedEndTime = new ProposedEndTimeElement(mSendResponseArgs.proposedEndTime);
            }

            // Created whenever an args object exists, even SendResponseArgs.EMPTY, which yields an
            // element with no body and no proposed times.
            sendResponse = new SendResponseElement(body, proposedStartTime, proposedEndTime);

            LogTimber.tag(TAG).v("meeting response (with sendResponse):\n %s", sendResponse.toString());
        }

        // One RequestElement per command. Collection and request ids are wrapped only when
        // non-null, while the long and instance ids go through their createInstance factories as
        // stored.
        MeetingResponseElement meetingResponse = new MeetingResponseElement(new RequestElement[]{
                new RequestElement(usrResponse, mCollectionId != null ? new CollectionIdElement(mCollectionId) : null,
                        mRequestId != null ? new RequestIdElement(mRequestId) : null,
                        LongIdElement.createInstance(mLongId),
                        InstanceIdElement.createInstance(mInstanceId), sendResponse)});

        CommandMeetingResponse command = new CommandMeetingResponse(mNetworkManager.createHttpClient(prop),
                getFileManager(), meetingResponse);

        return command;

    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException {
        // The cast assumes the response is a ResponseMeetingResponse; any other type throws
        // ClassCastException here.
        ResponseMeetingResponse responseMeetingResponse = (ResponseMeetingResponse) response;
        assert responseMeetingResponse != null;

        StatusElement status;

        if (responseMeetingResponse.getTopElement() == null) {
            throw new EASResponseException("Empty MeetingResponse response.");
        }

        // only the first result is checked
        ResultElement[] result = responseMeetingResponse.getResult();
        // A missing result array is an error, and the status of the first result decides the
        // outcome.
        if (result == null) {
            throw new EASResponseException("No MeetingResponse Result.");
        }

        status = result[0].mStatus;
        if (status == null) {
            throw new EASResponseException("Null MeetingResponse Status.");
        }

        // Only a successful status runs parseElement, whose checks may throw. Its return value is
        // ignored, and the method returns the status code either way.
        if (status == StatusElement.SUCCESS) {
            parseElement(responseMeetingResponse.getTopElement());
        }

        return status.enumValue();
    }

    @Override
    public int parseElement(final TopLevelElement top) throws EASResponseException {
        MeetingResponseElement meetingResponse = (MeetingResponseElement) top;

        // The returned request id is compared only when the request was identified by collection
        // and request id, which makeupEASCommand guarantees are both non-null in that case.
        if (mLongId == null && mInstanceId == null) {
            RequestIdElement requestId = meetingResponse.mResult[0].mRequestId;
            if (requestId == null || // mRequestId has already checked its null
                    !requestId.value().equals(mRequestId)) {
                throw new EASResponseException("No matching MeetingResponse RequestId.");
            }
        }

        // Accept (1) and tentative (2) must come back with a calendar id; a decline (3) is not
        // required to.
        if (mUserResponse == 1 || mUserResponse == 2) {
            CalendarIdElement calendarId = meetingResponse.mResult[0].mCalendarId;
            if (calendarId == null) {
                throw new EASResponseException("No MeetingResponse CalendarId.");
            }
        }

        // Returned whenever the checks pass; handleResponse does not use this value.
        return 0;
    }

    /**
     * Optional reply details: a body with its type and a proposed start and end time. The fields
     * are private and set only through the four-argument constructor, so a no-arg instance has
     * null strings and bodyType 0.
     */
    public static class SendResponseArgs {
        /**
         * Body type -1 with every string null, so isEmpty returns true.
         */
        public static SendResponseArgs EMPTY = new SendResponseArgs(null, -1, null, null);

        private int bodyType;
        private String body;
        private String proposedStartTime;
        private String proposedEndTime;

        public SendResponseArgs() {
        }

        public SendResponseArgs(final String body, final int bodyType, final String proposedStartTime,
                final String proposedEndTime) {
            this.body = body;
            this.bodyType = bodyType;
            this.proposedStartTime = proposedStartTime;
            this.proposedEndTime = proposedEndTime;
        }

        /**
         * bodyType is ignored, so new SendResponseArgs(null, 2, null, null) also counts as empty.
         */
        public boolean isEmpty() {
            if (body == null && proposedStartTime == null && proposedEndTime == null) {
                return true;
            }

            return false;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("SendResponseInfo[");
            sb.append(bodyType).append(",");
            sb.append(body).append(",");
            sb.append(proposedStartTime).append(",");
            sb.append(proposedEndTime).append("]");
            return sb.toString();
        }

        /**
         * Same layout as toString but without the body, so EMPTY prints
         * "SendResponseInfo[-1,null,null]".
         */
        public String toStringSimple() {
            StringBuilder sb = new StringBuilder();
            sb.append("SendResponseInfo[");
            sb.append(bodyType).append(",");
            sb.append(proposedStartTime).append(",");
            sb.append(proposedEndTime).append("]");
            return sb.toString();
        }
    }
}
