package com.obmevan.plugins.capture.blackmagic;

import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative;
import com.obmevan.share.media.commons.DelayedStartupCorrector;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.SettableFuture;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IVideoPicture;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processor that forwards the video pictures of a Blackmagic {@link Reader}
 * as "OUTPUT" packets.
 */
public class BlackMagicVideoCaptureLink implements Reader.VideoListener, Processor<Void, Packets>
{
  public static final String NAME = BlackMagicVideoCaptureLink.class.getSimpleName();
  /**
   * Maximum latency between onSetup is received and when the input should be assumed
   * to have started regardless of whether or not it actually started
   */
  private static final Time.VO.Duration SETUP_TIMEOUT = Time.VO.Duration.of(5L, TimeUnit.SECONDS);
  
  @Inject.Logger private Logger _logger = Logger.getLogger(NAME);
  @Inject.ExceptionHandler private java.lang.Thread.UncaughtExceptionHandler _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
  @Inject.ThreadFactory private java.util.concurrent.ThreadFactory _threadFactory = Executors.defaultThreadFactory();
  
  // State controls
  @Inject.WorkingDirectory private File _workingDir;
  @Inject.Clock private com.obmevan.share.utils.time.Clock.Pausable _clock;
  @Inject.Dispatcher private Dispatcher _dispatcher;
  @Inject.ExceptionHandler private Thread.UncaughtExceptionHandler _handler;
  @Processor.Inject.ParentProcessors private List<Processor> _parents;
  private final Processor.Default<Packets, IPacket> _processorDelegate = new Processor.Default<Packets, IPacket>(BlackMagicVideoCapturePlugin.NAME, Processor.TYPE.READ);
  
  private List<String> _outputTags = Lists.newArrayList();
  private final String _pluginID;
  private final BmdNative.EDisplayMode _displayMode;
  private final String _inputID;
  private final Set<String> _inputIDs;
  final private Reader _reader;
  private long _prevSysNs = -1;
  
  // Video specific members
  private SettableFuture<Processor> _isSetupComplete;
  private final DelayedStartupCorrector.FstToZero _fstToZeroTsCorrector = new DelayedStartupCorrector.FstToZero();
  private volatile long _sessionStartNs;
  private volatile long _pausedAtNs = -1;
  private volatile long _pausedEndNs = -1;
  private volatile long _pausedDurNs = 0;
  
  public BlackMagicVideoCaptureLink(String pluginID, String inputID, BmdNative.EDisplayMode displayMode, Reader reader)
  {
    _pluginID = pluginID;
    _inputID = inputID;
    _reader = reader;
    _displayMode = displayMode;
    _inputIDs = Sets.newHashSet(inputID);
  }
  
  @Override final public String getPluginID()
  {
    return _pluginID;
  }

  @Override final public TYPE getType()
  {
    return _processorDelegate.getType();
  }

  @Override final public STATE getState()
  {
    return _processorDelegate.getState();
  }

  @Override public STATUS getStatus()
  {
    return _processorDelegate.getStatus();
  }

  @Override public long getFinishTimeout()
  {
    return _processorDelegate.getFinishTimeout();
  }

  @Override final public StringMimeType getOutput(final Element.TYPE type)
  {
    try
    {
      if(type == Element.TYPE.VIDEO_FRAME)
      {
        VideoFrame frame = new VideoFrame();
        frame.setWidth(_displayMode.getWidth());
        frame.setHeight(_displayMode.getHeight());
        frame.setSourceID(_inputID);
        return frame.to("");
      }
    }
    catch(Exception ex)
    {
      throw new java.lang.RuntimeException("Could not getOutput for "+getClass()+": "+ex.getLocalizedMessage(), ex);
    }
    return StringMimeType.Option.INVALID;
  }
  @Override public void setOutputTags(List<String> mimes)
  {
    _outputTags = ImmutableList.copyOf(mimes);
  }
  @Override public List<String> getOutputTags()
  {
    return _outputTags;
  }

