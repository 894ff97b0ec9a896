/*
 * Runs the mock video capture plug-in through Host on media that JavaCV generates once per class:
 * a 64x48 clip at 25 fps and a 63x47 PNG, each filled with one colour. camera() builds a node
 * offering three sources, one of them a file that is never made. The tests count frames, check
 * option validity and thumbnail colour, pause a still device, offer a text file as not valid,
 * refuse a device with no VideoFrame, and check the FPS throttle.
 */
package com.obmevan.plugins.capture.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmevan.host.Host;
import com.obmevan.share.utils.json.parsing.JSON;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mock video capture (015) alone and followed by the FPS throttle (018), run by the host.
 */
public class MockVideoChainHostTest {

	@ClassRule
	public static TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * A 64x48 one-second clip at 25 fps and a 63x47 image (odd sizes have chroma planes of the rounded-up half).
	 */
	private static void makeMedia() throws Exception {
		// still.png is written last, so if it exists both media files do.
		if (new File(_folder.getRoot(), "still.png").exists()) return;
		final FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(new File(_folder.getRoot(), "clip.mp4"), 64, 48);
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		recorder.setFrameRate(25);
		recorder.start();
		// 25 frames at 25 fps make one second, each a solid colour.
		for (int i = 0; i < 25; i++) recorder.record(new Java2DFrameConverter().convert(image(64, 48, new Color(200, 30, 60))));
		recorder.close();
		ImageIO.write(image(63, 47, new Color(20, 120, 220)), "png", new File(_folder.getRoot(), "still.png"));
	}

	private static BufferedImage image(final int $width, final int $height, final Color $color) {
		final BufferedImage image = new BufferedImage($width, $height, BufferedImage.TYPE_3BYTE_BGR);
		final Graphics2D graphics = image.createGraphics();
		graphics.setColor($color);
		graphics.fillRect(0, 0, $width, $height);
		graphics.dispose();
		return image;
	}

	private static List<Host.Node> run(final double $seconds, final String $nodes) throws Exception {
		makeMedia();
		final File chain = _folder.newFile();
		// DIR becomes the folder path before quotes are turned into double quotes.
		Files.write(chain.toPath(), ("{\"workDir\": \"" + _folder.getRoot() + "/work\", \"nodes\": [" + $nodes.replace("DIR", _folder.getRoot().getPath()).replace("'", "\"") + "]}").getBytes(StandardCharsets.UTF_8));
		return Host.run(chain, $seconds);
	}

	private static String camera(final String $id, final String $device, final String $calls) {
		// clip runs at 25 fps, still at 20 fps, and gone points to a file that is never created.
		return "{'id': '" + $id + "', 'plugin': 'com.obmevan.plugins.capture.video.MockVideoDeviceCapturePlugin', 'options': true, "
			+ "'configuration': {'clip': {'source': 'DIR/clip.mp4', 'fps': 25, 'width': 64, 'height': 48, 'label': 'Clip'}, "
			+ "'still': {'source': 'DIR/still.png', 'fps': 20, 'width': 63, 'height': 47}, 'gone': {'source': 'DIR/gone.png', 'width': 64, 'height': 48}}, "
			+ "'config': {'device': {'class': 'Group', 'elements': [{'class': 'VideoFrame', 'sourceID': '" + $device + "'}, {'class': 'Metadata', 'values': {}}]}}, 'calls': [" + $calls + "]}";
	}

