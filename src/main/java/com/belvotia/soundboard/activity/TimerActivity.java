/*
 * Shows a countdown screen that plays one sound again and again while the countdown runs. A
 * duration chosen from a popup menu sets selectedMinutes and remainingMillis and updates the
 * display. The toggle button then starts a CountDownTimer and playback; after each play finishes,
 * the handler posts soundRunnable to start it again three seconds later. Stopping the timer,
 * opening the duration menu, finishing the countdown, pressing back or up, and destruction all
 * pause or release the player and remove any pending replay. The handler and player are created in
 * onCreate, and every click path relies on them existing.
 */
package com.belvotia.soundboard.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import androidx.activity.OnBackPressedCallback;

import com.belvotia.soundboard.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class TimerActivity extends AppCompatActivity implements OnCompletionListener  {

    private ProgressBar progressBar;
    private TextView startButtonText, timeDisplay, durationButton;
    private AppCompatButton toggleButton;
    private ImageView pauseImage;
    private CountDownTimer countDownTimer;

    SearchView searchView;
    private String fileName,title;
    int presetMinutesA = 2;
    int presetMinutesB = 15;
    int presetMinutesC = 30;
    int presetMinutesD = 60;
    int presetMinutesE = 180;
    int presetMinutesF = 300;
    int presetMinutesG = 480;
    /**
     * Running total in minutes; each menu choice resets it to 0 before adding its preset, so it
     * ends up holding exactly that preset.
     */
    int selectedMinutes = 0;
    /**
     * Taken from the int extra "position" and passed as the resource id to MediaPlayer.create;
     * playSound and stopSound only log it.
     */
    int position;
    Handler handler;
    private ArrayList unusedList=new ArrayList<>();

    private enum TimerState {
        STARTED,
        STOPPED;
    }
    public MediaPlayer mediaPlayer;
    /**
     * Starts at one minute and is overwritten by addMinutes. Ticks never decrease it, so it always
     * holds the full selected duration for restarts and for the display reset in onFinish.
     */
    private long remainingMillis = 60000;
    private TimerState state = TimerState.STOPPED;
    /**
     * Worked example: 5,430,000 ms gives 1 hour, 90 − 60 = 30 minutes and 5,430 − 5,400 = 30
     * seconds, shown as "01:30:30".
     */
    private String formatTime(long millis) {
        return String.format(
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }
    private void bindViews() {
        progressBar = findViewById(R.id.progress_bar);
        startButtonText = findViewById(R.id.start_button_text);
        timeDisplay = findViewById(R.id.time_display);
        pauseImage = findViewById(R.id.pause_image);
        toggleButton = findViewById(R.id.toggle_button);
        durationButton=findViewById(R.id.duration_button);
        searchView=findViewById(R.id.search_view);
    }
    private void onRestartClicked(View view) {
        restartCountDown();
    }
    private void onToggleClicked(View view) {
        toggleTimer();
    }
    /**
     * Rebuilds the timer from the full remainingMillis and leaves the player alone. It relies on a
     * timer already existing; pauseImage, which triggers it, is made visible only by toggleTimer.
     */
    private void restartCountDown() {
        cancelCountDown();
        startCountDown();
    }
    private void updateProgressBar() {
        // The cast applies before the division. For 480 minutes, 28,800,000 fits in an int and
        // gives 28,800; setting both max and progress to that value fills the bar, and the ticks
        // then drain it.
        progressBar.setMax((int) remainingMillis / 1000);
        progressBar.setProgress((int) remainingMillis / 1000);

    }
    private void addMinutes(int minutes) {
                selectedMinutes += minutes;
                Log.d("TAG", "Timer: " + selectedMinutes);

                if (selectedMinutes >= 1) {
                    toggleButton.setVisibility(View.VISIBLE);
                }
        // Computed in int before widening; the largest preset, 480, gives 28,800,000, well within
        // range.
        remainingMillis = selectedMinutes * 60 * 1000;

    }

    private void startCountDown() {
        // Ticks arrive about every 1000 ms with the milliseconds left; progress is set in seconds
        // to match the max set by updateProgressBar.
        countDownTimer = new CountDownTimer(remainingMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeDisplay.setText(formatTime(millisUntilFinished));
                progressBar.setProgress((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {

                // Resets the display and bar to the full selected duration rather than to zero,
                // ready for another start.
                timeDisplay.setText(formatTime(remainingMillis));
                updateProgressBar();
                pauseImage.setVisibility(View.GONE);
                toggleButton.setText(getString(R.string.timer_toggle_label));
                startButtonText.setEnabled(true);
                state = TimerState.STOPPED;
                // The pending replay is removed as well, because a completion callback could
                // otherwise restart the sound three seconds after the pause.
                stopSound(position);
                handler.removeCallbacks(soundRunnable);
            }
        }.start();
    }

    private void toggleTimer() {
        if (state == TimerState.STOPPED) {
            // Adds nothing, but recomputes remainingMillis from selectedMinutes; with no duration
            // chosen yet this turns the 60000 default into 0 ms.
            addMinutes(0);

            updateProgressBar();
            pauseImage.setVisibility(View.VISIBLE);
            toggleButton.setText(getString(R.string.timer_toggle_label));
            startButtonText.setEnabled(false);
            // Set before starting, so the next toggle click takes the stop branch.
            state = TimerState.STARTED;
            startCountDown();
            // Starts only if the player exists and is not already playing.
            playSound(position);
        } else if (state == TimerState.STARTED) {
            pauseImage.setVisibility(View.GONE);
            toggleButton.setText(getString(R.string.timer_toggle_label));
            startButtonText.setEnabled(true);
            state = TimerState.STOPPED;
            // remainingMillis is left unchanged, so the next start runs the full duration again
            // instead of resuming where it stopped.
            cancelCountDown();
            stopSound(position);
            handler.removeCallbacks(soundRunnable);
        }
    }
    private void cancelCountDown() {
            countDownTimer.cancel();
    }
    /**
     * Pauses rather than stops, so the player stays prepared and a later start() can play it
     * without preparing again.
     */
    public void stopSound(int i) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        Log.e("statusMp3", "play sound ivPlayPause___" + mediaPlayer);
    }
    /**
     * Posted three seconds after each completion; calling playSound again makes the sound repeat
     * with a gap until the runnable is removed.
     */
    private final Runnable soundRunnable = new Runnable() {
        @Override
        public void run() {
            playSound(position);
        }
    };
    public void playSound(int s) {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            // Installed on every start and replaces the previous listener; the delayed post runs
            // on the handler's main-thread looper.
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    handler.postDelayed(soundRunnable, 3000);
                }
            });
            Log.e("statusMp3", "play sound_open_act" + s);
        }
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        handler.postDelayed(soundRunnable, 3000);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        bindViews();
        // Keeps whatever orientation the screen had at launch, so turning the device does not
        // change it while a countdown runs.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        Toolbar toolbar = findViewById(R.id.toolbar);
        searchView.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
             getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        // Created on the main thread in onCreate, so it uses that thread's looper and every replay
        // post runs there.
        handler = new Handler();
        Intent intent = getIntent();
        // Falls back to 0 when the extra is absent.
        position = intent.getIntExtra("position", 0);
        title = intent.getStringExtra("title");
        fileName = intent.getStringExtra("filename");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.release();
        // The player that is kept comes from MediaPlayer.create, prepared from the resource id in
        // position; the instance created just before is released straight away. Every later use
        // checks for null.
        mediaPlayer = MediaPlayer.create(this,position);
        Log.d("MyActivity", "isposition " + position);

        pauseImage.setOnClickListener(this::onRestartClicked);
        toggleButton.setOnClickListener(this::onToggleClicked);
        durationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A running countdown and its sound are stopped before the menu opens, so the new
                // duration applies to the next start.
                if (state == TimerState.STARTED) {

                    state = TimerState.STOPPED;
                    cancelCountDown();
                    pauseImage.setVisibility(View.GONE);
                    toggleButton.setText(getString(R.string.timer_stopped_label));
                    stopSound(position);
                    handler.removeCallbacks(soundRunnable);
                }
                PopupMenu popup = new PopupMenu(TimerActivity.this, durationButton);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.timer_durations, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int resId = item.getItemId();

                        if (resId == R.id.menu_15_minutes) {
                            // Resetting first makes a choice replace the earlier one instead of
                            // adding to it: picking 30 after 15 gives 1,800,000 ms, shown as
                            // "00:30:00".
                            selectedMinutes = 0;
                            addMinutes(presetMinutesB);
                            durationButton.setText(getString(R.string.duration_15_minutes));
                            timeDisplay.setText(formatTime(remainingMillis));
                            return true;

                        } else if (resId == R.id.menu_30_minutes) {
                            selectedMinutes = 0;
                            addMinutes(presetMinutesC);
                            durationButton.setText(getString(R.string.duration_30_minutes));
                            timeDisplay.setText(formatTime(remainingMillis));
                            return true;
                        } else if (resId == R.id.menu_60_minutes) {
                            selectedMinutes = 0;
                            addMinutes(presetMinutesD);
                            durationButton.setText(getString(R.string.duration_60_minutes));
                            timeDisplay.setText(formatTime(remainingMillis));
                            return true;


                        } else if (resId == R.id.menu_180_minutes) {
                            selectedMinutes = 0;
                            addMinutes(presetMinutesE);
                            durationButton.setText(getString(R.string.duration_180_minutes));
                            timeDisplay.setText(formatTime(remainingMillis));
                            return true;
                        } else if (resId == R.id.menu_300_minutes) {
                            selectedMinutes = 0;
                            addMinutes(presetMinutesF);
                            durationButton.setText(getString(R.string.duration_300_minutes));
                            timeDisplay.setText(formatTime(remainingMillis));
                            return true;
                        } else if (resId == R.id.menu_480_minutes) {
                            selectedMinutes = 0;
                            addMinutes(presetMinutesG);
                            durationButton.setText(getString(R.string.duration_480_minutes));
                            timeDisplay.setText(formatTime(remainingMillis));
                            return true;

                        } else {
                            // Ids not matched above return false, so the popup does not treat them
                            // as handled.
                            return false;
                        }
                    }
                });
                popup.show();
            }
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back is pressed... Finishing the activity
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                handler.removeCallbacks(soundRunnable);
                Log.e("statusMp3", "click to finish handleOnBackPressed");
                finish();
            }
        });
    }
    @Override
    protected void onDestroy() {
        // The null check skips a second release when back or up has already released the player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        handler.removeCallbacks(soundRunnable);
        // A countdown still running when the screen goes is cancelled with it.
        if (countDownTimer != null) {
            cancelCountDown();
        }
        finish();
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow gets the same cleanup as back before the activity finishes.
        if (item.getItemId() == android.R.id.home) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }

            handler.removeCallbacks(soundRunnable);
            Log.e("statusMp3", "click to finish onOptionsItemSelected");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }
    @Override
    public void onPause() {
        super.onPause();

    }
}
