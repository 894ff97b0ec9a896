/*
 * Publishes the configured mock devices as options and builds a capture link for the one that a
 * configuration names. The device list is read once, on first use, from the injected configuration
 * map. Each key becomes a device whose source path is resolved against the plugin's load
 * directory. If the device is marked valid, Tester checks it by opening the file and waiting for
 * its first audio block. verify accepts a configuration only if it has a device group holding an
 * audio format and metadata with a name, and make matches that name against the device ids.
 * getOptions lists every device with its metadata and the single fixed audio format.
 */
package com.obmevan.plugins.capture.audio;

import com.obmevan.cattura_commons.utilities.exception.ExceptionUtils;
import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.cattura_xuggler_commons.vos.implementations.FileReader;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.Time;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.xuggle.xuggler.IAudioSamples;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

@PluginImplementation
public class MockAudioDeviceCapturePlugin extends Processor.Factory.Default {
    public static final String NAME=MockAudioDeviceCapturePlugin.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);
    static final Processor.TYPE TYPE= Processor.TYPE.READ;
    /**
     * The fixed output format is 44100 Hz, 16-bit signed, one channel and big-endian; the link
     * resamples every source to it.
     */
    public static final float SAMPLE_RATE=44100;
    public static final int SAMPLE_RATE_AS_INT=(int) SAMPLE_RATE;
    public static final int SAMPLE_SIZE_IN_BITS =16;
    public static final int NUMBER_OF_CHANNELS =1;
    public static final boolean SIGNED =true;
    public static final boolean BIG_ENDIAN =true;
    public static final AudioFormat DEFAULT_AUDIO_FORMAT;

    static{
        DEFAULT_AUDIO_FORMAT =new AudioFormat(
            SAMPLE_RATE,
            SAMPLE_SIZE_IN_BITS,
            NUMBER_OF_CHANNELS,
            SIGNED,
            BIG_ENDIAN
        );
    }

    final Element.Serializer  _serializer=new Element.Serializer.Default();
    /**
     * Must be injected before the device list is first read, since that list is memoized and later
     * changes are not seen.
     */
    @Processor.Factory.Inject.Configuration private Map<String, Object> _config = Collections.EMPTY_MAP;
    /**
     * Example: a config of {mic1: {source: a.wav}} yields id a:mic1, label mic1 and source a.wav
     * under the load directory, and stays valid if the test read succeeds.
     */
    private Supplier<List<MockAudioDeviceVO>> _devices =  Suppliers.memoize(new Supplier<List<MockAudioDeviceVO>>() {
        @Override
        public List<MockAudioDeviceVO> get() {
            final List<MockAudioDeviceVO> devices= Lists.newArrayList();
            final DataStructure navigator=DataStructure.create(_config);
            for(String key:navigator.keys()){
                final DataStructure child=navigator.get(key);
                final MockAudioDeviceVO device=new MockAudioDeviceVO();
                device.setId("a:"+key);
                // The label falls back to the key, and validity falls back to true.
                device.setLabel(child.get("label").or(key).toString());
                device.setValid(child.get("valid").or(true).toBoolean().getVal());
                final String sourceFilePath=child.get("source").toString();
                File sourceFile=new File(sourceFilePath);
                // Relative source paths are taken from the directory the plugin was loaded from.
                if(!sourceFile.isAbsolute()){
                    sourceFile=new File(getLoadedFromDir().get(), sourceFilePath);
                }
                device.setSource(sourceFile);
                // Only devices still marked valid are test-read; each test blocks until a block is
                // read, the read fails or about one second passes.
                if(device.isValid() && ! new Tester(device.getSource()).isValid()){
                    device.setValid(false);
                }
                devices.add(device);
            }
            // Returned as an immutable copy, so callers share one unchanging list.
            return ImmutableList.copyOf(devices);
        }
    });

    public MockAudioDeviceCapturePlugin(){
        super(NAME, TYPE);
    }

    @Init
    public boolean init(){
        return true;
    }

    @Override
    public boolean verify(StringMimeType mimeConfig) {
        // A configuration fails if it is null or invalid, has no device group, or has a group
        // lacking an audio format or metadata. It also fails if the metadata has no name.
        if(mimeConfig == null || !mimeConfig.isValid()){
            return false;
        }
        final  ElementMap config= _serializer.mapFromString(mimeConfig).or(ElementMap.EMPTY);
        final Group device=config.getElement("device", Group.class).orNull();
        if(device == null){
            return false;
        }
        final com.obmevan.share.processor.data_provider.elements.AudioFormat  audioFormat=device.getElementOfType(com.obmevan.share.processor.data_provider.elements.AudioFormat.class).orNull();
        final Metadata metadata = device.getElementOfType(Metadata.class).orNull();
        if(audioFormat==null || metadata==null){
            return false;
        }
        return metadata.has("name");
    }

    @Override
    public final Processor make(StringMimeType mimeConfig, String ... parentOutputs) {
        if(!verify(mimeConfig)){
            return Option.INVALID.make(mimeConfig);
        }
        try {
            // Forces the memoized device list to be built; the future is already complete, so this
            // does not wait.
            getOptions().get();
        }catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }catch (ExecutionException ex) {
            throw new RuntimeException(ex);
        }
        final ElementMap config= _serializer.mapFromString(mimeConfig).or(ElementMap.EMPTY);
        // These gets cannot miss, since verify has already found each element.
        final Group deviceInfo=config.getElement("device", Group.class).get();
        final Metadata deviceMetadata = deviceInfo.getElementOfType(Metadata.class).get();
        final com.obmevan.share.processor.data_provider.elements.AudioFormat audioFormat=deviceInfo.getElementOfType(com.obmevan.share.processor.data_provider.elements.AudioFormat.class).get();
        final String deviceName = (String) deviceMetadata.get("name");
        for(MockAudioDeviceVO device:_devices.get()){
            // The name matches either the full id, as a:mic1, or the bare config key, as mic1.
            if(device.getId().equals(deviceName) || device.getId().equals("a:"+deviceName)){
                return new MockAudioDeviceCaptureLink(device);
            }
        }

        // An unknown name still yields a link, but its device has no source, so it registers
        // without a reader and sends nothing.
        return new MockAudioDeviceCaptureLink(new MockAudioDeviceVO().setId(deviceName));
    }

    @Override
    public ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs) {
        // Each call logs the cached devices and rebuilds the option list from them.
        final ElementList deviceList=new ElementList("Devices", ElementList.MODE.SINGLE);
        final List<MockAudioDeviceVO> devices=this._devices.get();
        MockAudioDeviceCapturePlugin.LOGGER.info("Mock devices are: "+devices);
        for(MockAudioDeviceVO device:devices) {
            deviceList.add(getOptionsFromDevice(device));
        }
        final ElementMap options=new ElementMap();
        options.put("device",  deviceList);
        return Futures.immediateFuture(_serializer.mapToString(options).get());
    }

    @Override
    public List<Element.TYPE> getInputInterests() {
        // Reads nothing from parent processors; it only produces the audio format that the link
        // reports in getOutput.
        return Collections.EMPTY_LIST;
    }

    @Override
    public List<Element.TYPE> getOutputInterests() {
        return ImmutableList.of(Element.TYPE.AUDIO_FORMAT);
    }

    @Shutdown
    public final void onShutdown(){

    }

    //// private methods

    private Element getOptionsFromDevice(MockAudioDeviceVO device){
        final Metadata metadata=new Metadata();
        // The name is the device id, which make matches against.
        metadata.put("name", device.getId());
        metadata.put("friendlyName", device.getLabel());
        metadata.put("description", device.getLabel());
        metadata.put("vendor",  "Blackmagic");
        metadata.put("version", "?.?.?");
        metadata.put("isControllable", false);
        // Carries the outcome of the test read, so clients can see an unreadable source.
        metadata.put("valid",device.isValid());
        final ElementList audioFormats=new ElementList("AudioFormats", ElementList.MODE.SINGLE);
        audioFormats.add(new com.obmevan.share.processor.data_provider.elements.AudioFormat(DEFAULT_AUDIO_FORMAT));
        return Group.of(metadata, audioFormats);
    }

    //// inner classes

    public class Tester{
        private File _source;
        /**
         * Guava's SettableFuture keeps only its first value, so whichever of first samples,
         * failure or timeout comes first decides the result.
         */
        private SettableFuture<Boolean>_isValid=SettableFuture.create();
        public Tester(File source){
            _source=source;
        }

        public boolean isValid(){
            // A missing file fails at once without opening a reader.
            if(!_source.exists()){
                return false;
            }
            try {
                test();
                // Blocks until the listener or the timeout sets a result; interruption and failure
                // are rethrown unchecked.
                return _isValid.get();
            }catch (InterruptedException ex) {
                throw ExceptionUtils.convertToRuntimeException(ex.getMessage(), ex);
            }catch (ExecutionException ex) {
                throw ExceptionUtils.convertToRuntimeException(ex.getMessage(), ex);
            }
        }

        private void test(){
            // The listener needs the runner to stop it, but the runner exists only after open
            // returns, so it is passed through this reference, filled before startup.
            final AtomicReference<Runner> runnerRef=new AtomicReference<Runner>();
            final Runner runner = FileReader.open(
                _source,
                FileReader.MODE.PLAYBACK,
                new Clock.Pausable(),
                new FileReader.Listener.Adapter(){
                    @Override
                    public void onAudioSamples(IAudioSamples samples, long elapsedTime, float progress) {
                        // One block is enough to prove that the file decodes, and reading stops
                        // right after.
                        _isValid.set(true);
                       runnerRef.get().requestShutdown();
                    }

                    @Override
                    public void onFailure(Throwable throwable, String reason, boolean willContinueReading) {
                        // A failure marks the source invalid and is logged with its reason.
                        _isValid.set(false);
                        MockAudioDeviceCapturePlugin.LOGGER.log(Level.SEVERE, reason, throwable);
                    }

                    @Override
                    protected AudioFormat toAudioFormat(IAudioSamples content) {
                        // Describes each block by its own rate, sample size and channels, as
                        // signed only for 16-bit signed samples and always as big-endian.
                        return new AudioFormat(
                            content.getSampleRate(),
                            (int) content.getSampleSize(),
                            content.getChannels(),
                            content.getFormat() == IAudioSamples.Format.FMT_S16,
                            true
                        );
                    }
                }

            );
            runnerRef.set(runner);
            runner.requestStartup();
            // fail the test if no samples were read within one second
            Time.VO.Timeout.countdown(1000, new Time.VO.Timeout.Listener() {

                @Override
                public void onTimeout() {
                    // If nothing was read in time, the source counts as invalid and the reader is
                    // stopped; a result set earlier is kept.
                    _isValid.set(false);
                    runner.requestShutdown();
                }
            });

        }
    }
}
