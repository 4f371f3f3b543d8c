package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A condition of a mailbox search: messages received earlier than the value (email:DateReceived).
 */
public class LessThanElement extends TopLevelElement {

    /** The property compared: email:DateReceived, the only one a search compares by date. */
    private static final EmptyElement DATE_RECEIVED = new EmptyElement("Email:", "DateReceived") {
    };

    public final ValueElement mValue;

    private LessThanElement(ValueElement value) {
        super("Search:", "LessThan");
        mValue = value;
    }

    /** Messages received before date; null for a null date. */
    public static LessThanElement createInstance(Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter is made per call since SimpleDateFormat isn't thread-safe. Locale.US
        // keeps the digits ASCII on any device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The pattern ends in a literal Z, so formatting has to happen in UTC for the suffix to
        // match the time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new LessThanElement(new ValueElement(format.format(date)));
    }

    @Override
    protected Object[] children() {
        return new Object[]{DATE_RECEIVED, mValue};
    }
}
