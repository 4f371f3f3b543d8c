package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.CategoriesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.FlagElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.MIMETruncatedElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.MeetingRequestElement;
import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;
import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The data of an item. A reply gives, by the item's class, its email properties (Email, SMS) or
 * calendar properties (Calendar), and its AirSyncBase body, attachments and rights management
 * license; each is null when absent. A request (an Add or Change the client sends) carries the
 * properties it is given.
 */
public class ApplicationDataElement extends TopLevelElement {

    public final EmailProperties mEmailProperties;
    public final CalendarProperties mCalendarProperties;
    public final BodyElement mBody;
    public final AttachmentsElement mAttachments;
    public final RightsManagementLicenseElement mRMLicense;
    /**
     * Non-null only for data built by the public constructor. The parsed fields then stay null,
     * and children() writes these instead.
     */
    private final Object[] mProperties;

    /**
     * The data of an item to send.
     *
     * @param properties the item's property elements in schema order (elements, arrays or lists of
     *                   them, null for absent ones); an AttachmentsElement among them is also
     *                   {@link #mAttachments}
     */
    public ApplicationDataElement(Object... properties) {
        super("AirSync:", "ApplicationData");
        AttachmentsElement attachments = null;
        // Only a reference is picked out; the AttachmentsElement is still written from mProperties
        // along with the rest.
        for (Object property : properties) {
            if (property instanceof AttachmentsElement) {
                attachments = (AttachmentsElement) property;
            }
        }
        mEmailProperties = null;
        mCalendarProperties = null;
        mBody = null;
        mAttachments = attachments;
        mRMLicense = null;
        mProperties = properties;
    }

    private ApplicationDataElement(EmailProperties emailProperties, CalendarProperties calendarProperties,
                                   BodyElement body, AttachmentsElement attachments,
                                   RightsManagementLicenseElement rmLicense) {
        super("AirSync:", "ApplicationData");
        mEmailProperties = emailProperties;
        mCalendarProperties = calendarProperties;
        mBody = body;
        mAttachments = attachments;
        mRMLicense = rmLicense;
        mProperties = null;
    }

    @Override
    protected Object[] children() {
        // In the parsed form, EmailProperties and CalendarProperties are iterables, so their
        // elements are written as direct children of ApplicationData.
        return mProperties != null ? mProperties
                : new Object[]{mEmailProperties, mCalendarProperties, mBody, mAttachments, mRMLicense};
    }

    /**
     * @param klass the class of the item (its own, else its collection's or the requested one);
     *              null reads both email and calendar properties
     */
    public static ApplicationDataElement createInstance(Element e, ClassElement klass) {
        if (e == null) {
            return null;
        }
        // A null class reads both kinds of properties. SMS is read as email. Any other class reads
        // neither, which leaves only the body, attachments and license.
        boolean email = klass == null || klass == ClassElement.EMAIL || klass == ClassElement.SMS;
        boolean calendar = klass == null || klass == ClassElement.CALENDAR;
        return new ApplicationDataElement(
                email ? EmailProperties.createInstance(e) : null,
                calendar ? CalendarProperties.createInstance(e) : null,
                BodyElement.createInstance(child(e, "Body")),
                AttachmentsElement.createInstance(child(e, "Attachments")),
                RightsManagementLicenseElement.createInstance(child(e, "RightsManagementLicense")));
    }

    /** The child of parent with that name as a text element of the namespace, or null. */
    private static StringElement string(Element parent, String namespace, String name) {
        String value = text(child(parent, name));
        // An absent child gives null rather than an empty element, so the property is neither kept
        // nor written.
        return value == null ? null : new StringElement(namespace, name, value) {
        };
    }

    /** The child of parent with that name as a number element of the namespace, or null. */
    private static IntegerElement integer(Element parent, String namespace, String name) {
        String value = text(child(parent, name));
        return value == null ? null : new IntegerElement(namespace, name, value) {
        };
    }

