/*
 * Lets code written against ProcessorOutput register and read elements stored in a MediaPackage.
 * Registering an element attaches it to the package, and reading returns the package's outputs
 * reduced to their elements.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.output.ProcessorOutput;

import java.util.AbstractMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Adapter class for bridging the gap between the new MediaPackage object and the {@link ProcessorOutput} object.
 */
public class ProcessorOutputMediaPackageAdapter implements ProcessorOutput {
    private final MediaPackage _mediaPackage;

    public ProcessorOutputMediaPackageAdapter(MediaPackage mediaPackage){
        _mediaPackage = mediaPackage;
    }

    @Override
    public void register(String id, Element element) {
        _mediaPackage.attach(id, element);
    }

    @Override
    public Map<String, Element> getRegisteredOutputs() {
        // Builds a new map from the package's current outputs, keeping each key and taking only
        // the Output's element, so adding to the returned map does not register anything.
        return _mediaPackage.getOutputs().entrySet().stream()
                .map(entry -> new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().getElement()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
