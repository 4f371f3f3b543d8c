/*
 * Maps the numeric status codes shared by all commands to their names, filling the map once when
 * the class loads. isGlobalError asks whether a code is in the map, and getDescription gives its
 * name.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.HashMap;
import java.util.Map;

/**
 * The status codes that every ActiveSync command may answer with (MS-ASCMD, common status codes).
 */
public final class CommonStatusCodes {

    /**
     * Written only in the static block below. Keys run from 101 to 156 and from 160 to 177, so 157
     * to 159 and anything outside those ranges have no entry.
     */
    private static final Map<Integer, String> DESCRIPTIONS = new HashMap<>();

    static {
        // A name's position sets its code: index 0, InvalidContent, is 101, and index 9,
        // ServerError, is 110. Inserting or removing a name therefore shifts every later code.
        String[] names = {
                "InvalidContent", "InvalidWBXML", "InvalidXML", "InvalidDateTime",
                "InvalidCombinationOfIDs", "InvalidIDs", "InvalidMIME", "DeviceIdMissingOrInvalid",
                "DeviceTypeMissingOrInvalid", "ServerError", "ServerErrorRetryLater",
                "ActiveDirectoryAccessDenied", "MailboxQuotaExceeded", "MailboxServerOffline",
                "SendQuotaExceeded", "MessageRecipientUnresolved", "MessageReplyNotAllowed",
                "MessagePreviouslySent", "MessageHasNoRecipient", "MailSubmissionFailed",
                "MessageReplyFailed", "AttachmentIsTooLarge", "UserHasNoMailbox",
                "UserCannotBeAnonymous", "UserPrincipalCouldNotBeFound", "UserDisabledForSync",
                "UserOnNewMailboxCannotSync", "UserOnLegacyMailboxCannotSync",
                "DeviceIsBlockedForThisUser", "AccessDenied", "AccountDisabled",
                "SyncStateNotFound", "SyncStateLocked", "SyncStateCorrupt",
                "SyncStateAlreadyExists", "SyncStateVersionInvalid", "CommandNotSupported",
                "VersionNotSupported", "DeviceNotFullyProvisionable", "RemoteWipeRequested",
                "LegacyDeviceOnStrictPolicy", "DeviceNotProvisioned", "PolicyRefresh",
                "InvalidPolicyKey", "ExternallyManagedDevicesNotAllowed", "NoRecurrenceInCalendar",
                "UnexpectedItemClass", "RemoteServerHasNoSSL", "InvalidStoredRequest",
                "ItemNotFound", "TooManyFolders", "NoFoldersFound", "ItemsLostAfterMove",
                "FailureInMoveOperation", "MoveCommandDisallowedForNonPersistentMoveAction",
                "MoveCommandInvalidDestinationFolder", // 156
        };
        for (int i = 0; i < names.length; i++) {
            DESCRIPTIONS.put(101 + i, names[i]);
        }
        // A second run is needed because the codes restart at 160 after a gap; index 0 is 160 and
        // the last, index 17, is 177.
        String[] names160 = {
                "AvailabilityTooManyRecipients", "AvailabilityDLLimitReached",
                "AvailabilityTransientFailure", "AvailabilityFailure",
                "BodyPartPreferenceTypeNotSupported", "DeviceInformationRequired",
                "InvalidAccountId", "AccountSendDisabled", "IRM_FeatureDisabled",
                "IRM_TransientError", "IRM_PermanentError", "IRM_InvalidTemplateID",
                "IRM_OperationNotPermitted", "NoPicture", "PictureTooLarge", "PictureLimitReached",
                "BodyPart_ConversationTooLarge", "MaximumDevicesReached", // 177
        };
        for (int i = 0; i < names160.length; i++) {
            DESCRIPTIONS.put(160 + i, names160[i]);
        }
    }

    private CommonStatusCodes() {
    }

    /**
     * True for any code with a name, for instance 110; false for 157, for 1 and for any negative
     * value.
     */
    public static boolean isGlobalError(int status) {
        return DESCRIPTIONS.get(status) != null;
    }

    /**
     * The name, such as "ServerError" for 110, or null when the code has none.
     */
    public static String getDescription(int status) {
        return DESCRIPTIONS.get(status);
    }
}
