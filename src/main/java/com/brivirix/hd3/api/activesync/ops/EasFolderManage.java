/*
 * Runs folder management against an ActiveSync server: move to root, move under another folder,
 * rename, create and delete. Each operation builds one folder job and runs it with the account and
 * the credentials from getAuth(true). Every public method maps its outcome to the same integer
 * scheme: 1 on success, -2 when an input or a needed folder is missing, the job's status when it
 * lies in 1 to 12, -1 when any exception escapes, and -3 for any other status. Delete differs: it
 * moves the folder into the trash folder, retries under new names on a name clash, and returns 2
 * when every name clashed. getSourceMailbox is a static helper that turns a server id string into
 * a stored mailbox.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.job.JobCreateFolder;
import com.brivirix.hd3.api.activesync.job.JobDeleteFolder;
import com.brivirix.hd3.api.activesync.job.JobMoveFolder;
import com.brivirix.hd3.api.activesync.job.JobRenameFolder;
import com.brivirix.hd3.api.base.ops.FolderManageOperation;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.StatusElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.repository.MailboxRepository;

public class EasFolderManage extends EasOperation implements FolderManageOperation {

    /**
     * Context passed to every job this class creates, held for the object's lifetime.
     */
    private final Context mContext;

    public EasFolderManage(Context context, AccountEntity account, CommandAlarm alarm, DomainFactory factory) {
        super(account, alarm, factory);
        mContext = context;
    }

    /**
     * Moves a folder to the top of the hierarchy. A parent key of -1 is treated as already at
     * root, so the method returns 1 without contacting the server.
     */
    @Override
    public int moveRootFolder(MailboxEntity sourceMailbox) {
        try {
            if (sourceMailbox == null) {
                getLogger().i("[MoveFolder] sourceMailbox not found");
                return -2;
            }

            if (sourceMailbox.getParentKey() == -1) {
                // already. root folder.
                return 1;
            }

            getLogger().i("MoveFolder start. [src = %s] -> [target = root folder]", sourceMailbox.getServerId());

            // The literal "0" is sent as the target server id, which the log line above names the
            // root folder; the folder keeps its display name.
            JobMoveFolder job = new JobMoveFolder(mContext, this, mAccount, sourceMailbox, "0", sourceMailbox.getDisplayName(), mDomainFactory);
            int status = job.run(mAccount, getAuth(true));
            if (status == StatusElement.SUCCESS.enumValue()) {
                getLogger().i("MoveFolder has finished. status = %d", status);

                return 1;
            }

            getLogger().w("MoveFolder has failed. status = %d", status);
            // Statuses 1 to 12 are passed to the caller unchanged; any other non-success status
            // falls out of the switch, and the method ends with -3.
            switch (status) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    return status;
            }
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().wtf(e, "Exception :\n");

            return -1;
        }

        return -3;
    }

    /**
     * Moves sourceMailbox under targetMailbox. If the source's parent key already equals the
     * target's local id, it returns 1 and sends nothing. This check runs before the trash check,
     * so a folder already inside the trash still reports 1.
     */
    @Override
    public int moveFolder(MailboxEntity sourceMailbox, MailboxEntity targetMailbox) {

        try {
            if (sourceMailbox == null || targetMailbox == null) {
                getLogger().i("[MoveFolder] sourceMailbox or targetMailbox not found");
                return -2;
            }

            if (sourceMailbox.getParentKey() == targetMailbox.getId()) {
                // already.
                return 1;
            }

            getLogger().i("MoveFolder start. [src = %s] -> [target = %s]", sourceMailbox.getServerId(), targetMailbox.getServerId());

            // type 6 is the trash folder
            if (targetMailbox.getType() == 6) {
                getLogger().i("Should not be target folder (Trash folder)");
                return -2;
            }

            // The target is addressed by its server id, while the "already there" test above
            // compares local ids.
            JobMoveFolder job = new JobMoveFolder(mContext, this, mAccount, sourceMailbox, targetMailbox.getServerId(), sourceMailbox.getDisplayName(), mDomainFactory);
            int status = job.run(mAccount, getAuth(true));
            if (status == StatusElement.SUCCESS.enumValue()) {
                getLogger().i("MoveFolder has finished. status = %d", status);
                return 1;
            }

            getLogger().i("MoveFolder has failed. status = %d", status);

            switch (status) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    return status;
            }

        } catch (Exception e) {
            e.printStackTrace();
            getLogger().wtf(e, "Exception :\n");
            return -1;
        }
        return -3;
    }

    /**
     * Renames through one job run; newName is passed on as given, with no empty or null check
     * here.
     */
    @Override
    public int renameFolder(MailboxEntity mailbox, String newName) {
        try {
            if (mailbox == null) {
                getLogger().i("[RenameFolder] mailbox not found");

                return -2;
            }

            getLogger().i("RenameFolder start. [id:%s]", mailbox.getServerId());
            JobRenameFolder job = new JobRenameFolder(mContext, this, mAccount, mailbox, newName, mDomainFactory);

            int status = job.run(mAccount, getAuth(true));
            if (status == StatusElement.SUCCESS.enumValue()) {
                getLogger().i("RenameFolder has finished. status = %d", status);

                return 1;
            }

            getLogger().i("RenameFolder has finished. failed = %d", status);

            switch (status) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    return status;
            }
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().wtf(e, "Exception :\n");
            return -1;
        }

        return -3;
    }

    /**
     * Creates a folder named newName under the folder whose server id is parentServerId. Only the
     * parent id is validated: a null or empty id gives -2.
     */
    @Override
    public int createFolder(String parentServerId, String newName) {
        try {
            if (TextUtils.isEmpty(parentServerId)) {
                getLogger().i("[CreateFolder] mailbox not found");

                return -2;
            }

            getLogger().i("CreateFolder start. [parentServerId:%s]", parentServerId);
            JobCreateFolder job = new JobCreateFolder(mContext, this, mAccount, parentServerId, newName, 1, mDomainFactory);

            int status = job.run(mAccount, getAuth(true));
            if (status == StatusElement.SUCCESS.enumValue()) {
                getLogger().i("CreateFolder has finished. status = %d", status);

                return 1;
            }

            getLogger().i("CreateFolder has failed. status = %d", status);

            switch (status) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    return status;
            }
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().wtf(e, "Exception :\n");
            return -1;
        }

        return -3;
    }

    /**
     * Deletes a folder by moving it into the account's trash folder, which the repository fetches
     * or creates; if that yields null, the method returns -2.
     */
    @Override
    public int deleteFolder(MailboxEntity mailbox) {
        try {
            if (mailbox == null) {
                getLogger().i("[DeleteFolder] mailbox not found");

                return -2;
            }

            getLogger().i("DeleteFolder start. [serverId:%s]", mailbox.getServerId());

            // type 6 is the trash folder
            MailboxEntity trashMailbox = mMailboxRepository.getOrCreateMailboxByAccountIdAndType(
                    mAccount.getId(), 6);
            if (trashMailbox == null) {
                getLogger().i("[DeleteFolder] TrashFolder not found");

                return -2;
            }

            // Caps the attempts at ten. The first attempt uses the display name. After each
            // ALREADY_EXIST the name becomes the display name plus "_" and the loop index, so for
            // "Projects" the tries are "Projects", "Projects_0" and so on up to "Projects_8".
            final int baseSubjectNumber = 10;
            String subject = mailbox.getDisplayName();

            String newName = subject;
            // Starts at SUCCESS only so the variable is assigned; the loop always runs and
            // overwrites it.
            int status = StatusElement.SUCCESS.enumValue();

            // On a name clash in the trash folder, retry with a numbered suffix
            for (int retry = 0; retry < baseSubjectNumber; ++retry) {
                JobDeleteFolder job = new JobDeleteFolder(mContext, this, mAccount, mailbox, trashMailbox, newName, mDomainFactory);

                status = job.run(mAccount, getAuth(true));
                if (status == StatusElement.SUCCESS.enumValue()) {
                    getLogger().i("DeleteFolder has finished. status = %d", status);

                    return 1;
                }

                if (status == StatusElement.ALREADY_EXIST.enumValue()) {
                    newName = new StringBuilder(subject).append('_').append(retry).toString();
                    getLogger().i("[ALREADY_EXIST] DeleteFolder has failed. status = %d, [serverId:%s]",
                            status, mailbox.getServerId());
                } else {
                    // Any error other than a name clash ends the retries at once, with the same 1
                    // to 12 pass-through and -3 fallback as the other methods.
                    getLogger().i("DeleteFolder has failed. status = %d", status);
                    switch (status) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            return status;
                    }
                    return -3;
                }
            }

            // After the loop the status is always ALREADY_EXIST, since every other outcome returns
            // inside it; 2 tells the caller that all ten names clashed.
            if (status == StatusElement.ALREADY_EXIST.enumValue()) {
                return 2;
            }

        } catch (Exception e) {
            e.printStackTrace();
            getLogger().wtf(e, "Exception :\n");
            return -1;
        }

        return -3;
    }

    /**
     * Resolves a mailbox from a URI-shaped server id by parsing its last path segment as the
     * mailbox key: for "a/b/42" it looks up key 42. It returns null for an empty id, an empty last
     * segment, or a segment that is not a long (the parse error is printed and -1 is kept). It
     * also returns null for a segment that is literally -1.
     */
    public static MailboxEntity getSourceMailbox(MailboxRepository mailboxRepository, String serverId) {
        if (TextUtils.isEmpty(serverId)) {
            return null;
        }

        Uri mailboxUri = Uri.parse(serverId);
        String mailboxKeyAsString = mailboxUri.getLastPathSegment();
        if (TextUtils.isEmpty(mailboxKeyAsString)) {
            return null;
        }

        long mailboxKey = -1;
        try {
            mailboxKey = Long.parseLong(mailboxKeyAsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mailboxKey == -1) {
            return null;
        }

        return mailboxRepository.getMailbox(mailboxKey);
    }

    /**
     * Builds a tagged logger on each call, marking lines with the class name and this operation's
     * account id.
     */
    private LogTimber.Tree getLogger() {
        return LogTimber.tag("EasFolderManage", mAccountId);
    }
}
