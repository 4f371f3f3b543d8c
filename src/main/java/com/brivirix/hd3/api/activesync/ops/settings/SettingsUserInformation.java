/*
 * Asks the server for the account's user information with a JobUserInformation job. It returns a
 * Bundle holding the primary SMTP address, the additional addresses, the connected accounts and a
 * status code. Set is refused. A supplied policy key is sent as the X-MS-PolicyKey property on
 * properties from getAuth(false); without a key, getAuth(true) is used.
 */
package com.brivirix.hd3.api.activesync.ops.settings;

import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.job.JobUserInformation;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.api.base.exception.ProvisionException;
import com.brivirix.hd3.api.base.ops.SettingOperation.CommandType;
import com.brivirix.hd3.domain.entity.consts.GeneralKey;

import java.util.Properties;

public class SettingsUserInformation implements SettingsImpl<Bundle> {

	private final static String TAG = SettingsUserInformation.class.getName();
	private EasOperation mOps;
	private CommandType mCmdType;
	private Context mContext;
	private String mPolicyKey;
	private Bundle mResult;

	public SettingsUserInformation(Context context, EasOperation ops, String policyKey) {
		mResult = new Bundle();
		mContext = context;
		mOps = ops;
		mPolicyKey = policyKey;
	}

	@Override
	public boolean setCommandType(CommandType cmd) {
		if (cmd == CommandType.Set) {
			return false;
		}
		mCmdType = cmd;
		return true;
	}

	@Override
	public CommandType getCommandType() {
		return mCmdType;
	}

	@Override
	public Bundle execute() {
		int result = 0;
		if (mCmdType == CommandType.Set) {
			// Set is not supported by this setting
			mResult.putInt(GeneralKey.STATUS_CODE.toString(), 65632);
			return mResult;
		}
		JobUserInformation job = new JobUserInformation(mContext, mOps, mOps.getDomainFactory());
		try {
			Properties auth = mPolicyKey == null ? mOps.getAuth(true) : mOps.getAuth(false);
			if (mPolicyKey != null) {
				auth.setProperty("X-MS-PolicyKey", mPolicyKey);
			}
			result = job.run(mOps.getAccount(), auth);
			// The addresses are read and stored whatever status run returned.
			String account_email_address = job.getPrimarySMTPAddress();
			String[] additional_email_address = job.getAdditionalEmailAddress();
			String[] connected_accounts = job.getConnectedAccount();

			mResult.putString("account_primary_email_address",
					account_email_address);

			mResult.putStringArray("account_additional_email_address",
					additional_email_address);

			mResult.putStringArray("account_connected_account",
					connected_accounts);

		} catch (EasCommonException ec) {
            // One specific chain is mapped directly: an EasCommonException caused by a
            // ProvisionException, which is itself caused by a PolicyException with error code 140,
            // yields status 65621. For example, code 141, or a PolicyException that is not wrapped
            // in a ProvisionException, falls through to handleException.
            Throwable cause = ec.getCause();
            boolean isHandled = false;

            if (cause instanceof ProvisionException) {
                Throwable innerCause = cause.getCause();
                if (innerCause instanceof PolicyException) {
                    int policyErrorCode = ((PolicyException) innerCause).getErrorCode();
				    if (policyErrorCode == 140) {
						isHandled = true;
				        result = 65621;
				    }
                }
            }

			// When getAuth or run throws, the address entries are never written, so the Bundle
			// then holds only the status code.
			if (!isHandled) {
				result = EasCommonException.handleException(mContext, TAG, ec);
			}
		}

		mResult.putInt(GeneralKey.STATUS_CODE.toString(), result);
		return mResult;
	}

}
