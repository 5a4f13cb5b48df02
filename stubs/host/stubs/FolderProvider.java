/*
 * Stand-in for the phone's storage documents provider: serves one folder of this machine as a
 * document tree, so that the folder picker can answer with a tree URI over it.
 */
package stubs;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderProvider extends DocumentsProvider {

    public static final String AUTHORITY = "stubs.folders";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    private static File root;

    /** Serves dir and returns its tree URI, as the picker hands it back. */
    public static Uri serve(File dir) {
        root = dir.getAbsoluteFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        FolderProvider provider = Robolectric.buildContentProvider(FolderProvider.class).create(info).get();
        ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    private static File file(String id) throws FileNotFoundException {
        if (id.equals("root")) return root;
        if (!id.startsWith("root/") || id.contains("..")) throw new FileNotFoundException(id);
        return new File(root, id.substring(5));
    }

    private static void row(MatrixCursor c, String id) throws FileNotFoundException {
        File f = file(id);
        c.addRow(new Object[] {id, f.getName(), f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream",
            f.length(), f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(COLUMNS);
        row(c, documentId);
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(COLUMNS);
        File[] files = file(parentId).listFiles();
        if (files != null) for (File f : files) row(c, parentId + "/" + f.getName());
        return c;
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File f = new File(file(parentId), displayName);
        try {
            if (!f.createNewFile()) throw new FileNotFoundException("exists: " + displayName);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return parentId + "/" + displayName;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }
}
