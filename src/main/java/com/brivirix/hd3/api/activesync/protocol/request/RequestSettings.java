/*
 * Wraps a Settings element as an ActiveSync request with a WBXML body. The constructor passes the
 * element and file manager to the base class, then calls setURI(), and getCommand() reports
 * SETTINGS.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.SettingsElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public final class RequestSettings extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SETTINGS;

    public RequestSettings(final IHttpClient client, final FileManager fileManager, final SettingsElement settingsElement) throws WbxmlException, SetURIException {
        // setURI() follows super, so the target is set only once the body element has been handed
        // over.
        super(client, fileManager, settingsElement);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

}
