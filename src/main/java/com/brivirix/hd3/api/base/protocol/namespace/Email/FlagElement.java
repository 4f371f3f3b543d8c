package com.brivirix.hd3.api.base.protocol.namespace.Email;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The follow-up flag of a message: its status (0 cleared, 1 complete, 2 active), type and
 * completion time, with the task properties (Tasks code page) of a flag for follow-up. An empty
 * Flag clears the flag; each property is null when absent.
 */
public class FlagElement extends TopLevelElement {

    public final StringElement mSubject;
    public final IntegerElement mStatus;
    public final StringElement mFlagType;
    public final StringElement mDateCompleted;
    public final StringElement mCompleteTime;
    public final StringElement mStartDate;
    public final StringElement mDueDate;
    public final StringElement mUtcStartDate;
    public final StringElement mUtcDueDate;
    public final IntegerElement mReminderSet;
    public final StringElement mReminderTime;
    public final StringElement mOrdinalDate;
    public final StringElement mSubOrdinalDate;

    /**
     * Each property is looked up by tag name alone. The namespace argument only labels the result,
     * so any child named Subject becomes a Tasks: Subject.
     */
    private FlagElement(Element e) {
        super("Email:", "Flag");
        mSubject = string(e, "Tasks:", "Subject");
        // Status is the follow-up state: 0 cleared, 1 complete, 2 active. It is kept as the raw
        // text, without parsing.
        mStatus = integer(e, "Email:", "Status");
        mFlagType = string(e, "Email:", "FlagType");
        mDateCompleted = string(e, "Tasks:", "DateCompleted");
        mCompleteTime = string(e, "Email:", "CompleteTime");
        mStartDate = string(e, "Tasks:", "StartDate");
        mDueDate = string(e, "Tasks:", "DueDate");
        mUtcStartDate = string(e, "Tasks:", "UtcStartDate");
        mUtcDueDate = string(e, "Tasks:", "UtcDueDate");
        mReminderSet = integer(e, "Tasks:", "ReminderSet");
        mReminderTime = string(e, "Tasks:", "ReminderTime");
        mOrdinalDate = string(e, "Tasks:", "OrdinalDate");
        mSubOrdinalDate = string(e, "Tasks:", "SubOrdinalDate");
    }

    @Override
    protected Object[] children() {
        // With every property null this is an empty Flag, which clears the flag on the server.
        return new Object[]{mSubject, mStatus, mFlagType, mDateCompleted, mCompleteTime, mStartDate, mDueDate,
                mUtcStartDate, mUtcDueDate, mReminderSet, mReminderTime, mOrdinalDate, mSubOrdinalDate};
    }

    public static FlagElement createInstance(Element e) {
        return e == null ? null : new FlagElement(e);
    }

    /** The child of parent with that name as a text element of the namespace, or null. */
    static StringElement string(Element parent, String namespace, String name) {
        // Also used by MeetingRequestElement through a static import. Null text gives a null
        // property, never an empty element.
        String value = text(child(parent, name));
        // The empty anonymous subclass lets one helper build a tag of any namespace and name
        // without a class per tag.
        return value == null ? null : new StringElement(namespace, name, value) {
        };
    }

    /** The child of parent with that name as a number element of the namespace, or null. */
    static IntegerElement integer(Element parent, String namespace, String name) {
        // The text is handed to IntegerElement unparsed; a non-numeric value is not rejected here.
        String value = text(child(parent, name));
        return value == null ? null : new IntegerElement(namespace, name, value) {
        };
    }
}
