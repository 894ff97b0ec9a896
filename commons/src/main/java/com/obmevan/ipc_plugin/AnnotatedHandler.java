package com.obmevan.ipc_plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Hands each message to the method of a target that {@link Handles} its type, with the body as that method's
 * parameter (a method may also take none).
 */
public class AnnotatedHandler {

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Handles {
		String value();
	}

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final Object _target;
	private final Map<String, Method> _methods = new HashMap<>();

	private AnnotatedHandler(final Object $target) {
		_target = $target;
		// Only public methods are found, inherited ones included. When two methods claim one type,
		// the later in getMethods() order replaces the earlier, and that order is not specified.
		for(final Method method : $target.getClass().getMethods())
			if(method.isAnnotationPresent(Handles.class)) _methods.put(method.getAnnotation(Handles.class).value(), method);
	}

	public static AnnotatedHandler forTarget(final Object $target) {
		return new AnnotatedHandler($target);
	}

	/**
	 * @return what the method returns
	 * @throws IllegalArgumentException when no method handles {@code $type}
	 */
	public Object handle(final String $type, final Object $body) throws Exception {
		final Method method = _methods.get($type);
		if(method == null) throw new IllegalArgumentException("No handler for " + $type);
		try {
			// Jackson converts the decoded body, usually maps and lists, to the declared parameter
			// type.
			return method.getParameterCount() == 0 ? method.invoke(_target) : method.invoke(_target, MAPPER.convertValue($body, method.getParameterTypes()[0]));
		} catch(final InvocationTargetException $exception) {
			// The handler's own exception reaches the caller unwrapped. Errors and other
			// Throwables stay inside the InvocationTargetException.
			throw $exception.getCause() instanceof Exception ? (Exception) $exception.getCause() : $exception;
		}
	}
}
