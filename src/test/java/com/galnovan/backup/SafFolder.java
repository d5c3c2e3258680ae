/*
 * Serves a temporary folder as documents under the external-storage authority. install() records
 * the base directory, clears full and registers the provider. tree() and document() build URIs
 * whose ids are "primary:" plus a path below base, and file() and id() convert between those ids
 * and files. query answers both single-document and children queries, call creates or deletes, and
 * openFile opens the file, sending writes to /dev/full while full is set. base and full are
 * static, shared by every instance and test.
 */
package com.galnovan.backup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Test helper: the device's external-storage documents provider over a plain folder (document id
 * "primary:" + path), so the URIs the SAF pickers return point at real files. A plain provider
 * answering the documents contract, since Robolectric sends queries to the pre-O query method,
 * which a DocumentsProvider refuses.
 */
public class SafFolder extends ContentProvider {
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    private static File base;
    /** A full storage: every write fails (no space left). */
    static boolean full;

    static void install(File dir) {
        base = dir;
        full = false;
        Robolectric.buildContentProvider(SafFolder.class).create(AUTHORITY);
    }

    static Uri tree(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    static Uri document(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + path);
    }

    private static File file(Uri uri) {
        return new File(base, DocumentsContract.getDocumentId(uri).substring("primary:".length()));
    }

    private static String id(File f) {
        // The path is relativized through URIs; a directory's URI ends in "/", which is stripped
        // so directory ids match those tree() builds. For example, base/POPdiary/Data/ becomes
        // "primary:POPdiary/Data".
        return "primary:" + base.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // With no projection, only the display-name column exists; MatrixCursor's row builder
        // drops values for columns not in the projection.
        MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DISPLAY_NAME});
        // Paths ending in "/children" list the directory's entries; any other URI describes the
        // one document.
        File[] rows = uri.getPath().endsWith("/children") ? file(uri).listFiles() : new File[]{file(uri)};
        for (File r : rows) {
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id(r)).add(Document.COLUMN_DISPLAY_NAME, r.getName())
                    .add(Document.COLUMN_MIME_TYPE, r.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, r.length()).add(Document.COLUMN_FLAGS, 0);
        }
        return c;
    }

    /** DocumentsContract.createDocument and deleteDocument. */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        Bundle out = new Bundle();
        if (method.equals("android:createDocument")) {
            // The new file is named by the display name inside the parent the URI names; an
            // existing file of that name is reused, not renamed.
            File f = new File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))) f.mkdirs();
                else f.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Building the URI under the tree lets later child and create calls stay inside the
            // granted tree.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id(f)));
        } else if (method.equals("android:deleteDocument")) {
            file(uri).delete();
        }
        return out;
    }

    /**
     * Wrapped so that closing stops at the ContentResolver's wrapper, which closes the file:
     * Robolectric's close of an unwrapped descriptor needs java.io opened to it on JDK 17.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode containing "w" ("w", "rw", "wt") is redirected while full is set; writes to
        // /dev/full fail with no space left, while reads still reach the real file.
        File f = full && mode.contains("w") ? new File("/dev/full") : file(uri);
        return new ParcelFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))) {
            @Override public void close() { }
        };
    }

    /**
     * getType returns null and insert, delete and update change nothing; deletion goes through
     * call instead.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
