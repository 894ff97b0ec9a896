/*
 * Two processors that thin a stream of video packets down to a target frame rate by dropping whole
 * events. Each receives "OUTPUT" events carrying Packets and picks out the video-picture or
 * buffered-image packet. It then either forwards the event through the dispatcher or drops it and
 * logs running totals. TimestampAnalyzer lets an FPS timestamp analyzer decide from each packet's
 * timestamp, while Counter forwards a packet whenever its measured output rate is at or below the
 * target; the plugin's make builds only Counter. Type, state, status, plugin ID, timeout,
 * registration and error handling go through a Processor.Default delegate, and the start, pause,
 * resume and stop events move that delegate's state and the rate counters. _clock and _dispatcher
 * have no initial value, so they must be injected before start or output events arrive, or those
 * handlers throw NullPointerException.
 */
package com.obmevan.plugins.video;

import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.FPS;
import com.obmevan.share.xuggler_commons.Packets;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

//============================================================/
public abstract class FPSThrottleProcessor implements Processor<Packets,Packets> {

    //############################################################/
    public static final class TimestampAnalyzer extends FPSThrottleProcessor {

        //* Constants *****************************************************/
        private static final String NAME = TimestampAnalyzer.class.getName();
        //* Static Members  *****************************************************/
        private final static Object LOCK = new Object();
        //* Instance Members *****************************************************/
        @Processor.Inject.Logger
        private Logger _logger = Logger.getLogger(NAME);
        @Processor.Inject.ExceptionHandler
        private Thread.UncaughtExceptionHandler _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        @Processor.Inject.ThreadFactory
        private ThreadFactory _threadFactory = Executors.defaultThreadFactory();
        @Processor.Inject.WorkingDirectory
        private File _workingDir;
        @Processor.Inject.Clock
        private Clock.Pausable _clock;
        @Processor.Inject.Dispatcher
        private Dispatcher _dispatcher;
        @Processor.Inject.ExceptionHandler
        private Thread.UncaughtExceptionHandler _handler;
        @Processor.Inject.ParentProcessors
        private List<Processor> _parents;
        /**
         * Holds lifecycle state and status; because it is built with the plugin's NAME, this
         * processor reports the plugin's ID.
         */
        private final Processor.Default _processorDelegate = new Processor.Default(FPSThrottlePlugin.NAME, Processor.TYPE.ADAPT);
        /**
         * Decides per packet, from its timestamp, whether the packet is forwarded; it is created
         * with the constructor's target.
         */
        private final FPS.VO.AnalyzeTimestampsCounter _fpsTimestampAnalyzer;
        /**
         * Counts forwarded events; subtracting it from the _inFPS count gives the dropped total in
         * the logs, so 100 received and 60 forwarded logs 40 dropped.
         */
        private long _totalPacketsTransmitted;
        /**
         * Counts every incoming event, including those dropped and those with no video packet;
         * here it only feeds log output.
         */
        private final FPS.VO.Counter _inFPS = new FPS.VO.Counter();

        //============================================================/
        public TimestampAnalyzer(final int targetFPS) {
            _fpsTimestampAnalyzer = new FPS.VO.AnalyzeTimestampsCounter(targetFPS);
        }

        //============================================================/
        @Override
        public final TYPE getType() {
            return _processorDelegate.getType();
        }//end getType()

        //============================================================/
        @Override
        public final STATE getState() {
            return _processorDelegate.getState();
        }//end getState()

        //============================================================/
        @Override
        public STATUS getStatus() {
            return _processorDelegate.getStatus();
        }//end getStatus()

        //============================================================/
        @Override
        public final String getPluginID() {
            return _processorDelegate.getPluginID();
        }//end getPluginID()

        //============================================================/
        @Override
        public long getFinishTimeout() {
            return _processorDelegate.getFinishTimeout();
        }//end getFinishTimeout()

