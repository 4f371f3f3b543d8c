/*
 * Runs the WBXML codec both ways for ActiveSync elements. encode writes a request element as XML
 * text, parses that into a kDOM Document and writes the Document through WbxmlSerializer. decode
 * parses bytes with WbxmlParser into a Document and returns its root. wbxml assembles reply bytes
 * by hand from tokens and inline strings. The tests compare encoder output with fixed bytes, feed
 * hand-built replies to the namespace createInstance factories and check the typed fields and
 * status constants they produce, and check how empty and malformed input fail.
 */
package com.brivirix.hd3.api.base.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.junit.Test;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Requests written to WBXML and replies read from it, byte for byte as MS-ASWBXML gives them.
 */
public class WbxmlProtocolTest {

    /** Encodes a request as EASRequestWithWbXmlBody does: XML form, DOM, WBXML serializer. */
    private static byte[] encode(TopLevelElement element) throws Exception {
        XmlPullParser xml = XmlHelper.createParser(true);
        xml.setInput(new ByteArrayInputStream(
                element.makeupRequestXML(new StringBuilder(), null).toString().getBytes(StandardCharsets.UTF_8)), null);
        Document document = new Document();
        document.parse(xml);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer serializer = new WbxmlSerializer();
        serializer.setOutput(out, null);
        document.write(serializer);
        return out.toByteArray();
    }

    /** Reads a reply as EASResponseWithWbxmlBody does. */
    private static Element decode(byte[] wbxml) throws Exception {
        WbxmlParser parser = WbxmlHelper.createParser(false);
        parser.setInput(new ByteArrayInputStream(wbxml), null);
        Document document = new Document();
        document.parse(parser);
        return document.getRootElement();
    }

