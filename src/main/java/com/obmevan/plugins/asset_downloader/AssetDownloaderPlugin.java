/*
 * Builds asset-download processors from a configuration string. make() checks the string, turns it
 * into an element map and picks a processor from whichever of the "asset", "baseSourceUrl" and
 * "assets" keys are present, then applies an optional "cache" directory. The factory declares no
 * input interests and ASSET as its output, and getOptions offers a template holding one empty
 * asset.
 */
package com.obmevan.plugins.asset_downloader;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.RemoteAsset;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

@PluginImplementation
public class AssetDownloaderPlugin extends Processor.Factory.Default {
    
    public static final String NAME = AssetDownloaderPlugin.class.getName();
    
    public static final Logger LOGGER = Logger.getLogger(NAME);
    
    public static final class SettingNames {
     
        private SettingNames() { /* Constants Only! */ }
        
        public static final String IS_DEBUG = "is-debug";
    }
    
    private final Element.Serializer _serializer = new Element.Serializer.Default();
    
    @Processor.Factory.Inject.Settings 
    private Settings _settings = new Settings.Default();
    
    public AssetDownloaderPlugin() {
        super(NAME, Processor.TYPE.READ);
    }
    
    @Init
    public boolean init() {
        return true;
    }
    
    @Override
    public boolean verify(final StringMimeType $config) {
        // A null or invalid config fails here, and make then returns the INVALID option's
        // processor instead of throwing.
        return $config != null && $config.isValid();
    }

    @Override
    public Processor make(StringMimeType $config, String... $args) {
        if ( !verify($config) ) {
            return Processor.Factory.Option.INVALID.make($config);
        }
        
        // verify only checks isValid, so this get() assumes a valid string always maps to an
        // element map.
        ElementMap config = _serializer.mapFromString($config).get();
        
        // The three loops below run in order, and each match replaces any processor set before it,
        // so an "assets" list takes precedence over a single "asset". Each asSet yields at most
        // one element, so every loop acts as an if.
        AssetDownloaderProcessor processor = null;
        
        /**
         * Try a single asset first
         */
        for ( RemoteAsset asset : config.getElement("asset", RemoteAsset.class).asSet() ) {
            processor = new AssetDownloaderProcessor(asset);
        }
        
        /**
         * Try a single Asset and a baseSourceURL
         */
        for ( Asset asset : config.getElement("asset", Asset.class).asSet() ) {
            // A single Asset needs a base URL to resolve its path against, and a missing
            // "baseSourceUrl" makes get() fail instead of skipping this case.
            String baseSourceUrl = config.getElement("baseSourceUrl", Primitive.class).get().asString();
            
            processor = new AssetDownloaderProcessor(baseSourceUrl, asset);
        }
        
        /**
         * Try a list of assets and base source URL
         */
        for ( ElementList<Element> assets : config.getElement("assets", ElementList.class).asSet() ) {
            String baseSourceUrl = config.getElement("baseSourceUrl", Primitive.class).get().asString();
            
            processor = new AssetDownloaderProcessor(baseSourceUrl);
            
            for ( Element element : assets ) {
                processor.addSourceAsset(element);
            }
        }
        
        // A valid config with none of the recognised keys ends here, unlike an invalid one, which
        // gets the INVALID processor.
        if ( processor == null ) throw new IllegalArgumentException();
        
        /**
         * Allow caching to be set if needed 
         */
        for ( Primitive cacheDirectory : config.getElement("cache", Primitive.class).asSet() ) {
            // The cache is applied after the processor is chosen, so it works with all three
            // configuration forms.
            processor.setCache(new File(cacheDirectory.asString()));
        }
        
        return processor;
    }

    @Override
    public List<Element.TYPE> getInputInterests() {
        return Collections.emptyList();
    }

    @Override
    public List<Element.TYPE> getOutputInterests() {
        return ImmutableList.of(Element.TYPE.ASSET);
    }
    
    @Override
    public final ListenableFuture<StringMimeType> getOptions(StringMimeType... $parentOutputs) {
        SettableFuture<StringMimeType> future = SettableFuture.create();
        
        // The future is completed before it is returned, so callers never wait on it.
        future.set(
            new StringMimeType.Builder()
                .set("asset", new Asset().to(""))
                .as(StringMimeType.FORMAT_TYPE.JSON)
        );
        
        return future;
    }

    @Override
    @Shutdown
    public final void onShutdown() {
        
    }
}
