/*
 * Robolectric tests of the RadioPlayer service, started with exactly the intent the player
 * screen's play button sends. Each test first registers, in ShadowMediaPlayer, either playable
 * media or an exception for the stream URL, so the service's player meets it when it sets its data
 * source. The static RadioPlayer.mp field is then inspected to see what playback did.
 */
package rs.telbevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {

    /** Starts RadioPlayer with the intent that the player screen's play button sends. */
    private static ServiceController<RadioPlayer> startFromPlayer() {
        // Clicking play on a stopped player screen produces the service intent, which is then
        // captured instead of being built by hand.
        PlayerActivityTest.openStoppedPlayer().findViewById(R.id.player_play).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create() runs only onCreate, so onStartCommand is called directly to check its return
        // value.
        ServiceController<RadioPlayer> controller = Robolectric.buildService(RadioPlayer.class, intent).create();
        // Killed, the service must be restarted with this intent again, not with none: it needs the url.
        assertEquals(Service.START_REDELIVER_INTENT, controller.get().onStartCommand(intent, 0, 1));
        return controller;
    }

    @Test
    public void playsStreamInForegroundAndReleasesOnDestroy() {
        // The stream is registered as media lasting 60000 ms that needs 100 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PlayerActivityTest.STREAM), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ServiceController<RadioPlayer> controller = startFromPlayer();

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The service runs in the foreground with a notification on its own channel.
        assertEquals(RadioPlayer.CHANNEL_ID, notification.getChannelId());
        // Tapping the notification reopens the player screen for the same stream.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(PlayerActivityTest.STREAM, tap.getStringExtra("url"));

        // Preparation is asynchronous, so nothing plays until 100 ms of looper time passes and the
        // prepared callback starts playback.
        assertFalse(RadioPlayer.mp.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(RadioPlayer.mp.isPlaying());

        controller.destroy();
        // Destroying the service releases the player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(RadioPlayer.mp).getState());
    }

    @Test
    public void badStreamIsLoggedAndNotificationStays() {
        // Setting this stream as the data source now throws the registered IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(PlayerActivityTest.STREAM), new IOException("unreachable"));
        ServiceController<RadioPlayer> controller = startFromPlayer();

        // The failure is only logged. The service keeps its foreground notification and the player
        // never starts.
        assertFalse(ShadowLog.getLogsForTag("Error loading URI").isEmpty());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertFalse(RadioPlayer.mp.isPlaying());
    }
}
