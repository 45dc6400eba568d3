/*
 * Robolectric tests that launch DatapaqActivity and drive it through launcher and view intents,
 * key and back presses, and the methods the native side calls. They check permission requests,
 * cache copies of content attachments, broadcasts and started activities. Page state is read
 * through Bar's static allowExit, which stays set between tests, so closePages empties it after
 * each one. The attachment tests depend on call order: register AttachmentProvider, set its static
 * name and file, launch with a content intent, then call MyFileOpen.
 */
package com.ixtevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DatapaqActivityTest
{
    /**
     * The launcher intent is looked up by this name, and one test expects it in the files folder
     * path, so it must match the installed package.
     */
    private static final String PACKAGE = "org.qtproject.InsightMobileApp";

    /**
     * Each test gets a fresh folder that is deleted afterwards; viewFile and openAttachment write
     * their input files here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closePages()
    {
        // Pages opened by one test would otherwise still be open in the next, because Bar's state
        // is static; pop them until exit is allowed again.
        while (!Bar.allowExit())
            Bar.showPreviousPage();
    }

    private DatapaqActivity launch(Intent intent)
    {
        // setup() runs create, start and resume, so the intent is handled as at a real launch.
        return Robolectric.buildActivity(DatapaqActivity.class, intent).setup().get();
    }

    private DatapaqActivity launch()
    {
        return launch(app.getPackageManager().getLaunchIntentForPackage(PACKAGE));
    }

    private Intent viewFile(byte[] bytes) throws IOException
    {
        // newFile gives each call a distinct empty file, so two views in one test open two
        // different files.
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes);
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
    }

    @Test
    public void launchAsksForStoragePermissionUnlessGranted()
    {
        // The counter is static and other tests launch too, so compare against its value before
        // this launch, not against a fixed number.
        int launched = DatapaqActivity.activitiesLaunched.get();
        DatapaqActivity activity = launch();
        assertEquals(launched + 1, DatapaqActivity.activitiesLaunched.get());
        assertArrayEquals(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A new activity launched after the grant must make no request of its own; each activity
        // has its own shadow, so null shows that nothing was asked.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void fileAndContentViewIntentsResolveToTheActivity()
    {
        // Both a file and a content URI with the csv type must match the manifest's view filter.
        for (String uri : new String[]{ "file:///sdcard/run.csv", "content://mail/attachment/1" }) {
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "text/csv");
            assertEquals(DatapaqActivity.class.getName(),
                    app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
    }

    @Test
    public void fileViewIntentOpensAPage() throws IOException
    {
        DatapaqActivity activity = launch();
        // A send intent with an http URI is not a file view, so no page opens and exit stays
        // allowed.
        activity.onNewIntent(new Intent(Intent.ACTION_SEND, Uri.parse("http://example.invalid/run.csv")));
        assertTrue(Bar.allowExit());

        activity.onNewIntent(viewFile(new byte[]{ 1, 2, 3 }));
        assertFalse(Bar.allowExit());
    }

    /** The other app's provider of an attachment: no cursor for a null name, no row for an empty one. */
    public static class AttachmentProvider extends ContentProvider
    {
        /**
         * Static because Robolectric creates the provider instance itself. A null name makes query
         * return no cursor; an empty name returns a cursor with no row.
         */
        static String name;
        static File file;

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            if (name == null)
                return null;
            MatrixCursor cursor = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME });
            if (!name.isEmpty())
                cursor.addRow(new Object[]{ name });
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
        {
            // The URI and mode are ignored: every open serves the file set last, read-only.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) { return "text/csv"; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Hands the app a content:// attachment at launch; returns the copies of it in the cache. */
    private File[] openAttachment(String name, byte[] bytes) throws IOException
    {
        Robolectric.setupContentProvider(AttachmentProvider.class, "mail");
        AttachmentProvider.name = name;
        AttachmentProvider.file = tmp.newFile();
        Files.write(AttachmentProvider.file.toPath(), bytes);
        DatapaqActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://mail/attachment/1")));
        // The copy is checked only after this explicit call, as DatapaqStart also calls it after
        // setup.
        activity.MyFileOpen();
        // Only .tmp files are counted, and copies from earlier calls in the same test stay in the
        // cache.
        return activity.getCacheDir().listFiles((dir, file) -> file.endsWith(".tmp"));
    }

    @Test
    public void contentViewIntentCopiesTheAttachmentAndOpensIt() throws IOException
    {
        byte[] bytes = new byte[3000];
        // A nonzero last byte makes a truncated copy fail the array comparison.
        bytes[2999] = 7;
        File[] copies = openAttachment("run.csv", bytes);
        // The second call below expects 2 because this copy is still in the cache.
        assertEquals(1, copies.length);
        assertArrayEquals(bytes, Files.readAllBytes(copies[0].toPath()));
        assertFalse(Bar.allowExit());
        assertTrue(copies[0].getName().startsWith("run.csv"));
        // A name shorter than the three characters of a temp file's prefix is copied as well.
        assertEquals(2, openAttachment("ab", bytes).length);
    }

    @Test
    public void contentWithoutDisplayNameOpensNothing() throws IOException
    {
        File cache = app.getCacheDir();
        // All cache entries are counted, not only .tmp files, so neither name may leave a file of
        // any kind.
        int before = cache.list().length;
        // The empty name gives a cursor with no row and null gives no cursor; both paths must end
        // with no copy and no open page.
        for (String name : new String[]{ "", null })
            openAttachment(name, new byte[]{ 1 });
        assertEquals(before, cache.list().length);
        assertTrue(Bar.allowExit());
    }

    @Test
    public void backGoesToThePreviousPageThenShutsDown() throws IOException
    {
        DatapaqActivity activity = launch();
        // A volume key is not consumed, so the system keeps handling it.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        activity.onNewIntent(viewFile(new byte[]{ 1 }));
        activity.onNewIntent(viewFile(new byte[]{ 2 }));
        // With pages open, the back key is consumed. Together with the back press that follows, it
        // leaves no page open, yet the activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onBackPressed();
        assertTrue(Bar.allowExit());
        assertFalse(activity.isFinishing());

        // Turns System.exit into a SecurityException so the test JVM survives. Every other
        // permission check passes. The finally block removes the manager so later tests run
        // without it.
        SecurityManager exitTrap = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {}

            @Override
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        };
        System.setSecurityManager(exitTrap);
        try {
            activity.onBackPressed();
        } finally {
            System.setSecurityManager(null);
        }
        // ShadowProcess records a kill of the app's own pid instead of ending the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void formatsFolderAndVersionForTheNativeSide()
    {
        DatapaqActivity activity = launch();
        // In the de-DE locale the short date pattern is dd.MM.yy and the time pattern is HH:mm.
        assertEquals("dd.MM.yy", activity.GetCurrentDateFormat());
        assertEquals("HH:mm", activity.GetCurrentTimeFormat());
        // Null while the system DATE_FORMAT setting is unset; after the setting is written, the
        // stored pattern is returned as given.
        assertNull(activity.GetCurrentSystemDateFormat());
        Settings.System.putString(app.getContentResolver(), Settings.System.DATE_FORMAT, "yyyy-MM-dd");
        assertEquals("yyyy-MM-dd", activity.GetCurrentSystemDateFormat());

        // The external files dir with an empty type is the app's root files folder there.
        assertEquals(app.getExternalFilesDir("").getPath(), activity.GetInternalFilesFolder());
        assertTrue(activity.GetInternalFilesFolder().contains(PACKAGE));

        // API level 35 is the SDK the tests run against, and its release string is "15".
        assertEquals(35, activity.getAndroidSDKVersion());
        assertEquals("15", activity.getAndroidVersionString());
        activity.getAndroidVersion();
        // Only the latest entry under the tag is compared, so earlier log lines do not matter.
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("DatapaqActivity");
        assertEquals("getAndroidVersion: Android SDK: 35 (15)", log.get(log.size() - 1).msg);
    }

    @Test
    public void folderScanMakesTheFileAndBroadcastsIt() throws IOException
    {
        DatapaqActivity activity = launch();
        // Neither folder level exists yet, so the scan must create both before writing the marker
        // file.
        File folder = new File(tmp.getRoot(), "Paq/runs");
        activity.sendFolderScanBroadcast(folder.getPath());
        File marker = new File(folder, ".Paqfile.txt");
        assertTrue(marker.isFile());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + marker.getPath(), scan.getDataString());

        // The parent is a regular file, so the folder can't be made, and the broadcast count stays
        // at 1.
        activity.sendFolderScanBroadcast(new File(tmp.newFile(), "runs").getPath());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void mailStartsAChooserOverMailto()
    {
        DatapaqActivity activity = launch();
        activity.sendMail("Run 7", "See attached.", "/sdcard/run7.csv");
        // Each call removes the intent it returns from the queue, so the next call gets the second
        // mail.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The class-typed getParcelableExtra needs API 33 or later, which the SDK 35 run provides.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Run 7", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See attached.", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file:///sdcard/run7.csv"), mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        // An empty subject and an empty path leave those extras out, while the body is still set.
        activity.sendMail("", "No run.", "");
        mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertFalse(mail.hasExtra(Intent.EXTRA_SUBJECT));
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
        assertEquals("No run.", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
