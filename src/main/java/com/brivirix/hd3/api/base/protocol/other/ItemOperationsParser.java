package com.brivirix.hd3.api.base.protocol.other;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an ItemOperations reply (MS-ASCMD): its Status, and for each Response/Fetch the Status,
 * CollectionId and ServerId; the children of the fetch's Properties go to
 * {@link #parseProperty(int)}.
 */
abstract class ItemOperationsParser extends Parser {

    private static final int ITEM_OPERATIONS = tag("ItemOperations:", "ItemOperations");
    private static final int STATUS = tag("ItemOperations:", "Status");
    private static final int RESPONSE = tag("ItemOperations:", "Response");
    private static final int FETCH = tag("ItemOperations:", "Fetch");
    private static final int PROPERTIES = tag("ItemOperations:", "Properties");
    private static final int COLLECTION_ID = tag("AirSync:", "CollectionId");
    private static final int SERVER_ID = tag("AirSync:", "ServerId");

    private String mCollectionId;

    ItemOperationsParser(InputStream in) {
        super(in);
    }

    /**
     * Reads a child of the fetch's Properties.
     *
     * @return false when the tag was not read (it is then skipped)
     */
    protected abstract boolean parseProperty(int tag) throws IOException;

    @Override
    public boolean parse() throws IOException {
        // False when the root is not ItemOperations; nothing else is read.
        if (nextTag(DOCUMENT) != ITEM_OPERATIONS) {
            return false;
        }
        int tag;
        // Unknown tags are skipped whole with skipTag so the nesting stays aligned for nextTag.
        while ((tag = nextTag(ITEM_OPERATIONS)) != END) {
            if (tag == STATUS) {
                mSyncStatus = getValueInt();
            } else if (tag == RESPONSE) {
                // Every Fetch of the Response is read; a later Fetch overwrites the ids of an
                // earlier one.
                while ((tag = nextTag(RESPONSE)) != END) {
                    if (tag == FETCH) {
                        parseFetch();
                    } else {
                        skipTag();
                    }
                }
            } else {
                skipTag();
            }
        }
        return true;
    }

    /**
     * @return the collection id of the fetched item, or null
     */
    public String getCollectionId() {
        return mCollectionId;
    }

    private void parseFetch() throws IOException {
        int tag;
        while ((tag = nextTag(FETCH)) != END) {
            if (tag == STATUS) {
                // The status of a fetch is kept apart from the overall Status above.
                mFetchStatus = getValueInt();
            } else if (tag == COLLECTION_ID) {
                mCollectionId = getValue();
            } else if (tag == SERVER_ID) {
                mServerId = getValue();
            } else if (tag == PROPERTIES) {
                while ((tag = nextTag(PROPERTIES)) != END) {
                    // A false return must leave the value unread, since the whole tag is then
                    // skipped here.
                    if (!parseProperty(tag)) {
                        skipTag();
                    }
                }
            } else {
                skipTag();
            }
        }
    }
}
