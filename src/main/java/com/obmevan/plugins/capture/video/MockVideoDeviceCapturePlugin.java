/*
 * Builds mock video capture devices from the injected configuration, offers them as selectable
 * options and creates a capture processor for the device a configuration picks. The device list is
 * built on first use and then cached. Building it resolves each device's source file and, for
 * valid devices, grabs and saves a PNG thumbnail through ThumbnailCapturer. getOptions serializes
 * each device as a Group holding a VideoFrame, an optional thumbnail Asset and Metadata. make
 * reads such a group back through verify and matches the frame's source ID against the cached
 * devices.
 */
package com.obmevan.plugins.capture.video;

import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.cattura_media_commons.properties.ImageExtension;
import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.cattura_xuggler_commons.vos.implementations.FileReader;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Dimension;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.io.FileNameUtil;
import jodd.util.MimeTypes;

import lombok.SneakyThrows;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

@PluginImplementation
public class MockVideoDeviceCapturePlugin extends Processor.Factory.Default
{
  /**
   * Serves as the plugin ID, the logger name and the DRIVER value written into each device's
   * metadata.
   */
  public static final String NAME = MockVideoDeviceCapturePlugin.class.getName();
  public static final Logger LOGGER = Logger.getLogger(NAME);

  /**
   * Shared with the processor, whose getType returns this same value.
   */
  static final Processor.TYPE TYPE = Processor.TYPE.READ;

  private final Element.Serializer _serializer = new Element.Serializer.Default();

  /**
   * Keys for the serialized options and device metadata; DEVICE names the entry that holds the
   * device list in getOptions and the chosen device group in verify and make.
   */
  private interface RESERVED_KEYS
  {
    String DEVICE_PATH   = "Device Path";
    String FRIENDLY_NAME = "Friendly Name";
    String DRIVER        = "Driver"; 
    String USB_PORT      = "USB Port";

    String DEVICE = "device";
    String PATH   = "path";

    String FILENAME = "filename";
    String OUTPUT   = "output";

    String VIDEO_CODEC = "video_codec";

    String EXTENSION = "extension";

    String NO_SIGNAL_PATH  = "no_signal_path";
    String NO_SIGNAL_COLOR = "no_signal_color";

    String VALID = "valid";
    String ERROR = "error";
  }

  public MockVideoDeviceCapturePlugin()
  {
    super(NAME, TYPE);
  }

  @Init
  public boolean init()
  {
    return true;
  }

  /**
   * Must be injected before the first call to _devices.get(), because the memoized device list
   * keeps whatever it built from the map at that moment; with the empty default the list stays
   * empty.
   */
  @Processor.Factory.Inject.Configuration
  private Map<String, Object> _config = Collections.EMPTY_MAP;

  /**
   * Memoized, so the list is built at most once. Each top-level config key becomes one device. For
   * example, key "cam1" with source "clip.mp4" gets ID "v:cam1", fps 30, label "cam1" and valid
   * true unless the config sets them, and its file resolves to clip.mp4 in the loaded-from
   * directory.
   */
  private Supplier<List<MockVideoDeviceVO>> _devices = Suppliers.memoize(new Supplier<List<MockVideoDeviceVO>>()
  {
    @Override
    public List<MockVideoDeviceVO> get()
    {
      final List<MockVideoDeviceVO> devices = Lists.newArrayList();

      final DataStructure navigator = DataStructure.create(_config);

      /* This object contains a map of device info keyed by the device label. */
      for (String key : navigator.keys())
      {
        final DataStructure child = navigator.get(key);
        final MockVideoDeviceVO device = new MockVideoDeviceVO();

        device.setId("v:" + key);
        device.setFps(child.get("fps").or(30).toInt().getVal());
        device.setLabel(child.get("label").or(key).toString());
        device.setValid(child.get("valid").or(true).toBoolean().getVal());

        String sourceFilePath = child.get("source").toString();
        File sourceFile = new File(sourceFilePath);
        // A relative source is read against the directory the plugin was loaded from; an absolute
        // one is kept as is.
        if (!sourceFile.isAbsolute()) { sourceFile = new File(getLoadedFromDir().get(), sourceFilePath); }

        device.setSource(sourceFile);

        // Unlike fps, label and valid, width and height have no fallback.
        device.setSize(new Dimension(child.get("width").toInt().getVal(), child.get("height").toInt().getVal()));

        // Only devices configured as valid are probed; one whose thumbnail cannot be grabbed is
        // marked invalid, and its pixel format and thumbnail stay unset.
        if (device.isValid())
        {
          final ThumbnailCapturer capturer = new ThumbnailCapturer(device.getSource());
          if (capturer.getThumbnail().isPresent())
          {
            // This second getThumbnail call returns the result already held in the capturer's
            // future without capturing again.
            device.setPixelFormat(capturer.getThumbnail().get().getPixelType().name());
            device.setThumbnail(capturer.saveToFile().orNull());
        }
          else
            device.setValid(false);
        }

        devices.add(device);
      }

      // The cached list is returned as an immutable copy, so callers of _devices.get() cannot
      // change it.
      return ImmutableList.copyOf(devices);
    }
  });

