package com.brivirix.hd3.domain.model;

import android.net.Uri;

import com.brivirix.hd3.LogTimber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps the photos of Global Address List entries as files in the "gal_photo" folder of the cache
 * directory, one file per distinct photo (named by its SHA-1), and names each by its uri under
 * the caller's base uri for that folder.
 */
public final class GalPhotoCache {

    private static final String TAG = "GalPhotoCache";
    private static final String FOLDER = "gal_photo";

    private final File mDir;
    private final String mBaseUri;

    public GalPhotoCache(File cacheDir, String baseUri) {
        mDir = new File(cacheDir, FOLDER);
        mBaseUri = baseUri;
    }

    /**
     * Stores the photo (JPEG, as the Search reply's Picture Data holds it) unless the same photo
     * is stored already.
     *
     * @return the photo's uri, or null when it could not be stored
     */
    public String write(byte[] photo) {
        if (photo == null || photo.length == 0) {
            return null;
        }
        try {
            String name = sha1(photo) + ".jpg";
            File file = new File(mDir, name);
            // The name is the photo's hash, so an existing file of the same length is the same
            // photo and is not written again.
            if (!file.exists() || file.length() != photo.length) {
                if (!mDir.isDirectory() && !mDir.mkdirs()) {
                    throw new IOException("cannot create " + mDir);
                }
                // Writing a temp file and renaming it means the final name never refers to a
                // partly written photo.
                File tmp = new File(mDir, name + ".tmp");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    out.write(photo);
                }
                if (!tmp.renameTo(file)) {
                    // The temp file is removed so a failed write leaves nothing behind.
                    tmp.delete();
                    throw new IOException("cannot write " + file);
                }
            }
            // A base uri for the folder plus the name gives that base, a slash, then 40 hex digits
            // and ".jpg".
            return Uri.withAppendedPath(Uri.parse(mBaseUri), name).toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            LogTimber.tag(TAG).w("photo not stored: %s", e.toString());
            return null;
        }
    }

    private static String sha1(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder(40);
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            // Two lowercase hex digits per byte; the 20 bytes of SHA-1 give 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
