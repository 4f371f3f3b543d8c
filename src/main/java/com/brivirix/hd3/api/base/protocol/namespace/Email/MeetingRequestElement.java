/*
 * Reads a meeting request's details from a parsed Email element into typed fields, one child
 * lookup per property, and hands them back as children in a fixed order. Scalar properties go
 * through the string and integer helpers shared with FlagElement. The recurrences are parsed as a
 * bare array and, when handed back, wrapped in an inner Recurrences element that reads the outer
 * list. Objects are made only through createInstance, which maps a missing element to null.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Email;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

import static com.brivirix.hd3.api.base.protocol.namespace.Email.FlagElement.integer;
import static com.brivirix.hd3.api.base.protocol.namespace.Email.FlagElement.string;

/**
 * The meeting of a meeting request (or cancellation) message: its times, place, organizer,
 * recurrences, global object id and time zone, and the kind of meeting message (an Email2
 * property). Each is null when absent; the recurrences are null when there are none.
 */
public class MeetingRequestElement extends TopLevelElement {

    public final IntegerElement mAllDayEvent;
    public final StringElement mStartTime;
    public final StringElement mDtStamp;
    public final StringElement mEndTime;
    public final IntegerElement mInstanceType;
    public final StringElement mLocation;
    public final StringElement mOrganizer;
    public final StringElement mRecurrenceId;
    public final IntegerElement mReminder;
    public final IntegerElement mResponseRequested;
    /**
     * Parsed by ApplicationDataElement.Recurrence rather than by the string and integer helpers.
     */
    public final ApplicationDataElement.Recurrence[] mRecurrences;
    public final IntegerElement mSensitivity;
    public final IntegerElement mBusyStatus;
    public final StringElement mTimeZone;
    public final StringElement mGlobalObjId;
    public final IntegerElement mDisallowNewTimeProposal;
    public final IntegerElement mMeetingMessageType;

    private MeetingRequestElement(Element e) {
        super("Email:", "MeetingRequest");
        // The helpers find a child by its name alone and use the namespace argument only to label
        // the element they build, so the namespace given here does not change which child is read.
        mAllDayEvent = integer(e, "Email:", "AllDayEvent");
        mStartTime = string(e, "Email:", "StartTime");
        mDtStamp = string(e, "Email:", "DtStamp");
        mEndTime = string(e, "Email:", "EndTime");
        mInstanceType = integer(e, "Email:", "InstanceType");
        mLocation = string(e, "Email:", "Location");
        mOrganizer = string(e, "Email:", "Organizer");
        mRecurrenceId = string(e, "Email:", "RecurrenceId");
        mReminder = integer(e, "Email:", "Reminder");
        mResponseRequested = integer(e, "Email:", "ResponseRequested");
        // The Recurrence items sit inside a Recurrences tag, so that child is fetched first and
        // each walks its Recurrence children, passing both the Email: and Email2: namespaces to
        // the Recurrence parser.
        mRecurrences = each(child(e, "Recurrences"), "Recurrence",
                r -> ApplicationDataElement.Recurrence.createInstance("Email:", "Email2:", r),
                ApplicationDataElement.Recurrence[]::new);
        mSensitivity = integer(e, "Email:", "Sensitivity");
        mBusyStatus = integer(e, "Email:", "BusyStatus");
        mTimeZone = string(e, "Email:", "TimeZone");
        mGlobalObjId = string(e, "Email:", "GlobalObjId");
        mDisallowNewTimeProposal = integer(e, "Email:", "DisallowNewTimeProposal");
        // The only Email2: property here; it is found by name like the rest, and the namespace
        // only labels the built element.
        mMeetingMessageType = integer(e, "Email2:", "MeetingMessageType");
    }

    @Override
    protected Object[] children() {
        // mRecurrences is stored without its enclosing tag, so a new Recurrences wrapper is made
        // on each call, and only when there is a list, to put that tag back around the items.
        return new Object[]{mAllDayEvent, mStartTime, mDtStamp, mEndTime, mInstanceType, mLocation, mOrganizer,
                mRecurrenceId, mReminder, mResponseRequested, mRecurrences == null ? null : new Recurrences(),
                mSensitivity, mBusyStatus, mTimeZone, mGlobalObjId, mDisallowNewTimeProposal, mMeetingMessageType};
    }

    public static MeetingRequestElement createInstance(Element e) {
        return e == null ? null : new MeetingRequestElement(e);
    }

    /** The Recurrences tag around the recurrences, for the XML form. */
    private class Recurrences extends TopLevelElement {

        Recurrences() {
            super("Email:", "Recurrences");
        }

        @Override
        protected Object[] children() {
            // Recurrences is an inner, non-static class, so this reads the outer object's
            // mRecurrences at call time and needs no copy of the array.
            return new Object[]{mRecurrences};
        }
    }
}
