package com.obmevan.publishing.offline_learning_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obmevan.plugins.publish.offline_learning_engine_plugin.publisher.Publisher;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.messages.OutputMessage;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.stubs.SftpServer;

import java.io.File;
import java.nio.file.Files;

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
	private String _home;

	@Before
	public void startServer() throws Exception {
		_home = System.getProperty("user.home");
		final File home = _folder.newFolder("home");
		System.setProperty("user.home", home.getPath());
		_root = _folder.newFolder("root");
		_server = SftpServer.start(_root, "leadmin", "secret", 22, new File(home, ".ssh/known_hosts"));
	}

	@After
	public void stopServer() throws Exception {
		_server.stop(true);
		System.setProperty("user.home", _home);
	}

	private Processor make(final OfflineLearningEnginePlugin $factory, final String $password) throws Exception {
		$factory.onLoad(_folder.newFolder());
		return $factory.make(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "{\"host\":\"sftp://localhost\",\"username\":\"leadmin\",\"password\":\"" + $password + "\"}"));
	}

	@Test
	public void publishesThePackageIntoTheWatchDirectory() throws Exception {
		final File video = _folder.newFile("talk.mp4");
		Files.write(video.toPath(), new byte[]{1, 2, 3});
		final Publisher publisher = (Publisher)make(new OfflineLearningEnginePlugin(), "secret");
		final java.lang.reflect.Field h = Publisher.class.getDeclaredField("_exceptionHandler"); h.setAccessible(true); h.set(publisher, (Thread.UncaughtExceptionHandler)(t, e) -> e.printStackTrace());
		final MediaAsset asset = new MediaAsset("video/mp4", video);
		asset.setID("primary");
		publisher.onOutput(new Event<>("OUTPUT", null, new OutputMessage(asset.to(""))));
		final MediaAsset source = new MediaAsset("video/mp4", video);
		source.setID("source:cam1");
		publisher.onOutput(new Event<>("OUTPUT", null, new OutputMessage(source.to(""))));
		publisher.onParentState(new Event<>("state", new Processor.Default<>(), new Processor.STATE(Processor.STATE.TYPE.TERMINATED)));
		final long end = System.currentTimeMillis() + 30000;
		while(!publisher.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED) && System.currentTimeMillis() < end) Thread.sleep(100);
		assertEquals(Processor.STATUS.TYPE.SUCCEEDED, publisher.getStatus().getType());
		final File packageFolder = new File(_root, "media/uploaded/cattura/watch_dir/talk_mp4");
		assertTrue(new File(packageFolder, "mediapackage.json").isFile());
		System.out.println(new String(Files.readAllBytes(new File(packageFolder, "mediapackage.json").toPath())));
		java.nio.file.Files.walk(_root.toPath()).forEach(System.out::println);
	}

	@Test
	public void verifiesCredentialsAndKeepsAnIdentity() throws Exception {
		final OfflineLearningEnginePlugin factory = new OfflineLearningEnginePlugin();
		assertEquals("FAIL", String.valueOf(((OfflineLearningEnginePlugin.OfflineLearningEnginePublisher)make(factory, "wrong")).verifyCredentials()));
		assertEquals("PASS", String.valueOf(((OfflineLearningEnginePlugin.OfflineLearningEnginePublisher)make(factory, "secret")).verifyCredentials()));
		final String key = factory.getPublicKey();
		assertTrue(key.startsWith("ssh-rsa "));
		assertNotEquals(key, factory.regenerateIdentity());
	}
}
