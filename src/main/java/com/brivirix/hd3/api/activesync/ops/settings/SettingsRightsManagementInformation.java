/*
 * Fetches rights-management information by running a JobRightsManagement job through the shared
 * EasOperation. The parsed result is kept for getRightsManagementResult, and its error field goes
 * into the returned Bundle as the status code. Set is refused.
 */
package com.brivirix.hd3.api.activesync.ops.settings;

import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobRightsManagement;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.api.base.ops.SettingOperation.CommandType;
import com.brivirix.hd3.domain.entity.consts.GeneralKey;
import com.brivirix.hd3.domain.model.RightsManagementResult;

public class SettingsRightsManagementInformation implements SettingsImpl<Bundle> {
	private static final String TAG = SettingsRightsManagementInformation.class.getSimpleName();
	private EasOperation mOps;
	private CommandType mCmdType;
	private Context mContext;
	private Bundle mResult;
	private boolean mExtractData;
	private RightsManagementResult mRMResult;

	public SettingsRightsManagementInformation(Context context, EasOperation ops,
											   boolean isExtractData) {
		mResult = new Bundle();
		mContext = context;
		mOps = ops;
		mExtractData = isExtractData;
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
		// The status starts at 65632 and keeps that value when the job yields no information or
		// throws, so the Bundle always carries a code.
		int result = 65632;
		if (mCmdType == CommandType.Set) {
			// Set is not supported by this setting
			mResult.putInt(GeneralKey.STATUS_CODE.toString(), 65632);
			return mResult;
		}

		JobRightsManagement job = new JobRightsManagement(mContext, mOps, mExtractData,
				mOps.getDomainFactory());
		try {
			// The value returned by run is ignored; the status comes only from the error field of
			// the fetched information.
			job.run(mOps.getAccount(), mOps.getAuth(true));
			mRMResult = job.getRightsManagementInformation();
			if (mRMResult != null) {
				result = job.getRightsManagementInformation().error;
			}
		} catch (EasCommonException e) {
			// An EasCommonException is only printed, and mRMResult keeps its previous value, which
			// is null on a first call.
			e.printStackTrace();
		}

		mResult.putInt(GeneralKey.STATUS_CODE.toString(), result);
		return mResult;
	}

	/**
	 * Returns the information kept by the last execute, or null if none was obtained.
	 */
	public RightsManagementResult getRightsManagementResult() {
		return mRMResult;
	}

}