  @Override public void onVPic(final PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata data)
  {
    // <editor-fold defaultstate="collapsed" desc="Skip any video data if not ready to process it">
    final Processor.STATE.TYPE stateType = _processorDelegate.getState().getType();
    // Pictures only signal that video has started during STARTING; they are not sent, and only the
    // first one completes the future.
    if(stateType == Processor.STATE.TYPE.STARTING)
    {
      if(!_isSetupComplete.isDone())
        _isSetupComplete.set(this);
      return;
    }
    // Drop any packets that came in during paused and not resumed
    if(_pausedAtNs != -1)
    {
      if(_pausedEndNs != -1)
      {
        // Pictures captured before resume are dropped even when they arrive after it, since their
        // system time lies inside the pause.
        if(data.sysNs < _pausedEndNs)
          return;
        // Adds the length of the finished pause.
        _pausedDurNs += _pausedEndNs - _pausedAtNs;
        _pausedAtNs = _pausedEndNs = -1;
      }
      else if(data.sysNs > _pausedAtNs)
        return;
    }
    // Checked after the pause bookkeeping so that a resume is folded into _pausedDurNs even if the
    // state has not yet turned to RUNNING.
    if(stateType != Processor.STATE.TYPE.RUNNING)
      return;
    // </editor-fold>
    if(data.sysNs < _sessionStartNs)
      return;
    if(_logger.isLoggable(Level.FINE))
    {
      // Logs at most when 50 ms or more have passed since the last picture, so that gaps in
      // delivery become visible without logging every frame.
      final double minLoggedGapSec = 0.05;// Throttle update
      final long sincePrevNs = _prevSysNs == -1 ? 0 : data.sysNs - _prevSysNs;
      final double sysSec = (double)data.sysNs * 1e-9;
      final double sincePrevSec = (double)sincePrevNs * 1e-9;
      _prevSysNs = data.sysNs;
      if(sincePrevSec >= minLoggedGapSec)
        _logger.log(Level.FINE, "BM.VCapLink.onVPic:: sys:{0} [sec], since prev:{1} [sec]", new Object[]{sysSec, sincePrevSec});
    }
    // The first picture after start becomes time zero; onStart resets the corrector so that each
    // session begins at zero again.
    long ptsNs = _fstToZeroTsCorrector.timestampNs(data.sysNs - _sessionStartNs);
    // Offset by the amount of time spent paused
    ptsNs -= _pausedDurNs;
    // Guard against negative timestamps
    ptsNs = ptsNs < 0 ? 0 : ptsNs;
    // Xuggler pictures take microseconds, so for example 33366666 ns becomes 33366 us.
    long ptsInUs = ptsNs / 1000;
    final IVideoPicture vPic = XugglerImageUtilities.getIVideoPictureFromVideoData(data);
    // Have to do this in order to set the timestamp on the image
    vPic.setComplete(vPic.isComplete(), vPic.getPixelType(), vPic.getWidth(), vPic.getHeight(), ptsInUs);
    if(_logger.isLoggable(Level.FINEST))
      _logger.log(Level.FINEST,  "[{0} Ns] Transmitting VIDEO_PICTURE for {1}: {2}", new Object[]{ptsNs, this._inputID, vPic});
    /*
     * Send an OUTPUT event and decrement immediately so this reference is
     * released.
     */
    final Packets pkt = new Packets.Immutable(vPic, ptsNs, _inputIDs);
    final RefCounted refCounted = Packets.ImmutableRefCounted.create(pkt);
    _dispatcher.send("OUTPUT", refCounted);
    // Releases this link's reference once send returns; receivers that keep the packet must have
    // taken their own reference.
    refCounted.decrement();
  }
  
