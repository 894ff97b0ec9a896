/*
 * Turns a JSON configuration into a Box publisher and serves the plugin-wide settings. make checks
 * the configuration with verify, then fills a BoxConfig from the parsed map and returns a
 * BoxFTPPublisher built from it. For mode and the dated directory flag, a key in the configuration
 * wins, then the value stored in _settings, then a fixed default. The three settings services read
 * and write that same _settings store, so settings.set changes the defaults that later make calls
 * use, but only for configurations that leave those keys out.
 */
package com.obmevan.publishing.box;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.xeoh.plugins.base.annotations.PluginImplementation;

@Processor.Factory.Info( title = "Box" )
@PluginImplementation
public class BoxPlugin implements Processor.Factory {

    public static final String NAME = BoxPlugin.class.getName();
    public static final String REMOTE_ASSET_TYPE = "box";
    /**
     * Month and day are not zero-padded and the separator comes from the local platform, so on a
     * "/" system the ninth day of the third month of a year gives "<year>/3/9";
     * AbstractBoxPublisher appends this to the target path when the dated structure is on.
     */
    public static final SimpleDateFormat DATE_PATH_FORMAT = new SimpleDateFormat( "yyyy" + File.separator + "M" + File.separator + "d" );

    /**
     * Keys shared by the JSON configuration, the stored settings and the settings services.
     */
    public static final class SettingNames {

        public static final String ENABLE_DATED_DIRECTORY_STRUCTURE = "enable-dated-directory-structure";
        public static final String MODE = "mode";

    }

    /**
     * Mode values are compared ignoring case when the copier is chosen, and any other value falls
     * through to the full copier.
     */
    public static final class SettingValues {

        public static final String MODE_FULL = "full";
        public static final String MODE_MEDIA_ONLY = "media-only";
        public static final String MODE_MEDIA_ONLY_ROOT = "media-only-root";

    }

    private final JSON _json = new JSON.Default();
    private final Element.Serializer _serializer = new Element.Serializer.Default();

    @Processor.Factory.Inject.Settings
    private Settings _settings = new Settings.Default();

    @Data
    @EqualsAndHashCode
    public static class BoxConfig {

        private String _pluginID;
        private String _path;
        private String _username;
        private String _password;
        private OAuthToken _token;
        private String _mode;
        private boolean _enableDatedDirectoryStructure;

        public Processor.TYPE getType() {
            return Processor.TYPE.INTEGRATION;
        }
    }

    public boolean verify( StringMimeType config ) {
        // The configuration content is parsed as a generic map so that only the presence of keys
        // can be checked here.
        Map<String, Object> parsed = (Map<String, Object>) _json.parse( config.getContent(), Map.class ).getVal();
        // Only key presence is tested, so a configuration whose username or password maps to null
        // still passes.
        return parsed != null && parsed.containsKey( "username" ) && parsed.containsKey( "password" );
    }

    @Override
    public Processor make( StringMimeType stringConfig, String... props ) {

        // A configuration that fails verify yields the processor of the INVALID option rather than
        // an exception.
        if( !verify( stringConfig ) )
            return Processor.Factory.Option.INVALID.make( stringConfig, props );

        BoxConfig config = new BoxConfig();

        // The content is parsed a second time, and getOrRethrow makes a parse failure here surface
        // as an exception instead of a null map.
        Map<String, Object> parsed = (Map<String, Object>) _json.parse( stringConfig.getContent(), Map.class )
                .getOrRethrow();

        config.setUsername( (String) parsed.get( "username" ) );
        config.setPassword( (String) parsed.get( "password" ) );
        // A missing path becomes the empty string, which the upload code treats as the root,
        // adding no leading slash.
        config.setPath( (String) MoreObjects.firstNonNull( parsed.get( "path" ), "" ) );

        // Map mode, defaulting to full
        if( parsed.containsKey( SettingNames.MODE ) ) {
            // A mode in the configuration overrides the stored setting; without it, the stored
            // setting is used, and "full" if none is stored.
            config.setMode( (String) parsed.get( SettingNames.MODE ) );
        } else {
            config.setMode( _settings.getString( SettingNames.MODE ).or( SettingValues.MODE_FULL ) );
        }

        // Map enable dated directory path, defaulting to false
        if( parsed.containsKey( SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE ) ) {
            // The value is cast to Boolean, so the configuration must hold a JSON boolean for this
            // key.
            config.setEnableDatedDirectoryStructure( (Boolean) parsed.get( SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE ) );
        } else {
            config.setEnableDatedDirectoryStructure( _settings.getBoolean( SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE ).or( false ) );
        }

        return new BoxFTPPublisher( config );
    }

