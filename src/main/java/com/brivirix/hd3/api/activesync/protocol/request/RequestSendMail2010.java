/*
 * Sends mail as a WBXML SendMail document that embeds an RFC 822 file. makeWbxml overrides the
 * base hook and writes that document from the SendMailElement returned by getTopElement(). It
 * returns false without writing when a file or the client id is missing.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import android.text.TextUtils;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SendMailElement;
import com.brivirix.hd3.api.base.protocol.other.Serializer;
import com.brivirix.hd3.domain.platform.IHttpClient;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;

public class RequestSendMail2010 extends EASRequestWithWbXmlRFC822FileBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEND_MAIL;

    public RequestSendMail2010(IHttpClient client, SendMailElement e, IFile rfc822File, IFile wbxmlFile)
            throws SetURIException, WbxmlException {
        super(client, e, rfc822File, wbxmlFile);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    protected boolean makeWbxml(IFile wbxmlFile, IFile rfc822IFile) throws IOException {
        // Both files must exist before anything is written. A null or absent file makes the method
        // return false.
        if (wbxmlFile == null || !wbxmlFile.exists()) {
            return false;
        }

        if (rfc822IFile == null || !rfc822IFile.exists()) {
            return false;
        }

        final SendMailElement e = (SendMailElement) getTopElement();

        // The client id is the only required field; account id, save flag and template id are
        // optional.
        if (e.mClientId == null) {
            return false;
        }

        // WBXML tokens of the ComposeMail code page
        Serializer s = new Serializer(wbxmlFile);
        s.start(1349).data(1361, e.mClientId.value());

        if (!TextUtils.isEmpty(getValue(e.mAccountId))) {
            s.data(1363, getValue(e.mAccountId));
        }

        // The save flag is an empty tag written only when the value is exactly "true". "True" or
        // null writes nothing.
        if (TextUtils.equals(getValue(e.mSaveInSentItems), "true")) {
            s.tag(1352);
        }

        // Tempalte 참조
        if (!TextUtils.isEmpty(getValue(e.mTemplateID))) {
            s.data(1556, getValue(e.mTemplateID));
        }

        // Rfc822 File를 포함한다.
        s.dataFile(1360, rfc822IFile);
        // end() closes the top element opened by the first start(), and done() finishes the file.
        s.end().done();

        return true;
    }
}