    /** A tag of the namespace around the children, for the XML form; null when they are null. */
    private static TopLevelElement group(String namespace, String name, Object children) {
        // Null children give no wrapper, so no empty Attendees or Exceptions tag is written.
        return children == null ? null : new TopLevelElement(namespace, name) {
            @Override
            protected Object[] children() {
                // The children are an array or an iterable, wrapped as the one child of the tag.
                return new Object[]{children};
            }
        };
    }

    /**
     * The properties of a message (Email, Email2 and AirSyncBase code pages) in an item's data, a
     * search result or a fetched item; each is null when the server didn't send it. It iterates
     * over its elements, so that a container writes them as its own children.
     */
    public static class EmailProperties implements Iterable<Object> {

        public final StringElement mTo;
        public final StringElement mCc;
        public final StringElement mFrom;
        public final StringElement mSubject;
        public final StringElement mReplyTo;
        public final StringElement mDateReceived;
        public final StringElement mDisplayTo;
        public final StringElement mThreadTopic;
        /** 0 low, 1 normal, 2 high. */
        public final EnumerationElement mImportance;
        public final IntegerElement mRead;
        /** The plain text body of EAS 2.5 (Email code page). */
        public final StringElement mBody;
        public final IntegerElement mBodySize;
        public final IntegerElement mBodyTruncated;
        /** The message's MIME of EAS 2.5. */
        public final StringElement mMimeData;
        public final IntegerElement mMimeSize;
        public MIMETruncatedElement mMimeTruncated;
        public final StringElement mMessageClass;
        public final MeetingRequestElement mMeetingRequest;
        public final IntegerElement mInternetCPID;
        public final FlagElement mFlag;
        public final StringElement mContentClass;
        public final CategoriesElement mCategories;
        public final IntegerElement mNativeBodyType;
        public final StringElement mUmCallerID;
        public final StringElement mUmUserNotes;
        public final StringElement mConversationId;
        public final StringElement mConversationIndex;
        /** 1 replied to sender, 2 replied to all, 3 forwarded. */
        public final IntegerElement mLastVerbExecuted;
        public final StringElement mLastVerbExecutionTime;
        public final IntegerElement mReceivedAsBcc;
        public final StringElement mSender;
        public final StringElement mAccountId;
        public final IntegerElement mIsDraft;
        public final StringElement mBcc;
        /** MIME data fetched apart from the properties (see {@link #setTempMimeData}), or null. */
        public byte[] mTempMimeData;

        private EmailProperties(Element e) {
            mTo = string(e, "Email:", "To");
            mCc = string(e, "Email:", "Cc");
            mFrom = string(e, "Email:", "From");
            mSubject = string(e, "Email:", "Subject");
            mReplyTo = string(e, "Email:", "ReplyTo");
            mDateReceived = string(e, "Email:", "DateReceived");
            mDisplayTo = string(e, "Email:", "DisplayTo");
            mThreadTopic = string(e, "Email:", "ThreadTopic");
            // Read as an enumeration, unlike the other number properties.
            String importance = text(child(e, "Importance"));
            mImportance = importance == null ? null : new EnumerationElement("Email:", "Importance", importance) {
            };
            mRead = integer(e, "Email:", "Read");
            // The lookup takes no code page, so it finds the Email Body and the AirSyncBase Body
            // alike.
            Element body = child(e, "Body");
            // A Body with child elements is the AirSyncBase form and is left to BodyElement; only
            // a text-only Body is kept here.
            mBody = body == null || hasElements(body) ? null : string(e, "Email:", "Body");
            mBodySize = integer(e, "Email:", "BodySize");
            mBodyTruncated = integer(e, "Email:", "BodyTruncated");
            mMimeData = string(e, "Email:", "MIMEData");
            mMimeSize = integer(e, "Email:", "MIMESize");
            mMimeTruncated = MIMETruncatedElement.createInstance(child(e, "MIMETruncated"));
            mMessageClass = string(e, "Email:", "MessageClass");
            mMeetingRequest = MeetingRequestElement.createInstance(child(e, "MeetingRequest"));
            mInternetCPID = integer(e, "Email:", "InternetCPID");
            mFlag = FlagElement.createInstance(child(e, "Flag"));
            mContentClass = string(e, "Email:", "ContentClass");
            mCategories = CategoriesElement.createInstance(child(e, "Categories"));
            // An AirSyncBase property, kept with the message's properties.
            mNativeBodyType = integer(e, "AirSyncBase:", "NativeBodyType");
            mUmCallerID = string(e, "Email2:", "UmCallerID");
            mUmUserNotes = string(e, "Email2:", "UmUserNotes");
            mConversationId = string(e, "Email2:", "ConversationId");
            mConversationIndex = string(e, "Email2:", "ConversationIndex");
            mLastVerbExecuted = integer(e, "Email2:", "LastVerbExecuted");
            mLastVerbExecutionTime = string(e, "Email2:", "LastVerbExecutionTime");
            mReceivedAsBcc = integer(e, "Email2:", "ReceivedAsBcc");
            mSender = string(e, "Email2:", "Sender");
            mAccountId = string(e, "Email2:", "AccountId");
            mIsDraft = integer(e, "Email2:", "IsDraft");
            mBcc = string(e, "Email2:", "Bcc");
        }

