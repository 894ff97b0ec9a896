/*
 * Runs the asset downloader through Host against a local HTTP server that serves files from a
 * temporary folder. Each test writes a chain file, with BASE replaced by the server URL and single
 * quotes turned into double quotes, and runs it. It then checks the processor status, the
 * registered and sent outputs, and the files in the work directory. The cases are partial success
 * with one missing file, screenshots inside a table of contents, a cached copy replaced by a newer
 * one, cancel while downloads are pending, and single assets routed by their class.
 */
package com.obmevan.plugins.asset_downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmevan.host.Host;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.utils.time.Time;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssetDownloaderHostTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private HttpServer _server;
	private File _served;
	private String _base;

	@Before
	public void serve() throws Exception {
		_served = _folder.newFolder("served");
		// Port 0 lets the system pick a free port, which is read back when _base is built.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", $exchange -> {
			// Request paths resolve under the served folder. Any path that is not a regular file
			// there gets a 404.
			final File file = new File(_served, $exchange.getRequestURI().getPath());
			// A length of -1 tells HttpServer to send no body, which is what the 404 needs. For a
			// file the exact length is sent.
			$exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
			if (file.isFile()) Files.copy(file.toPath(), $exchange.getResponseBody());
			$exchange.close();
		});
		_server.start();
		_base = "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		_server.stop(0);
	}

	private List<Host.Node> run(final String $nodes) throws Exception {
		final File chain = _folder.newFile();
		// Each node's work directory becomes workDir/<node id>, which is why the tests read
		// work/download and work/remote.
		Files.write(chain.toPath(), ("{\"workDir\": \"" + _folder.getRoot() + "/work\", \"nodes\": [" + $nodes.replace("BASE", _base).replace("'", "\"") + "]}").getBytes(StandardCharsets.UTF_8));
		return Host.run(chain, 0);
	}

	@Test
	public void downloadsFilesAndScreenshotsAndHandsThemToAPublisher() throws Exception {
		new File(_served, "media").mkdir();
		new File(_served, "slides").mkdir();
		Files.write(new File(_served, "media/talk.mp4").toPath(), new byte[]{1, 2, 3});
		Files.write(new File(_served, "slides/shot.png").toPath(), new byte[]{4, 5});
		// The table of contents names its screenshot by a path relative to the base URL, like the
		// other assets.
		Files.write(new File(_served, "toc.json").toPath(), ("{\"class\": \"TableOfContents\", \"id\": \"toc\", \"entries\": [{\"class\": \"TableOfContents.Entry\", "
			+ "\"title\": \"Intro\", \"screenshot\": {\"class\": \"Asset\", \"path\": \"slides/shot.png\"}}]}").getBytes(StandardCharsets.UTF_8));

		// Three assets, of which "gone" is never served and gets a 404. The storage node is a
		// child of the downloader.
		final List<Host.Node> nodes = run("{'id': 'download', 'plugin': 'com.obmevan.plugins.asset_downloader.AssetDownloaderPlugin', 'config': {'baseSourceUrl': 'BASE', "
			+ "'assets': {'class': 'ElementList', 'values': [{'class': 'MediaAsset', 'id': 'talk', 'path': 'media/talk.mp4'}, {'class': 'Asset', 'id': 'contents', 'path': 'toc.json'}, "
			+ "{'class': 'Asset', 'id': 'gone', 'path': 'gone.mp4'}]}}}, "
			+ "{'id': 'store', 'plugin': 'com.obmevan.local_storage_plugin.LocalStoragePlugin', 'config': {'directory': '" + _folder.getRoot() + "/out'}, 'parents': ['download']}");

		final Processor download = nodes.get(0).getProcessor();
		// Two of the three assets arrive, so the status is partial success rather than failure,
		// and the missing one is reported through the exception's cause.
		assertEquals(Processor.STATUS.TYPE.PARTIALLY_SUCCEEDED, download.getStatus().getType());
		assertTrue(download.getStatus().getException().getCause() instanceof FileNotFoundException);
		// Only the assets that arrived are registered, under their ids, and both are sent on.
		assertEquals(new HashSet<>(Arrays.asList("talk", "contents")), nodes.get(0).getRegisteredOutputs().keySet());
		assertEquals(2, nodes.get(0).getSentOutputs());
		final File work = new File(_folder.getRoot(), "work/download");
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(work, "talk.mp4").toPath()));
		// The screenshot is saved under screenshots/<contents id>/, and the saved toc.json is
		// rewritten to name that local path.
		assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(work, "screenshots/toc/shot.png").toPath()));
		assertTrue(new String(Files.readAllBytes(new File(work, "toc.json").toPath()), StandardCharsets.UTF_8).contains(new File(work, "screenshots/toc/shot.png").getPath()));

		assertEquals(Processor.STATUS.TYPE.SUCCEEDED, nodes.get(1).getProcessor().getStatus().getType());
		// The storage plug-in's copy is the single file in out/talk_mp4/media.
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(_folder.getRoot(), "out/talk_mp4/media").listFiles()[0].toPath()));
	}

	@Test
	public void aNewerFileOnTheServerReplacesTheCachedCopy() throws Exception {
		// HttpServer routes /fresh/ requests here because this is the longer matching context. The
		// far-future Last-Modified date makes any cached copy look older.
		_server.createContext("/fresh/", $exchange -> {
			$exchange.getResponseHeaders().set("Last-Modified", "Fri, 01 Jan 2100 00:00:00 GMT");
			// HEAD requests get headers only. GET requests get a two-byte body.
			$exchange.sendResponseHeaders(200, $exchange.getRequestMethod().equals("HEAD") ? -1 : 2);
			if (!$exchange.getRequestMethod().equals("HEAD")) $exchange.getResponseBody().write(new byte[]{4, 5});
			$exchange.close();
		});
		final String node = "{'id': 'download', 'plugin': 'com.obmevan.plugins.asset_downloader.AssetDownloaderPlugin', "
			+ "'config': {'cache': '" + _folder.getRoot() + "/cache', 'baseSourceUrl': 'BASE', 'asset': {'class': 'Asset', 'path': 'fresh/shot.png'}}}";
		// The two runs share one cache folder. The first fills the cache, and the second must
		// still succeed and leave the served bytes in the work directory.
		assertEquals(Processor.STATUS.TYPE.SUCCEEDED, run(node).get(0).getProcessor().getStatus().getType());
		assertEquals(Processor.STATUS.TYPE.SUCCEEDED, run(node).get(0).getProcessor().getStatus().getType());
		assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(_folder.getRoot(), "work/download/shot.png").toPath()));
	}

	@Test
	public void cancelWithDownloadsPendingEndsTheDownloader() throws Exception {
		_server.createContext("/slow/", $exchange -> {
			// Every response is held back 2 s, so both downloads are still pending when cancel is
			// called at 0.5 s.
			Time.sleep(2000);
			$exchange.sendResponseHeaders(200, 2);
			$exchange.getResponseBody().write(new byte[]{4, 5});
			$exchange.close();
		});
		final Processor download = run("{'id': 'download', 'plugin': 'com.obmevan.plugins.asset_downloader.AssetDownloaderPlugin', 'config': {'baseSourceUrl': 'BASE', 'assets': {'class': 'ElementList', 'values': "
			+ "[{'class': 'Asset', 'id': 'a', 'path': 'slow/a.png'}, {'class': 'Asset', 'id': 'b', 'path': 'slow/b.png'}]}}, 'calls': [{'at': 0.5, 'service': 'cancel'}]}").get(0).getProcessor();
		// Polls for up to 100 × 100 ms = 10 s until the status leaves UNDETERMINED.
		for (int i = 0; i < 100 && download.getStatus().getType() == Processor.STATUS.TYPE.UNDETERMINED; i++) Thread.sleep(100);
		assertEquals(Processor.STATUS.TYPE.FAILED, download.getStatus().getType());
	}

	@Test
	public void singleAssetsAreRoutedByTheirClass() throws Exception {
		Files.write(new File(_served, "shot.png").toPath(), new byte[]{4, 5});

		// The RemoteAsset gives a full URL with no baseSourceUrl, since BASEshot.png expands to
		// the server address plus the file name. The Asset instead gives a path under
		// baseSourceUrl.
		final List<Host.Node> nodes = run("{'id': 'remote', 'plugin': 'com.obmevan.plugins.asset_downloader.AssetDownloaderPlugin', "
			+ "'config': {'asset': {'class': 'RemoteAsset', 'downloadURL': 'BASEshot.png'}}}, "
			+ "{'id': 'missing', 'plugin': 'com.obmevan.plugins.asset_downloader.AssetDownloaderPlugin', 'config': {'baseSourceUrl': 'BASE', 'asset': {'class': 'Asset', 'path': 'gone.png'}}}");

		assertEquals(Processor.STATUS.TYPE.SUCCEEDED, nodes.get(0).getProcessor().getStatus().getType());
		assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(_folder.getRoot(), "work/remote/shot.png").toPath()));
		// When the only asset is missing, the result is FAILED rather than partial success.
		assertEquals(Processor.STATUS.TYPE.FAILED, nodes.get(1).getProcessor().getStatus().getType());
		assertTrue(nodes.get(1).getProcessor().getStatus().getException().getCause() instanceof FileNotFoundException);
	}
}
