/*
 * Stand-in for the host application that loads processor plug-ins, joins them into a chain and runs
 * it (that application can't be had). It runs one chain file, a JSON object:
 * {"workDir"?: dir, "nodes": [{"id", "plugin" (factory class or @AlsoKnownAs name), "pluginDir"?,
 * "settings"?: {}, "configuration"?: {}, "config"?: {}, "args"?: ["key=value"], "parents"?: [ids],
 * "calls"?: [{"at"?: seconds, "event": "pause"} or {"at"?: seconds, "service": name, "args"?: [],
 * "factory"?: true}]}]}, parents listed before their children. A call without "at" goes to the
 * factory before make. A node with "factoryOf": id makes its processor with that earlier node's
 * factory, as the application loads a plug-in once, instead of loading the plug-in again.
 * With "options": true a node prints what its factory's getOptions() offers for its parents'
 * outputs, before make.
 */
package com.obmevan.host;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.Time;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;
import org.codehaus.jackson.map.ObjectMapper;
import org.reflections.Reflections;

@SuppressWarnings({"unchecked", "rawtypes"})
public class Host {
	private static final Logger LOGGER = Logger.getLogger(Host.class.getName());
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The host decides how long the program lives, so the threads it hands out don't keep it alive.
	 */
	private static final ThreadFactory DAEMONS = $runnable -> {
		final Thread thread = Executors.defaultThreadFactory().newThread($runnable);
		thread.setDaemon(true);
		return thread;
	};

