/*
 * Writes two 5 s videos and runs one chain through the host for 6 s. Camera "cuts" feeds three
 * shot-detect nodes with different thresholds plus a rate limiter, and camera "still" feeds a
 * fourth shot-detect node. In JSON order the nodes are cuts 0, shots 1, setting 2, config 3, still
 * 4, noshots 5 and limiter 6, and the tests read _nodes by these indexes. entrySeconds checks a
 * node's registered JSON, its screenshots and its shots folder, and returns the seconds of its
 * entries.
 */
package com.obmevan.plugins.video.analysis.shotdetect;

import static org.junit.Assert.assertEquals;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mock video capture -> shot detect, through the host, on two 10 fps videos played in a loop: one
 * black 1 s, white 1 s, red 2 s, white 1 s (cuts at 1, 2 and 4 s; between white and red the
 * RGB difference is 67 %), one a grey picture with a small box moving (no cut).
 */
public class ShotDetectHostTest {

	@ClassRule
	public static TemporaryFolder FOLDER = new TemporaryFolder();

	/**
	 * The colour of each second of the cuts video; frame i takes SECONDS[i / 10].
	 */
	private static final Color[] SECONDS = {Color.BLACK, Color.WHITE, Color.RED, Color.RED, Color.WHITE};

	private static List<Host.Node> _nodes;

	@BeforeClass
	public static void runChain() throws Exception {
		final File cuts = video("cuts.mp4", false), still = video("still.mp4", true);
		final File chain = FOLDER.newFile();
		// The work folder is given relative to the current one
		Files.write(chain.toPath(), ("{'workDir': '" + new File("").getAbsoluteFile().toPath().relativize(FOLDER.getRoot().toPath()) + "/work', 'nodes': [" + camera("cuts", cuts)
			+ "{'id': 'shots', 'plugin': 'com.obmevan.plugins.video.analysis.shotdetect.ShotDetectPlugin', 'args': ['id=cam'], 'parents': ['cuts']}, "
			+ "{'id': 'setting', 'plugin': 'com.obmevan.plugins.video.analysis.shotdetect.ShotDetectPlugin', 'settings': {'threshold': 80}, 'args': ['id=setting'], 'parents': ['cuts']}, "
			+ "{'id': 'config', 'plugin': 'com.obmevan.plugins.video.analysis.shotdetect.ShotDetectPlugin', 'settings': {'threshold': 80}, 'config': {'threshold': 20}, 'args': ['id=config'], 'parents': ['cuts']}, "
			+ camera("still", still) + "{'id': 'noshots', 'plugin': 'com.obmevan.plugins.video.analysis.shotdetect.ShotDetectPlugin', 'args': ['id=still'], 'parents': ['still']}, "
			+ "{'id': 'limiter', 'plugin': 'com.obmevan.plugins.video.analysis.scene_change.SceneChangeRateLimiterPlugin', 'config': {'minimumIntervalSeconds': 0}, 'parents': ['shots']}]}")
			.replace("'", "\"").getBytes(StandardCharsets.UTF_8));
		// Each node keeps its place in the array: camera() adds one node, so "still" is index 4.
		_nodes = Host.run(chain, 6);
	}

