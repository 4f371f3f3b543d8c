package com.brivirix.hd3.domain.status;

/**
 * Classes of the common status codes that any ActiveSync command may answer with.
 */
public final class EasGlobalError {

    private EasGlobalError() {
    }

    /** 139 to 145: the device has to provision (again) before the server answers. */
    public static boolean isProvisionError(int status) {
        // Inclusive range, seven codes.
        return status >= 139 && status <= 145;
    }

    /** 113: the mailbox is full. */
    public static boolean isMailBoxQuotaError(int status) {
        return status == 113;
    }

    /** 123: the user has no mailbox on this server. */
    public static boolean isUserHasNoMailbox(int status) {
        return status == 123;
    }

    /**
     * The user or the device may not sync: disabled for sync (126), on a mailbox that can't sync
     * (127, 128), blocked device (129), access denied (130), account disabled (131), or too many
     * devices (177).
     */
    public static boolean isDeniedAccess(int status) {
        // 126 to 131 inclusive, plus 177.
        return (status >= 126 && status <= 131) || isDeniedAccessMaximumDevices(status);
    }

    /** 177: the user has reached the maximum number of devices. */
    public static boolean isDeniedAccessMaximumDevices(int status) {
        return status == 177;
    }

    /** The server asks to try again later: 111 (server error, retry later), 114 (mailbox offline). */
    public static boolean isTransientError(int status) {
        // Every other code counts as not transient.
        return status == 111 || status == 114;
    }
}
