/*
 * Sets up the three-page gallery, starts the recorder service, and ties the record button to the
 * recording broadcasts. The receiver is registered only from onResume to onPause, so the button
 * follows the service only while the gallery is in front, and onResume replays the current state
 * once. A click checks whether the service is stopped. If it is, the click goes through the screen
 * capture request. Otherwise it sends command 1 straight to the running service.
 */
package com.jalbeno.screenrecorder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.jalbeno.screenrecorder.R;
import com.jalbeno.screenrecorder.fragment.MediaListFragment;
import com.jalbeno.screenrecorder.fragment.SettingsFragment;
import com.jalbeno.screenrecorder.receiver.RecordingReceiver;
import com.jalbeno.screenrecorder.service.ScreenRecorderService;
import com.jalbeno.screenrecorder.widget.RecordingView;
import com.jalbeno.screenrecorder.widget.TabPagerAdapter;

/**
 * The gallery: videos, screenshots and settings, with the record button below.
 */
public class MainActivity extends AppCompatActivity {

    private RecordingView recordingView;

    /**
     * Started spins the button; paused and stopped both halt it. recordingView is set in onCreate
     * before any broadcast can arrive.
     */
    private final RecordingReceiver recordingReceiver = new RecordingReceiver() {
        @Override
        protected void onRecordingStarted() {
            recordingView.startSpinning();
        }

        @Override
        protected void onRecordingPaused() {
            recordingView.stopSpinning();
        }

        @Override
        protected void onRecordingStopped() {
            recordingView.stopSpinning();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Started before the pages are built, so the service runs whenever the gallery opens; a
        // repeated start reaches the service that is already running.
        startService(new Intent(this, ScreenRecorderService.class));

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        // Mode 0 and 1 choose the video and screenshot folders in MediaListFragment; the order of
        // these calls is the tab order.
        adapter.addFragment(MediaListFragment.newInstance(0));
        adapter.addFragment(MediaListFragment.newInstance(1));
        adapter.addFragment(new SettingsFragment());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        String[] titles = getResources().getStringArray(R.array.page_titles);
        // Titles are set after setupWithViewPager, because that call rebuilds the tabs from the
        // adapter. The titles array must not have more entries than the three pages, or getTabAt
        // returns null.
        for (int i = 0; i < titles.length; i++) {
            tabLayout.getTabAt(i).setText(titles[i]);
        }

        recordingView = findViewById(R.id.recording_view);
        recordingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ScreenRecorderService.isStopped()) {
                    // Nothing is recording, so capture must be granted first; ScreenRecorder then
                    // sends command 2 to the service.
                    startActivity(MediaProjectionCreator.createIntent(ScreenRecorder.class));
                } else {
                    // The service is running. In MainActivityTest this command ends the recording.
                    startService(new Intent(MainActivity.this, ScreenRecorderService.class)
                            .putExtra("extra_command", 1));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        recordingReceiver.registerStatusReceiver();
        // Shows the state that changed while the gallery was away.
        recordingReceiver.onReceive(this, null);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so each register has exactly one unregister.
        recordingReceiver.unregisterStatusReceiver();
        super.onPause();
    }
}
