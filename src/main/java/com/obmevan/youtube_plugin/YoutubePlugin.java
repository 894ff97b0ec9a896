/*
 * Publishes a media package's videos to YouTube over OAuth, driven by a serialized element map.
 * The factory checks that map with verify, copies token, description, category and privacy into a
 * YoutubeConfig in make, and describes the same keys as a form in getOptions. make returns a
 * YoutubeOAuthPublisher only when a token is present. That publisher builds a YouTubeClient on
 * each call from the config's token and checks for a linked channel. It then uploads the primary
 * video and each source video one after another, and completion callbacks register every upload as
 * a RemoteAsset output.
 */
package com.obmevan.youtube_plugin;

import com.obmevan.oauth.api.GoogleApi20;
import com.obmevan.oauth.remote.RemoteCredentialsServiceClient;
import com.obmevan.oauth.remote.RemoteServiceBuilder;
import com.obmevan.oauth.util.LogOutputStream;
import com.obmevan.plugins.publish.youtube_plugin.publisher.Publisher;
import com.obmevan.plugins.publish.youtube_plugin.publisher.exceptions.PublishingCanceledException;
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
import com.obmevan.share.processor.data_provider.elements.Raw;
import com.obmevan.share.processor.data_provider.elements.RemoteAsset;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.Token;

@Processor.Factory.Info(title = "YouTube")
@PluginImplementation
public class YoutubePlugin implements Processor.Factory {
  public static final String NAME = YoutubePlugin.class.getName();
  
  private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(NAME);
  
  /**
   * Remote type stamped on every RemoteAsset this plugin registers for an uploaded video.
   */
  private static final String REMOTE_ASSET_TYPE = "youtube";
  /**
   * Public URL of an upload is this prefix followed by the entry id that YouTube returns.
   */
  private static final String BASE_URL = "http://youtube.com/watch?v=";
  
  /**
   * Keys are the short category names stored in YoutubeConfig; values are the labels offered by
   * getOptions and read back by make. A BiMap lets make invert a label to its name, for example
   * "Gaming" to "Games". Keys and values must both be unique, or build fails when the class is
   * initialized.
   */
  private static final BiMap<String, String> CATEGORIES = ImmutableBiMap.<String, String>builder()
    .put("Film", "Film & Animation")
    .put("Autos", "Autos & Vehicles")
    .put("Music", "Music")
    .put("Animals", "Pets & Animals")
    .put("Sports", "Sports")
    .put("Travel", "Travel & Events")
    .put("Games", "Gaming")
    .put("People", "People & Blogs")
    .put("Comedy", "Comedy")
    .put("Entertainment", "Entertainment")
    .put("News", "News & Politics")
    .put("Howto", "Howto & Style")
    .put("Education", "Education")
    .put("Tech", "Science & Technology")
    .put("Nonprofit", "Nonprofits & Activism")
    .build();
  
  /**
   * Shared by verify, make and getOptions to convert between StringMimeType and ElementMap.
   */
  private final Element.Serializer _serializer = new Element.Serializer.Default();
  
  @Override
  public String getID() {
    return NAME;
  }
  
  public String getName() {
    return "YouTube";
  }
  
  public String getDescription() {
    return "The YouTube video sharing site";
  }
  
  public void onLoad(File directory) {
    LOGGER.log(Level.INFO, "Youtube Plugin loaded from [{0}]", directory);
  }
  
  /**
   * Returns false for null or invalid input. Otherwise the config is accepted when it has username
   * and password, or when it has a token.
   */
  public boolean verify(StringMimeType serializedConfig) {
    if (serializedConfig == null || !serializedConfig.isValid()) { return false; }
    
    ElementMap elements = _serializer.mapFromString(serializedConfig).get();
    
    if (elements.has("username", "password")) { return true; }
    if (elements.has("token")) { return true; }
    return false;
  }
  
