/*
 * Pushes a device password to the server through a JobDevicePassword job built from the shared
 * EasOperation. The job's status goes under the status-code key of the returned Bundle. Get is
 * refused both in setCommandType and again in execute. Exceptions from the job's run are converted
 * to a status code.
 */
package com.brivirix.hd3.api.activesync.ops.settings;

import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobDevicePassword;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.api.base.ops.SettingOperation.CommandType;
import com.brivirix.hd3.domain.entity.consts.GeneralKey;

public class SettingsDevicePassword implements SettingsImpl<Bundle> {
	private final static String TAG = SettingsDevicePassword.class.getName();
	private EasOperation mOps;
	private CommandType mCmdType;
	private Context mContext;
	private String mPassword;
	private Bundle mResult;

	public SettingsDevicePassword(Context context, EasOperation ops, String password) {
		mResult = new Bundle();
		mContext = context;
		mOps = ops;
		mPassword = password;
	}

	@Override
	public boolean setCommandType(CommandType cmd) {
		if (cmd == CommandType.Get) {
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
		int result;
		if (mCmdType == CommandType.Get) {
			// Get is not supported by this setting
			mResult.putInt(GeneralKey.STATUS_CODE.toString(), 65632);
			return mResult;
		}
		// The job is constructed outside the try, so an exception from its constructor reaches the
		// caller instead of becoming a status code.
		JobDevicePassword job = new JobDevicePassword(mContext, mOps, mPassword,
				mOps.getDomainFactory());
		try {
			result = job.run(mOps.getAccount(), mOps.getAuth(true));
		} catch (Exception ec) {
			result = EasCommonException.handleException(mContext, TAG, ec);
		}

		mResult.putInt(GeneralKey.STATUS_CODE.toString(), result);
		return mResult;
	}

}
