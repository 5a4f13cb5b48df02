/*
 * Stand-in for the phone's storage documents provider: serves one folder of this machine as a
 * document tree (children query, create document, open document), so that the folder picker can
 * answer with a tree URI over it. A plain ContentProvider: Robolectric's content resolver reaches
 * only the pre-Android-O query form, which DocumentsProvider refuses.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderProvider extends ContentProvider {

    public static final String AUTHORITY = "stubs.folders";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};
    private static File root;

    /** Serves dir and returns its tree URI, as the picker hands it back. */
    public static Uri serve(File dir) {
        root = dir.getAbsoluteFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        FolderProvider provider = Robolectric.buildContentProvider(FolderProvider.class).create(info).get();
        ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    private static File file(String id) throws FileNotFoundException {
        if (id.equals("root")) return root;
        if (!id.startsWith("root/") || id.contains("..")) throw new FileNotFoundException(id);
        return new File(root, id.substring(5));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(COLUMNS);
        try {
            boolean children = uri.getPath().endsWith("/children");
            String id = DocumentsContract.getDocumentId(uri);
            File[] files = children ? file(id).listFiles() : new File[] {file(id)};
            if (files != null) {
                for (File f : files) {
                    String fid = children ? id + "/" + f.getName() : id;
                    c.addRow(new Object[] {fid, f.getName(),
                        f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream", f.length()});
                }
            }
        } catch (FileNotFoundException e) {
            return null;
        }
        return c;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method)) return null;
        Uri parent = extras.getParcelable("uri");
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        String id = DocumentsContract.getDocumentId(parent) + "/" + name;
        try {
            if (!file(id).createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, id));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
