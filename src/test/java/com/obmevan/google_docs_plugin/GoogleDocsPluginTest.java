/*
 * Tests the Google Drive publishing plugin and its GoogleDriveClient against a YouTubeStandIn
 * server started once for the class. That server keeps uploaded content as files named by Drive id
 * under a drive folder, so each test reads the uploaded bytes straight from disk. Tokens name the
 * server's portal as their source. The tests cover: a full Host chain that downloads assets and
 * publishes them, the client's folder tree and uploads, permissions, error callbacks,
 * table-of-contents publishing, credential checks and cancelling a running publish.
 */
package com.obmevan.google_docs_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmevan.google_docs_plugin.oauth.GoogleDriveClient;
import com.obmevan.host.Host;
import com.obmevan.oauth.api.GoogleApi20;
import com.obmevan.oauth.remote.RemoteCredentialsServiceClient;
import com.obmevan.oauth.remote.RemoteServiceBuilder;
import com.obmevan.plugins.publish.youtube_plugin.publisher.exceptions.PublishingCanceledException;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.AuthenticationResult;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

import googleapis.YouTubeStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.scribe.model.Token;

/**
 * Runs against the Google stand-in's Drive on 127.0.0.1:443, as YoutubePluginTest does.
 */
public class GoogleDocsPluginTest {

	@ClassRule
	public static TemporaryFolder _folder = new TemporaryFolder();

	private static YouTubeStandIn _standIn;
	/**
	 * The server's store for uploaded content; a file here is named by its Drive id.
	 */
	private static File _drive;

	@BeforeClass
	public static void startStandIn() throws Exception {
		final File keyStore = new File(_folder.getRoot(), "standin.p12");
		assertEquals(0, new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "standin",
			"-keyalg", "RSA", "-dname", "CN=www.googleapis.com", "-ext", "SAN=dns:www.googleapis.com", "-storetype", "PKCS12",
			"-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start().waitFor());
		// Set before any TLS connection in this JVM, since the default SSL context reads these
		// properties when it is first created.
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		final File store = _folder.newFolder("store");
		_standIn = new YouTubeStandIn(keyStore, "changeit", store, 443, 0, ImmutableMap.of("alice", true));
		_drive = new File(store, "drive");
	}

	@AfterClass
	public static void stopStandIn() {
		_standIn.stop();
	}

	@Test
	public void publishesWhatTheDownloaderSendsInAHostChain() throws Exception {
		// Each body is fixed, so it can be compared byte for byte after upload.
		final Map<String, byte[]> files = ImmutableMap.of("talk.mp4", bytes(300_000), "cam1.mp4", bytes(70_000), "bio.txt", "Jane Doe".getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the OS choose; the chosen port is read back through getAddress() when the
		// chain is written.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		files.forEach(($name, $bytes) -> server.createContext("/" + $name, $exchange -> {
			$exchange.sendResponseHeaders(200, $bytes.length);
			$exchange.getResponseBody().write($bytes);
			$exchange.close();
		}));
		server.start();
		final File chain = _folder.newFile("chain.json");
		// Single quotes are swapped for double quotes before TOKEN is replaced, so the token's own
		// JSON is inserted untouched. The drive node lists download as its parent, so it receives
		// what the downloader sends.
		Files.write(chain.toPath(), ("{'nodes': [{'id': 'download', 'plugin': 'com.obmevan.plugins.asset_downloader.AssetDownloaderPlugin', 'config': {'baseSourceUrl': "
			+ "'http://127.0.0.1:" + server.getAddress().getPort() + "/', 'assets': {'class': 'ElementList', 'values': [{'class': 'MediaAsset', 'id': 'talk', 'path': 'talk.mp4'}, "
			+ "{'class': 'MediaAsset', 'id': 'source:cam1', 'name': 'cam1', 'path': 'cam1.mp4'}, {'class': 'Asset', 'id': 'speaker:bio', 'path': 'bio.txt'}]}}}, "
			+ "{'id': 'drive', 'plugin': 'com.obmevan.google_docs_plugin.GoogleDocsPlugin', 'parents': ['download'], 'config': {'token': TOKEN}}]}").replace("'", "\"").replace("TOKEN", token("alice"))
			.getBytes(StandardCharsets.UTF_8));

		// Index 1 is the drive node, the second in the chain. The local server is stopped only
		// after run returns, so the downloads must be finished by then.
		final Host.Node drive = Host.run(chain, 0).get(1);
		server.stop(0);

