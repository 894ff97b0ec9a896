/*
 * Starts the capture-card daemon from its fixed directory once. It then runs one three-second
 * chain for all tests with stdout captured: throttled card video into a scene-change node, card
 * audio from a second node built by the video node's factory into a level meter, and service calls
 * on the video node. The tests check the offered devices and thumbnails, frame and packet counts,
 * scene screenshots, audio levels and the printed service results. Two further tests run short
 * chains of their own. The daemon is closed after the class.
 */
package com.obmevan.plugins.capture.blackmagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obmevan.blackmagic_daemon.BlackmagicDaemon;
import com.obmevan.host.Host;
import com.obmevan.plugins.audio.analysis.level.AudioLevelLink;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.SceneChange;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The capture card plug-in (014) run by the host with the daemon on its fixed path (the only test class that uses it):
 * card video into the scene change (020), card audio, from the same plug-in and so the same reader, into the level
 * meter (011), and the plug-in's services.
 */
public class BlackMagicChainHostTest {

	@ClassRule
	public static TemporaryFolder _folder = new TemporaryFolder();

	private static BlackmagicDaemon _daemon;
	private static List<Host.Node> _nodes;
	private static String _printed;

	@BeforeClass
	public static void runChain() throws Exception {
		// The daemon is created before any chain runs.
		_daemon = new BlackmagicDaemon(new File(BlackmagicDaemon.DIRECTORY));
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// stdout is redirected with autoflush so the host's printed service results collect in the
		// buffer. It is restored in finally even if the run throws.
		System.setOut(new PrintStream(printed, true));
		try {
			// The calls run in list order: set a 900 ms detection timeout, redetect devices, ask
			// for progress, then read the settings back.
			_nodes = run(3, "{'id': 'video', 'plugin': 'com.obmevan.plugins.capture.blackmagic.BlackMagicVideoCapturePlugin', 'options': true, 'settings': {'throttle-fps': 10}, "
				+ "'config': {'device': {'class': 'Group', 'elements': [{'class': 'Metadata', 'values': {'name': 'bmd:0:hdmi:2'}}, {'class': 'VideoFrame'}]}}, "
				+ "'calls': [{'service': 'settings.set', 'args': [{'detection-timeout-millis': 900}]}, {'service': 'redetectDevices'}, {'service': 'getRedetectionProgress'}, {'service': 'settings.get'}]}, "
				+ "{'id': 'audio', 'plugin': 'com.obmevan.plugins.capture.blackmagic.BlackMagicVideoCapturePlugin', 'factoryOf': 'video', "
				+ "'config': {'device': {'class': 'Group', 'elements': [{'class': 'Metadata', 'values': {'name': 'bmd:0:embedded'}}, {'class': 'AudioFormat'}]}}}, "
				+ "{'id': 'scenes', 'plugin': 'com.obmevan.plugins.video.analysis.scene_change.SceneChangePlugin', 'config': {'saveTimeout': 0, 'minimumImageDifference': 1}, "
				+ "'args': ['id=bmd:0:hdmi:2'], 'parents': ['video']}, "
				+ "{'id': 'level', 'plugin': 'com.obmevan.plugins.audio.analysis.level.AudioLevelPlugin', 'parents': ['audio'], 'config': {'calculatePPM': true, 'calculateRMS': true}}");
		} finally {
			System.setOut(out);
		}
		_printed = printed.toString(StandardCharsets.UTF_8.name());
	}

	@AfterClass
	public static void stopDaemon() throws Exception {
		_daemon.close();
	}

	private static List<Host.Node> run(final double $seconds, final String $nodes) throws Exception {
		final File chain = _folder.newFile();
		Files.write(chain.toPath(), ("{\"workDir\": \"" + _folder.getRoot() + "/work\", \"nodes\": [" + $nodes.replace("'", "\"") + "]}").getBytes(StandardCharsets.UTF_8));
		return Host.run(chain, $seconds);
	}