  @Override
  public Processor make(StringMimeType serializedConfig, String... props) {
    // Re-running verify makes a bad config yield an INVALID processor rather than fail while the
    // fields are read.
    if (!verify(serializedConfig)) {
      return Processor.Factory.Option.INVALID.make(serializedConfig, props);
    }
    
    YoutubeConfig config = new YoutubeConfig();
    
    // Parsed again here, independently of the parse inside verify.
    ElementMap elements = _serializer.mapFromString(serializedConfig).get();

    if (elements.has("token")) {
      config.setOAuthToken(
        elements.getElement("token", OAuthToken.class).orNull());
    }

    // A missing description becomes the empty string.
    config.setDescription((String) elements.getElement("description", Primitive.class)
      .or(new Primitive("")).getValue());

    // A missing category defaults to the "People & Blogs" label, which maps to "People"; an
    // unknown label such as "Cars" also ends up as "People".
    String categoryLabel = (String) elements.getElement("category", Primitive.class)
      .or(new Primitive("People & Blogs")).getValue();

    // Map label to category name
    if (CATEGORIES.containsValue(categoryLabel)) {
      config.setCategory(CATEGORIES.inverse().get(categoryLabel));
    }
    else { config.setCategory("People"); }

    // Privacy starts PUBLIC and stays so when "private" is absent.
    config.setPrivacy(YouTubeClient.Privacy.PUBLIC);
    // "private" may hold a Flag, where true selects PRIVATE, or a string naming a Privacy
    // constant. The string is upper-cased, so "private" selects PRIVATE.
    if (elements.has("private")) {
      Optional<Flag> privateFlag = elements.getElement("private", Flag.class);
      if (privateFlag.isPresent() && privateFlag.get().getValue()) {
        config.setPrivacy(YouTubeClient.Privacy.PRIVATE);
      }
      else {
        // When no Primitive is found, "public" is used and yields PUBLIC.
        String privacySetting = ((String) elements.getElement("private", Primitive.class)
          .or(new Primitive("public")).getValue()).toUpperCase();
        try {
          config.setPrivacy(YouTubeClient.Privacy.valueOf(privacySetting));
        }
        catch (IllegalArgumentException ex) {
          // An unknown name is only reported, and privacy keeps the PUBLIC set above.
          System.err.println("Invalid privacy type: " + privacySetting);
        }
      }
    }

    if (config == null) {
      return Processor.Factory.Option.INVALID.make(serializedConfig, props);
    }

    // Only OAuth publishing is supported. verify also accepts a username/password config, but such
    // a config gets an INVALID processor here.
    if (config.getOAuthToken() != null) {
      return new YoutubeOAuthPublisher(config);
    }
    else {
      return Processor.Factory.Option.INVALID.make(serializedConfig, props);
    }
  }
  
  public Processor.TYPE getType() {
    return Processor.TYPE.INTEGRATION;
  }
  
