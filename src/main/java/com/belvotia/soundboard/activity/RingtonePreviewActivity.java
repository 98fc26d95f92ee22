/*
 * Previews one bundled sound and lets the user make it the default ringtone, alarm or notification
 * sound, or move on to a timer screen. onCreate reads the launching intent, whose "position" extra
 * serves as a raw resource id for both playback and copying, starts playback at once and wires the
 * play, pause and option views. An option tap runs requestRingtoneType, which records the type,
 * asks for storage or system-settings write access where needed, and then calls applyRingtoneType.
 * That rebuilds the named output file in the app directory from the raw resource, and one of the
 * setAs methods registers it with MediaStore and makes it the default for its type. The one
 * MediaPlayer is shared by the click handlers, the back callback and the lifecycle methods, which
 * stop and release it.
 */
package com.belvotia.soundboard.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;

import com.belvotia.soundboard.R;
import storage.StorageDirs;

public final class RingtonePreviewActivity extends AppCompatActivity {

    private ConstraintLayout rootLayout;
    private String title;
    /**
     * Name of the file getOutputFile writes inside directory, taken from the "filename" extra and
     * forwarded to the timer screen.
     */
    private String filename;
    /**
     * Path string of the app directory, set in onCreate from StorageDirs; both the temporary copy
     * and the output file are written here, so no copy can work before onCreate has run.
     */
    private String directory;
    /**
     * The "bg" extra; only the values 257 to 261 select a background drawable in onCreate.
     */
    private int backgroundType;

    private ImageView pauseButton;
    private ImageView playButton;
    /**
     * The "position" extra, which serves as a raw resource id for MediaPlayer.create and
     * copyRawToUri and is passed unchanged to TimerActivity; it is 0 when the extra is absent.
     */
    private int position;
    /**
     * Null when MediaPlayer.create failed, and after onDestroy or the home action released it; the
     * click handlers, the back callback and the lifecycle methods each check for null before using
     * it.
     */
    private MediaPlayer mediaPlayer;
    private LinearLayout ringtoneLayout, alarmLayout, notificationLayout, timerLayout;
    private SearchView searchView;
    private Handler handler;
    private final ArrayList items = new ArrayList();
    /**
     * Last type asked for (0 ringtone, 1 alarm, 2 notification); requestWriteSettings applies this
     * value, so requestRingtoneType stores it before any permission check.
     */
    private int ringtoneType;


    /**
     * Looks the views up in the current content view, so it must run after setContentView;
     * onCreate calls it before touching any of these fields.
     */
    private void bindViews() {

        pauseButton = findViewById(R.id.pauseButton);
        searchView = findViewById(R.id.searchView);
        playButton = findViewById(R.id.playButton);
        rootLayout = findViewById(R.id.rootLayout);
        ringtoneLayout = findViewById(R.id.ringtoneLayout);
        alarmLayout = findViewById(R.id.alarmLayout);
        notificationLayout = findViewById(R.id.notificationLayout);
        timerLayout = findViewById(R.id.timerLayout);
    }

    /**
     * Streams the raw resource rawResId into directory/temp_file, overwriting the copy from any
     * earlier call, and returns a file Uri to it that getOutputFile then reads back. read returns
     * -1 at the end of the stream, and the loop stops on any value of 0 or less. An IOException
     * while reading or writing shows its message in a toast and returns null, which getOutputFile
     * treats as failure.
     */
    private Uri copyRawToUri(int rawResId) {
        File newFile = new File(directory + "/", "temp_file");
        try (InputStream inputStream = getBaseContext().getResources().openRawResource(rawResId);
             FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, bytesRead);
            }
            Log.e("save_newfile", "save_newfile" + "_" + "_" + newFile);
            return Uri.fromFile(newFile);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Completion listener: shows the play button again, and a later start on a finished
     * MediaPlayer plays the sound from the beginning.
     */
    private static final void onPlaybackComplete(RingtonePreviewActivity ringtonePreviewActivity, MediaPlayer mediaPlayer) {
        ringtonePreviewActivity.playButton.setVisibility(View.VISIBLE);
        ringtonePreviewActivity.pauseButton.setVisibility(View.GONE);
    }

