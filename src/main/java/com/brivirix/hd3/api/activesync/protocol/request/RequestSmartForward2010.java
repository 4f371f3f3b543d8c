/*
 * Forwards a message as a WBXML SmartForward document, written by makeWbxml from the
 * SmartForwardElement returned by getTopElement(). The document holds a source block, an optional
 * account id, the save and replace-MIME flags, a template id, a body and a forwardee list. The RFC
 * 822 file is embedded only when neither a body nor forwardees are given. makeWbxml returns false
 * without writing when a file, the client id or the needed source ids are missing.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import android.text.TextUtils;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.ForwardeeElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SmartForwardElement;
import com.brivirix.hd3.api.base.protocol.other.Serializer;
import com.brivirix.hd3.domain.platform.IHttpClient;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;

public class RequestSmartForward2010 extends EASRequestWithWbXmlRFC822FileBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_FORWARD;

    public RequestSmartForward2010(IHttpClient client, SmartForwardElement e,
                                   IFile rfc822File, IFile wbxmlFile) throws SetURIException, WbxmlException {
        super(client, e, rfc822File, wbxmlFile);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    protected boolean makeWbxml(IFile wbxmlFile, IFile rfc822IFile) throws IOException {
        if (wbxmlFile == null || !wbxmlFile.exists()) {
            return false;
        }

        if (rfc822IFile == null || !rfc822IFile.exists()) {
            return false;
        }

        final SmartForwardElement e = (SmartForwardElement) getTopElement();

        if (e.mClientId == null) {
            return false;
        }

        // With the next check, this accepts either a source with a long id or one with both a
        // folder id and an item id. For example, a null long id with a folder id set and a null
        // item id passes this check and fails the next one, returning false.
        if (e.mSource.mLongId == null && e.mSource.mFolderId == null) {
            return false;
        }

        if (e.mSource.mLongId == null && e.mSource.mItemId == null) {
            return false;
        }

        // WBXML tokens of the ComposeMail, AirSyncBase and RightsManagement code pages
        Serializer s = new Serializer(wbxmlFile);
        s.start(1350).data(1361, e.mClientId.value());

        // All four source ids are passed to data() whether or not they were set, and end() closes
        // only the source block.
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

        // Like the save flag, ReplaceMime is an empty tag emitted only for the exact string
        // "true".
        if (TextUtils.equals(getValue(e.mReplaceMime), "true")) {
            s.tag(1353);
        }

        // Template 참조
        if (!TextUtils.isEmpty(getValue(e.mTemplateID))) {
            s.data(1556, getValue(e.mTemplateID));
        }

        if (e.mBody != null) {
            s.start(1098)
                    .data(1099, getValue(e.mBody.mData))
                    .data(1094, getValue(e.mBody.mType));
            s.end();
        }

        // Each forwardee becomes its own child element inside one list element, with the email
        // written before the name.
        if (e.mForwardees != null) {
            s.start(1365);
            for (ForwardeeElement fe : e.mForwardees.mForwardee) {
                s.start(1366);
                s.data(1368, getValue(fe.mForwardeeEmail));
                s.data(1367, getValue(fe.mForwardeeName));
                s.end();
            }
            s.end();
        }

        // If either a body or forwardees are present, the document carries no file data.
        if (e.mBody == null && e.mForwardees == null) {
            // Rfc822 File를 포함한다.
            s.dataFile(1360, rfc822IFile);
        }

        s.end().done();
        return true;
    }
}
