/*
 * Minimal EasOperation subclass whose constructor only forwards the account, command alarm and
 * factory to the superclass, adding no behavior of its own.
 */
package com.brivirix.hd3.api.activesync.ops.settings;

import android.content.Context;

import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;

public class EasDummyOps extends EasOperation {


	public EasDummyOps(Context context, AccountEntity account, CommandAlarm commandAlarm,
                       DomainFactory factory) {
		super(account, commandAlarm, factory);
	}

}