  /**
   * Accepts a config that parses and has a "device" Group with Metadata plus at least one of
   * VideoFrame or AudioFormat; because && binds tighter than ||, a group with AudioFormat and
   * Metadata but no VideoFrame passes.
   */
  @Override
  public boolean verify(final StringMimeType config)
  {
    if (config != null && config.isValid())
    {
      ElementMap elementMap = _serializer.mapFromString(config).or(ElementMap.EMPTY);

      Group         device      = elementMap.getElement(RESERVED_KEYS.DEVICE, Group.class).orNull();
      if (device == null) { return false; }

      VideoFrame    videoFrame  = device.getElementOfType(VideoFrame.class).orNull();
      AudioFormat   audioFormat = device.getElementOfType(AudioFormat.class).orNull();
      Metadata      metadata    = device.getElementOfType(Metadata.class).orNull();

      return !(audioFormat == null && videoFrame == null || metadata == null);
    }

    return false;
  }

  @Override
  public final Processor make(final StringMimeType config, final String... args)
  {
    // verify() succeeded, so the device group and its metadata are present; a group that carries
    // an AudioFormat but no VideoFrame is refused below.
    if (!verify(config)) { return Processor.Factory.Option.INVALID.make(config); }

    // verify has already checked the device group and its Metadata, so the get() calls below find
    // them.
    ElementMap elementMap     = _serializer.mapFromString(config).or(new ElementMap());
    Group      deviceInfo     = elementMap.getElement(RESERVED_KEYS.DEVICE, Group.class).get();
    Metadata   deviceMetadata = deviceInfo.getElementOfType(Metadata.class).get();
    VideoFrame videoFrame     = deviceInfo.getElementOfType(VideoFrame.class).orNull();
    if (videoFrame == null) { return Processor.Factory.Option.INVALID.make(config); }

    // The source ID may come with or without the "v:" prefix, so either "cam1" or "v:cam1" selects
    // device "v:cam1".
    for (MockVideoDeviceVO device : _devices.get())
    {
      if (device.getId().equals(videoFrame.getSourceID()) ||
          device.getId().equals("v:" + videoFrame.getSourceID())) { return new MockVideoDeviceCaptureProcessor(device); }
    }

    // With no matching device the processor still gets a device, one carrying only the requested
    // ID.
    return new MockVideoDeviceCaptureProcessor(new MockVideoDeviceVO().setId(videoFrame.getSourceID()));
  }