        //============================================================/
        @Override
        public final StringMimeType getOutput(final Element.TYPE interest) {
            try {
                if (interest == Element.TYPE.VIDEO_FRAME) {
                    final VideoFrame frame = new VideoFrame();
                    // Width and height stay at -1; only the frame rate is filled in.
                    frame.setWidth(-1);
                    frame.setHeight(-1);
                    // The cast to int drops any fractional part of the analyzer's target.
                    frame.setFPS((int)_fpsTimestampAnalyzer.targetFPS());

                    return frame.to("");
                }

                // Any interest other than video frames gets the INVALID string.
                return StringMimeType.Option.INVALID;

            } catch (final Exception ex) {
                // Any failure while building the description is rethrown unchecked, with the class
                // name in the message.
                throw new RuntimeException("Could not getOutput for " + getClass() + ": " + ex.getLocalizedMessage(), ex);
            }
        }

        //============================================================/
        @Override
        public final void onRegister(final File workingDir, final Clock clock, final Collection<Processor> parents) {

            // Registration goes to the delegate, which keeps the state that the getters report.
            _processorDelegate.onRegister(workingDir, clock, parents);
            _logger.log(Level.INFO, "FPS throttle plugin throttling to [{0}] FPS", _fpsTimestampAnalyzer.targetFPS());
        }

        //============================================================/
        @Override
        public ERROR_ACTION onError(Throwable error) {
            return _processorDelegate.onError(error);
        }

        //============================================================/
        @Processor.Subscribe(event = "OUTPUT", type = Packets.class)
        public final void onOutput(final Event<Packets> event) {

            //============================================================/
            _inFPS.increment(1);

            final Packets packets = event.getBody();
            // Stays null when the event holds neither of the two video types.
            MediaData.Packet mediaPacket = null;

            // Every type is visited, so if both video types are present, whichever comes later in
            // types() sets mediaPacket.
            for (final MediaData.TYPE type : packets.types()) {
                switch (type) {
                    case VIDEO_PICTURE:
                        mediaPacket = packets.asVideoPicturePacket();
                        break;
                    case BUFFERED_IMAGE:
                        mediaPacket = packets.asAWTBufferedImagePacket();
                        break;
                    default:
                        break;
                }
            }

            // Such events were still counted by _inFPS, so they raise the logged dropped total.
            if (mediaPacket == null) {
                _logger.log(Level.FINEST, "Dropping packet because packet is null. Total number of dropped packets is [{0}].", _inFPS.getCount() - _totalPacketsTransmitted);
                return;
            }

            // Only the packet's timestamp is handed to the analyzer, which is consulted once per
            // video packet.
            if (!_fpsTimestampAnalyzer.shouldUseWithUpdateInternals(mediaPacket.timestampInNs())) {
                // The last value is 100 / received × dropped, so 200 received and 150 forwarded
                // logs 25.0; received is at least 1 here because of the increment above.
                _logger.log(Level.FINEST, "Dropping packet from {0} at [{1}] ns to meet target FPS of [{2}]; input FPS is [{3}] and effective output FPS is [{4}]. Total number of dropped packets is [{5}] (out of [{6}]), or [{7}]%",
                        new Object[]{mediaPacket.sourceIDS(), mediaPacket.timestampInNs(), _fpsTimestampAnalyzer.targetFPS(), _inFPS.getCountPerUnit(TimeUnit.SECONDS), _fpsTimestampAnalyzer.effectiveFPS(), _inFPS.getCount() - _totalPacketsTransmitted, _inFPS.getCount(), (100.0 / (double) _inFPS.getCount()) * (_inFPS.getCount() - _totalPacketsTransmitted)});
                return;
            }

            //============================================================/
            ++_totalPacketsTransmitted;
            // The whole event is forwarded, not just the extracted packet, so every packet it
            // carries goes downstream.
            _dispatcher.send(event);
        }

        //============================================================/
        @Processor.Subscribe(events = {"start", "resume"})
        public final void onStart() {
            // The input counter is anchored at the clock's firstTsSystemNs value rather than at
            // the time of this call.
            final long startTimeNs = _clock.firstTsSystemNs();
            _inFPS.startInNs(startTimeNs);

            _processorDelegate.setState(STATE.TYPE.RUNNING);

        }//end onStart()

        //============================================================/
        @Processor.Subscribe(event = "resume")
        public final void onResume() {
            // A resume event also reaches onStart, which re-anchors _inFPS and sets RUNNING; this
            // handler only resumes the analyzer and the counter.
            _fpsTimestampAnalyzer.resume();
            _inFPS.resume();
        }//end onResume

