/*
 * Validates a serialized configuration, builds a publisher that uploads a media package to Google
 * Drive over OAuth, and registers each uploaded item as a RemoteAsset output. The factory parses
 * the config in make into a GoogleDocsConfig and hands it to GoogleDriveOAuthPublisher. That
 * publisher's upload creates a root folder, optionally with a dated path, then a package folder
 * with media and enrichment subfolders. It then uploads the primary video, the source videos, TOC
 * screenshot thumbnails, one TOC JSON file per source and any speaker files. Each upload is
 * awaited through waitOn before the next one starts. The publisher is a non-static inner class, so
 * it reads the factory's _settings, for example the public-uploads flag.
 */
package com.obmevan.google_docs_plugin;

import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.cattura_media_commons.vos.image.ImageUtilities;
import com.obmevan.google_docs_plugin.oauth.GoogleDriveClient;
import com.obmevan.oauth.api.GoogleApi20;
import com.obmevan.oauth.remote.RemoteCredentialsServiceClient;
import com.obmevan.oauth.remote.RemoteServiceBuilder;
import com.obmevan.oauth.util.LogOutputStream;
import com.obmevan.plugins.publish.youtube_plugin.publisher.Publisher;
import com.obmevan.plugins.publish.youtube_plugin.publisher.exceptions.PublishingCanceledException;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.PublishProgressTracker;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.MediaPackageOutputFinder;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.AuthenticationResult;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Flag;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.RemoteAsset;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.io.FileNameUtil;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.apache.commons.lang.time.FastDateFormat;
import org.scribe.builder.ServiceBuilder;
import org.scribe.model.Token;

/**
 * Registered as a plugin implementation with the title shown, and exposes its settings methods as
 * named services through the Service annotations.
 */
