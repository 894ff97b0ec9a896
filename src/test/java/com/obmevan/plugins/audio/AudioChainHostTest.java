/*
 * Drives the mock audio capture plug-in through Host with generated WAV tones and checks what
 * reaches the dumper and the level meter. tone() writes sine files into the shared temporary
 * folder. mic() builds a capture node whose configuration maps device names to those files, and to
 * one text file that is not audio. run() writes the chain and runs it for the given seconds. The
 * tests cover option validity, the mono 44.1 kHz output and its looping, upsampling, level values,
 * and a path that leaves the work directory.
 */
package com.obmevan.plugins.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmevan.host.Host;
import com.obmevan.plugins.audio.analysis.level.AudioLevelLink;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.utils.json.parsing.JSON;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mock audio capture (012) into the level meter (011) and the dumper (009, 010), run by the host.
 */
public class AudioChainHostTest {

	@ClassRule
	public static TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Half a second of a 440 Hz tone (a whole number of cycles, so a loop joins smoothly) of the given
	 * amplitude, written as a 16-bit WAV; the same value in every channel.
	 */
	private static void tone(final String $name, final double $amplitude, final int $rate, final int $channels) throws Exception {
		// Half a second of frames times channels times two bytes. For example, 48000 Hz stereo
		// gives 24000 × 2 × 2 = 96000 bytes.
		final ByteBuffer bytes = ByteBuffer.allocate($rate / 2 * $channels * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < $rate / 2; i++)
			for (int c = 0; c < $channels; c++) bytes.putShort((short) Math.round($amplitude * 32767 * Math.sin(2 * Math.PI * 440 * i / $rate)));
		final AudioFormat format = new AudioFormat($rate, 16, $channels, true, false);
		// The frame count rate / 2 matches the samples put into the buffer.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()), format, $rate / 2), AudioFileFormat.Type.WAVE, new File(_folder.getRoot(), $name));
	}

	private static List<Host.Node> run(final double $seconds, final String $nodes) throws Exception {
		final File chain = _folder.newFile();
		Files.write(chain.toPath(), ("{\"workDir\": \"" + _folder.getRoot() + "/work\", \"nodes\": [" + $nodes.replace("'", "\"") + "]}").getBytes(StandardCharsets.UTF_8));
		return Host.run(chain, $seconds);
	}

	private static String mic(final String $id, final String $device) {
		// The relative sources name files that tone() writes into the folder passed as pluginDir.
		// The text source uses an absolute path instead.
		return "{'id': '" + $id + "', 'plugin': 'com.obmevan.plugins.capture.audio.MockAudioDeviceCapturePlugin', 'options': true, 'pluginDir': '" + _folder.getRoot() + "', "
			+ "'configuration': {'tone': {'source': 'tone.wav', 'label': 'Tone'}, 'quiet': {'source': 'quiet.wav'}, 'loud': {'source': 'loud.wav'}, 'silent': {'source': 'silent.wav'}, "
			+ "'text': {'source': '" + _folder.getRoot() + "/text.wav'}}, "
			+ "'config': {'device': {'class': 'Group', 'elements': [{'class': 'Metadata', 'values': {'name': '" + $device + "'}}, {'class': 'AudioFormat'}]}}}";
	}

	@Test
	public void capturePlaysTheFileInALoopAsMono44kHzAndTheDumperWritesIt() throws Exception {
		// A 48 kHz stereo source, so the plug-in has to convert it to mono at 44.1 kHz.
		tone("tone.wav", 0.5, 48000, 2);
		Files.write(new File(_folder.getRoot(), "text.wav").toPath(), "not audio".getBytes(StandardCharsets.UTF_8));
		final List<Host.Node> nodes = run(1.5, mic("mic", "tone") + ", {'id': 'dump', 'plugin': 'com.obmevan.plugins.audio.analysis.dumper.AudioDumperPlugin', 'parents': ['mic'], "
			+ "'config': {'filename': {'class': 'TextElement', 'label': 'File Name', 'value': 'tone.raw', 'format': 'TEXT'}}}");

		final List<Map<String, Object>> devices = (List<Map<String, Object>>) ((Map<String, Object>) JSON.JSON.parse(nodes.get(0).getOptions().getContent(), Map.class).getVal().get("device")).get("values");
		for (final Map<String, Object> device : devices) {
			final Map<String, Object> metadata = (Map<String, Object>) ((Map<String, Object>) ((List<Object>) device.get("elements")).get(0)).get("values");
			// The device name is the message. Only a:text must be marked not valid, and every
			// other device must be marked valid.
			assertEquals((String) metadata.get("name"), !metadata.get("name").equals("a:text"), metadata.get("valid"));
		}
		// The dumper registers its output as "raw:" followed by the device name.
		final File raw = ((Asset) nodes.get(1).getRegisteredOutputs().get("raw:a:tone")).getFile();
		assertEquals(new File(_folder.getRoot(), "work/dump/tone.raw"), raw);
		assertEquals(1, nodes.get(1).getSentOutputs());
		// Mono, 44.1 kHz and big-endian, as the packets' format says; paced, and looped past the file's half second
		final short[] samples = new short[(int) raw.length() / 2];
		ByteBuffer.wrap(Files.readAllBytes(raw.toPath())).asShortBuffer().get(samples);
		// Between 24255 and 74970 samples for a 1.5 s run.
		assertTrue(samples.length + " samples", samples.length > 0.55 * 44100 && samples.length < 1.7 * 44100);
		for (int i = 0; i < samples.length; i++)
			assertEquals("sample " + i, 0.5 * 32767 * Math.sin(2 * Math.PI * 440 * i / 44100), samples[i], 12);
	}

