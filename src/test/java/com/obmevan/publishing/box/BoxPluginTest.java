/*
 * Exercises the Box FTP publisher against one FTPS server, started for the whole class on a
 * temporary home folder with the user and password the tests log in with. publisher turns a JSON
 * config into a publisher and gives it a package titled My Talk that holds an all-zero primary
 * video. Tests either call verifyCredentials or wait on publish's future, then read the status,
 * the files under _home or the server's sessions. The last test runs the plugin as a chain node
 * fed by an asset downloader that reads from a local HTTP server.
 */
package com.obmevan.publishing.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmevan.host.Host;
import com.obmevan.plugins.publish.box_plugin.publisher.exceptions.PublishingCanceledException;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.AuthenticationResult;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.box.FtpsServer;

public class BoxPluginTest {

	@ClassRule
	public static TemporaryFolder _folder = new TemporaryFolder();
	/**
	 * Shared by every test in the class, so files uploaded by one test remain in _home for the
	 * next.
	 */
	private static FtpServer _server;
	private static File _home;

	@BeforeClass
	public static void startServer() throws Exception {
		_home = _folder.newFolder("home");
		_server = FtpsServer.start(_home, "user", "secret");
	}

	@AfterClass
	public static void stopServer() {
		_server.stop();
	}

	/**
	 * Whether the server's sessions end within five seconds: it lets go of a session shortly after its client disconnects.
	 */
	private static boolean sessionsEnd() throws InterruptedException {
		for(int i = 0; i < 50; i++) {
			// The cast relies on FtpsServer.start having returned a DefaultFtpServer with a
			// listener named default.
			if(((DefaultFtpServer)_server).getListener("default").getActiveSessions().isEmpty()) return true;
			Thread.sleep(100);
		}
		return false;
	}

