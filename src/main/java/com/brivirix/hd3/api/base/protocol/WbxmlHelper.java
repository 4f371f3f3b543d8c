/*
 * Holds the token tables that turn ActiveSync WBXML into named XML elements and back, and hands
 * out the serializer and parser that read them. A tag is found by two numbers: its code page,
 * which indexes both NAMESPACES and TAGS, and its token, which is FIRST_TAG plus the tag's
 * position in that page's array. Tag names repeat across pages (Status, for one, appears on many),
 * so a name is only unique together with its page's namespace. OPAQUE_TAGS names the tags whose
 * content is binary. The class holds no state of its own; every member is a constant or a factory.
 */
package com.brivirix.hd3.api.base.protocol;

import com.brivirix.hd3.domain.manager.FileManager;

/**
 * The ActiveSync code pages of WBXML (MS-ASWBXML), and the parser and serializer that use them.
 * Each page is an XML namespace; the tags of a page are listed from token 0x05 on, null where a
 * token is not defined.
 */
public final class WbxmlHelper {

    /** The first token of every page; 0x00 to 0x04 are WBXML's global tokens. */
    static final int FIRST_TAG = 0x05;

    /** The namespace of each page, as the XML form of ActiveSync declares it. */
    static final String[] NAMESPACES = {
            "AirSync:", "Contacts:", "Email:", "AirNotify:", "Calendar:", "Move:", "GetItemEstimate:",
            "FolderHierarchy:", "MeetingResponse:", "Tasks:", "ResolveRecipients:", "ValidateCert:",
            "Contacts2:", "Ping:", "Provision:", "Search:", "GAL:", "AirSyncBase:", "Settings:",
            "DocumentLibrary:", "ItemOperations:", "ComposeMail:", "Email2:", "Notes:",
            "RightsManagement:", "Find:",
    };

