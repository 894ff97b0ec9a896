/*
 * Plays one mock device's source as a stream of video frames sent to "OUTPUT". onRegister chooses
 * a runner by source kind: a video file gets a free-running file reader that reopens at each end
 * until stopped, and an image file gets a repeating runner that resends one picture each cycle.
 * Start and stop events start and shut down the runner, while pause and resume only switch the
 * state that both listeners check before sending. Each frame goes out as a ref-counted packet, and
 * sends are paced to the device frame rate.
 */
package com.obmevan.plugins.capture.video;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.cattura_media_commons.properties.ImageExtension;
import com.obmevan.cattura_media_commons.vos.image.ImageUtilities;
import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.cattura_xuggler_commons.vos.implementations.FileReader;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.io.LoggingUtils;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.FPS;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MockVideoDeviceCaptureProcessor implements Processor<Void, Void>
{
  /**
   * A new processor starts in state NEW with status SUCCEEDED; the event handlers below change the
   * state.
   */
  private final Processor.STATE  _state  = new Processor.STATE(STATE.TYPE.NEW);
  private final Processor.STATUS _status = new Processor.STATUS(STATUS.TYPE.SUCCEEDED);

  private final MockVideoDeviceVO _device;
  /**
   * The pacing interval comes from the device fps given at construction.
   */
  private final FPS.VO.Sleeper _fpsSleeper;

  @Inject.WorkingDirectory private File _workingDir;
  @Inject.Logger private Logger _logger;
  @Inject.Clock private Clock.Pausable _clock;
  @Inject.Dispatcher private Dispatcher _dispatcher;
  @Inject.ExceptionHandler private Thread.UncaughtExceptionHandler _handler;
  @Inject.ParentProcessors private List<Processor> _parents;
  @Inject.ThreadFactory private ThreadFactory _threadFactory;
  @Inject.Output private ProcessorOutput _processorOutput;

  /**
   * Stays the default Option when the source is missing or is neither video nor image, so start
   * and stop act on it instead.
   */
  private Runner _runner = Runner.Option;

  public MockVideoDeviceCaptureProcessor(final MockVideoDeviceVO device)
  {
    _device = device;
    _fpsSleeper = new FPS.VO.Sleeper(_device.getFps());
  }

  @Override
  public String getPluginID() { return MockVideoDeviceCapturePlugin.NAME; }

  @Override
  public TYPE getType() { return MockVideoDeviceCapturePlugin.TYPE; }

  @Override
  public STATE getState() { return _state; }

  @Override
  public STATUS getStatus() { return _status; }

  /**
   * Ten minutes, 600000 ms.
   */
  @Override
  public long getFinishTimeout() { return Time.VO.Duration.of(10, TimeUnit.MINUTES).toMillis(); }

  /**
   * Every error is logged and stops the processor.
   */
  @Override
  public ERROR_ACTION onError(Throwable error)
  {
    LoggingUtils.printStackTrace(LOGGER, error);
    return ERROR_ACTION.STOP;
  }

  /**
   * Describes the output stream from the device's fps, size and ID; any type other than
   * VIDEO_FRAME gets null, and serialization errors are rethrown unchecked.
   */
  @Override
  public final StringMimeType getOutput(final Element.TYPE type)
  {
    try
    {
      if (type != Element.TYPE.VIDEO_FRAME) { return null; }

      return new VideoFrame().setFPS(_device.getFps())
                                                                 .setWidth((int)_device.getSize().getWidth())
                                                                 .setHeight((int)_device.getSize().getHeight())
                                                                 .setSourceID(_device.getId()).to("");
    }
    catch (Exception ex) { throw new RuntimeException(ex); }
  }

  @Override
  public final void onRegister(final File workingDir, final Clock systemClock, final Collection<Processor> parents)
  {
    // The argument replaces the injected working directory; StaticFrameListener writes its
    // converted image there.
    _workingDir = workingDir;

    final File src = _device.getSource();

    if (src == null)
    {
      _logger.log(Level.INFO, "Mock Video Device Capture Link has an invalid video source! No frames will be sent.");
      return;
    }

    _logger.log(Level.INFO, "Mock Video Device Capture Link initialized with {0}", _device);

    // Video is checked before image, matching the plugin's thumbnail logic.
    if (MockVideoDeviceCapturePlugin.isVideoFile(src))
      _runner = mkFileReader();

    else if (MockVideoDeviceCapturePlugin.isImageFile(src))
    {
      _runner = new Runner.Atomic("MockVDevice", false);
      _runner.register(new StaticFrameListener());

    }
  }

  @Override
  @Subscribe(event = "start")
  public final void onStart(final Event event)
  {
    _runner.requestStartup();
    _state.setType(STATE.TYPE.RUNNING);
  }

  @Override
  @Subscribe(event = "stop")
  public final void onStop(final Event event)
  {
    // TERMINATED is set before the runner is shut down, so a reader that ends afterwards sees it
    // in onComplete and does not reopen the file.
    _state.setType(STATE.TYPE.TERMINATED);
    _status.setType(STATUS.TYPE.SUCCEEDED);
    _runner.requestShutdown();
  }

  @Override
  @Subscribe(event = "pause")
  public final void onPause(final Event event) { _state.setType(STATE.TYPE.PAUSED); }

  @Override
  @Subscribe(event = "resume")
  public final void onResume(final Event event) { _state.setType(STATE.TYPE.RUNNING); }

  /**
   * FREEWHEEL mode on the injected clock; each call opens a fresh reader on the source.
   */
  private Runner mkFileReader()
  {
    return FileReader.open(_device.getSource(), FileReader.MODE.FREEWHEEL, _clock, new FileReaderListener());
  }

  private class StaticFrameListener implements Runner.Listener
  {
    /**
     * Loaded on first use and then reused. The source is converted to PNG in the working directory
     * as "<name>.png", so logo.jpg becomes logo.jpg.png, then loaded as YUV420P.
     */
    private Supplier<IVideoPicture> _picture = Suppliers.memoize(new Supplier<IVideoPicture>()
    {
      @Override
      public IVideoPicture get()
      {
        final File copy = new File(_workingDir.getAbsolutePath() + File.separator + _device.getSource().getName() + "." + ImageExtension.png);

        ImageUtilities.convertToStandardCatturaImageType(_device.getSource().getAbsolutePath(), copy.getAbsolutePath(), "0xffffff");

        return XugglerImageUtilities.load(copy.getAbsolutePath(), IPixelFormat.Type.YUV420P).orNull();
      }
    });

    @Override
    public void onStart() { }

    @Override
    public void onCycle()
    {
      // Nothing is sent unless running, as on the video path; the pace is kept.
      if (_state.getType() != Processor.STATE.TYPE.RUNNING) { Time.sleep(_fpsSleeper.getFPSRatioInMilliseconds()); return; }

      // The clock's elapsed time becomes the timestamp, and pts is in microseconds, so 2,500,000
      // ns gives pts 2500.
      final long ptsInNs = _clock.getElapsed(TimeUnit.NANOSECONDS);
      final long ptsInUs = ptsInNs / 1000;

      // Each packet gets its own reference to the cached picture, and its pts is set on that
      // reference.
      final IVideoPicture frame = _picture.get().copyReference();

      frame.setPts(ptsInUs);
      Packets packet = new Packets.Immutable(frame, ptsInNs, ImmutableSet.of(_device.getId())).clone(false);
      final RefCounted refCountedPacket = Packets.ImmutableRefCounted.create(packet);

      _dispatcher.send("OUTPUT", refCountedPacket);
      // Drops the reference taken at create once the dispatcher has returned.
      refCountedPacket.decrement();

      /* Pace output to the device frame rate. */
      Time.sleep(_fpsSleeper.getFPSRatioInMilliseconds());
    }

    @Override
    public void onHalt() { }

    @Override
    public void onResume() { }

    @Override
    public void onShutdown() { _picture.get().delete(); }
  }

  private final class FileReaderListener extends FileReader.Listener.Adapter
  {
    /**
     * Frames that arrive while not RUNNING, such as when paused, are dropped.
     */
    @Override
    public void onVideoPicture(final IVideoPicture picture, final long timestampInNs, final float progress)
    {
      /*
       ***********************************************************************************
       * Do not copy the video picture. Just set the pts and dispatch a reference to it.  *
       ***********************************************************************************
       */

      if (_state.getType() != STATE.TYPE.RUNNING) { return; }

      final IVideoPicture frame = picture.copyReference();

      // Nanoseconds to microseconds, as in the image path.
      frame.setPts(timestampInNs/1000);

      final Packets packet = new Packets.Immutable(frame, timestampInNs, ImmutableSet.of(_device.getId()));
      final RefCounted refCounted = Packets.ImmutableRefCounted.create(packet);

      _dispatcher.send("OUTPUT", refCounted);
      // Drops the reference taken at create once the dispatcher has returned.
      refCounted.decrement();

      /* Pace output to the device frame rate. */
      Time.sleep(_fpsSleeper.getFPSRatioInMilliseconds());
    }

    /**
     * Loops the video by opening a fresh reader on the same file whenever playback ends, unless
     * the processor has already been stopped.
     */
    @Override
    public void onComplete()
    {
      if (_state.isAtLevel(STATE.TYPE.TERMINATED)) return;

      _runner = mkFileReader();
      _runner.requestStartup();
      // A stop that came meanwhile shut down the old reader, so the new one is shut down here.
      if (_state.isAtLevel(STATE.TYPE.TERMINATED)) _runner.requestShutdown();
    }

    @Override
    public void onFailure(final Throwable throwable, final String reason, final boolean willContinueReading)
    {
      // Every reader failure goes to the injected exception handler on the current thread.
      _handler.uncaughtException(Thread.currentThread(), throwable);
    }
  }
}