	/**
	 * Records 50 frames at 10 fps, 160 x 120, as MPEG-4. For the cuts video, frame 25 takes
	 * SECONDS[2], red. For the still video, a gray background carries a 10 x 10 yellow box at x =
	 * 2i, rows 50 to 59, so it moves from x = 0 to x = 98.
	 */
	private static File video(final String $name, final boolean $still) throws Exception {
		final File video = FOLDER.newFile($name);
		try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(video, 160, 120)) {
			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
			recorder.setFrameRate(10);
			recorder.setVideoQuality(2);
			recorder.start();
			for (int i = 0; i < 50; i++) {
				final BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_3BYTE_BGR);
				final Graphics2D graphics = image.createGraphics();
				graphics.setColor($still ? Color.GRAY : SECONDS[i / 10]);
				graphics.fillRect(0, 0, 160, 120);
				graphics.setColor(Color.YELLOW);
				if ($still) graphics.fillRect(2 * i, 50, 10, 10);
				recorder.record(new Java2DFrameConverter().convert(image));
			}
		}
		return video;
	}

	/**
	 * Returns one camera node with a trailing comma and space, so the next node can be appended
	 * directly. Its source id is "v:" plus the node id.
	 */
	private static String camera(final String $id, final File $video) {
		return "{'id': '" + $id + "', 'plugin': 'com.obmevan.plugins.capture.video.MockVideoDeviceCapturePlugin', "
			+ "'configuration': {'" + $id + "': {'source': '" + $video + "', 'width': 160, 'height': 120, 'fps': 10}}, "
			+ "'config': {'device': {'class': 'Group', 'elements': [{'class': 'VideoFrame', 'sourceID': 'v:" + $id + "'}, {'class': 'Metadata'}]}}}, ";
	}

	/**
	 * The seconds of the node's entries in the scene_change.json it registered, checking that its
	 * shots folder (named by its id) holds their images only and that each shows the frame after the cut.
	 */
	private static List<Long> entrySeconds(final int $node, final String $source, final String $id) throws Exception {
		// The key is "segments@" plus the source id, such as "segments@v:cuts".
		final File json = ((Asset) _nodes.get($node).getRegisteredOutputs().get("segments@" + $source)).getFile();
		final SceneChange shots = new Element.Serializer.Default().elementFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON,
			new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)), SceneChange.class).get();
		final List<Long> seconds = new ArrayList<>();
		for (final SceneChange.Entry entry : shots.asList()) {
			seconds.add(entry.getTimestamp().getTimestamp().toSeconds());
			// (80, 30) lies above the box's rows 50 to 59, so on the still video it always reads
			// the gray background.
			final Color shown = new Color(ImageIO.read(entry.getScreenshot().getFile()).getRGB(80, 30));
			// The expected colour is that of the entry's own second, so an entry at 2 s must show
			// SECONDS[2], red.
			final Color expected = $source.equals("v:still") ? Color.GRAY : SECONDS[seconds.get(seconds.size() - 1).intValue()];
			assertTrue(seconds + " shows " + shown, Math.abs(shown.getRed() - expected.getRed()) + Math.abs(shown.getGreen() - expected.getGreen()) + Math.abs(shown.getBlue() - expected.getBlue()) < 60);
			// Every screenshot must lie in shotdetect/<id>/shots next to the JSON.
			assertEquals(new File(json.getParentFile(), "shotdetect/" + $id + "/shots"), entry.getScreenshot().getFile().getParentFile());
		}
		// The shots folder must hold no more and no fewer files than there are entries.
		assertEquals(seconds.size(), new File(json.getParentFile(), "shotdetect/" + $id + "/shots").list().length);
		assertEquals(seconds.size(), _nodes.get($node).getSentOutputs());
		return seconds;
	}

	@Test
	public void shotDetectSavesTheFirstFrameAndEachCut() throws Exception {
		// Node 1, at the default threshold, saves the first frame at 0 s plus the cuts at 1, 2 and
		// 4 s.
		assertEquals(Arrays.asList(0L, 1L, 2L, 4L), entrySeconds(1, "v:cuts", "cam"));
	}

	@Test
	public void theEntriesSentOnNameTheirScreenshotsByAbsolutePaths() throws Exception {
		// Reads the limiter's file (node 6), which passes on the entries of "shots".
		final File json = ((Asset) _nodes.get(6).getRegisteredOutputs().get("segments@v:cuts")).getFile();
		for (final SceneChange.Entry entry : new Element.Serializer.Default().elementFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON,
			new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)), SceneChange.class).get().asList())
			assertTrue(entry.getScreenshot().getPath(), entry.getScreenshot().getFile().isAbsolute() && entry.getScreenshot().getFile().isFile());
	}

	@Test
	public void aVideoWithoutCutsGivesItsFirstFrameOnly() throws Exception {
		// Node 5 sees no cut in the moving-box video, so only its first frame is kept.
		assertEquals(Arrays.asList(0L), entrySeconds(5, "v:still", "still"));
	}

	@Test
	public void theThresholdComesFromTheConfigThenTheSettings() throws Exception {
		// At 80, only the black-to-white cut at 1 s stays, since the white and red cuts differ by
		// 67 %. At node 3 the config's 20 wins over the settings' 80, so all cuts come back.
		assertEquals(Arrays.asList(0L, 1L), entrySeconds(2, "v:cuts", "setting"));
		assertEquals(Arrays.asList(0L, 1L, 2L, 4L), entrySeconds(3, "v:cuts", "config"));
	}
}
