/*
 * Sends the device-information setting to the server by running a JobDeviceSettings job with the
 * account and authentication of the shared EasOperation. The job's status is reported under the
 * status-code key of the returned Bundle. Callers set the command type before calling execute. Get
 * is refused, and a failure in the job becomes a status code instead of being thrown.
 */
package com.brivirix.hd3.api.activesync.ops.settings;

import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobDeviceSettings;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.api.base.ops.SettingOperation.CommandType;
import com.brivirix.hd3.domain.entity.consts.GeneralKey;

public class SettingsDeviceInformation implements SettingsImpl<Bundle> {
	private static final String TAG = SettingsDeviceInformation.class.getSimpleName();
	private EasOperation mOps;
	private CommandType mCmdType;
	private Context mContext;
	private Bundle mResult;
	private boolean mSyncSMS;

	public SettingsDeviceInformation(Context context, EasOperation ops, boolean isSyncSMS) {
		mResult = new Bundle();
		mContext = context;
		mOps = ops;
		mSyncSMS = isSyncSMS;
	}

	@Override
	public boolean setCommandType(CommandType cmd) {
		// Get is refused and leaves any earlier command type in place; the caller learns this only
		// from the false return.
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

		// The job is built inside the try, so any exception, including one from its constructor or
		// from getAuth, is mapped to a status code by handleException.
		try {
			JobDeviceSettings job = new JobDeviceSettings(mContext, mOps, mSyncSMS,
					mOps.getDomainFactory());
			result = job.run(mOps.getAccount(), mOps.getAuth(true));

		} catch (Exception ec) {
			result = EasCommonException.handleException(mContext, TAG, ec);
		}

		mResult.putInt(GeneralKey.STATUS_CODE.toString(), result);
		return mResult;
	}

}
