/*
 * Drives the picker, link and URL entry points and checks what reaches the native core through the
 * lines logged under the native tag. Each picker test calls a Start method on MainActivity, reads
 * the intent Robolectric recorded, feeds a result back with receiveResult and looks for the
 * OnFileSelectComplete or OnFolderSelectComplete line keyed by the returned request id. The link
 * tests build LinkActivity with different intents, and the last test checks LaunchURL with and
 * without an activity that resolves the URL.
 */
package com.torleno.torleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 11 and 13: the file and folder pickers, links handed to LinkActivity, and LaunchURL. */
@RunWith(RobolectricTestRunner.class)
public class PickersAndLinksTest
{
    @Test
    public void pickersStartWithRequestIdsByTypeAndReportTheirResults()
    {
        MainActivity a = NativeLog.start().get();
        ShadowActivity sa = shadowOf(a);
        int nOpen = a.StartFileOpenSelect("", false, new ArrayList<>(Arrays.asList("text/plain")));
        // Request ids carry the picker kind from bit 12 up: 2 for a single open and for save, 3
        // for a multiple open, 4 for a folder.
        assertEquals(2, nOpen >> 12);
        Intent open = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("text/plain", open.getType());
        assertTrue(open.hasCategory(Intent.CATEGORY_OPENABLE));
        // A single pick comes back as the result's data and is reported as a one-item list.
        sa.receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertTrue(NativeLog.has("OnFileSelectComplete " + nOpen + " [content://x/1]"));

        int nMulti = a.StartFileOpenSelect("content://x/start", true, new ArrayList<>(Arrays.asList("text/plain", "image/png")));
        assertEquals(3, nMulti >> 12);
        Intent multi = sa.getNextStartedActivityForResult().intent;
        assertEquals("*/*", multi.getType());
        assertEquals(Arrays.asList("text/plain", "image/png"), Arrays.asList(multi.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        assertTrue(multi.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals(Uri.parse("content://x/start"), multi.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        Intent picked = new Intent();
        // Multiple picks come back as ClipData, and both items must be reported in order.
        picked.setClipData(new ClipData("files", new String[0], new ClipData.Item(Uri.parse("content://x/1"))));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://x/2")));
        sa.receiveResult(multi, Activity.RESULT_OK, picked);
        assertTrue(NativeLog.has("OnFileSelectComplete " + nMulti + " [content://x/1, content://x/2]"));

        // The low bits count calls, so this next kind-3 picker gets nMulti + 1 even with an empty
        // type list, and a data-only result is still reported.
        a.StartFileOpenSelect("", true, new ArrayList<>());
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/3")));
        assertTrue(NativeLog.has("OnFileSelectComplete " + (nMulti + 1) + " [content://x/3]"));
    }

    @Test
    public void saveAndFolderPicksAndCancels()
    {
        MainActivity a = NativeLog.start().get();
        ShadowActivity sa = shadowOf(a);
        int nSave = a.StartFileSaveSelect("", "name.txt", new ArrayList<>());
        assertEquals(2, nSave >> 12);
        Intent save = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("*/*", save.getType());
        assertEquals("name.txt", save.getStringExtra(Intent.EXTRA_TITLE));
        sa.receiveResult(save, Activity.RESULT_CANCELED, null);
        // A cancel with no data is reported as null rather than as an empty list.
        assertTrue(NativeLog.has("OnFileSelectComplete " + nSave + " null"));

        int nFolder = a.StartFolderSelect("");
        assertEquals(4, nFolder >> 12);
        Intent folder = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folder.getAction());
        sa.receiveResult(folder, Activity.RESULT_OK, null);
        assertTrue(NativeLog.has("OnFolderSelectComplete " + nFolder + " \"\""));
        a.StartFolderSelect("");
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/tree")));
        assertTrue(NativeLog.has("OnFolderSelectComplete " + (nFolder + 1) + " \"content://x/tree\""));

        // 77 >> 12 is 0, not a picker kind, so the result goes to the generic OnActivityResult
        // line.
        a.startActivityForResult(new Intent("other"), 77);
        sa.receiveResult(new Intent("other"), Activity.RESULT_OK, null);
        assertTrue(NativeLog.has("OnActivityResult 77"));
        a.onRequestPermissionsResult(5, new String[0], new int[0]);
        assertTrue(NativeLog.has("OnPermissionResult 5"));
    }

    @Test
    public void viewLinkReachesNativeAndBringsMainActivityForward()
    {
        // A VIEW link reaches native quoted and followed by 1, after which LinkActivity brings
        // MainActivity forward with REORDER_TO_FRONT and finishes itself.
        LinkActivity la = Robolectric.buildActivity(LinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("torleno://open/1"))).create().get();
        assertTrue(NativeLog.has("OnLink \"torleno://open/1\" 1"));
        Intent main = shadowOf(la).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(la.isFinishing());
    }

    @Test
    public void emptyLinkStartsMainActivityOnlyWhenItIsMissing()
    {
        LinkActivity la = Robolectric.buildActivity(LinkActivity.class, new Intent(Intent.ACTION_MAIN)).create().get();
        assertTrue(NativeLog.has("OnLink \"\" 1"));
        // No MainActivity exists yet here, so LinkActivity starts one even for a MAIN intent with
        // no data, and passes an empty link.
        assertEquals(MainActivity.class.getName(), shadowOf(la).getNextStartedActivity().getComponent().getClassName());
        NativeLog.start();
        la = Robolectric.buildActivity(LinkActivity.class, new Intent(Intent.ACTION_VIEW)).create().get();
        // Once NativeLog.start has created MainActivity, a data-less intent starts nothing, yet
        // LinkActivity still finishes.
        assertNull(shadowOf(la).getNextStartedActivity());
        assertTrue(la.isFinishing());
    }

    @Test
    public void launchUrlOpensAViewerOrSaysNoneHandlesIt()
    {
        MainApplication app = (MainApplication)NativeLog.start().get().getApplication();
        // checkActivities makes Robolectric throw when no activity resolves a started intent, so
        // LaunchURL is expected to return 1 in that case.
        shadowOf(app).checkActivities(true);
        assertEquals(1, app.LaunchURL("https://example.org/page"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "viewer";
        ri.activityInfo.name = "viewer.Main";
        // After a viewer is registered for that exact intent, LaunchURL returns 0 and the started
        // intent carries the URL.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page")), ri);
        assertEquals(0, app.LaunchURL("https://example.org/page"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/page"), view.getData());
    }
}
