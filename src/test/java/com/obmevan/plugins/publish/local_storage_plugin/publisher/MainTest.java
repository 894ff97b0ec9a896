package com.obmevan.plugins.publish.local_storage_plugin.publisher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@Test
	public void copiesThePackageIntoEachDirectory() throws Exception {
		final File primary = _folder.newFile("talk.mp4");
		final File source = _folder.newFile("cam1.mp4");
		Files.write(primary.toPath(), new byte[]{1, 2, 3});
		Files.write(source.toPath(), new byte[]{4, 5});
		final File out1 = _folder.newFolder("out1");
		final File out2 = _folder.newFolder("out2");

		Main.main("--directory=" + out1 + "," + out2, "--primary=" + primary, "--source:cam1=" + source, "--title=My Talk");

		for(final File out : Arrays.asList(out1, out2)) {
			final File[] packages = out.listFiles();
			assertEquals(1, packages.length);
			assertTrue(packages[0].getName().startsWith("talk_mp4"));
			final File[] media = new File(packages[0], "media").listFiles();
			Arrays.sort(media);
			assertEquals(2, media.length);
			assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(media[0].toPath()));
			assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(media[1].toPath()));
			assertTrue(new File(packages[0], "mediapackage.json").isFile());
			assertTrue(new File(packages[0], "slides").isDirectory());
			assertTrue(new File(packages[0], "enrichment").isDirectory());
		}
	}
}
