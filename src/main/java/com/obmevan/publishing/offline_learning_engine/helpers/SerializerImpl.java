/*
 * Turns a media package into a single JSON object and returns it as JSON-typed text.
 * mediaPackageToString drives one Jackson generator over a StringWriter. It writes the header
 * fields, then passes the same generator to the outputs, sources and publishing writers in that
 * order. Each writer must leave exactly one complete object value behind it. Element bodies and
 * the processing graph come from the inherited elementToString and graphToString and are spliced
 * in as raw JSON. The node, state and status details shared by outputs, sources and destinations
 * are written by writeMediaPackageElementJson, and an IOException makes the whole result absent.
 */
package com.obmevan.publishing.offline_learning_engine.helpers;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.graph.Graph;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.CaseFormat;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;

/* JSON serializer of a MediaPackage which extends the default implementation
   of a single element serializer.
 */
public class SerializerImpl extends Element.Serializer.Default {

    /**
     * Field names shared by every writer method, so a key is spelled the same way in outputs,
     * sources and destinations.
     */
    private static class Keys {
        public static final String ID = "id";
        public static final String ROOT = "root";
        public static final String CREATION_DATE = "creationDate";
        public static final String TITLE = "title";

        public static final String OUTPUTS = "outputs";
        public static final String PRE_PROCESSING  = "preProcessing";
        public static final String POST_PROCESSING = "postProcessing";
        public static final String PUBLISHING = "publishing";
        public static final String TYPE = "type";
        public static final String ENTRY = "entry";
        public static final String FILE = "file";
        public static final String ELEMENT = "element";
        public static final String SOURCES = "sources";
        public static final String STATE = "state";
        public static final String NODE_ID = "nodeID";
        public static final String STATUS = "status";
        public static final String SOURCE_ID = "sourceID";
        public static final String PROCESSING = "processing";
        public static final String NODES = "nodes";
        public static final String WORKING_DIR = "workingDir";
        public static final String CONNECTED_TO = "connectedTo";
        public static final String CONFIG = "config";
        public static final String CONSUMES = "consumes";
        public static final String EXCEPTION = "exception";
        public static final String MESSAGE = "message";
        public static final String PROGRESS = "progress";
    }

    /**
     * Supplies the JsonFactory from which each call creates a fresh generator over its own
     * StringWriter.
     */
    protected final ObjectMapper _mapper = new ObjectMapper();

