package com.obmevan.share.utils.json.parsing;

import com.obmevan.share.utils.data_structures.Either;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON text to and from maps, lists, scalars and beans (bound through their accessors; unknown keys are an error).
 */
public interface JSON {

	/**
	 * One shared instance; an ObjectMapper that is never reconfigured can be used from many
	 * threads.
	 */
	JSON JSON = new Default();

	/**
	 * Fails on anything after the first value, so "2020-01-01" is not read as 2020.
	 */
	<T> Either<T> parse(String $text, Class<T> $type);

	Either<Object> parse(String $text);

	Either<String> stringify(Object $value);

	class Default implements JSON {
		private final ObjectMapper _mapper = new ObjectMapper();

		@Override
		public <T> Either<T> parse(final String $text, final Class<T> $type) {
			try (JsonParser parser = _mapper.getJsonFactory().createJsonParser($text)) {
				final T value = _mapper.readValue(parser, $type);
				// Any token after the value fails the parse; trailing whitespace alone leaves
				// nextToken null.
				if (parser.nextToken() != null)
					throw new JsonParseException("Unexpected content after the JSON value", parser.getCurrentLocation());
				return new Either<>(null, null, value);
			} catch (final Exception $exception) {
				return new Either<>($exception.getMessage(), $exception, null);
			}
		}

		@Override
		public Either<Object> parse(final String $text) {
			return parse($text, Object.class);
		}

		@Override
		public Either<String> stringify(final Object $value) {
			try {
				return new Either<>(null, null, _mapper.writeValueAsString($value));
			} catch (final Exception $exception) {
				return new Either<>($exception.getMessage(), $exception, null);
			}
		}
	}
}
