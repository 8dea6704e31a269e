/*
 * Gives the native side static entry points for Android audio: one MediaPlayer that plays a raw
 * resource by name, and streaming tracks that AudioInfo keeps under integer handles. init must run
 * first so s_activity is set, and checkInit only logs when it is not. suspendAll and resumeAll
 * pause and restart both parts around an app pause, with s_mediaPlayerWasPlaying carrying the
 * player's state between them. The loop listener reads s_mediaPlayerLoopFromMSec each time a
 * completion fires.
 */
package com.welnevex.core;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.MediaPlayer;

public class sounds {

    // android-specific bindings

    static MediaPlayer s_mediaPlayer = null ;
    static Activity s_activity ;
    /**
     * Set by suspendAll and read by resumeAll; open and close clear it, so resumeAll does not
     * restart a player that was replaced or released.
     */
    static boolean s_mediaPlayerWasPlaying ;
    /**
     * Read when completion fires by the listener that a looping doMediaPlayerPlay installs; a play
     * without looping removes that listener, so the music ends.
     */
    static int s_mediaPlayerLoopFromMSec ;

    public static void init(Activity activity) {
        s_activity = activity ;
        AudioInfo.init() ;
    }

    /**
     * AudioInfo is shut down and the player closed before s_activity is cleared, because
     * doMediaPlayerClose calls checkInit, which would log an error once the activity is null.
     */
    public static void shutdown() {
        AudioInfo.shutdown() ;
        doMediaPlayerClose() ;
        s_activity = null ;
    }

    static void suspendAll() {
        log.info("MediaPlayer::suspendAll()\n") ;
        checkInit() ;
        if (s_mediaPlayer != null) {
            // The state is read before pausing, since isPlaying reports false after pause and
            // resumeAll needs to know whether to restart.
            s_mediaPlayerWasPlaying = s_mediaPlayer.isPlaying() ;
            if (s_mediaPlayerWasPlaying)
                s_mediaPlayer.pause() ;
        } else {
            s_mediaPlayerWasPlaying = false ;
        }
        AudioInfo.suspendAll() ;
    }

    static void resumeAll() {
        log.info("MediaPlayer::resumeAll()\n") ;
        AudioInfo.resumeAll() ;
        checkInit() ;
        if (s_mediaPlayerWasPlaying)
            s_mediaPlayer.start() ;
    }


    /**
     * Only logs; it neither throws nor returns a status, so every caller carries on after it.
     */
    static void checkInit() {
        if (s_activity == null) {
            log.error("sounds not initialized") ;
        }
    }

    public static void verbose(String in_message) {
        log.print(in_message) ;
    }

//////////////////////////////////////////////////////////////////////////////
    // simple audio playback through a MediaPlayer on a raw resource

    static void doMediaPlayerClose() {
        checkInit() ;
        if (s_mediaPlayer == null) {
            log.info("doMediaPlayerClose: no media player initialized\n") ;
        } else {
            s_mediaPlayer.stop() ;
            s_mediaPlayer.release() ;
            s_mediaPlayer = null ;
        }
        s_mediaPlayerWasPlaying = false ;
    }

    /**
     * Returns true only when a raw resource of this name exists in the app's package and
     * MediaPlayer.create gives a player; on false s_mediaPlayer is null, because any previous
     * player was already released.
     */
    static boolean doMediaPlayerOpen(String in_filename) {
        checkInit() ;
        log.info("doMediaPlayerOpen: " + in_filename + "\n") ;
        if (s_mediaPlayer != null) {
            s_mediaPlayer.stop() ;
            s_mediaPlayer.release() ;
            s_mediaPlayer = null ;
        }
        s_mediaPlayerWasPlaying = false ;
        // Resetting the loop point keeps a value from an earlier file from being reused.
        s_mediaPlayerLoopFromMSec = 0 ;
        log.info("doMediaPlayerOpen: getting id\n") ;
        int identifier = s_activity.getResources().getIdentifier(in_filename, "raw", s_activity.getPackageName()) ;
        // getIdentifier returns 0 when no such resource exists.
        if (identifier == 0) {
            log.warning("doMediaPlayerOpen: not found\n") ;
            return false ;
        }
        log.info("doMediaPlayerOpen: creating MP\n") ;
        MediaPlayer player = MediaPlayer.create(s_activity, identifier) ;
        if (player != null)
            player.setLooping(false) ;
        log.info("doMediaPlayerOpen: done\n") ;
        s_mediaPlayer = player ;
        if (s_mediaPlayer == null) {
            log.warning("doMediaPlayerOpen: failed to open '" + in_filename + "'\n") ;
            return false ;
        }
        return true ;
    }

