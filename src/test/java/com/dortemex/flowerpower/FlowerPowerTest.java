/*
 * Robolectric tests that start the FlowerPower activity from its launcher intent and drive its
 * About menu and its update button, checking the text in the messages view. Fake platform state,
 * such as an installed Kodi package or a running Kodi process, is set before the button is
 * clicked. The shadow DownloadManager does no network I/O, so a download test waits for the update
 * to enqueue a request, writes the zip itself and sets the request's status. It then idles the
 * main looper until the update reports that it is complete or failed.
 */
package com.dortemex.flowerpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class FlowerPowerTest {

    /**
     * The same package name is installed as a fake package, used as the running process name, and
     * forms Kodi's data folder path in the unzip test.
     */
    private static final String KODI = "org.xbmc.cemc";

    // starts the activity the way the launcher does
    private FlowerPower launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launcher intent's component, so these tests fail if the
        // launcher activity is not a FlowerPower subclass.
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume before any view is looked up.
        return (FlowerPower) Robolectric.buildActivity(activity.asSubclass(FlowerPower.class), intent).setup().get();
    }

    // presses the update button, which the layout wires to Work
    private String update(FlowerPower activity) {
        // The messages are read right after the click, so they hold only what the click wrote
        // before any background work ran.
        activity.findViewById(R.id.update).performClick();
        return messages(activity);
    }

    private String messages(FlowerPower activity) {
        return ((TextView) activity.findViewById(R.id.messages)).getText().toString();
    }

    private void installKodi() {
        PackageInfo kodi = new PackageInfo();
        kodi.packageName = KODI;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kodi);
    }

    private ShadowDownloadManager downloads(FlowerPower activity) {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private DownloadManager.Request latestRequest(FlowerPower activity) {
        // Requests build up across update clicks, so count minus one picks the one from the latest
        // click.
        return downloads(activity).getRequest(downloads(activity).getRequestCount() - 1);
    }

    // Robolectric's DownloadManager does no network I/O: the test writes the zip to the request's destination
    private File writeZip(DownloadManager.Request request, String... names) throws Exception {
        File zip = new File(shadowOf(request).getDestination().getPath());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name, so a test can check an unzipped file by
                // comparing its bytes to the entry name.
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        return zip;
    }

    // lets the threads post their messages until the update ends
    private String finish(FlowerPower activity) throws Exception {
        String text = messages(activity);
        // The loop stops after at most 100 rounds of 100 ms, about ten seconds, and then returns
        // whatever text is there, so the caller's assertion shows the stuck text.
        for (int i = 0; i < 100 && !text.endsWith("complete") && !text.endsWith("failed"); i++) {
            Thread.sleep(100);
            // Idling runs the tasks that the worker threads posted to the main thread, which is
            // where the TextView text changes.
            shadowOf(Looper.getMainLooper()).idle();
            text = messages(activity);
        }
        return text;
    }

    @Test
    public void launcherStartsFlowerPowerWithItsScreen() throws Exception {
        FlowerPower activity = launch();

        assertTrue(activity.findViewById(R.id.messages) instanceof TextView);
        assertTrue(activity.findViewById(R.id.update).hasOnClickListeners());
    }

    @Test
    public void aboutMenuItemShowsTheAboutDialog() throws Exception {
        FlowerPower activity = launch();
        // A standalone MenuBuilder lets the test fill the menu and select an item without a real
        // action bar.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_about)));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("About", dialog.getTitle().toString());
        assertEquals("Flower Power 1.0", dialog.getMessage().toString());
    }

    @Test
    public void updateStopsWhenKodiIsNotInstalled() throws Exception {
        FlowerPower activity = launch();

        String text = update(activity);

        // Without the package the update stops at the install check, so no download is ever
        // enqueued.
        assertTrue(text, text.endsWith("Check if Kodi is installed...no\n\nKodi not installed."));
        assertEquals(0, downloads(activity).getRequestCount());
    }

    @Test
    public void updateAsksToStopKodiWhenItIsRunning() throws Exception {
        installKodi();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = KODI;
        FlowerPower activity = launch();
        // The process list is set after launch but before the click, so the running check happens
        // when the button is pressed.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));

        String text = update(activity);

        assertTrue(text, text.endsWith("Check if Kodi is running...yes\n\nForce stop Kodi."));
        assertEquals(0, downloads(activity).getRequestCount());
    }

    @Test
    public void updateDownloadsAndUnzipsIntoKodisDataFolder() throws Exception {
        installKodi();
        // This leftover file with the same name in Downloads must be deleted once the update
        // starts, before the new download lands.
        File stale = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "flowerbed2.zip");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), "old".getBytes());
        FlowerPower activity = launch();

        assertTrue(update(activity).endsWith("Downloading Updates ..."));
        assertFalse(stale.exists());

        // The "../escaped.txt" entry checks that an entry cannot write outside the .cemc folder.
        writeZip(latestRequest(activity), "userdata/a.xml", "b.txt", "../escaped.txt");
        shadowOf(latestRequest(activity)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        String text = finish(activity);
        // (?s) lets .* cross newlines, and \.{3,} requires at least three progress dots before
        // each "complete".
        assertTrue(text, text.matches("(?s).*Downloading Updates \\.{3,}complete\n\nUpdating \\.{3,}complete"));
        File cemc = new File(Environment.getExternalStorageDirectory(), "Android/data/" + KODI + "/files/.cemc");
        assertEquals("userdata/a.xml", new String(Files.readAllBytes(new File(cemc, "userdata/a.xml").toPath())));
        assertEquals("b.txt", new String(Files.readAllBytes(new File(cemc, "b.txt").toPath())));
        assertFalse(new File(cemc.getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void updateReportsAFailedOrRemovedDownloadAndAZipItCannotUnzip() throws Exception {
        installKodi();
        FlowerPower activity = launch();

        update(activity);
        shadowOf(latestRequest(activity)).setStatus(DownloadManager.STATUS_FAILED);
        String text = finish(activity);
        // Here \.* allows zero dots, since the failure may be reported before any progress dot is
        // written.
        assertTrue(text, text.matches("(?s).*Downloading Updates \\.*failed"));

        // a zip cut short inside its first entry
        update(activity);
        File zip = writeZip(latestRequest(activity), "b.txt");
        // Of the 40 bytes kept, the 30-byte fixed local header and the 5-byte name "b.txt" use 35,
        // so the entry data is cut off and the central directory at the end is gone.
        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 40));
        shadowOf(latestRequest(activity)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        text = finish(activity);
        assertTrue(text, text.matches("(?s).*Downloading Updates \\.*complete\n\nUpdating \\.*failed"));

        // cancelled from the notification, the download has no row left
        update(activity);
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(downloads(activity).getRequestCount() - 1);
        // With the download's row removed, the status lookup finds nothing, and that must be
        // reported as a failed download.
        text = finish(activity);
        assertTrue(text, text.matches("(?s).*Downloading Updates \\.*failed"));
    }
}
