/*
 * Keeps a media package in memory: outputs, publishing destinations and sources live in concurrent
 * maps keyed by id. attach stores outputs, attachDestination records what a publisher produced,
 * and getOutputs returns a read-only snapshot with a freshly built "internal" metadata entry
 * added. The copy constructor copies another package's outputs first and its destinations second,
 * so the copied destinations consume the copied outputs.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher.vos;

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
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Simple in-memory media package
 */
public class SimpleMediaPackage implements MediaPackage {
    /**
     * These maps come from Guava's newConcurrentMap, so null keys or null values passed to attach
     * throw instead of being stored.
     */
    private Map<String, Source> _sources = Maps.newConcurrentMap();
    private Map<String, Output> _outputs = Maps.newConcurrentMap();
    private Map<String, Destination> _destinations = Maps.newConcurrentMap();

    private String _title;
    private String _id;
    /**
     * Stored as epoch milliseconds and set to the time of construction unless setCreationDate
     * replaces it.
     */
    private long _creationDate = System.currentTimeMillis();
    private File _root;

    public SimpleMediaPackage(){
    }

    public SimpleMediaPackage(String title){
        _title = title;
        _id = StringUtilities.createSafeID(title);
    }

    public SimpleMediaPackage(String title, File root){
        this(title);
        _root = root;
    }


    public SimpleMediaPackage(MediaPackage from) {
        // The source package's root may be absent, and orNull turns that into a null root.
        this(from.getTitle(), from.getRoot().orNull());
        _id = from.getID();
        // If the source also adds an "internal" entry to its outputs, that entry is copied in as
        // well. It does no harm, because getOutputs replaces the value under "internal" with fresh
        // metadata.
        for (Map.Entry<String, Output> entry : from.getOutputs().entrySet()){
            Output output = entry.getValue();
            attach(entry.getKey(), new Output(
                    output.getEntry(),
                    output.getElement(),
                    output.getFile().orNull()
            ));
        }

        // map all the destinations
        for (Map.Entry<String, Destination> entry : from.getPublishing().entrySet()){
            // A destination is rebuilt from just its keys and elements, so the entries and files
            // of its outputs are not kept.
            attachDestination(
                    entry.getKey(),
                    entry.getValue().getOutputs().entrySet().stream()
                    .map(outputEntry -> new AbstractMap.SimpleImmutableEntry<>(outputEntry.getKey(), outputEntry.getValue().getElement()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        }
    }

    @Override
    public Optional<File> getRoot() {
        return Optional.fromNullable(_root);
    }

    public void setTitle(String title) { _title = title; }

    @Override
    public String getTitle() {
        return _title;
    }

    public void setID(String id) { _id = id; }

    @Override
    public String getID() {
        return _id;
    }

    public void setCreationDate(Date date){
        _creationDate = date.getTime();
    }

    public Date getCreationDate(){
        return new Date(_creationDate);
    }

    @Override
    public Map<String, Output> getOutputs() {
        // The title and creation date in the internal metadata are read at call time, and an
        // Output a caller attached under "internal" is hidden by this put.
        Map<String, Output> outputs = Maps.newLinkedHashMap(_outputs);
        outputs.put(OutputIdentifiers.INTERNAL, new Output(OutputIdentifiers.INTERNAL, getInternalMetadata()));
        return Collections.unmodifiableMap(outputs);
    }

    @Override
    public Map<String, Destination> getPublishing() {
        return ImmutableMap.copyOf(_destinations);
    }

    @Override
    public void attach(String key, Element element) {
        // An Asset brings its file into the Output, while other elements are stored without one.
        if (element instanceof Asset) {
            Asset asset = (Asset) element;
            attach(key, new Output(key, element, asset.getFile()));
        } else {
            attach(key, new Output(key, element));
        }
    }

    public void attach(String key, Output output){
        _outputs.put(key, output);
    }

    public void attachDestination(String key, Map<String, Element> published){
        Map<String, Output> publisherOutputs = Maps.newLinkedHashMap();
        for (Map.Entry<String, Element> entry : published.entrySet()){
            // Each published element is wrapped with the destination key as its entry, not its own
            // key.
            publisherOutputs.put(entry.getKey(), new Output(key, entry.getValue()));
        }
        // A second call with the same key replaces the earlier destination.
        _destinations.put(key, new Destination(){
            {
                // The consumed outputs are the values of the attached outputs, without the
                // internal metadata entry that getOutputs adds.
                setConsumes(SimpleMediaPackage.this._outputs.values());
                setOutputs(publisherOutputs);
            }
        });
    }

    private Metadata getInternalMetadata(){
        Metadata metadata = new Metadata()
                .put("title", _title)
                .put("creationDate", _creationDate);
        metadata.setID(OutputIdentifiers.INTERNAL);
        metadata.setName("Internal metadata");
        return metadata;
    }

    public Map<String, Source> getSources() {
        return ImmutableMap.copyOf(_sources);
    }

    /**
     * This package never has a graph.
     */
    public Optional<Graph> getGraph() {
        return Optional.absent();
    }

    private static final class OutputIdentifiers {
        /**
         * Reserved key for the internal metadata output.
         */
        public static final String INTERNAL = "internal";
    }
}
