package com.obmevan.publishing.box;

import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.plugins.publish.box_plugin.publisher.Publisher;
import com.obmevan.plugins.publish.box_plugin.publisher.exceptions.PublishingCanceledException;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.MediaPackageCopier;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.MediaPackageOutputFinder;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.RemoteAsset;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.FileSystem;
import java.util.Date;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for Box publishers: builds the target path, copies the input media package through a
 * mounted FileSystem, and registers each uploaded asset as a remote output. Subclasses only supply
 * mounting, unmounting and optionally copier choice.
 */
public abstract class AbstractBoxPublisher extends Publisher {

    private static final String BOX_FTP_HOST = "ftp.box.com";

    @Processor.Inject.Logger
    private Logger _logger = LOGGER;

    private BoxPlugin.BoxConfig _config;

    AbstractBoxPublisher( final BoxPlugin.BoxConfig config ) {
        super( BoxPlugin.NAME );
        _config = config;
    }

    @Override
    protected void upload() {

        try {

            // Get target path, adding date path portion if configured to do so
            String path = _config.getPath();
            if( _config.isEnableDatedDirectoryStructure() ) {
                // Inserts a slash only when the configured path is non-empty and lacks one, so
                // "videos" becomes "videos/2024/3/7/" while "" becomes "2024/3/7/".
                // DATE_PATH_FORMAT uses File.separator, so on Windows the date part holds
                // backslashes.
                path = path +
                        ( path.isEmpty() || path.endsWith( "/" ) ? "" : "/" ) +
                        BoxPlugin.DATE_PATH_FORMAT.format( new Date() ) +
                        "/";
            }
            _logger.log( Level.INFO, "Full target path is: {0}", path );

            // Create working media package
            SimpleMediaPackage input = new SimpleMediaPackage( getInputMediaPackage() );

            // If possible, set media package ID
            new MediaPackageOutputFinder( input ).getPrimaryVideo().ifPresent(
                    asset -> input.setID( StringUtilities.createSafeID(
                            MoreObjects.firstNonNull( input.getTitle(), asset.getName() )
                            ) ) );

            // Create FileSystem
            FileSystem fs = mountFileSystem();

            // Create a callback to receive a progress update for each file uploaded
            Consumer<MediaPackageCopier.Progress> callback = progress -> {
                getState().setMessage( "Uploading file: " + progress.getFile() );
                updateProgress(
                        progress.getFile(),
                        progress.getBytesWritten() );
            };

            // Create MediaPackageCopier
            _logger.log( Level.INFO, "Uploading media package with mode: {0}", _config.getMode() );
            // Mode is matched case-insensitively in getMediaPackageCopier; any unrecognised or
            // missing mode falls back to a Full copier.
            MediaPackageCopier copier = getMediaPackageCopier(
                    input,
                    fs,
                    path,
                    callback );
            _logger.log( Level.INFO, "Using copier: {0}", copier );

            // Upload!
            MediaPackage output;
            try {
                output = copier.call();
            } catch( Exception exception ) {
                // A failed or canceled copy closes the file system and its connection before the
                // failure goes on
                fs.close();
                throw exception;
            }

            // Unmount, with its cache bust, happens after a successful copy.
            unmountFileSystem( fs );

            // Assumes the copied package always has a root element; get() throws if it is absent,
            // and that becomes the RuntimeException below.
            String mediaPackageFolderName = output.getRoot().get()
                    .getName();
            // Remote URLs are built from the fixed FTP host rather than the mounted file system,
            // so they stay correct only while the subclass uploads to that same host.
            String mediaPackageBasePath = "ftp://ftp.box.com/" + path + ( path.isEmpty() || path.endsWith( "/" ) ? "" : "/" );
            // MediaOnlyToRoot writes files straight into the target path, so only the other modes
            // get the package folder added to the URL.
            if( !( copier instanceof MediaPackageCopier.MediaOnlyToRoot ) ) {
                mediaPackageBasePath += mediaPackageFolderName + "/";
            }

            // Outputs from the media package
            for( Map.Entry<String, MediaPackage.Output> entry : output.getOutputs().entrySet() ) {
                // Only Asset outputs are registered; other element kinds in the output map are
                // skipped.
                if( entry.getValue().getElement() instanceof Asset ) {
                    Asset localAsset = (Asset) entry.getValue().getElement();
                    // The remote path doubles as the entry ID, so two assets with the same
                    // relative path under one base path would share an ID.
                    String fullRemotePath = mediaPackageBasePath + localAsset.getPath();

                    RemoteAsset remoteAsset = new RemoteAsset( localAsset )
                            .setPath( fullRemotePath )
                            .setRemoteType( BoxPlugin.REMOTE_ASSET_TYPE )
                            .setEntryID( fullRemotePath )
                            .setCreationDate( new Date() )
                            .setUserId( _config.getUsername() );
                    remoteAsset.setName( localAsset.getName() );

                    registerOutput(
                            entry.getKey(),
                            remoteAsset
                    );
                }
            }

            // Only Full mode writes mediapackage.json, so only it registers that extra JSON asset,
            // keyed by "mediapackage:" plus the package ID.
            if( copier instanceof MediaPackageCopier.Full ) {
                String mediaPackageJsonPath = mediaPackageBasePath + "mediapackage.json";

                RemoteAsset remoteAsset = new RemoteAsset(
                        "application/json",
                        mediaPackageJsonPath )
                        .setRemoteType( BoxPlugin.REMOTE_ASSET_TYPE )
                        .setEntryID( mediaPackageJsonPath )
                        .setCreationDate( new Date() )
                        .setUserId( _config.getUsername() );
                remoteAsset.setName( output.getTitle() );
                remoteAsset.setID( "mediapackage:" + output.getID() );

                registerOutput(
                        remoteAsset.getID(),
                        remoteAsset
                );
            }

        } catch( PublishingCanceledException canceled ) {

            // Re-throw so it propagates up
            throw canceled;

        } catch( InterruptedIOException interrupted ) {

            // cancel() interrupts this thread, which ends the upload in the file system
            throw new PublishingCanceledException( "Publishing was canceled.", interrupted );

        } catch( Exception ex ) {
            // Cancellation is rethrown untouched above; every other checked or unchecked failure
            // is wrapped so upload() can declare no exceptions.
            throw new RuntimeException(
                    ex );
        }

    }

