package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.AccountEntity;

/**
 * Sending of the messages of an account's outbox (SendMail, SmartReply, SmartForward), and the
 * look-up of a message on the server.
 */
public interface SendMessageOperation {

    /**
     * The long id of a message of the account (which may be another than this operation's) on
     * the server, as a message search finds it: messageId is its conversation id, threadTopic its
     * conversation index, sender its thread topic (what Office 365 is searched by) and timeStamp
     * the time it was received. Null when none was found.
     */
    String findMessage(AccountEntity account, String messageId, String threadTopic, long timeStamp, String sender);

    /**
     * Sends the outbox messages whose delayed send time has come; with loop, again while more
     * come due meanwhile.
     */
    void performDelaySync(boolean loop);

    /**
     * Sends the messages of the outbox that are due. A message whose sending failed is left
     * alone unless canResetSemaphore is set, which clears its failure and sends it again.
     *
     * @return 0 when all were sent, else the status of the first failure
     */
    int performSync(boolean canResetSemaphore);

    /**
     * Sends the message now; with requestSync, the folder that gets the sent copy is synced
     * afterwards.
     *
     * @return 0 when it was sent, else a status code
     */
    int sendMail(long messageId, boolean requestSync);
}
