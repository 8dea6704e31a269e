/*
 * Robolectric tests for sounds: music through a MediaPlayer and clips through AudioTrack objects
 * held in AudioInfo by integer id. Each test runs inside Engine.with and calls sounds' methods by
 * name through s. MediaPlayer time is driven by idling the main looper. openBeep registers a 1000
 * ms media entry for the raw "beep" resource, so the shadow player can open it. Activity pause and
 * resume go through the controller and then checkInit, so the tests see sounds after it has
 * handled them.
 */
package com.welnevex.core;

import static android.media.AudioTrack.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.*;
import android.os.Looper;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** C14 Music (sounds' MediaPlayer calls) and C15 Sound tracks (AudioInfo through sounds' track calls). */
@RunWith(RobolectricTestRunner.class)
public class SoundsTest
{
    /**
     * Calls a sounds method by name with the given arguments and returns its result.
     */
    static Object s( String method, Object... args ) { return Engine.call( sounds.class, method, args ); }

    @Test
    public void musicOpensPlaysLoopsAndCloses() throws Exception
    {
        Engine.with( host -> {
            assertEquals( false, s( "doMediaPlayerOpen", "nosuchtune" ) );
            assertEquals( false, s( "doMediaPlayerOpen", "beep" ) ); // the player can't read it yet
            MediaPlayer mp = openBeep( host );
            // Arguments: loop, start position 100 ms, loop point 200 ms.
            s( "doMediaPlayerPlay", true, 100, 200 );
            assertEquals( 100, mp.getCurrentPosition() );
            advance( 950 ); // ends after 900 ms, goes on from the loop point
            assertTrue( mp.isPlaying() );
            // Worked through: from 100 ms it reaches the 1000 ms end after 900 ms, restarts at
            // 200, and the remaining 50 ms leave it at 250.
            assertEquals( 250, mp.getCurrentPosition() );
            s( "doMediaPlayerPause" );
            assertFalse( mp.isPlaying() );
            s( "doMediaPlayerResume" );
            assertTrue( mp.isPlaying() );
            s( "doMediaPlayerSetVolume", 0.2f, 0.8f );
            assertEquals( "0.2 0.8", shadowOf( mp ).getLeftVolume() + " " + shadowOf( mp ).getRightVolume() );
            s( "doMediaPlayerStop" );
            // Stopping leaves the player paused rather than released, so it can play again.
            assertEquals( State.PAUSED, shadowOf( mp ).getState() );
            s( "doMediaPlayerClose" );
            assertEquals( State.END, shadowOf( mp ).getState() ); // released
            // Closing also clears the static field, so later calls see no open player.
            assertNull( sounds.s_mediaPlayer );
        });
    }

    @Test
    public void suspendRestartsOnlyPlayingMusicAndUnloopedPlayEnds() throws Exception
    {
        Engine.with( host -> {
            MediaPlayer mp = openBeep( host );
            s( "doMediaPlayerPlay", false, 0, 0 );
            // An activity pause stops music that is playing, and the matching resume restarts it.
            pause( host );
            assertFalse( mp.isPlaying() );
            resume( host );
            assertTrue( mp.isPlaying() );
            s( "doMediaPlayerPause" );
            pause( host );
            resume( host );
            // Music the engine paused stays paused through an activity pause and resume.
            assertFalse( mp.isPlaying() );

            s( "doMediaPlayerPlay", true, 0, 300 );
            // A second play call replaces the looping one: unlooped, from 100 ms.
            s( "doMediaPlayerPlay", false, 100, 0 );
            advance( 1000 );
            // From 100 ms the 1000 ms tune ends after 900 ms; with no loop the player then sits
            // completed.
            assertEquals( State.PLAYBACK_COMPLETED, shadowOf( mp ).getState() );

            s( "doMediaPlayerPlay", false, 0, 0 );
            s( "suspendAll" );
            s( "doMediaPlayerClose" );
            // resumeAll with the player already closed must not fail, and must not open a new one.
            s( "resumeAll" ); // no player left to restart
            assertNull( sounds.s_mediaPlayer );
        });
    }

    @Test
    public void tracksFilledByTheEnginePlayAndAreDeleted() throws Exception
    {
        Engine.with( host -> {
            // Arguments: id, sample rate, a stereo flag, a format flag and a byte count. The
            // asserts below show flag 1 giving stereo, and format 0 giving 16-bit PCM (2) where 1
            // gives 8-bit (3).
            assertEquals( true, s( "doFillAudioTrack", 3, 22050, 1, 0, 4096 ) );
            assertEquals( true, s( "doFillAudioTrack", 4, 8000, 0, 1, 64 ) );
            // Each fill asks the engine for the track's byte count of data.
            assertEquals( asList( "AudioInfo.nativeSoundFillBuffer 4096", "AudioInfo.nativeSoundFillBuffer 64" ),
                Host.logged( "engine", "AudioInfo.nativeSoundFillBuffer" ) );
            AudioTrack stereo = AudioInfo.getAudioInfo( 3 ).m_audioTrack, mono = AudioInfo.getAudioInfo( 4 ).m_audioTrack;
            assertEquals( "2 2 22050", stereo.getChannelCount() + " " + stereo.getAudioFormat() + " " + stereo.getSampleRate() );
            assertEquals( "1 3 8000", mono.getChannelCount() + " " + mono.getAudioFormat() + " " + mono.getSampleRate() );

            s( "doSetAudioLooping", 3, true );
            s( "doPlayAudioTrack", 3 );
            assertEquals( PLAYSTATE_PLAYING, s( "doGetAudioTrackPlayState", 3 ) );
            s( "doSetAudioVolume", 3, 0.25f, 0.75f );
            // The volumes are read through reflection, so the check depends on AudioTrack's
            // private field names.
            assertEquals( "0.25 0.75", ReflectionHelpers.getField( stereo, "mLeftVolume" ) + " " + ReflectionHelpers.getField( stereo, "mRightVolume" ) );
            s( "doPauseAudioTrack", 3 );
            assertEquals( PLAYSTATE_PAUSED, s( "doGetAudioTrackPlayState", 3 ) );
            s( "doStopAudioTrack", 3 );
            assertEquals( PLAYSTATE_STOPPED, s( "doGetAudioTrackPlayState", 3 ) );
            // Deleting releases the track (uninitialized below) and drops its id.
            assertEquals( true, s( "doDeleteAudioTrack", 3 ) );
            assertFalse( AudioInfo.hasAudioInfo( 3 ) );
            assertEquals( STATE_UNINITIALIZED, stereo.getState() );
        });
    }

