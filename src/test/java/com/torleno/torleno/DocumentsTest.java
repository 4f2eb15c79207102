/*
 * Drives MainApplication's Storage Access Framework calls against TestDocumentsProvider,
 * registered over a temporary folder. setUp fills the folder with a five-byte file, a dot file and
 * a subfolder. Document ids are root: followed by the path under the folder, so root: alone is the
 * folder itself. Calls give 0 on success and 2 when the document is missing, and calls that return
 * data give that data in place of 0.
 */
package com.torleno.torleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: MainApplication's Storage Access Framework calls against the documents provider stand-in over a folder. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest
{
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so every test starts with
     * the same three entries.
     */
    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();
    MainApplication m_App = (MainApplication)RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        // hello is five bytes, which is the size 5L that the info and listing checks expect.
        Files.write(new File(m_Folder.getRoot(), "a.txt").toPath(), "hello".getBytes());
        new File(m_Folder.getRoot(), ".hidden").createNewFile();
        new File(m_Folder.getRoot(), "sub").mkdir();
        TestDocumentsProvider.Register(m_Folder.getRoot());
    }

    /**
     * Builds a document URI for an id under the provider's authority.
     */
    static String Doc(String id)
    {
        return DocumentsContract.buildDocumentUri(TestDocumentsProvider.AUTHORITY, id).toString();
    }

    /**
     * Builds the URI that lists an id's children.
     */
    static String Children(String id)
    {
        return DocumentsContract.buildChildDocumentsUri(TestDocumentsProvider.AUTHORITY, id).toString();
    }

    @Test
    public void documentsAreTestedCreatedRenamedMovedAndRemoved()
    {
        assertEquals(0, m_App.SAFTestPath(Doc("root:a.txt")));
        assertEquals(2, m_App.SAFTestPath(Doc("root:none")));
        assertEquals("application/octet-stream", m_App.SAFGetMime(Doc("root:a.txt")));
        assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, m_App.SAFGetMime(Doc("root:sub")));
        assertEquals(2, m_App.SAFGetMime(Doc("root:none")));
        // SAFGetInfo returns a list that starts with the MIME type and the size, or the code 2
        // alone.
        List<?> info = (List<?>)m_App.SAFGetInfo(Doc("root:a.txt"));
        assertEquals(Arrays.asList("application/octet-stream", 5L), info.subList(0, 2));
        assertEquals(2, m_App.SAFGetInfo(Doc("root:none")));

        assertEquals(0, m_App.SAFCreateDirectory(Doc("root:sub"), "made"));
        assertTrue(new File(m_Folder.getRoot(), "sub/made").isDirectory());
        assertEquals(2, m_App.SAFCreateDirectory(Doc("root:none"), "x"));
        // After the rename a.txt no longer exists, so renaming it again gives 2. The same holds
        // for moving b.txt twice and for removing sub twice.
        assertEquals(0, m_App.SAFRename(Doc("root:a.txt"), "b.txt"));
        assertTrue(new File(m_Folder.getRoot(), "b.txt").isFile());
        assertEquals(2, m_App.SAFRename(Doc("root:a.txt"), "c.txt"));
        // A move takes the document, its current parent and the target folder.
        assertEquals(0, m_App.SAFMove(Doc("root:b.txt"), Doc("root:"), Doc("root:sub")));
        assertTrue(new File(m_Folder.getRoot(), "sub/b.txt").isFile());
        assertEquals(2, m_App.SAFMove(Doc("root:b.txt"), Doc("root:"), Doc("root:sub")));
        // By now sub holds made and b.txt, so the removal has to take a folder that still has
        // content.
        assertEquals(0, m_App.SAFRemove(Doc("root:sub")));
        assertFalse(new File(m_Folder.getRoot(), "sub").exists());
        assertEquals(2, m_App.SAFRemove(Doc("root:sub")));
    }

    long Open(String id, int nMode)
    {
        // substring(5) strips root: to leave the name under the folder; for example, root:new.txt
        // gives new.txt. The empty string and the 1 are passed unchanged.
        return m_App.OpenSAFContent(Doc(id), Doc("root:"), id.substring(5), "", nMode, 1);
    }

    @Test
    public void contentOpensAsAnFdWithCreateExclusiveAndErrorCodes() throws Exception
    {
        // A failure comes back as 0x100000000 plus a code, while a descriptor stays below
        // 0x100000000. Opening the existing file with the 0x80 and 0x40 bits gives code 17,
        // opening a folder gives 21, and opening a missing file without 0x40 gives 2.
        assertEquals(0x100000000L + 17, Open("root:a.txt", 0x80 | 0x40 | 0x2));
        assertEquals(0x100000000L + 21, Open("root:sub", 0x40 | 0x2));
        assertEquals(0x100000000L + 2, Open("root:new.txt", 0x1));
        assertEquals(0x100000000L + 2, Open("root:new.txt", 0));

        // With 0x40 set, the missing new.txt is made and opened for writing.
        long fd = Open("root:new.txt", 0x40 | 0x1);
        assertTrue(fd >= 0 && fd < 0x100000000L);
        // the detached descriptor, opened again through the process's descriptor table
        try (FileOutputStream out = new FileOutputStream("/proc/self/fd/" + fd))
        {
            out.write("written".getBytes());
        }
        assertEquals("written", new String(Files.readAllBytes(new File(m_Folder.getRoot(), "new.txt").toPath())));

        // Mode 0 opens the existing file for reading.
        fd = Open("root:a.txt", 0);
        try (FileInputStream in = new FileInputStream("/proc/self/fd/" + fd))
        {
            assertEquals("hello", new String(in.readAllBytes()));
        }
    }

    @Test
    public void folderListsPageByTheLimitAndHideDotNames()
    {
        // The cursor keeps its place between calls. A limit of 1 gives a.txt, and the next call
        // continues with sub, the only entry left once the dot file is skipped.
        Cursor cr = (Cursor)m_App.OpenSAFDirectory(Children("root:"), false);
        assertEquals(Arrays.asList("root:a.txt"), m_App.GetSAFDirectoryFiles(cr, 1, false));
        assertEquals(Arrays.asList("root:sub"), m_App.GetSAFDirectoryFiles(cr, 5, false));
        m_App.CloseSAFDirectory(cr);
        cr = (Cursor)m_App.OpenSAFDirectory(Children("root:"), false);
        // With the last flag true, dot names are kept, so all three entries come back.
        assertEquals(Arrays.asList("root:.hidden", "root:a.txt", "root:sub"), m_App.GetSAFDirectoryFiles(cr, 5, true));
        m_App.CloseSAFDirectory(cr);

        // Opened with true, the full listing gives four values per entry: id, MIME type, size and
        // modified time. Two entries therefore give eight values, and index 5 is the folder's MIME
        // type.
        cr = (Cursor)m_App.OpenSAFDirectory(Children("root:"), true);
        ArrayList<Object> full = m_App.GetSAFDirectoryFilesFull(cr, 5, false);
        assertEquals(8, full.size());
        assertEquals(Arrays.asList("root:a.txt", "application/octet-stream", 5L), full.subList(0, 3));
        assertEquals(new File(m_Folder.getRoot(), "a.txt").lastModified(), full.get(3));
        assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, full.get(5));
        m_App.CloseSAFDirectory(cr);
        // A missing folder returns 2 in place of a cursor.
        assertEquals(2, m_App.OpenSAFDirectory(Children("root:none"), false));
    }

    @Test
    public void retainedPermissionsAndChangeObservers()
    {
        assertEquals(512, m_App.SAFGetRetainedPermsLimit());
        m_App.SAFAddRetainedPerm(Doc("root:sub"));
        assertEquals(Arrays.asList(Doc("root:sub")), m_App.SAFGetRetainedPerms());
        m_App.SAFRemoveRetainedPerm(Doc("root:sub"));
        assertTrue(m_App.SAFGetRetainedPerms().isEmpty());

        // The returned token is what UnobserveSAFContent needs, and 42 comes back beside the URI
        // in the native call.
        Object token = m_App.ObserveSAFContent(Children("root:"), 42);
        m_App.SAFCreateDirectory(Doc("root:"), "new");
        // The idle step lets the change notification be delivered.
        NativeLog.idle(10);
        assertTrue(NativeLog.has("OnSAFContentChanged " + Children("root:") + " 42"));
        m_App.UnobserveSAFContent(token);
        m_App.SAFCreateDirectory(Doc("root:"), "other");
        NativeLog.idle(10);
        // The count stays at one because the second change happens after unobserving.
        assertEquals(1, NativeLog.count("OnSAFContentChanged"));
    }
}
