/*
 * Runs the main screen's lifecycle: onCreate picks a greeting, adds the start fragment and, once
 * camera, microphone and location are granted, starts LocationService and the microphone watch. A
 * main-looper Handler carries two jobs: the sound sampler, which reposts itself every 100 ms, and
 * the one-shot camera timeout. stopSession cancels both before any other screen opens. Besides
 * onPermissionsGranted, the back-stack listener restarts the watch whenever the stack empties
 * again. Fragment switching, location updates and the camera timer are public methods, reachable
 * through the static instance.
 */
package com.cylevel.desktop_android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.fragments.KeypadFragment;
import com.cylevel.desktop_android.fragments.ModulosFragment;
import com.cylevel.desktop_android.fragments.SettingsFragment;
import com.cylevel.desktop_android.fragments.SmileCameraFragment;
import com.cylevel.desktop_android.services.LocationService;
import com.cylevel.desktop_android.utils.AppLogger;
import com.cylevel.desktop_android.utils.AppPreferences;
import com.cylevel.desktop_android.utils.AppUtils;
import com.cylevel.desktop_android.utils.DialogUtils;
import com.cylevel.desktop_android.utils.MessageConstants;

import java.util.Calendar;
import java.util.Random;

/**
 * Main screen. Shows ModulosFragment and opens the other screens (camera, keypad, settings) over
 * it in the same container; each one returns to the screen it was opened from. While the main
 * screen shows, the sound watch (DETECT_SOUND) opens the camera in type 5 when the microphone
 * level goes above thresholdDb, and an open camera is closed by the camera timer when no face is
 * seen for CAMERA_TIMEOUT_MS.
 */