		assertEquals(Processor.STATUS.TYPE.SUCCEEDED, drive.getProcessor().getStatus().getType());
		// Uploads are checked under a folder named by the title of the output registered as
		// "root".
		final String title = drive.getRegisteredOutputs().get("root").getName(), folder = "Cattura_Video_Captures/" + title;
		final GoogleDriveClient client = client();
		// Each pair gives a Drive path and its source file. The primary media is stored under the
		// title, the named media asset under its name, and the plain asset under assets/.
		for(final String[] upload : new String[][]{{"media/" + title, "talk.mp4"}, {"media/cam1", "cam1.mp4"}, {"assets/bio.txt", "bio.txt"}}) {
			final String id = client.getFileByPath(folder + "/" + upload[0]).get().id();
			assertArrayEquals(files.get(upload[1]), Files.readAllBytes(new File(_drive, id).toPath()));
			assertTrue(drive.getRegisteredOutputs().containsKey(id));
		}
		assertTrue(client.getFileByPath(folder + "/enrichment").isPresent());
		// The publish folder must carry a permission for anyone.
		assertTrue(client.getFileByPath(folder).get().permissions().stream().anyMatch($permission -> $permission.type() == GoogleDriveClient.AccountType.ANYONE));
	}

	@Test
	public void theClientKeepsAFolderTreeOfUploads() throws Exception {
		final GoogleDriveClient client = client();
		final GoogleDriveClient.File folder = client.mkdirs("talks/2024");
		final File notes = _folder.newFile("notes.txt");
		Files.write(notes.toPath(), "notes".getBytes(StandardCharsets.UTF_8));

		final GoogleDriveClient.File uploaded = client.newFile().addTo(folder).upload(notes).get();

		// A second mkdirs of the same path must return the existing folder rather than a new one.
		assertEquals(folder, client.mkdirs("talks/2024"));
		assertEquals(uploaded, client.getFileByPath("talks/2024/notes.txt").get());
		assertEquals(Arrays.asList(folder), uploaded.parents());
		// No name or type was set before upload, so both come from the local file notes.txt.
		assertEquals("text/plain", uploaded.mimeType());
		assertEquals("notes", new String(Files.readAllBytes(new File(_drive, uploaded.id()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void listsACommentersPermission() throws Exception {
		final GoogleDriveClient client = client();
		final GoogleDriveClient.File file = client.newFile().name("draft.txt").mimeType("text/plain").saveMetadata();
		// A raw permissions.insert adds a user as reader with commenter as an extra role. The file
		// then lists that permission plus the one it already had, two in all.
		client.execute(client.requestTo("permissions.insert").parameter("fileId", file.id())
			.body("{\"role\": \"reader\", \"additionalRoles\": [\"commenter\"], \"type\": \"user\", \"value\": \"bob\"}"));

		assertEquals(2, file.permissions().size());
	}

	@Test
	public void aFailedUploadTellsItsErrorCallbacks() throws Exception {
		final List<Exception> errors = new CopyOnWriteArrayList<>();
		try {
			// gone.txt is never created, so the upload fails. The test expects exactly one
			// callback, carrying the same exception that fails the future.
			client().newFile().upload().source(new File(_folder.getRoot(), "gone.txt")).onError(($exception, $options) -> errors.add($exception)).upload().get();
			fail();
		} catch(final ExecutionException $exception) {
			assertEquals(Arrays.asList($exception.getCause()), errors);
		}
	}

	@Test
	public void publishesTheTableOfContentsWithThumbnailsUnderTheDateWhenTheSettingSaysSo() throws Exception {
		final GoogleDocsPlugin plugin = new GoogleDocsPlugin();
		// setSettings returns the settings in force, so the new value can be read back at once.
		assertEquals(true, plugin.setSettings(ImmutableMap.of("enable-dated-directory-structure", true)).get("enable-dated-directory-structure"));
		final File screenshot = _folder.newFile("shot.png");
		// A blank 440-pixel-wide screenshot; the published thumbnail must be 220 wide, half of
		// that.
		ImageIO.write(new BufferedImage(440, 100, BufferedImage.TYPE_INT_RGB), "png", screenshot);
		final TableOfContents toc = new TableOfContents();
		// The source id cam1 names the published file "Table of Contents for cam1" and the output
		// key "toc:cam1".
		toc.add(new TableOfContents.Entry().setSourceID("cam1").setTitle("Intro").setScreenshot(new Asset("image/png", screenshot)));

		final Map<String, Element> outputs = publisher(plugin, "alice", "My Talk", new MediaAsset("video/mp4", video(1000)), toc).publish().get();

		// The dated path uses unpadded month and day, and the title's space becomes an underscore.
		final String folder = "Cattura_Video_Captures/" + new SimpleDateFormat("yyyy/M/d").format(new Date()) + "/My_Talk/";
		assertEquals(220, ImageIO.read(new File(_drive, client().getFileByPath(folder + "screenshots/Intro").get().id())).getWidth());
		final File json = new File(_drive, client().getFileByPath(folder + "enrichment/Table of Contents for cam1").get().id());
		final TableOfContents.Entry published = ((TableOfContents) Element.Factory.from(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8))).get()).asList().get(0);
		assertEquals("Intro", published.getTitle());
		// The published entry must point at the uploaded screenshot rather than at the local file.
		assertTrue(published.getScreenshot().to("").getContent().contains("/screenshots/Intro"));
		assertTrue(outputs.containsKey("toc:cam1"));
		// Unsetting returns the setting to false, so the other tests see the plugin without the
		// dated folders.
		assertEquals(false, plugin.unsetSettings(Arrays.asList("enable-dated-directory-structure")).get("enable-dated-directory-structure"));
	}

	@Test
	public void verifiesTheTokenWithThePortal() {
		// The account given to the server at setup passes; an account not given to it fails.
		assertEquals(AuthenticationResult.Type.PASS, publisher(new GoogleDocsPlugin(), "alice").verifyCredentials().getType());
		assertEquals(AuthenticationResult.Type.FAIL, publisher(new GoogleDocsPlugin(), "mallory").verifyCredentials().getType());
	}

	@Test(timeout = 60_000)
	public void cancelStopsARunningPublish() throws Exception {
		// 64 << 20 = 67,108,864 bytes, a file large enough that the upload is still running when
		// cancel is called.
		final GoogleDocsPlugin.GoogleDriveOAuthPublisher publisher = publisher(new GoogleDocsPlugin(), "alice", "Long Talk", new MediaAsset("video/mp4", video(64 << 20)));
		publisher.publish();
		while(!String.valueOf(publisher.getState().getMessage()).startsWith("Uploading primary")) Thread.sleep(10);

		publisher.cancel();

		try {
			// After cancel, the future from publish() must fail with PublishingCanceledException.
			publisher.publish().get();
			fail();
		} catch(final ExecutionException $exception) {
			assertTrue($exception.getCause() instanceof PublishingCanceledException);
		}
	}

	/**
	 * In $package, [0] is the title and [1] is attached as primary; any later elements are
	 * attached as toc. With no package, only the token is set.
	 */
	private static GoogleDocsPlugin.GoogleDriveOAuthPublisher publisher(final GoogleDocsPlugin $plugin, final String $account, final Object... $package) {
		final GoogleDocsPlugin.GoogleDriveOAuthPublisher publisher = (GoogleDocsPlugin.GoogleDriveOAuthPublisher) $plugin.make(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "{\"token\":" + token($account) + "}"));
		if($package.length == 0) return publisher;
		final SimpleMediaPackage mediaPackage = new SimpleMediaPackage((String) $package[0]);
		for(int i = 1; i < $package.length; i++) mediaPackage.attach(i == 1 ? "primary" : "toc", (Element) $package[i]);
		publisher.setInputMediaPackage(mediaPackage);
		return publisher;
	}

	private static GoogleDriveClient client() {
		// Credentials come from the server's portal for the account, and the Token carries the
		// account with an empty secret.
		return new GoogleDriveClient(new RemoteServiceBuilder(RemoteCredentialsServiceClient.forToken(oauthToken("alice")).get()).provider(GoogleApi20.class).build(), new Token("alice", ""));
	}

	private static String token(final String $account) {
		return oauthToken($account).to("").getContent();
	}

	private static OAuthToken oauthToken(final String $account) {
		final OAuthToken token = new OAuthToken("google", $account, "");
		// Points the token at the server's portal port, where credentials are looked up and
		// checked.
		token.setSource("portal:http://127.0.0.1:" + _standIn.portalPort() + "/");
		return token;
	}

	private static File video(final int $size) throws Exception {
		final File video = File.createTempFile("video", ".mp4", _folder.getRoot());
		Files.write(video.toPath(), bytes($size));
		return video;
	}

	private static byte[] bytes(final int $size) {
		final byte[] bytes = new byte[$size];
		// Seeding with the size makes the bytes depend only on their count, so equal sizes give
		// equal content across calls.
		new Random($size).nextBytes(bytes);
		return bytes;
	}
}