  /**
   * The first call here or in make builds the device list, which blocks on thumbnail capture for
   * each valid source. Every device, valid or not, is offered in a single-selection "Devices" list
   * under the "device" key.
   */
  @Override
  public ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs)
  {
    ElementList deviceList = new ElementList("Devices", ElementList.MODE.SINGLE);

    final List<MockVideoDeviceVO> devices = _devices.get();

    LOGGER.info("Mock devices are: " + devices);

    for (MockVideoDeviceVO device : devices) { deviceList.add(getOptionsFromDevice(device)); }

    ElementMap options = new ElementMap();
    options.put(RESERVED_KEYS.DEVICE, deviceList);

    return Futures.immediateFuture(_serializer.mapToString(options).get());
  }

  /**
   * The plugin reads from files and takes no input elements.
   */
  @Override
  public List<Element.TYPE> getInputInterests() { return Collections.EMPTY_LIST; }

  @Override
  public List<Element.TYPE> getOutputInterests() { return ImmutableList.of(Element.TYPE.VIDEO_FRAME); }

  @Shutdown
  public final void onShutdown() { }

  /**
   * Metadata records the device ID as its path and its valid flag, so invalid devices are still
   * offered but marked. Pixel format and FPS are set on the frame after it goes into the group,
   * which still holds that same frame object.
   */
  private Element getOptionsFromDevice(MockVideoDeviceVO device)
  {
    final boolean isValid = device.isValid();

    VideoFrame frame = new VideoFrame().setSize((int)device.getSize().getWidth(),
                                                          (int)device.getSize().getHeight())
                                                 .setSourceID(device.getId());
    Group deviceGroup = Group.of(frame);

    // A thumbnail asset is attached only when one was saved to file.
    if (device.getThumbnail() != null)
    {
      Asset thumbnail = new Asset().setFileAlias("thumbnail for device " + device.getLabel())
                                               .update("image/png", device.getThumbnail());
      deviceGroup.add(thumbnail);
  }

    frame.setPixelFormat(device.getPixelFormat());
    frame.setFPS(device.getFps());

    Metadata metadata = new Metadata().put(RESERVED_KEYS.DEVICE_PATH, device.getId())
                                                .put(RESERVED_KEYS.DRIVER, NAME)
                                                .put(RESERVED_KEYS.VALID, isValid)
                                                .put(RESERVED_KEYS.FRIENDLY_NAME, device.getLabel());
    deviceGroup.add(metadata);

    return deviceGroup;
    }

    /**
     * Decides from the file extension alone, by whether its MIME type contains "image"; the file
     * contents are not read.
     */
    public static boolean isImageFile(final File file)
    {
    final String mimeType = MimeTypes.getMimeType(FileNameUtil.getExtension(file.getName()));

    return mimeType.contains("image");
    }

  /**
   * A file counts as video if its extension's MIME type contains "video" or the extension is one
   * of the six listed, compared in lower case, so "CLIP.MOV" matches through "mov".
   */
  public static boolean isVideoFile(final File file)
  {
    final List<String> videoExtensions = Arrays.asList("mp4", "mov", "mpg", "ogv", "avi", "wmv");
    final String extension = FileNameUtil.getExtension(file.getName());
    final String mimeType = MimeTypes.getMimeType(extension);

    return mimeType.contains("video") || videoExtensions.contains(extension.toLowerCase());
  }

  /**
   * Inner class, because saveToFile uses the plugin's temp directory. Each instance holds one
   * future, so at most one capture runs and later getThumbnail calls reuse its result.
   */
  public class ThumbnailCapturer
  {
    private File _source;
    private SettableFuture<IVideoPicture> _thumbnail = SettableFuture.create();

    /**
     *
     * @param source a valid file to capture a thumbnail from
     */
    public ThumbnailCapturer(final File source)
    {
      _source = source;
    }

    /**
     *
     * @return a {@link Optional} containing the thumbnail if found
     */
    public Optional<IVideoPicture> getThumbnail()
    {
      /* Source file does not exist. */
      if (!_source.exists()) return Optional.absent();

      // The done check lets repeated calls skip a second capture.
      try
      {
        /* If the thumbnail has already been grabbed, just return it. */
        if (_thumbnail.isDone())
          return Optional.fromNullable(_thumbnail.get());

        // Image files and files of neither kind set the future right away; for video it is set
        // later by the countdown, and the following get() blocks until then.
        captureThumbnail();

        /* Obtain the result of the capture thumbnail future. */
        return Optional.fromNullable(_thumbnail.get());
      }
      catch (Exception ex)
      {
        // Any failure, including one from the blocking get(), is logged at INFO and reported as no
        // thumbnail.
        LOGGER.log(Level.INFO, "Failed to obtain thumbnail at [{0}]: {1}", new Object[]{_source, ex.getLocalizedMessage()});
        LOGGER.log(Level.INFO, "", ex);
      }

      return Optional.absent();
    }

    /**
     * For a file that is neither video nor image the future is set to null: no thumbnail.
     */
    private void captureThumbnail()
    {
      // Video is tried before image, so a name matching both is read as video; a name matching
      // neither gives no thumbnail.
      if (isVideoFile(_source))
        captureVideoThumbnail();

      else if (isImageFile(_source))
        _thumbnail.set(XugglerImageUtilities.load(_source, IPixelFormat.Type.YUV420P).orNull());

      else
        _thumbnail.set(null);
    }

    /**
     * Plays the source and keeps only the newest decoded picture; when the countdown of 1000
     * fires, that picture becomes the thumbnail, or null if nothing was decoded yet.
     */
    private void captureVideoThumbnail()
    {
      final AtomicReference<IVideoPicture> picture = new AtomicReference<>();

      final Runner runner = FileReader.open(_source, FileReader.MODE.PLAYBACK, new Clock.Pausable(), new FileReader.Listener()
      {
        @Override public void onOpen(final long duration, final TimeUnit unit) { }

        @Override
        public void onVideoPicture(final IVideoPicture videoPicture, final long elapsedTime, final float progress)
        {
          // The first frame is copied into a new picture; later frames are copied into that same
          // picture, so it always holds the latest frame.
          if (picture.get() == null) picture.set(MediaDataUtils.VideoPicture.copy(videoPicture));
          else picture.get().copy(videoPicture);
        }

        @Override public void onAudioSamples(final IAudioSamples samples, final long elapsedTime, final float progress) { }
        // Read failures are only logged; the countdown still completes the future.
        @Override public void onFailure(final Throwable throwable, final String reason, final boolean willContinueReading)
        {
          LOGGER.log(Level.SEVERE, reason, throwable);
        }
        @Override public void onComplete() { }
      });

      /* Start the runner to start reading the source file. */
      runner.requestStartup();

      /* Take the latest picture read once the countdown expires. */
      Time.VO.Timeout.countdown(1000, new Time.VO.Timeout.Listener()
      {
        @Override
        public void onTimeout() {

          if (picture.get() != null)
            _thumbnail.set(picture.get());

          else
          {
            LOGGER.log(Level.INFO, "MockVideoDeviceCapturePlugin failed to get thumbnail for source: {0}", _source.getName());
            _thumbnail.set(null);
          }

          // The reader is shut down only after the future is set, so the waiting get() is released
          // first.
          runner.requestShutdown();
        }
      });
    }

    @SneakyThrows
    private Optional<File> saveToFile()
    {
      final IVideoPicture thumbnail = _thumbnail.get();

      if (thumbnail == null) return Optional.absent();

      // The name comes from the source's base name, so source "clip.mp4" is saved as
      // thumbnail_clip.png in the temp directory.
      final File file = new File(getLoadedFromTempDir().get().getAbsolutePath() + File.separator +
                                 "thumbnail_" + FileNameUtil.getBaseName(_source.getName()) + "."
                                 + ImageExtension.png.toString());

      // The save call takes the directory, base name and extension as separate arguments, so the
      // target file is split back into those parts.
      XugglerImageUtilities.save(thumbnail, file.getParent(),  FileNameUtil.getBaseName(file.getName()),  FileNameUtil.getExtension(file.getName()));
      return Optional.of(file);
    }
  }
}
