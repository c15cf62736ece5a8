/*
 * Drives the soundboard playback service with action intents through a ServiceHost and checks its
 * state, broadcasts, notification and audio focus. send builds an action intent with an optional
 * item, delivers it and returns the running service. lastState reads the newest STATE_CHANGED
 * broadcast. Shadow media players are given a known length, so positions follow the shadow clock.
 * Static ad fields are reset after each test, because several tests and the last one change them.
 */
package com.mivorio.dev137436.app216468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Action names are this prefix plus a suffix such as PLAY or PAUSE.
     */
    private static final String ACTION = "com.mivorio.dev137436.app216468.soundboard.action.";
    private static final String STATE_CHANGED = "com.mivorio.dev137436.app216468.broadcast.STATE_CHANGED";
    private final ServiceHost host = new ServiceHost();
    /**
     * boom has a link for the URL action; bang has an empty one.
     */
    private final AudioItem boom = new AudioItem("http://127.0.0.1/boom.mp3", "Boom", "A boom", "http://127.0.0.1/boom", AudioItem.FILE);
    private final AudioItem bang = new AudioItem("http://127.0.0.1/bang.mp3", "Bang", "A bang", "", AudioItem.FILE);

    @Before
    public void registerMedia() {
        for (AudioItem item : new AudioItem[] {boom, bang}) {
            // Each URL is registered as 60 seconds long with no preparation delay, so the shadow
            // player can prepare it and its position moves with the clock.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @After
    public void resetAdState() {
        // Static ad state is shared by every test in the process, so it is set back to AFTER_SHOW
        // with no item held.
        Interstitial.adState = ActionTiming.AFTER_SHOW;
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingItem = false;
    }

    private SoundboardService send(String action, AudioItem item) {
        // The item extra may be null, for controls that act on whatever is playing.
        host.start(new Intent(host.app, SoundboardService.class).setAction(ACTION + action).putExtra(AudioService.EXTRA_ITEM, item));
        return host.get(SoundboardService.class);
    }

    private String lastState() {
        List<Intent> sent = host.broadcasts(STATE_CHANGED);
        // Throws if no state broadcast was sent yet; callers only use it after an action that
        // broadcasts.
        return sent.get(sent.size() - 1).getStringExtra("com.mivorio.dev137436.app216468.extra.STATE");
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playPlaysTheItemAndRestartsIt() {
        SoundboardService service = send("PLAY", boom);
        // Playback asks for focus on the music stream before it starts.
        assertEquals(AudioManager.STREAM_MUSIC, audio().getLastAudioFocusRequest().streamType);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        Intent changed = host.broadcasts(STATE_CHANGED).get(host.broadcasts(STATE_CHANGED).size() - 1);
        assertEquals("Playing", changed.getStringExtra("com.mivorio.dev137436.app216468.extra.STATE"));
        AudioItem current = changed.getParcelableExtra("com.mivorio.dev137436.app216468.extra.CURRENT_ITEM");
        assertEquals("Boom", current.title);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Boom (playing)", notification.extras.getString(Notification.EXTRA_TITLE));

        // Advancing the main looper 3 seconds moves the shadow player to 3000 ms; playing the same
        // item again must restart it at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3000, service.player.getCurrentPosition());
        send("PLAY", boom);
        assertEquals(0, service.player.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
    }

    @Test
    public void controlsDoWhatTheyName() {
        send("PLAY", boom);
        SoundboardService service = send("PAUSE", null);
        assertEquals("Paused", lastState());
        // Pausing an item that is already paused leaves it paused.
        send("PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send("PLAY_IF_PAUSED", null);
        assertEquals("Playing", lastState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 seconds of play, rewind goes back to 0 and keeps playing.
        send("REWIND", null);
        assertEquals(0, service.player.getCurrentPosition());
        assertEquals("Playing", lastState());
        send("SKIP", null);
        // Skip ends in Stopped when there is no next item to go to.
        assertEquals("Stopped", lastState());
        send("PLAY", bang);
        send("STOP", null);
        assertEquals("Stopped", lastState());
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        // PLAY without an item prepares the stopped current item again; a device's player errors otherwise.
        shadowOf(service.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // EMULATE makes the shadow player behave like a device's player when it is in the wrong
        // state, so the re-prepare step is actually needed.
        send("PLAY", null);
        assertTrue(service.player.isPlaying());
        assertEquals("Playing", lastState());

        send("URL", boom);
        // The URL action opens the item's link page, not the media file.
        assertEquals("http://127.0.0.1/boom", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void refusedFocusIsAskedAgain() {
        // Only the next focus request is refused, so the second PLAY is granted.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        SoundboardService service = send("PLAY", boom);
        assertEquals(ServiceState.NOT_GRANTED, service.serviceState);
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send("PLAY", boom);
        assertEquals(ServiceState.GRANTED, service.serviceState);
    }

    @Test
    public void interstitialReceiverKeepsTheFirstPausedItem() {
        send("PLAY", boom);
        // While an item is awaited, the first pause stores the current item (boom); the later
        // pause of bang does not replace it.
        InterstitialHelperBase.awaitingItem = true;
        send("PAUSE", null);
        send("PLAY", bang);
        send("PAUSE", null);
        assertEquals("Boom", InterstitialHelperBase.currentItem.title);
    }

    @Test
    public void launcherEntriesOpenAtEveryAdTiming() {
        DashboardActivity launcher = Robolectric.setupActivity(DashboardActivity.class);
        ListView entries = (ListView) launcher.findViewById(R.id.dashboard_list);
        // Every ad timing is tried in turn, with the same launcher and entry.
        for (int timing : new int[] {ActionTiming.BEFORE_SHOW, ActionTiming.AFTER_SHOW, ActionTiming.ON_FINISH, ActionTiming.ON_DISMISS}) {
            Interstitial.adState = timing;
            entries.performItemClick(null, 0, 0);
            assertEquals(Custompage463140.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
            // Exactly one activity is started per tap at each timing.
            assertNull(shadowOf(launcher).getNextStartedActivity());
        }
    }
}
