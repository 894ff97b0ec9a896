package com.obmevan.publishing.offline_learning_engine.helpers;

import com.obmevan.share.utils.interfaces.Callback;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import static java.util.Objects.requireNonNull;

/**
 * <p>A simple, thin utility for accessing an SFTP server.</p>
 */
public class SFTPUtility {
  
  private static final String SSH_DIR = ".ssh";
  private static final String KNOWN_HOSTS = "known_hosts";
  private static final List<String> KEY_FILES = ImmutableList.of("id_rsa", "id_dsa");
  
  private Session _session;
  private ChannelSftp _sftp;
  private Logger _logger;
  
  /**
   * <p>Opens an SFTP session to the given host or {@code sftp://} URL, authenticating with the
   * password, the given identity and any default keys in {@code ~/.ssh}, and changes into the
   * URL's path if one is given.</p>
   */
  public SFTPUtility(String $urlOrHost,
                     String $username,
                     String $password,
                     Logger $logger,
                     File $identity,
                     String $passphrase) throws IOException {
    _logger = $logger;
    try {
      String host = getHostFromPossibleUrl($urlOrHost).or($urlOrHost);
      JSch ssh = new JSch();
      // The explicit identity is added only if the file exists locally. A null $identity would
      // throw here.
      if ($identity.exists()) {
        ssh.addIdentity($identity.getAbsolutePath(), $passphrase);
      }
      File home = new File(System.getProperty("user.home"));
      File sshDir = new File(home, SSH_DIR);
      if (sshDir.exists()) {
        // Looks only at known_hosts and the default key names directly in ~/.ssh. Other files are
        // ignored.
        for (File child : sshDir.listFiles()) {
          if (child.getName().equals(KNOWN_HOSTS)) {
            ssh.setKnownHosts(child.getAbsolutePath());
          }
          else {
            if (KEY_FILES.contains(child.getName())) {
              ssh.addIdentity(child.getAbsolutePath());
            }
          }
        }
      }
      _session = ssh.getSession($username, host);
      _session.setPassword($password);
      _session.connect();
      _sftp = (ChannelSftp)_session.openChannel("sftp");
      _sftp.connect();
      Optional<String> startPath = getPathFromPossibleUrl($urlOrHost);
      // An empty or absent URL path leaves the session in the login directory.
      if (startPath.isPresent() && !startPath.get().isEmpty()) {
        _sftp.cd(startPath.get());
      }
    } catch (IllegalStateException | JSchException | SftpException | URISyntaxException $exception) {
      if (_session != null) {
        _session.disconnect();
      }
      throw new Exception($exception);
    }
  }
  
  /** Closes the SFTP channel and the SSH session. */
  public void disconnect() {
    _session.disconnect();
  }
  
  public void changeDirectory(String $path) throws SftpException {
    _sftp.cd($path);
  }
  
  /**
   * Works by listing the parent directory and matching the last path segment, rather than by a
   * stat call. It restores the original working directory in every case.
   */
  @SuppressWarnings("unchecked")
  public boolean fileExists(String $path) {
    String currentDirectory = null;
    try {
      String fileName = $path;
      currentDirectory = _sftp.pwd();
      if ($path.contains("/")) {
        String parentPath = $path.substring(0, $path.lastIndexOf("/"));
        fileName = $path.substring($path.lastIndexOf("/") + 1);
        // Paths without a slash are looked up in the current directory. With a slash, the lookup
        // first changes into the parent directory.
        _sftp.cd(parentPath.isEmpty() ? "/" : parentPath);
      }
      List<ChannelSftp.LsEntry> entries = _sftp.ls(".");
      for (ChannelSftp.LsEntry entry : entries) {
        if (entry.getFilename().equals(fileName)) {
          return true;
        }
      }
      return false;
    } catch (SftpException $exception) {
      // A missing parent directory counts as "not found", not as an error.
      if ($exception.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
        return false;
      }
      throw new Exception($exception);
    } finally {
      try {
        if (currentDirectory != null) {
          _sftp.cd(currentDirectory);
        }
      } catch (SftpException $exception) {
        throw new Exception($exception);
      }
    }
  }
  
  /**
   * Creates every missing ancestor first, working like mkdir -p. "/" or "" does nothing and
   * returns true.
   */
  public boolean createFolder(String $path) {
    if ($path.endsWith("/")) {
      $path = $path.substring(0, $path.length() - 1);
    }
    try {
      if (!$path.equals("/") && !$path.equals("")) {
        if ($path.contains("/")) {
          // Failures on ancestors are ignored because they usually already exist. A real failure
          // shows up in the mkdir of the final segment.
          try {
            createFolder($path.substring(0, $path.lastIndexOf("/")));
          } catch (Exception $e) {
            // The parent folder may already exist.
          }
        }
        if (!fileExists($path)) {
          _sftp.mkdir($path);
        }
      }
      return true;
    } catch (java.lang.Exception $exception) {
      throw new Exception("Cannot create folder: " + $path, $exception);
    }
  }
  