@Processor.Factory.Info(title = "Google Drive")
@PluginImplementation
public class GoogleDocsPlugin implements Processor.Factory
{
    /**
     * Fully qualified class name, used as the plugin ID, the publisher name and the logger name.
     */
    public static final String NAME = GoogleDocsPlugin.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);
    /**
     * Top-level Drive folder that holds every upload; when dated structure is on, a year/month/day
     * path is appended beneath it.
     */
    private static final String CATTURA_VIDEO_ROOT_FOLDER = "Cattura_Video_Captures";
    /**
     * Remote type tag stamped on every RemoteAsset this publisher registers.
     */
    private static final String REMOTE_ASSET_TYPE = "googledrive";
    /**
     * Prefix joined with the package folder's Drive id to form the package's public base URL;
     * subfolder URLs append the folder names to that base.
     */
    private static final String HOST_URL = "https://googledrive.com/host/";

    /**
     * Produces year, month and day without zero padding, joined by the platform file separator.
     */
    private static final FastDateFormat DATE_PATH_FORMAT = FastDateFormat.getInstance("yyyy" + File.separator + "M" + File.separator + "d");
    /**
     * Target width in pixels for TOC screenshot thumbnails; the height is passed to the scaler as
     * -1.
     */
    private static final int THUMBNAIL_WIDTH = 220;

    /**
     * Keys into _settings; only the dated-structure key is reported and set by the settings
     * services, while the public-uploads key is read during upload.
     */
    private static final class SettingNames
    {
        public static final String ENABLE_DATED_DIRECTORY_STRUCTURE = "enable-dated-directory-structure";
        public static final String IS_DEBUG = "is-debug";
        public static final String PUBLIC_UPLOADS = "public-uploads";
    }

    /**
     * Converts between StringMimeType and ElementMap; verify, make and getOptions all go through
     * it.
     */
    private final Element.Serializer _serializer = new Element.Serializer.Default();

    /**
     * Marked for settings injection; until something injects it, a default Settings instance is
     * used.
     */
    @Processor.Factory.Inject.Settings
    private Settings _settings = new Settings.Default();

    /**
     * Unique ID for this plugin.
     * @return Unique ID for this plugin.
     */
    @Override
    public String getID()
    {
        return NAME;
    }

    /**
     * Human-readable name for this plugin.
     * @return Human-readable name for this plugin.
     */
    public String getName()
    {
        return "Google Docs";
    }

    /**
     * Human-readable, detailed description of this plugin.
     * @return Human-readable, detailed description of this plugin.
     */
    public String getDescription()
    {
        return "Google's document service";
    }

    /**
     * Call when the plugin is loaded into the environment.
     * @param directory Directory the plugin was loaded from.
     */
    public void onLoad(File directory)
    {
        LOGGER.log(Level.INFO, "Google Drive Plugin loaded from [{0}]", directory);
    }

    /**
     * Verify that this plugin can handle the given string configuration.
     * @param stringConfig String serialization of the parameters needed to configure this plugin.
     * @return TRUE if the given string configuration can be handled by this plugin.
     */
    public boolean verify(StringMimeType stringConfig)
    {
        // A null or invalid config is rejected before parsing, so the get() below only runs on
        // input that passed isValid.
        if (stringConfig == null || !stringConfig.isValid())
        {
            return false;
        }

        ElementMap config = _serializer.mapFromString(stringConfig).get();

        // Only key presence is checked, not values; both username and password are needed
        // together, or token alone, so a map with username and token passes because of the token.
        return (config.containsKey("username") && config.containsKey("password")) || config.containsKey("token");
    }

    @Processor.Factory.Service(
            name = "settings.get",
            description = "Retrieves the settings of this plugin."
    )
    public Map<String, ?> getSettings()
    {
        // Reports only the dated-structure setting, falling back to false when it has never been
        // set.
        return ImmutableMap.<String, Object>builder().put(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE, _settings.getBoolean(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE).or(false)).build();
    }

    @Processor.Factory.Service(
            name = "settings.set",
            description = "Sets settings on this plugin."
    )
    public Map<String, ?> setSettings(@Processor.Factory.Service.Parameter(name = "settings") Map<String, Object> settings)
    {
        // Any other key in the incoming map is ignored; if the dated-structure key is absent the
        // setting is reset to false rather than kept, and a present value is stored as given
        // without conversion to boolean.
        _settings.set(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE, settings.containsKey(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE) ? settings.get(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE) : false);

        // Returns the settings as they read back after the change.
        return getSettings();
    }

    @Processor.Factory.Service(
            name = "settings.unset",
            description = "Unsets settings on this plugin."
    )
    public Map<String, ?> unsetSettings(@Processor.Factory.Service.Parameter(name = "keys") List<String> keys)
    {
        // Each listed key is removed even if getSettings never reports it; the reply still shows
        // only the dated-structure value, which falls back to false once unset.
        for (String key : keys)
        {
            _settings.unset(key);
        }

        return getSettings();
    }

    /**
     * Create an instance of this plugin using the given configuration.
     * @param stringConfig String serialization of the parameters needed to configure this plugin.
     * @return A new instance of this processor.
     */
    @Override
    public Processor make(StringMimeType stringConfig, String... props)
    {
        // An unverifiable config yields the INVALID option's processor instead of throwing.
        if (!verify(stringConfig))
        {
            return Processor.Factory.Option.INVALID.make(stringConfig, props);
        }

        // Parsed a second time here because verify does not return its parsed map.
        ElementMap configMap = _serializer.mapFromString(stringConfig).get();
        GoogleDocsConfig config = new GoogleDocsConfig();

        if (configMap.containsKey("username"))
        {
            config.setUsername(configMap.getElement("username", Primitive.class).get().asString());
        }

        if (configMap.containsKey("password"))
        {
            config.setPassword(configMap.getElement("password", Primitive.class).get().asString());
        }

        if (configMap.containsKey("token"))
        {
            config.setOAuthToken(configMap.getElement("token", OAuthToken.class).get());
        }

        // A per-config flag overrides the plugin-wide setting; without it the setting is used, and
        // false when the setting is also absent.
        if (configMap.containsKey("useDatedDirectoryStructure"))
        {
            config.setUseDatedDirectoryStructure(configMap.getElement("useDatedDirectoryStructure", Flag.class).get().getValue());
        }
        else
        {
            config.setUseDatedDirectoryStructure(_settings.getBoolean(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE).or(false));
        }

        // Any non-empty username aborts, even when a token is also present; an empty username
        // string passes this check.
        if (!Strings.isNullOrEmpty(config.getUsername()))
        {
            throw new IllegalArgumentException("Google Drive publishing with username/password no longer supported.");
        }

        // A token is the only path to a publisher; the password is stored but not consulted here.
        if (config.getOAuthToken() != null)
        {
            return new GoogleDriveOAuthPublisher(config);
        }

        // Reached when verify passed on username and password keys alone with an empty username
        // and no token.
        throw new IllegalArgumentException("Need OAuth token");
    }

    /**
     * Returns the internal type for this processor.
     * @return The internal type for this processor.
     */
    public Processor.TYPE getType()
    {
        return Processor.TYPE.INTEGRATION;
    }

    /**
     * Get the configuration options for this plugin.
     * @param parentOutputs Outputs of the parent plugins.
     * @return String serialization of all the options (in the form of an ElementMap).
     */
    @Override
    public ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs)
    {
        ElementMap options = new ElementMap();

        // Offers username and password text fields plus an OAuth token container for the "google"
        // provider, although make rejects any non-empty username.
        options.put("username", new TextElement("Username", "", TextElement.FORMAT.TEXT));
        options.put("password", new TextElement("Password", "", TextElement.FORMAT.TEXT));
        options.put("token", new ElementContainer("OAuth Token", new OAuthToken("google"), true, true));

        // Built synchronously and returned as an already-completed future.
        return Futures.immediateFuture(_serializer.mapToString(options).get());
    }

    /**
     * Get the types of {@link com.obmevan.share.processor.data_provider.Element} this plugin accepts.
     * @return A List of Element.TYPE that this source accepts.
     */
    public List<Element.TYPE> getInputInterests()
    {
        // Consumes assets, table-of-contents entries, scene-change entries and metadata.
        return ImmutableList.of(Element.TYPE.ASSET,
                                Element.TYPE.TABLE_OF_CONTENTS_ENTRY,
                                Element.TYPE.SCENE_CHANGE_ENTRY,
                                Element.TYPE.METADATA);
    }

    /**
     * Get the types of {@link com.obmevan.share.processor.data_provider.Element} this plugin provides.
     * @return A List of Element.TYPE that this source provides.
     */
    public List<Element.TYPE> getOutputInterests()
    {
        // Advertises no output types, even though the publisher registers RemoteAsset outputs at
        // runtime.
        return Collections.EMPTY_LIST;
    }

    /**
     * Mutable holder filled by make and read by the publisher; only the username, password, token
     * and dated-structure fields are set by the shown code.
     */
    static class GoogleDocsConfig
    {
        private String _pluginID;
        private String _username;
        private String _password;
        private OAuthToken _token;
        /**
         * Defaults to false, but make always assigns it explicitly.
         */
        private boolean _useDatedDirectoryStructure = false;

        public String getPluginID()
        {
            return _pluginID;
        }

        public void setPluginID(String pluginID)
        {
            _pluginID = pluginID;
        }

        /**
         * Returns INTEGRATION regardless of setType, whose body ignores its argument.
         */
        public Processor.TYPE getType()
        {
            return Processor.TYPE.INTEGRATION;
        }

        public void setType(Processor.TYPE type)
        {
        }

        public String getUsername()
        {
            return _username;
        }

        public void setUsername(String username)
        {
            _username = username;
        }

        public String getPassword()
        {
            return _password;
        }

        public void setPassword(String password)
        {
            _password = password;
        }

        public OAuthToken getOAuthToken()
        {
            return _token;
        }

        public void setOAuthToken(OAuthToken token)
        {
            _token = token;
        }

        public boolean isUseDatedDirectoryStructure()
        {
            return _useDatedDirectoryStructure;
        }

        public void setUseDatedDirectoryStructure(boolean useDatedDirectoryStructure)
        {
            _useDatedDirectoryStructure = useDatedDirectoryStructure;
        }
    }

    /**
     * Non-static inner class so it can read the enclosing factory's _settings during upload.
     */
    public class GoogleDriveOAuthPublisher extends Publisher
    {
        private GoogleDocsConfig _config;
        /**
         * Starts as the shared class logger; the Inject.Logger annotation marks it as replaceable
         * by an injected logger.
         */
        @Processor.Inject.Logger
        private Logger _logger = LOGGER;
        /**
         * Maps a source ID to a table of contents of remote copies of entries; the loader creates
         * an empty TOC on first access, upload fills it, and each populated source then becomes
         * one JSON file in the enrichment folder.
         */
        private LoadingCache<String, TableOfContents> _remoteTOC = CacheBuilder.newBuilder().build(new CacheLoader<String, TableOfContents>()
        {
            @Override
            public TableOfContents load(String sourceID) throws Exception
            {
                return new TableOfContents();
            }
        });

        GoogleDriveOAuthPublisher(GoogleDocsConfig config)
        {
            // Passes the plugin's class name to Publisher as this publisher's name.
            super(NAME);

            _config = config;
        }

        @Processor.Factory.Service(name = "verifyCredentials")
        public AuthenticationResult verifyCredentials()
        {
            // A live user-id lookup serves as the credential check; any exception it throws
            // becomes the returned result.
            GoogleDriveClient client = getClientForToken();
            try
            {
                client.getUserId();
            }
            catch (Exception exception)
            {
                return AuthenticationResult.fromException(exception);
            }

            // Reached only when getUserId returned without throwing.
            return (client != null) ? AuthenticationResult.success() : AuthenticationResult.failure("Failed to authenticate with Google");
        }

        @Override
        protected void startProgressTracker()
        {
            // Turns on speaker-file and TOC tracking on the tracker before the base class starts
            // it.
            PublishProgressTracker tracker = getProgressTracker();

            tracker.setTrackSpeakerFiles(true);
            tracker.setTrackTOC(true);

            super.startProgressTracker();
        }

        @Override
        public void upload()
        {
            GoogleDriveClient client = getClientForToken();
            if (client == null)
            {
                throw new RuntimeException("Could not create GoogleDriveClient");
            }
            // Routes the Drive client's logging to this publisher's logger.
            client.setLogger(_logger);

            // first, create a top level folder to dump all our pieces into
            String catturaRoot = CATTURA_VIDEO_ROOT_FOLDER;
            // The flag was already resolved in make from the per-config value or the plugin
            // setting.
            if (_config.isUseDatedDirectoryStructure())
            {
                // Appends a dated path built from the shared static FastDateFormat, e.g.
                // "Cattura_Video_Captures/2024/3/7/" when File.separator is "/". Month and day are
                // not zero-padded. On a platform whose separator is "\" the inner parts use "\"
                // while the outer joins use "/". FastDateFormat is thread-safe, so concurrent
                // uploads can share this instance.
                catturaRoot += ((catturaRoot.endsWith("/")) ? "" : "/") + DATE_PATH_FORMAT.format(new Date()) + "/";
            }
            // Fetched once and stamped on every RemoteAsset registered during this upload.
            String userId = client.getUserId();
            // Creates the whole slash-separated path as needed and returns the innermost folder,
            // which becomes the parent of the package folder.
            GoogleDriveClient.File root = client.mkdirs(catturaRoot);

            // second, create a folder for the media package and register it
            MediaPackage mediaPackage = getInputMediaPackage();
            // Folder name is derived from the package title through createSafeID.
            String mediaPackageFolderName = StringUtilities.createSafeID(mediaPackage.getTitle());
            // A folder is a metadata-only file with Drive's folder MIME type, so saveMetadata is
            // all it needs.
            GoogleDriveClient.File mediaPackageFolder = client.newFile().name(mediaPackageFolderName).mimeType("application/vnd.google-apps.folder").addTo(root).saveMetadata();
            // Uploads are public by default when the setting is missing; a failure to grant
            // anyone-reader access is only logged and publishing continues.
            if (_settings.getBoolean(SettingNames.PUBLIC_UPLOADS).or(true))
            {
                try
                {
                    mediaPackageFolder.addPermission(GoogleDriveClient.AccountType.ANYONE, GoogleDriveClient.Role.READER, "");
                }
                catch (Exception exception)
                {
                    _logger.log(Level.WARNING, "Failed to set public permission on folder {0}: {1}", new Object[] { mediaPackageFolder.name(), exception });
                }
            }

            // Example: a folder id "abc" gives the host prefix followed by "abc", and the media
            // URL below becomes that base plus "/media/".
            String mediaPackageBaseURL = HOST_URL + mediaPackageFolder.id();
            RemoteAsset rootFolderAsset = new RemoteAsset(mediaPackageFolder.mimeType(), "", mediaPackageFolder.name())
                                                    .setRemoteType(REMOTE_ASSET_TYPE)
                                                    .setPublicURL(mediaPackageBaseURL)
                                                    .setEntryID(mediaPackageFolder.id())
                                                    .setCreationDate(new Date())
                                                    .setUserId(userId);
            // Registered under the fixed output id "root", with the folder's name and public URL.
            rootFolderAsset.setID("root");
            rootFolderAsset.setName(mediaPackageFolder.name());
            registerOutput("root", rootFolderAsset);

            // third, create a "media" subfolder
            GoogleDriveClient.File mediaFolder = client.newFile().name("media").mimeType("application/vnd.google-apps.folder").addTo(mediaPackageFolder).saveMetadata();
            String mediaURL = mediaPackageBaseURL + "/media/";

            // fourth, create an "enrichment" subfolder
            GoogleDriveClient.File enrichmentFolder = client.newFile().name("enrichment").mimeType("application/vnd.google-apps.folder").addTo(mediaPackageFolder).saveMetadata();
            String enrichmentURL = mediaPackageBaseURL + "/enrichment/";

            // finally, start uploading everything
            MediaPackageOutputFinder finder = new MediaPackageOutputFinder(mediaPackage);
            try
            {
                // The primary video is optional; when present its upload future is awaited, and
                // when absent an already-completed null future makes waitOn return at once. The
                // package title, not the file name, becomes the Drive file name.
                waitOn(finder.getPrimaryVideo().map(primaryVideo ->
                {
                    File file = primaryVideo.getFile();
                    getState().setMessage("Uploading primary media file: " + file.getName());

                    return client.newFile()
                                 .name(mediaPackage.getTitle())
                                 .addTo(mediaFolder)
                                 .upload()
                                 .source(file)
                                 .onProgressChanged(onProgress(file))
                                 .onComplete(onFileUploaded(userId, mediaURL, mediaPackage.getTitle(), primaryVideo))
                                 .upload();
                }).orElse(Futures.immediateFuture((GoogleDriveClient.File) null)));

                // Source videos upload one at a time, each awaited before the next begins, and
                // each is registered through onFileUploaded under its Drive id.
                for (MediaAsset video : finder.getSourceVideos().values())
                {
                    File file = video.getFile();
                    getState().setMessage("Uploading source media file: " + file.getName());

                    waitOn(client.newFile()
                                 .name(video.getName())
                                 .addTo(mediaFolder)
                                 .upload()
                                 .source(file)
                                 .onProgressChanged(onProgress(file))
                                 .onComplete(onFileUploaded(userId, mediaURL, video.getName(), video))
                                 .upload());
                }

                // Bridges the java.util.Optional to Guava's so the loop runs once when a TOC
                // exists and not at all otherwise.
                for (TableOfContents toc : Optional.fromJavaUtil(finder.getTableOfContents()).asSet())
                {
                    // totalToc counts every entry, while currentToc counts only entries with an
                    // existing screenshot file; with 10 entries and 7 files, the last message
                    // reads "7 of 10".
                    int totalToc = toc.asList().size();
                    int currentToc = 0;
                    _logger.log(Level.INFO,
                                "Starting upload of Table of Contents: {0} entries total",
                                totalToc);

                    // handle the screenshots
                    if (!toc.isEmpty())
                    {
                        // The screenshots folder is created only for a non-empty TOC.
                        GoogleDriveClient.File screenshotsFolder = client.newFile().name("screenshots").mimeType("application/vnd.google-apps.folder").addTo(mediaPackageFolder).saveMetadata();
                        String screenshotURL = mediaPackageBaseURL + "/screenshots/";

                        for (String source : toc.asMap().keySet())
                        {
                            for (TableOfContents.Entry entry : toc.asMap().get(source))
                            {
                                // Entries whose screenshot is missing, is not an Asset, or whose
                                // file does not exist are skipped and are also left out of the
                                // remote TOC.
                                if ((entry.getScreenshot() != null) && (entry.getScreenshot() instanceof Asset) && ((Asset) entry.getScreenshot()).getFile().exists())
                                {
                                    // A copy of the entry goes into the remote TOC under its
                                    // source ID; its screenshot is swapped for the uploaded
                                    // RemoteAsset in the completion callback.
                                    TableOfContents.Entry remoteEntry = new TableOfContents.Entry(entry);
                                    _remoteTOC.getUnchecked(entry.getSourceID()).add(remoteEntry);

                                    Asset screenshot = (Asset) entry.getScreenshot();
                                    currentToc++;
                                    getState().setMessage("Uploading TOC screenshot " + currentToc + " of " + (totalToc) + ": " + screenshot.getFile().getName());

                                    // The uploaded file is a scaled temporary thumbnail, but
                                    // progress is reported against the original file, and
                                    // completion records the original's full length.
                                    File screenshotThumbnail = createThumbnail(screenshot.getFile());

                                    // Named after the entry title, or the screenshot's file name
                                    // when the title is null or empty.
                                    waitOn(client.newFile()
                                                 .name(!Strings.isNullOrEmpty(entry.getTitle()) ? entry.getTitle() : screenshot.getFile().getName())
                                                 .addTo(screenshotsFolder)
                                                 .upload()
                                                 .source(screenshotThumbnail)
                                                 .onProgressChanged(onProgress(screenshot.getFile()))
                                                 .onComplete((uploaded, options) ->
                                                 {
                                                     // record the accounting
                                                     updateProgress(screenshot.getFile(), screenshot.getFile().length());

                                                     // record the remote asset
                                                     RemoteAsset remoteScreenshot = new RemoteAsset(uploaded.mimeType(), "", entry.getTitle()).
                                                             setRemoteType(REMOTE_ASSET_TYPE).
                                                             setPublicURL(screenshotURL + uploaded.name()).
                                                             setEntryID(uploaded.id()).
                                                             setCreationDate(new Date()).
                                                             setUserId(userId);

                                                     remoteEntry.setScreenshot(remoteScreenshot);
                                                 })
                                                 .upload());

                                    // Removes the temporary thumbnail after its upload future
                                    // completes.
                                    screenshotThumbnail.delete();
                                }
                            }
                        }

                        // handle the remote TOC metadata
                        for (Map.Entry<String, TableOfContents> cacheEntry : _remoteTOC.asMap().entrySet())
                        {
                            // One JSON file per source ID present in the cache, so a TOC spanning
                            // two sources produces two files.
                            getState().setMessage("Uploading Table Of Contents metadata for " + cacheEntry.getKey());

                            String fileTitle = "Table of Contents for " + cacheEntry.getKey();
                            // The content is the remote TOC serialized through to(""), which by
                            // then carries the remote screenshot assets set by the callbacks
                            // above.
                            waitOn(client.newFile()
                                         .name(fileTitle)
                                         .mimeType("application/json")
                                         .addTo(enrichmentFolder)
                                         .upload()
                                         .content(cacheEntry.getValue().to("").getContent())
                                         .onComplete((uploaded, options) ->
                                         {
                                             // track the upload
                                             String tocUrl = enrichmentURL + uploaded.name();
                                             _logger.log(Level.INFO, "TOC uploaded to {0}", tocUrl);

                                             // record the toc
                                             RemoteAsset remoteToc = new RemoteAsset("application/json", "", fileTitle).
                                                     setRemoteType(REMOTE_ASSET_TYPE).
                                                     setPublicURL(tocUrl).
                                                     setEntryID(uploaded.id()).
                                                     setCreationDate(new Date()).
                                                     setUserId(userId);
                                             // Output ids take the form "toc:" plus the source ID,
                                             // for example "toc:cam1".
                                             remoteToc.setID("toc:" + cacheEntry.getKey());
                                             remoteToc.setName(fileTitle);

                                             registerOutput("toc:" + cacheEntry.getKey(), remoteToc);
                                         })
                                         .upload());
                        }
                    }
                }

                // An assets folder is created only when there is at least one speaker file.
                List<Asset> speakerFiles = finder.getSpeakerFiles();
                if (!speakerFiles.isEmpty())
                {
                    GoogleDriveClient.File assets = client.newFile().name("assets").mimeType("application/vnd.google-apps.folder").addTo(mediaPackageFolder).saveMetadata();
                    String assetURL = mediaPackageBaseURL + "/assets/";

                    for (Asset asset : speakerFiles)
                    {
                        // The file alias serves as both the Drive file name and the registered
                        // title.
                        String fileName = asset.getFileAlias();
                        getState().setMessage("Uploading speaker asset " + asset.getFile());
                        waitOn(client.newFile().name(fileName)
                                     .addTo(assets)
                                     .upload()
                                     .source(asset.getFile())
                                     .onProgressChanged(onProgress(asset.getFile()))
                                     .onComplete(onFileUploaded(userId, assetURL, fileName, asset))
                                     .upload());
                    }
                }
            }
            catch (InterruptedException exception)
            {
                // waitOn has already cancelled the pending upload before rethrowing; the interrupt
                // surfaces here as a cancellation of publishing.
                throw new PublishingCanceledException("Publishing was canceled.", exception);
            }
            catch (Exception ex)
            {
                // Any other failure, including an ExecutionException from an upload future, is
                // wrapped unchecked.
                throw new RuntimeException(ex);
            }
        }

        /**
         * Builds a progress callback bound to the original file so tracker accounting is keyed by
         * that file, even when a thumbnail is what gets sent.
         */
        private Callback<GoogleDriveClient.File.Uploader.Progress> onProgress(final java.io.File source)
        {
            return (progress, options) ->
            {

                // progress() is treated as a fraction, so 0.25 logs as 25%; the byte count then
                // updates the tracker for the source file.
                _logger.log(Level.INFO, "Upload progress for {0} is {1}%", new Object[] { source, progress.progress() * 100 });

                // track accounting
                updateProgress(source, progress.numBytesUploaded());
            };
        }

        /**
         * Convenience overload that passes a null id, so the output is registered under the
         * uploaded file's Drive id.
         */
        private Callback<GoogleDriveClient.File> onFileUploaded(final String userId,
                                                                final String baseURL,
                                                                final String title,
                                                                Asset source)
        {
            return onFileUploaded(userId, baseURL, title, null, source);
        }

        private Callback<GoogleDriveClient.File> onFileUploaded(final String userId,
                                                                final String baseURL,
                                                                final String title,
                                                                final String id,
                                                                Asset source)
        {
            // The output key is the given id when non-null, else the uploaded file's Drive id; the
            // RemoteAsset copies the source asset, then takes the Drive MIME type, URL, id and
            // user.
            return (uploaded, options) ->
            {

                // construct a URL to the file
                String actualId = MoreObjects.firstNonNull(id, uploaded.id());
                // A slash is added only when baseURL lacks one, so a media URL ending in "/" plus
                // "clip.mp4" gives a single separator.
                String url = baseURL + ((!baseURL.endsWith("/")) ? "/" : "") + uploaded.name();
                _logger.log(Level.INFO, "{0} uploaded to {1}", new Object[] { uploaded.name(), url });

                // record the asset
                RemoteAsset remoteAsset = new RemoteAsset(source).
                        setRemoteType(REMOTE_ASSET_TYPE).
                        setMimeType(uploaded.mimeType()).
                        setPublicURL(url).
                        setEntryID(uploaded.id()).
                        setCreationDate(new Date()).
                        setUserId(userId);
                // The display name is the caller's title, which may differ from the Drive file
                // name.
                remoteAsset.setName(title);
                registerOutput(actualId, remoteAsset);
            };
        }

        /**
         * Builds a Drive client from the configured OAuth token and secret, using a
         * remote-credentials service builder when one exists for the token and a plain Scribe
         * ServiceBuilder otherwise.
         */
        private GoogleDriveClient getClientForToken()
        {
            // get the credentials to use
            Token token = new Token(_config.getOAuthToken().getToken(),
                                    _config.getOAuthToken().getSecret());

            // get a service for OAuth if we need it
            RemoteCredentialsServiceClient portalClient =
                    RemoteCredentialsServiceClient.forToken(_config.getOAuthToken()).orNull();
            // Both builders are configured with the GoogleApi20 provider below; only the service
            // that issues requests differs.
            ServiceBuilder serviceBuilder = (portalClient != null) ? new RemoteServiceBuilder(portalClient) : new ServiceBuilder();
            if (portalClient != null)
            {
                // track logging
                portalClient.setLogger(_logger);
            }

            // turn on http logging if appropriate
            if ((_logger != null) && _logger.isLoggable(Level.FINEST))
            {
                // HTTP traffic is echoed to the logger only when FINEST is enabled, to avoid the
                // debug stream's cost otherwise.
                serviceBuilder.debugStream(new LogOutputStream(_logger, Level.FINEST));
            }

            // initialize a client
            return new GoogleDriveClient(serviceBuilder.provider(GoogleApi20.class).build(), token);
        }
    }

    /**
     * Blocks until the future completes; on interrupt it cancels the future, allowing interruption
     * of the running task, then rethrows, while an ExecutionException passes through unchanged.
     */
    static void waitOn(Future future) throws InterruptedException, ExecutionException
    {
        try
        {
            future.get();
        }
        catch (InterruptedException exception)
        {
            future.cancel(true);
            throw exception;
        }
    }

    /**
     * Scales the image to THUMBNAIL_WIDTH and writes it to a new temporary file with the same
     * extension; the caller owns the returned file and must delete it, and IOExceptions are
     * rethrown unchecked.
     */
    static java.io.File createThumbnail(final java.io.File image)
    {
        try
        {
            String extension = FileNameUtil.getExtension(image.getName());
            java.io.File thumbnail = java.io.File.createTempFile("thumb", "." + extension);
            // The temp file's base name without its extension, so saveImage with the parent
            // directory and the extension writes back to the same temporary path.
            String thumbnailFileName = FileNameUtil.getBaseName(thumbnail.getName());

            BufferedImage thumbnailImage = ImageUtilities.scaleBufferedImage(ImageUtilities.loadImage(image.getAbsolutePath()), THUMBNAIL_WIDTH, -1);
            ImageUtilities.saveImage(thumbnailImage, new ImageUtilities.VO.SaveImage(thumbnail.getParent(),
                                                                                     thumbnailFileName,
                                                                                     extension,
                                                                                     thumbnailImage.getWidth(),
                                                                                     thumbnailImage.getHeight()));

            return thumbnail;
        }
        catch (IOException exception)
        {
            throw new RuntimeException(exception.getLocalizedMessage(), exception);
        }
    }

    /**
     * Unchecked exception carrying a reason, a cause, both or neither, through its four
     * constructors.
     */
    public static class GoogleDriveException extends RuntimeException
    {
        public GoogleDriveException()
        {
        }

        public GoogleDriveException(String reason)
        {
            super(reason);
        }

        public GoogleDriveException(Throwable cause)
        {
            super(cause);
        }

        public GoogleDriveException(String reason, Throwable cause)
        {
            super(reason, cause);
        }
    }
}
