/*
 * Feeds a two-colour still picture through a mock camera to two resampler nodes and records the
 * camera and both resamplers for 1.5 s. One resampler converts to 32 x 24 RGB24 and must keep the
 * red/blue split in the right place. The other has bounds equal to the camera's size and must
 * forward the camera's packet objects unchanged.
 */
package com.obmevan.plugins.video.modification.resample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.host.Host;
import com.obmevan.host.Recorder;
import com.xuggle.xuggler.IPixelFormat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XugglerVideoResamplerHostTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@Test
	public void sendsPicturesOfTheConfiguredSizeAndFormatAndForwardsThoseThatMatch() throws Exception {
		// Left half red, right half blue
		final BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, x < 32 ? 0xff0000 : 0x0000ff);
		ImageIO.write(image, "png", new File(_folder.getRoot(), "cam.png"));
		final File chain = _folder.newFile();
		// This chain sets no work folder. "rgb" asks for 32 x 24 rgb24, "same" has bounds of 64 x
		// 48, the camera's own size, and the three recorders are nodes 3, 4 and 5.
		Files.write(chain.toPath(), ("{'nodes': [{'id': 'cam', 'plugin': 'com.obmevan.plugins.capture.video.MockVideoDeviceCapturePlugin', "
			+ "'configuration': {'cam': {'source': '" + _folder.getRoot() + "/cam.png', 'width': 64, 'height': 48}}, "
			+ "'config': {'device': {'class': 'Group', 'elements': [{'class': 'VideoFrame', 'sourceID': 'cam'}, {'class': 'Metadata'}]}}}, "
			+ "{'id': 'rgb', 'plugin': 'com.obmevan.agent.plugin.xuggler_resampler.XugglerVideoResamplerPlugin', "
			+ "'config': {'video': {'class': 'VideoFrame', 'width': 32, 'height': 24, 'pixelFormat': 'rgb24'}}, 'parents': ['cam']}, "
			+ "{'id': 'same', 'plugin': 'com.obmevan.plugins.video.modification.resample.XugglerVideoResamplerPlugin', "
			+ "'config': {'bounds': {'class': 'Rectangle', 'width': 64, 'height': 48}}, 'parents': ['cam']}, "
			+ "{'id': 'camRecord', 'plugin': 'com.obmevan.host.Recorder', 'parents': ['cam']}, "
			+ "{'id': 'rgbRecord', 'plugin': 'com.obmevan.host.Recorder', 'parents': ['rgb']}, "
			+ "{'id': 'sameRecord', 'plugin': 'com.obmevan.host.Recorder', 'parents': ['same']}]}").replace("'", "\"").getBytes(StandardCharsets.UTF_8));
		final List<Host.Node> nodes = Host.run(chain, 1.5);

		final List<Recorder.Frame> captured = ((Recorder.Frames) nodes.get(3).getProcessor())._frames;
		final List<Recorder.Frame> resampled = ((Recorder.Frames) nodes.get(4).getProcessor())._frames;
		assertTrue(resampled.size() > 5);
		for (final Recorder.Frame frame : resampled) {
			assertEquals(32, frame._picture.getWidth());
			assertEquals(24, frame._picture.getHeight());
			assertEquals(IPixelFormat.Type.RGB24, frame._picture.getPixelType());
		}
		// The pixels come back row by row, so 32 * 12 + 15 = 399 is row 12, column 15: the last
		// red column of the half-width picture. Index 400 is the first blue one.
		final int[] rgb = XugglerImageUtilities.getRGB(resampled.get(0)._picture);
		// Masking with 0xf0f0f0 ignores small scaling errors; for example, 0xfe0203 becomes
		// 0xf00000.
		assertEquals(0xf00000, rgb[32 * 12 + 15] & 0xf0f0f0);
		assertEquals(0x0000f0, rgb[32 * 12 + 16] & 0xf0f0f0);
		final List<Recorder.Frame> same = ((Recorder.Frames) nodes.get(5).getProcessor())._frames;
		assertTrue(same.size() > 5);
		// The same packet instances must arrive at both recorders in the same order, compared over
		// as many frames as the shorter list holds.
		for (int i = 0; i < Math.min(same.size(), captured.size()); i++)
			assertSame(captured.get(i)._packets, same.get(i)._packets);
	}
}