        //============================================================/
        @Processor.Subscribe(event = "pause")
        public final void onPause() {
            // The RUNNING state comes back through onStart when resume arrives.
            _fpsTimestampAnalyzer.pause();
            _inFPS.pause();
            _processorDelegate.setState(STATE.TYPE.PAUSED);

        }//end onPause

        //============================================================/
        @Processor.Subscribe(event = "stop")
        public final void onStop() {
            // LOCK is static, so stops across every instance of this class are serialized, and
            // state and status are written as a pair inside it.
            synchronized (LOCK) {
                _processorDelegate.setState(STATE.TYPE.TERMINATED);
                _processorDelegate.setStatus(STATUS.TYPE.SUCCEEDED);
            }//end synchronized

        }//end onStop()

    }

    //############################################################/
    public static class Counter extends FPSThrottleProcessor {

        //* Constants *****************************************************/
        private static final String NAME = FPSThrottleProcessor.Counter.class.getName();
        //* Static Members  *****************************************************/
        private final static Object LOCK = new Object();
        //* Instance Members *****************************************************/
        @Processor.Inject.Logger
        private Logger _logger = Logger.getLogger(NAME);
        @Processor.Inject.ExceptionHandler
        private Thread.UncaughtExceptionHandler _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        @Processor.Inject.ThreadFactory
        private ThreadFactory _threadFactory = Executors.defaultThreadFactory();
        @Processor.Inject.WorkingDirectory
        private File _workingDir;
        @Processor.Inject.Clock
        private Clock.Pausable _clock;
        @Processor.Inject.Dispatcher
        private Dispatcher _dispatcher;
        @Processor.Inject.ExceptionHandler
        private Thread.UncaughtExceptionHandler _handler;
        @Processor.Inject.ParentProcessors
        private List<Processor> _parents;
        /**
         * Built with the plugin's NAME, so this processor reports the plugin's ID, as
         * TimestampAnalyzer does.
         */
        private final Processor.Default _processorDelegate = new Processor.Default(FPSThrottlePlugin.NAME, Processor.TYPE.ADAPT);
        /**
         * Set only in the constructor; it is the limit usePacket compares against and the rate
         * getOutput advertises.
         */
        private int _targetFPS;
        /**
         * Counts forwarded packets only; its per-second rate is what usePacket measures.
         */
        private final FPS.VO.Counter _outFPS = new FPS.VO.Counter();
        /**
         * Subtracted from the _inFPS count to give the dropped total in the log messages.
         */
        private long _totalPacketsTransmitted;
        /**
         * Counts every incoming event and is used only for logging.
         */
        private final FPS.VO.Counter _inFPS = new FPS.VO.Counter();

        //============================================================/
        public Counter(final int targetFPS) {
            _targetFPS = targetFPS;

        }

        //============================================================/
        @Override
        public final TYPE getType() {
            return _processorDelegate.getType();
        }//end getType()

        //============================================================/
        @Override
        public final STATE getState() {
            return _processorDelegate.getState();
        }//end getState()

        //============================================================/
        @Override
        public STATUS getStatus() {
            return _processorDelegate.getStatus();
        }//end getStatus()

        //============================================================/
        @Override
        public final String getPluginID() {
            return _processorDelegate.getPluginID();
        }//end getPluginID()

        //============================================================/
        @Override
        public long getFinishTimeout() {
            return _processorDelegate.getFinishTimeout();
        }//end getFinishTimeout()

        //============================================================/
        @Override
        public final StringMimeType getOutput(final Element.TYPE interest) {
            try {
                if (interest == Element.TYPE.VIDEO_FRAME) {
                    final VideoFrame frame = new VideoFrame();
                    frame.setWidth(-1);
                    frame.setHeight(-1);
                    // The integer target is advertised as given, with no conversion.
                    frame.setFPS(_targetFPS);

                    return frame.to("");
                }

                return StringMimeType.Option.INVALID;

            } catch (final Exception ex) {
                throw new RuntimeException("Could not getOutput for " + getClass() + ": " + ex.getLocalizedMessage(), ex);
            }
        }

        //============================================================/
        @Override
        public final void onRegister(final File workingDir, final Clock clock, final Collection<Processor> parents) {

            // Registration goes to the delegate; the log reports the configured target.
            _processorDelegate.onRegister(workingDir, clock, parents);
            _logger.log(Level.INFO, "FPS throttle plugin throttling to [{0}] FPS", _targetFPS);
        }

