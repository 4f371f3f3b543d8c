package com.brivirix.hd3.api.base.ops;

import android.os.Bundle;

import com.brivirix.hd3.domain.entity.OOFContentEntity;
import com.brivirix.hd3.domain.model.RightsManagementResult;

import kotlin.Pair;

/**
 * The account settings kept on the server (Settings command): user information, out of office,
 * device password and rights management templates, each read (GET) or written (SET).
 */
public interface SettingOperation {

    /** Whether a Settings request reads (Get) or writes (Set) a setting. */
    enum CommandType {
        Get,
        Set
    }

    /** What the caller asks of a setting. */
    enum Method {
        GET,
        SET;

        /** The Settings command type of this method. */
        public CommandType toCommandType() {
            // Every Method maps to a CommandType; a Method constant added later would map to Set
            // here unless this line changes.
            return this == GET ? CommandType.Get : CommandType.Set;
        }
    }

    /**
     * Reads the user information (only GET). The bundle holds the status under
     * GeneralKey.STATUS_CODE and, on success, the user's addresses and connected accounts.
     *
     * @param data the X-MS-PolicyKey to send, null for the account's own
     */
    Bundle doUserInformation(Method method, String data);

    /** Reads or writes the out of office settings: the status and, for GET, what was read. */
    Pair<Integer, OOFContentEntity> doOOF(Method method, OOFContentEntity info);

    /** Writes the device password recovery password (only SET); returns the status. */
    int doDevicePassword(Method method, String password);

    /** Reads the rights management templates (only GET). */
    RightsManagementResult doRightsManagement(Method method, boolean extractData);
}
