/*
 * Wraps one static-mode AudioTrack per integer handle, filling it once from native code and
 * registering it in the shared table s_audioInfos, so init() must run before any instance is built
 * or looked up. m_playState is kept alongside the AudioTrack's own state. For a non-looping sound,
 * getPlayState itself notices the end of the buffer, stops the track and keeps reporting playing
 * for s_stoppingTimeNS. suspendAll and resumeAll pause and resume every track, using s_paused and
 * each track's m_wasPlaying.
 */
package com.welnevex.core;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Enumeration;
import java.util.Hashtable;

class AudioInfo {
	/**
	 * Internal states for m_playState, separate from AudioTrack's PLAYSTATE values; getPlayState
	 * translates them.
	 */
	static int STATE_PLAYING = 1;
	static int STATE_PAUSED = 2;
	static int STATE_STOPPED = 3;
	static int STATE_STOPPING = 4;

	// spend up to 10th of a second for audiotrack
	// to tell us when it really is stopped
	// (upon calls to AudioTrack.stop())
	static long s_stoppingTimeNS = 100000000;

	/**
	 * Maps Integer handle to AudioInfo; null before init() and after shutdown().
	 */
	static Hashtable s_audioInfos = null;
	static boolean s_paused = false;

	int m_sizeInBytes;
	/**
	 * Frame size: 1 byte for 8-bit mono, 2 for 16-bit mono or 8-bit stereo, 4 for 16-bit stereo.
	 */
	int m_bytesPerFrame;
	AudioTrack m_audioTrack;
	int m_origFreq;
	int m_handle;
	boolean m_looping;
	boolean m_playedOnce;
	boolean m_wasPlaying;
	/**
	 * Head position saved by pause(), restored by play() from the paused state, and reset to 0 by
	 * stop().
	 */
	int m_pausedPlaybackPos;
	int m_playState;
	/**
	 * System.nanoTime() deadline after which a STOPPING track reports stopped.
	 */
	long m_reallyStopNS;

	public AudioInfo(int handle, int freq, int channelConfig, int encoding, int numBytesPlaybackData) throws Exception {
		// A duplicate handle only logs; construction goes on and the final put replaces the table
		// entry.
		if (hasAudioInfo(handle)) {
			log.warning("AudioInfo constructor: handle already in mAudioTracks\n ");
		}

		m_audioTrack = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, freq, channelConfig, encoding, numBytesPlaybackData, AudioTrack.MODE_STATIC);
		if (m_audioTrack == null) {
			throw new Exception("failed to create AudioTrack");
		}

		// The log below reads the first and last four bytes, so a size under 4 raises
		// ArrayIndexOutOfBoundsException.
		byte[] data = new byte[numBytesPlaybackData];
		nativeSoundFillBuffer(data, numBytesPlaybackData);

		m_handle = handle;

		m_origFreq = freq;
		m_sizeInBytes = numBytesPlaybackData;
		m_bytesPerFrame = 1;
		if (encoding == AudioFormat.ENCODING_PCM_16BIT) {
			m_bytesPerFrame = 2;
		}
		if (channelConfig == AudioFormat.CHANNEL_OUT_STEREO) {
			m_bytesPerFrame *= 2;
		}

		m_looping = false;
		m_playedOnce = false;
		m_wasPlaying = false;
		m_pausedPlaybackPos = 0;
		m_playState = STATE_STOPPED;

		// at this point the buffer is initialized
		sounds.verbose("doFillAudioTrack: data: " + Byte.toString(data[0]) + Byte.toString(data[1]) + Byte.toString(data[2])
				+ Byte.toString(data[3]) + " .... " + Byte.toString(data[numBytesPlaybackData - 4])
				+ Byte.toString(data[numBytesPlaybackData - 3]) + Byte.toString(data[numBytesPlaybackData - 2])
				+ Byte.toString(data[numBytesPlaybackData - 1]) + "\n");

