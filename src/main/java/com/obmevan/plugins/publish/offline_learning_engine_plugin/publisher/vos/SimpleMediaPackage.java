/*
 * Holds a media package in memory: outputs and publishing destinations are attached by key and
 * kept in insertion order, and the getters hand out immutable copies. Every getOutputs call
 * appends a freshly built "internal" output that carries the current title and creation date, so
 * that key must not be attached directly. Each destination records the outputs attached so far as
 * what it consumes. The title constructors derive the ID from the title once, and the graph is
 * always absent.
 */
package com.obmevan.plugins.publish.offline_learning_engine_plugin.publisher.vos;

import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.graph.Graph;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class SimpleMediaPackage implements MediaPackage {
	private static class MetadataIdentifiers {
		public static class Speaker {
			public static final String ID = "SPEAKER_ID";
			public static final String NAME = "SPEAKER_NAME";
			public static final String EMAIL = "SPEAKER_EMAIL";
			public static final String CREDENTIALS = "SPEAKER_CREDENTIALS";
			public static final String BIO = "SPEAKER_BIO";
			public static final String IMAGE = "SPEAKER_IMAGE";
			public static final String RSS = "SPEAKER_RSS";
		}
	}

	private static final class OutputIdentifiers {
		public static final String MAIN_OUTPUT_PREFIX = "primary:";
		public static final String SOURCE_COPY_PREFIX = "source:";
		public static final String SPEAKER = "speaker";
		public static final String SPEAKER_PREFIX = SPEAKER + ":";
		public static final String INTERNAL = "internal";
		public static final String MEDIA_PACKAGE = "mediapackage";
	}

	/**
	 * Linked maps keep attach order, so getOutputs and getPublishing iterate in the order keys
	 * were first attached; re-attaching a key replaces the value but keeps its position.
	 */
	private Map<String, Source> _sources = Maps.newLinkedHashMap();
	private Map<String, Output> _outputs = Maps.newLinkedHashMap();
	private Map<String, Destination> _destinations = Maps.newLinkedHashMap();

	private String _title;
	private String _id;
	/**
	 * Stored as epoch milliseconds and defaulting to construction time; setCreationDate copies the
	 * millis, so later changes to the caller's Date have no effect.
	 */
	private long _creationDate = System.currentTimeMillis();
	private File _root;


	public SimpleMediaPackage() {
		// Default constructor
	}

	public SimpleMediaPackage( String title ) {
		_title = title;
		// The ID is derived only here; a later setTitle leaves it unchanged.
		_id = StringUtilities.createSafeID( _title );
	}

	public SimpleMediaPackage( String title, File root ) {
		this( title );
		_root = root;
	}

	@Override
	public Optional<File> getRoot() {
		return Optional.fromNullable( _root );
	}

	public void setTitle( String title ) {
		_title = title;
	}

	@Override
	public String getTitle() {
		return _title;
	}

	public void setID( String id ) {
		_id = id;
	}

	@Override
	public String getID() {
		return _id;
	}

	public void setCreationDate( Date date ) {
		_creationDate = date.getTime();
	}

	@Override
	public Date getCreationDate() {
		return new Date( _creationDate );
	}

	@Override
	public Map<String, Output> getOutputs() {
		// Guava's builder rejects duplicate keys at build(), so an output attached under
		// "internal" makes this call throw IllegalArgumentException instead of being overridden.
		return ImmutableMap.<String, Output>builder()
			.putAll( _outputs )
			.put( OutputIdentifiers.INTERNAL, new Output( OutputIdentifiers.INTERNAL, getInternalMetadata() ) )
			.build();
	}

	@Override
	public Map<String, Destination> getPublishing() {
		return ImmutableMap.copyOf( _destinations );
	}

	@Override
	public void attach( String key, Element element ) {
		if ( element instanceof Asset ) {
			final Asset asset = ( Asset ) element;
			// Assets also pass their file to the Output.
			attach( key, new Output( key, element, asset.getFile() ) );
		}
		else {
			attach( key, new Output( key, element ) );
		}
	}

	public void attach( String key, Output output ) {
		_outputs.put( key, output );
	}

	public void attachDestination( final String key, Map<String, Element> published ) {
		Map<String, Output> publisherOutputs = Maps.newLinkedHashMap();
		for ( Map.Entry<String, Element> entry : published.entrySet() ) {
			// Each Output is stored under the published entry's key but is constructed with the
			// destination key.
			publisherOutputs.put( entry.getKey(), new Output( key, entry.getValue() ) );
		}

		_destinations.put( key, new Destination() { {
				// Passes the values of the outputs attached so far; the synthesized internal
				// output is not among them.
				setConsumes( SimpleMediaPackage.this._outputs.values() );
				setOutputs( publisherOutputs );
			} } );
	}

	private Metadata getInternalMetadata() {
		Metadata metadata = new Metadata()
			.put( "title", _title )
			.put( "creationDate", _creationDate );

		metadata.setID( OutputIdentifiers.INTERNAL );
		metadata.setName( "Internal metadata" );
		return metadata;
	}

	@Override
	public Map<String, Source> getSources() {
		return ImmutableMap.copyOf( _sources );
	}

	@Override
	public Optional<Graph> getGraph() {
		return Optional.absent();
	}
}