	/**
	 * Runs a chain file: "Host chain.json [seconds]"; without seconds it runs until every processor
	 * is terminated.
	 */
	public static void main(final String... $args) throws Exception {
		// Plug-ins may leave threads of their own running, so the host ends the program, on failure too
		try {
			for(final Node node : run(new File($args[0]), $args.length > 1 ? Double.parseDouble($args[1]) : 0)) {
				final Processor.STATUS status = node.getProcessor().getStatus();
				System.out.println(node._id + ": " + node.getProcessor().getState() + ", " + status + (status.hasException() ? " (" + status.getException() + ")" : "") + ", " + node._sent + " OUTPUT events sent");
				node.getRegisteredOutputs().forEach(($key, $element) -> System.out.println("  output " + $key + ": " + render($element)));
			}
		} catch(final Throwable $throwable) {
			$throwable.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	public static List<Node> run(final File $chain, final double $seconds) throws Exception {
		final Map<String, Object> chain = JSON.JSON.parse(new String(Files.readAllBytes($chain.toPath()), StandardCharsets.UTF_8), Map.class).getOrRethrow();
		final File root = chain.containsKey("workDir") ? new File((String)chain.get("workDir")) : Files.createTempDirectory("chain").toFile();
		final Clock.Pausable clock = new Clock.Pausable();
		final Map<String, Node> nodes = new LinkedHashMap<>();
		for(final Object spec : (List<Object>)chain.get("nodes")) {
			final Node node = new Node((Map<String, Object>)spec, nodes);
			// Registered as soon as it is made, so a child's options and outputs see registered parents
			node.register(new File(root, node._id), clock);
			nodes.put(node._id, node);
		}
		final List<Node> chained = new ArrayList<>(nodes.values());

		for(final Node node : chained) {
			final SettableFuture<Processor> setup = SettableFuture.create();
			if(node.deliver(new Event<>("setup", null, setup))) setup.get(node.getProcessor().getFinishTimeout(), TimeUnit.MILLISECONDS);
		}
		clock.firstTsSystemNs();
		for(int i = chained.size() - 1; i >= 0; i--) chained.get(i).deliver(new Event<>("start", null, "start"));
		final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(DAEMONS);
		for(final Node node : chained) {
			for(final Map<String, Object> call : node.calls(true)) {
				timer.schedule(() -> node.call(call), (long)(((Number)call.get("at")).doubleValue() * 1000), TimeUnit.MILLISECONDS);
			}
		}

		final long start = System.currentTimeMillis();
		while(!chained.stream().allMatch(Node::isTerminated) && ($seconds <= 0 || System.currentTimeMillis() - start < $seconds * 1000)) Time.sleep(100);
		// Stopped in chain order on a thread of their own, so a handler that blocks can't hold the
		// host past the finish timeouts.
		final Thread stopper = DAEMONS.newThread(() -> chained.stream().filter($node -> !$node.isTerminated()).forEach($node -> $node.deliver(new Event<>("stop", null, "stop"))));
		stopper.start();
		final long stop = System.currentTimeMillis();
		// Publishers extend their timeout while they make progress, so it is read again each time.
		while(chained.stream().anyMatch($node -> !$node.isTerminated() && System.currentTimeMillis() - stop < $node.getProcessor().getFinishTimeout())) Time.sleep(100);
		// A stop handler may still register its outputs after it set TERMINATED
		stopper.join(Math.max(1, stop + chained.stream().mapToLong($node -> $node.getProcessor().getFinishTimeout()).max().orElse(0) - System.currentTimeMillis()));
		timer.shutdownNow();
		for(final Processor.Factory factory : chained.stream().map($node -> $node._factory).collect(Collectors.toCollection(LinkedHashSet::new))) invoke(factory, Shutdown.class);
		return chained;
	}

	/**
	 * A processor of the chain, with the dispatcher and output store the host gives it.
	 */
	public static class Node implements Dispatcher, ProcessorOutput {
		private final String _id;
		private final Map<String, Object> _spec;
		private final List<Node> _parents = new ArrayList<>();
		private final List<Node> _children = new ArrayList<>();
		private final Map<String, Element> _outputs = Collections.synchronizedMap(new LinkedHashMap<>());
		private final AtomicInteger _sent = new AtomicInteger();
		private final ExecutorService _states = Executors.newSingleThreadExecutor(DAEMONS);
		private final Processor.Factory _factory;
		private final Processor _processor;
		private List<Method> _handlers = Collections.emptyList();
		private StringMimeType _options;

		Node(final Map<String, Object> $spec, final Map<String, Node> $made) throws Exception {
			_spec = $spec;
			_id = (String)$spec.get("id");
			for(final Object parent : list("parents")) {
				final Node node = $made.get(parent);
				if(node == null) throw new IllegalArgumentException("Parent " + parent + " of " + _id + " must come before it");
				_parents.add(node);
				node._children.add(this);
			}
			_factory = $made.containsKey($spec.get("factoryOf")) ? $made.get($spec.get("factoryOf"))._factory : load($spec);
			// A plug-in's options may offer what its parents send: their outputs of the types it takes in
			final StringMimeType[] parentOutputs = _parents.stream().flatMap($parent -> ((List<Element.TYPE>)_factory.getInputInterests()).stream().map($parent._processor::getOutput)).toArray(StringMimeType[]::new);
			if(Boolean.TRUE.equals($spec.get("options"))) System.out.println(_id + " options: " + (_options = _factory.getOptions(parentOutputs).get()).getContent());
			for(final Map<String, Object> call : calls(false)) call(call);
			_processor = _factory.make(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.JSON.stringify($spec.getOrDefault("config", Collections.emptyMap())).getOrRethrow()),
				((List<String>)list("args")).toArray(new String[0]));
			if(_processor.getStatus().getType() == Processor.STATUS.TYPE.FAILED) throw new IllegalArgumentException("Invalid configuration of " + _id, _processor.getStatus().getException());
		}

		/**
		 * Loads the node's plug-in: a new factory with its settings and configuration, @Init called.
		 */
		private static Processor.Factory load(final Map<String, Object> $spec) throws Exception {
			final String plugin = (String)$spec.get("plugin");
			Class<?> type;
			try {
				type = Class.forName(plugin);
			} catch(final ClassNotFoundException $exception) {
				type = new Reflections("com.obmevan").getTypesAnnotatedWith(Processor.Factory.AlsoKnownAs.class).stream()
					.filter($class -> $class.getAnnotation(Processor.Factory.AlsoKnownAs.class).value().equals(plugin)).findFirst().orElseThrow(() -> $exception);
			}
			final Processor.Factory factory = (Processor.Factory)type.getConstructor().newInstance();
			final Settings settings = new Settings.Default();
			((Map<String, Object>)$spec.getOrDefault("settings", Collections.emptyMap())).forEach(settings::set);
			inject(factory, ImmutableMap.of(Processor.Factory.Inject.Settings.class, settings,
				Processor.Factory.Inject.Configuration.class, $spec.getOrDefault("configuration", Collections.emptyMap())));
			if(invoke(factory, Init.class).contains(false)) throw new IllegalStateException("Plug-in " + plugin + " of " + $spec.get("id") + " is unavailable: its @Init returned false");
			factory.onLoad(new File((String)$spec.getOrDefault("pluginDir", ".")));
			return factory;
		}

		void register(final File $workingDirectory, final Clock.Pausable $clock) {
			$workingDirectory.mkdirs();
			final List<Processor> parents = _parents.stream().map(Node::getProcessor).collect(Collectors.toList());
			inject(_processor, ImmutableMap.<Class<?>, Object>builder()
				.put(Processor.Inject.Logger.class, Logger.getLogger(_id))
				.put(Processor.Inject.ExceptionHandler.class, (Thread.UncaughtExceptionHandler)($thread, $throwable) -> fail($throwable, null))
				.put(Processor.Inject.ThreadFactory.class, DAEMONS)
				.put(Processor.Inject.WorkingDirectory.class, $workingDirectory)
				.put(Processor.Inject.Clock.class, $clock)
				.put(Processor.Inject.Dispatcher.class, this)
				.put(Processor.Inject.ParentProcessors.class, parents)
				.put(Processor.Inject.Output.class, this)
				.build());
			_handlers = Arrays.stream(_processor.getClass().getMethods()).filter($method -> !$method.isBridge() && $method.isAnnotationPresent(Processor.Subscribe.class)).collect(Collectors.toList());
			_handlers.forEach($method -> $method.setAccessible(true));
			_processor.onRegister($workingDirectory, $clock, parents);
			_processor.getState().observe(($state, $options) -> {
				for(final Node child : _children) child._states.execute(() -> child.deliver(new Event<>("state", _processor, $state)));
			});
		}

		/**
		 * Calls each handler of the event whose type takes its body; false when there is none.
		 */
		boolean deliver(final Event<?> $event) {
			boolean handled = false;
			for(final Method method : _handlers) {
				final Processor.Subscribe subscribe = method.getAnnotation(Processor.Subscribe.class);
				if(!subscribe.event().equals($event.getName()) && !Arrays.asList(subscribe.events()).contains($event.getName()) || !subscribe.type().isInstance($event.getBody())) continue;
				handled = true;
				try {
					if(method.getParameterCount() == 0) method.invoke(_processor);
					else method.invoke(_processor, $event);
				} catch(final ReflectiveOperationException $exception) {
					fail($exception instanceof InvocationTargetException ? $exception.getCause() : $exception, $event.getName());
				}
			}
			return handled;
		}

		private void fail(final Throwable $throwable, final String $event) {
			LOGGER.log(Level.SEVERE, _id + ($event == null ? " failed" : " failed on " + $event), $throwable);
			if(_processor.onError($throwable) == Processor.ERROR_ACTION.STOP && $event != null && !$event.equals("stop") && !isTerminated()) {
				deliver(new Event<>("stop", null, "stop"));
			}
		}

		void call(final Map<String, Object> $call) {
			if($call.containsKey("event")) deliver(new Event<>((String)$call.get("event"), null, $call.get("event")));
			else service(_processor == null || Boolean.TRUE.equals($call.get("factory")) ? _factory : _processor, (String)$call.get("service"), (List<Object>)$call.getOrDefault("args", Collections.emptyList()));
		}

		/**
		 * Calls the @Service method of that name (its method name when the annotation has none),
		 * converting the arguments to its parameter types, and prints what it returns.
		 */
		private void service(final Object $target, final String $name, final List<Object> $args) {
			for(final Method method : $target.getClass().getMethods()) {
				final Processor.Factory.Service service = method.getAnnotation(Processor.Factory.Service.class);
				if(service == null || !$name.equals(service.name().isEmpty() ? method.getName() : service.name())) continue;
				final Object[] values = new Object[method.getParameterCount()];
				for(int i = 0; i < values.length; i++) {
					final Class<?> type = method.getParameterTypes()[i];
					values[i] = type == Callback.class ? (Callback)($value, $options) -> System.out.println(_id + " " + $name + " told " + render($value)) : MAPPER.convertValue(i < $args.size() ? $args.get(i) : null, type);
				}
				try {
					method.setAccessible(true);
					System.out.println(_id + " " + $name + " returned " + render(method.invoke($target, values)));
				} catch(final ReflectiveOperationException $exception) {
					System.out.println(_id + " " + $name + " failed: " + ($exception instanceof InvocationTargetException ? $exception.getCause() : $exception));
				}
				return;
			}
			System.out.println(_id + " has no service " + $name);
		}

		List<Map<String, Object>> calls(final boolean $timed) {
			return ((List<Map<String, Object>>)list("calls")).stream().filter($call -> $call.containsKey("at") == $timed).collect(Collectors.toList());
		}

		private List<?> list(final String $key) {
			return (List<?>)_spec.getOrDefault($key, Collections.emptyList());
		}

		boolean isTerminated() {
			return _processor.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED);
		}

		public Processor getProcessor() {
			return _processor;
		}

		/**
		 * What the factory offered before make, when the node asked for its "options".
		 */
		public StringMimeType getOptions() {
			return _options;
		}

		public int getSentOutputs() {
			return _sent.get();
		}

		@Override
		public void send(final String $event, final Object $body) {
			send(new Event<>($event, _processor, $body));
		}

		@Override
		public void send(final Event<?> $event) {
			if("OUTPUT".equals($event.getName())) _sent.incrementAndGet();
			for(final Node child : _children) child.deliver($event);
		}

		@Override
		public void register(final String $id, final Element $element) {
			_outputs.put($id, $element);
		}

		@Override
		public Map<String, Element> getRegisteredOutputs() {
			return _outputs;
		}
	}

