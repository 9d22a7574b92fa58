/*
 * Each test runs the real StreamService and its ExoPlayer as Host wires them up, then waits on
 * what the screen shows. untilStatus compares the status label with a string resource through
 * Host.until, which advances the main looper in 10 ms steps and fails after about 20 s.
 * Host.statuses records every text the label takes, so a test can check the order of statuses or,
 * after clearing it, that nothing changed. assertReleased proves that the player and its session
 * are gone.
 */
package com.calrevik.fenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Message;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3, 4, 5 and 9: the real StreamService and its ExoPlayer against stubs/station.py. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private final Host host = new Host();
    private MainActivity activity;

    @Before
    public void launch() throws Exception
    {
        activity = host.launch();
    }

    @After
    public void close()
    {
        host.close();
    }

    private void untilStatus(int text) throws InterruptedException
    {
        Host.until(() -> host.status().equals(activity.getString(text)));
    }

    private void assertButtons(int play, int stop)
    {
        assertEquals(play, activity.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(stop, activity.findViewById(R.id.btnStop).getVisibility());
    }

    @Test
    public void startsForegroundServiceWithNotification()
    {
        assertEquals(new ComponentName(activity, StreamService.class), host.started.getComponent());
        assertEquals(activity.getString(R.string.stream_url), host.started.getStringExtra("streamUrl"));
        // Exactly one connection is recorded: the screen's single bind.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

        // A foreground notification exists only if the service called startForeground; its
        // channel, texts, icon and tap intent are then checked in turn.
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("GHStreamingHDChannel", notification.getChannelId());
        assertEquals(activity.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.notification_context_text), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // The saved intent of the content PendingIntent shows that tapping the notification opens
        // MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("GHStreamingHDChannel");
        assertEquals(activity.getString(R.string.radio_name), channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void playsTheStreamOnConnect() throws Exception
    {
        untilStatus(R.string.text_playing);
        // The first recorded text must be buffering, before playing is reached.
        assertEquals(activity.getString(R.string.text_buffering), host.statuses.get(0));
        assertButtons(View.INVISIBLE, View.VISIBLE);
    }

    @Test
    public void stopsAndPlaysAgain() throws Exception
    {
        untilStatus(R.string.text_playing);
        // The list is cleared so that only texts set after the extra play press are counted; 500
        // ms of looper time then gives any reload the chance to show up.
        host.statuses.clear();
        activity.findViewById(R.id.btnPlay).performClick();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("no reload while playing", List.of(), host.statuses);

        activity.findViewById(R.id.btnStop).performClick();
        untilStatus(R.string.text_stopped);
        assertButtons(View.VISIBLE, View.INVISIBLE);

        activity.findViewById(R.id.btnPlay).performClick();
        untilStatus(R.string.text_playing);
        assertButtons(View.INVISIBLE, View.VISIBLE);
    }

    @Test
    public void refusedStreamShowsTheError() throws Exception
    {
        untilStatus(R.string.text_playing);
        activity.findViewById(R.id.btnStop).performClick();
        untilStatus(R.string.text_stopped);
        // Another bind hands the service a stream that the station answers with 404.
        host.service.get().onBind(new Intent().putExtra("streamUrl", activity.getString(R.string.stream_url) + ".off"));
        // Play now starts the refused stream; the failure reaches the screen as a toast, and then
        // the status falls back to stopped.
        activity.findViewById(R.id.btnPlay).performClick();
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: Source error", ShadowToast.getTextOfLatestToast());
        untilStatus(R.string.text_stopped);
    }

    @Test
    public void closingTheScreenStopsTheServiceWhichReleasesThePlayer() throws Exception
    {
        untilStatus(R.string.text_playing);
        // Destroying the screen must unbind and stop the service; Robolectric only records
        // stopService, so onDestroy is run by hand before the release is checked.
        host.screen.pause().stop().destroy();
        assertEquals(List.of(), shadowOf(host.app).getBoundServiceConnections());
        assertEquals(new ComponentName(activity, StreamService.class), shadowOf(host.app).getNextStoppedService().getComponent());
        host.service.destroy();
        assertReleased();
    }

    @Test
    public void lostConnectionReleasesThePlayer() throws Exception
    {
        untilStatus(R.string.text_playing);
        // Calls the recorded connection's onServiceDisconnected as if the service were lost, then
        // runs the queued main-thread work.
        shadowOf(host.app).getBoundServiceConnections().get(0).onServiceDisconnected(host.started.getComponent());
        ShadowLooper.idleMainLooper();
        assertReleased();
        // A stop that comes after the release, from a client still bound, is ignored.
        host.service.get().mMessenger.send(Message.obtain(null, StreamService.STOP_PLAYER));
        // The test passes here only if handling the late stop throws nothing.
        ShadowLooper.idleMainLooper();
    }

    /** The player's thread has ended and the session's id is free again. */
    private void assertReleased() throws InterruptedException
    {
        // Waits until no thread named ExoPlayer:Playback is alive, which shows that the player has
        // ended its playback thread.
        Host.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ExoPlayer:Playback")));
        ExoPlayer player = new ExoPlayer.Builder(activity).build();
        // media3 rejects a second session whose id is still in use in the process, so building one
        // with the service's id succeeds only after the service's session was released; both
        // objects are released at once.
        new MediaSession.Builder(activity, player).setId("GHStreamingHDSession").build().release();
        player.release();
    }
}
