/*
 * Plays an internet radio stream as a foreground service, so playback can continue after
 * PlayerActivity closes. onStartCommand registers the notification channel, posts a notification
 * that reopens PlayerActivity with the same url, then prepares the shared MediaPlayer
 * asynchronously and starts it once it is prepared. onDestroy stops and releases that player. The
 * local binder is there so PlayerActivity can learn whether the service is running.
 */
package rs.telbevel.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class RadioPlayer extends Service {

    /**
     * Static, and replaced each time the service is created; it is created in onCreate and
     * released in onDestroy.
     */
    public static MediaPlayer mp;

    @Override
    public void onCreate() {
        super.onCreate();

        mp = new MediaPlayer();
    }

    private void createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Example Radio", NotificationManager.IMPORTANCE_DEFAULT);
            // A null sound silences the channel, so posting the playback notification makes no
            // noise.
            channel.setSound(null, null);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static final String CHANNEL_ID = "RadioPlayer";
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        createNotificationChannel();

        Intent notificationIntent = new Intent(this, PlayerActivity.class);
        notificationIntent.putExtra("url", intent.getStringExtra("url"));
        // Request code 0 and flags 0; tapping the notification reopens PlayerActivity with the
        // stream url so the user can stop playback.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Example Radio")
                .setContentText("Slušate Example Radio")
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentIntent(pendingIntent)
                .build();

        // Called before any stream setup, so the service is in the foreground without waiting on
        // the network; id 1 identifies the ongoing notification.
        startForeground(1, notification);

        String streamURI = intent.getStringExtra("url");
        try {
            mp.setDataSource(streamURI);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // prepareAsync returns at once; the listener set next starts playback when preparation
            // finishes.
            mp.prepareAsync();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
        } catch (Exception e) {
            Log.e("Error loading URI", e.toString());
        }

        // START_REDELIVER_INTENT asks the system to recreate the service after it is killed and to
        // hand it this intent again, so the restart still has its url.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the stream and frees the native player; the static field still points to the
        // released instance until the next onCreate.
        mp.stop();
        mp.release();
    }

    @Override
    public IBinder onBind(Intent intent){
        // Every bind returns the same binder; PlayerActivity uses only the connection callbacks.
        return binder;
    }

    protected final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public RadioPlayer getService() {
            return RadioPlayer.this;
        }
    }
}
