/*
 * Thin wrapper that forwards command-type selection and execution to the SettingsImpl it was built
 * with, so callers handle every setting kind through one type.
 */
package com.brivirix.hd3.api.activesync.ops.settings;

import com.brivirix.hd3.api.base.ops.SettingOperation.CommandType;

public class Settings<T> {
	private SettingsImpl<T> mSettings;

	public Settings(SettingsImpl<T> settings) {
		mSettings = settings;
	}

	public boolean setCommandType(CommandType cmd) {
		return mSettings.setCommandType(cmd);
	}

	public CommandType getCommandType() {
		return mSettings.getCommandType();
	}

	public T execute() {
		return mSettings.execute();
	}
}
