package com.brivirix.hd3.domain.manager;

import android.content.Context;

import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The files of the application: temporary and cache files under the context's cache dir.
 */
public class FileManager {

    /**
     * Receives an attachment's content as it is downloaded.
     */
    public interface IAttachmentResponse {
        /** @return false to skip the download */
        boolean begin(long length);

        void copyAll(long length, InputStream is, OutputStream os) throws IOException;

        void end();
    }

    private final File mCacheDir;
    private final File mFilesDir;

    public FileManager(Context context) {
        mCacheDir = context.getCacheDir();
        mFilesDir = context.getFilesDir();
    }

    public File getCacheDir() {
        return mCacheDir;
    }

    public IFile newFile(File file) {
        return new LocalFile(file);
    }

    /** A new empty file in the cache dir whose name starts with the given one. */
    public IFile createCacheTempFile(String name) throws IOException {
        // With a null suffix, File.createTempFile names the file "<name>…tmp". The name must be at
        // least 3 characters, or it throws IllegalArgumentException.
        return createTempFile(name, null, mCacheDir);
    }

    public IFile createTempFile(String prefix, String suffix, File dir) throws IOException {
        // The mkdirs result isn't checked. When the dir still can't be made, createTempFile throws
        // the IOException.
        dir.mkdirs();
        return new LocalFile(File.createTempFile(prefix, suffix, dir));
    }

    /**
     * Stores the (decoded) content of a downloaded attachment under the context's files, as
     * "attachments/&lt;account id&gt;/&lt;attachment id&gt;-&lt;file name&gt;", and records on the
     * attachment where it is (location: the file's absolute path) and its size. A failed copy
     * leaves nothing behind and changes nothing on the attachment.
     */
    public void saveAttachment(InputStream in, AttachmentEntity attachment) throws IOException {
        File dir = new File(mFilesDir, "attachments" + File.separator + attachment.getAccountKey());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        String name = attachment.getFileName() == null ? "attachment"
                : attachment.getFileName().replaceAll("[^A-Za-z0-9._-]", "_");
        // A saved attachment (id > 0) has a fixed name, so downloading it again replaces the file.
        // Otherwise createTempFile makes a new unique, empty file.
        File file = attachment.getId() > 0 ? new File(dir, attachment.getId() + "-" + name)
                : File.createTempFile("attachment", "-" + name, dir);
        // The content goes to "<name>.part" first, so an interrupted copy never leaves a partial
        // file under the final name.
        File part = new File(dir, file.getName() + ".part");
        long size = 0;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(part))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // The size counts the bytes written, i.e. the content as given, not as it was
                // transferred.
                size += read;
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        // && binds first: the old file must be deleted when it exists, and then the rename must
        // succeed. renameTo is not relied on to overwrite.
        if (file.exists() && !file.delete() || !part.renameTo(file)) {
            part.delete();
            throw new IOException("can't store " + file);
        }
        attachment.setLocation(file.getAbsolutePath());
        attachment.setSize(size);
    }

    private static final class LocalFile implements IFile {
        private final File mFile;

        LocalFile(File file) {
            mFile = file;
        }

        @Override
        public BufferedInputStream newBufferedInputStream() throws IOException {
            return new BufferedInputStream(new FileInputStream(mFile));
        }

        @Override
        public BufferedOutputStream newBufferedOutputStream() throws IOException {
            return new BufferedOutputStream(new FileOutputStream(mFile));
        }

        @Override
        public boolean exists() {
            return mFile.exists();
        }

        @Override
        public long length() {
            return mFile.length();
        }

        @Override
        public String getAbsolutePath() {
            return mFile.getAbsolutePath();
        }

        @Override
        public void delete() {
            mFile.delete();
        }
    }
}
