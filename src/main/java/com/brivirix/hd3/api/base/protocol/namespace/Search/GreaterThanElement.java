package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A condition of a mailbox search: messages received later than the value (email:DateReceived).
 */
public class GreaterThanElement extends TopLevelElement {

    /** The property compared: email:DateReceived, the only one a search compares by date. */
    private static final EmptyElement DATE_RECEIVED = new EmptyElement("Email:", "DateReceived") {
    };

    public final ValueElement mValue;

    private GreaterThanElement(ValueElement value) {
        super("Search:", "GreaterThan");
        mValue = value;
    }

    /** Messages received after date; null for a null date. */
    public static GreaterThanElement createInstance(Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter is made on each call because SimpleDateFormat isn't thread-safe.
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The pattern writes a literal Z, so the time must be formatted in UTC for that suffix to
        // be true.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new GreaterThanElement(new ValueElement(format.format(date)));
    }

    @Override
    protected Object[] children() {
        return new Object[]{DATE_RECEIVED, mValue};
    }
}
