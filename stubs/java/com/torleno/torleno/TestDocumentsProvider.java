/*
 * Acts as a documents provider over a test folder but reports no roots at all, unlike the system's
 * storage providers. Callers reach its documents only through URIs built from ids such as "root:"
 * and "root:a/b".
 */
package com.torleno.torleno;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the system's documents provider, which the Storage Access Framework calls of
 * MainApplication talk to on a phone: a small DocumentsProvider over one folder, s_Root, for the
 * tests that register it. A document's id is "root:" and its path below the folder ("root:" alone
 * is the folder). It queries a document and its children, creates, deletes, renames, moves and
 * opens, and tells observers of the parent's children when those change. Register(root) sets it
 * up for the authority.
 */
public class TestDocumentsProvider extends DocumentsProvider
{
    public static final String AUTHORITY = "com.torleno.torleno.documents";
    public static File s_Root;

    static final String[] COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
                                      Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS };

    @Override
    public boolean onCreate()
    {
        return true;
    }

    static File FileFor(String id) throws FileNotFoundException
    {
        File f = new File(s_Root, id.startsWith("root:") ? id.substring(5) : "\0");
        if (!f.exists())
            throw new FileNotFoundException(id);
        return f;
    }

    static String IdFor(File f)
    {
        return "root:" + s_Root.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
    }

    static String ParentId(String id)
    {
        int nCut = id.lastIndexOf('/');
        return nCut < 0 ? "root:" : id.substring(0, nCut);
    }

    void Changed(String parentId)
    {
        getContext().getContentResolver().notifyChange(DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentId), null);
    }

    static void AddRow(MatrixCursor cr, File f)
    {
        boolean bDir = f.isDirectory();
        // Every file is reported as application/octet-stream here, whereas the system's
        // external-storage provider derives a file's MIME type from its extension.
        cr.newRow().add(Document.COLUMN_DOCUMENT_ID, IdFor(f))
          .add(Document.COLUMN_MIME_TYPE, bDir ? Document.MIME_TYPE_DIR : "application/octet-stream")
          .add(Document.COLUMN_DISPLAY_NAME, f.getName())
          .add(Document.COLUMN_SIZE, bDir ? 0 : f.length())
          .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
          .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_MOVE
                                      | (bDir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE));
    }

    @Override
    public Cursor queryRoots(String[] projection)
    {
        return new MatrixCursor(projection);
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException
    {
        MatrixCursor cr = new MatrixCursor(projection != null ? projection : COLUMNS);
        AddRow(cr, FileFor(id));
        return cr;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) throws FileNotFoundException
    {
        File[] af = FileFor(parentId).listFiles();
        MatrixCursor cr = new MatrixCursor(projection != null ? projection : COLUMNS);
        Arrays.sort(af);
        for (File f : af)
            AddRow(cr, f);
        return cr;
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(FileFor(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException
    {
        File f = new File(FileFor(parentId), name);
        try
        {
            // An existing name makes this throw, where the system's external-storage provider
            // picks a free name by adding a number. Here the requested MIME type only chooses
            // folder or file and adds no extension.
            if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdir() : f.createNewFile()))
                throw new IllegalStateException("exists: " + name);
        }
        catch (IOException e)
        {
            throw new FileNotFoundException(e.toString());
        }
        Changed(parentId);
        return IdFor(f);
    }

    @Override
    public void deleteDocument(String id) throws FileNotFoundException
    {
        Delete(FileFor(id));
        Changed(ParentId(id));
    }

    static void Delete(File f)
    {
        File[] af = f.listFiles();
        if (af != null)
            for (File c : af)
                Delete(c);
        f.delete();
    }

    @Override
    public String renameDocument(String id, String name) throws FileNotFoundException
    {
        File f = FileFor(id);
        File to = new File(f.getParentFile(), name);
        if (to.exists() || !f.renameTo(to))
            throw new IllegalStateException("cannot rename to " + name);
        Changed(ParentId(id));
        return IdFor(to);
    }

    @Override
    public String moveDocument(String id, String srcParentId, String dstParentId) throws FileNotFoundException
    {
        File f = FileFor(id);
        File to = new File(FileFor(dstParentId), f.getName());
        if (!FileFor(srcParentId).equals(f.getParentFile()) || to.exists() || !f.renameTo(to))
            throw new IllegalStateException("cannot move " + id);
        Changed(srcParentId);
        Changed(dstParentId);
        return IdFor(to);
    }

    /**
     * Sets the provider up over the folder root. Robolectric's resolver calls the pre-O query form,
     * which a DocumentsProvider refuses, so the authority is served by a plain provider that hands
     * each call to this one in the form that it takes.
     */
    public static void Register(File root)
    {
        s_Root = root;
        ProviderInfo pi = new ProviderInfo();
        pi.authority = AUTHORITY;
        pi.exported = true;
        pi.grantUriPermissions = true;
        pi.readPermission = pi.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        TestDocumentsProvider docs = Robolectric.buildContentProvider(TestDocumentsProvider.class).create(pi).get();
        ContentProvider host = new ContentProvider()
        {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] projection, String sel, String[] args, String sort) { return docs.query(u, projection, (Bundle)null, null); }
            public Bundle call(String method, String arg, Bundle extras) { return docs.call(method, arg, extras); }
            public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException { return docs.openFile(u, mode); }
            public String getType(Uri u) { return docs.getType(u); }
            public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
            public int delete(Uri u, String sel, String[] args) { throw new UnsupportedOperationException(); }
            public int update(Uri u, ContentValues v, String sel, String[] args) { throw new UnsupportedOperationException(); }
        };
        host.attachInfo(docs.getContext(), pi);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, host);
    }
}
