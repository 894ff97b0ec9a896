package com.obmevan.share.processor;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A node of a processing chain: a host makes it from a factory, injects its fields, registers it
 * with its parents and then delivers events to its {@link Subscribe} methods.
 *
 * @param <I> what it takes from its parents
 * @param <O> what it sends to its children
 */
public interface Processor<I, O> {

	/**
	 * Shared by every implementation; Default.onError logs here.
	 */
	Logger LOGGER = Logger.getLogger(Processor.class.getName());

	String getPluginID();

	TYPE getType();

	STATE getState();

	STATUS getStatus();

	/**
	 * How long, in milliseconds, a host waits for this processor to terminate after "stop".
	 */
	long getFinishTimeout();

	/**
	 * What this processor sends for the given element type, as a serialized element.
	 */
	StringMimeType getOutput(Element.TYPE $type);

	void onRegister(File $workingDirectory, com.obmevan.share.utils.time.Clock $clock, Collection<Processor> $parents);

	ERROR_ACTION onError(Throwable $throwable);

	/**
	 * The defaults chain: getNodeID falls back to getID, which falls back to the plug-in ID. A
	 * processor with a null plug-in ID therefore has null IDs unless it overrides them.
	 */
	default String getID() {
		return getPluginID();
	}

	default String getNodeID() {
		return getID();
	}

	default void onStart() {
	}

	default void onStop() throws Exception {
	}

	default void onPause() {
	}

	default void onResume() {
	}

	default void onStart(final Event<String> $event) {
	}

	default void onStop(final Event<String> $event) {
	}

	default void onPause(final Event<String> $event) {
	}

	default void onResume(final Event<String> $event) {
	}

	default void onPacket(final Event<O> $event) {
	}

	default void onLegacyPacket(final Event<com.obmevan.share.xuggler_commons.Packets> $event) {
	}

	default void onParentState(final Event<STATE> $event) throws Exception {
	}

	/**
	 * The default ignores the tags, and getOutputTags below returns null rather than an empty
	 * list, so callers must handle null.
	 */
	default void setOutputTags(final List<String> $tags) {
	}

	default List<String> getOutputTags() {
		return null;
	}

	enum TYPE {
		READ, ADAPT, INTEGRATION
	}

	enum ERROR_ACTION {
		STOP
	}

	/**
	 * The life cycle state of a processor; each change is told to every observer at once.
	 */
	class STATE {
		public enum TYPE {
			NEW, STARTING, RUNNING, PAUSED, STOPPING, TERMINATED
		}

		/**
		 * Every setter writes its field first and then calls all observers on the caller's thread,
		 * passing this same instance. It does so even when the value did not change.
		 */
		private final Callback.Set<STATE> _observers = new Callback.Set<>();
		/**
		 * Volatile makes each field's latest write visible. Type, progress and message are not
		 * updated together, so an observer may see a mix of old and new values.
		 */
		private volatile TYPE _type;
		private volatile double _progress;
		private volatile String _message;

		public STATE(final TYPE $type) {
			_type = $type;
		}

		public TYPE getType() {
			return _type;
		}

		public void setType(final TYPE $type) {
			_type = $type;
			_observers.on(this);
		}

		/**
		 * Relies on the declaration order of TYPE: PAUSED is at level RUNNING, and TERMINATED is
		 * at every level. Reordering the constants changes the answer for every caller.
		 */
		public boolean isAtLevel(final TYPE $type) {
			return _type.ordinal() >= $type.ordinal();
		}

		/**
		 * False when called with no types.
		 */
		public boolean isAny(final TYPE... $types) {
			for(final TYPE type : $types) {
				if(type == _type) return true;
			}
			return false;
		}

		public double getProgress() {
			return _progress;
		}

		public void setProgress(final double $progress) {
			_progress = $progress;
			_observers.on(this);
		}

		public String getMessage() {
			return _message;
		}

		public void setMessage(final String $message) {
			_message = $message;
			_observers.on(this);
		}

		public void observe(final Callback<STATE> $observer) {
			_observers.add($observer);
		}

		@Override
		public String toString() {
			return _type.name();
		}
	}

	/**
	 * How a processor's work turned out; each change is told to every observer at once.
	 */
	class STATUS {
		public enum TYPE {
			UNDETERMINED, SUCCEEDED, PARTIALLY_SUCCEEDED, FAILED
		}

		private final Callback.Set<STATUS> _observers = new Callback.Set<>();
		private volatile TYPE _type;
		private volatile Throwable _exception;

		public STATUS(final TYPE $type) {
			_type = $type;
		}

		public TYPE getType() {
			return _type;
		}

		public void setType(final TYPE $type) {
			_type = $type;
			_observers.on(this);
		}

		public Throwable getException() {
			return _exception;
		}

		/**
		 * Independent of the type: a FAILED status may have no exception.
		 */
		public boolean hasException() {
			return _exception != null;
		}

		public void setException(final Throwable $exception) {
			_exception = $exception;
			_observers.on(this);
		}

		public void observe(final Callback<STATUS> $observer) {
			_observers.add($observer);
		}

		@Override
		public String toString() {
			return _type.name();
		}
	}

