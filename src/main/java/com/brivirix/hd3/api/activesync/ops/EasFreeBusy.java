/*
 * Asks the ActiveSync server for free/busy data for the strings in current over a date range. It
 * runs a single JobGetFreeBusy and returns whatever result that job holds.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobGetFreeBusy;
import com.brivirix.hd3.api.base.ops.FreeBusyOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.FreeBusyResult;

public class EasFreeBusy extends EasOperation implements FreeBusyOperation {

    private final Context mContext;

    public EasFreeBusy(Context context, AccountEntity account, CommandAlarm alarm, DomainFactory factory) {
        super(account, alarm, factory);
        mContext = context;
    }

    @Override
    public FreeBusyResult queryFreeBusy(String[] current, String startDate, String endDate) {
        FreeBusyResult result = null;
        JobGetFreeBusy job = new JobGetFreeBusy(mContext, this, current, startDate, endDate, mDomainFactory);
        try {
            // An EasCommonException is only logged, under the ResolveRecipient tag, and the result
            // is still read from the job afterwards. The caller therefore gets whatever the job
            // stored by then. Other exceptions propagate.
            job.run(mAccount, getAuth(true));
        } catch (EasCommonException e) {
            LogTimber.tag("ResolveRecipient").wtf(e, "failed to freeBusy query.\n");
        }
        result = job.getResult();
        return result;
    }
}
