/*
 * Tests the YouTube publishing plugin against a YouTubeStandIn server started once for the class,
 * which stores each uploaded video in _store as a file named by its id, next to a JSON file of its
 * metadata. Uploads go through four routes: Main's command line, a Host chain, the plugin's
 * publisher, and YouTubeClient directly. Each route uses an OAuth token whose source is the
 * server's portal, built by token or client. A handler on Main's logger gathers formatted messages
 * into LOG so tests can look for the lines an upload or a failure leaves.
 */
package com.obmevan.youtube_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.host.Host;
import com.obmevan.oauth.api.GoogleApi20;
import com.obmevan.oauth.clients.Client;
import com.obmevan.oauth.remote.RemoteCredentialsServiceClient;
import com.obmevan.oauth.remote.RemoteServiceBuilder;
import com.obmevan.plugins.publish.youtube_plugin.publisher.Main;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.MediaPackageOutputFinder;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.AuthenticationResult;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.fs.AbstractPath;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Link;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import googleapis.YouTubeStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.scribe.model.Token;

/**
 * Runs against the YouTube stand-in on 127.0.0.1:443, with www.googleapis.com mapped there and its certificate trusted
 * through the JDK's settings; surefire gives each test class a JVM of its own, so these settings take effect.
 */
public class YoutubePluginTest {

	@ClassRule
	public static TemporaryFolder _folder = new TemporaryFolder();

	private static final Logger MAIN_LOGGER = Logger.getLogger(Main.class.getName());
	/**
	 * Filled for the whole class, so checks search lines left by every test that has run so far.
	 */
	private static final List<String> LOG = new CopyOnWriteArrayList<>();
	private static YouTubeStandIn _standIn;
	private static File _store;

