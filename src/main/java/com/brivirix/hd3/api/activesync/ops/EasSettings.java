/*
 * Runs ActiveSync Settings sub-commands for device information, user information, out-of-office,
 * device password and rights management. Each public method builds a sub-command object and wraps
 * it in a Settings whose command type comes from Method. After execute it reads the status code
 * and logs it with a description when CommonStatusCodes marks it global. It then converts the code
 * through convertErrorCode, which can also write nx_error_code into a bundle. Results come back as
 * an int, a Bundle carrying both codes, a Pair, or a RightsManagementResult.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.ops.settings.Settings;
import com.brivirix.hd3.api.activesync.ops.settings.SettingsDeviceInformation;
import com.brivirix.hd3.api.activesync.ops.settings.SettingsDevicePassword;
import com.brivirix.hd3.api.activesync.ops.settings.SettingsOof;
import com.brivirix.hd3.api.activesync.ops.settings.SettingsRightsManagementInformation;
import com.brivirix.hd3.api.activesync.ops.settings.SettingsUserInformation;
import com.brivirix.hd3.api.base.ops.SettingOperation;
import com.brivirix.hd3.api.base.protocol.namespace.CommonStatusCodes;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.OOFContentEntity;
import com.brivirix.hd3.domain.entity.consts.GeneralKey;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.RightsManagementResult;

import kotlin.Pair;

public class EasSettings extends EasOperation implements SettingOperation {
    private static final String TAG = EasSettings.class.getName();

    private final Context mContext;

    /**
     * This form passes an explicit HostAuthEntity to the base constructor; the other form passes
     * only the account.
     */
    public EasSettings(final Context context, final AccountEntity account, final HostAuthEntity auth, CommandAlarm commandAlarm,
                       final DomainFactory factory) {
        super(account, auth, commandAlarm, factory);

        mContext = context;
    }

    public EasSettings(final Context context, final AccountEntity account, CommandAlarm commandAlarm,
                       final DomainFactory factory) {
        super(account, commandAlarm, factory);

        mContext = context;
    }

    /**
     * Returns the converted code; for example, a raw status of 1 becomes -1. The SMS flag is only
     * passed to the sub-command.
     */
    public int doDeviceInformation(Method method, boolean sSettingsDeviceSMS) {
        SettingsDeviceInformation deviceInfo = new SettingsDeviceInformation(mContext, this, sSettingsDeviceSMS);

        Settings<Bundle> setting = new Settings<Bundle>(deviceInfo);
        setting.setCommandType(method.toCommandType());
        Bundle b = setting.execute();

        // The raw status comes from the STATUS_CODE key. A missing key reads as 0, which
        // convertErrorCode also maps to 0.
        int err = b.getInt(GeneralKey.STATUS_CODE.toString());

        String errDetails = CommonStatusCodes.isGlobalError(err)
                ? CommonStatusCodes.getDescription(err)
                : "";

        LogTimber.tag(TAG).i("doDeviceInformation() returns %d [%s]", err, errDetails);

        return convertErrorCode(null, err);
    }

    @Override
    public Bundle doUserInformation(Method method, String data) {
        SettingsUserInformation deviceInfo = new SettingsUserInformation(mContext, this, data);

        Settings<Bundle> setting = new Settings<Bundle>(deviceInfo);
        setting.setCommandType(method.toCommandType());
        Bundle b = setting.execute();
        // A fresh bundle holds the result, so keys in the sub-command's bundle other than those
        // copied below are not exposed.
        Bundle r = new Bundle();

        int err = b.getInt(GeneralKey.STATUS_CODE.toString());

        // set the return bundle information.
        if ((method == Method.GET) && (err == 1)) {
            r.putString("account_primary_email_address",
                    b.getString("account_primary_email_address"));
            r.putStringArray("account_additional_email_address",
                    b.getStringArray("account_additional_email_address"));
            r.putStringArray("account_connected_account",
                    b.getStringArray("account_connected_account"));
        }

        String errDetails = CommonStatusCodes.isGlobalError(err)
                ? CommonStatusCodes.getDescription(err)
                : "";

        LogTimber.tag(TAG).i("doUserInformation() returns %d [%s]", err, errDetails);

        int e = err;
        // do not convert the device management failure code.
        if (err != 65621) {
            e = convertErrorCode(r, err);
        }
        // STATUS_CODE in the result holds the converted value, so a raw 1 appears as -1, matching
        // nx_error_code.
        r.putInt(GeneralKey.STATUS_CODE.toString(), e);
        return r;
    }

    @Override
    public Pair<Integer, OOFContentEntity> doOOF(SettingOperation.Method method, OOFContentEntity info) {
        SettingsOof oof = new SettingsOof(mContext, this, info);

        Settings<Pair<Integer, OOFContentEntity>> setting = new Settings<Pair<Integer, OOFContentEntity>>(
                oof);
        setting.setCommandType(method.toCommandType());
        // First is the raw status. Second is the out-of-office content, returned exactly as
        // execute produced it.
        Pair<Integer, OOFContentEntity> b = setting.execute();

        int err = b.getFirst();
        String errDetails = CommonStatusCodes.isGlobalError(err)
                ? CommonStatusCodes.getDescription(err)
                : "";

        LogTimber.tag(TAG).i("doOOF() returns %d [%s]", err, errDetails);

        // r only receives nx_error_code; the caller gets the converted int in the Pair.
        Bundle r = new Bundle();
        return new Pair<>(convertErrorCode(r, err), b.getSecond());
    }

    @Override
    public int doDevicePassword(Method method, String password) {
        SettingsDevicePassword settingRecoveryPassword = new SettingsDevicePassword(mContext, this,
                password);

        Settings<Bundle> settingPassword = new Settings<Bundle>(
                settingRecoveryPassword);
        settingPassword.setCommandType(method.toCommandType());
        Bundle b = settingPassword.execute();
        int err = b.getInt(GeneralKey.STATUS_CODE.toString());
        String errDetails = CommonStatusCodes.isGlobalError(err)
                ? CommonStatusCodes.getDescription(err)
                : "";

        LogTimber.tag(TAG).i("doDevicePassword() returns %d [%s]", err, errDetails);

        return convertErrorCode(null, err);
    }

    @Override
    public RightsManagementResult doRightsManagement(Method method, boolean extractData) {
        SettingsRightsManagementInformation rmi = new SettingsRightsManagementInformation(mContext,
                this, extractData);

        Settings<Bundle> settingPassword = new Settings<Bundle>(rmi);
        settingPassword.setCommandType(method.toCommandType());
        Bundle result = settingPassword.execute();
        // Read after execute, so it holds whatever the sub-command filled in during the request.
        RightsManagementResult exrm = rmi.getRightsManagementResult();

        int err = result.getInt(GeneralKey.STATUS_CODE.toString());
        String errDetails = CommonStatusCodes.isGlobalError(err)
                ? CommonStatusCodes.getDescription(err)
                : "";

        LogTimber.tag(TAG).i("doRightsManagement() returns %d [%s]", err, errDetails);

        // set the return bundle information.
        convertErrorCode(result, err);

        // The caller receives only this object. The converted code goes into the local result
        // bundle, which is not returned.
        return exrm;
    }

    /**
     * Maps raw Settings statuses to result codes: 1 to -1, 2 to 59, 3 to 14, 4 to 60, 5 to 61, 6
     * to 62, 7 to 63, 168 to 64, 172 to 65. Every other value maps to 0. For example, a status of
     * 5 returns 61 and, with a bundle, stores nx_error_code 61.
     */
    private int convertErrorCode(final Bundle bundle, final int resultCode) {
        int err;

        switch (resultCode) {
            case 1:
                err = -1;
                break;
            case 2:
                err = 59;
                break;
            case 3:
                err = 14;
                break;
            case 4:
                err = 60;
                break;
            case 5:
                err = 61;
                break;
            case 6:
                err = 62;
                break;
            case 7:
                err = 63;
                break;
            case 168:
                err = 64;
                break;
            case 172:
                err = 65;
                break;
            default:
                err = 0;
                break;
        }

        // Callers that need only the int pass null.
        if (bundle != null) {
            bundle.putInt("nx_error_code", err);
        }

        return err;
    }

}
