/*
 * Stand-in for Box's FTPS server (ftp.box.com): Apache FtpServer with an implicit-TLS listener on
 * 127.0.0.1:990, under a self-signed certificate that keytool makes at start, and one user whose
 * home is the given folder. Map ftp.box.com to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts.
 * Usage: FtpsServer HOME USERNAME PASSWORD
 */
package stubs.box;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpsServer {

	public static FtpServer start(final File $home, final String $username, final String $password) throws Exception {
		final File keystore = File.createTempFile("ftps", ".p12");
		keystore.delete();
		keystore.deleteOnExit();
		// The certificate is self-signed and valid for 30 days, so clients must be set to accept
		// it, unlike the real ftp.box.com, whose certificate a public authority signs.
		final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftps", "-keyalg", "RSA",
				"-dname", "CN=ftp.box.com", "-validity", "30", "-keystore", keystore.getPath(), "-storepass", "password").inheritIO().start();
		if(keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
		final SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore);
		ssl.setKeystorePassword("password");
		ssl.setKeyPassword("password");
		final ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(990);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		listener.setImplicitSsl(true);
		final FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		final BaseUser user = new BaseUser();
		user.setName($username);
		user.setPassword($password);
		// Files come from this local folder, not from a Box account.
		user.setHomeDirectory($home.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		final FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static void main(final String... $args) throws Exception {
		start(new File($args[0]), $args[1], $args[2]);
		System.out.println("FTPS server for ftp.box.com listening on 127.0.0.1:990");
	}
}
