/*
 * Fetches a message's whole MIME with an ItemOperations request and stores the iCalendar part it
 * carries with the message's meeting info. The constructor keeps only the ids, the host address
 * and a CollectionIdSelector, so the message entity is not needed after that. makeElement builds
 * the request and parseElement reads the reply. parseElement returns one int: the overall status,
 * which a failing Fetch status or a local read-error result can replace.
 */
package com.brivirix.hd3.api.base.job.delegate;

import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.job.CollectionIdSelector;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.MIMESupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.manager.EmlManager;
import com.brivirix.hd3.domain.repository.MessageRepository;

import org.w3c.www.mime.MimeParserException;
import org.w3c.www.mime.MimeTypeFormatException;

import java.io.IOException;

/**
 * The work of fetching the calendar data of a meeting mail (JobFetchCalendarItemOperation): an
 * ItemOperations Fetch of the message as MIME, whose iCalendar part is merged into the message's
 * meeting info.
 */
public class JobFetchCalendarItemDelegate {

    private static final String TAG = "JobFetchCalendarItem";

    /** Results that replace the fetch status when the fetched MIME can't be read. */
    private static final int RESULT_PARSE_ERROR = 65666;
    private static final int RESULT_IO_ERROR = 131085;
    private static final int RESULT_OUT_OF_MEMORY = 131090;

    private final MessageRepository mMessageRepository;
    private final EmlManager mEmlManager;
    private final CollectionIdSelector mCollectionIdSelector;
    private final String mHostAddress;
    private final long mAccountId;
    private final long mMessageId;

    /**
     * @param mailbox the mailbox the message is filed in (the search mailbox for a search result)
     */
    public JobFetchCalendarItemDelegate(DomainFactory factory, AccountEntity account, MailboxEntity mailbox,
                                        MessageEntity message, HostAuthEntity hostAuth) {
        mMessageRepository = factory.getMessageRepository();
        mEmlManager = factory.getEmlManager();
        // The selector gets the mailbox's server id along with the message, and makeElement asks
        // it for the Fetch element, so it decides which collection and item the request names.
        mCollectionIdSelector = new CollectionIdSelector(factory.getMailboxRepository(), account,
                mailbox.getServerId(), message);
        // A null hostAuth is allowed, since the address is used only in a log line.
        mHostAddress = hostAuth != null ? hostAuth.getAddress() : null;
        // Both ids are taken now, so parseElement keys the iCalendar parse and the meeting-info
        // update by mMessageId alone.
        mAccountId = message.getAccountKey();
        mMessageId = message.getId();
    }

    /** The ItemOperations request: one Fetch of the message's whole MIME. */
    public TopLevelElement makeElement() {
        // Only a MIME body preference is sent, so a successful Fetch carries the raw message that
        // parseElement hands to the iCalendar parser.
        final BodyPreferenceElement[] bodyPreferences = {
                BodyPreferenceElement.createInstance(TypeElement.MIME.enumValue(), null, null)};
        final OptionsElement options = new OptionsElement(null, null,
                MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES, bodyPreferences);
        LogTimber.tag(TAG, mAccountId).v("fetch calendar of message %d from %s", mMessageId, mHostAddress);
        return new ItemOperationsElement(new FetchElement[]{mCollectionIdSelector.createFetchElement(options)});
    }

    /**
     * Merges the iCalendar part of each fetched MIME into the message's meeting info.
     *
     * @return the ItemOperations status, the failing status of a Fetch, or an error result when
     * the MIME can't be read
     */
    public int parseElement(TopLevelElement element) throws EASResponseException {
        final ItemOperationsElement root = (ItemOperationsElement) element;
        final StatusElement status = ItemOperationsElement.getStatus(root);
        // A reply with no status can't be read at all, so it throws rather than return a number
        // the caller could take for a status.
        if (status == null) {
            LogTimber.tag(TAG, mAccountId).e("invalid schema.\n" + root.toSchemaString());
            throw new EASResponseException("Null ItemOperations status.");
        }

        int result = status.enumValue();
        final FetchElement[] fetches = ItemOperationsElement.getFetch(root);
        // If the whole operation failed or returned no Fetch, its status goes back unchanged and
        // nothing is stored.
        if (status != StatusElement.SUCCESS || fetches == null) {
            LogTimber.tag(TAG, mAccountId).w("ItemOperations failed: %s", status);
            return result;
        }

        // Each Fetch is handled on its own, and result keeps the last failure seen. For example,
        // if the first Fetch fails with status S and the second parses fine, S is returned. If a
        // later Fetch then hits an IOException, RESULT_IO_ERROR replaces S.
        for (FetchElement fetch : fetches) {
            final StatusElement fetchStatus = fetch.getStatus();
            if (fetchStatus != StatusElement.SUCCESS) {
                LogTimber.tag(TAG, mAccountId).w("ItemOperations[Fetch] failed: %s", fetchStatus);
                // A Fetch with no status of its own is skipped but leaves result as it was, which
                // is the overall success unless an earlier Fetch failed.
                if (fetchStatus != null) {
                    result = fetchStatus.enumValue();
                }
                continue;
            }
            final BodyElement body = fetch.mProperties == null ? null : fetch.mProperties.mBody;
            final String mime = body == null || body.mData == null ? null : body.mData.value();
            // A Fetch with no body data is skipped without changing the result, so it still counts
            // as success.
            if (TextUtils.isEmpty(mime)) {
                continue;
            }
            try {
                final String iCalendar = mEmlManager.icalParser(mime, mAccountId, mMessageId);
                // A null parse result means the MIME has no calendar part: nothing is written and
                // the Fetch still counts as success.
                if (iCalendar != null) {
                    // The stored meeting info is read just before the write and passed in together
                    // with the new iCalendar text.
                    mMessageRepository.updateMeetingInfo(mMessageId,
                            mMessageRepository.getMeetingInfo(mMessageId), iCalendar);
                }
            } catch (MimeTypeFormatException | MimeParserException e) {
                LogTimber.tag(TAG, mAccountId).w("unreadable MIME of message %d: %s", mMessageId, e);
                result = RESULT_PARSE_ERROR;
            } catch (IOException e) {
                LogTimber.tag(TAG, mAccountId).w("MIME of message %d not read: %s", mMessageId, e);
                result = RESULT_IO_ERROR;
            } catch (OutOfMemoryError e) {
                // A MIME too large to process ends as a result code instead of an Error leaving
                // this method, and no log line is written for it.
                result = RESULT_OUT_OF_MEMORY;
            }
        }
        return result;
    }
}