		int sizeProcessed = 0;
		// Any write that does not take all remaining bytes releases the track and throws, so this
		// loop passes once: 4000 bytes in, write returns 4000, and the count drops to 0.
		while (numBytesPlaybackData > 0) {
			int write = m_audioTrack.write(data, sizeProcessed, numBytesPlaybackData);
			if (write != numBytesPlaybackData) {
				m_audioTrack.release();
			}
			if (write == AudioTrack.ERROR_INVALID_OPERATION) {
				throw new Exception("AudioInfo: filling error ERROR_INVALID_OPERATION\n");
			} else if (write == AudioTrack.ERROR_BAD_VALUE) {
				throw new Exception("AudioInfo: ERROR_BAD_VALUE\n");
			} else if (write != numBytesPlaybackData) {
				throw new Exception("AudioInfo: ERROR !! need another pass to fill buffer\n");
			}

			numBytesPlaybackData -= write;
			sizeProcessed += write;
		}

		m_audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		// Registration happens only after a full write, so a thrown exception leaves the table
		// unchanged.
		s_audioInfos.put(handle, this);
	}

	private int endFrame() {
		// For 8000 bytes of 16-bit stereo this is 8000 / 4 = 2000 frames; used as loop end and
		// end-of-sound test.
		return (m_sizeInBytes / m_bytesPerFrame);
	}

	public static AudioInfo getAudioInfo(int handle) {
		return (AudioInfo) s_audioInfos.get(handle);
	}

	public static boolean hasAudioInfo(int handle) {
		return s_audioInfos.containsKey(handle);
	}

	public static void init() {
		s_audioInfos = new Hashtable();
		s_paused = false;
	}

	static native void nativeSoundFillBuffer(byte[] inData, int inLen);

	/**
	 * Releases the track before dropping the entry; an unknown handle only warns.
	 */
	public static void removeAudioInfo(int handle) {
		if (!hasAudioInfo(handle)) {
			log.warning("removeAudioInfo: no such handle " + handle + "\n");
			return;
		}
		AudioInfo ai = getAudioInfo(handle);
		ai.release();
		s_audioInfos.remove(handle);
	}

	static public void resumeAll() {
		if (!s_paused) {
			log.warning("resumeAll: wasn't paused\n");
			return;
		}

		// Only tracks suspendAll marked are restarted; since pause() set STATE_PAUSED, play()
		// resumes from the saved position.
		Enumeration e = s_audioInfos.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			AudioInfo ai = (AudioInfo) s_audioInfos.get(key);
			if (ai.m_wasPlaying) {
				log.info("track " + key + " marked as 'wasPlaying', playing\n");
				ai.play();
			} else {
				log.info("track " + key + " was not playing\n");
			}
		}
		s_paused = false;
	}

	public static void shutdown() {
		Enumeration e = s_audioInfos.keys();
		while (e.hasMoreElements()) {
			Integer iHandle = (Integer) e.nextElement();
			removeAudioInfo(iHandle);
		}
		s_paused = false;
		// After this, lookups fail until init() runs again; suspendAll checks for null.
		s_audioInfos = null;
	}

	static public void suspendAll() {
		if ((s_paused) || (s_audioInfos == null)) {
			return;
		}

		Enumeration e = s_audioInfos.keys();
		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			AudioInfo ai = (AudioInfo) s_audioInfos.get(key);
			// Goes through getPlayState, so a non-looping sound that just reached its end may
			// enter STOPPING here, and one still in its stopping window counts as playing and is
			// paused.
			if (ai.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				ai.pause();
				ai.m_wasPlaying = true;
				log.info("track " + key + " was playing.  paused\n");
			} else {
				ai.m_wasPlaying = false;
				log.info("track " + key + " was not playing\n");
			}
		}
		log.info("AudioInfo::suspendAll(): all done\n");
		s_paused = true;
	}

	void doSetLoopPoints(boolean looping) {
		if (looping) {
			log.info("setlooping(): handle " + m_handle + " true\n");
			// Loops the whole buffer from frame 0 to endFrame; a count of -1 repeats without end,
			// and (0, 0, 0) turns looping off.
			m_audioTrack.setLoopPoints(0, endFrame(), -1);
		} else {
			log.info("setlooping(): handle " + m_handle + " false\n");
			m_audioTrack.setLoopPoints(0, 0, 0);
		}
	}

	public int getPlayState() {
		log.info("getPlayState(): entering (handle " + m_handle + ")\n");
		int state;
		if (m_playState == STATE_STOPPED) {
			log.info("marked as STOPPED.  Earlying out.\n");
			state = AudioTrack.PLAYSTATE_STOPPED;

		} else if (m_playState == STATE_STOPPING) {
			long cur = System.nanoTime();
			log.info("getPlayState(): STOPPING, (cur=" + cur + " m_reallyStopNS=" + m_reallyStopNS + ")\n");

			// A sound that ended at time t keeps reporting PLAYING until t plus 100 ms, then
			// settles to STOPPED.
			if (cur >= m_reallyStopNS) {
				log.info("getPlayState(): marking as stopped.\n");
				m_playState = STATE_STOPPED;
				state = AudioTrack.PLAYSTATE_STOPPED;
			} else {
				log.info("getPlayState(): still playing\n");
				state = AudioTrack.PLAYSTATE_PLAYING;
			}

		} else if (m_looping) {
			log.info("getPlayState(): looping, we can be honest");
			// A looping track never reaches its end, so the AudioTrack's own state is returned.
			state = m_audioTrack.getPlayState();

		} else {
			state = m_audioTrack.getPlayState();
			// Once the head reaches endFrame, the track is stopped and this call still returns
			// PLAYING; the deadline is taken before waiting for the stop.
			if (m_audioTrack.getPlaybackHeadPosition() >= endFrame()) {
				// do the stopping ourselves
				long reallyStopNS = System.nanoTime() + s_stoppingTimeNS;
				log.info("stopping audio track " + m_handle + "\n");
				m_audioTrack.stop();
				while (m_audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
					log.info("waiting...");
				}
				log.info("stopped.");
				m_playState = STATE_STOPPING;
				m_reallyStopNS = reallyStopNS;
				state = AudioTrack.PLAYSTATE_PLAYING;
			}
		}
		return state;
	}

	public void pause() {
		// Position is read before pausing so play() can resume from it.
		m_pausedPlaybackPos = m_audioTrack.getPlaybackHeadPosition();
		m_audioTrack.pause();
		m_playState = STATE_PAUSED;
	}

	public void play() {
		if ((m_playState != STATE_STOPPED) && (m_playState != STATE_PAUSED)) {
			log.warning("!! Sound " + m_handle + " not marked as stopped or paused!!\n");
		}

		// After the first play, the static track is stopped and its data reloaded before
		// replaying.
		if (m_playedOnce) {
			sounds.verbose("play(): reloading data\n");
			m_audioTrack.stop();
			m_audioTrack.reloadStaticData();
		} else {
			m_playedOnce = true;
		}

		if (m_playState == STATE_PAUSED) {
			m_audioTrack.setPlaybackHeadPosition(m_pausedPlaybackPos);
		} else {
			m_audioTrack.setPlaybackHeadPosition(0);
		}

		// Reapplied because stop() clears loop points while leaving m_looping set.
		doSetLoopPoints(m_looping);
		m_audioTrack.play();
		m_playState = STATE_PLAYING;
	}

	public void release() {
		sounds.verbose("releasing audio track " + m_handle + "\n");
		m_audioTrack.stop();
		m_audioTrack.release();
	}

	public void setLooping(boolean looping) {
		m_looping = looping;
		doSetLoopPoints(m_looping);
	}

	public void setPlaybackRate(float f) {
		// Scales the rate set at construction, truncated: 22050 × 1.5 gives 33075.
		int newRate = (int) (m_origFreq * f);
		m_audioTrack.setPlaybackRate(newRate);
	}

	public void setVolume(float left, float right) {
		float max = AudioTrack.getMaxVolume();
		float min = AudioTrack.getMinVolume();
		float interval = max - min;
		log.info("AudioInfo::setVolume: setting (" + left + ", " + right + ")\n");
		// Inputs 0 to 1 map linearly onto the track's range; 0.5 gives min plus half the interval.
		m_audioTrack.setStereoVolume(left * interval + min, right * interval + min);
	}

	public void stop() {
		sounds.verbose("stopping audio track " + m_handle + "\n");
		// Loop points are cleared and the pause position zeroed, so the next play() starts from
		// frame 0.
		doSetLoopPoints(false);

		m_audioTrack.stop();
		m_pausedPlaybackPos = 0;

		while (m_audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			sounds.verbose("waiting...");
		}
		sounds.verbose("stopped.");
		m_playState = STATE_STOPPED;
	}
}