	@Test
	public void aSourceBelow44kHzIsUpsampledWhole() throws Exception {
		// Mono at 22050 Hz, half the output rate.
		tone("tone.wav", 0.5, 22050, 1);
		final List<Host.Node> nodes = run(1.5, mic("mic", "tone") + ", {'id': 'dump', 'plugin': 'com.obmevan.plugins.audio.analysis.dumper.AudioDumperPlugin', 'parents': ['mic'], "
			+ "'config': {'filename': 'low.raw'}}");

		final File raw = ((Asset) nodes.get(1).getRegisteredOutputs().get("raw:a:tone")).getFile();
		final short[] samples = new short[(int) raw.length() / 2];
		ByteBuffer.wrap(Files.readAllBytes(raw.toPath())).asShortBuffer().get(samples);
		assertTrue(samples.length + " samples", samples.length > 0.55 * 44100 && samples.length < 1.7 * 44100);
		// A quarter second, within the file's first pass, steps no more than the 440 Hz tone does at 44.1 kHz
		for (int i = 1; i < 11025; i++)
			assertTrue("sample " + i, Math.abs(samples[i] - samples[i - 1]) <= 0.5 * 32767 * 2 * Math.PI * 440 / 44100 + 12);
	}

	@Test
	public void levelsFollowTheAmplitudeOfEachSource() throws Exception {
		tone("quiet.wav", 0.25, 44100, 1);
		tone("loud.wav", 0.75, 44100, 1);
		tone("silent.wav", 0, 44100, 1);
		final StringBuilder nodes = new StringBuilder();
		for (final String source : new String[]{"quiet", "loud", "silent"}) {
			// Each source gets its own capture node named a:<source> with a level node as its
			// child, so level nodes sit at indices 1, 3 and 5.
			nodes.append(mic(source, "a:" + source)).append(", {'id': '" + source + "-level', 'plugin': 'com.obmevan.plugins.audio.analysis.level.AudioLevelPlugin', 'parents': ['" + source + "'], "
				+ "'settings': {'queue-size': 10}, 'config': {'calculatePPM': true, 'calculateMaxPeak': true, 'calculateMinPeak': true, 'calculateNoiseFloor': true, 'calculateRMS': true}}, ");
		}
		// Drops the trailing ", " left by the last node.
		final List<Host.Node> chain = run(1, nodes.substring(0, nodes.length() - 2));

		final Map<String, Number> quiet = ((AudioLevelLink) chain.get(1).getProcessor()).getAudioLevels().get("a:quiet");
		final Map<String, Number> loud = ((AudioLevelLink) chain.get(3).getProcessor()).getAudioLevels().get("a:loud");
		final Map<String, Number> silent = ((AudioLevelLink) chain.get(5).getProcessor()).getAudioLevels().get("a:silent");
		// 0.25 × 32767 ≈ 8192 and 0.75 × 32767 ≈ 24575. A sine's RMS is its peak / √2 ≈ 17377.
		assertEquals(8192, quiet.get("Peak").intValue(), 2);
		assertEquals(24575, loud.get("Peak").intValue(), 2);
		assertEquals(24575 / Math.sqrt(2), loud.get("RMS").intValue(), 40);
		assertEquals(24575, loud.get("MaxPeak").intValue(), 2);
		// 20·log10(0.25) ≈ -12.04 and 20·log10(0.75) ≈ -2.50 are reported as -12 and -2. Silence
		// is reported as -96.
		assertEquals(-12, quiet.get("DB"));
		assertEquals(-2, loud.get("DB"));
		assertEquals(-96, silent.get("DB"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void theDumperRefusesAFileOutsideItsWorkingDirectory() throws Exception {
		// "../" climbs out of the dumper's working directory, so the run must throw.
		run(1, "{'id': 'dump', 'plugin': 'com.obmevan.plugins.audio.analysis.dumper.AudioDumperPlugin', 'config': {'filename': '../escape.raw'}}");
	}
}
