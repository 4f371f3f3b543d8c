package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The class of the items of a folder or of one item: Email, Calendar, Contacts, Tasks, Notes or
 * SMS.
 */
public class ClassElement extends EnumerationElement {

    public static final ClassElement EMAIL = new ClassElement("Email");
    public static final ClassElement CALENDAR = new ClassElement("Calendar");
    public static final ClassElement CONTACTS = new ClassElement("Contacts");
    public static final ClassElement TASKS = new ClassElement("Tasks");
    public static final ClassElement NOTES = new ClassElement("Notes");
    public static final ClassElement SMS = new ClassElement("SMS");

    /**
     * Every constant must be listed here, or createInstance makes a new element for its name
     * instead of returning the constant.
     */
    private static final ClassElement[] KNOWN = {EMAIL, CALENDAR, CONTACTS, TASKS, NOTES, SMS};

    private ClassElement(String value) {
        super("AirSync:", "Class", value);
    }

    /** The constant of that class name, a new element for another name, or null for null. */
    public static ClassElement createInstance(String value) {
        if (value == null) {
            return null;
        }
        // Known names give back the shared constant; any other name still gets an element, so an
        // unexpected class survives parsing instead of turning into null.
        ClassElement known = find(KNOWN, value);
        return known != null ? known : new ClassElement(value);
    }

    public static ClassElement createInstance(Element e) {
        return e == null ? null : createInstance(text(e));
    }
}