        /** The properties of that item, data or result; null for null. */
        public static EmailProperties createInstance(Element e) {
            return e == null ? null : new EmailProperties(e);
        }

        /** Keeps MIME data that was fetched for the message apart from these properties. */
        public void setTempMimeData(byte[] mimeData) {
            // Not part of iterator(), so it is never written back as a child.
            mTempMimeData = mimeData;
        }

        @Override
        public Iterator<Object> iterator() {
            // This order is the order the elements are written in. A field left out of this list
            // is parsed but never written.
            return Arrays.<Object>asList(mTo, mCc, mFrom, mSubject, mReplyTo, mDateReceived, mDisplayTo,
                    mThreadTopic, mImportance, mRead, mBody, mBodySize, mBodyTruncated, mMimeData, mMimeSize,
                    mMimeTruncated, mMessageClass, mMeetingRequest, mInternetCPID, mFlag, mContentClass,
                    mCategories, mNativeBodyType, mUmCallerID, mUmUserNotes, mConversationId, mConversationIndex,
                    mLastVerbExecuted, mLastVerbExecutionTime, mReceivedAsBcc, mSender, mAccountId, mIsDraft,
                    mBcc).iterator();
        }

        /** Whether e has child elements rather than text alone (an AirSyncBase Body). */
        private static boolean hasElements(Element e) {
            for (int i = 0; i < e.getChildCount(); i++) {
                // A text-only Body has no element children; any element child marks the
                // AirSyncBase form.
                if (e.getType(i) == Node.ELEMENT) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The properties of an appointment (Calendar code page) in an item's data or a search result,
     * or of one exception of a recurring appointment (which adds Deleted and ExceptionStartTime).
     * Each is null when the server didn't send it; the attendees and exceptions are null when
     * there are none. It iterates over its elements, so that a container writes them as its own
     * children.
     */
    public static class CalendarProperties implements Iterable<Object> {

        public final StringElement mTimeZone;
        public final IntegerElement mAllDayEvent;
        public final IntegerElement mBusyStatus;
        public final StringElement mOrganizerName;
        public final StringElement mOrganizerEmail;
        public final StringElement mDtStamp;
        public final StringElement mEndTime;
        public final StringElement mLocation;
        public final IntegerElement mReminder;
        public final IntegerElement mSensitivity;
        public final StringElement mSubject;
        public final StringElement mStartTime;
        public final StringElement mUID;
        public final IntegerElement mMeetingStatus;
        public final Attendee[] mAttendees;
        public final CategoriesElement mCategories;
        public final Recurrence mRecurrence;
        public final CalendarProperties[] mExceptions;
        public final IntegerElement mDeleted;
        public final StringElement mExceptionStartTime;
        public final IntegerElement mResponseRequested;
        public final StringElement mAppointmentReplyTime;
        public final IntegerElement mResponseType;
        public final IntegerElement mDisallowNewTimeProposal;
        public final StringElement mOnlineMeetingConfLink;
        public final StringElement mOnlineMeetingExternalLink;
        public final StringElement mClientUid;

        private CalendarProperties(Element e) {
            mTimeZone = string(e, "Calendar:", "TimeZone");
            mAllDayEvent = integer(e, "Calendar:", "AllDayEvent");
            mBusyStatus = integer(e, "Calendar:", "BusyStatus");
            mOrganizerName = string(e, "Calendar:", "OrganizerName");
            mOrganizerEmail = string(e, "Calendar:", "OrganizerEmail");
            mDtStamp = string(e, "Calendar:", "DtStamp");
            mEndTime = string(e, "Calendar:", "EndTime");
            mLocation = string(e, "Calendar:", "Location");
            mReminder = integer(e, "Calendar:", "Reminder");
            mSensitivity = integer(e, "Calendar:", "Sensitivity");
            mSubject = string(e, "Calendar:", "Subject");
            mStartTime = string(e, "Calendar:", "StartTime");
            mUID = string(e, "Calendar:", "UID");
            mMeetingStatus = integer(e, "Calendar:", "MeetingStatus");
            mAttendees = each(child(e, "Attendees"), "Attendee", Attendee::createInstance, Attendee[]::new);
            mCategories = CategoriesElement.createInstance(child(e, "Categories"));
            // The whole recurrence is on the Calendar page here; a meeting request reads it from
            // the Email and Email2 pages.
            mRecurrence = Recurrence.createInstance("Calendar:", "Calendar:", child(e, "Recurrence"));
            // Each Exception is read with this same constructor, skipping createInstance, so an
            // empty Exception still gives an object whose fields are all null.
            mExceptions = each(child(e, "Exceptions"), "Exception", CalendarProperties::new,
                    CalendarProperties[]::new);
            mDeleted = integer(e, "Calendar:", "Deleted");
            mExceptionStartTime = string(e, "Calendar:", "ExceptionStartTime");
            mResponseRequested = integer(e, "Calendar:", "ResponseRequested");
            mAppointmentReplyTime = string(e, "Calendar:", "AppointmentReplyTime");
            mResponseType = integer(e, "Calendar:", "ResponseType");
            mDisallowNewTimeProposal = integer(e, "Calendar:", "DisallowNewTimeProposal");
            mOnlineMeetingConfLink = string(e, "Calendar:", "OnlineMeetingConfLink");
            mOnlineMeetingExternalLink = string(e, "Calendar:", "OnlineMeetingExternalLink");
            mClientUid = string(e, "Calendar:", "ClientUid");
        }

        /** The calendar properties of that item, data or result; null when it carries none. */
        public static CalendarProperties createInstance(Element e) {
            if (e == null) {
                return null;
            }
            // An object is built just to test it; a null class reads every item's data this way.
            CalendarProperties properties = new CalendarProperties(e);
            for (Object property : properties) {
                // Null when no calendar property was found, so email data read with a null class
                // gets no empty calendar object.
                if (property != null) {
                    return properties;
                }
            }
            return null;
        }

        @Override
        public Iterator<Object> iterator() {
            // Attendees and Exceptions get wrapper tags, and each exception gets its own Exception
            // tag, because CalendarProperties is not an element itself.
            return Arrays.<Object>asList(mTimeZone, mAllDayEvent, mBusyStatus, mOrganizerName, mOrganizerEmail,
                    mDtStamp, mEndTime, mLocation, mReminder, mSensitivity, mSubject, mStartTime, mUID,
                    mMeetingStatus, group("Calendar:", "Attendees", mAttendees), mCategories, mRecurrence,
                    group("Calendar:", "Exceptions", mExceptions == null ? null : Arrays.stream(mExceptions)
                            .map(x -> group("Calendar:", "Exception", x)).toArray()),
                    mDeleted, mExceptionStartTime, mResponseRequested, mAppointmentReplyTime, mResponseType,
                    mDisallowNewTimeProposal, mOnlineMeetingConfLink, mOnlineMeetingExternalLink,
                    mClientUid).iterator();
        }
    }

    /**
     * An attendee of an appointment: address, name, status (0 unknown, 2 tentative, 3 accept,
     * 4 decline, 5 not responded) and type (1 required, 2 optional, 3 resource).
     */
    public static class Attendee extends TopLevelElement {

        public final StringElement mEmail;
        public final StringElement mName;
        public final IntegerElement mAttendeeStatus;
        public final IntegerElement mAttendeeType;

        private Attendee(Element e) {
            super("Calendar:", "Attendee");
            mEmail = string(e, "Calendar:", "Email");
            mName = string(e, "Calendar:", "Name");
            mAttendeeStatus = integer(e, "Calendar:", "AttendeeStatus");
            mAttendeeType = integer(e, "Calendar:", "AttendeeType");
        }

        @Override
        protected Object[] children() {
            // Schema order; a null child is an attendee property the server did not send.
            return new Object[]{mEmail, mName, mAttendeeStatus, mAttendeeType};
        }

        static Attendee createInstance(Element e) {
            return e == null ? null : new Attendee(e);
        }
    }

    /**
     * How an appointment or a meeting request recurs: type (0 daily, 1 weekly, 2 monthly, 3 monthly
     * on the nth day, 5 yearly, 6 yearly on the nth day), interval, end (Until or Occurrences) and
     * the days, weeks and months it falls on, with the calendar type, leap month and first day of
     * the week.
     */
    public static class Recurrence extends TopLevelElement {

        public final IntegerElement mType;
        public final IntegerElement mOccurrences;
        public final IntegerElement mInterval;
        public final IntegerElement mWeekOfMonth;
        public final IntegerElement mDayOfWeek;
        public final IntegerElement mMonthOfYear;
        public final StringElement mUntil;
        public final IntegerElement mDayOfMonth;
        public final IntegerElement mCalendarType;
        public final IntegerElement mIsLeapMonth;
        public final IntegerElement mFirstDayOfWeek;

        private Recurrence(String namespace, String extraNamespace, Element e) {
            // The Recurrence tag itself takes the main code page; only the last three children use
            // extraNamespace.
            super(namespace, "Recurrence");
            mType = integer(e, namespace, "Type");
            mOccurrences = integer(e, namespace, "Occurrences");
            mInterval = integer(e, namespace, "Interval");
            mWeekOfMonth = integer(e, namespace, "WeekOfMonth");
            mDayOfWeek = integer(e, namespace, "DayOfWeek");
            mMonthOfYear = integer(e, namespace, "MonthOfYear");
            mUntil = string(e, namespace, "Until");
            mDayOfMonth = integer(e, namespace, "DayOfMonth");
            // These three come from extraNamespace, which is Email2 rather than Email in a meeting
            // request.
            mCalendarType = integer(e, extraNamespace, "CalendarType");
            mIsLeapMonth = integer(e, extraNamespace, "IsLeapMonth");
            mFirstDayOfWeek = integer(e, extraNamespace, "FirstDayOfWeek");
        }

        @Override
        protected Object[] children() {
            return new Object[]{mType, mOccurrences, mInterval, mWeekOfMonth, mDayOfWeek, mMonthOfYear, mUntil,
                    mDayOfMonth, mCalendarType, mIsLeapMonth, mFirstDayOfWeek};
        }

        /**
         * @param namespace      the code page of the recurrence ("Calendar:", or "Email:" in a
         *                       meeting request)
         * @param extraNamespace the code page of CalendarType, IsLeapMonth and FirstDayOfWeek
         *                       ("Calendar:", or "Email2:" in a meeting request)
         */
        public static Recurrence createInstance(String namespace, String extraNamespace, Element e) {
            return e == null ? null : new Recurrence(namespace, extraNamespace, e);
        }
    }
}