    /**
     * Row i is code page i, the same page whose namespace is NAMESPACES[i]; both arrays have 26
     * entries, pages 0 to 25, so adding a page means adding to both at the same index. Within a
     * row the token of an entry is FIRST_TAG plus its index. On page 21, SendMail at index 0 is
     * token 0x05 and Forwardees at index 16 is 0x15. The null at index 15 leaves token 0x14
     * without a name. Entries cannot be reordered or removed without shifting every later token on
     * that page. WBXML keeps the two high bits of a tag byte for its content and attribute flags,
     * so a page can hold at most 59 names (0x05 to 0x3F).
     */
    static final String[][] TAGS = {
            { // 0 AirSync
                    "Sync", "Responses", "Add", "Change", "Delete", "Fetch", "SyncKey", "ClientId",
                    "ServerId", "Status", "Collection", "Class", "Version", "CollectionId",
                    "GetChanges", "MoreAvailable", "WindowSize", "Commands", "Options",
                    "FilterType", "Truncation", "RTFTruncation", "Conflict", "Collections",
                    "ApplicationData", "DeletesAsMoves", "NotifyGUID", "Supported", "SoftDelete",
                    "MIMESupport", "MIMETruncation", "Wait", "Limit", "Partial", "ConversationMode",
                    "MaxItems", "HeartbeatInterval",
            },
            { // 1 Contacts
                    "Anniversary", "AssistantName", "AssistantPhoneNumber", "Birthday", "Body",
                    "BodySize", "BodyTruncated", "Business2PhoneNumber", "BusinessAddressCity",
                    "BusinessAddressCountry", "BusinessAddressPostalCode", "BusinessAddressState",
                    "BusinessAddressStreet", "BusinessFaxNumber", "BusinessPhoneNumber",
                    "CarPhoneNumber", "Categories", "Category", "Children", "Child", "CompanyName",
                    "Department", "Email1Address", "Email2Address", "Email3Address", "FileAs",
                    "FirstName", "Home2PhoneNumber", "HomeAddressCity", "HomeAddressCountry",
                    "HomeAddressPostalCode", "HomeAddressState", "HomeAddressStreet",
                    "HomeFaxNumber", "HomePhoneNumber", "JobTitle", "LastName", "MiddleName",
                    "MobilePhoneNumber", "OfficeLocation", "OtherAddressCity", "OtherAddressCountry",
                    "OtherAddressPostalCode", "OtherAddressState", "OtherAddressStreet",
                    "PagerNumber", "RadioPhoneNumber", "Spouse", "Suffix", "Title", "WebPage",
                    "YomiCompanyName", "YomiFirstName", "YomiLastName", "CompressedRTF", "Picture",
                    "Alias", "WeightedRank",
            },
            { // 2 Email
                    "Attachment", "Attachments", "AttName", "AttSize", "Att0Id", "AttMethod",
                    "AttRemoved", "Body", "BodySize", "BodyTruncated", "DateReceived", "DisplayName",
                    "DisplayTo", "Importance", "MessageClass", "Subject", "Read", "To", "Cc", "From",
                    "ReplyTo", "AllDayEvent", "Categories", "Category", "DtStamp", "EndTime",
                    "InstanceType", "BusyStatus", "Location", "MeetingRequest", "Organizer",
                    "RecurrenceId", "Reminder", "ResponseRequested", "Recurrences", "Recurrence",
                    "Type", "Until", "Occurrences", "Interval", "DayOfWeek", "DayOfMonth",
                    "WeekOfMonth", "MonthOfYear", "StartTime", "Sensitivity", "TimeZone",
                    "GlobalObjId", "ThreadTopic", "MIMEData", "MIMETruncated", "MIMESize",
                    "InternetCPID", "Flag", "Status", "ContentClass", "FlagType", "CompleteTime",
                    "DisallowNewTimeProposal",
            },
            { // 3 AirNotify
                    "Notify", "Notification", "Version", "LifeTime", "DeviceInfo", "Enable", "Folder",
                    "ServerId", "DeviceAddress", "ValidCarrierProfiles", "CarrierProfile", "Status",
                    "Responses", "Devices", "Device", "Id", "Expiry", "NotifyGUID",
                    "DeviceFriendlyName",
            },
            { // 4 Calendar
                    "TimeZone", "AllDayEvent", "Attendees", "Attendee", "Email", "Name", "Body",
                    "BodyTruncated", "BusyStatus", "Categories", "Category", "CompressedRTF",
                    "DtStamp", "EndTime", "Exception", "Exceptions", "Deleted", "ExceptionStartTime",
                    "Location", "MeetingStatus", "OrganizerEmail", "OrganizerName", "Recurrence",
                    "Type", "Until", "Occurrences", "Interval", "DayOfWeek", "DayOfMonth",
                    "WeekOfMonth", "MonthOfYear", "Reminder", "Sensitivity", "Subject", "StartTime",
                    "UID", "AttendeeStatus", "AttendeeType", "Attachment", "Attachments", "AttName",
                    "AttSize", "AttOid", "AttMethod", "AttRemoved", "DisplayName",
                    "DisallowNewTimeProposal", "ResponseRequested", "AppointmentReplyTime",
                    "ResponseType", "CalendarType", "IsLeapMonth", "FirstDayOfWeek",
                    "OnlineMeetingConfLink", "OnlineMeetingExternalLink", "ClientUid",
            },
            { // 5 Move
                    "MoveItems", "Move", "SrcMsgId", "SrcFldId", "DstFldId", "Response", "Status",
                    "DstMsgId",
            },
            { // 6 GetItemEstimate
                    "GetItemEstimate", "Version", "Collections", "Collection", "Class",
                    "CollectionId", "DateTime", "Estimate", "Response", "Status",
            },
            { // 7 FolderHierarchy
                    "Folders", "Folder", "DisplayName", "ServerId", "ParentId", "Type", "Response",
                    "Status", "ContentClass", "Changes", "Add", "Delete", "Update", "SyncKey",
                    "FolderCreate", "FolderDelete", "FolderUpdate", "FolderSync", "Count", "Version",
            },
            { // 8 MeetingResponse
                    "CalendarId", "CollectionId", "MeetingResponse", "RequestId", "Request", "Result",
                    "Status", "UserResponse", "Version", "InstanceId", null, "ProposedStartTime",
                    "ProposedEndTime", "SendResponse",
            },
            { // 9 Tasks
                    "Body", "BodySize", "BodyTruncated", "Categories", "Category", "Complete",
                    "DateCompleted", "DueDate", "UtcDueDate", "Importance", "Recurrence", "Type",
                    "Start", "Until", "Occurrences", "Interval", "DayOfMonth", "DayOfWeek",
                    "WeekOfMonth", "MonthOfYear", "Regenerate", "DeadOccur", "ReminderSet",
                    "ReminderTime", "Sensitivity", "StartDate", "UtcStartDate", "Subject",
                    "CompressedRTF", "OrdinalDate", "SubOrdinalDate", "CalendarType", "IsLeapMonth",
                    "FirstDayOfWeek",
            },
            { // 10 ResolveRecipients
                    "ResolveRecipients", "Response", "Status", "Type", "Recipient", "DisplayName",
                    "EmailAddress", "Certificates", "Certificate", "MiniCertificate", "Options", "To",
                    "CertificateRetrieval", "RecipientCount", "MaxCertificates",
                    "MaxAmbiguousRecipients", "CertificateCount", "Availability", "StartTime",
                    "EndTime", "MergedFreeBusy", "Picture", "MaxSize", "Data", "MaxPictures",
            },
            { // 11 ValidateCert
                    "ValidateCert", "Certificates", "Certificate", "CertificateChain", "CheckCRL",
                    "Status",
            },
            { // 12 Contacts2
                    "CustomerId", "GovernmentId", "IMAddress", "IMAddress2", "IMAddress3",
                    "ManagerName", "CompanyMainPhone", "AccountName", "NickName", "MMS",
            },
            { // 13 Ping
                    "Ping", "AutdState", "Status", "HeartbeatInterval", "Folders", "Folder", "Id",
                    "Class", "MaxFolders",
            },
            { // 14 Provision
                    "Provision", "Policies", "Policy", "PolicyType", "PolicyKey", "Data", "Status",
                    "RemoteWipe", "EASProvisionDoc", "DevicePasswordEnabled",
                    "AlphanumericDevicePasswordRequired", "RequireStorageCardEncryption",
                    "PasswordRecoveryEnabled", "DocumentBrowseEnabled", "AttachmentsEnabled",
                    "MinDevicePasswordLength", "MaxInactivityTimeDeviceLock",
                    "MaxDevicePasswordFailedAttempts", "MaxAttachmentSize",
                    "AllowSimpleDevicePassword", "DevicePasswordExpiration", "DevicePasswordHistory",
                    "AllowStorageCard", "AllowCamera", "RequireDeviceEncryption",
                    "AllowUnsignedApplications", "AllowUnsignedInstallationPackages",
                    "MinDevicePasswordComplexCharacters", "AllowWiFi", "AllowTextMessaging",
                    "AllowPOPIMAPEmail", "AllowBluetooth", "AllowIrDA", "RequireManualSyncWhenRoaming",
                    "AllowDesktopSync", "MaxCalendarAgeFilter", "AllowHTMLEmail", "MaxEmailAgeFilter",
                    "MaxEmailBodyTruncationSize", "MaxEmailHTMLBodyTruncationSize",
                    "RequireSignedSMIMEMessages", "RequireEncryptedSMIMEMessages",
                    "RequireSignedSMIMEAlgorithm", "RequireEncryptionSMIMEAlgorithm",
                    "AllowSMIMEEncryptionAlgorithmNegotiation", "AllowSMIMESoftCerts", "AllowBrowser",
                    "AllowConsumerEmail", "AllowRemoteDesktop", "AllowInternetSharing",
                    "UnapprovedInROMApplicationList", "ApplicationName", "ApprovedApplicationList",
                    "Hash", "AccountOnlyRemoteWipe",
            },
            { // 15 Search
                    "Search", "Stores", "Store", "Name", "Query", "Options", "Range", "Status",
                    "Response", "Result", "Properties", "Total", "EqualTo", "Value", "And", "Or",
                    "FreeText", "SubstringOp", "DeepTraversal", "LongId", "RebuildResults",
                    "LessThan", "GreaterThan", "Schema", "Supported", "UserName", "Password",
                    "ConversationId", "Picture", "MaxSize", "MaxPictures",
            },
            { // 16 GAL
                    "DisplayName", "Phone", "Office", "Title", "Company", "Alias", "FirstName",
                    "LastName", "HomePhone", "MobilePhone", "EmailAddress", "Picture", "Status",
                    "Data",
            },
            { // 17 AirSyncBase
                    "BodyPreference", "Type", "TruncationSize", "AllOrNone", null, "Body", "Data",
                    "EstimatedDataSize", "Truncated", "Attachments", "Attachment", "DisplayName",
                    "FileReference", "Method", "ContentId", "ContentLocation", "IsInline",
                    "NativeBodyType", "ContentType", "Preview", "BodyPartPreference", "BodyPart",
                    "Status", "Add", "Delete", "ClientId", "Content", "Location", "Annotation",
                    "Street", "City", "State", "Country", "PostalCode", "Latitude", "Longitude",
                    "Accuracy", "Altitude", "AltitudeAccuracy", "LocationUri", "InstanceId",
            },
            { // 18 Settings
                    "Settings", "Status", "Get", "Set", "Oof", "OofState", "StartTime", "EndTime",
                    "OofMessage", "AppliesToInternal", "AppliesToExternalKnown",
                    "AppliesToExternalUnknown", "Enabled", "ReplyMessage", "BodyType",
                    "DevicePassword", "Password", "DeviceInformation", "Model", "IMEI", "FriendlyName",
                    "OS", "OSLanguage", "PhoneNumber", "UserInformation", "EmailAddresses",
                    "SMTPAddress", "UserAgent", "EnableOutboundSMS", "MobileOperator",
                    "PrimarySmtpAddress", "Accounts", "Account", "AccountId", "AccountName",
                    "UserDisplayName", "SendDisabled", null, "RightsManagementInformation",
            },
            { // 19 DocumentLibrary
                    "LinkId", "DisplayName", "IsFolder", "CreationDate", "LastModifiedDate",
                    "IsHidden", "ContentLength", "ContentType",
            },
            { // 20 ItemOperations
                    "ItemOperations", "Fetch", "Store", "Options", "Range", "Total", "Properties",
                    "Data", "Status", "Response", "Version", "Schema", "Part", "EmptyFolderContents",
                    "DeleteSubFolders", "UserName", "Password", "Move", "DstFldId", "ConversationId",
                    "MoveAlways",
            },
            { // 21 ComposeMail
                    "SendMail", "SmartForward", "SmartReply", "SaveInSentItems", "ReplaceMime", "Type",
                    "Source", "FolderId", "ItemId", "LongId", "InstanceId", "Mime", "ClientId",
                    "Status", "AccountId", null, "Forwardees", "Forwardee", "ForwardeeName",
                    "ForwardeeEmail",
            },
            { // 22 Email2
                    "UmCallerID", "UmUserNotes", "UmAttDuration", "UmAttOrder", "ConversationId",
                    "ConversationIndex", "LastVerbExecuted", "LastVerbExecutionTime",
                    "ReceivedAsBcc", "Sender", "CalendarType", "IsLeapMonth", "AccountId",
                    "FirstDayOfWeek", "MeetingMessageType", null, "IsDraft", "Bcc", "Send",
            },
            { // 23 Notes
                    "Subject", "MessageClass", "LastModifiedDate", "Categories", "Category",
            },
            { // 24 RightsManagement
                    "RightsManagementSupport", "RightsManagementTemplates",
                    "RightsManagementTemplate", "RightsManagementLicense", "EditAllowed",
                    "ReplyAllowed", "ReplyAllAllowed", "ForwardAllowed", "ModifyRecipientsAllowed",
                    "ExtractAllowed", "PrintAllowed", "ExportAllowed", "ProgrammaticAccessAllowed",
                    "Owner", "ContentExpiryDate", "TemplateID", "TemplateName", "TemplateDescription",
                    "ContentOwner", "RemoveRightsManagementProtection",
            },
            { // 25 Find
                    "Find", "SearchId", "ExecuteSearch", "MailBoxSearchCriterion", "Query", "Status",
                    "FreeText", "Options", "Range", "DeepTraversal", null, null, "Response", "Result",
                    "Properties", "Preview", "HasAttachments", "Total", "DisplayCc", "DisplayBcc",
                    "GalSearchCriterion", null, null, null, null, null, null, "MaxPictures", "MaxSize",
                    "Picture",
            },
    };

    /**
     * The tags that carry binary data, which WBXML sends as opaque bytes and the XML form as
     * base64 text.
     */
    static final String[] OPAQUE_TAGS = {
            "Email2:ConversationId", "Email2:ConversationIndex", "ItemOperations:ConversationId",
            "Search:ConversationId",
    };

    /**
     * The private constructor means no instance is ever made; the tables and factories are used
     * statically.
     */
    private WbxmlHelper() {
    }

    /**
     * The serializer writes its output as it goes, so it needs no file of its own; fileManager is
     * the one the request was given.
     */
    public static WbxmlSerializer createSerializer(FileManager fileManager) {
        // Each call builds a new serializer, so two requests never write through the same
        // instance. No file is opened or created here for the output.
        return new WbxmlSerializer();
    }

    /**
     * @param processNamespaces whether each element gets the namespace of its code page; without,
     *                          elements are known by their names alone
     */
    public static WbxmlParser createParser(boolean processNamespaces) {
        // Each call returns a new parser built with the caller's choice of namespace handling, so
        // one parser is never shared between responses. The parser is made here without its input;
        // what it reads is not set by this factory.
        return new WbxmlParser(processNamespaces);
    }
}