    /**
     * Pauses only a player that is playing and then swaps the buttons; otherwise the buttons stay
     * as they are. Pausing keeps the playback position, so onPlayClicked resumes from there.
     */
    private static final void onPauseClicked(RingtonePreviewActivity ringtonePreviewActivity, View view) {
        MediaPlayer player = ringtonePreviewActivity.mediaPlayer;
        if (player != null && player.isPlaying()) {
            player.pause();
            ringtonePreviewActivity.playButton.setVisibility(View.VISIBLE);
            ringtonePreviewActivity.pauseButton.setVisibility(View.GONE);
        }
        Log.e("statusMp3", "play sound ivPlayPause" + "___" + ringtonePreviewActivity.mediaPlayer);
    }

    /**
     * Starts or resumes the shared player and shows the pause button; when creation failed the
     * field is null and the tap does nothing.
     */
    private static final void onPlayClicked(RingtonePreviewActivity ringtonePreviewActivity, View view) {
        if (ringtonePreviewActivity.mediaPlayer != null) {
            ringtonePreviewActivity.mediaPlayer.start();
            ringtonePreviewActivity.playButton.setVisibility(View.GONE);
            ringtonePreviewActivity.pauseButton.setVisibility(View.VISIBLE);
            Log.e("statusMp3", "play sound ivPlay" + ringtonePreviewActivity.position);
        }
    }

    /**
     * Hands the sound on to TimerActivity through the position, title and filename extras, stops
     * playback so it does not carry over, and finishes this screen; the stopped player is released
     * later in onDestroy.
     */
    private static final void openTimer(RingtonePreviewActivity ringtonePreviewActivity, View view) {
        Intent intent = new Intent(ringtonePreviewActivity, TimerActivity.class);
        intent.putExtra("position", ringtonePreviewActivity.position);
        intent.putExtra("title", ringtonePreviewActivity.title);
        intent.putExtra("filename", ringtonePreviewActivity.filename);
        ringtonePreviewActivity.startActivity(intent);
        MediaPlayer mediaPlayer = ringtonePreviewActivity.mediaPlayer;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        ringtonePreviewActivity.finish();
    }

    /**
     * Each option handler only passes its type code; requestRingtoneType decides whether
     * permission has to be asked for first.
     */
    private static final void onRingtoneSelected(RingtonePreviewActivity ringtonePreviewActivity, View view) {
        ringtonePreviewActivity.requestRingtoneType(0);
    }

    private static final void onAlarmSelected(RingtonePreviewActivity ringtonePreviewActivity, View view) {
        ringtonePreviewActivity.requestRingtoneType(1);
    }

    private static final void onNotificationSelected(RingtonePreviewActivity ringtonePreviewActivity, View view) {
        ringtonePreviewActivity.requestRingtoneType(2);
    }

