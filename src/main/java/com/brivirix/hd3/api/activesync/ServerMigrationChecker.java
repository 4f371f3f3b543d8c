/*
 * Flags an account for server migration when an ActiveSync failure or redirect calls for it, and
 * passes qualifying accounts to the compliance manager. executeIfNeed reads the data argument
 * according to the type code and sets a flag. Only when restriction support is on and the account
 * id is not -1 does it load the account from the repository and, for a compliance account, ask the
 * compliance manager to update its server. toValue maps a CAS error name to a number.
 */
package com.brivirix.hd3.api.activesync;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.status.EasGlobalError;
import com.brivirix.hd3.domain.status.NxHTTP;

public class ServerMigrationChecker {
    private static final String TAG = "SrvMigrateCheck";

    private final AccountRepository accountRepository;

    private final ComplianceManager complianceManager;

    public ServerMigrationChecker(AccountRepository accountRepository, ComplianceManager complianceManager) {
        this.accountRepository = accountRepository;
        this.complianceManager = complianceManager;
    }

    /**
     * type 0: CAS check error (data is the response string),
     * type 1: user has no mailbox (data is the status code),
     * type 2: server address changed (data is the new address).
     */
    public boolean executeIfNeed(final Context context, final int type, final long accountId, final Object data, int statusCode) {
        // Null data returns false before any type is examined, so nothing is logged and the
        // compliance manager is never called.
        if (data == null) {
            return false;
        }

        boolean needMigration = false;

        // Only types 0 and 2 fill this in; for type 1 it stays null and is passed as null to the
        // logs and to the compliance manager.
        String serverInfo = null;

        try {
            // A data object of the wrong class fails its cast before the flag is set; the
            // exception is caught below and the call returns false.
            switch (type) {
                case 0: {
                    serverInfo = (String) data;
                    // Both conditions are needed: a 404 without a matching body, or a matching
                    // body with another status, does not trigger migration. statusCode is
                    // consulted only for type 0.
                    if (statusCode == 404 && NxHTTP.isNoneAccount(serverInfo)) {
                        needMigration = true;
                        LogTimber.tag(TAG, accountId).i("None user account ! (CAS Error)");
                    }
                    break;
                }
                case 1: {
                    // Here data must be an Integer; the cast unboxes it.
                    int casError = (int) data;
                    if (EasGlobalError.isUserHasNoMailbox(casError)) {
                        needMigration = true;
                        LogTimber.tag(TAG, accountId).i("None user account ! (%d)", casError);
                    }
                    break;
                }
                case 2: {
                    serverInfo = (String) data;
                    // Any non-empty string counts as a changed address; it is not compared with
                    // the account's current server.
                    if (!TextUtils.isEmpty(serverInfo)) {
                        needMigration = true;
                        LogTimber.tag(TAG, accountId).i("Server address changed ! (%s)", serverInfo);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        // 기업판 기능 사용 설정이 안되어 있으면,
        // 서버 마이그래이션을 활성화 하지 않는다.
        if (needMigration && complianceManager.getSupportRestriction() && accountId != -1) {
            AccountEntity account = accountRepository.getAccount(accountId);
            if (account == null) {
                LogTimber.tag(TAG, accountId).i("Account not found ! (%s)", serverInfo);
                // needMigration is true at this point, so a missing account still reports that
                // migration is needed.
                return needMigration;
            }
            if (account.isCompliance()) {
                // The type code and serverInfo pass through unchanged; the boolean result only
                // reaches the log, not the return value.
                boolean updated = complianceManager.updateModernAuthenticationEnforcedServerIfNeed(account, type, serverInfo);
                LogTimber.tag(TAG, accountId).i("Migration Server : %b, type :%d, value:%s", updated, type, serverInfo);
            }
        }

        return needMigration;
    }


    /**
     * Returns 1 only for "UserHasNoMailbox" in any letter case; "UserNotFound", null and every
     * other string give 0.
     */
    public static int toValue(String casErrorCodeStr) {
        if ("UserNotFound".equalsIgnoreCase(casErrorCodeStr)) {
            return 0;
        } else if ("UserHasNoMailbox".equalsIgnoreCase(casErrorCodeStr)) {
            return 1;
        } else {
            return 0;
        }
    }
}