    @Override
    public Optional<StringMimeType> mediaPackageToString(MediaPackage mp) {
        try {
            StringWriter out = new StringWriter();
            JsonGenerator jg = _mapper.getJsonFactory().createJsonGenerator(out);
            jg.writeStartObject();

            jg.writeStringField(Keys.ID, mp.getID());
            jg.writeStringField(Keys.TITLE, mp.getTitle());
            // Written as epoch milliseconds rather than a formatted date, e.g. one second past the
            // epoch becomes 1000.
            jg.writeNumberField(Keys.CREATION_DATE, mp.getCreationDate().getTime());
            // With no root the field is left out entirely rather than written as null.
            if (mp.getRoot().isPresent())
                jg.writeStringField(Keys.ROOT, mp.getRoot().get().getPath());

            /* output nodes */
            jg.writeFieldName(Keys.OUTPUTS);
            // After writeFieldName the generator expects exactly one value, which writeOutputsJson
            // supplies as a single object.
            writeOutputsJson(mp, jg);

            /* source element nodes */
            jg.writeFieldName(Keys.SOURCES);
            writeSourcesJson(mp, jg);

            /* publishing element nodes */
            jg.writeFieldName(Keys.PUBLISHING);
            writePublishingJson(mp, jg);

            /* processing graph -- if available */
            if (mp.getGraph().isPresent()) {
                jg.writeFieldName(Keys.PROCESSING);
                // writeRawValue inserts the graph text verbatim and does not check it, so
                // graphToString must yield valid JSON.
                jg.writeRawValue(graphToString(mp.getGraph().get()).get().getContent());
            }

            jg.writeEndObject();
            // Flushing pushes the generator's buffered output into the StringWriter; without it,
            // out.toString() could miss the tail of the JSON.
            jg.flush();

            return Optional.of(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, out.toString()));
        } catch (IOException exception) {
            // A write failure yields absent rather than partially written JSON.
            return Optional.absent();
        }
    }

    /**
     * Writes one object keyed by output key. Each value holds entry, type, an optional file path
     * relative to the root, the raw element JSON, source IDs, pre- and post-processing node IDs,
     * and then the shared element details.
     */
    protected void writeOutputsJson(MediaPackage mp, JsonGenerator jg) throws IOException {
        jg.writeStartObject();

        for (Map.Entry<String, MediaPackage.Output> entry : mp.getOutputs().entrySet()) {
            MediaPackage.Output output = entry.getValue();

            jg.writeFieldName(entry.getKey());
            jg.writeStartObject();

            jg.writeFieldName(Keys.ENTRY);
            jg.writeString(output.getEntry());

            jg.writeFieldName(Keys.TYPE);
            jg.writeString(output.getType());

            // The file field is omitted when there is no file, and resolvePathForOutput relies on
            // this check having passed.
            if (output.getFile().isPresent()) {
                jg.writeFieldName(Keys.FILE);
                jg.writeString(resolvePathForOutput(mp, output));
            }

            /* the actual piece of content */
            jg.writeFieldName(Keys.ELEMENT);
            // The element's own serialization is embedded as nested JSON rather than quoted as a
            // string.
            jg.writeRawValue(elementToString(output.getElement()).get().getContent());

            /* the IDs of the source element nodes */
            jg.writeFieldName(Keys.SOURCES);
            jg.writeStartArray();
            for (MediaPackage.Source source : output.getSources()) {
                jg.writeString(source.getSourceID());
            }
            jg.writeEndArray();

            /* the IDs of the pre-processing nodes */
            jg.writeFieldName(Keys.PRE_PROCESSING);
            jg.writeStartArray();
            for (Graph.Node node : output.getPreProcessing()) {
                // Node IDs are written as JSON numbers, matching the numeric nodeID that
                // writeMediaPackageElementJson writes.
                jg.writeNumber(node.id());
            }
            jg.writeEndArray();

            /* the IDs of the post-processing nodes */
            jg.writeFieldName(Keys.POST_PROCESSING);
            jg.writeStartArray();
            for (Graph.Node node : output.getPostProcessing()) {
                jg.writeNumber(node.id());
            }
            jg.writeEndArray();

            /* additional media package element information */
            writeMediaPackageElementJson(output, jg);

            /* done */
            jg.writeEndObject();
        }

        jg.writeEndObject();
    }

    /**
     * Writes one object keyed by source key, holding the source ID, one field per attached element
     * type, and the shared element details.
     */
    protected void writeSourcesJson(MediaPackage mp, JsonGenerator jg) throws IOException {
        jg.writeStartObject();

        for (Map.Entry<String, MediaPackage.Source> entry : mp.getSources().entrySet()) {
            MediaPackage.Source source = entry.getValue();

            jg.writeFieldName(entry.getKey());
            jg.writeStartObject();

            jg.writeFieldName(Keys.SOURCE_ID);
            jg.writeString(source.getSourceID());

            /* include elements, e.g. audio, video, metadata */
            for (Class<? extends Element> type : source.getElementTypes()) {
                // The field name comes from the class's simple name in lower camel case, e.g. a
                // class named AudioTrack gives audioTrack; two types with the same simple name
                // would produce the same field name twice.
                String name = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, type.getSimpleName());
                Optional<? extends Element> element = source.getElementOfType(type);
                // Requires getElementOfType to return a present element for every type listed by
                // getElementTypes, because Guava's get throws IllegalStateException on an absent
                // value.
                Element value = element.get();
                jg.writeFieldName(name);
                jg.writeRawValue(elementToString(value).get().getContent());
            }

            /* additional media package element information */
            writeMediaPackageElementJson(source, jg);

            /* done */
            jg.writeEndObject();
        }

        jg.writeEndObject();
    }

    /**
     * Writes one object per destination key, holding a consumes array of package output keys, an
     * outputs object of published elements, and the shared element details.
     */
    protected void writePublishingJson(MediaPackage mp, JsonGenerator jg) throws IOException {
        jg.writeStartObject();

        for (Map.Entry<String, MediaPackage.Destination> entry : mp.getPublishing().entrySet()) {
            MediaPackage.Destination destination = entry.getValue();

            //<editor-fold desc="This little solution block calculates which outputs are consumed by that destination">

            /* which outputs will be consumed? */

            jg.writeFieldName(entry.getKey());
            jg.writeStartObject();
            jg.writeFieldName(Keys.CONSUMES);
            jg.writeStartArray();

            // A destination stores consumed outputs as objects, not keys, so the loops below match
            // each one back to a key in mp.getOutputs().
            Set<MediaPackage.Output> consumedOutputs = destination.getConsumes();

            // For each package output, the inner loop scans the consumed set and writes that
            // output's key at most once, breaking at the first match. Keys therefore appear in
            // package output order, and a consumed output that matches nothing writes nothing.
            for (Map.Entry<String, MediaPackage.Output> actualOutput : mp.getOutputs().entrySet())
                for (MediaPackage.Output consOut : consumedOutputs) {
                    Graph.Node actualNode = actualOutput.getValue().getNode().orNull();
                    Graph.Node consNode = consOut.getNode().orNull();
                    File actualFile = actualOutput.getValue().getFile().orNull();
                    File consFile = consOut.getFile().orNull();
                    Element actualElement = actualOutput.getValue().getElement();
                    Element consElement = consOut.getElement();
                    // Matching is tried in order: equal objects, then equal non-null files, then
                    // the entry-based test further down.
                    if (consOut.equals(actualOutput.getValue())) {
                        /* that consumed output is the actual output itself */
                        jg.writeString(actualOutput.getKey());
                        break;
                    } else if (actualFile != null && consFile != null && actualFile.equals(consFile)) {
                        /* if that consumed output has the same file as that actual output */
                        jg.writeString(actualOutput.getKey());
                        break;
                    }
                    boolean sameEntry = consOut.getEntry().equals(actualOutput.getValue().getEntry());
                    // Since && binds tighter than ||, this reads as: both nodes absent, or both
                    // present with the same id.
                    boolean sameNode = (actualNode == null && consNode == null) || (actualNode != null && consNode != null) && actualNode.id() == consNode.id();
                    // Elements count as equal if equals holds or their serialized JSON is
                    // identical, e.g. two separately built elements with the same content.
                    boolean sameElement = actualElement.equals(consElement) || (elementToString(actualElement).get().getContent().equals(elementToString(consElement).get().getContent()));
                    // The entries must match in both cases, e.g. equal entries with differing
                    // nodes still match if the elements serialize identically.
                    if (sameEntry && sameNode || sameEntry && sameElement) {
                        /* same entry and either the same node or an equal (or identically serialized) element */
                        jg.writeString(actualOutput.getKey());
                        break;
                    }
                }
            jg.writeEndArray();

            //</editor-fold>

            jg.writeFieldName(Keys.OUTPUTS);
            jg.writeStartObject();

            /* the elements published to that destination */
            for (Map.Entry<String, MediaPackage.Output> output : destination.getOutputs().entrySet()) {
                jg.writeFieldName(output.getKey());
                jg.writeStartObject();

                jg.writeFieldName(Keys.ELEMENT);
                jg.writeRawValue(elementToString(output.getValue().getElement()).get().getContent());

                jg.writeEndObject();
            }

            jg.writeEndObject();

            /* additional media package element information */
            writeMediaPackageElementJson(destination, jg);

            // Closes the destination object that was opened before consumes, after the shared
            // details are written into it.
            jg.writeEndObject();
        }

        jg.writeEndObject();
    }

    /**
     * Appends optional nodeID, state and status fields into the object currently open, so callers
     * must call it after writeStartObject and before the matching writeEndObject. Parts that are
     * absent are skipped.
     */
    protected void writeMediaPackageElementJson(MediaPackage.MediaPackageElement e, JsonGenerator jg) throws IOException {
        if (e.getNode().isPresent()) {
            jg.writeFieldName(Keys.NODE_ID);
            jg.writeNumber(e.getNode().get().id());
        }
        if (e.getState().isPresent()) {
            Processor.STATE state = e.getState().get();
            jg.writeFieldName(Keys.STATE);
            jg.writeStartObject();
            jg.writeFieldName(Keys.TYPE);
            jg.writeString(state.getType().name());
            jg.writeFieldName(Keys.PROGRESS);
            jg.writeNumber(state.getProgress());
            // A null message is left out rather than written as JSON null.
            if (state.getMessage() != null) {
                jg.writeFieldName(Keys.MESSAGE);
                jg.writeString(state.getMessage());
            }
            jg.writeEndObject();
        }
        if (e.getStatus().isPresent()) {
            Processor.STATUS status = e.getStatus().get();
            jg.writeFieldName(Keys.STATUS);
            jg.writeStartObject();
            jg.writeFieldName(Keys.TYPE);
            jg.writeString(status.getType().name());
            // Only the exception's message is written, nested under exception.
            if (status.hasException()) {
                jg.writeFieldName(Keys.EXCEPTION);
                jg.writeStartObject();
                jg.writeFieldName(Keys.MESSAGE);
                jg.writeString(status.getException().getMessage());
                jg.writeEndObject();
            }
            jg.writeEndObject();
        }
    }

    /* The output path relative to the media package root if the file lies
       beneath that root, otherwise the path as given.
     */
    protected String resolvePathForOutput(MediaPackage mp, MediaPackage.Output output) {
        // Requires the output's file to be present, which callers check through
        // getFile().isPresent() first.
        File outputFile = output.getFile().get();
        File root = mp.getRoot().orNull();
        // Appending the separator keeps a sibling such as /data/rootX/a from counting as under
        // /data/root. For example, root /data/root with file /data/root/out/a.mp4 gives out/a.mp4,
        // while a relative file keeps its path as given.
        if ((root  == null) || ! outputFile.isAbsolute() || !outputFile.getAbsolutePath().startsWith(root.getAbsolutePath() + File.separator))
            return outputFile.getPath();
        else
            return outputFile.getAbsolutePath().substring(root.getAbsolutePath().length() + 1);
    }
}
