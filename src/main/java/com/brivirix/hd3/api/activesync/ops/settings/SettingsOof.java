/*
 * Reads or writes the Out-of-Office settings, choosing by command type between a JobGetOof and a
 * JobSetOof job run with the shared EasOperation's account and authentication. execute returns a
 * pair of status code and content. Get fills the content from the job's fields when the status is
 * 1. Set, and any EasCommonException, give a null content. Unlike the other settings, both command
 * types are accepted.
 */
package com.brivirix.hd3.api.activesync.ops.settings;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobGetOof;
import com.brivirix.hd3.api.activesync.job.JobSetOof;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.api.base.ops.SettingOperation.CommandType;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.BodyTypeElement;
import com.brivirix.hd3.domain.entity.OOFContentEntity;
import com.brivirix.hd3.domain.model.OOFContent;

import kotlin.Pair;

public class SettingsOof implements SettingsImpl<Pair<Integer, OOFContentEntity>> {

	private static final String TAG = SettingsOof.class.getSimpleName();
	private EasOperation mOps;
	private CommandType mCmdType;
	private Context mContext;
	private OOFContentEntity mOofSet;
	private int mBodyType;

	public SettingsOof(Context context, EasOperation ops, OOFContentEntity oofSet) {
		mContext = context;
		mOps = ops;
		// Without an entity, the requested body type defaults to 1, the same code used below for
		// non-HTML bodies; Set still needs a non-null entity, because setOOF reads every field
		// from it.
		mBodyType = oofSet != null ? oofSet.getInternalBodyType() : 1;
		mOofSet = oofSet;
	}

	@Override
	public boolean setCommandType(CommandType cmd) {
		mCmdType = cmd;
		return true;
	}

	@Override
	public CommandType getCommandType() {
		return mCmdType;
	}

	@Override
	public Pair<Integer, OOFContentEntity> execute() {
		Pair<Integer, OOFContentEntity> result;
		try {
			// A null command type, as when setCommandType was never called, takes the Set branch.
			if (mCmdType == CommandType.Get) {
				result = getOOF(mContext, mOps, mBodyType);
			} else {
				result = new Pair(setOOF(mContext, mOps, mOofSet), null);
			}
		} catch (EasCommonException ec) {
			// Only EasCommonException is caught here; other exceptions reach the caller.
			result = new Pair(EasCommonException.handleException(mContext, TAG, ec), null);
		}
		return result;
	}

	private Pair<Integer, OOFContentEntity> getOOF(Context context, EasOperation ops, int bodyType)
			throws EasCommonException {

		JobGetOof job = new JobGetOof(context, ops, bodyType, ops.getDomainFactory());
		int result = job.run(ops.getAccount(), ops.getAuth(true));

		OOFContent data = null;

		// The content is built only for status 1; any other status leaves the pair's content null.
		if (result == 1) {
			data = new OOFContent();

			data.setOofState(job.mOofState);
			data.setStartTime(job.mOofStartTime);
			data.setEndTime(job.mOofEndTime);

			data.setInternalEnabled(job.mAppliesToInternalEnabled ? 1 : 0);
			data.setInternalReplyMessage(job.mInternalReplyMessage);
			// Each reply body type becomes 2 when its string equals the HTML element value and 1
			// for any other text; the same rule applies to all three audiences.
			data.setInternalBodyType(job.mInternalReplyBodyType
					.equals(BodyTypeElement.HTML.value()) ? 2 : 1);

			data.setExternalEnabled(job.mAppliesToExternalKnownEnabled ? 1 : 0);
			data.setExternalReplyMessage(job.mExternalKnownReplyMessage);
			data.setExternalBodyType(job.mExternalKnownReplyBodyType
					.equals(BodyTypeElement.HTML.value()) ? 2 : 1);

			data.setExternalUnknownEnabled(job.mAppliesToExternalUnknownEnabled ? 1 : 0);
			data.setExternalUnknownReplyMessage(job.mExternalUnknownReplyMessage);
			data.setExternalUnknownBodyType(job.mExternalUnknownReplyBodyType
					.equals(BodyTypeElement.HTML.value()) ? 2 : 1);

		}

		return new Pair(result, data);
	}

	private int setOOF(Context context, EasOperation ops, OOFContentEntity data)
			throws EasCommonException {

		JobSetOof job = new JobSetOof(context, ops, data.getOofState(),
				data.getStartTime(), data.getEndTime(), data.getInternalEnabled(),
				data.getInternalReplyMessage(), data.getInternalBodyType(),
				data.getExternalEnabled(), data.getExternalReplyMessage(),
				data.getExternalBodyType(), data.getExternalUnknownEnabled(),
				data.getExternalUnknownReplyMessage(), data.getExternalUnknownBodyType(),
				ops.getDomainFactory());
		int result = job.run(ops.getAccount(), ops.getAuth(true));
		return result;
	}
}
