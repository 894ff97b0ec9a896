/*
 * Stand-in for the offline learning engine's SSH server: Apache MINA SSHD with the SFTP subsystem,
 * one password account, and a file system rooted in a local folder (so the engine's absolute
 * watch folder lands inside it). Its host key is written to the known_hosts file that the
 * publisher reads.
 */
package com.obmevan.stubs;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Collections;

public class SftpServer {

	/**
	 * Starts a server on the given port of this machine, and adds its host key for "localhost"
	 * and "127.0.0.1" to the known_hosts file.
	 */
	public static SshServer start(final File $root, final String $username, final String $password, final int $port, final File $knownHosts) throws IOException, GeneralSecurityException {
		final SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(new File($root.getParentFile(), $root.getName() + ".hostkey").toPath());
		final SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort($port);
		server.setKeyPairProvider(hostKey);
		server.setPasswordAuthenticator(($user, $secret, $session) -> $username.equals($user) && $password.equals($secret));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory($root.toPath()));
		server.start();
		final KeyPair key = hostKey.loadKeys(null).iterator().next();
		final String entry = PublicKeyEntry.toString(key.getPublic());
		$knownHosts.getParentFile().mkdirs();
		Files.write($knownHosts.toPath(), ("localhost " + entry + "\n127.0.0.1 " + entry + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return server;
	}

	/**
	 * Arguments: root folder, user name, password, and optionally the port (22) and the
	 * known_hosts file (~/.ssh/known_hosts).
	 */
	public static void main(final String... $args) throws Exception {
		final int port = $args.length > 3 ? Integer.parseInt($args[3]) : 22;
		final File knownHosts = $args.length > 4 ? new File($args[4]) : new File(System.getProperty("user.home"), ".ssh/known_hosts");
		final File root = new File($args[0]).getAbsoluteFile();
		root.mkdirs();
		start(root, $args[1], $args[2], port, knownHosts);
		System.out.println("SFTP server on 127.0.0.1:" + port + " serving " + $args[0]);
		Thread.currentThread().join();
	}
}