    /** A WBXML 1.3 UTF-8 body: the header, then tokens and STR_I strings. */
    private static byte[] wbxml(Object... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every hand-built body starts with the same four header bytes as the expected FolderSync
        // request.
        out.write(new byte[]{0x03, 0x01, 0x6a, 0x00});
        for (Object part : parts) {
            // A String becomes an inline string: the 0x03 marker, its UTF-8 bytes and a 0x00
            // terminator, so a non-ASCII name such as "Läufe" takes more bytes than characters.
            if (part instanceof String) {
                out.write(0x03);
                out.write(((String) part).getBytes(StandardCharsets.UTF_8));
                out.write(0x00);
            } else {
                // Each Integer is written as a single byte, of which only the low 8 bits count.
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    /**
     * END closes the current element. SWITCH_PAGE must be followed by a page number, which selects
     * the code page for the tokens that come after it.
     */
    private static final int END = 0x01;
    private static final int SWITCH_PAGE = 0x00;

    @Test
    public void folderSyncRequestHasTheSpecBytes() throws Exception {
        byte[] expected = {0x03, 0x01, 0x6a, 0x00, 0x00, 0x07, 0x56, 0x52, 0x03, 0x30, 0x00, 0x01, 0x01};
        assertArrayEquals(expected, encode(new FolderSyncElement(new SyncKeyElement("0"))));
    }

    @Test
    public void folderSyncReplyGivesItsFolders() throws Exception {
        // FolderHierarchy (page 7): FolderSync 0x16, Status 0x0C, SyncKey 0x12, Changes 0x0E,
        // Count 0x17, Add 0x0F, ServerId 0x08, ParentId 0x09, DisplayName 0x07, Type 0x0A,
        // Delete 0x10; each with content has 0x40 set.
        Element root = decode(wbxml(SWITCH_PAGE, 7, 0x56,
                0x4C, "1", END, 0x52, "key-2", END,
                0x4E, 0x57, "3", END,
                0x4F, 0x48, "5", END, 0x49, "0", END, 0x47, "Inbox", END, 0x4A, "2", END, END,
                0x4F, 0x48, "9", END, 0x49, "5", END, 0x47, "Läufe", END, 0x4A, "12", END, END,
                0x50, 0x48, "7", END, END,
                END, END));
        // createInstance maps the tree onto typed fields. Repeated children become arrays, such as
        // mAdd with two entries, and an absent element stays null, such as mUpdate.
        FolderSyncElement reply = FolderSyncElement.createInstance(root);
        // Status "1" maps to the shared SUCCESS constant, which is why identity is checked rather
        // than equality.
        assertSame(StatusElement.SUCCESS, reply.mStatus);
        assertEquals("key-2", reply.mSyncKey.value());
        FolderElement[] added = reply.mChanges.mAdd;
        assertEquals(2, added.length);
        assertEquals("5", added[0].mServerId.value());
        assertEquals("0", added[0].mParentId.value());
        assertEquals("Inbox", added[0].mDisplayName.value());
        // getInstance returns the same TypeElement for a given value, so the parsed type is the
        // same object.
        assertSame(TypeElement.getInstance(2), added[0].mType);
        assertEquals("Läufe", added[1].mDisplayName.value());
        assertEquals(12, added[1].mType.enumValue());
        assertEquals("7", reply.mChanges.mDelete[0].mServerId.value());
        assertNull(reply.mChanges.mUpdate);
    }

    @Test
    public void syncReplyGivesTheAddedEmail() throws Exception {
        // AirSync (page 0): Sync 0x05, Collections 0x1C, Collection 0x0F, SyncKey 0x0B,
        // CollectionId 0x12, Status 0x0E, Commands 0x16, Add 0x07, ServerId 0x0D,
        // ApplicationData 0x1D; Email (page 2): To 0x16, From 0x18, Subject 0x14,
        // DateReceived 0x0F, Read 0x15; AirSyncBase (page 17): Body 0x0A, Type 0x06,
        // EstimatedDataSize 0x0C, Data 0x0B.
        Element root = decode(wbxml(0x45, 0x5C, 0x4F,
                0x4B, "sk-1", END, 0x52, "5", END, 0x4E, "1", END,
                0x56, 0x47, 0x4D, "5:1", END, 0x5D,
                SWITCH_PAGE, 2, 0x56, "\"Bo\" <bo@example.com>", END, 0x58, "al@example.com", END,
                0x54, "Lunch", END, 0x4F, "2026-12-10T09:30:00.000Z", END, 0x55, "0", END,
                SWITCH_PAGE, 17, 0x4A, 0x46, "1", END, 0x4C, "9", END, 0x4B, "See you", END, END,
                END, END, END, END, END, END));
        // Sync replies are parsed with the collection class passed in, here EMAIL; the other two
        // arguments are given as null and -1.
        SyncElement reply = SyncElement.createInstance(root, ClassElement.EMAIL, null, -1);
        CollectionElement collection = reply.mCollections.mCollection[0];
        assertEquals("sk-1", collection.mSyncKey.value());
        assertEquals("5", collection.mCollectionId.value());
        AddElement add = collection.mCommands.mAdd[0];
        assertEquals("5:1", add.mServerId.value());
        ApplicationDataElement data = add.mApplicationData;
        assertEquals("Lunch", data.mEmailProperties.mSubject.value());
        // Address values come back as the raw strings, with the quotes and angle brackets kept.
        assertEquals("al@example.com", data.mEmailProperties.mFrom.value());
        assertEquals("\"Bo\" <bo@example.com>", data.mEmailProperties.mTo.value());
        assertEquals("2026-12-10T09:30:00.000Z", data.mEmailProperties.mDateReceived.value());
        // Read is stored as text "0" and read back through intValue as 0.
        assertEquals(0, data.mEmailProperties.mRead.intValue());
        assertEquals("See you", data.mBody.mData.value());
        // The Body Type is compared as the string "1", while the Data text comes from the
        // AirSyncBase page.
        assertEquals("1", data.mBody.mType.value());
    }

    @Test
    public void statusCodesReadAsTheirConstants() throws Exception {
        // FolderHierarchy status 2: a folder of that name exists; an unknown code keeps its value.
        assertSame(StatusElement.ALREADY_EXIST,
                FolderSyncElement.createInstance(decode(wbxml(SWITCH_PAGE, 7, 0x56, 0x4C, "2", END, END))).mStatus);
        StatusElement unknown = FolderSyncElement.createInstance(
                decode(wbxml(SWITCH_PAGE, 7, 0x56, 0x4C, "9", END, END))).mStatus;
        assertEquals(9, unknown.enumValue());
        // ResolveRecipients (page 10): ResolveRecipients 0x05, Status 0x07; 1 is success.
        assertSame(com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.StatusElement.SUCCESS,
                ResolveRecipientsElement.createInstance(
                        decode(wbxml(SWITCH_PAGE, 10, 0x45, 0x47, "1", END, END))).mStatus);
    }

    @Test
    public void emptyAndBrokenBodiesFailAsTheResponsesExpect() throws Exception {
        WbxmlParser parser = WbxmlHelper.createParser(false);
        try {
            // Empty input fails already in setInput, before any parsing, with an
            // XmlPullParserException whose message carries the marker checked below.
            parser.setInput(new ByteArrayInputStream(new byte[0]), null);
            throw new AssertionError("no failure");
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            assertEquals(true, e.getMessage().contains("__nine_empty__"));
        }
        try {
            // token 0x3F is not defined on page 7
            decode(wbxml(SWITCH_PAGE, 7, 0x7F, END));
            throw new AssertionError("no failure");
        } catch (IOException e) {
            assertEquals(true, e.getMessage().contains("failed to find an id"));
        }
    }
}
