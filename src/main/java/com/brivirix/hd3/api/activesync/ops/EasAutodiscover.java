/*
 * Runs autodiscovery for the server type named in params. It picks one finder for that type,
 * registers it with an empty base finder and calls searchAll. It then maps the result's error
 * code, turning 0 into -1 and any other value into 11.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.ops.autodiscover.EasAccountFinder;
import com.brivirix.hd3.api.activesync.ops.autodiscover.EasExchangeAccountFinder;
import com.brivirix.hd3.api.activesync.ops.autodiscover.EasGoogleAccountFinder;
import com.brivirix.hd3.api.activesync.ops.autodiscover.EasOffice365AccountFinder;
import com.brivirix.hd3.api.activesync.ops.autodiscover.EasOutlookAccountFinder;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.AutoDiscoverItemResult;
import com.brivirix.hd3.domain.model.IAutodiscoverMethod;

public class EasAutodiscover extends EasOperation {
    private static final String TAG = "ReWorkAutodiscover";
    private final IAutodiscoverMethod params;
    private final Context mContext;

    public EasAutodiscover(Context context, CommandAlarm alarm, IAutodiscoverMethod params,
            DomainFactory domainFactory) {

        // No host auth is passed; the cast picks the HostAuthEntity constructor overload.
        super((HostAuthEntity) null, alarm, domainFactory);

        this.params = params;
        mContext = context;
    }

    public AutoDiscoverItemResult doAutodiscover() {
        // This finder's own search returns null; it only serves as the holder that the chosen
        // finder is registered with before searchAll.
        EasAccountFinder accFinder = new EasAccountFinder() {
            @Override
            public AutoDiscoverItemResult search() {
                return null;
            }
        };

        int targetServer = params.getServerType();

        EasExchangeAccountFinder exchange = null;
        EasOffice365AccountFinder office365 = null;
        EasOutlookAccountFinder outlook = null;
        EasGoogleAccountFinder google = null;

        // server type codes
        switch (targetServer) {
            // Types 0 and 1 both use the Exchange finder, 2 uses Outlook and 4 uses Google. Any
            // other value only logs a warning, so nothing is registered.
            case 0:
                exchange = new EasExchangeAccountFinder(mContext, this, params);
                break;
            case 1:
                exchange = new EasExchangeAccountFinder(mContext, this, params);
                break;
            case 2:
                outlook = new EasOutlookAccountFinder(mContext, this, params, mDomainFactory);
                break;
            case 4:
                google = new EasGoogleAccountFinder(mContext, this, params, mDomainFactory);
                break;
            default:
                LogTimber.tag(TAG).w("unsupported autodiscover param: %s", targetServer);
                break;
        }

        if (exchange != null) {
            accFinder.register(exchange);
        }

        if (office365 != null) {
            accFinder.register(office365);
        }

        if (outlook != null) {
            accFinder.register(outlook);
        }

        if (google != null) {
            accFinder.register(google);
        }

        // The result is used without a null check, so searchAll must return one even when no
        // finder was registered.
        AutoDiscoverItemResult result = accFinder.searchAll();

        // A 0 from the search becomes -1, and every other code collapses to 11.
        switch (result.getErrorCode()) {
            case 0:
                result.setErrorCode(-1);
                break;
            default:
                result.setErrorCode(11);
        }

        return result;
    }
}
