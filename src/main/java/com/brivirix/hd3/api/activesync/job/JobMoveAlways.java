/*
 * Sends an ActiveSync ItemOperations Move request that carries the MoveAlways option, asking the
 * server to move a whole conversation to a destination folder. makeupEASCommand builds one Move
 * element from the conversation id and destination folder id and wraps it in a
 * CommandItemOperations. handleResponse takes the ItemOperations element from the response and
 * passes it to parseElement. parseElement turns the overall and per-move statuses into 0 on
 * success or 131072 otherwise. The job keeps no state beyond the two ids passed to its
 * constructor.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandItemOperations;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestItemOperations;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseItemOperations;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ConversationIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.DstFldIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.MoveAlwaysElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.MoveElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;

import java.io.IOException;
import java.util.Properties;

public class JobMoveAlways extends Job {
    static final String TAG = JobMoveAlways.class.getSimpleName();

    /**
     * Server-side ids used verbatim in the request: the target folder and the conversation to
     * move.
     */
    private final String mDstFldId;
    private final String mConversationId;

    public JobMoveAlways(Context aContext, CommandNotifier aCommandNotifier, String aDstFldId, String aConversationId, DomainFactory domainFactory) {
        super(aContext, domainFactory, aCommandNotifier);
        mDstFldId = aDstFldId;
        mConversationId = aConversationId;
    }

    /* (non-Javadoc)
     * @see com.brivirix.hd3.api.activesync.job.Job#parseElement(com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement)
     */
    @Override
    public int parseElement(TopLevelElement topElement)
            throws EASResponseException {
        // 128 << 10 is 131072, the result whenever no move reports success.
        int ret = 128 << 10;
        ItemOperationsElement itemOperationElement = (ItemOperationsElement)topElement;
        StatusElement statusElement = ItemOperationsElement.getStatus(itemOperationElement);

        if (statusElement == null) {
            LogTimber.tag(TAG).e("invalid schema.\n"+itemOperationElement.toSchemaString());
            // A missing top-level status is treated as a malformed response, and the full schema
            // is logged first to help diagnose it.
            throw new EASResponseException("Null Sync status.");
        } else if (statusElement == StatusElement.SUCCESS) {

            // Only reached when the overall status is SUCCESS; a non-success overall status skips
            // the per-move check and returns 131072.
            MoveElement[] moveElements = ItemOperationsElement.getMove(itemOperationElement);
            if (moveElements != null) {
                // One successful move is enough: with two moves where the first fails and the
                // second succeeds, ret ends at 0, and a later failure never resets it.
                for (MoveElement moveElement : moveElements) {
                    StatusElement moveStatus = moveElement.getStatus();
                    // Moves with no status are ignored; if all of them lack one, the result stays
                    // 131072.
                    if (moveStatus != null) {
                        if (moveStatus == StatusElement.SUCCESS) {
                            ret = 0;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /* (non-Javadoc)
     * @see com.brivirix.hd3.api.activesync.job.Job#makeupEASCommand(java.util.Properties)
     */
    @Override
    protected EASCommandBase makeupEASCommand(Properties aProp)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // Logs both ids at verbose level so each conversation move can be traced.
        LogTimber.tag(TAG).v("!!! MoveAlways (Ignore conversation) !!! %s, %s", mDstFldId, mConversationId);

        DstFldIdElement dstFldId = DstFldIdElement.createInstance(mDstFldId);
        ConversationIdElement conversationId = ConversationIdElement.createInstance(mConversationId);
        MoveAlwaysElement moveAlways = MoveAlwaysElement.createInstance();
        // The MoveAlways flag is carried inside the Move's options, which is how this request
        // differs from a plain move.
        OptionsElement optionsElement = new OptionsElement(moveAlways);
        MoveElement moveElement = new MoveElement(conversationId, dstFldId, optionsElement);
        // Exactly one Move element is sent, so a response normally holds at most one per-move
        // status.
        ItemOperationsElement itemOperations = new ItemOperationsElement(new MoveElement[] {moveElement});

        // A new HTTP client is created from aProp for each command.
        return new CommandItemOperations(mNetworkManager.createHttpClient(aProp), getFileManager(), itemOperations, null);
    }
    /* (non-Javadoc)
     * @see com.brivirix.hd3.api.activesync.job.Job#handleResponse(com.brivirix.hd3.api.activesync.protocol.request.EASRequest, com.brivirix.hd3.api.activesync.protocol.response.EASResponse)
     */
    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        RequestItemOperations requestItemOperations = (RequestItemOperations)request;
        ResponseItemOperations responseItemOperations = (ResponseItemOperations)response;

        // Java assert statements run only when assertions are enabled, so these checks are
        // normally skipped and the casts above are the effective type checks.
        assert requestItemOperations != null;
        assert responseItemOperations != null;

        ItemOperationsElement itemElement = responseItemOperations.getTopElement();
        // A response without an ItemOperations element is reported as an exception rather than as
        // a result code, like a missing status in parseElement.
        if (itemElement == null) {
            throw new EASResponseException("MoveAlways ItemOperations response.");
        } else {
            return parseElement(itemElement);
        }
    }
}
