/*
 * Foreground service that plays a network audio stream with ExoPlayer and is controlled through a
 * Messenger binder. onCreate builds the player and media session. onBind stores the stream URL
 * from the binding intent, and onStartCommand posts the foreground notification. Incoming messages
 * map action codes to start, stop or release, and remember the sender's replyTo. The player
 * listener writes each state or error into responseData and sends it to that last replyTo.
 * streamUrl must have been set by onBind before START_PLAYER builds a media source from it.
 */
package com.calrevik.fenix;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.core.app.NotificationCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.session.MediaSession;

public class StreamService extends Service
{

    /**
     * Action codes carried in Message.what and sent by MainActivity.
     */
    static final int START_PLAYER       = 1;
    static final int STOP_PLAYER        = 2;
    static final int RELEASE_PLAYER     = 3;

    private String streamUrl;

    private ExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private MediaSession mediaSession;

    Messenger replyMessenger = null;
    final Messenger mMessenger = new Messenger( new IncomingActionPlayerHandler() );
    /**
     * Shared between the player listener and sendMessage: the latest playback state number as
     * text, or the error message.
     */
    public String responseData;

    public StreamService(){ }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        streamUrl = intent.getStringExtra("streamUrl");
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // The default returns false, so a later rebind does not call onRebind.
        return super.onUnbind(intent);
    }

    @OptIn(markerClass = UnstableApi.class)
    @Override
    public void onCreate()
    {
        super.onCreate();
        initializePlayer();
    }

    @OptIn(markerClass = UnstableApi.class)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        // Tapping the notification reopens MainActivity; FLAG_IMMUTABLE is required on newer
        // Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, "GHStreamingHDChannel")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(getResources().getString(R.string.app_name))
        .setContentText(getResources().getString(R.string.notification_context_text))
        .setContentIntent(pendingIntent)
        .build();
        // Must run soon after ContextCompat.startForegroundService, or the system stops the
        // service. START_NOT_STICKY means the system does not recreate it after killing it.
        startForeground(1, notification);
        return START_NOT_STICKY;
    }

    @OptIn(markerClass = UnstableApi.class)
    private void initializePlayer()
    {
        if (player == null)
        {
            player = new ExoPlayer.Builder(this).build();
            // With play-when-ready set once here, each later prepare in startPlayer begins
            // playback as soon as enough data is buffered.
            player.setPlayWhenReady(true);
            mediaSession = new MediaSession.Builder(this, player)
            .setId("GHStreamingHDSession")
            .build();

            player.addListener(new Player.Listener()
            {
                @Override
                public void onPlaybackStateChanged(int i) {
                    responseData = String.valueOf(i);
                    sendMessage();
                }

                @Override
                public void onPlayerError(@NonNull PlaybackException error)
                {
                    responseData = error.getMessage();
                    sendMessage();
                }
            });

            dataSourceFactory = new DefaultDataSource.Factory(getApplicationContext());
        }
    }

    @OptIn(markerClass = UnstableApi.class)
    public void startPlayer()
    {
        // Skips only in STATE_READY, so repeated play presses during playback do not reload the
        // stream. After stop the state is idle, and a fresh media source is built and prepared.
        // After releasePlayer, player stays null, because only onCreate calls initializePlayer.
        if( player != null && player.getPlaybackState() != Player.STATE_READY )
        {
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl)));
            player.setMediaSource(mediaSource);
            player.prepare();
        }
    }

    public void stopPlayer()
    {
        // After releasePlayer, player is null and a late stop does nothing.
        if( player != null )
        {
            player.stop();
        }
    }

    public void releasePlayer()
    {
        if( mediaSession != null )
        {
            mediaSession.release();
            // Nulling both fields makes a repeat release, from onDestroy after a RELEASE_PLAYER,
            // do nothing.
            mediaSession = null;
        }

        if( player != null) {
            player.release();
            player = null;
        }
    }

    private void sendMessage()
    {
        // Replies are dropped until a command has supplied a replyTo. The bundle key must match
        // the one MainActivity reads.
        if( replyMessenger != null )
        {
            try
            {
                Bundle bundle = new Bundle();
                bundle.putString("value", responseData);
                Message msg = new Message();
                msg.setData(bundle);
                replyMessenger.send( msg );
            }
            catch( RemoteException e )
            {
                Log.e( "TAG", "An error occurred: " + e.getMessage(), e );
            }
        }
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        super.onDestroy();
    }
    ////////////////////////////////////////////////////////
    // INCOMING HANDLER
    ////////////////////////////////////////////////////////
    class IncomingActionPlayerHandler extends Handler
    {
        public IncomingActionPlayerHandler(){
            super( Looper.getMainLooper() );
        }
        /**
         * Runs on the main looper, the same thread the player listener callbacks arrive on in this
         * setup. Each command replaces replyMessenger with its sender, so only the most recent
         * client gets status updates.
         */
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case START_PLAYER:
                    replyMessenger = msg.replyTo;
                    startPlayer();
                    break;
                case STOP_PLAYER:
                    replyMessenger = msg.replyTo;
                    stopPlayer();
                    break;
                case RELEASE_PLAYER:
                    replyMessenger = msg.replyTo;
                    releasePlayer();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
