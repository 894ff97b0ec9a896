/*
 * Turns processor data to and from JSON by reflection. serialize writes a map of the "class" tag,
 * the type name and every non-null field, superclass fields first. Reading starts from a parsed
 * JSON map: read picks the class from the "class" tag through CLASSES, builds it with its public
 * no-argument constructor, and populateFrom sets each field through convert, which recurses into
 * nested elements and collections. FIELDS caches each class's field list for both directions. TYPE
 * interns kinds by name, so group and list types built from the same members are the same object.
 */
package com.obmevan.share.processor.data_provider;

import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Color;
import com.obmevan.share.processor.data_provider.elements.Duration;
import com.obmevan.share.processor.data_provider.elements.Flag;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Link;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.Range;
import com.obmevan.share.processor.data_provider.elements.Raw;
import com.obmevan.share.processor.data_provider.elements.Rectangle;
import com.obmevan.share.processor.data_provider.elements.RemoteAsset;
import com.obmevan.share.processor.data_provider.elements.SceneChange;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.elements.Timestamp;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.graph.Graph;
import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;
import com.google.common.primitives.Primitives;
import com.google.common.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializableWithType;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.TypeSerializer;

/**
 * A piece of data passed between processors. In JSON it is {"class","type","id","name","tags", then the
 * non-static, non-transient fields of its class and superclasses in declaration order, keyed without the
 * leading '_'}; {@link Primitive}, {@link Flag} and {@link Raw} write themselves.
 */
public abstract class Element implements JsonSerializableWithType {

	/**
	 * Maps the "class" tag to a class. Only these classes can be rebuilt from a tagged object. The
	 * map is filled once in the static block and only read after that.
	 */
	private static final Map<String, Class<?>> CLASSES = new HashMap<>();
	/**
	 * Field lists per class. fields() does a get and a later put, not one atomic step, so two
	 * threads may both build a list; the lists are equal, so either one may stay.
	 */
	private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

	static {
		// Keys come from nameOf, so SceneChange.Entry is registered as "SceneChange.Entry", not
		// "Entry".
		for (final Class<?> type : new Class<?>[] { Asset.class, MediaAsset.class, RemoteAsset.class, AudioFormat.class, VideoFrame.class, Color.class,
				Rectangle.class, Range.class, OAuthToken.class, Link.class, Metadata.class, Timestamp.class, Duration.class, SceneChange.class,
				SceneChange.Entry.class, TableOfContents.class, TableOfContents.Entry.class, Group.class, ElementList.class, ElementContainer.class,
				TextElement.class })
			CLASSES.put(nameOf(type), type);
	}

	/**
	 * Element's own fields are serialized as "id", "name" and "tags" because fields() includes
	 * Element itself.
	 */
	private String _id;
	private String _name;
	/**
	 * Final, so populateFrom refills this same list through convert instead of replacing it.
	 */
	private final List<String> _tags = new ArrayList<>();

	/**
	 * Its name is written as "type", but read ignores that key and goes by "class".
	 */
	public abstract TYPE getType();

	public String getID() {
		return _id;
	}

	public void setID(final String $id) {
		_id = $id;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String $name) {
		_name = $name;
	}

	/**
	 * Returns the live list, so callers add tags straight into the element.
	 */
	public Collection<String> getTags() {
		return _tags;
	}

	/**
	 * This element as JSON text; the token only picks the phantom type of the result.
	 */
	public <T> StringMimeType<T> to(final T $format) {
		// Serializer.Default passes an empty string as the token.
		return new StringMimeType<>(StringMimeType.FORMAT_TYPE.JSON, JSON.JSON.stringify(this).getOrRethrow());
	}

	/**
	 * Sets the fields found in a JSON object, tagged or not; unknown keys are ignored, missing ones keep their value.
	 */
	public boolean populate(final StringMimeType $mime) {
		// A null mime, or text that does not give a map, returns false and changes nothing. The
		// "class" tag is not checked, so any matching keys are set.
		final Map<?, ?> map = $mime == null ? null : JSON.JSON.parse($mime.getContent(), Map.class).getVal();
		if (map != null)
			populateFrom(map);
		return map != null;
	}

