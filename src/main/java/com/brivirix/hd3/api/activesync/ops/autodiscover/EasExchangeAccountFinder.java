/*
 * Runs one autodiscover job built from the given operation and parameters and turns its
 * AutoDiscoverItem into an AutoDiscoverItemResult. The result keeps the item's error code and
 * copies the display name, redirect login address and host auth only when they are present.
 */
package com.brivirix.hd3.api.activesync.ops.autodiscover;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.job.JobAutodiscover;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.domain.model.AutoDiscoverItem;
import com.brivirix.hd3.domain.model.AutoDiscoverItemResult;
import com.brivirix.hd3.domain.model.IAutodiscoverMethod;

public class EasExchangeAccountFinder extends EasAccountFinder {
    private EasOperation mOps;
    private final IAutodiscoverMethod mParams;
    private final Context mContext;

    public EasExchangeAccountFinder(Context context, EasOperation ops, IAutodiscoverMethod params) {
        mOps = ops;
        mParams = params;
        mContext = context;
    }

    @Override
    public AutoDiscoverItemResult search() {
        String name = mParams.getServerTypeName();
        LogTimber.tag(TAG).i("Try to find [%s] account...", name);
        JobAutodiscover job = null;

        // If the job constructor rejects its arguments with IllegalArgumentException, the search
        // stops before the job runs and reports code 131073.
        try {
            job = new JobAutodiscover(mContext, mOps, mParams, true, mOps.getDomainFactory());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return new AutoDiscoverItemResult(131073);
        }

        AutoDiscoverItem item = job.run();
        AutoDiscoverItemResult result = new AutoDiscoverItemResult(item.getErrorCode());
        // Empty or null strings and a null host auth are skipped, so the result keeps whatever its
        // constructor set for those fields.
        if (!TextUtils.isEmpty(item.getDisplayName())) {
            result.setDisplayName(item.getDisplayName());
        }
        if (!TextUtils.isEmpty(item.getRedirectLoginEmailAddress())) {
            result.setRedirectLogin(item.getRedirectLoginEmailAddress());
        }

        if (item.getHostAuth() != null) {
            result.setHostAuth(item.getHostAuth());
        }

        // Success is error code 0, the same test EasAccountFinder.searchAll uses to stop trying
        // further finders.
        if (result.getErrorCode() == 0) {
            LogTimber.tag(TAG).i("[%s] account found", name);
        } else {
            LogTimber.tag(TAG).i("[%s] account NOT found", name);
        }

        LogTimber.tag(TAG).i("Try to find [%s] account... done", name);

        return result;
    }
}
