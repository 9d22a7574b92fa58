package com.calrevik.fenix;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio output (robolectric.properties): a frame counts as played only once its time
 * since play() has passed, so a stream plays in real time instead of ending as soon as it is read.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack
{
    @RealObject private AudioTrack track;
    private long playedAt;

    @Implementation
    @Override
    protected void play()
    {
        super.play();
        playedAt = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition()
    {
        long due = (SystemClock.elapsedRealtime() - playedAt) * track.getSampleRate() / 1000;
        return (int) Math.min(super.getPlaybackHeadPosition(), due);
    }
}