	@Override
	public void serialize(final JsonGenerator $generator, final SerializerProvider $provider) throws IOException {
		final Map<String, Object> map = new LinkedHashMap<>();
		// read depends on this tag to pick the class again.
		map.put("class", nameOf(getClass()));
		map.put("type", getType().name());
		try {
			// Fields are read directly, not through getters, so derived values are not written.
			// For example, Asset's fallback name is omitted. Asset with path "/a/b.mp4" gives
			// {"class":"Asset","type":"ASSET","tags":[],"path":"/a/b.mp4"}.
			for (final Field field : fields(getClass())) {
				final Object value = field.get(this);
				if (value != null)
					map.put(field.getName().substring(1), value);
			}
		} catch (final IllegalAccessException $exception) {
			// Wrapped unchecked because serialize may throw only IOException.
			throw new IllegalStateException($exception);
		}
		// Nested elements go through their own serialize, so a nested Flag becomes a bare boolean.
		$provider.defaultSerializeValue(map, $generator);
	}

	@Override
	public void serializeWithType(final JsonGenerator $generator, final SerializerProvider $provider, final TypeSerializer $typeSerializer) throws IOException {
		// Adds no type wrapper; the "class" key carries the type.
		serialize($generator, $provider);
	}

	private Element populateFrom(final Map<?, ?> $map) {
		try {
			for (final Field field : fields(getClass())) {
				// A missing key and a JSON null both leave the field as it is, so null cannot
				// clear a field.
				final Object value = $map.get(field.getName().substring(1));
				if (value != null)
					field.set(this, convert(value, field.getGenericType(), field.get(this)));
			}
		} catch (final IllegalAccessException $exception) {
			throw new IllegalStateException($exception);
		}
		return this;
	}

	private static String nameOf(final Class<?> $type) {
		// Only one level of nesting is named: "SceneChange.Entry", not a longer chain.
		return $type.getEnclosingClass() == null ? $type.getSimpleName() : $type.getEnclosingClass().getSimpleName() + "." + $type.getSimpleName();
	}