public class ModulosActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null before the first activity is created
     * and after it is destroyed.
     */
    public static ModulosActivity instance;

    /**
     * Sound level in dB (see soundLevelDb) above which the sound watch opens the camera.
     * ModulosFragment sets it from DB_AUDIO.
     */
    public static String thresholdDb = "50";

    /**
     * Request code that onRequestPermissionsResult checks so that results of other requests are
     * ignored.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    /**
     * 8000 Hz mono 16-bit, so each 100 ms sampling interval gathers about 800 samples.
     */
    private static final int SAMPLE_RATE = 8000;
    private static final long SAMPLE_INTERVAL_MS = 100;
    /**
     * Thirty-second countdown run by cameraTimeout; every startCameraTimer call restarts it from
     * the full value.
     */
    private static final long CAMERA_TIMEOUT_MS = 30000;

    /**
     * Bound to the main looper, so the sampler and the camera timeout run on the UI thread and may
     * touch fragments.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Location lastLocation = null;
    /**
     * Null whenever the watch is off; startRecording, stopRecording and sampleSound use it as the
     * running flag.
     */
    private AudioRecord audioRecord;
    /**
     * Holds 16-bit samples and is sized from the byte count in startRecording.
     */
    private short[] audioBuffer;
    private View header;

    /**
     * Posted by startRecording and reposted by sampleSound until stopRecording or a trigger
     * removes it.
     */
    private final Runnable soundSampler = new Runnable() {
        @Override
        public void run() {
            sampleSound();
        }
    };

    /**
     * One-shot: posted by startCameraTimer and removed by cancelCameraTimer.
     */
    private final Runnable cameraTimeout = new Runnable() {
        @Override
        public void run() {
            // A camera that is already handling a capture or a code is left to finish.
            SmileCameraFragment camera = (SmileCameraFragment) findFragment("FRAGMENT_CAMARA");
            if (camera != null && !camera.isRecognized())
                camera.closeCamera();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modulos);

        instance = this;

        header = findViewById(R.id.modulos_header);
        ((TextView) findViewById(R.id.modulos_company_name)).setText(getIntent().getStringExtra("nombreEmpresa"));
        findViewById(R.id.modulos_settings).setOnClickListener(this);

        // The header belongs to the main screen; back on it, the sound watch resumes.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Zero entries means no screen is stacked over ModulosFragment.
                boolean mainScreen = getSupportFragmentManager().getBackStackEntryCount() == 0;
                header.setVisibility(mainScreen ? View.VISIBLE : View.GONE);
                // startRecording ignores the call when it is already recording or DETECT_SOUND is
                // off, so repeated back-stack changes are harmless.
                if (mainScreen)
                    startRecording();
            }
        });

        // The greeting is read by ModulosFragment when it builds its view.
        String[] greetings = MessageConstants.greetingsMorning;
        // Hours 15 to 23 use the cheerful set and 0 to 14 the morning set; at 14:59 HOUR_OF_DAY is
        // 14, so the morning set applies.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 14)
            greetings = MessageConstants.greetingsCheerful;
        // nextInt(length) gives an index from 0 to length - 1.
        MessageConstants.selectedGreeting = greetings[new Random().nextInt(greetings.length)];

        // After a recreation the fragment manager restores ModulosFragment on its own, so the
        // fragment is added only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.modulos_container, ModulosFragment.newInstance(), "FRAGMENT_MODULOS")
                    .commit();
        }

        // If any permission is missing, the request goes out and onRequestPermissionsResult starts
        // the services once the user answers.
        if (requestAllPermissions())
            onPermissionsGranted();
    }

    @Override
    protected void onDestroy() {
        // Stops the microphone and the timer so neither fires against a destroyed activity.
        stopSession();
        stopService(new Intent(this, LocationService.class));
        // Cleared only while it still points here, so the reference to a newer activity survives
        // this one's destruction.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST)
            return;
        // A single denial leaves the location service and the sound watch off.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return;
        }
        onPermissionsGranted();
    }

    /**
     * Reached once every permission is held, either straight from onCreate or after the permission
     * dialog.
     */
    private void onPermissionsGranted() {
        startService(new Intent(this, LocationService.class));
        startRecording();
    }

    /**
     * The settings control: the face login (camera type 3) opens the settings through login.
     */
    @Override
    public void onClick(View view) {
        // With a permission missing, the request is sent and the click is dropped; the user has to
        // press again.
        if (!requestAllPermissions())
            return;

        if (!AppUtils.getInstance().isNetworkAvailable(this, true))
            return;

        // Stopped first so the sound watch cannot open its own camera over the login camera.
        stopSession();
        showCameraFragment(3);
    }

    // region Permissions

    /**
     * True when camera, microphone and location are granted; otherwise asks for them and returns
     * false.
     */
    public boolean requestAllPermissions() {
        // All four must be granted, and the request always covers the whole set even when only one
        // is missing.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST);
                return false;
            }
        }
        return true;
    }

    // endregion Permissions

    // region Fragments

    public Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * replace plus addToBackStack means a pop restores the screen that was showing before, and the
     * back-stack count tells the listener whether the main screen is back.
     */
    private void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.modulos_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public void showCameraFragment(int type) {
        showFragment(SmileCameraFragment.newInstance(type), "FRAGMENT_CAMARA");
        // Every camera opening, whatever its type, starts the 30 s countdown.
        startCameraTimer();
    }

    public void showKeyboardFragment(KeypadFragment.Mode mode, Bitmap image) {
        showFragment(new KeypadFragment(mode, image), "FRAGMENT_TECLADO");
    }

    public void showPreviousFragment() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Called after the face login (camera type 3) with the recognised id.
     */
    public void login(String data) {
        AppLogger.log("ModulosActivity", "login: " + data);
        // Added on top of the camera entry, so one pop returns to the camera and two return to the
        // main screen.
        showFragment(SettingsFragment.newInstance(), "FRAGMENT_AJUSTES");
    }

    // endregion Fragments

    // region Location

    public Location getLastLocation() {
        return lastLocation;
    }

    public void onLocationUpdated(Location location) {
        // Stored as given; getLastLocation returns null until the first update arrives.
        lastLocation = location;
    }

    // endregion Location

    // region Sound watch and camera timer

    /**
     * Starts sampling the microphone when DETECT_SOUND is on. Does nothing while it already runs.
     */
    public synchronized void startRecording() {
        // A non-null recorder means the watch already runs, so repeated calls never open a second
        // recorder.
        if (audioRecord != null)
            return;
        if (!AppPreferences.getInstance(this).readBoolean("DETECT_SOUND"))
            return;
        try {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // getMinBufferSize counts bytes and each sample takes two; for example, a 640-byte
            // buffer gives 320 samples.
            audioBuffer = new short[bufferSize / 2];
            // Throws when the microphone could not be opened, e.g. without the permission.
            audioRecord.startRecording();
            // The first sample is taken 100 ms after recording starts.
            handler.postDelayed(soundSampler, SAMPLE_INTERVAL_MS);
        } catch (Exception e) {
            AppLogger.log("ModulosActivity", e.getMessage());
            e.printStackTrace();
            // Released if it was constructed, then reset to null so a later call can try again.
            if (audioRecord != null)
                audioRecord.release();
            audioRecord = null;
        }
    }

    public synchronized void stopRecording() {
        // Removed first so that no queued sample reads a released recorder.
        handler.removeCallbacks(soundSampler);
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Stops the sound watch and the camera timer before another screen opens.
     */
    public void stopSession() {
        stopRecording();
        cancelCameraTimer();
    }

    /**
     * Reads what the microphone gathered since the last sample, without waiting. A level above
     * thresholdDb opens the camera in type 5, but only on the main screen with no dialog open.
     */
    private synchronized void sampleSound() {
        if (audioRecord == null)
            return;
        // READ_NON_BLOCKING returns at once with whatever is buffered, up to the array length, so
        // the main thread never waits.
        int read = audioRecord.read(audioBuffer, 0, audioBuffer.length, AudioRecord.READ_NON_BLOCKING);
        // With the default threshold of 50, a peak of 1000 gives 60 dB and opens the camera, while
        // a peak of 300 gives about 49.5 dB and sampling goes on; a stacked screen or a busy
        // dialog also keeps it sampling.
        if (read > 0 && soundLevelDb(audioBuffer, read) > Float.parseFloat(thresholdDb)
                && getSupportFragmentManager().getBackStackEntryCount() == 0
                && !DialogUtils.getInstance().getBusy()) {
            // Ends the sampling; the back-stack listener restarts it when the camera closes and
            // the stack empties.
            stopSession();
            showCameraFragment(5);
            return;
        }
        // Otherwise the next sample runs in 100 ms.
        handler.postDelayed(soundSampler, SAMPLE_INTERVAL_MS);
    }

    /**
     * Peak level of the first count samples in dB relative to one unit of 16-bit PCM: 0 for
     * silence, about 90 for a full-scale sample (32767), 60 for 1000.
     */
    public static double soundLevelDb(short[] samples, int count) {
        int peak = 0;
        // The short is widened to int before Math.abs, so -32768 gives 32768 rather than a
        // negative peak.
        for (int i = 0; i < count; i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        // A peak of 100 gives 20 * 2 = 40 dB; the zero check avoids log10(0), which is negative
        // infinity.
        return peak == 0 ? 0 : 20 * Math.log10(peak);
    }

    /**
     * (Re)starts the countdown that closes the camera; called when it opens and when the face is
     * lost.
     */
    public void startCameraTimer() {
        // Removing first keeps only one countdown pending, counted from the latest call.
        handler.removeCallbacks(cameraTimeout);
        handler.postDelayed(cameraTimeout, CAMERA_TIMEOUT_MS);
    }

    public void cancelCameraTimer() {
        handler.removeCallbacks(cameraTimeout);
    }

    // endregion Sound watch and camera timer
}
