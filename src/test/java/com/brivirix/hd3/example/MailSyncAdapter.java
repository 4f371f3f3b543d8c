/*
 * Mirrors the server's Email collection into one mailbox's messages. The base sync job hands
 * parsed AirSync elements to addItems, changeItems, deleteItems and fetchItems. Each of these maps
 * a server id to a local message through find, and all except deleteItems write it with store. The
 * up-sync getters hand back empty lists, null or false, and handleResponses and commitLocalChanges
 * have empty bodies. wipeItems clears the mailbox's messages, and the mailbox passed to the
 * constructor is the one every lookup and write uses.
 */
package com.brivirix.hd3.example;

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.job.DeleteAndAddItem;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.model.DeleteOptionParam;
import com.brivirix.hd3.domain.model.FetchEmailItem;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The smallest e-mail adapter of a Sync (JobSync): it stores the mail the server adds, changes
 * and deletes as messages of the mailbox (subject, sender, recipients, text or HTML body,
 * attachments by file reference) and sends no changes of its own.
 */
public class MailSyncAdapter extends BaseJobSyncAdapter {

    private final MessageRepository mMessages;

    public MailSyncAdapter(DomainFactory factory, MailboxEntity mailbox) {
        super(factory, mailbox, false);
        mMessages = factory.getMessageRepository();
    }

    @Override
    public String getCollectionName() {
        return "Email";
    }

    @Override
    public boolean onCommandPrepare() {
        return false;
    }

    @Override
    public List<AddElement> getAddItemList() {
        return new ArrayList<>();
    }

    @Override
    public List<ChangeElement> getChangeItemList() {
        return null;
    }

    @Override
    public List<DeleteElement> getDeleteItemList() {
        return new ArrayList<>();
    }

    @Override
    public List<DeleteAndAddItem> getDeleteAndAddItemList() {
        return null;
    }

    @Override
    public boolean isSupportChildUpSyncItem() {
        return false;
    }

    @Override
    public List<ChangeElement> getChildChangeItemList() {
        return null;
    }

    @Override
    public List<DeleteElement> getChildDeleteItemList() {
        return null;
    }

    @Override
    public void onCommandExecuted() {
    }

    @Override
    protected void addItems(AddElement[] adds) {
        for (AddElement add : adds) {
            // a message moved here on the device already has the server id
            MessageEntity message = find(add.mServerId.value());
            // An add for a server id that is already stored rewrites that message instead of
            // creating a second row with the same server id.
            store(message != null ? message : mMessages.createEmptyMessage(), add.mServerId.value(), add.mApplicationData);
        }
    }

    @Override
    protected void changeItems(ChangeElement[] changes) {
        for (ChangeElement change : changes) {
            // Unlike an add, a change for a server id with no local message is dropped and creates
            // nothing.
            MessageEntity message = find(change.mServerId.value());
            if (message != null) {
                store(message, change.mServerId.value(), change.mApplicationData);
            }
        }
    }

    @Override
    protected void deleteItems(DeleteElement[] deletes, boolean soft) {
        for (DeleteElement delete : deletes) {
            // An unknown server id is skipped, so deleting the same id twice is harmless.
            MessageEntity message = find(delete.mServerId.value());
            if (message != null) {
                mMessages.deleteMessageById(message.getId(), DeleteOptionParam.None);
            }
        }
    }

    @Override
    protected void fetchItems(FetchElement[] fetches) {
        for (FetchElement fetch : fetches) {
            MessageEntity message = find(fetch.mServerId.value());
            // A fetch is applied only to a message already stored here; a fetch result that
            // carries no application data leaves the message as it was.
            if (message != null && fetch.mApplicationData != null) {
                store(message, fetch.mServerId.value(), fetch.mApplicationData);
            }
        }
    }

    @Override
    protected void handleResponses(AddElement[] adds, ChangeElement[] changes) {
        // this adapter sends no changes, so the server has nothing to answer
    }

    @Override
    protected void commitLocalChanges(boolean accepted) {
        // no local changes to commit
    }

    @Override
    protected void wipeItems() {
        // Removes the mailbox's messages by account key and mailbox id, not one server id at a
        // time.
        mMessages.deleteAllMessageByMailboxId(mMailbox.getAccountKey(), mMailbox.getId());
    }

    private MessageEntity find(String serverId) {
        // Any id above zero counts as a match; for example, 0 returns null without calling
        // getMessage.
        long id = mMessages.getMessageIdByServerId(mMailbox, serverId);
        return id > 0 ? mMessages.getMessage(id) : null;
    }

    /**
     * Stamps account, mailbox and server id before anything else, so a newly created message is
     * tied to this mailbox before it is saved.
     */
    private void store(MessageEntity message, String serverId, ApplicationDataElement data) {
        message.setAccountKey(mMailbox.getAccountKey());
        message.setMailboxKey(mMailbox.getId());
        message.setServerId(serverId);
        ApplicationDataElement.EmailProperties email = data.mEmailProperties;
        FetchEmailItem.Builder header = new FetchEmailItem.Builder();
        if (email != null) {
            // When the EmailProperties element is present, each field missing from it is written
            // as null, so an update without To clears a recipient stored earlier.
            message.setTo(email.mTo == null ? null : email.mTo.value());
            message.setConversationId(email.mConversationId == null ? null : email.mConversationId.value());
            header.withSubject(email.mSubject == null ? null : email.mSubject.value())
                    .withFromList(email.mFrom == null ? null : email.mFrom.value());
        }
        if (data.mBody != null && data.mBody.mData != null) {
            // Only a body whose type equals the HTML type value goes to the HTML field; a missing
            // type or any other type is stored as text, and the other field is left untouched.
            if (data.mBody.mType != null && TypeElement.HTML.value().equals(data.mBody.mType.value())) {
                message.setHtml(data.mBody.mData.value());
            } else {
                message.setText(data.mBody.mData.value());
            }
        }
        // A present attachment list replaces the message's attachments as a whole, while an absent
        // one keeps those already stored.
        if (data.mAttachments != null && data.mAttachments.mAttachment != null) {
            List<AttachmentEntity> attachments = new ArrayList<>();
            for (AttachmentElement a : data.mAttachments.mAttachment) {
                AttachmentEntity attachment = mDomainFactory.getAttachmentRepository().createEmptyAttachment();
                attachment.setFileName(a.mDisplayName == null ? null : a.mDisplayName.value());
                attachment.setLocation(a.mFileReference.value());
                // With no estimated size the attachment is recorded with size 0.
                attachment.setSize(a.mEstimatedDataSize == null ? 0 : a.mEstimatedDataSize.intValue());
                attachments.add(attachment);
            }
            message.setAttachments(attachments);
        }
        // Subject and sender do not live on the entity; they go into the fetch item, which is
        // written after save using the id the message has at that point. When EmailProperties is
        // absent, an empty builder is still written.
        mMessages.save(message);
        mMessages.updateEmailFetchItem(message.getId(), header.build());
    }
}