  public boolean uploadFile(final File $source, String $destination) {
    return uploadFile($source, $destination, Callback.noop);
  }
  
  public boolean uploadFile(final File $source,
                            String $destination,
                            final Callback<Progress> $callback) {
    return uploadFile($source, $source.getName(), $destination, $callback);
  }
  
  public boolean uploadFile(final File $source,
                            String $fileName,
                            String $destination,
                            final Callback<Progress> $callback) {
    InputStream input = null;
    final AtomicBoolean interrupted = new AtomicBoolean();
    try {
      input = new FileInputStream($source);
      final InputStream theInput = input;
      // The working directory is restored after a successful put. If put throws or is interrupted,
      // the channel stays in $destination.
      String currentDirectory = _sftp.pwd();
      _sftp.cd($destination);
      _sftp.put(theInput, $fileName, new SftpProgressMonitor() {
        // JSch counts each chunk; the callback gets the bytes written so far.
        private long _written;
        @Override
        public void init(int op, String src, String dest, long max) {
          $callback.on(new Progress($source, 0));
        }
        @Override
        public boolean count(long $transferred) {
          _written += $transferred;
          $callback.on(new Progress($source, _written));
          // Interruption cancels the transfer. Returning false tells JSch to stop, and the stream
          // is closed early; the upload then fails with the thread's interrupt restored.
          if (Thread.interrupted()) {
            interrupted.set(true);
            try {
              theInput.close();
            } catch (java.lang.Exception $exception) {
              throw new Exception($exception);
            }
            return false;
          }
          return true;
        }
        @Override
        public void end() {
          // The final report gives the bytes written, which fall short of the file length if the
          // transfer was cancelled.
          $callback.on(new Progress($source, _written));
        }
      });
      if (interrupted.get()) {
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("Upload of " + $source + " was interrupted");
      }
      _sftp.cd(currentDirectory);
      return true;
    } catch (IOException | SftpException $exception) {
      throw new Exception("Could not upload " + $source + " to " + $destination, $exception);
    } finally {
      try {
        if (input != null) input.close();
      } catch (java.lang.Exception $exception) {
        throw new Exception("Could not close " + $source, $exception);
      }
    }
  }
  
  private static Optional<String> getHostFromPossibleUrl(String $hostOrUrl)
      throws URISyntaxException {
    return $hostOrUrl.startsWith("sftp://") ?
        Optional.of(requireNonNull(new URI($hostOrUrl).getHost(), "host is null"))
        : Optional.<String>absent();
  }
  
  private static Optional<String> getPathFromPossibleUrl(String $hostOrUrl)
      throws URISyntaxException {
    return $hostOrUrl.startsWith("sftp://") ?
        Optional.fromNullable(new URI($hostOrUrl).getPath()) : Optional.<String>absent();
  }
  
  /**
   * <p>A representation of the state of an ongoing file transfer. A {@code progressCallback} of type
   * {@code Callback<SFTPUtility.Progress>} can be provided to {@code uploadFile()}, which will be called
   * when the transfer begins, makes progress, and ends.</p>
   */
  public static class Progress {
    /**
     * Instances are immutable snapshots, one per callback invocation.
     */
    private final File _file;
    private final long _bytesWritten;
    private final double _progress;
    
    Progress(File $file, long $bytesWritten) {
      _file = $file;
      _bytesWritten = $bytesWritten;
      // This is a fraction from 0 to 1, e.g. 512 of 2048 bytes gives 0.25. An empty file gives NaN
      // (0/0).
      _progress = (double)_bytesWritten / (double)_file.length();
    }
    
    public File getFile() {
      return _file;
    }
    
    /** How many bytes of {@code _file} have been successfully transferred. */
    public long getBytesWritten() {
      return _bytesWritten;
    }
    
    /** How much of {@code _file} has been successfully transferred. */
    public double getProgress() {
      return _progress;
    }
    
  }
  
  /**
   * Unchecked wrapper, so JSch, URI and IO failures propagate without throws clauses.
   */
  public static class Exception extends RuntimeException {
    Exception(Throwable $cause) {
      super($cause);
    }
    Exception(String $message, Throwable $cause) {
      super($message, $cause);
    }
  }
  
}
