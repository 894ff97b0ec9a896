package com.obmevan.blackmagic_daemon;

import com.obmevan.ipc_plugin.AnnotatedHandler;
import com.obmevan.ipc_plugin.impl.SocketsIPC;
import com.obmevan.media_protocol.MediaProtocol;
import com.obmevan.media_protocol.MediaWriter;
import com.obmevan.plugins.capture.blackmagic.BlackMagic;
import com.obmevan.plugins.capture.blackmagic.Reader;
import com.obmevan.plugins.capture.blackmagic.Tester;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

/**
 * The capture card daemon: serves the cards of {@link BlackMagic} to capture plug-ins in other processes over two Unix
 * sockets in one folder. On command.sock, IPC messages: REQUEST_CARDS (the cards are tested the first time) and
 * REDETECT are answered with DETECTION_PROGRESS while the cards are tested (but those that stream), then CARDS_DETECTED
 * to every client;
 * REQUEST_SETTINGS with the settings, which SET_SETTINGS sets. On data.sock, one request line a connection, key=value
 * pairs split by ';': "input=bmd:0:hdmi:7;preview=true" is answered with the preview picture of that input's mode,
 * "input=bmd:0:hdmi:7:embedded;mediaType=va;channels=2;sampleDepth=16;sampleRate=48000;fps=25" with a stream of video
 * and/or audio frames until the client closes, or a new stream of the same card starts.
 */
public class BlackmagicDaemon implements Closeable {
	private static final Logger LOGGER = Logger.getLogger(BlackmagicDaemon.class.getName());
	public static final String DIRECTORY = "/run/blackmagic-daemon";
	private static final String DETECTION_TIMEOUT = "detection-timeout-millis";

	private final ServerSocket _commands;
	private final ServerSocket _data;
	private final List<SocketsIPC.IPCClient> _clients = new CopyOnWriteArrayList<>();
	private final Map<Integer, Socket> _streams = new HashMap<>();
	private long _detectionTimeoutMillis = Tester.DEFAULT_VIDEO_DETECTION_TIMEOUT_MS;
	private boolean _detected;

	/**
	 * Serves in the folder given, or in /run/blackmagic-daemon, where the capture plug-in looks.
	 */
	public static void main(final String[] $args) throws IOException {
		// The constructor's accept threads are not daemon threads, so they keep the process
		// serving after main returns.
		new BlackmagicDaemon(new File($args.length > 0 ? $args[0] : DIRECTORY));
	}

	public BlackmagicDaemon(final File $directory) throws IOException {
		// A folder that exists already is fine; if none can be made, the bind below fails with an
		// IOException.
		$directory.mkdirs();
		_commands = bind(new File($directory, "command.sock"));
		_data = bind(new File($directory, "data.sock"));
		// Each server accepts on its own thread, and each connection gets a thread too, so a long
		// stream holds up no other request.
		accept(_commands, this::command);
		accept(_data, this::data);
		LOGGER.log(Level.INFO, "Blackmagic daemon serves in {0}", $directory);
	}

	@Override
	public void close() throws IOException {
		_commands.close();
		_data.close();
	}

	private static ServerSocket bind(final File $file) throws IOException {
		// A socket file left by an earlier run would make the bind fail, so it is removed first.
		$file.delete();
		return AFUNIXServerSocket.bindOn(AFUNIXSocketAddress.of($file));
	}

	private static void accept(final ServerSocket $server, final Consumer<Socket> $serve) {
		new Thread(() -> {
			// The loop ends once close() closes the server; the accept it was blocked in then
			// throws, and that is not logged.
			while(!$server.isClosed()) try {
				final Socket socket = $server.accept();
				new Thread(() -> $serve.accept(socket), "Blackmagic daemon connection").start();
			} catch(final IOException $exception) {
				if(!$server.isClosed()) LOGGER.log(Level.WARNING, "Failed to accept a connection", $exception);
			}
		}, "Blackmagic daemon").start();
	}

