package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.model.GalResult;
import com.brivirix.hd3.domain.model.ISearchParams;

/**
 * Searches on the server (Search, Find). searchMailbox is what every search operation offers;
 * the other searches belong to the mail search and are refused by an operation that has none.
 */
public interface SearchMessageOperation {

    /**
     * Searches the mailbox with the parameters and stores the hits in the destination mailbox.
     *
     * @return the number of hits
     */
    int searchMailbox(ISearchParams searchParams, long destinationMailboxId);

    /**
     * Searches the mailbox with the Find command; an operation without a Find path of its own
     * searches as searchMailbox does.
     *
     * @return the number of hits
     */
    default int findMailbox(ISearchParams searchParams, long destinationMailboxId) {
        // An operation that has a Find command of its own overrides this.
        return searchMailbox(searchParams, destinationMailboxId);
    }

    /**
     * The long id of the one message of the conversation received about that time, or null when
     * none was found.
     */
    default String searchMessage(String conversationId, String conversationIndex, long dateReceived,
            String threadTopic) {
        // The default throws, so this may be called only on an operation that overrides it.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " searches no single message");
    }

    /** The entries of the global address list that match the query, within the range. */
    default GalResult searchGAL(String query, int startRange, int endRange, boolean picture, String savePhotoUri) {
        // The default throws, so this may be called only on an operation that overrides it.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " searches no address list");
    }

    /**
     * Searches the document libraries.
     *
     * @return the number of hits
     */
    default int searchDocumentLibrary() {
        // The default throws, so this may be called only on an operation that overrides it.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " searches no document library");
    }
}