	@Test
	public void playsAVideoInALoopAndSendsAStillImageAtTheDeviceRateAndOffersThumbnails() throws Exception {
		final List<Host.Node> nodes = run(3, camera("video", "clip", "") + ", " + camera("image", "v:still", ""));

		// Three seconds gives about 75 clip frames, with 52.5 to 80 accepted, and 60 still frames,
		// with 42 to 64 accepted.
		assertTrue(nodes.get(0).getSentOutputs() + " frames of the clip", nodes.get(0).getSentOutputs() >= 0.7 * 75 && nodes.get(0).getSentOutputs() <= 80);
		assertTrue(nodes.get(1).getSentOutputs() + " frames of the image", nodes.get(1).getSentOutputs() >= 0.7 * 60 && nodes.get(1).getSentOutputs() <= 64);

		final List<Map<String, Object>> devices = (List<Map<String, Object>>) ((Map<String, Object>) JSON.JSON.parse(nodes.get(0).getOptions().getContent(), Map.class).getVal().get("device")).get("values");
		assertEquals(3, devices.size());
		for (int i = 0; i < 3; i++) {
			final List<Map<String, Object>> elements = (List<Map<String, Object>>) devices.get(i).get("elements");
			// Metadata is the last element. The first two devices must be valid and gone must not
			// be.
			final Map<String, Object> metadata = elements.get(elements.size() - 1);
			assertEquals(i < 2, ((Map<String, Object>) metadata.get("values")).get("valid"));
			if (i == 2) continue;
			// The second element is the thumbnail asset, 64 or 63 pixels wide.
			final BufferedImage thumbnail = ImageIO.read(new File((String) elements.get(1).get("path")));
			assertEquals(i == 0 ? 64 : 63, thumbnail.getWidth());
			final Color color = new Color(thumbnail.getRGB(31, 23)), expected = i == 0 ? new Color(200, 30, 60) : new Color(20, 120, 220);
			// The summed channel differences at a central pixel may reach 12, which allows for
			// lossy encoding.
			assertTrue(color + " in the thumbnail", Math.abs(color.getRed() - expected.getRed()) + Math.abs(color.getGreen() - expected.getGreen()) + Math.abs(color.getBlue() - expected.getBlue()) <= 12);
		}
	}

	@Test
	public void aPausedStillImageDeviceSendsNothing() throws Exception {
		// A pause at 1 s in a 2 s run. At 20 fps the first second alone is 20 frames, so at most
		// 24 are accepted.
		final List<Host.Node> nodes = run(2, camera("image", "still", "{'at': 1, 'event': 'pause'}"));

		assertTrue(nodes.get(0).getSentOutputs() + " frames of the image", nodes.get(0).getSentOutputs() <= 24);
	}

	/**
	 * The 60 s limit turns a hang while probing the text file into a failure.
	 */
	@Test(timeout = 60000)
	public void aSourceThatIsNeitherVideoNorImageIsOfferedAsNotValid() throws Exception {
		Files.write(new File(_folder.getRoot(), "notes.txt").toPath(), "notes".getBytes(StandardCharsets.UTF_8));
		final List<Host.Node> nodes = run(1, "{'id': 'notes', 'plugin': 'com.obmevan.plugins.capture.video.MockVideoDeviceCapturePlugin', 'options': true, "
			+ "'configuration': {'notes': {'source': 'DIR/notes.txt', 'width': 64, 'height': 48}}, "
			+ "'config': {'device': {'class': 'Group', 'elements': [{'class': 'VideoFrame', 'sourceID': 'notes'}, {'class': 'Metadata', 'values': {}}]}}}");

		assertTrue(nodes.get(0).getOptions().getContent(), nodes.get(0).getOptions().getContent().contains("\"valid\":false"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aDeviceWithoutAVideoFrameIsRefused() throws Exception {
		// Only Metadata and AudioFormat elements, with no VideoFrame, so the run must throw.
		run(1, "{'id': 'camera', 'plugin': 'com.obmevan.plugins.capture.video.MockVideoDeviceCapturePlugin', "
			+ "'config': {'device': {'class': 'Group', 'elements': [{'class': 'Metadata', 'values': {}}, {'class': 'AudioFormat'}]}}}");
	}

	@Test
	public void theThrottleForwardsAtTheConfiguredRate() throws Exception {
		final List<Host.Node> nodes = run(3, camera("image", "still", "") + ", "
			+ "{'id': 'range', 'plugin': 'com.obmevan.plugins.video.FPSThrottlePlugin', 'config': {'fps': {'class': 'Range', 'min': 0, 'max': 30, 'value': 10}}, 'parents': ['image']}, "
			+ "{'id': 'number', 'plugin': 'com.obmevan.plugins.video.FPSThrottlePlugin', 'config': {'fps': 5}, 'parents': ['image']}");

		assertTrue(nodes.get(0).getSentOutputs() + " frames of the image", nodes.get(0).getSentOutputs() >= 0.7 * 60);
		// 10 fps over 3 s is 30 frames, with 24 to 34 accepted. 5 fps is 15 frames, with 12 to 18
		// accepted.
		assertTrue(nodes.get(1).getSentOutputs() + " frames at 10 fps", nodes.get(1).getSentOutputs() >= 24 && nodes.get(1).getSentOutputs() <= 34);
		assertTrue(nodes.get(2).getSentOutputs() + " frames at 5 fps", nodes.get(2).getSentOutputs() >= 12 && nodes.get(2).getSentOutputs() <= 18);
	}
}
