/*
 * Checks the data rules the jobs rely on. It covers reading ActiveSync date forms and converting
 * between date formats, decoding RFC 2047 encoded words, parsing and packing address lists, and
 * round-tripping packed strings whose values contain separator characters.
 */
package com.brivirix.hd3.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivirix.hd3.domain.entity.schema.MeetingResponsePackedString;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.domain.utils.RFC2047;
import com.brivirix.hd3.domain.utils.mime.mail.Address;
import com.brivirix.hd3.utils.PackedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The data rules the jobs rest on: ActiveSync dates, encoded words, address lists, packed strings.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainDataTest {

    @Test
    public void easDatesReadInBothFormsAndWriteCompact() {
        // 2026-12-10T09:30:15.250Z
        long millis = 1796895015250L;
        assertEquals(millis, DateTimeUtils.parseEmailDateTimeMillisToMillis("2026-12-10T09:30:15.250Z"));
        // parseEmailDateTimeToMillis drops the fraction, so it gives 250 ms less. It accepts both
        // the extended form and the compact basic form.
        assertEquals(millis - 250, DateTimeUtils.parseEmailDateTimeToMillis("2026-12-10T09:30:15.250Z"));
        assertEquals(millis - 250, DateTimeUtils.parseEmailDateTimeToMillis("20261210T093015Z"));
        // The +02:00 offset is moved to UTC, so hour 09 becomes 07 with a trailing Z in the
        // compact form.
        assertEquals("20261210T073015Z", DateTimeUtils.convert3339to2445("2026-12-10T09:30:15+02:00"));
        // Unparsable text gives 0 rather than an exception.
        assertEquals(0, DateTimeUtils.parseEmailDateTimeToMillis("not a date"));
        assertNull(DateTimeUtils.convertEmailDateTimeToCalendarDateTime(null));
    }

    @Test
    public void encodedWordsDecode() {
        // The space between two adjacent encoded words is not text.
        assertEquals("Grüße aus Köln", RFC2047.decodeText("=?UTF-8?Q?Gr=C3=BC=C3=9Fe_aus_?= =?UTF-8?B?S8O2bG4=?="));
        // Text that only starts like an encoded word is left exactly as it is.
        assertEquals("plain =?bogus", RFC2047.decodeText("plain =?bogus"));
        // A character split across two adjacent words of the same charset survives.
        assertEquals("ü", RFC2047.decodeText("=?UTF-8?Q?=C3?= =?UTF-8?Q?=BC?="));
    }

    @Test
    public void addressListsParseAndPackBack() {
        Address[] parsed = Address.parse("\"Doe, Jane\" <jane@example.com>, =?UTF-8?B?SsO2cmc=?= <jo@example.com>, al@example.com");
        assertEquals(3, parsed.length);
        assertEquals("jane@example.com", parsed[0].getAddress());
        assertEquals("jo@example.com", parsed[1].getAddress());
        String packed = Address.pack(parsed);
        // Packing quotes the display name that contains a comma, writes the encoded-word name
        // decoded and quoted, and leaves the bare address as it was. The packed text parses back
        // to the same three addresses.
        assertEquals("\"Doe, Jane\" <jane@example.com>, \"Jörg\" <jo@example.com>, al@example.com", packed);
        assertEquals(3, Address.parse(packed).length);
        // An empty list parses to no addresses, and packing that gives null rather than an empty
        // string.
        assertNull(Address.pack(Address.parse("")));
    }

    @Test
    public void packedStringsKeepSeparatorsInValues() {
        PackedString packed = new PackedString();
        // The value holds a semicolon, an equals sign and a backslash, so toString must escape
        // them for the value to read back unchanged.
        packed.put("COMMENT", "see you; bring a=b \\ c");
        packed.put("DONOTSEND", "false");
        MeetingResponsePackedString read = new MeetingResponsePackedString(packed.toString());
        assertEquals("see you; bring a=b \\ c", read.getComment());
        assertEquals("false", read.getDoNotSendResponse());
        // A key that was never put reads back as null.
        assertNull(read.getProposedStartTime());
    }
}
