package com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage;

import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Link;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Helper class for deciphering a mediapackage
 */
public class MediaPackageOutputFinder {
    private final MediaPackage _mediaPackage;

    public MediaPackageOutputFinder(MediaPackage mediaPackage) {
        _mediaPackage = mediaPackage;
    }

    /**
     * Attempts to find the primary video in a mediapackage.  If multiple primary videos exist, it picks the first one,
     * otherwise returns empty if not found
     */
    public Optional<MediaAsset> getPrimaryVideo() {
        // Picks the first MediaAsset whose element id does not carry the source prefix, so
        // "primary:" ids and ids with no prefix both qualify. "First" follows the iteration order
        // of getOutputs(). A null id counts as empty here, so such an asset can still be returned.
        return _mediaPackage.getOutputs().entrySet().stream()
                .filter(entry -> entry.getValue().getElement() instanceof MediaAsset)
                .filter(entry -> {
                            String elementId = MoreObjects.firstNonNull(entry.getValue().getElement().getID(), "");
                            return !elementId.startsWith(OutputIdentifiers.SOURCE_COPY_PREFIX);
                        }
                )
                .map(entry -> (MediaAsset) entry.getValue().getElement())
                .findFirst();
    }

    /**
     * Finds the source video copies in a mediapackage, keyed by their element id without the source prefix
     */
    public Map<String, MediaAsset> getSourceVideos() {
        // Keys are element ids with "source:" removed, so "source:cam1" is stored under "cam1".
        // Collectors.toMap throws IllegalStateException if two outputs strip down to the same key.
        return _mediaPackage.getOutputs().entrySet().stream()
                .filter(entry -> entry.getValue().getElement() instanceof MediaAsset)
                .filter(entry -> !Strings.isNullOrEmpty(entry.getValue().getElement().getID()))
                .filter(entry -> entry.getValue().getElement().getID().startsWith(OutputIdentifiers.SOURCE_COPY_PREFIX))
                .map(entry -> new AbstractMap.SimpleEntry<>(
                        entry.getValue().getElement().getID().substring(OutputIdentifiers.SOURCE_COPY_PREFIX.length()),
                        (MediaAsset) entry.getValue().getElement()
                ))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
        ;
    }


    /**
     * Gets a list of any speaker files that are attached to the media package
     */
    public List<Asset> getSpeakerFiles() {
        // Only Asset elements whose id starts with "speaker:" are kept, in the order getOutputs()
        // iterates.
        return _mediaPackage.getOutputs().values().stream()
                .filter(output -> output.getElement() instanceof Asset)
                .filter(output -> !Strings.isNullOrEmpty(output.getElement().getID()))
                .filter(output -> output.getElement().getID().startsWith(OutputIdentifiers.SPEAKER_PREFIX))
                .map(output -> (Asset) output.getElement())
                .collect(Collectors.toList())
                ;
    }

    /**
     * Gets a list of any speaker links that are attached to the media package
     */
    public List<Link> getSpeakerLinks() {
        // Uses the same "speaker:" filter as getSpeakerFiles, but keeps Link elements, since a
        // Link is not an Asset.
        return _mediaPackage.getOutputs().values().stream()
                .filter(output -> output.getElement() instanceof Link)
                .filter(output -> !Strings.isNullOrEmpty(output.getElement().getID()))
                .filter(output -> output.getElement().getID().startsWith(OutputIdentifiers.SPEAKER_PREFIX))
                .map(output -> (Link) output.getElement())
                .collect(Collectors.toList())
                ;
    }

    /**
     * Loads all of the metadata elements in the mediapackage and combines them (in order-of-discovery) to
     * reconstruct a map of all the data in the mediapackage
     */
    public Map<String, Object> getAllMetadata() {
        // Each Metadata map is merged into a fresh LinkedHashMap, so the shared empty seed map is
        // never written to. When two maps share a key, the later one in iteration order overwrites
        // the earlier. For example, {a=1} then {a=2, b=3} gives {a=2, b=3}.
        return _mediaPackage.getOutputs().values().stream()
                .filter(output -> output.getElement() instanceof Metadata)
                .map(output -> (Metadata) output.getElement())
                .map(m -> m.getMap())
                .reduce(Collections.EMPTY_MAP,
                        (result, element) -> {
                            Map<String, Object> retval = Maps.newLinkedHashMap(result);
                            retval.putAll(element);
                            return retval;
                        })
                ;
    }

    /**
     * uses the getAllMetadata method and looks for any tags in the metadata
     */
    public List<String> getTags() {
        Map<String, Object> metadata = getAllMetadata();
        // The value stored under "tags" is cast to List<String> without checking its type. A
        // missing key gives an immutable empty list.
        return metadata.containsKey("tags") ? (List<String>) metadata.get("tags") : Collections.EMPTY_LIST;
    }

    /**
     * Attempts to find the table of contents in a media-package.
     */
    public Optional<TableOfContents> getTableOfContents() {
        // A table of contents matches when either its element id or its output key equals "toc". A
        // null element id is treated as empty, so only the key can match in that case.
        return _mediaPackage.getOutputs().entrySet().stream()
                .filter(entry -> entry.getValue().getElement() instanceof TableOfContents)
                .filter(entry -> {
                            String elementId = MoreObjects.firstNonNull(entry.getValue().getElement().getID(), "");
                            return elementId.equals(OutputIdentifiers.TABLE_OF_CONTENTS) || entry.getKey().equals(OutputIdentifiers.TABLE_OF_CONTENTS);
                        }
                )
                .map(entry -> (TableOfContents) entry.getValue().getElement())
                .findFirst()
                ;
    }

    /**
     * MediaPackage naming conventions
     */
    public static final class OutputIdentifiers {
        public static final String TABLE_OF_CONTENTS = "toc";
        public static final String MAIN_OUTPUT_PREFIX = "primary:";
        public static final String SPEAKER_PREFIX = "speaker:";
        public static final String SOURCE_COPY_PREFIX = "source:";
    }
}