	/**
	 * Synchronized, as the handlers are, so that no message is handled before its client is known.
	 */
	private synchronized void command(final Socket $socket) {
		try {
			_clients.add(SocketsIPC.createClient($socket, AnnotatedHandler.forTarget(this)));
		} catch(final IOException $exception) {
			LOGGER.log(Level.WARNING, "Failed to open a command connection", $exception);
		}
	}

	@AnnotatedHandler.Handles("REQUEST_CARDS")
	public synchronized void requestCards() {
		// Later requests get the modes found before, without testing the cards again.
		if(_detected) send("CARDS_DETECTED", cards());
		else redetect();
	}

	@AnnotatedHandler.Handles("REDETECT")
	public synchronized void redetect() {
		for(final BlackMagic.Card card : BlackMagic.getInstance().getCards()) {
			// _streams has a lock of its own because data threads change it without holding this
			// object's lock.
			synchronized(_streams) {
				// A card that streams can't be tested; it keeps the modes found before
				if(_streams.containsKey(card.getIndex())) continue;
			}
			final Tester tester = BlackMagic.getInstance().tester(card).setDetectionTimeoutMillis(_detectionTimeoutMillis);
			// Progress goes to every client, not only the one that asked.
			tester.test(($progress, $options) -> send("DETECTION_PROGRESS", $progress.getProgress()));
			card.setVideoInputs(tester.getVideoInputs());
			card.setAudioConnectors(tester.getAudioConnectors());
		}
		// Set only after every card not streaming has been tested.
		_detected = true;
		send("CARDS_DETECTED", cards());
	}

	@AnnotatedHandler.Handles("REQUEST_SETTINGS")
	public synchronized Map<String, Object> requestSettings() {
		return ImmutableMap.of(DETECTION_TIMEOUT, _detectionTimeoutMillis);
	}

	@AnnotatedHandler.Handles("SET_SETTINGS")
	public synchronized void setSettings(final Map<String, Object> $settings) {
		// A missing key or a value that is not a number leaves the timeout as it is; a fraction is
		// cut, so 2500.9 gives 2500.
		if($settings.get(DETECTION_TIMEOUT) instanceof Number) _detectionTimeoutMillis = ((Number) $settings.get(DETECTION_TIMEOUT)).longValue();
	}

	/**
	 * {"bmd:0": {"index": 0, "alias": ..., "videoInputs": [{"videoConnector": "V_CONN_HDMI", "displayModes": [tested modes]}]}}
	 */
	private static Map<String, Object> cards() {
		final Map<String, Object> cards = new LinkedHashMap<>();
		for(final BlackMagic.Card card : BlackMagic.getInstance().getCards()) {
			final List<Object> inputs = new ArrayList<>();
			for(final BlackMagic.VideoInput input : card.getVideoInputs())
				inputs.add(ImmutableMap.of("videoConnector", input.getConnector(), "displayModes", input.getTestedDisplayModes()));
			cards.put(card.getID(), ImmutableMap.of("index", card.getIndex(), "alias", card.getAlias(), "videoInputs", inputs));
		}
		return cards;
	}

	private void send(final String $type, final Object $body) {
		// The list iterates over a snapshot, so removing a client during the loop is allowed.
		for(final SocketsIPC.IPCClient client : _clients)
			if(client.isConnected()) client.transmit($type, $body);
			else _clients.remove(client);
	}

