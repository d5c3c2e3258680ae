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
 * Test helper: the device's external-storage documents provider over a plain folder, so the SAF
 * tree and document URIs the pickers hand back point at real files. Document ids are
 * "primary:" + the path below the folder. It answers the documents contract (queries, the
 * create/delete calls, file opening) as a plain ContentProvider, because Robolectric's
 * ContentResolver sends queries to the pre-O query method, which a DocumentsProvider refuses.
 */
public class SafFolder extends ContentProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    static File base;

    /** Registers the provider over dir. */
    static void install(File dir) {
        base = dir;
        Robolectric.buildContentProvider(SafFolder.class).create(AUTHORITY);
    }

    /** The tree URI a folder picker returns for path (below the folder). */
    static Uri tree(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    /** The document URI a file picker returns for path. */
    static Uri document(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + path);
    }

    private static File file(Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        return new File(base, id.substring(id.indexOf(':') + 1));
    }

    private static String id(File f) {
        return "primary:" + base.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        File f = file(uri);
        File[] rows = uri.getPath().endsWith("/children") ? f.listFiles() : new File[]{f};
        if (rows != null) for (File r : rows) {
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id(r)).add(Document.COLUMN_DISPLAY_NAME, r.getName())
                    .add(Document.COLUMN_MIME_TYPE, r.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, r.length()).add(Document.COLUMN_FLAGS, 0);
        }
        return c;
    }

    /** DocumentsContract.createDocument and deleteDocument arrive here. */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        Bundle out = new Bundle();
        if (method.equals("android:createDocument")) {
            File f = new File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))) f.mkdirs();
                else f.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id(f)));
        } else if (method.equals("android:deleteDocument")) {
            file(uri).delete();
        }
        return out;
    }

    /**
     * The descriptor is wrapped so that closing it does not reach Robolectric's own close of an
     * unwrapped descriptor, which needs java.io opened to it on JDK 17; the wrapper that the
     * ContentResolver puts around it closes the file.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return new ParcelFileDescriptor(ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))) {
            @Override public void close() { }
        };
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
