package com.brivirix.hd3.api.base.protocol.namespace.Ping;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

/**
 * The class of the items of a folder to watch (Email, Calendar, Contacts, Tasks, Notes or SMS).
 */
public class ClassElement extends EnumerationElement {

    /**
     * Shared instances for the six classes. getInstance returns one of these on a match and a new
     * element otherwise, so an unknown class is never rejected.
     */
    private static final ClassElement[] KNOWN = {
            new ClassElement("Email"), new ClassElement("Calendar"), new ClassElement("Contacts"),
            new ClassElement("Tasks"), new ClassElement("Notes"), new ClassElement("SMS"),
    };

    private ClassElement(String value) {
        super("Ping:", "Class", value);
    }

    /** The constant of that class, a new element for another class, or null for null. */
    public static ClassElement getInstance(String klass) {
        if (klass == null) {
            return null;
        }
        ClassElement known = find(KNOWN, klass);
        return known != null ? known : new ClassElement(klass);
    }
}
