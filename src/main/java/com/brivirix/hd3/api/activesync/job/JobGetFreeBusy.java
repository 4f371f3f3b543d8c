/*
 * Asks the server to resolve a set of recipient addresses through the ResolveRecipients command,
 * with an availability window, and gathers each recipient's free/busy data. The constructor turns
 * the addresses into To elements. makeupEASCommand wraps them with the start and end times, and
 * handleResponse reads the reply straight into a FreeBusyResult. parseElement takes no part in
 * this path, and callers read getResult after the job runs.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandResolveRecipients;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestResolveRecipients;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseResolveRecipients;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.AvailabilityElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.ResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.ToElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.model.FreeBusyResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Job for Free/Busy
 *
 */
public class JobGetFreeBusy extends Job {
    private static final String TAG = "GetFreeBusyJob";

    /**
     * Passed unchanged into AvailabilityElement.createInstance, so their format is whatever that
     * element sends to the server.
     */
    private final String    mStart;
    private final String    mEnd;
    private final FreeBusyResult mResult;
    private final ArrayList<ToElement> mToElements;

    public JobGetFreeBusy(Context context, CommandNotifier listener, String[] addresses, String start, String end, DomainFactory factory) {
        super(context, factory, listener);
        mResult = new FreeBusyResult();
        mToElements = new ArrayList<ToElement>();
        // Each address becomes one To element, in the same order, and an empty array gives a
        // request with none. A null array throws NullPointerException here.
        for (int i = 0; i < addresses.length; i++) {
            mToElements.add(new ToElement(addresses[i]));
        }
        mStart = start;
        mEnd = end;
    }

    @Override
    public int parseElement(TopLevelElement topLevel) throws EASResponseException {

        // Always returns 0. Response parsing for this job happens in handleResponse.
        return 0;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // Only the availability option is set, and every other option slot stays null.
        OptionsElement options = new OptionsElement(null, null, null, AvailabilityElement.createInstance(mStart, mEnd), null);
        ResolveRecipientsElement rr = new ResolveRecipientsElement(mToElements.toArray(new ToElement[0]), options);
        CommandResolveRecipients command = new CommandResolveRecipients(mNetworkManager.createHttpClient(prop),
                getFileManager(), rr);

        return command;
    }

    /**
     * A non-success top-level status records its code in mResult.errorCode and adds no entries.
     * Otherwise there is one FreeBusyData per response element.
     */
    @Override
    protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EASClientException {

        final RequestResolveRecipients req = (RequestResolveRecipients) request;
        final ResponseResolveRecipients resp = (ResponseResolveRecipients) response;

        assert(req != null);
        assert(resp != null);

        if (resp.getTopElement() == null) {
            throw new EASResponseException("Empty Resolve response.");
        }
        final StatusElement status = resp.getStatus();
        if (status == null) {
            throw new EASResponseException("Null ResolveRecipients status.");
        }

        try {
            // The status check compares against the SUCCESS constant by identity.
            if (status == StatusElement.SUCCESS) {
                final ResolveRecipientsElement param = resp.getTopElement();
                for (ResponseElement response1: param.mResponse) {
                    FreeBusyResult.FreeBusyData data = new FreeBusyResult.FreeBusyData();
                    // "to" and "status" are set for every response, whatever the recipient's own
                    // status.
                    data.put("to", response1.mTo.value());
                    data.put("status", response1.mStatus.value());
                    if (response1.mStatus == StatusElement.SUCCESS) {
                        // Only the first recipient of each response is read.
                        data.put("displayName", response1.mRecipient[0].mDisplayName.value());
                        data.put("emailAddress", response1.mRecipient[0].mEmailAddress.value());
                        if (response1.mRecipient[0].mAvailability.mStatus == StatusElement.SUCCESS) {
                            data.put("mergedFreeBusy",
                                    response1.mRecipient[0].mAvailability.mMergedFreeBusy.value());
                        } else {
                            // A failed availability lookup overwrites "status" with the
                            // server-error value but keeps the name and address already stored, so
                            // callers must check "status" before using "mergedFreeBusy".
                            data.put("status", StatusElement.SERVER_ERROR.value());
                        }
                    }

                    mResult.addFreeBusyData(data);
                }
            } else {
                // this is the whole process status.
                mResult.errorCode = status.enumValue();
                LogTimber.tag(TAG).e("ResolveRecipients failed... %s", status);
            }
        } catch (Exception e) {
            // any malformed part of the response ends up here
            LogTimber.tag(TAG).wtf(e, "Corrupted Data (ResolveRecipients/Availability).\n");
            // Entries added before the failure remain in mResult, so a caller may see partial data
            // next to this exception.
            throw new EASResponseException("Corrupted Data (ResolveRecipients/Availability)");
        }

        // Returns the top-level status code, even when some recipients inside were marked as
        // errors.
        return status.enumValue();
    }

    public FreeBusyResult getResult() {
        return mResult;
    }
}
