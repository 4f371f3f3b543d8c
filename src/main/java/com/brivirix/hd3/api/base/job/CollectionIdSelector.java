package com.brivirix.hd3.api.base.job;

import android.text.TextUtils;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ServerIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RemoveRightsManagementProtectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.LongIdElement;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.repository.MailboxRepository;

/**
 * Picks how a message is addressed on the server. A message of a real folder is addressed by
 * that folder's CollectionId and its ServerId. A search result (filed in the search mailbox) is
 * addressed by its LongId, except on accounts with the Find command, whose results keep their
 * real ServerId and are addressed by the CollectionId of the folder they came from.
 */
public class CollectionIdSelector {

    private final MailboxRepository mMailboxRepository;
    private final AccountEntity mAccount;
    private final String mCollectionId;
    private final MessageEntity mMessage;

    /**
     * @param collectionId the server id of the mailbox the message is filed in
     *                     (MailboxEntity.SEARCH_MAILBOX_SERVER_ID for a search result)
     */
    public CollectionIdSelector(MailboxRepository mailboxRepository, AccountEntity account,
                                String collectionId, MessageEntity message) {
        mMailboxRepository = mailboxRepository;
        mAccount = account;
        mCollectionId = collectionId;
        mMessage = message;
    }

    /**
     * The collection id of the folder the message is in on the server: the given one for a
     * message of a real folder; for a search result or when none is given, the collection id it
     * was found in (kept on the message, else that of its source mailbox), or null when unknown.
     */
    public String getSourceCollectionId() {
        // Message of a real folder: the given id is returned without a lookup.
        if (mCollectionId != null && !isSearchResult()) {
            return mCollectionId;
        }
        // The collection id kept on the message wins over that of its source mailbox.
        if (!TextUtils.isEmpty(mMessage.getTmpCollectionId())) {
            return mMessage.getTmpCollectionId();
        }
        MailboxEntity source = mMailboxRepository.getMailbox(mMessage.getSourceMailboxKey());
        // An empty server id counts as unknown.
        return source == null || TextUtils.isEmpty(source.getServerId()) ? null : source.getServerId();
    }

    /** A Fetch of the message with these options. */
    public FetchElement createFetchElement(OptionsElement options) {
        return createFetchElement(options, null);
    }

    /** A Fetch of the message with these options that also removes its rights management protection. */
    public FetchElement createFetchElement(OptionsElement options,
                                           RemoveRightsManagementProtectionElement removeProtection) {
        String itemId = mMessage.getServerId();
        // Search results on accounts without Find are addressed by LongId. When no collection id
        // is known, the LongId form is used too, with the message's ServerId as the LongId.
        String collectionId = isSearchResult() && !canFind() ? null : getSourceCollectionId();
        if (collectionId == null) {
            return new FetchElement(LongIdElement.createInstance(itemId), options, removeProtection);
        }
        return new FetchElement(CollectionIdElement.createInstance(collectionId),
                ServerIdElement.createInstance(itemId), options, removeProtection);
    }

    /**
     * The server id of the local mailbox that holds the item a Fetch of the reply returned: the
     * search mailbox for a search result (however it was addressed), else the reply's
     * CollectionId, or the given one when the reply has none.
     */
    public String findFolderId(FetchElement fetch) {
        if (isSearchResult() || fetch.mCollectionId == null) {
            // A search result is filed in the search mailbox, whatever collection the reply names.
            return mCollectionId;
        }
        return fetch.mCollectionId.value();
    }

    private boolean isSearchResult() {
        // A null collection id is not a search result.
        return MailboxEntity.SEARCH_MAILBOX_SERVER_ID.equals(mCollectionId);
    }

    private boolean canFind() {
        // No account means no Find.
        return mAccount != null && mAccount.canFindApi();
    }
}
