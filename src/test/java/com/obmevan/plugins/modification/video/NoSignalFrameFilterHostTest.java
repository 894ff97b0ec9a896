/*
 * Runs small capture chains through the host and checks what a no-signal filter sends downstream
 * while its input is silent or paused. The first test feeds a mock camera a green picture, pauses
 * and resumes it on a schedule, and sets the filter's colour to red. Each recorded frame can then
 * be sorted by its bright channel: green frames came from the camera and red ones from the filter.
 * The other tests cover a camera that never sends a frame and a configuration the filter must
 * refuse.
 */
package com.obmevan.plugins.modification.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmevan.host.Host;
import com.obmevan.host.Recorder;
import com.xuggle.xuggler.IPixelFormat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NoSignalFrameFilterHostTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Writes the chain JSON to a new temporary file and runs it for the given number of seconds.
	 * The work folder is placed under the temporary root. Each apostrophe in the node text becomes
	 * a double quote, so nodes can be written with single quotes, but no value inside them may
	 * itself contain an apostrophe. The tests read the returned list by the position each node has
	 * in the nodes array.
	 */
	private List<Host.Node> run(final double $seconds, final String $nodes) throws Exception {
		final File chain = _folder.newFile();
		Files.write(chain.toPath(), ("{\"workDir\": \"" + _folder.getRoot() + "/work\", \"nodes\": [" + $nodes.replace("'", "\"") + "]}").getBytes(StandardCharsets.UTF_8));
		return Host.run(chain, $seconds);
	}

	@Test
	public void sendsItsOwnFramesWhileTheCaptureIsSilent() throws Exception {
		// The size matches the 64 x 48 the camera is configured with, and every pixel is pure
		// green, 0x00ff00.
		final BufferedImage green = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				green.setRGB(x, y, 0x00ff00);
		ImageIO.write(green, "png", new File(_folder.getRoot(), "cam.png"));

		// The camera is paused at 1 s and resumed at 8 s of a 10 s run. The filter (red) sits
		// between the camera and a resampler to 32 x 24 RGB24, and the recorder is the fourth
		// node.
		final List<Host.Node> nodes = run(10, "{'id': 'cam', 'plugin': 'com.obmevan.plugins.capture.video.MockVideoDeviceCapturePlugin', "
			+ "'configuration': {'cam': {'source': '" + _folder.getRoot() + "/cam.png', 'width': 64, 'height': 48}}, "
			+ "'config': {'device': {'class': 'Group', 'elements': [{'class': 'VideoFrame', 'sourceID': 'cam'}, {'class': 'Metadata'}]}}, "
			+ "'calls': [{'at': 1, 'event': 'pause'}, {'at': 8, 'event': 'resume'}]}, "
			+ "{'id': 'nosignal', 'plugin': 'com.obmevan.plugins.modification.video.NoSignalFrameFilterPlugin', 'config': {'no_signal_color': {'class': 'Color', 'red': 255}}, 'parents': ['cam']}, "
			+ "{'id': 'resample', 'plugin': 'com.obmevan.plugins.video.modification.resample.XugglerVideoResamplerPlugin', "
			+ "'config': {'video': {'class': 'VideoFrame', 'width': 32, 'height': 24, 'pixelFormat': 'RGB24'}}, 'parents': ['nosignal']}, "
			+ "{'id': 'record', 'plugin': 'com.obmevan.host.Recorder', 'parents': ['resample']}");

		final List<Recorder.Frame> frames = ((Recorder.Frames) nodes.get(3).getProcessor())._frames;
		// The green channel is bits 8 to 15 of _rgb, so 0x00ff00 >> 8 & 0xff = 0xff, which is
		// above 0xf0. The next line reads the red channel, bits 16 to 23, the same way.
		final List<Recorder.Frame> captured = frames.stream().filter($frame -> ($frame._rgb >> 8 & 0xff) > 0xf0).collect(Collectors.toList());
		final List<Recorder.Frame> noSignal = frames.stream().filter($frame -> ($frame._rgb >> 16 & 0xff) > 0xf0).collect(Collectors.toList());
		assertTrue(noSignal.size() > 5);
		final long first = noSignal.get(0)._atMillis, last = noSignal.get(noSignal.size() - 1)._atMillis;
		// These are the last camera frame before the first red frame and the first camera frame
		// after it, that is, either side of the pause.
		final long before = captured.stream().filter($frame -> $frame._atMillis < first).mapToLong($frame -> $frame._atMillis).max().getAsLong();
		final long after = captured.stream().filter($frame -> $frame._atMillis > first).mapToLong($frame -> $frame._atMillis).min().getAsLong();
		// Red frames may only start once the camera has sent nothing for at least 5000 ms. With
		// the pause at 1 s, none can appear before about 6 s.
		assertTrue("no signal " + (first - before) + " ms after the last frame", first - before >= 5000);
		// Once the camera resumes, the filter must stop within 100 ms of the first camera frame.
		assertTrue("no signal " + (last - after) + " ms after the capture resumed", last <= after + 100);
		assertTrue(captured.stream().filter($frame -> $frame._atMillis > after).count() > 5);
		// The filter's own frames also pass through the resampler, so they must come out at its
		// size and format as well.
		for (final Recorder.Frame frame : noSignal) {
			assertEquals(32, frame._picture.getWidth());
			assertEquals(24, frame._picture.getHeight());
			assertEquals(IPixelFormat.Type.RGB24, frame._picture.getPixelType());
		}
	}

	@Test
	public void aResumeBeforeTheFirstFrameStartsOverWithBlackFrames() throws Exception {
		// Neither a video nor an image, and not valid, so not probed: the device sends nothing
		Files.write(new File(_folder.getRoot(), "cam.txt").toPath(), new byte[1]);
		// The filter itself, not the camera, gets the pause at 0.5 s and the resume at 1 s, and
		// the camera never sends a frame in this 3 s run.
		final List<Host.Node> nodes = run(3, "{'id': 'cam', 'plugin': 'com.obmevan.plugins.capture.video.MockVideoDeviceCapturePlugin', "
			+ "'configuration': {'cam': {'source': '" + _folder.getRoot() + "/cam.txt', 'width': 64, 'height': 48, 'valid': false}}, "
			+ "'config': {'device': {'class': 'Group', 'elements': [{'class': 'VideoFrame', 'sourceID': 'cam'}, {'class': 'Metadata'}]}}}, "
			+ "{'id': 'nosignal', 'plugin': 'com.obmevan.plugins.modification.video.NoSignalFrameFilterPlugin', 'config': {'no_signal_color': {'class': 'Color', 'red': 255}}, "
			+ "'parents': ['cam'], 'calls': [{'at': 0.5, 'event': 'pause'}, {'at': 1, 'event': 'resume'}]}, "
			+ "{'id': 'record', 'plugin': 'com.obmevan.host.Recorder', 'parents': ['nosignal']}");

		final List<Recorder.Frame> frames = ((Recorder.Frames) nodes.get(2).getProcessor())._frames;
		// Frames must keep coming for more than 2 s, including after the resume.
		assertTrue(frames.get(frames.size() - 1)._atMillis - frames.get(0)._atMillis > 2000);
		for (int i = 0; i < frames.size(); i++) {
			// Masking with 0xf0f0f0 leaves 0 only when each channel is below 0x10, so every frame
			// must be near black even though the configured colour is red. For example, 0x0f0f0f
			// passes and 0xff0000 fails.
			assertEquals(0, frames.get(i)._rgb & 0xf0f0f0);
			// Picture timestamps must never go backwards from one recorded frame to the next,
			// including across the resume.
			assertTrue(i == 0 || frames.get(i)._packets.asVideoPicturePacket().timestampInNs() >= frames.get(i - 1)._packets.asVideoPicturePacket().timestampInNs());
		}
	}

	@Test
	public void aConfigWithNeitherImageNorColourIsRefused() throws Exception {
		try {
			// The config has no usable image or colour entry, and the run length is 0 s because
			// the chain must fail while being set up.
			run(0, "{'id': 'nosignal', 'plugin': 'com.obmevan.plugins.modification.video.NoSignalFrameFilterPlugin', 'config': {'no_signal': 'red'}}");
			// Reached only if the run returned without the expected exception. The AssertionError
			// thrown here is not caught by the handler below.
			fail();
		} catch (final IllegalArgumentException $exception) {
			// The host wraps the failure, and its cause carries the node's configuration written
			// as compact JSON.
			assertEquals("Invalid configuration: {\"no_signal\":\"red\"}", $exception.getCause().getMessage());
		}
	}
}