    static void doMediaPlayerPause() {
        checkInit() ;
        if (s_mediaPlayer == null) {
            log.warning("doMediaPlayerPause: no media player initialized\n") ;
        } else {
            s_mediaPlayer.pause() ;
        }
    }

    /**
     * Seeks to in_startFromMillisec and starts; with in_loop true, each completion seeks to the
     * loop point and starts again. Example: start 0 and loop 5000 play the whole file once, then
     * repeat from 5000 ms to the end. The loop point lives in a static field, not in the listener,
     * so a later call changes it for an installed listener too.
     */
    static void doMediaPlayerPlay(boolean in_loop, int in_startFromMillisec, int in_loopFromMillisec) {
        log.info("doMediaPlayerPlay: looping=" + in_loop + " startMSec=" + in_startFromMillisec + " loopFromMSec=" + in_loopFromMillisec + "\n") ;
        checkInit() ;
        if (s_mediaPlayer == null) {
            log.warning("doMediaPlayerPlay: no media player initialized\n") ;
            return ;
        }
        s_mediaPlayer.seekTo(in_startFromMillisec) ;
        s_mediaPlayerLoopFromMSec = in_loopFromMillisec ;
        if (in_loop) {
            log.info("doMediaPlayerPlay: setting loop point\n") ;
            // on completion, jump back to the loop point and keep playing
            s_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // A completion from a player other than the current one is ignored, so a
                    // player that open has since replaced is not restarted.
                    if (player != s_mediaPlayer) {
                        log.warning("got completion for different mediaplayer\n") ;
                    } else {
                        player.seekTo(s_mediaPlayerLoopFromMSec) ;
                        player.start() ;
                    }
                }
            }) ;
        } else {
            s_mediaPlayer.setOnCompletionListener(null) ;
        }
        log.info("doMediaPlayerPlay: playing\n") ;
        s_mediaPlayer.start() ;
    }

    static void doMediaPlayerResume() {
        checkInit() ;
        if (s_mediaPlayer == null) {
            log.warning("doMediaPlayerResume: no media player initialized\n") ;
        } else {
            s_mediaPlayer.start() ;
        }
    }

    static void doMediaPlayerSetVolume(float in_leftVolume, float in_rightVolume) {
        checkInit() ;
        if (s_mediaPlayer == null) {
            log.warning("doMediaPlayerSetVolume: no media player initialized\n") ;
        } else {
            s_mediaPlayer.setVolume(in_leftVolume, in_rightVolume) ;
        }
    }

    static void doMediaPlayerStop() {
        checkInit() ;
        if (s_mediaPlayer == null) {
            log.warning("doMediaPlayerStop: no media player initialized\n") ;
        } else {
            s_mediaPlayer.pause() ;
        }
    }

