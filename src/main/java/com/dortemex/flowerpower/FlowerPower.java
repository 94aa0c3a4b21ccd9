/*
 * Runs an update for the package org.xbmc.cemc from one activity and reports progress as text in
 * the messages view. Work checks that the package is installed and not running, enqueues a zip
 * download with the system DownloadManager into the public Downloads folder, and then hands off to
 * a background thread. That thread polls the download once a second, then unzips the archive into
 * the package's external data folder. The static downloadID and filepath carry the download
 * between these steps, and the volatile flags updated and failed let the worker threads signal
 * each other.
 */
package com.dortemex.flowerpower;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FlowerPower extends AppCompatActivity {

    // global for communicating with download manager service
    private DownloadManager manager = null;

    /**
     * Stays null until SetTextView runs, so every AddMessage or AddNewLine call must come after
     * it, as Work does.
     */
    private TextView tv = null;

    // initialized during call to download manager
    private static long downloadID = -1;

    // just try and keep it to a power of 2 ;p
    private int BUFFER_SIZE = 8192;

    // hold the path to where we save the downloaded file
    private static String filepath = null;

    // set to TRUE when we are done touching all the files
    private static volatile boolean updated = false;

    // set to TRUE when the download or the unzip fails
    private static volatile boolean failed = false;


    // { overloaded methods {

    private DownloadManager GetDownloadManager() {

        // Fetched lazily on first use and then reused; IsDownloadComplete does its own lookup and
        // does not use this cache.
        if (manager == null) {
            manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        }

        return manager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flower_power);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_flower_power, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean returnval = false;

        // Returning true marks the menu event as handled; any other item goes to the superclass.
        if (item.getItemId() == R.id.action_about) {

            new AlertDialog.Builder(this)
                    .setTitle("About")
                    .setMessage("Flower Power 1.0")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // The body is empty because the dialog closes on its own when the button
                        // is pressed.
                        public void onClick(DialogInterface dialog, int which) {}

                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();

            returnval = true;
        } else {

            returnval = super.onOptionsItemSelected(item);
        }


        return returnval;
    }

    // } overloaded methods }


    // { utility methods {

    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            // Only the lookup's outcome matters: NameNotFoundException means the package is
            // absent, and the returned info is discarded.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private boolean isProcessRunning(String targetprocessname) {

        boolean returnval = false;

        // get a list of currently running processes
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        List< ActivityManager.RunningAppProcessInfo > procInfos = am.getRunningAppProcesses();

        for( int cc = 0; cc < procInfos.size(); cc ++) {

            // A match needs the process name to equal the argument exactly, so Work passes the
            // package name as the process name.
            if( procInfos.get( cc ).processName.equals( targetprocessname ) ) {

                returnval = true;

                break;
            }
        }

        return returnval;
    }

    private void SetTextView() {

        tv = findViewById(R.id.messages);

        // reset to empty
        tv.setText("");
    }

    // add a new line to the messages
    private void AddNewLine() {

        // Appending rebuilds the whole text each time, so these helpers touch the view and must
        // run on the UI thread; worker threads reach them through runOnUiThread.
        tv.setText( tv.getText() + "\n");
    }

    private void AddMessage( String message ) {

        tv.setText( tv.getText() + message );
    }

    private void DeleteFile( String filepath ) {

        // delete the local file if it already exists
        File deleteFile = new File( filepath );

        if( deleteFile.exists() ) {

            deleteFile.delete();
        }
    }

    private long DownloadFile( String url, String description, String filename ) {

        // create and set download request properties
        DownloadManager.Request request = new DownloadManager.Request( Uri.parse( url ) );

        request.setDescription( description );
        request.setTitle( description );

        // The notification settings are applied only on Honeycomb and later; older versions just
        // save the file to the same destination.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

        // get download service and enqueue file
        return GetDownloadManager().enqueue(request);
    }

    private void TrackDownloadStatus() {

        Thread t = new Thread() {

            public void run() {

                try {

                    // IsDownloadComplete runs first and rewrites failed on every poll, so a failed
                    // flag left over from an earlier run cannot end the loop early. A pending or
                    // running download prints one dot per second until it either succeeds or
                    // reports failure.
                    while ( !IsDownloadComplete( downloadID ) && !failed ) {

                        runOnUiThread(new Runnable() {
                            public void run() {

                                AddMessage(".");
                            }
                        });

                        sleep( 1000 );
                    }

                    if ( failed ) {

                        runOnUiThread(new Runnable() {
                            public void run() {

                                AddMessage("failed");
                            }
                        });
                    } else {

                        // Called on this worker thread, not the UI thread, so the unzip in
                        // OnDownloadComplete also runs off the UI thread.
                        OnDownloadComplete();
                    }

                }
                catch ( InterruptedException ex ) {}
            }
        };

        // start the thread
        t.start();
    }

    private void OnDownloadComplete() {

        runOnUiThread(new Runnable() {
            public void run() {

                AddMessage("complete");
                AddNewLine();

                AddNewLine();
                AddMessage("Updating ...");
            }
        });

        // Cleared before the dot thread starts; a true value left from an earlier update would
        // otherwise stop that thread at once.
        updated = false;

        Thread t = new Thread() {

            public void run() {

                try {

                    while ( !updated ) {

                        runOnUiThread(new Runnable() {
                            public void run() {

                                AddMessage(".");
                            }
                        });

                        sleep( 1000 );
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {

                            // Reads failed only after updated is set, and by then the unzip result
                            // has already been recorded.
                            AddMessage(failed ? "failed" : "complete");
                        }
                    });

                }
                catch ( InterruptedException ex ) {}
            }
        };

        // start the thread
        t.start();

        // The extraction target is built under external storage, inside the data folder of the
        // same package Work checks.
        String internalstorage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/org.xbmc.cemc/files/.cemc";

        try {

            unzip(filepath, internalstorage);
        }  catch (IOException e) {

            failed = true;
        }

        // Set after both the success and the failure path, so the dot thread always ends and
        // reports the result.
        updated = true;
    }

    // return true if the download is complete
    private boolean IsDownloadComplete( long DownloadID ) {
        boolean downloadcomplete = false;

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(DownloadID));

        if (cursor != null) {

            // a download that was cancelled or removed has no row left, so it counts as failed
            int status = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED;

            // Only STATUS_FAILED sets the flag; pending, running and paused all leave it false and
            // make this method return false. A null cursor leaves failed unchanged and also
            // returns false, so polling continues.
            failed = status == DownloadManager.STATUS_FAILED;

            if (status == DownloadManager.STATUS_SUCCESSFUL) {

                downloadcomplete = true;

            } else {

                downloadcomplete = false;
            }

            cursor.close();
        }

        return downloadcomplete;
    }

    private void unzip(String zipFileFullPath, String internalStoragePath) throws IOException {

        int size;
        byte[] buf = new byte[this.BUFFER_SIZE];

        try {

            InputStream fis;

            ZipInputStream zis;
            String filename;

            // create internal storage dir if not found
            if (!internalStoragePath.endsWith("/")) {
                // The trailing slash lets entry names be appended directly, for example "a/b.txt"
                // becomes ".../.cemc/a/b.txt".
                internalStoragePath += "/";
            }

            File unzipTargetDirectory = new File(internalStoragePath);

            if (!unzipTargetDirectory.isDirectory()) {
                unzipTargetDirectory.mkdirs();
            }

            // open target zip
            fis = new FileInputStream(zipFileFullPath);
            zis = new ZipInputStream(new BufferedInputStream(fis, this.BUFFER_SIZE));

            // The separator is appended so that a sibling folder such as ".cemc2" does not pass
            // the startsWith prefix test below.
            String targetCanonicalPath = unzipTargetDirectory.getCanonicalPath() + File.separator;

            try {

                // unzip
                ZipEntry ze = null;

                while ((ze = zis.getNextEntry()) != null) {

                    // zapis do interneho uloziska
                    filename = internalStoragePath + ze.getName();

                    File unzipFile = new File(filename);

                    // skip entries that would end up outside the target directory
                    if (!unzipFile.getCanonicalPath().startsWith(targetCanonicalPath)) {
                        continue;
                    }

                    if (ze.isDirectory()) {

                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {

                        // Entries can appear without their directory entries, so parent folders
                        // are created before the file is opened.
                        File parentDirectory = unzipFile.getParentFile();

                        if (null != parentDirectory) {

                            if (!parentDirectory.isDirectory()) {
                                parentDirectory.mkdirs();
                            }
                        }

                        // Passing false opens the file in overwrite mode, so files from an earlier
                        // update are truncated rather than appended to.
                        FileOutputStream fout = new FileOutputStream(unzipFile, false);

                        BufferedOutputStream bufferout = new BufferedOutputStream(fout, BUFFER_SIZE);

                        try {

                            // ZipInputStream.read returns -1 at the end of the current entry, not
                            // the end of the archive, so each file is copied in chunks of at most
                            // BUFFER_SIZE bytes.
                            while ((size = zis.read(buf, 0, this.BUFFER_SIZE)) != -1) {

                                bufferout.write(buf, 0, size);
                            }

                            zis.closeEntry();

                        } finally {

                            bufferout.flush();
                            bufferout.close();
                        }
                    }
                }

            } finally {

                // Closing the zip stream also closes the buffered and file streams it wraps.
                zis.close();
            }

        } catch (Exception e) {

            // Any failure, whether I/O or a runtime exception, is wrapped as IOException, which
            // OnDownloadComplete turns into failed.
            throw new IOException(e);
        }
    }

    // }  utility methods }


    // { event methods {

    public void Work(View view) {

        // Must run first: it sets tv, which every message helper below uses, and it clears the
        // output of any earlier run.
        SetTextView();

        AddMessage("Updating Kodi...");
        AddNewLine();

        AddNewLine();
        AddMessage("Check if Kodi is installed...");

        if ( isPackageInstalled( "org.xbmc.cemc" ) ) {

            AddMessage("yes");
            AddNewLine();

            AddNewLine();
            AddMessage("Check if Kodi is running...");

            if ( isProcessRunning( "org.xbmc.cemc" ) ) {

                AddMessage("yes");
                AddNewLine();

                AddNewLine();
                AddMessage("Force stop Kodi.");

            } else {

                AddMessage("no");
                AddNewLine();

                AddNewLine();
                AddMessage("Downloading Updates ...");

                String update_file_name = "flowerbed2.zip";

                // create download dir if not already there
                File filechecker = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );

                // Makes sure the public Downloads folder exists before DownloadManager is asked to
                // save into it.
                filechecker.mkdirs();

                // set save path
                this.filepath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ) + "/" + update_file_name;

                // remove old version if it exists
                DeleteFile( filepath );

                // begin download
                this.downloadID = DownloadFile( "https://www.flowerupdates.example/flowerpower1/flowerbed2.zip","Flower Bed", update_file_name );

                // start tracking download on thread and post results to messages
                TrackDownloadStatus();

            }

        } else {

            AddMessage("no");
            AddNewLine();

            AddNewLine();
            AddMessage("Kodi not installed.");
        }
    }

    // }  event methods }
}