    /**
     * Creates a {@link FileSystem} for the publisher implementation to be used to upload the
     * media package.
     *
     * @return A new {@link FileSystem}
     * @throws IOException if there is an error creating the {@link FileSystem}
     */
    protected abstract FileSystem mountFileSystem() throws IOException;

    /**
     * Unmounts the provided {@link FileSystem} and performs any necessary cleanup.
     *
     * @param fileSystem The {@link FileSystem} to unmount
     * @throws IOException if there is an error unmounting the {@link FileSystem}
     */
    protected abstract void unmountFileSystem( FileSystem fileSystem ) throws IOException;

    /**
     * Creates a {@link MediaPackageCopier} based on configuration settings.
     *
     * @param inputMediaPackage The input {@link MediaPackage}
     * @param fileSystem The {@link FileSystem} to upload to
     * @param rootPath The upload root path
     * @param callback The callback to receive upload progress
     * @return A new {@link MediaPackageCopier}
     */
    protected MediaPackageCopier getMediaPackageCopier(
            MediaPackage inputMediaPackage,
            FileSystem fileSystem,
            String rootPath,
            Consumer<MediaPackageCopier.Progress> callback
    ) {
        // A null mode would throw here; BoxPlugin.make always sets one, defaulting to full.
        String mode = _config.getMode();

        if( mode.equalsIgnoreCase( BoxPlugin.SettingValues.MODE_MEDIA_ONLY ) ) {
            return new MediaPackageCopier.MediaOnly(
                    inputMediaPackage,
                    fileSystem,
                    rootPath,
                    _logger,
                    callback
            );
        }

        if( mode.equalsIgnoreCase( BoxPlugin.SettingValues.MODE_MEDIA_ONLY_ROOT ) ) {
            return new MediaPackageCopier.MediaOnlyToRoot(
                    inputMediaPackage,
                    fileSystem,
                    rootPath,
                    _logger,
                    callback
            );
        }

        // Default to full mode if mode is unknown
        return new MediaPackageCopier.Full(
                inputMediaPackage,
                fileSystem,
                rootPath,
                _logger,
                callback
        );
    }

}