	private static List<Field> fields(final Class<?> $type) {
		List<Field> fields = FIELDS.get($type);
		if (fields == null) {
			// Superclass fields come first and recursion ends at Element, so every list starts
			// with _id, _name, _tags.
			fields = $type == Element.class ? new ArrayList<>() : new ArrayList<>(fields($type.getSuperclass()));
			for (final Field field : $type.getDeclaredFields())
				if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
					// Lets serialize and populateFrom reach private fields of any subclass.
					field.setAccessible(true);
					fields.add(field);
				}
			// Put only once complete; callers share the list and never change it.
			FIELDS.put($type, fields);
		}
		return fields;
	}

	/**
	 * A JSON value as a field of the given type: elements are read by {@link #read}, collections and maps are refilled in place.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(final Object $value, final Type $type, final Object $current) {
		// Null items inside a JSON array stay null in the collection.
		if ($value == null)
			return null;
		final TypeToken<?> token = TypeToken.of($type);
		// Primitives.wrap lets primitive fields share the boxed branches. Color's int _red becomes
		// Integer, so a JSON 200 is narrowed with intValue().
		final Class<?> type = Primitives.wrap(token.getRawType());
		if (Element.class.isAssignableFrom(type))
			return read($value, type);
		if (Collection.class.isAssignableFrom(type)) {
			// Finds the item type from the declared generics: List<String> gives String, so each
			// tag goes through the String branch.
			final Type itemType = token.resolveType(Collection.class.getTypeParameters()[0]).getType();
			final Collection values = $current != null ? (Collection) $current : new ArrayList<>();
			// Cleared first, so the JSON replaces the contents instead of adding to them.
			values.clear();
			for (final Object item : (Collection<?>) $value)
				values.add(convert(item, itemType, null));
			return values;
		}
		if (Map.class.isAssignableFrom(type)) {
			final Map values = $current != null ? (Map) $current : new LinkedHashMap<>();
			values.clear();
			// Map values are copied as parsed, not converted; a nested element inside a map stays
			// a raw map.
			values.putAll((Map) $value);
			return values;
		}
		if (type == String.class)
			return $value.toString();
		if (type.isEnum())
			return Enum.valueOf((Class) type, $value.toString());
		if (type == Date.class)
			return new Date(((Number) $value).longValue());
		if (type == Integer.class)
			return ((Number) $value).intValue();
		if (type == Long.class)
			return ((Number) $value).longValue();
		if (type == Float.class)
			return ((Number) $value).floatValue();
		if (type == Double.class)
			return ((Number) $value).doubleValue();
		// Booleans and everything else pass unchanged; Field.set unboxes a Boolean into a boolean
		// field.
		return $value;
	}

	/**
	 * One parsed JSON value as an element, or null when that is not a {@code $type}: a tagged object gives its class (an
	 * untagged one the declared class, if concrete), a boolean a Flag, a string, number or null a Primitive, anything else a Raw.
	 */
	private static <T> T read(final Object $value, final Class<T> $type) {
		final Class<?> tagged = $value instanceof Map ? CLASSES.get(((Map<?, ?>) $value).get("class")) : null;
		// An untagged object uses the declared class only when it is concrete. A Color field with
		// {"red":255} gives a Color, while Element, being abstract, leaves target null and the
		// object becomes a Raw.
		final Class<?> target = tagged == null && $value instanceof Map && !Modifier.isAbstract($type.getModifiers()) ? $type : tagged;
		final Element element;
		try {
			if (target != null)
				element = ((Element) target.getConstructor().newInstance()).populateFrom((Map<?, ?>) $value);
			else if ($value instanceof Boolean)
				element = new Flag((Boolean) $value);
			else if ($value == null || $value instanceof String || $value instanceof Number)
				element = new Primitive($value);
			else
				element = new Raw(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.JSON.stringify($value).getOrRethrow()));
		} catch (final ReflectiveOperationException $exception) {
			throw new IllegalStateException($exception);
		}
		// A tagged object of another class is still built but dropped. For a Color field, a tagged
		// "Asset" gives null.
		return $type.isInstance(element) ? $type.cast(element) : null;
	}

	/**
	 * The kind of an element; groups and lists have one instance per member types, so they compare with ==.
	 */
	public static final class TYPE {
		/**
		 * Must stay above the constants: their initializers call of(), which would find a null map
		 * otherwise.
		 */
		private static final Map<String, TYPE> TYPES = new ConcurrentHashMap<>();

		public static final TYPE ASSET = of("ASSET"), AUDIO_FORMAT = of("AUDIO_FORMAT"), METADATA = of("METADATA"), RECTANGLE = of("RECTANGLE"),
				SCENE_CHANGE = of("SCENE_CHANGE"), SCENE_CHANGE_ENTRY = of("SCENE_CHANGE_ENTRY"), TABLE_OF_CONTENTS = of("TABLE_OF_CONTENTS"),
				TABLE_OF_CONTENTS_ENTRY = of("TABLE_OF_CONTENTS_ENTRY"), VIDEO_FRAME = of("VIDEO_FRAME"), PRIMITIVE = of("PRIMITIVE"),
				FLAG = of("FLAG"), RAW = of("RAW"), COLOR = of("COLOR"), RANGE = of("RANGE"), LINK = of("LINK"), OAUTH_TOKEN = of("OAUTH_TOKEN"),
				TIMESTAMP = of("TIMESTAMP"), DURATION = of("DURATION"), TEXT = of("TEXT"), CONTAINER = of("CONTAINER");

		private final String _name;

		private TYPE(final String $name) {
			_name = $name;
		}

		private static TYPE of(final String $name) {
			// computeIfAbsent gives concurrent callers one instance per name, which keeps ==
			// comparisons valid.
			return TYPES.computeIfAbsent($name, TYPE::new);
		}

		/**
		 * The type of a group of exactly these member types, in any order.
		 */
		public static TYPE groupOf(final TYPE... $members) {
			// Duplicates are kept. groupOf(METADATA, AUDIO_FORMAT) gives
			// "GROUP(AUDIO_FORMAT,METADATA)", but groupOf(FLAG, FLAG) differs from groupOf(FLAG).
			return of("GROUP" + names(Arrays.stream($members)));
		}

		/**
		 * The type of a list whose values have these types.
		 */
		public static TYPE listOf(final TYPE... $members) {
			// Duplicates are removed first, so listOf(TEXT, TEXT) and listOf(TEXT) both give
			// "LIST(TEXT)".
			return of("LIST" + names(Arrays.stream($members).distinct()));
		}

		private static String names(final Stream<TYPE> $types) {
			// Sorting makes member order irrelevant; no members give "()".
			return $types.map(TYPE::name).sorted().collect(Collectors.joining(",", "(", ")"));
		}

		public String name() {
			return _name;
		}

		@Override
		public String toString() {
			return _name;
		}
	}

	public static class Factory {
		/**
		 * The element a JSON text stands for; absent for null, invalid or non-JSON input, or a tagged object that does not fit its class.
		 */
		public static Optional<Element> from(final StringMimeType $mime) {
			if ($mime == null || !$mime.isValid())
				return Optional.absent();
			try {
				// Read against the abstract Element, so only tagged objects become specific
				// classes; untagged objects become Raw.
				final Element element = read(JSON.JSON.parse($mime.getContent()).getOrRethrow(), Element.class);
				// A Raw wraps the caller's own mime, keeping the exact input text instead of the
				// re-stringified one.
				return Optional.of(element instanceof Raw ? new Raw($mime) : element);
			} catch (final RuntimeException $exception) {
				return Optional.absent();
			}
		}

		public static <T extends Element> Optional<T> from(final StringMimeType $mime, final Class<T> $type) {
			final Element element = from($mime).orNull();
			// An absent result fails isInstance and stays absent.
			return $type.isInstance(element) ? Optional.of($type.cast(element)) : Optional.absent();
		}
	}

	public interface Serializer {
		Optional<StringMimeType> elementToString(Element $element);

		Optional<Element> elementFromString(StringMimeType $mime);

		<T extends Element> Optional<T> elementFromString(StringMimeType $mime, Class<T> $type);

		Optional<StringMimeType> mapToString(ElementMap $map);

		Optional<ElementMap> mapFromString(StringMimeType $mime);

		Optional<StringMimeType> mediaPackageToString(MediaPackage $mediaPackage);

		class Default implements Serializer {
			@Override
			public Optional<StringMimeType> elementToString(final Element $element) {
				return Optional.of($element.to(""));
			}

			@Override
			public Optional<Element> elementFromString(final StringMimeType $mime) {
				return Factory.from($mime);
			}

			@Override
			public <T extends Element> Optional<T> elementFromString(final StringMimeType $mime, final Class<T> $type) {
				return Factory.from($mime, $type);
			}

			@Override
			public Optional<StringMimeType> mapToString(final ElementMap $map) {
				// Each value writes itself through its own serialize.
				return json($map);
			}

			/**
			 * Absent unless the text is a JSON object; each of its values becomes an element as in {@link Factory#from}.
			 */
			@Override
			public Optional<ElementMap> mapFromString(final StringMimeType $mime) {
				final Map<?, ?> map = $mime == null ? null : JSON.JSON.parse($mime.getContent(), Map.class).getVal();
				if (map == null)
					return Optional.absent();
				final ElementMap elements = new ElementMap();
				try {
					// A tagged object of a listed class comes back as that class, an untagged one
					// as a Raw, and a JSON null as a Primitive. One failing value makes the whole
					// map absent.
					map.forEach(($key, $value) -> elements.put((String) $key, read($value, Element.class)));
				} catch (final RuntimeException $exception) {
					return Optional.absent();
				}
				return Optional.of(elements);
			}

			/**
			 * {"id","title","creationDate" (epoch ms),"root"?,"outputs":{key:{"entry","type","file"?,"element"}}}
			 */
			@Override
			public Optional<StringMimeType> mediaPackageToString(final MediaPackage $mediaPackage) {
				final Map<String, Object> outputs = new LinkedHashMap<>();
				$mediaPackage.getOutputs().forEach(($key, $output) -> {
					final Map<String, Object> output = new LinkedHashMap<>();
					output.put("entry", $output.getEntry());
					output.put("type", $output.getType());
					// "file" and, below, "root" are written only when present; no null keys
					// appear.
					if ($output.getFile().isPresent())
						output.put("file", $output.getFile().get().getPath());
					output.put("element", $output.getElement());
					// Outputs keep the order in which getOutputs iterates them.
					outputs.put($key, output);
				});
				final Map<String, Object> mediaPackage = new LinkedHashMap<>();
				mediaPackage.put("id", $mediaPackage.getID());
				mediaPackage.put("title", $mediaPackage.getTitle());
				mediaPackage.put("creationDate", $mediaPackage.getCreationDate());
				if ($mediaPackage.getRoot().isPresent())
					mediaPackage.put("root", $mediaPackage.getRoot().get().getPath());
				mediaPackage.put("outputs", outputs);
				return json(mediaPackage);
			}

			/**
			 * No graph is written yet.
			 */
			public Optional<StringMimeType> graphToString(final Graph $graph) {
				return Optional.absent();
			}

			private static Optional<StringMimeType> json(final Object $value) {
				final Either<String> text = JSON.JSON.stringify($value);
				// A failed stringify gives absent here, whereas to() goes through getOrRethrow.
				return text.hasValue() ? Optional.of(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, text.getVal())) : Optional.absent();
			}
		}
	}
}
