package com.obmevan.cattura_media_commons.vos.audio;

import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.media.commons.PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata;
import com.obmevan.share.utils.interfaces.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Regroups captured audio into chunks of one byte length, each stamped with the time its first sample was captured
 * since the session started (from the chunks' sysNs, on the System.nanoTime() scale), however late it arrives. Audio
 * captured before the session start, or that comes while paused or was captured before the last resume, is dropped;
 * time spent paused is not counted.
 */
public class AudioLatencyCorrector {
	private final int _periodB;
	private final AudioFormat _fmt;
	private final Callback<List<WithAudioMetadata>> _callback;
	private byte[] _held;
	private int _heldB;
	private long _heldSysNs;
	private long _sessionStartNs;
	/**
	 * Audio captured before this is dropped: the session start, then the last resume.
	 */
	private long _fromNs = Long.MAX_VALUE;
	private long _pausedAtNs = -1L;
	private long _pausedNs;
	private boolean _debug;
	private Logger _logger = Logger.getLogger(AudioLatencyCorrector.class.getName());

	/**
	 * @param $transmissionTimeoutMs -1: none (the only value this code base passes)
	 */
	public AudioLatencyCorrector(final int $periodB, final long $transmissionTimeoutMs, final AudioFormat $fmt, final Callback<List<WithAudioMetadata>> $callback) {
		_periodB = $periodB;
		_fmt = $fmt;
		_callback = $callback;
		_held = new byte[$periodB];
	}

	public synchronized void setSessionStart(final long $sysNs) {
		// Also the point before which audio is dropped. Pause time and held bytes start over.
		_sessionStartNs = _fromNs = $sysNs;
		_pausedNs = 0;
		_heldB = 0;
	}

	/**
	 * Tells the callback of the chunks that these samples fill, if any.
	 */
	public void chunk(final WithAudioMetadata $chunk) {
		final List<WithAudioMetadata> full = new ArrayList<>();
		synchronized(this) {
			// A chunk is dropped whole, even if only its first sample came before _fromNs.
			if(_pausedAtNs >= 0 || $chunk.sysNs < _fromNs) return;
			for(int at = 0; at < $chunk.length;) {
				// The first held byte is stamped with the chunk's capture time plus the time the
				// bytes before it in the chunk take.
				if(_heldB == 0) _heldSysNs = $chunk.sysNs + MediaData.Utils.Audio.bytesToNs(at, _fmt);
				// With _periodB 4000, 3000 held and a chunk of 2500, 1000 bytes fill a chunk and
				// the other 1500 start the next.
				final int n = Math.min(_periodB - _heldB, $chunk.length - at);
				System.arraycopy($chunk.data, at, _held, _heldB, n);
				at += n;
				if((_heldB += n) < _periodB) continue;
				// Captured 10 s after the session start with 2 s spent paused, a chunk is stamped
				// 8 s.
				full.add(new WithAudioMetadata(_held, _periodB, _heldSysNs - _sessionStartNs - _pausedNs, _heldSysNs, _fmt));
				// A new array, since the full one now belongs to the callback.
				_held = new byte[_periodB];
				_heldB = 0;
			}
		}
		if(_debug) _logger.log(Level.FINEST, "{0} bytes captured at {1} ns give {2} chunks", new Object[] { $chunk.length, $chunk.sysNs, full.size() });
		// Called outside the lock, so a slow callback holds up no pause, resume or other chunk.
		if(!full.isEmpty()) _callback.on(full);
	}

	/**
	 * Drops the samples held, which a resume would not continue.
	 */
	public synchronized void pause() {
		// A second pause keeps the time of the first.
		if(_pausedAtNs < 0) _pausedAtNs = System.nanoTime();
		_heldB = 0;
	}

	public synchronized void resume() {
		if(_pausedAtNs < 0) return;
		// Audio captured before this resume is dropped, however late it arrives.
		_fromNs = System.nanoTime();
		_pausedNs += _fromNs - _pausedAtNs;
		_pausedAtNs = -1L;
	}

	/**
	 * There is no transmission timeout to stop (see the constructor).
	 */
	public void stopTransmissionTimeout() {
	}

	public void setDebug(final boolean $debug) {
		_debug = $debug;
	}

	public void setLogger(final Logger $logger) {
		_logger = $logger;
	}
}