	@BeforeClass
	public static void startStandIn() throws Exception {
		final File keyStore = new File(_folder.getRoot(), "standin.p12"), hosts = _folder.newFile("hosts");
		assertEquals(0, new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "standin",
			"-keyalg", "RSA", "-dname", "CN=www.googleapis.com", "-ext", "SAN=dns:www.googleapis.com", "-storetype", "PKCS12",
			"-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start().waitFor());
		Files.write(hosts.toPath(), "127.0.0.1 www.googleapis.com\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("jdk.net.hosts.file", hosts.getPath());
		// The one key store both supplies the server's certificate and serves as the client's
		// trust store, under the same password.
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		_store = _folder.newFolder("store");
		// alice maps to true and bob to false, and verifiesThatTheAccountHasALinkedChannel expects
		// alice to pass and bob to fail; mallory is absent, which the unknown-token test relies
		// on.
		_standIn = new YouTubeStandIn(keyStore, "changeit", _store, 443, 0, ImmutableMap.of("alice", true, "bob", false));
		MAIN_LOGGER.addHandler(new Handler() {
			@Override
			public void publish(final LogRecord $record) {
				// formatMessage fills the record's parameters into its message, giving lines such
				// as Publisher is now FAILED that a test matches exactly.
				LOG.add(new SimpleFormatter().formatMessage($record));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@AfterClass
	public static void stopStandIn() {
		_standIn.stop();
	}

	@Test
	public void publishesThePrimaryAndSourceVideosFromTheCommandLine() throws Exception {
		final byte[] talk = new byte[300_000], cam = new byte[70_000];
		// Fixed seeds make the bytes repeatable, and the two sizes, 300,000 and 70,000, keep the
		// uploads distinct.
		new Random(1).nextBytes(talk);
		new Random(2).nextBytes(cam);
		final File primary = _folder.newFile("talk.mp4"), source = _folder.newFile("cam1.mp4");
		Files.write(primary.toPath(), talk);
		Files.write(source.toPath(), cam);

		// The video passed as --source:cam1 gets the title cam1, and the tags reach it as well, as
		// the checks below expect.
		Main.main("--plugin-properties", properties("alice").getPath(), "--primary", primary.getPath(), "--source:cam1", source.getPath(), "--title", "My Talk", "--tags", "talk,demo");

		final Map<String, DataStructure> videos = new HashMap<>();
		// Only the metadata files are read; the map is keyed by snippet title, and the file named
		// by each video's id holds its bytes.
		for(final File json : _store.listFiles(($dir, $name) -> $name.endsWith(".json"))) {
			final DataStructure video = DataStructure.fromJSON(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
			videos.put(video.get("snippet").get("title").toString(), video);
		}
		assertArrayEquals(talk, Files.readAllBytes(new File(_store, videos.get("My Talk").get("id").toString()).toPath()));
		assertArrayEquals(cam, Files.readAllBytes(new File(_store, videos.get("cam1").get("id").toString()).toPath()));
		assertEquals("[talk, demo]", videos.get("cam1").get("snippet").get("tags").toString());
		for(final DataStructure video : videos.values())
			assertTrue(LOG.stream().anyMatch($line -> $line.contains("RemoteAsset") && $line.contains("http://youtube.com/watch?v=" + video.get("id"))));
	}

	@Test
	public void publishesWhatItsParentSendsInAHostChain() throws Exception {
		final byte[] talk = new byte[1000];
		new Random(3).nextBytes(talk);
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/talk.mp4", $exchange -> {
			$exchange.sendResponseHeaders(200, talk.length);
			$exchange.getResponseBody().write(talk);
			$exchange.close();
		});
		server.start();
		final File chain = _folder.newFile("chain.json");
		Files.write(chain.toPath(), ("{'nodes': [{'id': 'download', 'plugin': 'com.obmevan.plugins.asset_downloader.AssetDownloaderPlugin', 'config': {'baseSourceUrl': "
			+ "'http://127.0.0.1:" + server.getAddress().getPort() + "/', 'assets': {'class': 'ElementList', 'values': [{'class': 'MediaAsset', 'id': 'talk', 'path': 'talk.mp4'}]}}}, "
			+ "{'id': 'youtube', 'plugin': 'com.obmevan.youtube_plugin.YoutubePlugin', 'parents': ['download'], 'config': {'token': TOKEN}}]}").replace("'", "\"").replace("TOKEN", token("alice"))
			.getBytes(StandardCharsets.UTF_8));

		final Host.Node youtube = Host.run(chain, 0).get(1);
		server.stop(0);

		assertEquals(Processor.STATUS.TYPE.SUCCEEDED, youtube.getProcessor().getStatus().getType());
		// The first registered output key is the video id, which names the stored file.
		assertArrayEquals(talk, Files.readAllBytes(new File(_store, youtube.getRegisteredOutputs().keySet().iterator().next()).toPath()));
	}

	@Test
	public void aTokenThePortalDoesNotKnowFailsThePublish() throws Exception {
		final File primary = _folder.newFile("other.mp4");
		Files.write(primary.toPath(), new byte[]{1, 2, 3});
		try {
			Main.main("--plugin-properties", properties("mallory").getPath(), "--primary", primary.getPath());
			fail();
		} catch(final ExecutionException $exception) {
			// The portal answers 401 for an account it does not know, and this arrives as an
			// OAuthClientException directly under the ExecutionException.
			assertEquals(401, ((Client.OAuthClientException) $exception.getCause()).getResponse().code());
		}
		assertTrue(LOG.contains("Publisher is now FAILED"));
	}

	@Test
	public void verifiesThatTheAccountHasALinkedChannel() {
		assertEquals(AuthenticationResult.Type.PASS, publisher("alice").verifyCredentials().getType());
		assertEquals(AuthenticationResult.Type.FAIL, publisher("bob").verifyCredentials().getType());
	}

	@Test
	public void uploadsWithoutATitleOrDescription() throws Exception {
		final File video = _folder.newFile("untitled.mp4");
		Files.write(video.toPath(), new byte[]{4, 5, 6});

		// No title or description is set on the entry; the future returned by upload yields the
		// new id.
		final String id = client("alice").newEntry().source(video).upload().get();

		assertArrayEquals(new byte[]{4, 5, 6}, Files.readAllBytes(new File(_store, id).toPath()));
	}

	@Test
	public void aFailedUploadTellsItsErrorCallbacks() throws Exception {
		final List<Exception> errors = new CopyOnWriteArrayList<>();
		try {
			// gone.mp4 is never created. The list must equal the single exception the future
			// failed with, so the callback ran once and got that same instance.
			client("alice").newEntry().source(new File(_folder.getRoot(), "gone.mp4")).onError(($exception, $options) -> errors.add($exception)).upload().get();
			fail();
		} catch(final ExecutionException $exception) {
			assertEquals(Arrays.asList($exception.getCause()), errors);
		}
	}

	@Test
	public void listsTheSpeakerLinksOfAPackage() {
		final SimpleMediaPackage mediaPackage = new SimpleMediaPackage("Talk");
		final Asset bio = new Asset("text/plain", new File("bio.txt"));
		bio.setID("speaker:bio");
		final Link site = new Link();
		site.setID("speaker:site");
		mediaPackage.attach("speaker:bio", bio);
		mediaPackage.attach("speaker:site", site);

		// Only the Link is returned, though the Asset's id has the same speaker: prefix.
		assertEquals(Arrays.asList(site), new MediaPackageOutputFinder(mediaPackage).getSpeakerLinks());
	}

	@Test
	public void equalPathsAreOneKey() {
		// Two AbstractPaths built from the same string must be equal and hash alike for the set to
		// keep only one.
		assertEquals(1, new HashSet<>(Arrays.asList(path("/talks/a.mp4"), path("/talks/a.mp4"))).size());
	}

	private static Path path(final String $path) {
		// Overrides getFileSystem to return the default file system.
		return new AbstractPath($path) {
			@Override
			public FileSystem getFileSystem() {
				return FileSystems.getDefault();
			}
		};
	}

	private static YouTubeClient client(final String $account) {
		final OAuthToken token = new OAuthToken("google", $account, "");
		token.setSource("portal:http://127.0.0.1:" + _standIn.portalPort() + "/");
		// RemoteCredentialsServiceClient reads the service from the token's portal source, and
		// RemoteServiceBuilder builds it with the GoogleApi20 provider; the scribe Token carries
		// the account name with an empty secret.
		return new YouTubeClient(new RemoteServiceBuilder(RemoteCredentialsServiceClient.forToken(token).get()).provider(GoogleApi20.class).build(), new Token($account, ""));
	}

	private static YoutubePlugin.YoutubeOAuthPublisher publisher(final String $account) {
		// The token's serialized text is placed unquoted as the value of token, so it is read as
		// JSON in its own right.
		return (YoutubePlugin.YoutubeOAuthPublisher) new YoutubePlugin().make(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "{\"token\":" + token($account) + "}"));
	}

	private static File properties(final String $account) throws Exception {
		final File properties = _folder.newFile($account + ".properties");
		// One token line is all the properties file holds for Main's --plugin-properties option.
		Files.write(properties.toPath(), ("token=" + token($account)).getBytes(StandardCharsets.UTF_8));
		return properties;
	}

	private static String token(final String $account) {
		final OAuthToken token = new OAuthToken("google", $account, "");
		token.setSource("portal:http://127.0.0.1:" + _standIn.portalPort() + "/");
		// The same serialized text goes into chain files, publisher configs and properties files.
		return token.to("").getContent();
	}
}
