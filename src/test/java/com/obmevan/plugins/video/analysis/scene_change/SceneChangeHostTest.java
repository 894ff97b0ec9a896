/*
 * Writes the looping test video once for the class with JavaCV, runs the three-node chain through
 * the host for 4 s, and lets each test read the scene_change JSON that a node registered under
 * "segments@v:cam". Entries are parsed with the element serializer, and each screenshot is checked
 * by its centre pixel against the colour expected after its cut. The last test instead starts the
 * host in a separate JVM with a one-node chain and checks its exit code and combined output.
 */
package com.obmevan.plugins.video.analysis.scene_change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obmevan.host.Host;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.SceneChange;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mock video capture -> scene change -> rate limiter (2 s), through the host, on a 10 fps video that
 * plays in a loop: black 1 s, white 1 s, red 2 s, white 1 s. Its cuts are at 1, 2 and 4 s, and at 0
 * s when it starts again.
 */
public class SceneChangeHostTest {

	@ClassRule
	public static TemporaryFolder FOLDER = new TemporaryFolder();

	/**
	 * Maps the second of each cut to the colour that follows it. entrySeconds falls back to
	 * Color.GRAY (128, 128, 128) for any other second, and no solid colour of the video lies
	 * within its tolerance of gray; black, for instance, is 384 away. An entry at an unexpected
	 * second therefore fails.
	 */
	private static final Map<Long, Color> AFTER_CUT = Map.of(0L, Color.BLACK, 1L, Color.WHITE, 2L, Color.RED, 4L, Color.WHITE);

	/**
	 * Set once by runChain and shared by the tests: index 0 is the camera, 1 the scene change node
	 * and 2 the limiter.
	 */
	private static List<Host.Node> _nodes;

