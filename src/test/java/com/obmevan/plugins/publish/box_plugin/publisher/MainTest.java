/*
 * Starts a local FTPS stub once for the class and runs the command-line publisher once per
 * publishing mode with the same two small media files. For each mode it checks which files land
 * under the stub's home folder, their bytes, and what the publisher logs as published. The stub's
 * home is the "home" folder of the class's temporary folder, and its user name and password match
 * the arguments given to Main.
 */
package com.obmevan.plugins.publish.box_plugin.publisher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableMap;

import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.box.FtpsServer;

public class MainTest {

	@ClassRule
	public static TemporaryFolder _folder = new TemporaryFolder();
	/**
	 * Shared by every test in the class; it is started before them and stopped after them.
	 */
	private static FtpServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		_server = FtpsServer.start(_folder.newFolder("home"), "user", "secret");
	}

	@AfterClass
	public static void stopServer() {
		_server.stop();
	}

	@Test
	public void publishesThePackageInEachMode() throws Exception {
		final File primary = _folder.newFile("talk.mp4");
		final File source = _folder.newFile("cam1.mp4");
		Files.write(primary.toPath(), new byte[]{1, 2, 3});
		Files.write(source.toPath(), new byte[]{4, 5});
		// A thread-safe list, since the logging handler appends to it while the test reads and
		// clears it.
		final List<String> published = new CopyOnWriteArrayList<>();
		// The handler stays on the logger for every mode. For each record whose message contains
		// "Published", it keeps parameter 1, which the checks below search for JSON fragments.
		Logger.getLogger(Main.class.getName()).addHandler(new Handler() {
			public void publish(final LogRecord $record) {
				if($record.getMessage().contains("Published")) published.add($record.getParameters()[1].toString());
			}
			public void flush() { }
			public void close() { }
		});
		// Expected relative paths per mode, already in sorted order, with each date-like part
		// written as _DATE.
		final Map<String, List<String>> layouts = ImmutableMap.of(
				"full", Arrays.asList("My_Talk_DATE/media/My_Talk.mp4", "My_Talk_DATE/media/My_Talk_cam1.mp4", "My_Talk_DATE/mediapackage.json"),
				"media-only", Arrays.asList("My_Talk_DATE/My_Talk.mp4", "My_Talk_DATE/My_Talk_cam1.mp4"),
				"media-only-root", Arrays.asList("My_Talk_DATE.mp4", "My_Talk_DATE_cam1.mp4"));

		for(final String mode : layouts.keySet()) {
			// Cleared per mode, so the checks below see only the log records of this run.
			published.clear();
			Main.main("--username=user", "--password=secret", "--path=talks/" + mode, "--mode=" + mode, "--primary=" + primary, "--source:cam1=" + source, "--title=My Talk");

			final Path dir = new File(_folder.getRoot(), "home/talks/" + mode).toPath();
			final List<String> files = Files.walk(dir).filter(Files::isRegularFile).map($path -> dir.relativize($path).toString()).sorted().collect(Collectors.toList());
			// The regex turns a suffix such as "_x-0000_00-00-00" into "_DATE", so names that
			// carry a generated date can be compared with the fixed lists.
			assertEquals(layouts.get(mode), files.stream().map($file -> $file.replaceAll("_[^_/]+-\\d{4}_\\d\\d-\\d\\d-\\d\\d", "_DATE")).collect(Collectors.toList()));
			for(final String file : files) {
				// Each stored file must appear in some log record as a "path" URL that combines
				// the remote folder and the file's relative path.
				assertTrue(file, published.stream().anyMatch($output -> $output.contains("\"path\":\"ftp://ftp.box.com/talks/" + mode + "/" + file + "\"")));
				// Only the copies whose name contains cam1 must hold the source's bytes; every
				// other .mp4 holds the primary's.
				if(file.endsWith(".mp4")) assertArrayEquals(file.contains("cam1") ? new byte[]{4, 5} : new byte[]{1, 2, 3}, Files.readAllBytes(dir.resolve(file)));
			}
			// Only the "full" mode logs a media package id.
			assertEquals(mode.equals("full"), published.stream().anyMatch($output -> $output.contains("\"id\":\"mediapackage:")));
		}
	}
}
