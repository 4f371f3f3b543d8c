/*
 * Asks the server for user information with an ActiveSync Settings Get. From the reply it pulls
 * the primary SMTP address, the other SMTP addresses and any connected accounts. makeupEASCommand
 * builds the request and records the negotiated protocol version. handleResponse later uses that
 * version to read either the 14.1-and-later layout, where addresses sit under Accounts/Account, or
 * the older flat EmailAddresses list, so makeupEASCommand has to run first or the 12.0 default is
 * used. Results are kept in fields and read through the getters after the job runs; each stays
 * null when the status is not success or the data is absent.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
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
import com.brivirix.hd3.api.base.protocol.namespace.Settings.AccountElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.GetElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.PrimarySmtpAddressElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.SMTPAddressElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.SettingsElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.UserInformationElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.schema.NxConnectedAccountPackedString;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.SendMailAsType;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

public class JobUserInformation extends Job {

    private static final String TAG = JobUserInformation.class.getName();

    /**
     * Stays at 12.0, the pre-14.1 reply layout, until makeupEASCommand reads the real version.
     */
    private double mProtocolVersion = 12.0;
    private String mPrimaryEmailAddress = null;// primary smtp address
    private String[] mAdditionalEmailAddress = null;// additional smtp addresses
    /**
     * Holds one packed NxConnectedAccountPackedString per accepted connected account, or null when
     * there are none.
     */
    private String[] mConnectedAccount;

    public JobUserInformation(Context context, CommandNotifier caller,
            DomainFactory factory) {
        super(context, factory, caller);
    }

    /**
     * Returns 0 without reading the element. This job reads its reply in handleResponse instead.
     */
    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        return 0;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties protocolVersionProperty) throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        SettingsElement settings = new SettingsElement(new UserInformationElement(new GetElement()));
        CommandSettings command = new CommandSettings(
                mNetworkManager.createHttpClient(protocolVersionProperty),
                getFileManager(),
                settings);

        // Read from the "MS-ASProtocolVersion" property and kept as a number, so handleResponse
        // can compare it against 14.1.
        mProtocolVersion = EASVersion.getProtocolVersionDouble(protocolVersionProperty.getProperty("MS-ASProtocolVersion"));

        return command;
    }

    /**
     * Rejects a reply with no top element or no status. Only on SUCCESS does it fill the three
     * result fields; any other status leaves them as they were and still returns the status
     * number.
     */
    @Override
    protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        RequestSettings requestSettings = (RequestSettings)request;
        ResponseSettings responseSettings = (ResponseSettings)response;

        assert requestSettings != null;
        assert responseSettings != null;

        if (responseSettings.getTopElement() == null) {
            throw new EASResponseException("Empty Settings response.");
        }
        SettingsElement.StatusElement status = responseSettings.getStatus();
        if (status == null) {
            throw new EASResponseException("Null Settings status.");
        }

        // Order matters here: connected accounts are filtered against the primary and additional
        // addresses, so those two must be filled first.
        if (status == SettingsElement.StatusElement.SUCCESS) {
            UserInformationElement userInfo = responseSettings.getUserInformation();
            mPrimaryEmailAddress = getPrimarySMTPEmailAddress(userInfo, mProtocolVersion);
            mAdditionalEmailAddress = getSMTPEmailAddress(userInfo, mProtocolVersion);
            mConnectedAccount = getConnectedAccount(userInfo, mProtocolVersion, mPrimaryEmailAddress, mAdditionalEmailAddress);
        }

        int ret = status.enumValue();
        LogTimber.tag(TAG).v("status:" + ret);

        return ret;
    }

    /**
     * From 14.1 on, the primary address is the PrimarySmtpAddress of the first Account. Before
     * 14.1 there is no primary marker, so a single SMTPAddress is taken as primary and two or more
     * give null. For example, ["a@x"] gives "a@x", while ["a@x","b@x"] gives null and
     * getSMTPEmailAddress then returns both.
     */
    private String getPrimarySMTPEmailAddress(UserInformationElement userInfo, double protocolVersion)
    {
        String primaryEmailAddress = null;
        if (protocolVersion >= 14.1) {
            if(userInfo != null &&
                    userInfo.mGet != null &&
                    userInfo.mGet.mAccounts != null &&
                    userInfo.mGet.mAccounts.mAccount != null &&
                    userInfo.mGet.mAccounts.mAccount[0] != null &&
                    userInfo.mGet.mAccounts.mAccount[0].mEmailAddresses != null)
            {
                PrimarySmtpAddressElement primary = userInfo.mGet.mAccounts.mAccount[0].mEmailAddresses.mPrimarySmtpAddress;
                if(primary != null){
                    primaryEmailAddress = primary.value();
                }
            }
        } else {
            if(userInfo != null &&
                    userInfo.mGet != null && userInfo.mGet.mEmailAddresses != null)
            {
                SMTPAddressElement[] smtp = userInfo.mGet.mEmailAddresses.mSMTPAddress;
                if(smtp != null && smtp.length == 1){
                    primaryEmailAddress = smtp[0].value();
                }
            }
        }
        return primaryEmailAddress;
    }

    /**
     * From 14.1 on, this copies every SMTPAddress of the first Account in order. Before 14.1 it
     * copies the list only when it has two or more entries, so a single address is reported as
     * primary only, never in both places.
     */
    private String[] getSMTPEmailAddress(UserInformationElement userInfo, double protocolVersion)
    {
        String[] emailAddresses = null;
        if(protocolVersion >= 14.1){
            if(userInfo != null &&
                    userInfo.mGet != null &&
                    userInfo.mGet.mAccounts != null &&
                    userInfo.mGet.mAccounts.mAccount != null &&
                    userInfo.mGet.mAccounts.mAccount[0] != null &&
                    userInfo.mGet.mAccounts.mAccount[0].mEmailAddresses != null)
            {
                SMTPAddressElement[] smtp = userInfo.mGet.mAccounts.mAccount[0].mEmailAddresses.mSMTPAddress;
                if(smtp != null){
                    final int len = smtp.length;
                    emailAddresses = new String[len];
                    for(int i = 0; i < len; i++){
                        emailAddresses[i] = smtp[i].value();
                    }
                }
            }
        }else{
            if(userInfo != null &&
                    userInfo.mGet != null && userInfo.mGet.mEmailAddresses != null)
            {
                SMTPAddressElement[] smtp = userInfo.mGet.mEmailAddresses.mSMTPAddress;
                if(smtp != null && smtp.length >= 2){
                    final int len = smtp.length;
                    emailAddresses = new String[len];
                    for(int i = 0; i < len; i++){
                        emailAddresses[i] = smtp[i].value();
                    }
                }
            }
        }

        return emailAddresses;

    }

    /**
     * Connected accounts exist only in the 14.1-and-later layout and only when there are at least
     * two Account entries; otherwise it returns null. Every entry with an AccountId is checked,
     * the first included, and duplicates of the user's own addresses are dropped. For example,
     * accounts with primaries "me@x" and "team@y", where "me@x" is the user's primary, give one
     * packed string for "team@y". An empty result is returned as null, never as an empty array.
     */
    private String[] getConnectedAccount(UserInformationElement userInfo, double protocolVersion,
            String primaryEmailAddress, String[] additionalEmailAddress) {
        String[] result = null;

        if (protocolVersion < 14.1) {
            return result;
        }

        if (userInfo == null) {
            return result;
        }

        if (userInfo.mGet == null) {
            return result;
        }

        if (userInfo.mGet.mAccounts == null) {
            return result;
        }

        if (userInfo.mGet.mAccounts.mAccount == null) {
            return result;
        }

        AccountElement[] accounts = userInfo.mGet.mAccounts.mAccount;

        if (accounts == null || accounts.length < 2) {
            return result;
        }

        List<String> connectedAccounts = Lists.newArrayList();

        for (AccountElement accountElement : accounts) {
            // Entries without an AccountId are skipped. A missing name, display name or primary
            // address becomes null, and a null primary is then rejected by
            // isValidConnectedAddress.
            if (accountElement.mAccountId != null) {
                String id = accountElement.mAccountId.value();
                String alias = accountElement.mAccountName == null ? null : accountElement.mAccountName.value();
                String userDisplayName = accountElement.mUserDisplayName == null ? null : accountElement.mUserDisplayName.value();
                String primary = (accountElement.mEmailAddresses == null || accountElement.mEmailAddresses.mPrimarySmtpAddress == null) ? null : accountElement.mEmailAddresses.mPrimarySmtpAddress.value();

                if (!isValidConnectedAddress(primary, primaryEmailAddress, additionalEmailAddress)) {
                    continue;
                }

                // Each accepted account is packed with a null fifth field and
                // SendMailAsType.Other.
                connectedAccounts.add(new NxConnectedAccountPackedString(id, alias, userDisplayName, primary, null, SendMailAsType.Other).getString());
            }
        }

        if (!connectedAccounts.isEmpty()) {
            result = connectedAccounts.toArray(new String[0]);
        }

        return result;
    }

    private boolean isValidConnectedAddress(String connectedEmail, String primaryEmailAddress, String[] additionalEmailAddress) {
        if (TextUtils.isEmpty(connectedEmail)) {
            LogTimber.tag(TAG).v("connected account email address is empty or null");
            return false;
        }

        if (connectedEmail.equalsIgnoreCase(primaryEmailAddress)) {
            LogTimber.tag(TAG).v("not allowed. primary address duplicated.");
            return false;
        }

        if (additionalEmailAddress != null) {
            for (String address : additionalEmailAddress) {
                if (connectedEmail.equalsIgnoreCase(address)) {
                    LogTimber.tag(TAG).v("not allowed. additional address duplicated.");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Null until a successful reply with a primary address has been handled.
     */
    public String getPrimarySMTPAddress()
    {
        return mPrimaryEmailAddress;
    }

    public String[] getAdditionalEmailAddress(){
        return mAdditionalEmailAddress;
    }

    /**
     * Null for servers below 14.1, for fewer than two accounts, or when every account was filtered
     * out.
     */
    public String[] getConnectedAccount() {
        return mConnectedAccount;
    }
}