    /**
     * Opens this app's details page in system settings, where a refused storage permission can be
     * granted; only the permission dialog's positive button calls it.
     */
    private final void openAppSettings() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Registers file in MediaStore as an alarm sound and makes it the default alarm. On API level
     * Q and above it inserts a row without a path, copies the file's bytes through that row's
     * output stream, and only then sets the default and also writes the row's Uri to the
     * alarm_alert system setting through contentResolver. Below Q it points a row at the file's
     * own path through the _data column, so nothing is copied.
     */
    private final void setAsAlarm(File file, ContentResolver contentResolver) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", file.getName());
        contentValues.put("mime_type", MIME_TYPES.getMimeType(file.getAbsolutePath()));
        contentValues.put("_size", Long.valueOf(file.length()));
        contentValues.put("artist", Integer.valueOf(R.string.artist));
        contentValues.put("is_alarm", Boolean.TRUE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver2 = getContentResolver();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri insert = contentResolver2.insert(uri, contentValues);
            try {
                ContentResolver contentResolver3 = getContentResolver();
                try (OutputStream outputStream = contentResolver3.openOutputStream(insert)) {
                    // The whole file is taken in a single read call into a buffer sized to its
                    // length, then written out with one write.
                    int length = (int) file.length();
                    byte[] buffer = new byte[length];
                    try {
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                        bufferedInputStream.read(buffer, 0, length);
                        bufferedInputStream.close();
                        // A null stream throws IllegalStateException, which the inner catch of
                        // IOException does not take; the outer catch of Exception turns it into a
                        // toast.
                        if (outputStream != null) {
                            outputStream.write(buffer);
                            outputStream.close();
                            outputStream.flush();
                        } else {
                            throw new IllegalStateException("Required value was null.");
                        }
                    } catch (IOException e) {
                        Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The default is set only when the bytes were copied; any error is shown
                    // instead.
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, insert);
                    Settings.System.putString(contentResolver, "alarm_alert", insert.toString());
                    Toast.makeText(this, "Alarm ringtone is set", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Below Q, _data ties the row to the file path; getContentUriForPath picks the audio table
        // for that path, and the delete first removes any row already holding the same path. The
        // Uri returned by the insert becomes the default alarm.
        contentValues.put("_data", file.getAbsolutePath());
        Uri contentUriForPath = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        ContentResolver contentResolver4 = getContentResolver();
        contentResolver4.delete(contentUriForPath, "_data=?", new String[]{file.getAbsolutePath()});
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, getContentResolver().insert(contentUriForPath, contentValues));
        ContentResolver contentResolver5 = getContentResolver();
        Uri contentUriForPath2 = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        contentResolver5.insert(contentUriForPath2, contentValues);
        Toast.makeText(this, "Alarm ringtone is set", Toast.LENGTH_SHORT).show();
    }


    /**
     * Same steps as setAsAlarm, but the row is flagged is_notification, TYPE_NOTIFICATION is set
     * and no system setting is written. Here the default is set after both try blocks, and each
     * catch returns before it.
     */
    private void setAsNotification(File file) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", file.getName());
        contentValues.put("mime_type", MIME_TYPES.getMimeType(file.getAbsolutePath()));
        contentValues.put("_size", Long.valueOf(file.length()));
        contentValues.put("artist", Integer.valueOf(R.string.artist));
        contentValues.put("is_notification", Boolean.TRUE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = getContentResolver();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri insert = contentResolver.insert(uri, contentValues);
            try {
                ContentResolver contentResolver2 = getContentResolver();
                try (OutputStream openOutputStream = contentResolver2.openOutputStream(insert)) {
                    int length = (int) file.length();
                    byte[] buffer = new byte[length];
                    try {
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                        bufferedInputStream.read(buffer, 0, length);
                        bufferedInputStream.close();
                        if (openOutputStream != null) {
                            openOutputStream.write(buffer);
                            openOutputStream.close();
                            openOutputStream.flush();
                        } else {
                            throw new IllegalStateException("Required value was null.");
                        }
                    } catch (IOException e) {
                        Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            } catch (Exception e) {
                Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            // A failed copy has already returned with its error shown.
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, insert);
            Toast.makeText(this, "Notification ringtone is set", Toast.LENGTH_SHORT).show();
            return;
        }
        // Below Q, as in setAsAlarm: drop any row for this path, insert one, and make its Uri the
        // default notification sound.
        contentValues.put("_data", file.getAbsolutePath());
        Uri contentUriForPath = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        ContentResolver contentResolver3 = getContentResolver();
        contentResolver3.delete(contentUriForPath, "_data=?", new String[]{file.getAbsolutePath()});
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, getContentResolver().insert(contentUriForPath, contentValues));
        ContentResolver contentResolver4 = getContentResolver();
        Uri contentUriForPath2 = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        contentResolver4.insert(contentUriForPath2, contentValues);
        Toast.makeText(this, "Notification ringtone is set", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same steps as setAsNotification, but the row is flagged is_ringtone and TYPE_RINGTONE is
     * set. On the path below Q, requireNonNull throws NullPointerException when
     * getContentUriForPath gives no Uri, and nothing in this method catches it.
     */
    private void setAsRingtone(File file) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", file.getName());
        contentValues.put("mime_type", MIME_TYPES.getMimeType(file.getAbsolutePath()));
        contentValues.put("_size", Long.valueOf(file.length()));
        contentValues.put("artist", Integer.valueOf(R.string.artist));
        contentValues.put("is_ringtone", Boolean.TRUE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = getContentResolver();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri insert = contentResolver.insert(uri, contentValues);
            try {
                ContentResolver contentResolver2 = getContentResolver();
                try (OutputStream openOutputStream = contentResolver2.openOutputStream(insert)) {
                    int length = (int) file.length();
                    byte[] buffer = new byte[length];
                    try {
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                        bufferedInputStream.read(buffer, 0, length);
                        bufferedInputStream.close();
                        if (openOutputStream != null) {
                            openOutputStream.write(buffer);
                            openOutputStream.close();
                            openOutputStream.flush();
                        } else {
                            throw new IllegalStateException("Required value was null.");
                        }
                    } catch (IOException e) {
                        Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            } catch (Exception e) {
                Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            // As with notifications, a failed copy never gets here.
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, insert);
            Toast.makeText(this, "Ringtone is set", Toast.LENGTH_SHORT).show();
            Log.e("save_newfile", "ไฟล์อะไร__Log.e(\"save_newfile\", \"ไฟล์อะไร\"+position);" + position);
            return;
        }
        contentValues.put("_data", file.getAbsolutePath());
        Uri contentUriForPath = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        ContentResolver contentResolver3 = getContentResolver();
        contentResolver3.delete(contentUriForPath, "_data=?", new String[]{file.getAbsolutePath()});
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, getContentResolver().insert(contentUriForPath, contentValues));
        Uri contentUriForPath2 = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        Objects.requireNonNull(contentUriForPath2);
        getContentResolver().insert(contentUriForPath2, contentValues);
        Toast.makeText(this, "Ringtone is set", Toast.LENGTH_SHORT).show();
        Log.e("save_newfile", "ไฟล์อะไร2__" + position);
    }

    // 0: ringtone, 1: alarm, 2: notification
    private void applyRingtoneType(int type) {
        // Any other value does nothing. Each branch first rebuilds the output file from the raw
        // resource, and sets nothing if that fails.
        switch (type) {
            // Only the alarm branch passes a resolver, which setAsAlarm uses to write the
            // alarm_alert setting.
            case 1:
                File outputFile = getOutputFile();
                if (outputFile == null) break;
                ContentResolver contentResolver = getContentResolver();
                setAsAlarm(outputFile, contentResolver);
                break;
            case 2:
                File outputNotification = getOutputFile();
                if (outputNotification == null) break;
                setAsNotification(outputNotification);
                break;
            case 0:
                File outputRing = getOutputFile();
                if (outputRing == null) break;
                setAsRingtone(outputRing);
                break;
        }
    }

    /**
     * Shown when the storage permission is refused; "Go To Settings" dismisses the dialog and
     * opens the app's settings page, and "Cancel" only dismisses it.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permissions Needed");
        builder.setMessage("This feature is unavailable because it uses permissions not granted. Please allow permissions in settings to proceed.");
        builder.setPositiveButton("Go To Settings", (di, i) -> {
            di.cancel();
            openAppSettings();
        });
        builder.setNegativeButton("Cancel", (di, i) -> {
            di.cancel();
        });
        builder.show();
    }

    public static final int DEFAULT_SIZE = 8;
    /**
     * Permission names set by requestRingtoneType just before they are checked, then read back
     * through getPermissions.
     */
    public String[] permissions;

    /**
     * Shared instance used by the setAs methods; the private constructor leaves creation to this
     * class.
     */
    public static final MimeTypes MIME_TYPES = new MimeTypes();

    public static final class MimeTypes {
        private MimeTypes() {
        }

        /**
         * Maps a path's extension to a MIME type through the platform MimeTypeMap; for example
         * ".../ring.mp3" gives the extension mp3 and then audio/mpeg. It returns null when the
         * extension maps to no known type.
         */
        public final String getMimeType(String path) {
            String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(path);
            if (fileExtensionFromUrl != null) {
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
            }
            return null;
        }
    }

    /**
     * Static access to the shared player; the result is null after release or when creation
     * failed.
     */
    public static final MediaPlayer getMediaPlayer(RingtonePreviewActivity ringtonePreviewActivity) {
        return ringtonePreviewActivity.mediaPlayer;
    }


    /**
     * Applies the stored ringtoneType when this app may write system settings; otherwise it opens
     * the system screen that grants that right for this package. Returning from that screen runs
     * nothing here (onResume only calls super), so the choice takes effect on the next tap.
     */
    public final void requestWriteSettings() {
        if (Settings.System.canWrite(this)) {
            applyRingtoneType(ringtoneType);
        } else {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }


    // Get permissions
    public final String[] getPermissions() {
        return permissions;
    }


    // Get Output File
    public final File getOutputFile() {
        // The output keeps the extra's file name inside directory, and each call overwrites it.
        File outPutFile = new File(directory + "/" + filename);

        // The raw resource is first written to temp_file, then read back through the
        // ContentResolver into the output file.
        Uri uri = copyRawToUri(position);
        // copyRawToUri has already shown its error.
        if (uri == null) return null;
        ContentResolver contentResolver = getContentResolver();
        // A failure to open or copy shows its error and returns null, so no empty or partial file
        // is set.
        try (AssetFileDescriptor openAssetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r")) {
            byte[] buffer = new byte[1024];
            if (openAssetFileDescriptor != null) {
                try (FileInputStream createInputStream = openAssetFileDescriptor.createInputStream();
                     FileOutputStream fileOutputStream = new FileOutputStream(outPutFile)) {
                    int read = createInputStream.read(buffer);
                    while (read != -1) {
                        fileOutputStream.write(buffer, 0, read);
                        read = createInputStream.read(buffer);
                    }
                }
            } else {
                throw new IllegalStateException("Required value was null.");
            }
        } catch (IOException e) {
            Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return null;
        }
        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE"));
        return outPutFile;
    }


    // Check has permissions
    public final boolean hasPermissions(String... permissions) {
        // Returns false at the first permission that is not granted; an empty list gives true.
        int length = permissions.length;
        for (int i = 0; i < length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // request permissions
    public final void requestPermissions(String... permissions) {
        // Request code 101 is the one onRequestPermissionsResult matches; the answer arrives there
        // later, after this method has returned.
        ActivityCompat.requestPermissions(this, permissions, 101);
    }


    // set permissions
    public final void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    /**
     * Entry point for all three option views. At API level R and below it first needs
     * WRITE_EXTERNAL_STORAGE; when that is missing it asks for it and returns without applying
     * anything. After that, on every level, the type is applied at once if system settings may be
     * written, and otherwise the write-settings screen is opened.
     */
    public final void requestRingtoneType(int type) {

        // Stored first, so that requestWriteSettings applies this same type.
        ringtoneType = type;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            setPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});

            if (!hasPermissions(getPermissions())) {
                requestPermissions(getPermissions());
                return;
            }
            if (Settings.System.canWrite(this)) {
                applyRingtoneType(type);
            } else {
                requestWriteSettings();
            }
        } else {
            if (Settings.System.canWrite(this)) {
                applyRingtoneType(type);
            } else {
                requestWriteSettings();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Order matters here: views are bound right after setContentView, directory is set before
        // any copy can run, and the extras are read before position is used to create the player.
        super.onCreate(bundle);
        // Keeps the current orientation, so rotating the device does not recreate the activity and
        // run this setup, including playback, again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        setContentView(R.layout.activity_ringtone_preview);
        bindViews();

        directory = StorageDirs.getDirectory(this).toString();
        Toolbar tb = findViewById(R.id.toolbar);
        searchView.setVisibility(View.GONE);
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        Intent intent = getIntent();
        position = intent.getIntExtra("position", 0);
        title = intent.getStringExtra("title");
        filename = intent.getStringExtra("filename");
        backgroundType = intent.getIntExtra("bg", 0);
        // Any other value, including the default 0, keeps the layout's own background.
        switch (backgroundType) {
            case 257:
                rootLayout.setBackgroundResource(R.drawable.background1);
                break;
            case 258:
                rootLayout.setBackgroundResource(R.drawable.background2);
                break;
            case 259:
                rootLayout.setBackgroundResource(R.drawable.background3);
                break;
            case 260:
                rootLayout.setBackgroundResource(R.drawable.background4);
                break;
            case 261:
                rootLayout.setBackgroundResource(R.drawable.background5);
                break;
        }

        handler = new Handler(Looper.getMainLooper());
        mediaPlayer = new MediaPlayer();
        mediaPlayer.release();
        // MediaPlayer.create returns null on failure; in that case nothing plays, the buttons keep
        // their layout state and the play button does nothing.
        mediaPlayer = MediaPlayer.create(this, position);
        // The completion listener is registered only here, so it exists only when creation
        // succeeded.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(mp -> onPlaybackComplete(RingtonePreviewActivity.this, mp));
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            Log.e("statusMp3", "play sound_open_act" + position);
        }

        pauseButton.setOnClickListener(view ->
                onPauseClicked(RingtonePreviewActivity.this, view));

        playButton.setOnClickListener(view ->
                onPlayClicked(RingtonePreviewActivity.this, view));

        timerLayout.setOnClickListener(view ->
                openTimer(RingtonePreviewActivity.this, view));
        ringtoneLayout.setOnClickListener(view ->
                onRingtoneSelected(RingtonePreviewActivity.this, view));

        alarmLayout.setOnClickListener(view ->
                onAlarmSelected(RingtonePreviewActivity.this, view));

        notificationLayout.setOnClickListener(view ->
                onNotificationSelected(RingtonePreviewActivity.this, view));

        // Back stops a playing sound and finishes; releasing the player is left to onDestroy.
        getOnBackPressedDispatcher().addCallback(RingtonePreviewActivity.this, new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {
                Log.d("FadeMove", "Back button pressed stop");

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    if (mediaPlayer != null) mediaPlayer.stop();
                }
                finish();
            }
        });

    }


    @Override
    protected void onDestroy() {
        // Stops a playing player, releases it and clears the field, so any later handler call sees
        // null.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow behaves like back but releases the player here, so onDestroy later finds
        // the field already null.
        if (menuItem.getItemId() == android.R.id.home) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = null;
            }
            finish();
            Log.d("FadeMove", "Back button pressed stop");

            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Playback is not paused here, so the sound keeps playing while another screen, such as
        // the write-settings screen, is in front.
        super.onPause();
    }


    // on request permission result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the single permission asked for under code 101 is handled, and only its first
        // result is checked. A grant only shows a toast; the ringtone choice is not applied from
        // here, so the user taps the option again.
        if (requestCode == 101) {
            if (!(grantResults.length == 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Storage Permission Granted", Toast.LENGTH_SHORT).show();
            } else {
                showPermissionDialog();
                Toast.makeText(this, "Storage Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added; the home arrow is still handled in onOptionsItemSelected.
        return true;
    }

}
