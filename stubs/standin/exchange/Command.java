// Part of the stand-in Exchange ActiveSync server (see StandInServer): not the real product.
package standin.exchange;

/**
 * What the server does for one ActiveSync command, on its mailbox.
 */
interface Command {
    Reply handle(EasCall call, Mailbox mailbox) throws Exception;
}
