package com.obmevan.cattura_commons.vos.concurrent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A loop on a thread of its own: once started it tells its listeners onStart, then onCycle over
 * and over until it is shut down, then onShutdown. Listeners pace the loop themselves.
 */
public interface Runner {

	void register(Listener $listener);

	/**
	 * Starts a new thread; a runner that was shut down can be started again.
	 */
	void requestStartup();

	/**
	 * Stops cycling after the current cycle, until resumed.
	 */
	void requestHalt();

	void requestResume();

	/**
	 * Ends the loop after the current cycle, without waiting for it; may be called from a listener.
	 */
	void requestShutdown();

	/**
	 * A runner that does nothing, to stand in until a real one is made.
	 */
	Runner Option = new Runner() {
		public void register(final Listener $listener) {
		}

		public void requestStartup() {
		}

		public void requestHalt() {
		}

		public void requestResume() {
		}

		public void requestShutdown() {
		}
	};

	interface Listener {
		enum STATE {
			STOPPED, RUNNING, HALTED, SHUTDOWN
		}

		void onStart();

		void onCycle();

		void onHalt();

		void onResume();

		void onShutdown();

		abstract class Mixin implements Listener {
			public void onStart() {
			}

			public void onCycle() {
			}

			public void onHalt() {
			}

			public void onResume() {
			}

			public void onShutdown() {
			}
		}
	}

	class Atomic implements Runner {
		private static final Logger LOGGER = Logger.getLogger(Runner.class.getName());

		private final String _name;
		private final boolean _daemon;
		private final List<Listener> _listeners = new CopyOnWriteArrayList<>();
		private volatile Listener.STATE _state = Listener.STATE.STOPPED;
		private Thread _thread;

		public Atomic(final String $name, final boolean $daemon) {
			_name = $name;
			_daemon = $daemon;
		}

		public void register(final Listener $listener) {
			_listeners.add($listener);
		}

		public void requestStartup() {
			final Thread old;
			synchronized(this) {
				// Nothing to do while a live thread runs and is not shutting down. A call from the
				// loop thread itself also returns, as joining itself would wait forever.
				if(_thread != null && _thread.isAlive() && (_state != Listener.STATE.SHUTDOWN || _thread == Thread.currentThread())) return;
				old = _thread;
			}
			// Started again right after a shutdown: the old loop ends its cycle and onShutdown first,
			// without this runner's lock, which its listeners may need
			if(old != null) {
				try {
					old.join();
				} catch(final InterruptedException $exception) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			synchronized(this) {
				// Another caller may have started a thread during the join; only the first one
				// starts again.
				if(_thread != old) return;
				_state = Listener.STATE.RUNNING;
				_thread = new Thread(this::loop, _name);
				_thread.setDaemon(_daemon);
				_thread.start();
			}
		}

		public synchronized void requestHalt() {
			// Only a running loop can halt; a stopped or shutting-down runner is left as it is.
			if(_state == Listener.STATE.RUNNING) _state = Listener.STATE.HALTED;
		}

		public synchronized void requestResume() {
			if(_state != Listener.STATE.HALTED) return;
			_state = Listener.STATE.RUNNING;
			notifyAll();
		}

		public synchronized void requestShutdown() {
			// Before the first startup, the state stays STOPPED.
			if(_thread == null) return;
			_state = Listener.STATE.SHUTDOWN;
			// The interrupt wakes a listener blocked in a cycle, such as a poll. A listener that
			// shuts down its own runner is not interrupted.
			if(_thread != Thread.currentThread()) _thread.interrupt();
			notifyAll();
		}

		private void loop() {
			each(Listener::onStart);
			boolean halted = false;
			// _state is volatile and read on every pass without the lock.
			while(_state != Listener.STATE.SHUTDOWN) {
				if(_state == Listener.STATE.HALTED) {
					if(!halted) each(Listener::onHalt);
					halted = true;
					synchronized(this) {
						try {
							// Checked again under the lock, since a resume may come between the
							// test above and here. requestResume's notifyAll needs the same lock,
							// so the wake-up is not missed.
							if(_state == Listener.STATE.HALTED) wait();
						} catch(final InterruptedException $exception) {
							// Woken to shut down
						}
					}
					continue;
				}
				if(halted) each(Listener::onResume);
				halted = false;
				each(Listener::onCycle);
			}
			// Clears the interrupt from requestShutdown so that onShutdown listeners don't see it.
			Thread.interrupted();
			each(Listener::onShutdown);
		}

		private void each(final java.util.function.Consumer<Listener> $call) {
			for(final Listener listener : _listeners) {
				try {
					$call.accept(listener);
				} catch(final Exception $exception) {
					LOGGER.log(Level.WARNING, _name + " listener failed", $exception);
				}
			}
		}
	}

	class Default extends Atomic {
		public Default(final Listener $listener, final boolean $daemon) {
			// This thread is named "Runner".
			super(Runner.class.getSimpleName(), $daemon);
			register($listener);
		}

		public Default(final String $name, final Listener $listener) {
			super($name, true);
			register($listener);
		}
	}
}