	private void data(final Socket $socket) {
		try(Socket socket = $socket) {
			final InputStream in = socket.getInputStream();
			final StringBuilder line = new StringBuilder();
			// Reads a byte at a time up to '\n' or the end of the stream, so nothing after the
			// request line is taken. Each byte becomes one char, so only single-byte text comes
			// through as sent.
			for(int b; (b = in.read()) >= 0 && b != '\n';) line.append((char) b);
			// An empty line, an entry without '=' or a repeated key throws here; the catch below
			// logs it and the connection closes.
			final Map<String, String> request = Splitter.on(';').withKeyValueSeparator('=').split(line.toString().trim());
			final BlackMagic.BlackMagicConfiguration config = BlackMagic.BlackMagicConfiguration.parse(request.get("input")).get();
			final MediaWriter writer = new MediaWriter(socket.getOutputStream());
			// Only the card whose index matches is written to; with no match nothing is sent and
			// the connection closes.
			if("true".equals(request.get("preview"))) {
				for(final BlackMagic.Card card : BlackMagic.getInstance().getCards())
					if(card.getIndex() == config.getIndex())
						writer.write(MediaProtocol.Frame.fromVideoData(card.getVideoInput(config.getVideoConnector()).get().getPreviewForDisplayMode(config.getDisplayMode())));
			} else stream(config, request, socket, writer);
		} catch(final Exception $exception) {
			LOGGER.log(Level.WARNING, "Failed to serve a data request", $exception);
		}
	}

	/**
	 * Returns when the client closes or a write fails.
	 */
	private void stream(final BlackMagic.BlackMagicConfiguration $config, final Map<String, String> $request, final Socket $socket, final MediaWriter $writer)
			throws IOException {
		final Reader reader = BlackMagic.getInstance().getReaderForConfiguration($config, true).get();
		// Without mediaType no listener is registered, and the stream sends nothing.
		final String media = $request.getOrDefault("mediaType", "");
		if($request.containsKey("channels")) reader.setAudioChannelsNum(Integer.parseInt($request.get("channels")));
		// A rate is matched by its value as text, so "48000" picks the constant whose value is
		// 48000. With no match the reader keeps the rate it has.
		for(final BmdNative.EAudioSampleRate rate : BmdNative.EAudioSampleRate.values())
			if(String.valueOf(rate.value()).equals($request.get("sampleRate"))) reader.setAudioSampleRate(rate);
		for(final BmdNative.EAudioSampleType type : BmdNative.EAudioSampleType.values())
			if(String.valueOf(type.value()).equals($request.get("sampleDepth"))) reader.setAudioSampleDepth(type);
		if($request.containsKey("fps")) reader.throttleVideoIn(Double.parseDouble($request.get("fps")));
		final Reader.VideoListener video = $chunk -> write($socket, $writer, MediaProtocol.Frame.fromVideoData($chunk));
		final Reader.AudioListener audio = $chunk -> write($socket, $writer, MediaProtocol.Frame.fromAudioData($chunk));
		// Replacing the card's socket and starting the reader happen under one lock. Closing the
		// older client's socket ends that stream's read loop.
		synchronized(_streams) {
			final Socket previous = _streams.put($config.getIndex(), $socket);
			if(previous != null) previous.close();
			if(media.contains("v")) reader.registerVListener(video);
			if(media.contains("a")) reader.registerAListener(audio);
			reader.start();
		}
		// The client sends nothing more, so reading to the end of the stream is how its close is
		// noticed.
		try {
			while($socket.getInputStream().read() >= 0);
		} catch(final IOException $exception) {
			// Closed by a failed write or by a new stream
		} finally {
			// The listeners are removed first, so no frame is written to this socket once it is
			// closed.
			reader.unregisterVListener(video);
			reader.unregisterAListener(audio);
			synchronized(_streams) {
				// The reader stops only if this socket still owns the card. A stream replaced by a
				// newer one finds the newer socket in the map and leaves the reader running for
				// it.
				if(_streams.remove($config.getIndex(), $socket)) reader.stop();
			}
		}
	}

	private static void write(final Socket $socket, final MediaWriter $writer, final MediaProtocol.Frame $frame) {
		try {
			// The video and audio listeners share one writer, and the lock keeps their frames from
			// interleaving.
			synchronized($writer) {
				$writer.write($frame);
			}
		} catch(final IOException $exception) {
			try {
				// Closing the socket ends the read loop in stream, which then unregisters the
				// listeners.
				$socket.close();
			} catch(final IOException $closing) {
				// Closed already
			}
		}
	}
}
