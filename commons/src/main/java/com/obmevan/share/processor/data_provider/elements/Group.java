package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Elements that go together, e.g. the formats and metadata of a device; they are kept, not copied.
 */
public class Group extends Element {
	private final List<Element> _elements = new ArrayList<>();

	public static Group of(final Element... $elements) {
		final Group group = new Group();
		// The members are stored as given, not copied.
		group._elements.addAll(Arrays.asList($elements));
		return group;
	}

	public void add(final Element $element) {
		_elements.add($element);
	}

	/**
	 * The first member that is a {@code $type}.
	 */
	public <T extends Element> Optional<T> getElementOfType(final Class<T> $type) {
		// Searches in insertion order, so the first match added wins.
		for (final Element element : _elements)
			if ($type.isInstance(element))
				return Optional.of($type.cast(element));
		return Optional.absent();
	}

	@Override
	public TYPE getType() {
		// Computed on each call from the current members, so add changes it. Member order does not
		// matter, duplicates do, and an empty group is "GROUP()".
		return TYPE.groupOf(_elements.stream().map(Element::getType).toArray(TYPE[]::new));
	}
}
