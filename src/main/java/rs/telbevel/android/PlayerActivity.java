/*
 * Shows play/stop controls for a radio stream whose url arrives as an intent extra, using the dark
 * or light layout chosen from the same stored preference as MainActivity. The button flips
 * isPlaying and either starts RadioPlayer as a foreground service or stops it. A binding to the
 * service keeps isPlaying in step with whether the service is actually running, and
 * updateViewState redraws the icon from that flag.
 */
package rs.telbevel.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class PlayerActivity extends AppCompatActivity {

    /**
     * True means the stream service is taken to be running, so the stop icon is shown.
     */
    protected boolean isPlaying = false;
    protected ServiceConnection mConnection;

    private SharedPreferences preferences;
    private boolean isDarkMode;

    protected ImageButton playButton;

    protected void updateViewState() {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.stop_icon);
        } else {
            playButton.setImageResource(R.drawable.play_icon);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        isDarkMode = preferences.getBoolean("TelbeVelDarkMode", isDarkMode);
        if (isDarkMode)
            setContentView(R.layout.activity_player_dark);
        else
            setContentView(R.layout.activity_player);

        findViewById(R.id.player_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        playButton = findViewById(R.id.player_play);
        updateViewState();
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before the service call, so the icon changes at once instead of
                // waiting for a connection callback.
                isPlaying = !isPlaying;

                if (isPlaying)
                    startService();
                else
                    stopService();

                updateViewState();
            }
        });
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder) {
                isPlaying = true;
                updateViewState();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                isPlaying = false;
                updateViewState();
            }
        };

        // Binds only to an already running player, so the button reflects its state
        bindService(new Intent(this, RadioPlayer.class), mConnection, 0);
    }

    public void startService() {
        Intent serviceIntent = new Intent(this, RadioPlayer.class);
        // Forwards the url this activity was opened with; RadioPlayer reads it in onStartCommand.
        serviceIntent.putExtra("url", getIntent().getStringExtra("url"));

        // Uses the foreground-start path on newer API levels, matching RadioPlayer's
        // startForeground call.
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    public void stopService() {
        Intent serviceIntent = new Intent(this, RadioPlayer.class);
        stopService(serviceIntent);
    }

    @Override
    protected void onDestroy() {
        // Matches the bindService call in onCreate; unbinding does not stop a started service, so
        // playback goes on after this screen closes.
        unbindService(mConnection);

        super.onDestroy();
    }
}
