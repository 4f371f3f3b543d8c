/*
 * Tests that a folder-hierarchy sync job stores a parsed reply as local mailboxes and saves the
 * account's new sync key, and that the folder-manage operation turns down moves it can decide
 * without a server. setUp saves a host-auth record and then an account that points at it. Both
 * tests share one DomainFactory for every repository lookup. The replies are built directly as
 * kDOM trees by el and folder, so these tests do not touch the WBXML codec. One job instance is
 * fed two replies in turn, which shows that its changes build on the rows stored before.
 */
package com.brivirix.hd3.api.activesync.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brivirix.hd3.api.activesync.ops.EasFolderManage;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The job and operation helpers as the first commit's jobs drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class JobHelpersTest {

    private Context mContext;
    private DomainFactory mFactory;
    private AccountEntity mAccount;
    private HostAuthEntity mHostAuth;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mFactory = new DomainFactory(mContext);
        mHostAuth = mFactory.getHostAuthRepository().createEmptyHostAuth();
        mHostAuth.setAddress("mail.example.com");
        mFactory.getHostAuthRepository().save(mHostAuth);
        mAccount = mFactory.getAccountRepository().createEmptyAccount();
        mAccount.setEmailAddress("al@example.com");
        // The receive key needs the host-auth id, which exists only after the save above, so the
        // two saves must stay in this order.
        mAccount.setHostAuthKeyRecv(mHostAuth.getId());
        mFactory.getAccountRepository().save(mAccount);
    }

    /** A reply element as the WBXML parser gives it: a name, then text or child elements. */
    private static Element el(String name, Object... content) {
        // Each content item that is an Element becomes a child element, and anything else becomes
        // a text node. A String therefore gives the element its text, and both kinds can be mixed.
        Element e = new Element().createElement("", name);
        for (Object c : content) {
            if (c instanceof Element) {
                e.addChild(Node.ELEMENT, c);
            } else {
                e.addChild(Node.TEXT, c);
            }
        }
        return e;
    }

    private static Element folder(String tag, String serverId, String parentId, String name, String type) {
        // The tag is the change kind, Add or Update, and the children always come in the order
        // ServerId, ParentId, DisplayName, Type.
        return el(tag, el("ServerId", serverId), el("ParentId", parentId), el("DisplayName", name), el("Type", type));
    }

    @Test
    public void folderSyncReplyIsStoredAsMailboxesAndANewKey() throws Exception {
        // A one-slot array lets the completion lambda record the status it receives, because a
        // lambda cannot assign a local variable.
        int[] finished = {0};
        JobSyncFolderHierarchy job = new JobSyncFolderHierarchy(mContext, mAccount, mHostAuth, null, null,
                (status, changed) -> finished[0] = status, mFactory);
        Element reply = el("FolderSync", el("Status", "1"), el("SyncKey", "key-1"),
                el("Changes", el("Count", "3"),
                        folder("Add", "2", "0", "Inbox", "2"),
                        folder("Add", "7", "2", "Projects", "12"),
                        folder("Add", "8", "0", "Calendar", "8")));

        // For this successful reply, both the value returned by parseElement and the status given
        // to the callback are expected to be 1.
        assertEquals(1, job.parseElement(FolderSyncElement.createInstance(reply)));
        assertEquals(1, finished[0]);
        assertEquals("key-1", mFactory.getAccountRepository().getAccount(mAccount.getId()).getSyncKey());
        MailboxRepository mailboxes = mFactory.getMailboxRepository();
        MailboxEntity inbox = mailboxes.getAccountIdAndServerId(mAccount.getId(), "2");
        assertEquals("Inbox", inbox.getDisplayName());
        // The server type is not copied: reply type 2 is stored as mailbox type 0 here, and reply
        // type 8 is stored as 65 below.
        assertEquals(0, inbox.getType());
        // ParentId "2" is turned into the local row id of the Inbox mailbox, so stored parent
        // links use local keys rather than server ids.
        assertEquals(inbox.getId(), mailboxes.getAccountIdAndServerId(mAccount.getId(), "7").getParentKey());
        assertEquals(65, mailboxes.getAccountIdAndServerId(mAccount.getId(), "8").getType());

        // The next sync renames one folder and deletes another.
        Element next = el("FolderSync", el("Status", "1"), el("SyncKey", "key-2"),
                el("Changes", folder("Update", "7", "0", "Archive", "12"), el("Delete", el("ServerId", "8"))));
        // The same job reads a second reply. The Update renames server id 7 in place, the Delete
        // removes the row for id 8 so the lookup returns null, and the sync key is replaced.
        job.parseElement(FolderSyncElement.createInstance(next));
        assertEquals("Archive", mailboxes.getAccountIdAndServerId(mAccount.getId(), "7").getDisplayName());
        assertNull(mailboxes.getAccountIdAndServerId(mAccount.getId(), "8"));
        assertEquals("key-2", mFactory.getAccountRepository().getAccount(mAccount.getId()).getSyncKey());
    }

    @Test
    public void folderManageRefusesWhatNeedsNoServer() {
        EasFolderManage manage = new EasFolderManage(mContext, mAccount, null, mFactory);
        // A null mailbox gives -2 without any server call. The operation was built with null in
        // its third argument, so each case here must be settled locally.
        assertEquals(-2, manage.moveRootFolder(null));
        MailboxEntity atRoot = mFactory.getMailboxRepository().createEmptyMailbox();
        // A parent key of -1 counts as already at the root, so the move reports 1 without doing
        // anything.
        atRoot.setParentKey(-1);
        assertEquals(1, manage.moveRootFolder(atRoot));
        MailboxEntity trash = mFactory.getMailboxRepository().newSystemMailbox(mAccount.getId(), 6);
        mFactory.getMailboxRepository().save(trash);
        MailboxEntity source = mFactory.getMailboxRepository().createEmptyMailbox();
        // A target that is a system mailbox (type 6 here) gives -2, and so does a null target.
        assertEquals(-2, manage.moveFolder(source, trash));
        assertEquals(-2, manage.moveFolder(source, null));
    }
}
