/*
 * Contract for one setting: pick a command type, then execute for a typed result.
 */
package com.brivirix.hd3.api.activesync.ops.settings;

import com.brivirix.hd3.api.base.ops.SettingOperation.CommandType;

public interface SettingsImpl<T> {

	boolean setCommandType(CommandType cmd);

	CommandType getCommandType();

	T execute();

}