	private static BoxFTPPublisher publisher(final BoxPlugin $plugin, final String $password, final int $size) throws IOException {
		// The path talks puts uploads under _home/talks, and each call writes its primary into a
		// fresh folder, so calls never share a file.
		final BoxFTPPublisher publisher = (BoxFTPPublisher)$plugin.make(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "{\"username\":\"user\",\"password\":\"" + $password + "\",\"path\":\"talks\"}"));
		final File primary = new File(_folder.newFolder(), "talk.mp4");
		Files.write(primary.toPath(), new byte[$size]);
		final MediaAsset asset = new MediaAsset("video/mp4", primary);
		asset.setID("primary");
		final SimpleMediaPackage mediaPackage = new SimpleMediaPackage("My Talk");
		mediaPackage.attach("primary", asset);
		publisher.setInputMediaPackage(mediaPackage);
		return publisher;
	}

	@Test
	public void aWrongPasswordFailsVerificationAndPublish() throws Exception {
		assertEquals(AuthenticationResult.Type.PASS, publisher(new BoxPlugin(), "secret", 1).verifyCredentials().getType());
		assertEquals(AuthenticationResult.Type.FAIL, publisher(new BoxPlugin(), "wrong", 1).verifyCredentials().getType());

		final BoxFTPPublisher publisher = publisher(new BoxPlugin(), "wrong", 1);
		try {
			publisher.publish().get();
			fail();
		} catch(final ExecutionException $exception) {
			// The IOException sits two causes below the ExecutionException thrown by get.
			assertTrue($exception.getCause().getCause() instanceof IOException);
		}
		assertEquals(Processor.STATUS.TYPE.FAILED, publisher.getStatus().getType());
	}

	@Test
	public void uploadsOverAnEncryptedDataChannel() throws Exception {
		final List<Boolean> secure = new CopyOnWriteArrayList<>();
		final BoxFTPPublisher publisher = publisher(new BoxPlugin(), "secret", 1);
		// The observer runs on each state change and records, for every session open at that
		// moment, whether its data connection is secure; one true reading is enough to pass.
		publisher.getState().observe(($state, $options) -> ((DefaultFtpServer)_server).getListener("default").getActiveSessions().forEach($session -> secure.add($session.getDataConnection().isSecure())));
		publisher.publish().get();
		assertTrue(secure.contains(true));
	}

	@Test
	public void settingsChooseTheModeAndDatedFolders() throws Exception {
		final BoxPlugin plugin = new BoxPlugin();
		// setSettings returns the settings it applied, here the same two it was given.
		assertEquals(ImmutableMap.of("enable-dated-directory-structure", true, "mode", "media-only"),
				plugin.setSettings(ImmutableMap.of("enable-dated-directory-structure", true, "mode", "media-only")));

		publisher(plugin, "secret", 1).publish().get();

		// The pattern yyyy/M/d gives month and day without leading zeros. The dated folder must
		// hold exactly one subfolder, and the title's space becomes an underscore in the file
		// name.
		final File[] folders = new File(_home, "talks/" + new SimpleDateFormat("yyyy/M/d").format(new Date())).listFiles();
		assertEquals(1, folders.length);
		assertEquals(Arrays.asList("My_Talk.mp4"), Arrays.asList(folders[0].list()));
		// unsetSettings returns the values in force once the keys are removed: dated folders off
		// and mode full.
		assertEquals(ImmutableMap.of("enable-dated-directory-structure", false, "mode", "full"),
				plugin.unsetSettings(Arrays.asList("mode", "enable-dated-directory-structure")));
	}

	@Test
	public void cancelStopsTheUpload() throws Exception {
		final BoxFTPPublisher publisher = publisher(new BoxPlugin(), "secret", 100000);
		publisher.getState().observe(($state, $options) -> {
			// String.valueOf turns a null message into "null", so states without a message are
			// skipped rather than throwing; the first state starting with Uploading triggers
			// cancel.
			if(String.valueOf(((Processor.STATE)$state).getMessage()).startsWith("Uploading")) publisher.cancel();
		});
		try {
			publisher.publish().get();
			fail();
		} catch(final ExecutionException $exception) {
			// Cancellation is the direct cause here, one level down, unlike the two levels of the
			// wrong-password case.
			assertTrue($exception.getCause() instanceof PublishingCanceledException);
		}
		// The 100000-byte upload was cut off, and the session must still be released afterwards.
		assertTrue(sessionsEnd());
	}

	@Test
	public void publishesAsAPlugInOfAChain() throws Exception {
		final File served = _folder.newFolder("served");
		Files.write(new File(served, "talk.mp4").toPath(), new byte[]{1, 2, 3});
		// Port 0 lets the system pick a free port, which getAddress reads back when the chain is
		// written. The handler always declares 3 bytes, the size of the one file it serves.
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", $exchange -> {
			$exchange.sendResponseHeaders(200, 3);
			Files.copy(new File(served, $exchange.getRequestURI().getPath()).toPath(), $exchange.getResponseBody());
			$exchange.close();
		});
		http.start();
		final File chain = _folder.newFile("chain.json");
		Files.write(chain.toPath(), ("{'nodes': [{'id': 'download', 'plugin': 'com.obmevan.plugins.asset_downloader.AssetDownloaderPlugin', 'config': {'baseSourceUrl': "
				+ "'http://127.0.0.1:" + http.getAddress().getPort() + "/', 'assets': {'class': 'ElementList', 'values': [{'class': 'MediaAsset', 'id': 'primary', 'path': 'talk.mp4'}]}}},"
				+ " {'id': 'box', 'plugin': 'com.obmevan.publishing.box.BoxPlugin', 'config': {'username': 'user', 'password': 'secret', 'path': 'chain'}, 'parents': ['download']}]}")
				.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		try {
			// Index 1 is the box node, second in the nodes array.
			final Host.Node box = Host.run(chain, 0).get(1);

			assertEquals(Processor.STATUS.TYPE.SUCCEEDED, box.getProcessor().getStatus().getType());
			final Path dir = new File(_home, "chain").toPath();
			// Walking the tree finds the upload wherever the default settings placed it under
			// _home/chain.
			final List<Path> files = Files.walk(dir).filter($path -> $path.toString().endsWith(".mp4")).collect(Collectors.toList());
			assertEquals(1, files.size());
			assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(files.get(0)));
			final String outputs = box.getRegisteredOutputs().values().stream().map($output -> $output.to("").getContent()).collect(Collectors.joining());
			// The reported path joins the ftp.box.com URL of the chain folder with the file's path
			// relative to that folder.
			assertTrue(outputs, outputs.contains("\"path\":\"ftp://ftp.box.com/chain/" + dir.relativize(files.get(0)) + "\""));
			assertTrue(outputs, box.getRegisteredOutputs().keySet().stream().anyMatch($key -> $key.startsWith("mediapackage:")));
		} finally {
			// Stopping in finally frees the HTTP port even when an assertion above fails.
			http.stop(0);
		}
	}
}