    public ListenableFuture<StringMimeType> getOptions( StringMimeType... parentOutputs ) {
        ElementMap options = new ElementMap();

        // The path field is prefilled with "/" while username and password start empty; these are
        // the keys that verify and make read.
        options.put(
                "path",
                new TextElement(
                        "Path",
                        "/",
                        TextElement.FORMAT.TEXT ) );

        options.put(
                "username",
                new TextElement(
                        "Username",
                        null,
                        TextElement.FORMAT.TEXT ) );

        options.put(
                "password",
                new TextElement(
                        "Password",
                        null,
                        TextElement.FORMAT.TEXT ) );

        // The options are returned as an already completed future, serialized synchronously.
        return Futures.<StringMimeType>immediateFuture(
                _serializer.mapToString( options )
                        .get()
        );
    }

    @Override
    public String getID() {
        return NAME;
    }

    public Processor.TYPE getType() {
        return Processor.TYPE.INTEGRATION;
    }

    public List<Element.TYPE> getInputInterests() {
        return ImmutableList.of(
                Element.TYPE.ASSET,
                Element.TYPE.TABLE_OF_CONTENTS_ENTRY,
                Element.TYPE.SCENE_CHANGE_ENTRY,
                Element.TYPE.METADATA
        );
    }

    public List<Element.TYPE> getOutputInterests() {
        return Collections.EMPTY_LIST;
    }

    public void onLoad( File directory ) {
        System.err.println( "Box Plugin loaded from " + directory );
    }

    @Processor.Factory.Service(
            name = "settings.get",
            description = "Retrieves the settings of this plugin."
    )
    public Map<String, ?> getSettings() {
        // Reports the effective values with the same fallbacks make uses, so an unset key shows
        // its default.
        return ImmutableMap.<String, Object>builder()
                .put( BoxPlugin.SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE,
                        _settings.getBoolean( BoxPlugin.SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE ).or( false ) )
                .put( BoxPlugin.SettingNames.MODE,
                        _settings.getString( BoxPlugin.SettingNames.MODE ).or( BoxPlugin.SettingValues.MODE_FULL ) )
                .build();
    }

    @Processor.Factory.Service(
            name = "settings.set",
            description = "Sets settings on this plugin."
    )
    public Map<String, ?> setSettings(
            @Processor.Factory.Service.Parameter(
                    name = "settings"
            ) Map<String, Object> settings ) {
        // Only the two known keys are copied into the store; any other entries in the map are
        // ignored.
        if( settings.containsKey( BoxPlugin.SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE ) ) {
            _settings.set( BoxPlugin.SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE, settings.get( BoxPlugin.SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE ) );
        }
        if( settings.containsKey( BoxPlugin.SettingNames.MODE ) ) {
            _settings.set( BoxPlugin.SettingNames.MODE, settings.get( BoxPlugin.SettingNames.MODE ) );
        }

        // The reply reflects the stored values after the change, with defaults filled in.
        return getSettings();
    }

    @Processor.Factory.Service(
            name = "settings.unset",
            description = "Unsets settings on this plugin."
    )
    public Map<String, ?> unsetSettings(
            @Processor.Factory.Service.Parameter(
                    name = "keys"
            ) List<String> keys ) {
        // Every given key is removed, even ones this plugin does not use; afterwards getSettings
        // and make fall back to the defaults.
        for( String key : keys ) {
            _settings.unset( key );
        }

        return getSettings();
    }

}