        //============================================================/
        @Override
        public ERROR_ACTION onError(Throwable error) {
            return _processorDelegate.onError(error);
        }

        //============================================================/
        @Processor.Subscribe(event = "OUTPUT", type = Packets.class)
        public final void onOutput(final Event<Packets> event) {

            //============================================================/
            _inFPS.increment(1);

            final Packets packets = event.getBody();
            MediaData.Packet mediaPacket = null;

            // As in TimestampAnalyzer, a later video type in types() overwrites an earlier one.
            for (final MediaData.TYPE type : packets.types()) {
                switch (type) {
                    case VIDEO_PICTURE:
                        mediaPacket = packets.asVideoPicturePacket();
                        break;
                    case BUFFERED_IMAGE:
                        mediaPacket = packets.asAWTBufferedImagePacket();
                        break;
                    default:
                        break;
                }
            }

            // Events with no video packet are dropped here but still count toward the input total.
            if (mediaPacket == null) {
                _logger.log(Level.FINEST, "Dropping packet because packet is null. Total number of dropped packets is [{0}].", _inFPS.getCount() - _totalPacketsTransmitted);
                return;
            }

            // usePacket also increments _outFPS when it accepts a packet, so the output counter
            // tracks only what is forwarded.
            if (!usePacket(mediaPacket)) {
                // Unlike TimestampAnalyzer, the effective output rate logged here comes from
                // _outFPS.
                _logger.log(Level.FINEST, "Dropping packet from {0} at [{1}] ns to meet target FPS of [{2}]; input FPS is [{3}] and effective output FPS is [{4}]. Total number of dropped packets is [{5}] (out of [{6}]), or [{7}]%",
                        new Object[]{mediaPacket.sourceIDS(), mediaPacket.timestampInNs(), _targetFPS, _inFPS.getCountPerUnit(TimeUnit.SECONDS), _outFPS.getCountPerUnit(TimeUnit.SECONDS), _inFPS.getCount() - _totalPacketsTransmitted, _inFPS.getCount(), (100.0 / (double) _inFPS.getCount()) * (_inFPS.getCount() - _totalPacketsTransmitted)});
                return;
            }

            //============================================================/
            ++_totalPacketsTransmitted;
            // The whole event is forwarded, with every packet it carries.
            _dispatcher.send(event);
        }

        //============================================================/
        @Processor.Subscribe(events = {"start", "resume"})
        public final void onStart() {
            // Both counters share the same anchor, so input and output rates are measured over the
            // same span.
            final long startTimeNs = _clock.firstTsSystemNs();
            _inFPS.startInNs(startTimeNs);
            _outFPS.startInNs(startTimeNs);

            _processorDelegate.setState(STATE.TYPE.RUNNING);

        }//end onStart()

        //============================================================/
        @Processor.Subscribe(event = "resume")
        public final void onResume() {
            // A resume event also runs onStart, which re-anchors both counters and sets RUNNING.
            _inFPS.resume();
            _outFPS.resume();
        }//end onResume

        //============================================================/
        @Processor.Subscribe(event = "pause")
        public final void onPause() {
            // Both counters stop while paused; RUNNING returns when resume reaches onStart.
            _outFPS.pause();
            _inFPS.pause();
            _processorDelegate.setState(STATE.TYPE.PAUSED);

        }//end onPause

        //============================================================/
        @Processor.Subscribe(event = "stop")
        public final void onStop() {
            // The static LOCK serializes stops across all Counter instances and keeps the state
            // and status writes together.
            synchronized (LOCK) {
                _processorDelegate.setState(STATE.TYPE.TERMINATED);
                _processorDelegate.setStatus(STATUS.TYPE.SUCCEEDED);
            }//end synchronized

        }//end onStop()

        //============================================================/
        // time based throttle: pass packets while the output rate is at or below the target FPS
        private boolean usePacket(final MediaData.Packet packet) {

            // With a target of 15, a measured rate of 15 passes and is counted, while 15.5 drops
            // the packet; dropped packets leave _outFPS unchanged, so only forwarded packets push
            // the measured rate up.
            if (_outFPS.getCountPerUnit(TimeUnit.SECONDS) <= _targetFPS) {
                _outFPS.increment(1);

                return true;
            }

            return false;
        }
    }
}
