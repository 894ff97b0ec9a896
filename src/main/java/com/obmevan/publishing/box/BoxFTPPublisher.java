package com.obmevan.publishing.box;

import com.obmevan.fs.ftp.ApacheFTPFileSystemProvider;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.MediaPackageCopier;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.AuthenticationResult;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.time.Time;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * {@link Processor} addressing {@link Processor.TYPE#INTEGRATION}s to upload to Box. Supports providing
 * credentials to box to upload the output to a desired target path.
 */
public class BoxFTPPublisher extends AbstractBoxPublisher {

    private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat( "MMM-dd-yyyy_HH-mm-ss" );
    private static final String BOX_FTP_HOST = "ftp.box.com";

    @Processor.Inject.Logger
    private Logger _logger = LOGGER;

    private BoxPlugin.BoxConfig _config;

    BoxFTPPublisher(
            final BoxPlugin.BoxConfig config
    ) {
        super( config );
        _config = config;
    }

    @Processor.Factory.Service(
            name = "verifyCredentials"
    )
    public AuthenticationResult verifyCredentials() {
        // Opens a real session only to test the credentials, then logs out. A logout or disconnect
        // failure in finally is turned into a RuntimeException and replaces the result.
        FTPClient client = null;
        try {
            client = createFTPClient();
            return AuthenticationResult.success();

        } catch( Exception exception ) {
            return AuthenticationResult.fromException( exception );

        } finally {
            if( client != null ) {
                try {
                    client.logout();
                    client.disconnect();

                } catch( IOException exception ) {

                    // Error logging out or disconnecting, but we're done anyway
                    // Just rethrow
                    throw new RuntimeException( exception );
                }
            }
        }
    }

    @Override
    protected FileSystem mountFileSystem() throws IOException {

        FTPClient ftp = createFTPClient();
        // Logs each command and reply at FINER. The message includes the text of every command
        // sent, LOGIN and PASS among them.
        ftp.addProtocolCommandListener( new ProtocolCommandListener() {
            public void protocolCommandSent( ProtocolCommandEvent event ) {
                _logger.log( Level.FINER, "FTP client sent command (command={0}, message={1})",
                        new Object[] { event.getCommand(), event.getMessage().trim() } );
            }

            public void protocolReplyReceived( ProtocolCommandEvent event ) {
                _logger.log( Level.FINER, "FTP client received reply (replyCode={0}, message={1})",
                        new Object[] { event.getReplyCode(), event.getMessage().trim() } );
            }
        } );

        // Use passive mode
        ftp.enterLocalPassiveMode();

        // Set the type of file we're uploading to binary
        ftp.setFileType( FTP.BINARY_FILE_TYPE );

        // Perform a cache bust for Box
        boxCacheBust( ftp );

        ApacheFTPFileSystemProvider provider = new ApacheFTPFileSystemProvider();
        return provider.newFileSystem( ftp );
    }

    @Override
    protected void unmountFileSystem( FileSystem fileSystem ) throws IOException {
        // Perform cache bust for Box on the FTP client and close the file system
        boxCacheBust( ( (ApacheFTPFileSystemProvider.ApacheFTPFileSystem) fileSystem ).getClient() );
        fileSystem.close();
    }

    @Override
    protected MediaPackageCopier getMediaPackageCopier(
            MediaPackage inputMediaPackage,
            FileSystem fileSystem,
            String rootPath,
            Consumer<MediaPackageCopier.Progress> callback
    ) {
        // The copier is created before the ID or title is changed below; this works only if the
        // copier reads those values from the same package object when it runs.
        MediaPackageCopier copier = super.getMediaPackageCopier( inputMediaPackage, fileSystem, rootPath, callback );

        // Cheesy way to make this work for non-SimpleMediaPackage instances
        if( !( inputMediaPackage instanceof SimpleMediaPackage ) ) {
            // Packages other than SimpleMediaPackage offer no setters here, so they are uploaded
            // with their names unchanged.
            return copier;
        }

        // Append date/time to mediaPackage.title when using MediaOnlyToRoot or mediaPackage.ID for all others
        // TODO Update this to not just append datetime to existing title/ID if already exists
        String formattedDate = DATE_TIME_FORMAT.format( new Date() );
        SimpleMediaPackage mediaPackage = (SimpleMediaPackage) inputMediaPackage;
        if( copier instanceof MediaPackageCopier.MediaOnlyToRoot ) {
            mediaPackage.setTitle( mediaPackage.getTitle() + "_" + formattedDate );
        } else {
            mediaPackage.setID( mediaPackage.getID() + "_" + formattedDate );
        }

        return copier;
    }

    private FTPClient createFTPClient() throws IllegalStateException, IOException {
        // The true flag selects implicit FTPS, so TLS starts right at connect rather than through
        // AUTH.
        FTPSClient ftp = new FTPSClient( true );

        // Connect and login to Box's FTPS server
        try {
            connectAndLogin( ftp );
            // Protect the data channel as well, so that file contents travel encrypted
            ftp.execPBSZ( 0 );
            ftp.execPROT( "P" );
        } catch( IOException exception ) {
            // The connected client is released before the failure is thrown
            ftp.disconnect();
            throw exception;
        }

        return ftp;
    }

    private void boxCacheBust( FTPClient ftp ) throws IOException {

        // Perform cache bust for Box
        boolean bustedCache = false;
        // Requests a file name that should not exist; a failed retrieval counts as success. If the
        // file is somehow found, it waits one second and tries a new name, with no limit on
        // retries.
        while( !bustedCache ) {
            // The time plus a random fraction keeps each name unique across attempts, for example
            // "...-1700000000000-42.17".
            String fileName = ".cattura-ftp-plugin-cache-bust-" + System.currentTimeMillis() + "-" + ( Math.random() * 100 );

            _logger.log( Level.INFO, "Performing box cache bust using filename: {0}", fileName );

            bustedCache = !ftp.retrieveFile(
                    fileName,
                    ByteStreams.nullOutputStream() );

            if( !bustedCache ) {
                _logger.log( Level.WARNING, "Cache bust returned unexpected positive; did the file actually exist?! Trying again" );
                Time.sleep( Duration.of( 1, ChronoUnit.SECONDS ).toMillis() );
            }
        }

    }

    private void connectAndLogin( FTPClient ftp ) throws IOException {

        // Connect to Box's FTP server
        ftp.connect( BOX_FTP_HOST );
        // The login call is reached only after the server's greeting gives a positive reply;
        // either failure reports the server's reply text as an IOException.
        if( !FTPReply.isPositiveCompletion( ftp.getReplyCode() ) ) {
            throw new IOException( ftp.getReplyString() );
        }

        // Authenticate
        if( !ftp.login( _config.getUsername(), _config.getPassword() ) ) {
            throw new IOException( ftp.getReplyString() );
        }
    }

}
