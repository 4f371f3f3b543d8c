package com.brivirix.hd3.api.base.protocol.other;

import com.brivirix.hd3.domain.manager.EmlManager;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the reply to a Sync that fetches one message in MIME form (MS-ASCMD Sync, MS-ASEMAIL): the
 * Sync or Collection Status, and the Responses/Fetch ServerId and Status, while the MIME of its
 * ApplicationData (Email:MIMEData, or an AirSyncBase:Body of type 4) is written to a cache file.
 */
public class MimeParser extends Parser {

    /**
     * Computed once when the class loads; they must match the page * 64 + token numbers that
     * nextTag returns.
     */
    private static final int SYNC = tag("AirSync:", "Sync");
    private static final int STATUS = tag("AirSync:", "Status");
    private static final int COLLECTIONS = tag("AirSync:", "Collections");
    private static final int COLLECTION = tag("AirSync:", "Collection");
    private static final int RESPONSES = tag("AirSync:", "Responses");
    private static final int FETCH = tag("AirSync:", "Fetch");
    private static final int SERVER_ID = tag("AirSync:", "ServerId");
    private static final int APPLICATION_DATA = tag("AirSync:", "ApplicationData");

    private final MimeData mMime;

    /**
     * The MIME goes to a new file of the cache dir; the EML manager is not needed to store it, as
     * the caller hands the file to it afterwards.
     */
    public MimeParser(FileManager fileManager, EmlManager emlManager, InputStream in) {
        this(null, fileManager, in);
    }

    MimeParser(IFile file, FileManager fileManager, InputStream in) {
        super(in);
        // A limit of -1 keeps the whole MIME rather than only its first bytes.
        mMime = new MimeData(file, fileManager, -1);
    }

    @Override
    public boolean parse() throws IOException {
        // A reply whose root is not Sync is not read further, and the statuses stay at -1.
        if (nextTag(DOCUMENT) != SYNC) {
            return false;
        }
        int tag;
        while ((tag = nextTag(SYNC)) != END) {
            if (tag == STATUS) {
                // A Collection Status read later overwrites this one, so getSyncStatus gives the
                // last Status read.
                mSyncStatus = getValueInt();
            } else if (tag == COLLECTIONS) {
                while ((tag = nextTag(COLLECTIONS)) != END) {
                    if (tag == COLLECTION) {
                        parseCollection();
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
     * @return the path of the file holding the MIME, or null when none came
     */
    public String getMimeData() {
        return mMime.getFilePath();
    }

    public int getMimeSize() {
        return mMime.getSize();
    }

    /**
     * @return 1 when the server truncated the MIME, else 0
     */
    public int getMimeTruncated() {
        return mMime.getTruncated();
    }

    private void parseCollection() throws IOException {
        int tag;
        while ((tag = nextTag(COLLECTION)) != END) {
            if (tag == STATUS) {
                // Overwrites any root Sync Status read before.
                mSyncStatus = getValueInt();
            } else if (tag == RESPONSES) {
                while ((tag = nextTag(RESPONSES)) != END) {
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
    }

    private void parseFetch() throws IOException {
        int tag;
        while ((tag = nextTag(FETCH)) != END) {
            if (tag == SERVER_ID) {
                mServerId = getValue();
            } else if (tag == STATUS) {
                mFetchStatus = getValueInt();
            } else if (tag == APPLICATION_DATA) {
                while ((tag = nextTag(APPLICATION_DATA)) != END) {
                    // ApplicationData tags that MimeData does not take are skipped whole, so the
                    // next nextTag call starts at a sibling.
                    if (!mMime.parse(this, tag)) {
                        skipTag();
                    }
                }
            } else {
                skipTag();
            }
        }
    }
}
