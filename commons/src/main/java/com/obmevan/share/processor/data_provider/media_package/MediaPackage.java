package com.obmevan.share.processor.data_provider.media_package;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.graph.Graph;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * A capture's outputs (media, metadata, table of contents...) by key, with where they were
 * published.
 */
public interface MediaPackage {

	Optional<File> getRoot();

	String getTitle();

	String getID();

	Date getCreationDate();

	Map<String, Output> getOutputs();

	Map<String, Destination> getPublishing();

	void attach(String $key, Element $element);

	Map<String, Source> getSources();

	Optional<Graph> getGraph();

	/**
	 * A part of a package, with the chain node and processor state it came from when known.
	 */
	interface MediaPackageElement {
		/**
		 * Absent by default, for elements not tied to a chain node or processor state.
		 */
		default Optional<Graph.Node> getNode() {
			return Optional.absent();
		}

		default Optional<Processor.STATE> getState() {
			return Optional.absent();
		}

		default Optional<Processor.STATUS> getStatus() {
			return Optional.absent();
		}
	}

	/**
	 * An element of the package, with the file that holds it when there is one.
	 */
	class Output implements MediaPackageElement {
		private final String _entry;
		private final Element _element;
		private final File _file;

		/**
		 * No file, so getFile() is absent.
		 */
		public Output(final String $entry, final Element $element) {
			this($entry, $element, null);
		}

		public Output(final String $entry, final Element $element, final File $file) {
			_entry = $entry;
			_element = $element;
			_file = $file;
		}

		public String getEntry() {
			return _entry;
		}

		public Element getElement() {
			return _element;
		}

		public Optional<File> getFile() {
			return Optional.fromNullable(_file);
		}

		/**
		 * A null element makes this throw NullPointerException.
		 */
		public String getType() {
			return _element.getType().name();
		}

		/**
		 * Always empty for a plain Output; it records no sources or processing nodes.
		 */
		public Iterable<Source> getSources() {
			return ImmutableList.of();
		}

		public Iterable<Graph.Node> getPreProcessing() {
			return ImmutableList.of();
		}

		public Iterable<Graph.Node> getPostProcessing() {
			return ImmutableList.of();
		}
	}

	/**
	 * A capture source and the elements it gave.
	 */
	interface Source extends MediaPackageElement {
		String getSourceID();

		Iterable<Class<? extends Element>> getElementTypes();

		Optional<? extends Element> getElementOfType(Class<? extends Element> $type);
	}

	/**
	 * A place the package was published to: the outputs it took and the outputs it gave back.
	 */
	class Destination implements MediaPackageElement {
		/**
		 * Starts empty and immutable; setConsumes replaces it with another immutable copy.
		 */
		private Set<Output> _consumes = ImmutableSet.of();
		/**
		 * Linked, so outputs list in insertion order until replaced.
		 */
		private Map<String, Output> _outputs = Maps.newLinkedHashMap();

		/**
		 * Keeps the outputs given now; outputs attached to the package later are not seen.
		 */
		public void setConsumes(final Collection<Output> $consumes) {
			// The same Output given twice is kept once; a null entry throws NullPointerException.
			_consumes = ImmutableSet.copyOf($consumes);
		}

		public Set<Output> getConsumes() {
			return _consumes;
		}

		public void setOutputs(final Map<String, Output> $outputs) {
			// Keeps the caller's map itself, not a copy, so later changes to it show here.
			_outputs = $outputs;
		}

		public Map<String, Output> getOutputs() {
			return _outputs;
		}
	}
}
