/*
 * Robolectric tests of PlayerActivity, opened with the same intent MainActivity sends for a radio
 * link. radioLinkIntent captures that intent from a real MainActivity, so changes in how links are
 * decoded show up here. Whether the screen's bind to RadioPlayer connects decides the state it
 * shows. openStoppedPlayer makes the bind stay unconnected, while runningPlayerShowsAsPlaying
 * registers a live binder. The play button's drawable resource is the visible sign of that state.
 */
package rs.telbevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * This is the decoded form of the radio link followed in radioLinkIntent. RadioPlayerTest
     * registers fake media under this exact string.
     */
    static final String STREAM = "https://stream.example/live.mp3";

    /** The intent that MainActivity makes for a radio link on the page. */
    static Intent radioLinkIntent() {
        MainActivity main = MainActivityTest.start();
        // The link is STREAM percent-encoded, so the started intent carries STREAM itself as its
        // url extra.
        MainActivityTest.follow(main, "radio:https%3A%2F%2Fstream.example%2Flive.mp3");
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Opens the player while RadioPlayer does not run: on a device a flag-0 bind then stays
     * unconnected, which Robolectric does only for a component declared unbindable.
     */
    static PlayerActivity openStoppedPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, RadioPlayer.class));
        return Robolectric.buildActivity(PlayerActivity.class, radioLinkIntent()).setup().get();
    }

    private static int icon(PlayerActivity player) {
        // This returns the resource id the button's drawable was created from, so tests compare it
        // with R.drawable ids.
        return shadowOf(((ImageButton) player.findViewById(R.id.player_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playStartsRadioPlayerAndStopStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerActivity player = openStoppedPlayer();
        assertEquals(R.drawable.play_icon, icon(player));

        // While stopped, a click starts RadioPlayer with the stream url and switches the icon to
        // stop without waiting for the service.
        player.findViewById(R.id.player_play).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RadioPlayer.class.getName(), started.getComponent().getClassName());
        assertEquals(STREAM, started.getStringExtra("url"));
        assertEquals(R.drawable.stop_icon, icon(player));

        // A second click stops the same service and restores the play icon.
        player.findViewById(R.id.player_play).performClick();
        assertEquals(RadioPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.play_icon, icon(player));

        assertFalse(player.isFinishing());
        player.findViewById(R.id.player_close).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void runningPlayerShowsAsPlaying() {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: RadioPlayer runs, so the screen's bind connects to it.
        RadioPlayer running = Robolectric.buildService(RadioPlayer.class).create().get();
        // The binder from onBind becomes what bindService delivers to the screen's connection, so
        // the screen sees a running player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioPlayer.class), running.onBind(null));

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, radioLinkIntent()).setup().get();
        // With the bind connected, the button opens already showing stop.
        assertEquals(R.drawable.stop_icon, icon(player));
    }

    @Test
    public void darkModeOpensDarkLayout() {
        // The player reads the same preference key as MainActivity to choose its layout.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("TelbeVelDarkMode", true).commit();
        PlayerActivity player = openStoppedPlayer();

        // The first child of the content frame is the root of the inflated layout, whose
        // background is a ColorDrawable of exactly this colour in dark mode.
        View root = ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xFF121212, ((ColorDrawable) root.getBackground()).getColor());
    }
}
