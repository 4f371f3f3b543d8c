/*
 * Replies to a message as a WBXML SmartReply document, written by makeWbxml from the
 * SmartReplyElement returned by getTopElement(). The document holds a source block, an optional
 * account id, the save and replace-MIME flags, a template id and the RFC 822 file. Unlike the
 * forward variant, the file is embedded in every document written. makeWbxml returns false without
 * writing any element when a file, the client id or the needed source ids are missing.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import android.text.TextUtils;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SmartReplyElement;
import com.brivirix.hd3.api.base.protocol.other.Serializer;
import com.brivirix.hd3.domain.platform.IHttpClient;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;

public class RequestSmartReply2010 extends EASRequestWithWbXmlRFC822FileBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_REPLY;

    public RequestSmartReply2010(IHttpClient client, SmartReplyElement e, IFile rfc822File, IFile wbxmlFile)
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
        // A null or absent WBXML or RFC 822 file ends the method with false before any element is
        // written.
        if (wbxmlFile == null || !wbxmlFile.exists()) {
            return false;
        }

        if (rfc822IFile == null || !rfc822IFile.exists()) {
            return false;
        }

        final SmartReplyElement e = (SmartReplyElement) getTopElement();
        Serializer s = new Serializer(wbxmlFile);

        // Client ID는 필수 이다.
        if (e.mClientId == null) {
            return false;
        }

        // A long id alone is enough. Without it, both the folder id and the item id are required,
        // so a null long id and a null item id with the folder id set fails the second check.
        if (e.mSource.mLongId == null && e.mSource.mFolderId == null) {
            return false;
        }

        if (e.mSource.mLongId == null && e.mSource.mItemId == null) {
            return false;
        }

        // WBXML tokens of the ComposeMail code page
        s.start(1351).data(1361, e.mClientId.value());

        // Same source block as RequestSmartForward2010: all four ids are written, then end()
        // closes just this block.
        s.start(1355)
                .data(1356, getValue(e.mSource.mFolderId))
                .data(1357, getValue(e.mSource.mItemId))
                .data(1358, getValue(e.mSource.mLongId))
                .data(1359, getValue(e.mSource.mInstanceId))
                .end();

        if (!TextUtils.isEmpty(getValue(e.mAccountId))) {
            s.data(1363, getValue(e.mAccountId));
        }

        if (TextUtils.equals(getValue(e.mSaveInSentItems), "true")) {
            s.tag(1352);
        }

        // ReplaceMime, like the save flag, is emitted only for the exact value "true".
        if (TextUtils.equals(getValue(e.mReplaceMime), "true")) {
            s.tag(1353);
        }

        // Tempalte 참조
        if (!TextUtils.isEmpty(getValue(e.mTemplateID))) {
            s.data(1556, getValue(e.mTemplateID));
        }

        // Rfc822 File를 포함한다.
        s.dataFile(1360, rfc822IFile);
        // end() closes the top element from the opening start() call, and done() finishes writing
        // the file.
        s.end().done();

        return true;
    }
}
