/*
 * Runs the local-storage publisher from its command line and checks the package folders it writes.
 * One test copies into two directories at once, and another names the package by its id when there
 * is no primary file. A third counts this process's open file descriptors over repeated runs, and
 * the last calls the media-package copier directly to merge two tables of contents.
 */
package com.obmevan.plugins.publish.local_storage_plugin.publisher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.MediaPackageCopier;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.Logger;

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

		// The directory option takes a comma-separated list, and each directory must receive its
		// own full copy of the package.
		Main.main("--directory=" + out1 + "," + out2, "--primary=" + primary, "--source:cam1=" + source, "--title=My Talk");

		for(final File out : Arrays.asList(out1, out2)) {
			final File[] packages = out.listFiles();
			assertEquals(1, packages.length);
			// The package folder is named after the primary file, with the dot of "talk.mp4"
			// written as an underscore.
			assertTrue(packages[0].getName().startsWith("talk_mp4"));
			final File[] media = new File(packages[0], "media").listFiles();
			// listFiles gives no set order, so the copies are sorted first; the test then expects
			// the primary's copy before the cam1 copy.
			Arrays.sort(media);
			assertEquals(2, media.length);
			assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(media[0].toPath()));
			assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(media[1].toPath()));
			assertTrue(new File(packages[0], "mediapackage.json").isFile());
			assertTrue(new File(packages[0], "slides").isDirectory());
			assertTrue(new File(packages[0], "enrichment").isDirectory());
		}
	}

	@Test
	public void namesThePackageAfterItsIdWhenThereIsNoPrimaryVideo() throws Exception {
		final File source = _folder.newFile("cam1.mp4");
		Files.write(source.toPath(), new byte[]{4, 5});
		final File out = _folder.newFolder("out");

		// Without a primary file, the --id value alone names the package folder.
		Main.main("--directory=" + out, "--source:cam1=" + source, "--id=lecture1");

		assertArrayEquals(new String[]{"lecture1"}, out.list());
		assertEquals(1, new File(out, "lecture1/media").list().length);
	}

	@Test
	public void copiesLeaveNoFolderOpen() throws Exception {
		final File primary = _folder.newFile("talk.mp4");
		final File out = _folder.newFolder("out");
		// One run before counting, so anything opened once per process is already in the baseline.
		Main.main("--directory=" + out, "--primary=" + primary);
		// On Linux, /proc/self/fd has one entry for each descriptor this process holds open.
		final int open = new File("/proc/self/fd").list().length;

		for(int i = 0; i < 3; i++) Main.main("--directory=" + out, "--primary=" + primary);

		// Three more runs must add fewer than three descriptors, so not every run can leave one
		// open.
		assertTrue(new File("/proc/self/fd").list().length < open + 3);
	}

	@Test
	public void mergesTwoTablesOfContentsOfOneSource() throws Exception {
		// Two tables of contents for the same source cam1, attached under different names.
		final SimpleMediaPackage mediaPackage = new SimpleMediaPackage("Talk");
		mediaPackage.setID("talk");
		for(final String title : Arrays.asList("Intro", "End")) {
			final TableOfContents toc = new TableOfContents();
			toc.add(new TableOfContents.Entry().setSourceID("cam1").setTitle(title));
			mediaPackage.attach("toc " + title, toc);
		}

		// Copies the package into the temporary root with a progress callback that does nothing.
		new MediaPackageCopier.Full(mediaPackage, FileSystems.getDefault(), _folder.getRoot().getPath(), Logger.getGlobal(), $progress -> {
		}).call();

		// Both tables must end up in a single file for cam1, named after the source.
		final String toc = new String(Files.readAllBytes(new File(_folder.getRoot(), "talk/enrichment/cam1.toc.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(toc.contains("Intro") && toc.contains("End"));
	}
}