  /**
   * Listens for the "setup" event, sets the state to {@link STATE#STARTING},
   * starts the reader and completes the setup future on the first picture
   * or after {@link #SETUP_TIMEOUT}.
   */
  @Processor.Subscribe(event = "setup", type = SettableFuture.class)
  public void onSetup(final Event<SettableFuture> ev)
  {
    _isSetupComplete = ev.getBody();
    _processorDelegate.setState(STATE.TYPE.STARTING);
    if(_reader != null)
    {
      // Registered before start so that the first picture reaches onVPic and can complete setup.
      _reader.registerVListener(this);
      _reader.start();
      /* 
       * Complete the setup anyway if no picture arrives within SETUP_TIMEOUT
       */
      Time.VO.Timeout.countdown((int)SETUP_TIMEOUT.toMillis(), new Time.VO.Timeout.Listener()
      {
        @Override public void onTimeout()
        {
          if(!_isSetupComplete.isDone())
          {
            _logger.log(Level.INFO, "Could not set up in {0}; starting anyway.", SETUP_TIMEOUT);
            _isSetupComplete.set(BlackMagicVideoCaptureLink.this);
          }
        }
      });
    }
    else
    {
      // With no reader no picture will arrive, so setup is completed at once.
      _logger.log(Level.INFO, "Reader is null so just marking setup now.", SETUP_TIMEOUT);
      _isSetupComplete.set(this);
    }
  }
  
  @Processor.Subscribe(event = "start")
  public void onStart(final Event ev)
  {
    // Pictures are timed relative to the shared clock's first timestamp, so audio and video start
    // from the same point.
    _sessionStartNs = _clock.firstTsSystemNs();
    _fstToZeroTsCorrector.invalidate();
    // Resetting this makes the first picture of the new session log a zero interval instead of the
    // gap since the previous session.
    _prevSysNs = -1;
    // Pauses of an earlier session do not carry over into this one.
    _pausedAtNs = _pausedEndNs = -1;
    _pausedDurNs = 0;
    _processorDelegate.setState(STATE.TYPE.RUNNING);
  }
  
  /**
   * Listens for the "pause" event and sets the state to
   * {@link STATE#PAUSED}
   */
  @Processor.Subscribe(event = "pause")
  public void onPause(final Event ev)
  {
    _processorDelegate.setState(STATE.TYPE.PAUSED);
    // System.nanoTime is used here because pictures are compared by their sysNs, which is assumed
    // to come from the same clock.
    _pausedAtNs = System.nanoTime();
  }
  
  /**
   * Listens for the "resume" event and sets the state to
   * {@link STATE#RUNNING}
   */
  @Processor.Subscribe(event = "resume")
  public void onResume(final Event ev)
  {
    // Only the end of the pause is noted here; onVPic adds the pause length when the next picture
    // arrives, so repeated resumes without a picture keep only the last end.
    _pausedEndNs = System.nanoTime();
    _processorDelegate.setState(STATE.TYPE.RUNNING);
  }
  
  /**
   * Listens for the "stop" event, sets the state to
   * {@link STATE#STOPPING}, stops the reader, and then sets the state to
   * {@link STATE#TERMINATED}
   */
  @Processor.Subscribe(event = "stop")
  public void onStop(final Event ev)
  {
    _processorDelegate.setState(STATE.TYPE.STOPPING);
    if(_logger.isLoggable(Level.FINE))
      _logger.log(Level.INFO, "BlackMagicVideoCaptureLink {0} was running for {1} us ({2} sec)", new Object[]{_inputID, _clock.getElapsed(TimeUnit.NANOSECONDS), _clock.getElapsed(TimeUnit.SECONDS)});
    if(_reader != null)
    {
      _reader.stop();
      _reader.unregisterVListener(this);
    }
    /*
     * Finished working
     */
    _processorDelegate.setState(STATE.TYPE.TERMINATED);
  }
  
  /*
   * Delegates registration to the default processor implementation
   */
  @Override public final void onRegister(File workingDir, com.obmevan.share.utils.time.Clock systemClock, Collection<Processor> parents)
  {
    _processorDelegate.onRegister(workingDir, systemClock, parents);
  }
  @Override public ERROR_ACTION onError(Throwable t)
  {
    return _processorDelegate.onError(t);
  }
}