	/**
	 * Fills the fields of the class and its superclasses that carry one of the annotations, final
	 * ones too, with that annotation's value.
	 */
	private static void inject(final Object $target, final Map<Class<?>, Object> $values) {
		for(Class<?> type = $target.getClass(); type != null; type = type.getSuperclass()) {
			for(final Field field : type.getDeclaredFields()) {
				for(final Annotation annotation : field.getAnnotations()) {
					if(!$values.containsKey(annotation.annotationType())) continue;
					try {
						field.setAccessible(true);
						field.set($target, $values.get(annotation.annotationType()));
					} catch(final IllegalAccessException $exception) {
						throw new IllegalStateException($exception);
					}
				}
			}
		}
	}

	private static List<Object> invoke(final Object $target, final Class<? extends Annotation> $annotation) throws Exception {
		final List<Object> results = new ArrayList<>();
		for(final Method method : $target.getClass().getMethods()) {
			if(method.isAnnotationPresent($annotation)) results.add(method.invoke($target));
		}
		return results;
	}

	private static String render(final Object $value) {
		if($value instanceof Element) return ((Element)$value).to("").getContent();
		if($value instanceof StringMimeType) return ((StringMimeType)$value).getContent();
		return JSON.JSON.stringify($value).or(String.valueOf($value));
	}
}