	@Test
	public void optionsOfferEachTestedModeWithItsThumbnailAndEachAudioInput() throws Exception {
		final List<Map<String, Object>> devices = (List<Map<String, Object>>) ((Map<String, Object>) JSON.JSON.parse(_nodes.get(0).getOptions().getContent(), Map.class).getVal().get("device")).get("values");
		// The stand-in's card: HDMI and component in five modes, composite and S-video in the three SD ones; two audio inputs
		assertEquals(18, devices.size());
		// Finds each device's name through the element whose class is Metadata, not by its
		// position.
		final List<Object> names = devices.stream().map($device -> ((Map<String, Object>) ((Map<String, Object>) ((List<Object>) $device.get("elements")).stream()
			.filter($element -> "Metadata".equals(((Map<String, Object>) $element).get("class"))).findFirst().get()).get("values")).get("name")).collect(Collectors.toList());
		assertTrue(names.toString(), names.containsAll(List.of("bmd:0:hdmi:0", "bmd:0:hdmi:4", "bmd:0:svideo:2", "bmd:0:analog", "bmd:0:embedded")));
		// The third device's third element is read as a thumbnail asset with a file path. A
		// 720x576 picture is expected.
		final Map<String, Object> pal = (Map<String, Object>) ((List<Object>) devices.get(2).get("elements")).get(2);
		final BufferedImage thumbnail = ImageIO.read(new File((String) pal.get("path")));
		assertEquals(List.of(720, 576), List.of(thumbnail.getWidth(), thumbnail.getHeight()));
	}

	@Test
	public void videoReachesTheSceneChangeAtTheThrottledRateAndMoves() throws Exception {
		final int sent = _nodes.get(0).getSentOutputs();
		// Three seconds at the 10 fps throttle is about 30 pictures, and 20 to 32 are accepted.
		assertTrue(sent + " pictures", sent >= 20 && sent <= 32);
		final File json = ((Asset) _nodes.get(2).getRegisteredOutputs().get("segments@bmd:0:hdmi:2")).getFile();
		// Parses the segments file back into a SceneChange element and its list of entries.
		final List<SceneChange.Entry> scenes = new Element.Serializer.Default().elementFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON,
			new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)), SceneChange.class).get().asList();
		// Nearly every sent picture must have produced a scene, allowing for two that did not.
		assertTrue(scenes.size() + " scenes", scenes.size() >= sent - 2);
		// Timed from the shared clock; each screenshot shows the ramp moved on
		assertTrue(scenes.get(0).getTimestamp().getTimestamp().toMillis() < 500);
		final BufferedImage first = ImageIO.read(scenes.get(0).getScreenshot().getFile()), second = ImageIO.read(scenes.get(1).getScreenshot().getFile());
		assertEquals(List.of(720, 576), List.of(first.getWidth(), first.getHeight()));
		// The pixel at (0, 100) must differ between the first two screenshots.
		assertNotEquals(first.getRGB(0, 100), second.getRGB(0, 100));
	}

	@Test
	public void audioReachesTheLevelMeterAsTheCardsTone() throws Exception {
		final int sent = _nodes.get(1).getSentOutputs();
		// 2048 frames of 44.1 kHz mono a packet
		assertTrue(sent + " packets", sent >= 50 && sent <= 70);
		final Map<String, Number> levels = ((AudioLevelLink) _nodes.get(3).getProcessor()).getAudioLevels().get("bmd:0:embedded");
		// A peak of 10000 gives an RMS of about 7071.
		assertEquals(10000, levels.get("Peak").intValue(), 2);
		assertEquals(10000 / Math.sqrt(2), levels.get("RMS").intValue(), 40);
	}

	@Test
	public void servicesAreCalledByName() {
		// The host prints "<node id> <service> returned <result as JSON>" for each call.
		assertTrue(_printed, _printed.contains("video settings.set returned {\"detection-timeout-millis\":900}"));
		assertTrue(_printed, _printed.contains("video redetectDevices returned {\"device\":{\"class\":\"ElementList\""));
		assertTrue(_printed, _printed.contains("video getRedetectionProgress returned 1.0"));
		assertTrue(_printed, _printed.contains("video settings.get returned {\"detection-timeout-millis\":900}"));
	}

	@Test
	public void anAudioInputOfAnAbsentCardStartsAndStops() throws Exception {
		// Card 1 does not exist, yet the node still has to end TERMINATED after the one-second
		// run.
		final List<Host.Node> nodes = run(1, "{'id': 'audio', 'plugin': 'com.obmevan.plugins.capture.blackmagic.BlackMagicVideoCapturePlugin', "
			+ "'config': {'device': {'class': 'Group', 'elements': [{'class': 'Metadata', 'values': {'name': 'bmd:1:embedded'}}, {'class': 'AudioFormat'}]}}}");
		assertEquals(Processor.STATE.TYPE.TERMINATED, nodes.get(0).getProcessor().getState().getType());
	}

	@Test(expected = IllegalArgumentException.class)
	public void aConfigWithoutADeviceIsRefused() throws Exception {
		// A sourceID alone, with no device group, must be refused.
		run(1, "{'id': 'video', 'plugin': 'com.obmevan.plugins.capture.blackmagic.BlackMagicVideoCapturePlugin', 'config': {'sourceID': 'bmd:0:hdmi:2'}}");
	}
}
