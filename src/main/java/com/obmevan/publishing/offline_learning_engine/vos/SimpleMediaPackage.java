/*
 * Holds a media package in memory: title, ID, creation time, optional root, and insertion-ordered
 * maps of outputs, sources and publishing destinations, with no processing graph. Callers attach
 * outputs by key and then attach destinations, each of which is given the outputs attached so far
 * as its consumed set. Getters return immutable copies, and getOutputs also appends a synthetic
 * output carrying the title and creation date as metadata.
 */
package com.obmevan.publishing.offline_learning_engine.vos;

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
    /**
     * Linked maps keep insertion order, which fixes the key order seen by getOutputs and in the
     * serialized JSON.
     */
    private Map<String, Source> _sources = Maps.newLinkedHashMap();
    private Map<String, Output> _outputs = Maps.newLinkedHashMap();

    private Map<String, Destination> _destinations = Maps.newLinkedHashMap();

    private String _title;
    private String _id;
    /**
     * Defaults to the construction time in epoch milliseconds.
     */
    private long _creationDate = System.currentTimeMillis();
    private File _root;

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

    /**
     * INTERNAL is both the key of the synthetic output that getOutputs appends and the ID of its
     * metadata.
     */
    private static final class OutputIdentifiers {
        public static final String MAIN_OUTPUT_PREFIX = "primary:";
        public static final String SOURCE_COPY_PREFIX = "source:";
        public static final String SPEAKER = "speaker";
        public static final String SPEAKER_PREFIX = SPEAKER + ":";
        public static final String INTERNAL = "internal"; /* metadata such as "creationDate" */
        public static final String MEDIA_PACKAGE = "mediapackage";
    }

    /**
     * Leaves title and ID null until their setters are called.
     */
    public SimpleMediaPackage() {
    }

    public SimpleMediaPackage(String title) {
        _title = title;
        // The ID is derived from the title once; a later setTitle does not change it.
        _id = StringUtilities.createSafeID(title);
    }

    public SimpleMediaPackage(String title, File root) {
        this(title);
        _root = root;
    }

    @Override
    public Optional<File> getRoot() {
        return Optional.fromNullable(_root);
    }

    public void setTitle(String title) {
        _title = title;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    public void setID(String id) {
        _id = id;
    }

    @Override
    public String getID() {
        return _id;
    }

    public void setCreationDate(Date date) {
        // getCreationDate builds a new Date from this value each time, so changing a returned Date
        // never alters the package.
        _creationDate = date.getTime();
    }

    @Override
    public Date getCreationDate() {
        return new Date(_creationDate);
    }

    @Override
    public Map<String, Output> getOutputs() {
        // Guava's builder rejects duplicate keys at build time, so an output attached under the
        // internal key makes this throw IllegalArgumentException.
        return ImmutableMap.<String, Output>builder()
                .putAll(_outputs)
                .put(OutputIdentifiers.INTERNAL, new Output(OutputIdentifiers.INTERNAL, getInternalMetadata()))
                .build();
    }

    @Override
    public Map<String, Destination> getPublishing() {
        return ImmutableMap.copyOf(_destinations);
    }

    @Override
    public void attach(String key, Element element) {
        // An Asset's file goes into the Output, so the serializer can write a file path for it.
        if (element instanceof Asset) {
            Asset asset = (Asset) element;
            attach(key, new Output(key, element, asset.getFile()));
        } else {
            attach(key, new Output(key, element));
        }
    }

    public void attach(String key, Output output) {
        // Attaching under an existing key replaces the earlier output.
        _outputs.put(key, output);
    }

    public void attachDestination(String key, final Map<String, Element> published) {
        final Map<String, Output> publisherOutputs = Maps.newLinkedHashMap();
        for (Map.Entry<String, Element> entry : published.entrySet()) {
            // Each published element is wrapped with the destination key, not its own map key, as
            // the Output's first argument.
            publisherOutputs.put(entry.getKey(), new Output(key, entry.getValue()));
        }

        _destinations.put(key, new Destination() {{
            // Passes the outputs attached at this point as consumed; the synthetic internal output
            // is not among them, since it exists only inside getOutputs.
            setConsumes(SimpleMediaPackage.this._outputs.values());
            setOutputs(publisherOutputs);
        }});
    }

    /**
     * Rebuilt on every call, so it reflects the current title and creation date.
     */
    private Metadata getInternalMetadata() {
        Metadata metadata = new Metadata()
                .put("title", _title)
                .put("creationDate", _creationDate);
        metadata.setID(OutputIdentifiers.INTERNAL);
        metadata.setName("Internal metadata");
        return metadata;
    }

    @Override
    public Map<String, Source> getSources() {
        /* no source elements are attached to this media package */
        return ImmutableMap.copyOf(_sources);
    }

    @Override
    public Optional<Graph> getGraph() {
        // With no graph, the serializer leaves out the processing field.
        return Optional.absent();
    }
}
