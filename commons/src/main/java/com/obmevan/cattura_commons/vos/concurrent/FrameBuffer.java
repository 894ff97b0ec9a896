package com.obmevan.cattura_commons.vos.concurrent;

import com.obmevan.share.utils.interfaces.Callback;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A bounded queue that one thread of its own reads, handing each item to the listener in order; pushing never
 * blocks: an item that finds the queue full is dropped. It can be started again after a shutdown.
 */
public class FrameBuffer<T> {
	private static final Logger LOGGER = Logger.getLogger(FrameBuffer.class.getName());

	public interface Listener<T> {
		void onRead(T $item, Callback<T> $whenDone);

		abstract class Mixin<T> implements Listener<T> {
		}
	}

	private final BlockingQueue<Object[]> _queue;
	private final long _readTimeoutMs;
	private final Listener<T> _listener;
	private volatile Thread _thread;
	private boolean _dropUntilRunning;
	private boolean _flushOnShutdown;
	private boolean _logReadTimeouts = true;

	public FrameBuffer(final int $capacity, final long $readTimeoutMs, final Listener<T> $listener) {
		_queue = new ArrayBlockingQueue<>($capacity);
		_readTimeoutMs = $readTimeoutMs;
		_listener = $listener;
	}

	/**
	 * Items pushed while no thread reads are dropped.
	 */
	public void dropFramesUntilThreadRunning(final boolean $drop) {
		_dropUntilRunning = $drop;
	}

	/**
	 * Nothing pauses this buffer, so there is nothing to drop.
	 */
	public void dropFramesWhilePaused(final boolean $drop) {
	}

	/**
	 * A shutdown drops the items not read yet, so a restart does not hand on items of the session before.
	 */
	public void flushBufferOnShutdown(final boolean $flush) {
		_flushOnShutdown = $flush;
	}

	public void logReadTimeouts(final boolean $log) {
		_logReadTimeouts = $log;
	}

	public void push(final T $item, final Callback<T> $whenDone) {
		if(_dropUntilRunning && _thread == null) return;
		// offer never blocks. The callback of a dropped item is never called.
		if(!_queue.offer(new Object[] { $item, $whenDone })) LOGGER.log(Level.FINE, "Buffer full; an item is dropped");
	}

	public int size() {
		return _queue.size();
	}

	/**
	 * Only RUNNING or STOPPED are given, since this buffer never halts.
	 */
	public Runner.Listener.STATE targetState() {
		return _thread != null ? Runner.Listener.STATE.RUNNING : Runner.Listener.STATE.STOPPED;
	}

	public synchronized void startup(final String $threadName) {
		// A second startup while a thread reads does nothing.
		if(_thread != null) return;
		_thread = new Thread(this::read, $threadName);
		_thread.setDaemon(true);
		_thread.start();
	}

	/**
	 * The thread ends after the item it reads, without being waited for.
	 */
	public synchronized void shutdown() {
		// Clearing _thread is what ends the reader, which compares it with itself on every pass. A
		// startup right after gets a new thread while the old one is still polling.
		_thread = null;
		if(_flushOnShutdown) _queue.clear();
	}

	public void shutdownAndJoin() throws InterruptedException {
		final Thread thread = _thread;
		shutdown();
		// Not joining the current thread avoids waiting forever when called from the listener.
		if(thread != null && thread != Thread.currentThread()) thread.join();
	}

	@SuppressWarnings("unchecked")
	private void read() {
		final Thread self = Thread.currentThread();
		while(_thread == self) {
			try {
				// The timeout makes the thread check _thread at least once every _readTimeoutMs,
				// even when nothing is pushed.
				final Object[] item = _queue.poll(_readTimeoutMs, TimeUnit.MILLISECONDS);
				if(item == null) {
					if(_logReadTimeouts) LOGGER.log(Level.FINE, "No item within {0} ms", _readTimeoutMs);
				} else if(_thread == self) _listener.onRead((T) item[0], (Callback<T>) item[1]);
			} catch(final InterruptedException $exception) {
				// An interrupt ends the thread, but _thread still names it until shutdown, so
				// startup does nothing before then.
				return;
			} catch(final RuntimeException $exception) {
				// A failing listener loses that item only; reading goes on.
				LOGGER.log(Level.WARNING, self.getName() + " listener failed", $exception);
			}
		}
	}
}