	@BeforeClass
	public static void runChain() throws Exception {
		final File video = FOLDER.newFile("cuts.mp4");
		// 160 x 120 MPEG-4 at 10 fps. Each colour is written as 10 frames, or 1 s, so red listed
		// twice lasts 2 s and the whole video is 50 frames, or 5 s.
		try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(video, 160, 120)) {
			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
			recorder.setFrameRate(10);
			recorder.setVideoQuality(2);
			recorder.start();
			for (final Color color : new Color[]{Color.BLACK, Color.WHITE, Color.RED, Color.RED, Color.WHITE}) {
				final BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_3BYTE_BGR);
				final Graphics2D graphics = image.createGraphics();
				graphics.setColor(color);
				graphics.fillRect(0, 0, 160, 120);
				// A new converter is made for each frame.
				for (int i = 0; i < 10; i++) recorder.record(new Java2DFrameConverter().convert(image));
			}
		}
		// The scene change node has a save timeout of 0 and the argument id=cam. The limiter
		// passes only entries at least 2 s apart, and the chain runs for 4 s.
		_nodes = Host.run(chain("{'id': 'camera', 'plugin': 'com.obmevan.plugins.capture.video.MockVideoDeviceCapturePlugin', "
			+ "'configuration': {'cam': {'source': '" + video + "', 'width': 160, 'height': 120, 'fps': 25}}, "
			+ "'config': {'device': {'class': 'Group', 'elements': [{'class': 'VideoFrame', 'sourceID': 'v:cam'}, {'class': 'Metadata'}]}}}, "
			+ "{'id': 'scenes', 'plugin': 'com.obmevan.plugins.video.analysis.scene_change.SceneChangePlugin', 'config': {'saveTimeout': 0}, 'args': ['id=cam'], 'parents': ['camera']}, "
			+ "{'id': 'limiter', 'plugin': 'com.obmevan.plugins.video.analysis.scene_change.SceneChangeRateLimiterPlugin', 'config': {'minimumIntervalSeconds': 2}, 'parents': ['scenes']}"), 4);
	}

	/**
	 * Builds a chain file the same way for every test, with apostrophes turned into double quotes.
	 */
	private static File chain(final String $nodes) throws Exception {
		final File chain = FOLDER.newFile();
		// The work folder is given relative to the current one
		Files.write(chain.toPath(), ("{\"workDir\": \"" + new File("").getAbsoluteFile().toPath().relativize(FOLDER.getRoot().toPath()) + "/work\", \"nodes\": [" + $nodes.replace("'", "\"") + "]}").getBytes(StandardCharsets.UTF_8));
		return chain;
	}

	/**
	 * The entries of the node's scene_change.json, which it registered as its output, checking that
	 * each screenshot shows the frame after its cut.
	 */
	private static List<Long> entrySeconds(final Host.Node $node) throws Exception {
		// The asset registered under "segments@v:cam" is the JSON file the node wrote.
		final File json = ((Asset) $node.getRegisteredOutputs().get("segments@v:cam")).getFile();
		final SceneChange scenes = new Element.Serializer.Default().elementFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON,
			new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)), SceneChange.class).get();
		for (final SceneChange.Entry entry : scenes.asList()) {
			// Timestamps are cut to whole seconds, so a cut at 1.03 s counts as 1.
			final long second = entry.getTimestamp().getTimestamp().toSeconds();
			// (80, 60) is the centre of the 160 x 120 screenshot.
			final Color shown = new Color(ImageIO.read(entry.getScreenshot().getFile()).getRGB(80, 60)), expected = AFTER_CUT.getOrDefault(second, Color.GRAY);
			// The summed channel difference must stay under 60 to allow for compression error. For
			// example, a shown (250, 5, 3) against red (255, 0, 0) sums to 13.
			assertTrue(second + " s shows " + shown, Math.abs(shown.getRed() - expected.getRed()) + Math.abs(shown.getGreen() - expected.getGreen()) + Math.abs(shown.getBlue() - expected.getBlue()) < 60);
			assertEquals("v:cam", entry.getSourceID());
			// Every saved entry must report a difference of at least 0.2.
			assertTrue(entry.getPercentDifferent() >= 0.2);
		}
		return scenes.asList().stream().map($entry -> $entry.getTimestamp().getTimestamp().toSeconds()).collect(Collectors.toList());
	}

	@Test
	public void sceneChangeSavesTheFramesAfterTheCutsOnly() throws Exception {
		final List<Long> seconds = entrySeconds(_nodes.get(1));
		// The first three entries must be the cuts at 1, 2 and 4 s; any later entries need only be
		// seconds listed in AFTER_CUT, such as the 0 s of the loop's restart.
		assertEquals(Arrays.asList(1L, 2L, 4L), seconds.subList(0, 3));
		assertTrue(seconds.toString(), AFTER_CUT.keySet().containsAll(seconds));
		// The node must have sent exactly one output for each entry in its file.
		assertEquals(seconds.size(), _nodes.get(1).getSentOutputs());
	}

	@Test
	public void rateLimiterDropsEntriesCloserThanItsInterval() throws Exception {
		// 2 s comes 1 s after 1 s; the loop's entries come before the last one passed
		assertEquals(Arrays.asList(1L, 4L), entrySeconds(_nodes.get(2)));
		// The limiter sent only the two entries that passed.
		assertEquals(2, _nodes.get(2).getSentOutputs());
	}

	@Test
	public void theEntriesSentOnNameTheirScreenshotsByAbsolutePaths() throws Exception {
		// Reads the limiter's file (node 2). Its screenshot paths must be absolute and name files
		// that exist.
		final File json = ((Asset) _nodes.get(2).getRegisteredOutputs().get("segments@v:cam")).getFile();
		for (final SceneChange.Entry entry : new Element.Serializer.Default().elementFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON,
			new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)), SceneChange.class).get().asList())
			assertTrue(entry.getScreenshot().getPath(), entry.getScreenshot().getFile().isAbsolute() && entry.getScreenshot().getFile().isFile());
	}

	@Test
	public void aChainWithoutTheNativeDetectorReportsThePlugInUnavailable() throws Exception {
		// Runs the host's main in a new JVM with this JVM's classpath and a chain whose only node
		// is the scene change plug-in. Error output is merged into standard output.
		final Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Host.class.getName(),
			chain("{'id': 'scenes', 'plugin': 'com.obmevan.plugins.video.analysis.scene_change.SceneChangePlugin'}").getPath()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		final String output = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertNotEquals(0, host.waitFor());
		assertTrue(output, output.contains("Plug-in com.obmevan.plugins.video.analysis.scene_change.SceneChangePlugin of scenes is unavailable: its @Init returned false"));
	}
}
