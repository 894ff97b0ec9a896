/*
 * Tests the Offline Learning Engine publisher against an SFTP server started before each test on a
 * temporary root folder. user.home is pointed at a temporary folder meanwhile and restored
 * afterwards. Some tests drive a publisher by hand: publisher hands it the primary video as an
 * OUTPUT event, and terminated tells it its parent ended, which starts the upload. Others run Host
 * chains in which an asset downloader fetches videos from a local HTTP server and an engine node
 * publishes them. Several tests poll until the server's sessions close and depend on their
 * 60-second timeouts to fail.
 */
package com.obmevan.publishing.offline_learning_engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmevan.host.Host;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.stubs.SftpServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OfflineLearningEnginePluginTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private SshServer _server;
	private File _root;
	/**
	 * Keeps the user.home value found before the test so stopServer can put it back.
	 */
	private String _home;

	@Before
	public void startServer() throws Exception {
		_home = System.getProperty("user.home");
		final File home = _folder.newFolder("home");
		// Changed before the server starts, because the known_hosts file it is given lies inside
		// this new home.
		System.setProperty("user.home", home.getPath());
		_root = _folder.newFolder("root");
		_server = SftpServer.start(_root, "leadmin", "secret", 22, new File(home, ".ssh/known_hosts"));
	}

	@After
	public void stopServer() throws Exception {
		_server.stop(true);
		// Restoring the property keeps later tests in the same JVM from using the removed
		// temporary home.
		System.setProperty("user.home", _home);
	}

	private OfflineLearningEnginePlugin.OfflineLearningEnginePublisher make(final OfflineLearningEnginePlugin $factory, final String $password) throws Exception {
		// onLoad gets a fresh folder before make; keepsAnIdentityUntilItIsRegenerated shows that
		// this folder holds the plugin's SSH key. The host has no scheme and no watch-dir setting
		// is given, so publishes land under the media/uploaded/cattura/watch_dir path the tests
		// read.
		$factory.onLoad(_folder.newFolder());
		return (OfflineLearningEnginePlugin.OfflineLearningEnginePublisher)$factory.make(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "{\"host\":\"localhost\",\"username\":\"leadmin\",\"password\":\"" + $password + "\"}"));
	}

	/**
	 * A publisher holding a primary video of the given size, not yet told that its parent terminated.
	 */
	private OfflineLearningEnginePlugin.OfflineLearningEnginePublisher publisher(final long $size) throws Exception {
		final OfflineLearningEnginePlugin.OfflineLearningEnginePublisher publisher = make(new OfflineLearningEnginePlugin(), "secret");
		final File primary = _folder.newFile("talk.mp4");
		try (RandomAccessFile file = new RandomAccessFile(primary, "rw")) {
			// setLength yields a file of exactly $size bytes without writing them, which keeps the
			// 1L << 28 case fast to build.
			file.setLength($size);
		}
		final MediaAsset asset = new MediaAsset("video/mp4", primary);
		asset.setID("primary");
		publisher.onElement(new Event<>("OUTPUT", null, asset));
		return publisher;
	}

	private static Event<Processor.STATE> terminated() {
		// A new Processor.Default is the event's sender, so the state does not come from any node
		// of a chain.
		return new Event<>("state", new Processor.Default<>(), new Processor.STATE(Processor.STATE.TYPE.TERMINATED));
	}

	@Test(timeout = 60000)
	public void publishesOnceAndClosesTheSession() throws Exception {
		final OfflineLearningEnginePlugin.OfflineLearningEnginePublisher publisher = publisher(3);
		// Right after the first terminated event no entry ID is set yet. The second event must not
		// start another publish: exactly one folder, talk_mp4, is expected, with the dot of
		// talk.mp4 turned into an underscore.
		publisher.onParentState(terminated());
		assertNull(publisher.getPublishedEntryID());
		publisher.onParentState(terminated());
		while (!publisher.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED)) Thread.sleep(100);
		assertEquals(Processor.STATUS.TYPE.SUCCEEDED, publisher.getStatus().getType());
		assertArrayEquals(new String[]{"talk_mp4"}, new File(_root, "media/uploaded/cattura/watch_dir").list());
		while (!_server.getActiveSessions().isEmpty()) Thread.sleep(100);
	}

	@Test(timeout = 60000)
	public void cancelFailsAnUploadUnderWay() throws Exception {
		final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions on any thread are discarded only while the publisher is built and
		// given its 268435456-byte primary, and then the earlier handler is restored.
		Thread.setDefaultUncaughtExceptionHandler(($thread, $throwable) -> { });
		final OfflineLearningEnginePlugin.OfflineLearningEnginePublisher publisher = publisher(1L << 28);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		publisher.onParentState(terminated());
		final File uploaded = new File(_root, "media/uploaded/cattura/watch_dir/talk_mp4/media/talk.mp4");
		while (uploaded.length() == 0) Thread.sleep(10);
		publisher.cancel();
		while (!publisher.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED)) Thread.sleep(100);
		assertEquals(Processor.STATUS.TYPE.FAILED, publisher.getStatus().getType());
		// A FAILED status together with a file shorter than 268435456 bytes shows that the
		// transfer stopped partway.
		assertTrue(uploaded.length() < 1L << 28);
	}

	@Test
	public void publishesIntoAnExistingWatchDirectoryGivenWithASlash() throws Exception {
		// The watch directory exists beforehand, and the setting names it with leading and
		// trailing slashes; the video must still land at srv/watch/talk_mp4/media/talk.mp4 under
		// the root.
		new File(_root, "srv/watch").mkdirs();
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", $exchange -> {
			// Every request gets the same three bytes, whatever path it asks for.
			$exchange.sendResponseHeaders(200, 3);
			$exchange.getResponseBody().write(new byte[]{1, 2, 3});
			$exchange.close();
		});
		http.start();
		final File chain = _folder.newFile();
		Files.write(chain.toPath(), ("{'workDir': '" + _folder.getRoot() + "/work', 'nodes': [{'id': 'download', 'plugin': 'com.obmevan.plugins.asset_downloader.AssetDownloaderPlugin', "
			+ "'config': {'baseSourceUrl': 'http://127.0.0.1:" + http.getAddress().getPort() + "/', 'asset': {'class': 'MediaAsset', 'id': 'primary', 'path': 'talk.mp4'}}}, "
			+ "{'id': 'engine', 'plugin': 'com.obmevan.publishing.offline_learning_engine.OfflineLearningEnginePlugin', 'pluginDir': '" + _folder.getRoot() + "/plugin', "
			+ "'settings': {'watch-dir': '/srv/watch/'}, 'config': {'host': 'sftp://localhost', 'username': 'leadmin', 'password': 'secret'}, 'parents': ['download']}]}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		try {
			// Index 1 is the engine node.
			assertEquals(Processor.STATUS.TYPE.SUCCEEDED, Host.run(chain, 0).get(1).getProcessor().getStatus().getType());
		} finally {
			http.stop(0);
		}
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(_root, "srv/watch/talk_mp4/media/talk.mp4").toPath()));
	}

	@Test
	public void publishesDownloadedVideosIntoTheWatchDirectory() throws Exception {
		final File served = _folder.newFolder("served");
		Files.write(new File(served, "talk.mp4").toPath(), new byte[]{1, 2, 3});
		Files.write(new File(served, "cam1.mp4").toPath(), new byte[]{4, 5});
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", $exchange -> {
			// Serves the file named by the request path, with its real length, so each video keeps
			// its own bytes.
			final byte[] body = Files.readAllBytes(new File(served, $exchange.getRequestURI().getPath()).toPath());
			$exchange.sendResponseHeaders(200, body.length);
			$exchange.getResponseBody().write(body);
			$exchange.close();
		});
		http.start();
		final File chain = _folder.newFile();
		Files.write(chain.toPath(), ("{'workDir': '" + _folder.getRoot() + "/work', 'nodes': ["
			+ "{'id': 'download', 'plugin': 'com.obmevan.plugins.asset_downloader.AssetDownloaderPlugin', 'config': {'baseSourceUrl': 'http://127.0.0.1:" + http.getAddress().getPort() + "/', "
			+ "'assets': {'class': 'ElementList', 'values': [{'class': 'MediaAsset', 'id': 'primary', 'path': 'talk.mp4'}, {'class': 'MediaAsset', 'id': 'source:cam1', 'path': 'cam1.mp4'}]}}}, "
			+ "{'id': 'engine', 'plugin': 'com.obmevan.publishing.offline_learning_engine.OfflineLearningEnginePlugin', 'pluginDir': '" + _folder.getRoot() + "/plugin', "
			+ "'settings': {'watch-dir': '/srv/watch'}, 'config': {'host': 'sftp://localhost', 'username': 'leadmin', 'password': 'secret'}, 'parents': ['download']}]}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		try {
			final List<Host.Node> nodes = Host.run(chain, 0);
			assertEquals(Processor.STATUS.TYPE.SUCCEEDED, nodes.get(1).getProcessor().getStatus().getType());
		} finally {
			http.stop(0);
		}
		// The folder takes the primary's name, and the source:cam1 video goes into the same media
		// folder beside it.
		final File published = new File(_root, "srv/watch/talk_mp4");
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(published, "media/talk.mp4").toPath()));
		assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(published, "media/cam1.mp4").toPath()));
		final String json = new String(Files.readAllBytes(new File(published, "mediapackage.json").toPath()), StandardCharsets.UTF_8);
		// mediapackage.json must refer to both videos by their paths relative to this folder.
		assertTrue(json.contains("\"media/talk.mp4\"") && json.contains("\"media/cam1.mp4\""));
		assertTrue(new File(published, "slides").isDirectory() && new File(published, "enrichment").isDirectory());
	}

	@Test
	public void keepsAnIdentityUntilItIsRegenerated() throws Exception {
		final OfflineLearningEnginePlugin factory = new OfflineLearningEnginePlugin();
		final File directory = _folder.newFolder();
		factory.onLoad(directory);
		final String key = factory.getPublicKey();
		assertTrue(key.startsWith("ssh-rsa "));
		// A second onLoad on the same folder yields the same key, so the identity is read back
		// instead of made anew; regenerateIdentity returns a different one.
		factory.onLoad(directory);
		assertEquals(key, factory.getPublicKey());
		assertNotEquals(key, factory.regenerateIdentity());
	}

	@Test
	public void verifiesCredentials() throws Exception {
		final OfflineLearningEnginePlugin factory = new OfflineLearningEnginePlugin();
		// String.valueOf gives each verification result's name.
		assertEquals("FAIL", String.valueOf(make(factory, "wrong").verifyCredentials()));
		assertEquals("PASS", String.valueOf(make(factory, "secret").verifyCredentials()));
	}

	@Test(timeout = 60000)
	public void verificationClosesTheSessionWhenTheStartFolderIsMissing() throws Exception {
		final OfflineLearningEnginePlugin factory = new OfflineLearningEnginePlugin();
		factory.onLoad(_folder.newFolder());
		// The host URL points at a folder that does not exist on the server, so verification
		// fails, and the loop below checks that its session still closes.
		assertEquals("FAIL", String.valueOf(((OfflineLearningEnginePlugin.OfflineLearningEnginePublisher)factory.make(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON,
			"{\"host\":\"sftp://localhost/missing\",\"username\":\"leadmin\",\"password\":\"secret\"}"))).verifyCredentials()));
		while (!_server.getActiveSessions().isEmpty()) Thread.sleep(100);
	}
}