	/**
	 * Marks a method the host calls for the named events; {@code type} filters on the event body.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface Subscribe {
		String event() default "";

		String[] events() default {};

		Class<?> type() default Object.class;
	}

	/**
	 * Fields the host fills before {@link #onRegister}, one instance per annotation.
	 */
	@interface Inject {
		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Logger {}

		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface ExceptionHandler {}

		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface ThreadFactory {}

		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface WorkingDirectory {}

		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Clock {}

		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Dispatcher {}

		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface ParentProcessors {}

		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Output {}
	}

	/**
	 * Holds the state, status and registration that every processor keeps.
	 */
	class Default<I, O> implements Processor<I, O> {
		private final String _pluginID;
		private final TYPE _type;
		/**
		 * Each processor keeps one STATE and one STATUS for life. setState and setStatus change
		 * them in place, so observers added through getState or getStatus keep being told.
		 */
		private final STATE _state = new STATE(STATE.TYPE.NEW);
		private final STATUS _status = new STATUS(STATUS.TYPE.UNDETERMINED);

		public Default() {
			// Leaves the plug-in ID and type null; toString then shows "[null]".
			this(null, null);
		}

		public Default(final String $pluginID, final TYPE $type) {
			_pluginID = $pluginID;
			_type = $type;
		}

		public String getPluginID() {
			return _pluginID;
		}

		public TYPE getType() {
			return _type;
		}

		public STATE getState() {
			return _state;
		}

		public void setState(final STATE.TYPE $type) {
			_state.setType($type);
		}

		public STATUS getStatus() {
			return _status;
		}

		public void setStatus(final STATUS.TYPE $type) {
			_status.setType($type);
		}

		public long getFinishTimeout() {
			// 10 * 60 * 1000 = 600000 ms, which is ten minutes.
			return 10 * 60 * 1000L;
		}

		public StringMimeType getOutput(final Element.TYPE $type) {
			// No element type has an output unless a subclass overrides this.
			return StringMimeType.Option.INVALID;
		}

		/**
		 * The host has filled the injected fields by now; a processor that needs more overrides this.
		 */
		public void onRegister(final File $workingDirectory, final com.obmevan.share.utils.time.Clock $clock, final Collection<Processor> $parents) {
		}

		/**
		 * Always returns STOP, the only action there is.
		 */
		public ERROR_ACTION onError(final Throwable $throwable) {
			LOGGER.log(Level.SEVERE, "Processor error in " + getPluginID(), $throwable);
			return ERROR_ACTION.STOP;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[" + getPluginID() + "]";
		}
	}

	/**
	 * Makes processors of one plug-in from a configuration.
	 */
	interface Factory {

		String getID();

		void onLoad(File $pluginDirectory);

		boolean verify(StringMimeType $config);

		Processor make(StringMimeType $config, String... $props);

		ListenableFuture<StringMimeType> getOptions(StringMimeType... $parentOutputs);

		List<Element.TYPE> getInputInterests();

		List<Element.TYPE> getOutputInterests();

		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.TYPE)
		@interface Info {
			String title();
		}

		/**
		 * An older plug-in ID that still resolves to this factory.
		 */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.TYPE)
		@interface AlsoKnownAs {
			String value();
		}

		/**
		 * A factory or processor method that a host may call by name.
		 */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.METHOD)
		@interface Service {
			String name() default "";

			String description() default "";

			@Retention(RetentionPolicy.RUNTIME)
			@Target(ElementType.PARAMETER)
			@interface Parameter {
				String name();
			}
		}

		@interface Inject {
			@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Settings {}

			@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Configuration {}
		}

		enum Option {
			INVALID;

			/**
			 * A placeholder for a configuration that can't be used: already terminated and failed,
			 * so a host can tell it from a real processor.
			 */
			public Processor make(final StringMimeType $config, final String... $props) {
				// Made already FAILED and TERMINATED. The exception is set before the status and
				// the state, so anything that reads the terminated state also finds the cause. A
				// null config gives "Invalid configuration: null".
				final Processor.Default<Object, Object> invalid = new Processor.Default<>("INVALID", Processor.TYPE.READ);
				invalid.getStatus().setException(new IllegalArgumentException("Invalid configuration: " + ($config == null ? null : $config.getContent())));
				invalid.setStatus(STATUS.TYPE.FAILED);
				invalid.setState(STATE.TYPE.TERMINATED);
				return invalid;
			}
		}

		abstract class Default implements Factory {
			private final String _id;
			private File _loadedFromDir;
			private File _loadedFromTempDir;

			public Default(final String $id, final Processor.TYPE $type) {
				_id = $id;
			}

			public String getID() {
				return _id;
			}

			public void onLoad(final File $pluginDirectory) {
				_loadedFromDir = $pluginDirectory;
			}

			/**
			 * Absent until onLoad has been called.
			 */
			public Optional<File> getLoadedFromDir() {
				return Optional.fromNullable(_loadedFromDir);
			}

			/**
			 * A writable folder of this plug-in's own, made on first use.
			 */
			public synchronized Optional<File> getLoadedFromTempDir() {
				// Synchronized so that concurrent first calls make only one folder. On IOException
				// the field stays null, so the next call tries again.
				if(_loadedFromTempDir == null) {
					try {
						// The folder name starts with the runtime subclass's simple name.
						_loadedFromTempDir = java.nio.file.Files.createTempDirectory(getClass().getSimpleName()).toFile();
					} catch(final java.io.IOException $exception) {
						return Optional.absent();
					}
				}
				return Optional.of(_loadedFromTempDir);
			}

			public void onShutdown() {
			}
		}
	}
}