    @Test
    public void trackStatesReloadResumeReplaceAndSuspend() throws Exception
    {
        Engine.with( host -> {
            s( "doFillAudioTrack", 5, 22050, 1, 0, 4096 );
            Track track = new Track();
            // Swapped in so every AudioInfo call on the track is recorded in told.
            AudioInfo.getAudioInfo( 5 ).m_audioTrack = track;
            s( "doPlayAudioTrack", 5 );
            s( "doPauseAudioTrack", 5 );
            s( "doPlayAudioTrack", 5 ); // from where it paused
            s( "doStopAudioTrack", 5 );
            s( "doPlayAudioTrack", 5 ); // from the start
            s( "doSetAudioPlaybackRate", 5, 1.5f );
            // Play from stopped sets the head to 0. Play after pause reloads and restores the
            // paused head (1024). Play after stop reloads and goes back to 0. Rate 1.5 on 22050 Hz
            // is 33075.
            assertEquals( asList( "head 0", "reload", "head 1024", "reload", "head 0", "rate 33075" ), track.told );
            // at its end a clip reads as playing for a while, then as stopped
            assertEquals( PLAYSTATE_PLAYING, s( "doGetAudioTrackPlayState", 5 ) );
            // Waits up to 10 s for the clip to read as stopped; the loop fails the test past the
            // deadline instead of hanging.
            long deadline = System.currentTimeMillis() + 10000;
            while ( !s( "doGetAudioTrackPlayState", 5 ).equals( PLAYSTATE_STOPPED ) ) assertTrue( System.currentTimeMillis() < deadline );

            // Refilling an id in use releases the old track and puts a new one in its place.
            assertEquals( true, s( "doFillAudioTrack", 5, 22050, 1, 0, 4096 ) );
            assertEquals( STATE_UNINITIALIZED, track.getState() );
            assertNotSame( track, AudioInfo.getAudioInfo( 5 ).m_audioTrack );

            s( "doFillAudioTrack", 6, 22050, 1, 0, 4096 );
            s( "doSetAudioLooping", 6, true );
            s( "doPlayAudioTrack", 6 );
            // An activity pause pauses a playing looped track, and the resume plays it again.
            pause( host );
            assertEquals( PLAYSTATE_PAUSED, s( "doGetAudioTrackPlayState", 6 ) );
            resume( host );
            assertEquals( PLAYSTATE_PLAYING, s( "doGetAudioTrackPlayState", 6 ) );
            // The stopped clip 5 is not started by the resume.
            assertEquals( PLAYSTATE_STOPPED, s( "doGetAudioTrackPlayState", 5 ) );
        });
    }

    /** An AudioTrack that notes what AudioInfo tells it. */
    static class Track extends AudioTrack
    {
        /**
         * Calls in the order AudioInfo made them.
         */
        final List<String> told = new ArrayList<String>();

        Track()
        {
            // Stream type 3 with stereo 16-bit PCM at 22050 Hz and a 4096-byte static buffer,
            // matching what doFillAudioTrack(5, 22050, 1, 0, 4096) builds.
            super( 3, 22050, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 4096, MODE_STATIC );
            // A static-mode track only becomes initialized once its buffer is written, so it is
            // filled here before AudioInfo plays it.
            write( new byte[4096], 0, 4096 );
        }

        /**
         * Each override records the call and then does the real work, so behaviour is unchanged.
         */
        @Override public int reloadStaticData() { told.add( "reload" ); return super.reloadStaticData(); }
        @Override public int setPlaybackHeadPosition( int pos ) { told.add( "head " + pos ); return super.setPlaybackHeadPosition( pos ); }
        @Override public int setPlaybackRate( int rate ) { told.add( "rate " + rate ); return super.setPlaybackRate( rate ); }
    }

    static MediaPlayer openBeep( Host host )
    {
        // The raw resource's id, which forms the android.resource URI the player is given.
        int id = host.activity.getResources().getIdentifier( "beep", "raw", host.activity.getPackageName() );
        // A 1000 ms duration with no preparation delay. Without this entry the shadow player
        // cannot open the file, as the failed open above shows.
        ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( "android.resource://com.welnevex.core/" + id ), new ShadowMediaPlayer.MediaInfo( 1000, 0 ) );
        assertEquals( true, s( "doMediaPlayerOpen", "beep" ) );
        // The player that sounds opened, so tests can inspect it directly.
        return sounds.s_mediaPlayer;
    }

    /**
     * Runs the main looper for that much fake time, which is where playback progress and
     * completion happen.
     */
    static void advance( long ms ) { shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( ms ) ); }

    /** The activity's pause and resume, once the renderer has taken them. */
    static void pause( Host host ) { host.controller.pause(); s( "checkInit" ); }

    /**
     * Counterpart of pause above, with the same checkInit step.
     */
    static void resume( Host host ) { host.controller.resume(); s( "checkInit" ); }
}
