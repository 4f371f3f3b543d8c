/*
 * Wraps the reply to a Settings command. The constructor converts the WBXML root into a
 * SettingsElement held in the public mSettings field. Each getter returns one child block (Status,
 * Oof, DevicePassword, DeviceInformation, UserInformation or rights management information). Every
 * getter returns null when conversion failed or when that block is absent.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.DeviceInformationElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.DevicePasswordElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.OofElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.RightsManagementInformationElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.SettingsElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.UserInformationElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class ResponseSettings extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SETTINGS;

    public SettingsElement mSettings;

    public ResponseSettings(
            FileManager fileManager,
            NxConnectionResponseBase connectionResponse)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, connectionResponse);
        try {
            // An EASResponseException here is swallowed, so mSettings stays null and every getter
            // in this class falls back to null.
            mSettings = SettingsElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    /* (非 Javadoc)
     * @see com.brivirix.hd3.api.activesync.protocol.response.EASResponseWithWbxmlBody#getTopElement()
     */
    @Override
    public SettingsElement getTopElement() {
        return mSettings;
    }

    /**
     * The Status type is the one nested in SettingsElement, not the ComposeMail or ValidateCert
     * status types used by the other responses.
     */
    public SettingsElement.StatusElement getStatus() {
        return (mSettings != null) ? mSettings.mStatus : null;
    }

    public OofElement getOof() {
        return (mSettings != null) ? mSettings.mOof : null;
    }

    public DevicePasswordElement getDevicePassword() {
        return (mSettings != null) ? mSettings.mDevicePassword : null;
    }

    public DeviceInformationElement getDeviceInformation() {
        return (mSettings != null) ? mSettings.mDeviceInformation : null;
    }

    public UserInformationElement getUserInformation() {
        return (mSettings != null) ? mSettings.mUserInformation : null;
    }

    /**
     * This reads the field mRMInformationElement, whose name differs from the method name.
     */
    public RightsManagementInformationElement getRightsManagementInformation() {
        return (mSettings != null) ? mSettings.mRMInformationElement : null;
    }
}
