/*
 * Requests rights-management template information from the server with a Settings command and
 * keeps the parsed reply for callers. makeupEASCommand nests a Get inside
 * RightsManagementInformation inside Settings. handleResponse checks that the reply has a top
 * element and a status, and only on SUCCESS turns it into a RightsManagementResult stored in
 * mRMResult. getRightsManagementInformation then returns that result. Template id, name and
 * description are copied only when extraction was enabled at construction.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSettings;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSettings;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSettings;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementTemplateElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.GetElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.RightsManagementInformationElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.SettingsElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.model.RightsManagementResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

public class JobRightsManagement extends Job {
    private static final String TAG = JobRightsManagement.class.getSimpleName();
    /**
     * Stays null until a Settings response with SUCCESS status has been handled, so callers must
     * check for null.
     */
    private RightsManagementResult mRMResult;
    /**
     * When false, getRMInfo records only the status and skips the template list.
     */
    private boolean mExtractData;

    public JobRightsManagement(final Context context,
                               final CommandNotifier service, final boolean isExtractDataEnabled,
                               final DomainFactory domainFactory) {
        super(context, domainFactory, service);
        mExtractData = isExtractDataEnabled;
    }

    @Override
    public int parseElement(TopLevelElement element) throws EASResponseException {
        // Ignores the element; this job reads its result in handleResponse instead.
        return 0;
    }

    @Override
    protected EASCommandBase makeupEASCommand(final Properties prop)
            throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, NxHttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
            Exceptions.UnSupportedJobException {
        // make up command

        GetElement get = new GetElement();

        // The Get element inside RightsManagementInformation is what asks the server to return the
        // template list.
        RightsManagementInformationElement rmInfo = new RightsManagementInformationElement(get);

        SettingsElement settings = new SettingsElement(rmInfo);

        // The HTTP client is created from prop each time a command is built.
        CommandSettings command = new CommandSettings(mNetworkManager.createHttpClient(prop), getFileManager(), settings);
        return command;
    }

    @Override
    protected int handleResponse(final EASRequest request, final EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EASClientException {
        // The casts rely on the pair coming from the CommandSettings built above; any other
        // request or response type throws ClassCastException.
        RequestSettings requestSettings = (RequestSettings) request;
        ResponseSettings responseSettings = (ResponseSettings) response;
        assert (requestSettings != null);
        assert (responseSettings != null);

        // Returned unchanged only when the Settings status is not SUCCESS; on success it is
        // replaced by the result's error field.
        int ret = 65632;

        // sanity checks
        SettingsElement top = responseSettings.getTopElement();
        // A reply without a Settings element cannot be interpreted, so it is reported as a
        // response error rather than a status code.
        if (top == null) {
            throw new EASResponseException("Empty Settings response.");
        }

        SettingsElement.StatusElement stat = responseSettings.getStatus();
        if (stat == null) {
            throw new EASResponseException("Null Settings status.");
        }

        if(stat == SettingsElement.StatusElement.SUCCESS) {
            RightsManagementInformationElement rmInfo = responseSettings.getRightsManagementInformation();

            // If rmInfo or its status is missing, ret becomes whatever error value a fresh
            // RightsManagementResult holds.
            mRMResult = getRMInfo(rmInfo, mExtractData);
            ret = mRMResult.error;

        } else {
            LogTimber.tag(TAG).w("Settings (RightsManagementInformation) failed..." + stat);
        }

        LogTimber.tag(TAG).v("status:" + ret);

        return ret;
    }

    /**
     * Builds the result from the reply element: the element's status becomes error, and with
     * extraction on, each template adds one RMData. For example, status "1" with two templates
     * gives error 1 and two entries.
     */
    private RightsManagementResult getRMInfo(RightsManagementInformationElement rmInfo, final boolean isExtractDataEnabled) {
        RightsManagementResult result = new RightsManagementResult();

        if(rmInfo !=null && rmInfo.mStatus != null) {
            // The status text is parsed as an integer, so non-numeric text throws
            // NumberFormatException.
            result.error = Integer.valueOf(rmInfo.mStatus.value());
            if(isExtractDataEnabled && rmInfo.mGet != null && rmInfo.mGet.mRMTemplates != null) {
                // Each RMData uses the fixed keys "tid", "name" and "description".
                for(RightsManagementTemplateElement rmElem : rmInfo.mGet.mRMTemplates.mRMTemplate) {
                    RightsManagementResult.RMData data = new RightsManagementResult.RMData();
                    data.put("tid", rmElem.mTemplateID.value());
                    data.put("name", rmElem.mTemplateName.value());
                    data.put("description", rmElem.mTemplateDescription.value());
                    result.addRMData(data);
                }
            }
        }

        return result;
    }

    public RightsManagementResult getRightsManagementInformation() {
        // Returns null before a successful response has been handled.
        return mRMResult;
    }
}