  @Override
  public ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs) {
    final ElementMap options = new ElementMap();
    
    // Token entry for a "google" OAuth token; make turns this key into config.setOAuthToken.
    options.put("token", new ElementContainer("OAuth Token", new OAuthToken("google"), true, true));

    options.put("description", new TextElement("Description", "", TextElement.FORMAT.TEXT));
    
    // Single-choice list built from the display labels. Each label is wrapped as a JSON string
    // literal, so Music becomes "Music", and that is the value make later maps back through
    // CATEGORIES.
    final ElementList<Raw> categoryList = new ElementList<>(ElementList.MODE.SINGLE);
    categoryList.setLabel("Category");
    for (Map.Entry<String, String> entry : CATEGORIES.entrySet()) {
      categoryList.add(new Raw(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"" + entry.getValue() + "\"")));
    }
    options.put("category", categoryList);
    
    // Private flag offered as false, which leaves make on PUBLIC.
    options.put("private", new ElementContainer("Private?", new Flag(false), true, true));
    
    // All options are built synchronously, so the future is already complete.
    return Futures.immediateFuture(_serializer.mapToString(options).get());
  }
  
  public List<Element.TYPE> getInputInterests() {
    return ImmutableList.of(Element.TYPE.ASSET, Element.TYPE.METADATA);
  }

  public List<Element.TYPE> getOutputInterests() {
    return Collections.emptyList();
  }
  
  /**
   * Holds the parsed config, and in _entryID the id of the last primary video uploaded by upload.
   */
  public static class YoutubeOAuthPublisher extends Publisher {
    /**
     * Starts as the plugin's static logger; getClientForToken still checks for null before using
     * it.
     */
    @Processor.Inject.Logger
    private java.util.logging.Logger _logger = LOGGER;

    private YoutubeConfig _config;
    private String _entryID;

    YoutubeOAuthPublisher(YoutubeConfig config) {
      super(YoutubePlugin.NAME);
      _config = config;
    }

    @Processor.Factory.Service(name = "verifyCredentials")
    public AuthenticationResult verifyCredentials() {
      YouTubeClient client = getClientForToken();
      if (client == null) {
        return AuthenticationResult.failure("Failed to authenticate to YouTube");
      }

      boolean hasLinkedChannel = client.getMyChannels().stream()
        .anyMatch(YouTubeClient.Channel::isLinked);

      if (hasLinkedChannel) {
        return AuthenticationResult.success();
      } else {
        return AuthenticationResult.failure("User does not have any linked channels to publish to");
      }
    }

    @Processor.Factory.Service(name = "getChannels")
    public List<YouTubeClient.Channel> getChannels() {
      YouTubeClient client = getClientForToken();
      if (client == null) { return Collections.emptyList(); }

      return client.getMyChannels();
    }

    @Processor.Factory.Service(name = "getPlaylists")
    public List<YouTubeClient.Playlist> getPlaylists() {
      YouTubeClient client = getClientForToken();
      if (client == null) { return Collections.emptyList(); }

      return client.getMyPlaylists();
    }

    @Override
    public void upload() {
      final YouTubeClient client = getClientForToken();
      if (client == null) {
        throw new RuntimeException("Could not create YouTubeClient");
      } else {
        boolean hasLinkedChannel = client.getMyChannels().stream()
          .anyMatch(YouTubeClient.Channel::isLinked);
        if (!hasLinkedChannel) {
          throw new RuntimeException("User does not have any linked channels to publish to");
        }
      }

      // The client logs through the same logger as the publisher.
      client.setLogger(_logger);

      // Declared outside the try so that an interrupted wait can cancel the upload still in
      // flight.
      ListenableFuture<String> future = null;
      try {
        final MediaPackage mediaPackage = getInputMediaPackage();
        final MediaPackageOutputFinder finder = new MediaPackageOutputFinder(mediaPackage);

        // The Optional becomes a set of zero or one element, so the primary video is uploaded at
        // most once, under the media package title.
        for (MediaAsset video : Optional.fromJavaUtil(finder.getPrimaryVideo()).asSet()) {
          String message = "Uploading primary video: " + video.getFile().getName();
          getState().setMessage(message);

          final YouTubeClient.Uploader entryBuilder = client.newEntry()
            .source(video.getFile())
            .title(mediaPackage.getTitle())
            .tags(finder.getTags())
            .description(_config.getDescription())
            .privacy(_config.getPrivacy())
            .onProgressChanged(onProgress(video.getFile()))
            .onComplete(onFileUploaded(client.getUserId(), video, mediaPackage.getTitle()));

          future = entryBuilder.upload();
          // get blocks until the upload finishes, so files go up one at a time. A failure in any
          // of them stops the rest.
          _entryID = future.get();
          _logger.log(Level.INFO, "Published {0} to YouTube as entry id {1}", new Object[] { video.getFile(), _entryID });
        }

        // Each source video is titled with its own asset name; its entry id is only logged, while
        // _entryID keeps the primary id.
        for (MediaAsset video : finder.getSourceVideos().values()) {
          String message = "Uploading source video: " + video.getFile().getName();
          getState().setMessage(message);

          final YouTubeClient.Uploader entryBuilder = client.newEntry()
            .source(video.getFile())
            .title(video.getName())
            .tags(finder.getTags())
            .description(_config.getDescription())
            .privacy(_config.getPrivacy())
            .onProgressChanged(onProgress(video.getFile()))
            .onComplete(onFileUploaded(client.getUserId(), video, video.getName()));

          future = entryBuilder.upload();
          String sourceEntryID = future.get();
          _logger.log(Level.INFO, "Published {0} to YouTube as entry id {1}", new Object[] { video.getFile(), sourceEntryID });
        }

        getState().setMessage("Finishing upload");
      }
      catch (InterruptedException ex) {
        // Cancels the pending upload before reporting the cancellation to the caller.
        if (future != null) { future.cancel(true); }

        throw new PublishingCanceledException("Publishing was canceled.", ex);
      }
      // We don't need to wrap these exceptions
      catch (YouTubeException ex) { throw ex; }
      catch (Exception ex) {
        throw new YouTubeException(ex.getMessage(), ex);
      }
    }

    /**
     * The progress fraction is logged as a percentage, so 0.25 appears as 25.0%. The byte count
     * goes to updateProgress for this file.
     */
    private Callback<YouTubeClient.Uploader.Progress> onProgress(final File source) {
      return (YouTubeClient.Uploader.Progress progress, Object[] options) -> {
        _logger.log(Level.INFO, "Upload progress for {0} is {1}%", new Object[] {
          source,
          progress.progress() * 100.0
        });

        updateProgress(source, progress.numBytesUploaded());
      };
    }

    /**
     * Builds a RemoteAsset from the source asset with the watch URL, entry id, upload time and
     * user id. It then names the asset with the uploaded title and registers it as output under
     * the entry id.
     */
    private Callback<String> onFileUploaded(final String userId, final Asset source, final String uploadedTitle) {
      return (String entryID, Object[] options) -> {
        final String url = YoutubePlugin.BASE_URL + entryID;
        _logger.log(Level.INFO, "{0} uploaded to {1}", new Object[] {
          source.getFile().getName(),
          entryID
        });

        RemoteAsset asset = new RemoteAsset(source)
          .setRemoteType(YoutubePlugin.REMOTE_ASSET_TYPE)
          .setMimeType("video/*")
          .setPublicURL(url)
          .setEntryID(entryID)
          .setCreationDate(new Date())
          .setUserId(userId);

        asset.setName(uploadedTitle);
        registerOutput(entryID, asset);
      };
    }

    /**
     * Builds a new client on every call. Callers rely on make having given the config a non-null
     * OAuth token.
     */
    private YouTubeClient getClientForToken() {
      final Token token = new Token(_config.getOAuthToken().getToken(), _config.getOAuthToken().getSecret());
      final RemoteCredentialsServiceClient portalClient =
        RemoteCredentialsServiceClient.forToken(_config.getOAuthToken()).orNull();
      // Go through the remote credentials service when one is available for the token
      final ServiceBuilder builder = (portalClient != null) ? new RemoteServiceBuilder(portalClient) : new ServiceBuilder();

      // The logger is attached to the remote credentials client only when both exist.
      if (portalClient != null && _logger != null) { portalClient.setLogger(_logger); }
      // At FINEST level the OAuth service's debug output is sent into the logger.
      if (_logger != null && _logger.isLoggable(Level.FINEST)) {
        builder.debugStream(new LogOutputStream(_logger, Level.FINEST));
      }

      return new YouTubeClient(
        builder.provider(GoogleApi20.class).build(),
        token
      );
    }
  }
  
  /**
   * Plain holder filled by make. Its type is always INTEGRATION, and setType ignores its argument.
   */
  public static class YoutubeConfig {
    private String _pluginID;

    private String _description;
    private String _category;
    private YouTubeClient.Privacy _privacy;
    private OAuthToken _token;

    public String getPluginID() { return _pluginID; }
    public void setPluginID(String id) { _pluginID = id; }

    public Processor.TYPE getType() { return Processor.TYPE.INTEGRATION; }
    public void setType(Processor.TYPE type) {}

    public String getDescription() { return _description; }
    public void setDescription(String desc) { _description = desc; }

    public String getCategory() { return _category; }
    public void setCategory(String cat) { _category = cat; }

    public YouTubeClient.Privacy getPrivacy() { return _privacy; }
    public void setPrivacy(YouTubeClient.Privacy priv) { _privacy = priv; }

    public OAuthToken getOAuthToken() { return _token; }
    public void setOAuthToken(OAuthToken token) {
      _token = token;
    }
  }

  /**
   * Unchecked, so upload can rethrow it unwrapped and callers need not declare it.
   */
  public static class YouTubeException extends RuntimeException {
    public YouTubeException() {}
    public YouTubeException(String reason) { super(reason); }
    public YouTubeException(Throwable cause) { super(cause); }
    public YouTubeException(String reason, Throwable cause) { super(reason, cause); }
  }
}
