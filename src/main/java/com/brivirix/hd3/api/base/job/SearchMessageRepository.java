package com.brivirix.hd3.api.base.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.nfm.NFMVeritas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Where the results of a mailbox search (Search or Find) go: builds the message of each result,
 * which keeps the folder it was found in, and before the results are saved into the search
 * mailbox matches them with the results stored already, so that a result found again replaces
 * its stored row instead of being added twice. Wraps the MessageRepository and MailboxRepository.
 */
public class SearchMessageRepository {

    /** Mailbox type of the Drafts folder. */
    private static final int TYPE_DRAFTS = 3;

    private final MessageRepository mMessageRepository;
    private final MailboxRepository mMailboxRepository;

    public SearchMessageRepository(Context context, DomainFactory factory) {
        mMessageRepository = factory.getMessageRepository();
        mMailboxRepository = factory.getMailboxRepository();
    }

    /**
     * One search result and how it was asked for. The account-wide settings (Veritas, policy,
     * host kind) are those the EmailAdapterHelper was made with, and the body size was set by the
     * request, so those values are not read again from here.
     */
    public static class Param {
        final AccountEntity mAccount;
        final String mServerId;
        final String mBodyType;
        final String mCollectionId;
        final ApplicationDataElement.EmailProperties mEmail;
        final BodyElement mBody;
        final AttachmentsElement mAttachments;
        final RightsManagementLicenseElement mRMLicense;
        final List<MailboxEntity> mMailboxReference;
        final boolean mAllowHtml;
        final boolean mUseAttachmentEncryption;

        /**
         * @param serverId         the result's server id or long id
         * @param bodyType         the body type it was asked in ("1", "2", "4" for MIME)
         * @param collectionId     the folder it was found in
         * @param mailboxReference the account's mail folders
         */
        public Param(AccountEntity account, String serverId, String bodyType, ClassElement klass,
                     String collectionId, ApplicationDataElement.EmailProperties email, BodyElement body,
                     AttachmentsElement attachments, RightsManagementLicenseElement rmLicense,
                     NFMVeritas veritas, List<MailboxEntity> mailboxReference, int truncationSize,
                     boolean allowHtml, PolicyEntity policy, boolean googleHost, boolean hotmailHost,
                     boolean useAttachmentEncryption) {
            mAccount = account;
            mServerId = serverId;
            mBodyType = bodyType;
            mCollectionId = collectionId;
            mEmail = email;
            mBody = body;
            mAttachments = attachments;
            mRMLicense = rmLicense;
            mMailboxReference = mailboxReference;
            mAllowHtml = allowHtml;
            mUseAttachmentEncryption = useAttachmentEncryption;
        }
    }

    /**
     * The unsaved message of a search result, of the account, with the folder it was found in
     * (tmpCollectionId and, when the folder is known, sourceMailboxKey); a result from the Drafts
     * folder is a draft kept on the server.
     */
    public MessageEntity createEmailItem(EmailAdapterHelper helper, Param param) {
        MessageEntity message = helper.createMessage(param.mServerId, param.mEmail, param.mBody,
                param.mAttachments, param.mRMLicense, param.mBodyType, param.mAllowHtml,
                param.mUseAttachmentEncryption);
        // Account and found-in folder are set after the helper builds the message.
        message.setAccountKey(param.mAccount.getId());
        message.setTmpCollectionId(param.mCollectionId);
        // The folder is matched by server id among the account's mail folders; a collection id not
        // in that list leaves sourceMailboxKey unset.
        MailboxEntity source = findMailbox(param.mMailboxReference, param.mCollectionId);
        if (source != null) {
            message.setSourceMailboxKey(source.getId());
            if (source.getType() == TYPE_DRAFTS) {
                // OR keeps the other flags2 bits the helper set.
                message.setFlags2(message.getFlags2() | MessageEntity.FLAG2_REMOTE_DRAFT);
            }
        }
        return message;
    }

    /**
     * The results to save, filed in the search mailbox: a result repeated in the list is dropped,
     * and a result stored already (same server id from the same folder) takes the id of its row,
     * which saving then replaces; those rows get the query as search keyword again.
     */
    public List<MessageEntity> rebuildSearchResult(List<MessageEntity> results, String query) {
        List<MessageEntity> rebuilt = new ArrayList<>();
        List<Long> storedIds = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (MessageEntity result : results) {
            // The key is source folder plus server id, so the same server id in two folders stays
            // two results, while a second "7/abc" is dropped before any lookup.
            if (!seen.add(result.getSourceMailboxKey() + "/" + result.getServerId())) {
                continue;
            }
            long id = findStored(result);
            // An id above 0 is a stored row; giving the result that id makes saving replace the
            // row.
            if (id > 0) {
                result.setId(id);
                storedIds.add(id);
            }
            rebuilt.add(result);
        }
        if (!storedIds.isEmpty()) {
            // One update for all matched rows, skipped when none matched.
            mMessageRepository.updateSearchKeyword(query, storedIds);
        }
        return rebuilt;
    }

    /** The id of the stored search result of the same item, or -1. */
    private long findStored(MessageEntity result) {
        MailboxEntity search = mMailboxRepository.getMailbox(result.getMailboxKey());
        // Without a search mailbox or a server id no match is tried.
        if (search == null || TextUtils.isEmpty(result.getServerId())) {
            return -1;
        }
        MailboxEntity source = mMailboxRepository.getMailbox(result.getSourceMailboxKey());
        // With a known source folder the match needs folder and server id; otherwise the server id
        // within the search mailbox alone decides.
        return source != null
                ? mMessageRepository.findMessageIdByServerIdFromSearch(search.getId(), source, result.getServerId())
                : mMessageRepository.getMessageIdByServerId(search, result.getServerId());
    }

    private static MailboxEntity findMailbox(List<MailboxEntity> mailboxes, String serverId) {
        // A null list or empty server id finds nothing.
        if (mailboxes == null || TextUtils.isEmpty(serverId)) {
            return null;
        }
        for (MailboxEntity mailbox : mailboxes) {
            if (serverId.equals(mailbox.getServerId())) {
                return mailbox;
            }
        }
        return null;
    }
}
