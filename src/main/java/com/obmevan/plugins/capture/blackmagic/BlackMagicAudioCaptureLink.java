package com.obmevan.plugins.capture.blackmagic;

import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.cattura_media_commons.vos.audio.AudioLatencyCorrector;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.bytes.PrimitiveUtils;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.SettableFuture;
import com.xuggle.xuggler.IPacket;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Processor that forwards the audio samples of a Blackmagic {@link Reader}
 * as "OUTPUT" packets.
 */
public class BlackMagicAudioCaptureLink implements Processor<Void, Packets>, Reader.AudioListener
{
  public static final String NAME = BlackMagicAudioCaptureLink.class.getSimpleName();
  /**
   * Maximum latency between onSetup is received and when the input should be assumed
   * to have started regardless of whether or not it actually started
   */
  private static final Time.VO.Duration SETUP_TIMEOUT = Time.VO.Duration.of(5L, TimeUnit.SECONDS);
  
  private static final int OUTPUT_NUM_FRAMES = 2048;
  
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
  final private Set<String> _srcIDs;
  final private Reader _reader;
  
  // Audio specific members
  private SettableFuture<Processor> _isSetupComplete;
  private AudioLatencyCorrector _latencyCorrector;
  
  public BlackMagicAudioCaptureLink(String pluginID, String srcID, Reader reader)
  {
    _pluginID = pluginID;
    _reader = reader;
    _srcIDs = ImmutableSet.of(srcID);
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
      if(type == Element.TYPE.AUDIO_FORMAT)
      {
        AudioFormat format = MoreObjects.firstNonNull(_reader != null ? _reader.getAFmt() :  BlackMagicVideoCapturePlugin.DEFAULT_AUDIO_FORMAT, BlackMagicVideoCapturePlugin.DEFAULT_AUDIO_FORMAT);
        return new com.obmevan.share.processor.data_provider.elements.AudioFormat(format).to("");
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

  
  /**
   * Completes the setup on the first samples while starting; while running or
   * paused the samples are passed to the latency corrector.
   */
  @Override public void onASamples(final PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata data)
  {
    // Samples are only used to detect that the card delivers audio; while starting they are never
    // handed to the latency corrector, so the first samples are dropped.
    final Processor.STATE.TYPE stateType = _processorDelegate.getState().getType();
    if(stateType == Processor.STATE.TYPE.STARTING)
    {
      // Only the first batch completes the future; later calls during STARTING find it done and
      // just return.
      if(!_isSetupComplete.isDone())
        _isSetupComplete.set(this);
      return;
    }
    // STOPPING, TERMINATED and any other state drop the samples, so nothing reaches the corrector
    // after stop.
    if(stateType != Processor.STATE.TYPE.RUNNING && stateType != Processor.STATE.TYPE.PAUSED)
      return;
    // Relies on onSetup having created the corrector; with a null reader no samples arrive, so
    // this line is not reached.
    _latencyCorrector.chunk(data);
  }
  
  /**
   * Listens for the "setup" event, sets the state to {@link STATE#STARTING},
   * starts the reader and completes the setup future on the first samples
   * or after {@link #SETUP_TIMEOUT}.
   */
  @Processor.Subscribe(event = "setup", type = SettableFuture.class)
  public void onSetup(final Event<SettableFuture> ev)
  {
    // The future belongs to the sender of the "setup" event; this link only completes it, either
    // from the first samples, from the timeout or immediately.
    _isSetupComplete = ev.getBody();
    _processorDelegate.setState(STATE.TYPE.STARTING);
    if(_reader != null)
    {
      // A non-positive length from the reader means unknown, so the default of OUTPUT_NUM_FRAMES
      // frames is used.
      int aOutLen = _reader.getAOutLen();
      if(aOutLen <= 0)
        aOutLen = OUTPUT_NUM_FRAMES;
      AudioFormat aFmt = _reader.getAFmt();
      // Period in bytes for aOutLen frames; for example 2048 frames of 16-bit stereo give 2048 * 2
      // * 2 = 8192 bytes.
      int periodB = MediaData.Utils.Audio.numbB(aOutLen, aFmt);
      // The corrector rechunks the samples into periods of periodB bytes and hands them to this
      // callback, which wraps each chunk as an "OUTPUT" packet.
      _latencyCorrector = new AudioLatencyCorrector(periodB, -1L, aFmt, new Callback<List<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata>>()
      {
        @Override public void on(List<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> data, Object... options)
        {
          for(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk : data)
          {
            if(_logger.isLoggable(Level.FINEST))
              _logger.log(Level.FINEST,  "[{0} Ns/{1} Ns] Transmitting AUDIO_BYTE_ARRAY len:{2}", new Object[]{chunk.elapsedNs, chunk.sysNs, chunk.length});
            // Samples are converted with the byte order of the chunk's own format, so little- and
            // big-endian input both give correct shorts.
            final short[] shortData = PrimitiveUtils.toShortArr(chunk.data, chunk.fmt.isBigEndian());
            Packets.Immutable pkt = new Packets.Immutable(chunk.data, shortData, chunk.elapsedNs, chunk.fmt, _srcIDs);
            final RefCounted refCounted = Packets.ImmutableRefCounted.create(pkt);
            _dispatcher.send("OUTPUT", refCounted);
            // Releases this link's reference right after sending; receivers that keep the packet
            // must take their own reference during send.
            refCounted.decrement();
          }
        }
      });
      _latencyCorrector.setDebug(_logger.isLoggable(Level.FINEST));
      _latencyCorrector.setLogger(_logger);
      // The listener is registered before start so that samples from the first callback reach
      // onASamples.
      _reader.registerAListener(this);
      _reader.start();
      /* 
       * Complete the setup anyway if no samples arrive within SETUP_TIMEOUT
       */
      Time.VO.Timeout.countdown((int)SETUP_TIMEOUT.toMillis(), new Time.VO.Timeout.Listener()
      {
        @Override public void onTimeout()
        {
          if(!_isSetupComplete.isDone())
          {
            _logger.log(Level.INFO, "Could not set up in {0}; starting anyway.", SETUP_TIMEOUT);
            _isSetupComplete.set(BlackMagicAudioCaptureLink.this);
          }
        }
      });
    }
    else
    {
      // With no reader nothing would ever complete the future, so setup is finished at once to
      // avoid waiting for the timeout.
      _logger.log(Level.INFO, "Reader is null so just marking setup now.", SETUP_TIMEOUT);
      _isSetupComplete.set(this);
    }
  }
  
  @Processor.Subscribe(event = "start")
  public void onStart(final Event ev)
  {
    // The corrector needs a session start taken from the shared clock so that audio times line up
    // with the other links of the session.
    // No corrector without a reader
    if(_latencyCorrector != null)
      _latencyCorrector.setSessionStart(_clock.firstTsSystemNs());
    _processorDelegate.setState(STATE.TYPE.RUNNING);
  }
  
  /**
   * Listens for the "pause" event and sets the state to
   * {@link STATE#PAUSED}
   */
  @Processor.Subscribe(event = "pause")
  public void onPause(final Event ev)
  {
    // The corrector is paused before the state changes, so chunks that arrive while the state
    // still reads RUNNING are already held back.
    if(_latencyCorrector != null)
      _latencyCorrector.pause();
    _processorDelegate.setState(STATE.TYPE.PAUSED);
  }
  
  /**
   * Listens for the "resume" event and sets the state to
   * {@link STATE#RUNNING}
   */
  @Processor.Subscribe(event = "resume")
  public void onResume(final Event ev)
  {
    if(_latencyCorrector != null)
      _latencyCorrector.resume();
    _processorDelegate.setState(STATE.TYPE.RUNNING);
  }
  
  /**
   * Listens for the "stop" event, sets the state to
   * {@link STATE#STOPPING}, stops the reader and the latency corrector,
   * and then sets the state to {@link STATE#TERMINATED}
   */
  @Processor.Subscribe(event = "stop")
  public void onStop(final Event ev)
  {
    _processorDelegate.setState(STATE.TYPE.STOPPING);
    if(_reader != null)
    {
      _reader.stop();
      _reader.unregisterAListener(this);
    }
    /*
     * Finished working
     */
    if(_latencyCorrector != null)
      _latencyCorrector.stopTransmissionTimeout();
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
