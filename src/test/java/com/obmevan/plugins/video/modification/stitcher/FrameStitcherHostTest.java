/*
 * Runs the video stitcher inside a Host chain: two single-colour cameras feed a stitch node, and a
 * Recorder node collects its output. run writes the chain file around whatever stitch node a test
 * passes, and camera writes each camera's PNG into the temporary folder and returns its node.
 * composes then samples pixels of the last recorded frame under either compositor, and a
 * configuration without inputs must make Host.run throw.
 */
package com.obmevan.plugins.video.modification.stitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.host.Host;
import com.obmevan.host.Recorder;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrameStitcherHostTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Single quotes become double quotes only after the whole string is built, so every fragment,
	 * the stitch node included, can use single quotes. Callers read the result by index: 2 is the
	 * stitch node and 3 is the recorder, their order in the nodes array.
	 */
	private List<Host.Node> run(final String $stitcher) throws Exception {
		final File chain = _folder.newFile();
		Files.write(chain.toPath(), ("{'nodes': [" + camera("left", 0xff0000) + ", " + camera("right", 0x0000ff) + ", " + $stitcher
			+ ", {'id': 'record', 'plugin': 'com.obmevan.host.Recorder', 'parents': ['stitch']}]}").replace("'", "\"").getBytes(StandardCharsets.UTF_8));
		return Host.run(chain, 1.5);
	}

	/**
	 * The PNG's name, the configuration key and the VideoFrame sourceID all come from the same id.
	 */
	private String camera(final String $id, final int $rgb) throws Exception {
		final BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				image.setRGB(x, y, $rgb);
		ImageIO.write(image, "png", new File(_folder.getRoot(), $id + ".png"));
		return "{'id': '" + $id + "', 'plugin': 'com.obmevan.plugins.capture.video.MockVideoDeviceCapturePlugin', "
			+ "'configuration': {'" + $id + "': {'source': '" + _folder.getRoot() + "/" + $id + ".png', 'width': 40, 'height': 30}}, "
			+ "'config': {'device': {'class': 'Group', 'elements': [{'class': 'VideoFrame', 'sourceID': '" + $id + "'}, {'class': 'Metadata'}]}}}";
	}

	/**
	 * Each source in its rectangle of a 640x240 canvas, side by side, over the green background.
	 */
	private void composes(final boolean $native) throws Exception {
		final List<Host.Node> nodes = run("{'id': 'stitch', 'plugin': 'com.obmevan.video_stitcher_plugin.VideoStitcherPlugin', 'parents': ['left', 'right'], "
			+ "'settings': {'use-native-compositor': " + $native + "}, 'config': {'backgroundColor': {'class': 'Color', 'green': 255}, 'resolution': '640x240', "
			+ "'inputs': {'class': 'ElementList', 'values': ["
			+ "{'class': 'Group', 'elements': [{'class': 'VideoFrame', 'sourceID': 'v:left'}, {'class': 'Rectangle', 'width': 320, 'height': 240}]}, "
			+ "{'class': 'Group', 'elements': [{'class': 'VideoFrame', 'sourceID': 'v:right'}, {'class': 'Rectangle', 'x': 340, 'y': 20, 'width': 280, 'height': 200}]}]}}}");

		// The processor's toString is what shows whether the setting selected the native
		// compositor.
		assertEquals($native, nodes.get(2).getProcessor().toString().contains("NativeFrameCompositor"));
		final List<Recorder.Frame> frames = ((Recorder.Frames) nodes.get(3).getProcessor())._frames;
		assertTrue(frames.size() > 10);
		final IVideoPicture picture = frames.get(frames.size() - 1)._picture;
		assertEquals(640, picture.getWidth());
		assertEquals(240, picture.getHeight());
		// Because each source is a single colour, the checks hold however the 40x30 frame is
		// scaled into its rectangle.
		final int[] rgb = XugglerImageUtilities.getRGB(picture);
		// Samples run row by row, so (340, 20) reads index 20*640+340 = 13140. Masking with
		// 0xf0f0f0 keeps the top four bits of each channel, so 0xfe0203 still matches 0xf00000.
		// Each pair is the last pixel inside a rectangle and the first outside it: left spans
		// 0..319 by 0..239, and right spans 340..619 by 20..219.
		for (final int[] point : new int[][] { { 0, 0, 0xf00000 }, { 319, 239, 0xf00000 }, { 330, 120, 0x00f000 }, { 339, 19, 0x00f000 },
				{ 340, 20, 0x0000f0 }, { 619, 219, 0x0000f0 }, { 620, 220, 0x00f000 } })
			assertEquals("at " + point[0] + "," + point[1], point[2], rgb[point[1] * 640 + point[0]] & 0xf0f0f0);
	}

	@Test
	public void composesWithTheNativeCompositor() throws Exception {
		composes(true);
	}

	@Test
	public void composesWithTheLegacyStitcher() throws Exception {
		composes(false);
	}

	@Test
	public void aConfigWithoutInputsIsRefused() throws Exception {
		try {
			// The config has a resolution and background but no inputs, and the expected message
			// names the node by its id.
			run("{'id': 'stitch', 'plugin': 'com.obmevan.plugins.video.modification.stitcher.FrameStitcherPlugin', 'parents': ['left', 'right'], "
				+ "'config': {'backgroundColor': {'class': 'Color'}, 'resolution': '640x240'}}");
			fail();
		} catch (final IllegalArgumentException $exception) {
			assertEquals("Invalid configuration of stitch", $exception.getMessage());
		}
	}
}