//////////////////////////////////////////////////////////////////////////////
    // streaming audio playback through AudioInfo tracks

    static boolean doDeleteAudioTrack(int in_trackHandle) {
        verbose("doDeleteAudioTrack: handle " + in_trackHandle + "\n") ;
        AudioInfo.removeAudioInfo(in_trackHandle) ;
        return true ;
    }

    /**
     * Creates the streaming track for in_handle, first removing any track already under that
     * handle. in_channelFlag 1 selects stereo and any other value mono; in_bitDepthFlag 1 selects
     * 8-bit PCM and any other value 16-bit. Example: flags 1 and 0 give CHANNEL_OUT_STEREO with
     * ENCODING_PCM_16BIT. Returns false if the old track stays registered, the constructor throws,
     * or the new track is not registered.
     */
    static boolean doFillAudioTrack(int in_handle, int in_sampleRate, int in_channelFlag, int in_bitDepthFlag, int in_bufferSizeInBytes) {
        if (AudioInfo.hasAudioInfo(in_handle)) {
            verbose("Track with handle " + in_handle + " already exists") ;
            AudioInfo.removeAudioInfo(in_handle) ;
            if (AudioInfo.hasAudioInfo(in_handle)) {
                log.error("failed to remove audio track") ;
                return false ;
            }
        }
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO ;
        String channelName = "CHANNEL_OUT_MONO" ;
        if (in_channelFlag == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO ;
            channelName = "CHANNEL_OUT_STEREO" ;
        }
        int encoding = AudioFormat.ENCODING_PCM_16BIT ;
        String encodingName = "ENCODING_PCM_16BIT" ;
        if (in_bitDepthFlag == 1) {
            encoding = AudioFormat.ENCODING_PCM_8BIT ;
            encodingName = "ENCODING_PCM_8BIT" ;
        }
        verbose("doFillAudioTrack: track: \n{freq = " + in_sampleRate + "\n size = " + in_bufferSizeInBytes + "\n conf = " + channelName + "\n form = " + encodingName + "\n") ;
        AudioInfo info ;
        try {
            info = new AudioInfo(in_handle, in_sampleRate, channelConfig, encoding, in_bufferSizeInBytes) ;
        } catch (Exception e) {
            log.warning("Error creating AudioInfo: " + e.toString()) ;
            return false ;
        }
        // the new AudioInfo is expected to have registered itself under its handle
        if (!AudioInfo.hasAudioInfo(in_handle)) {
            log.error("failed to add audio info") ;
            // A track that did not register cannot be reached by its handle later, so it is
            // released here.
            info.release() ;
            return false ;
        }
        return true ;
    }

    static int doGetAudioTrackPlayState(int in_trackHandle) {
        int playState = AudioInfo.getAudioInfo(in_trackHandle).getPlayState() ;
        log.info("doGetAudioTrackPlayState: handle " + in_trackHandle + " has state " + playState + "\n") ;
        return playState ;
    }

    static boolean doPauseAudioTrack(int in_trackHandle) {
        verbose("doPauseAudioTrack: handle " + in_trackHandle + "\n") ;
        AudioInfo.getAudioInfo(in_trackHandle).pause() ;
        return true ;
    }

    /**
     * Like the other per-handle calls below, it returns true without any check on the track call.
     */
    static boolean doPlayAudioTrack(int in_trackHandle) {
        verbose("doPlayAudioTrack: handle " + in_trackHandle + "\n") ;
        AudioInfo.getAudioInfo(in_trackHandle).play() ;
        return true ;
    }

    static boolean doSetAudioLooping(int in_trackHandle, boolean in_looping) {
        AudioInfo.getAudioInfo(in_trackHandle).setLooping(in_looping) ;
        return true ;
    }

    static boolean doSetAudioPlaybackRate(int in_trackHandle, float in_rate) {
        AudioInfo.getAudioInfo(in_trackHandle).setPlaybackRate(in_rate) ;
        return true ;
    }

    static boolean doSetAudioVolume(int in_trackHandle, float in_leftVolume, float in_rightVolume) {
        AudioInfo.getAudioInfo(in_trackHandle).setVolume(in_leftVolume, in_rightVolume) ;
        return true ;
    }

    static boolean doStopAudioTrack(int in_trackHandle) {
        verbose("doStopAudioTrack: handle " + in_trackHandle + "\n") ;
        AudioInfo.getAudioInfo(in_trackHandle).stop() ;
        return true ;
    }
}
