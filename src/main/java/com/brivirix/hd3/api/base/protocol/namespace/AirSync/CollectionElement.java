package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.model.EASVersion;

import org.kxml2.kdom.Element;

/**
 * A collection of a Sync. The request names it by sync key and id with how to sync it (deletes as
 * moves, get changes, window size, options) and the client's changes; the reply gives its new sync
 * key, status, whether more changes wait, the server's changes and the results of the client's.
 * Class goes into the request's Collection only below EAS 12.1, the versions that know it there.
 */
public class CollectionElement extends TopLevelElement {

    public final ClassElement mClass;
    public final SyncKeyElement mSyncKey;
    public final CollectionIdElement mCollectionId;
    public final StatusElement mStatus;
    /** Present when the server has more changes than the window held. */
    public final EmptyElement mMoreAvailable;
    public final CommandsElement mCommands;
    public final ResponsesElement mResponses;
    private final TopLevelElement mNotifyGuid;
    private final SupportedElement mSupported;
    private final DeletesAsMovesElement mDeletesAsMoves;
    private final GetChangesElement mGetChanges;
    private final WindowSizeElement mWindowSize;
    private final TopLevelElement mConversationMode;
    private final OptionsElement[] mOptions;
    /** The version the request is written for, which SyncElement sets; null writes Class. */
    EASVersion mVersion;

    private CollectionElement(ClassElement klass, SyncKeyElement syncKey, TopLevelElement notifyGuid,
                              CollectionIdElement collectionId, SupportedElement supported,
                              DeletesAsMovesElement deletesAsMoves, GetChangesElement getChanges,
                              WindowSizeElement windowSize, TopLevelElement conversationMode,
                              OptionsElement[] options, CommandsElement commands, StatusElement status,
                              EmptyElement moreAvailable, ResponsesElement responses) {
        super("AirSync:", "Collection");
        mClass = klass;
        mSyncKey = syncKey;
        mNotifyGuid = notifyGuid;
        mCollectionId = collectionId;
        mSupported = supported;
        mDeletesAsMoves = deletesAsMoves;
        mGetChanges = getChanges;
        mWindowSize = windowSize;
        mConversationMode = conversationMode;
        mOptions = options;
        mCommands = commands;
        mStatus = status;
        mMoreAvailable = moreAvailable;
        mResponses = responses;
    }

    @Override
    protected Object[] children() {
        // Class is written when no version is set and for versions below 12.1, for example 2.5 and
        // 12.0. It is dropped for 12.1 and 14.0, though mClass stays set.
        boolean withClass = mVersion == null || mVersion.compareTo(EASVersion.EAS_12_1) < 0;
        return new Object[]{withClass ? mClass : null, mSyncKey, mNotifyGuid, mCollectionId, mStatus,
                mMoreAvailable, mSupported, mDeletesAsMoves, mGetChanges, mWindowSize, mConversationMode,
                mOptions, mCommands, mResponses};
    }

    /**
     * The first Sync of a collection, with sync key 0, which only asks the server for a key.
     */
    public static CollectionElement createInstance(ClassElement klass, CollectionIdElement collectionId,
                                                   SupportedElement supported) {
        // The initial Sync sends only class, key, id and supported properties. It has no options,
        // window or commands, since it only asks for a key.
        return new CollectionElement(klass, SyncKeyElement.INITIAL_SYNC_KEY, null, collectionId, supported, null,
                null, null, null, null, null, null, null, null);
    }

    /**
     * A collection to sync from EAS 14.0, which may carry several Options (one per class, such as
     * SMS and Email).
     *
     * @param supported        properties the client keeps, or null
     * @param conversationMode AirSync's ConversationMode, or null
     */
    public static CollectionElement createInstance(ClassElement klass, SyncKeyElement syncKey,
                                                   CollectionIdElement collectionId, SupportedElement supported,
                                                   DeletesAsMovesElement deletesAsMoves,
                                                   GetChangesElement getChanges, WindowSizeElement windowSize,
                                                   OptionsElement[] options, CommandsElement commands,
                                                   TopLevelElement conversationMode) {
        // Only this overload passes ConversationMode, and it never passes NotifyGUID, so the two
        // never appear together from these factories.
        return new CollectionElement(klass, syncKey, null, collectionId, supported, deletesAsMoves, getChanges,
                windowSize, conversationMode, options, commands, null, null, null);
    }

    /**
     * A collection to sync with one Options.
     *
     * @param notifyGuid AirSync's NotifyGUID (EAS 2.5), or null
     * @param supported  properties the client keeps, or null
     */
    public static CollectionElement createInstance(ClassElement klass, SyncKeyElement syncKey,
                                                   TopLevelElement notifyGuid, CollectionIdElement collectionId,
                                                   SupportedElement supported, DeletesAsMovesElement deletesAsMoves,
                                                   GetChangesElement getChanges, WindowSizeElement windowSize,
                                                   OptionsElement options, CommandsElement commands) {
        return new CollectionElement(klass, syncKey, notifyGuid, collectionId, supported, deletesAsMoves,
                getChanges, windowSize, null, options == null ? null : new OptionsElement[]{options}, commands,
                null, null, null);
    }

    /**
     * @param klass the class the request asked for, for a reply that doesn't name it
     */
    public static CollectionElement createInstance(Element e, ClassElement klass) {
        // A missing tag gives null.
        if (e == null) {
            return null;
        }
        ClassElement own = ClassElement.createInstance(child(e, "Class"));
        // The reply's own Class, else the requested one, decides how Commands and Responses parse
        // item data. mClass keeps only the reply's own Class, so it is null when the reply didn't
        // name one.
        ClassElement itemClass = own != null ? own : klass;
        // The request-only fields stay null in a parsed reply. MoreAvailable counts by presence
        // alone, and its content is never read.
        return new CollectionElement(own,
                SyncKeyElement.createInstance(child(e, "SyncKey")), null,
                CollectionIdElement.createInstance(child(e, "CollectionId")), null, null, null, null, null, null,
                CommandsElement.createInstance(child(e, "Commands"), itemClass),
                StatusElement.createInstance(child(e, "Status")),
                child(e, "MoreAvailable") == null ? null : new EmptyElement("AirSync:", "MoreAvailable") {
                },
                ResponsesElement.createInstance(child(e, "Responses"), itemClass));
    }
}
