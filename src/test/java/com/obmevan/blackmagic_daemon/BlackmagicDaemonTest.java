/*
 * Runs a BlackmagicDaemon against sockets in a temporary folder. Commands go through an IPC client
 * on command.sock, whose CARDS_DETECTED and DETECTION_PROGRESS events come back to the two
 * annotated handlers on this object. Previews and streams are asked for by writing one text line
 * on a data.sock connection and then reading media frames back. The single test checks, in order:
 * a settings round trip, card detection and its progress, one preview picture, a mixed video and
 * audio stream, and redetection.
 */
package com.obmevan.blackmagic_daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmevan.ipc_plugin.AnnotatedHandler;
import com.obmevan.ipc_plugin.impl.IPCWithResponses;
import com.obmevan.ipc_plugin.impl.SocketsIPC;
import com.obmevan.media_protocol.MediaProtocol;
import com.obmevan.media_protocol.MediaReader;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class BlackmagicDaemonTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Handlers add to this queue and the test takes from it with a timed poll, so each detection
	 * report is waited for rather than raced.
	 */
	private final BlockingQueue<Object> _cards = new LinkedBlockingQueue<>();
	/**
	 * volatile so the test thread sees the last value a handler wrote on another thread.
	 */
	private volatile double _progress;

	/**
	 * Each report is queued, so the first detection and the one after REDETECT are read in that
	 * order.
	 */
	@AnnotatedHandler.Handles("CARDS_DETECTED")
	public void onCardsDetected(final Object $cards) {
		_cards.add($cards);
	}

	@AnnotatedHandler.Handles("DETECTION_PROGRESS")
	public void onDetectionProgress(final double $progress) {
		_progress = $progress;
	}

	@Test
	public void servesTestedModesPreviewsAndStreams() throws Exception {
		// Resources open in order and close in reverse, so the three sockets close before the
		// daemon. The connects rely on the daemon's socket files existing once its constructor
		// returns. Preview and stream each get their own data.sock connection, because each
		// connection takes one request line.
		try(BlackmagicDaemon daemon = new BlackmagicDaemon(_folder.getRoot());
				Socket command = connect("command.sock");
				Socket preview = connect("data.sock");
				Socket stream = connect("data.sock")) {
			final SocketsIPC.IPCClient ipc = SocketsIPC.createClient(command, AnnotatedHandler.forTarget(this));
			ipc.transmit("SET_SETTINGS", ImmutableMap.of("detection-timeout-millis", 900));
			// The expected reply holds only the key just set, and IPCWithResponses blocks until
			// the reply comes back.
			assertEquals(ImmutableMap.of("detection-timeout-millis", 900), new IPCWithResponses(ipc).transmitGetResponse("REQUEST_SETTINGS", null).get());
			ipc.transmit("REQUEST_CARDS", null);
			// Waits up to 60 s for the first report, a map keyed by card id; "bmd:0" is the card
			// with index 0.
			final Map<?, ?> card = (Map<?, ?>) ((Map<?, ?>) _cards.poll(60, TimeUnit.SECONDS)).get("bmd:0");
			assertEquals(0, card.get("index"));
			assertTrue(((List<?>) card.get("videoInputs")).contains(ImmutableMap.of("videoConnector", "V_CONN_COMPOSITE", "displayModes",
					Arrays.asList("DISP_MODE_NTSC", "DISP_MODE_NTSC2398", "DISP_MODE_PAL"))));
			// A delta of 0 means the last progress handled before this point must be exactly 1.0.
			assertEquals(1.0, _progress, 0);

			final MediaProtocol.Frame picture = request(preview, "input=bmd:0:composite:0;preview=true").read();
			// 720 * 486 = 349,920 pixels; at 1.5 bytes each that gives a frame of 524,880 bytes.
			assertEquals(Arrays.asList(720, 486, 720 * 486 * 3 / 2), Arrays.asList(picture.getVideoFormat().getWidth(), picture.getVideoFormat().getHeight(),
					picture.getSize()));

			// Asks for video plus the embedded audio as 1 channel of 16-bit samples at 44100 Hz.
			final MediaReader frames = request(stream, "input=bmd:0:composite:0:embedded;mediaType=va;channels=1;sampleDepth=16;sampleRate=44100");
			int videos = 0, audios = 0;
			// Video and audio frames may come in any interleaving. The loop reads until it has
			// seen at least three of each.
			while(videos < 3 || audios < 3) {
				final MediaProtocol.Frame frame = frames.read();
				if(frame.getStreamType() == MediaProtocol.Frame.TYPE.VIDEO) {
					videos++;
					assertEquals(Arrays.asList(720, 486, 720 * 486 * 3 / 2), Arrays.asList(frame.getVideoFormat().getWidth(),
							frame.getVideoFormat().getHeight(), frame.getSize()));
				} else {
					audios++;
					// Checks that the audio matches the request line, and that its samples are
					// little-endian.
					assertEquals(Arrays.asList(44100f, 1, 16, false), Arrays.asList(frame.getAudioFormat().asAudioFormat().getSampleRate(),
							frame.getAudioFormat().asAudioFormat().getChannels(), frame.getAudioFormat().asAudioFormat().getSampleSizeInBits(),
							frame.getAudioFormat().asAudioFormat().isBigEndian()));
				}
			}
			ipc.transmit("REDETECT", null);
			// A second detection must describe the card exactly as the first one did.
			assertEquals(card, ((Map<?, ?>) _cards.poll(60, TimeUnit.SECONDS)).get("bmd:0"));
		}
	}

	private Socket connect(final String $name) throws IOException {
		return AFUNIXSocket.connectTo(AFUNIXSocketAddress.of(new File(_folder.getRoot(), $name)));
	}

	/**
	 * The newline ends the request. Replies are then read as MediaProtocol frames from the same
	 * socket.
	 */
	private static MediaReader request(final Socket $socket, final String $line) throws IOException {
		$socket.getOutputStream().write(($line + "\n").getBytes(Charsets.UTF_8));
		return new MediaReader($socket.getInputStream());
	}
}
