/*
 * Processor factory that turns a JSON configuration of host, username and password into a
 * publisher, which uploads a capture's media package over SFTP into a watch directory on the
 * Offline Learning Engine host. onLoad must run before publishing or the key services: it records
 * the plugin directory under which the RSA identity key files live, and generates them on first
 * load. Missing credentials and the watch directory fall back to plugin settings and then to
 * built-in defaults. The inner publisher assembles the package, connects with the stored private
 * key and reports upload progress back to Publisher.
 */
package com.obmevan.publishing.offline_learning_engine;

import com.obmevan.plugins.publish.offline_learning_engine_plugin.publisher.Publisher;
import com.obmevan.plugins.publish.offline_learning_engine_plugin.publisher.exceptions.PublishingCanceledException;
import com.obmevan.plugins.publish.offline_learning_engine_plugin.publisher.vos.SourceVideoFile;
import com.obmevan.publishing.offline_learning_engine.helpers.SFTPUtility;
import com.obmevan.publishing.offline_learning_engine.vos.SimpleMediaPackage;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Data;
import net.xeoh.plugins.base.annotations.PluginImplementation;

/**
 * A processor for publishing a captured presentation to the Offline Learning Engine, (henceforth referred to as LE).  
 */
@Processor.Factory.Info( title = "Offline Learning Engine" )
@PluginImplementation
public class OfflineLearningEnginePlugin implements Processor.Factory {
	/**
	 * Serves as the factory ID, the logger name, the config's plugin ID and the name handed to
	 * each Publisher.
	 */
	public static final String NAME = OfflineLearningEnginePlugin.class.getName();
	private static final Logger LOGGER = Logger.getLogger( NAME );

	private static final int KEY_TYPE = KeyPair.RSA;
	private static final String KEY_FILENAME = "key";
	/**
	 * The same passphrase constant is used when writing the private key and when opening SFTP
	 * connections, so changing it requires regenerating the identity.
	 */
	private static final String KEY_PASSPHRASE = "";
	/**
	 * Written as the comment of the generated public key.
	 */
	private static final String KEY_COMMENT = "Cattura CaptureCast SFTP Plugin";
	/**
	 * Plugin specific settings constants.  
	 */
	public static final class SettingNames {
		public static final String LE_WATCH_DIRECTORY = "watch-dir";
		public static final String DEFAULT_LE_USERNAME = "le-username";
		public static final String DEFAULT_LE_PASSWORD = "le-password";
		
		private SettingNames() {
			throw new UnsupportedOperationException( "This is a utility class and cannot be instantiated" );
		}
	}
	
	public static final class SettingDefaults {
		public static final String LE_WATCH_DIRECTORY = "/media/uploaded/cattura/watch_dir"; 
		public static final String DEFAULT_LE_USERNAME = "leadmin"; 
		public static final String DEFAULT_LE_PASSWORD = "CHANGE_ME"; 
		
		private SettingDefaults() {
			throw new UnsupportedOperationException( "This is a utility class and cannot be instantiated" );
		}		
	}
	
	private final JSON _json = new JSON.Default();
	private final Element.Serializer _serializer = new Element.Serializer.Default();
	/**
	 * Set only by onLoad. Before that it is null, and new File(null, "identity") resolves the
	 * identity directory relative to the working directory.
	 */
	private File _directory;

	@Processor.Factory.Inject.Settings
	private Settings _settings = new Settings.Default();

	public boolean verify( StringMimeType configData ) {
		// Only checks that the text parses to some JSON value; make still rejects non-object JSON
		// and a missing host.
		return _json.parse( configData.getContent() ).hasValue();
	}

	@SuppressWarnings( "unchecked" )
	public Processor make( StringMimeType configData, String... props ) {
		if ( !verify( configData ) ) {
			return Processor.Factory.Option.INVALID.make( configData, props );
		}

		OfflineLearningEngineConfig config = new OfflineLearningEngineConfig();
		// A null value here sends the config to INVALID. A non-string host, username or password
		// makes the casts below throw ClassCastException instead.
		Map<String, Object> values = (Map<String, Object>) _json.parse( configData.getContent(), Map.class ).getVal();
		if ( values == null ) {
			return Processor.Factory.Option.INVALID.make( configData, props );
		}

		config.setHost( ( String ) values.get( "host" ) );
		// Config values win, then the plugin setting, then the built-in default; for {"host":"h"}
		// the username becomes the le-username setting or "leadmin". An empty string is kept,
		// since only null falls through.
		config.setUsername( MoreObjects.firstNonNull( ( String ) values.get( "username" ), getDefaultUsername() ) );
		config.setPassword( MoreObjects.firstNonNull( ( String ) values.get( "password" ), getDefaultPassword() ) );

		// Checked after the defaults are applied, since host alone has no fallback.
		if ( config.getHost() == null ) {
			return Processor.Factory.Option.INVALID.make( configData, props );
		}

		return new OfflineLearningEnginePublisher( config );
	}

	public ListenableFuture<StringMimeType> getOptions( StringMimeType... parentOutputs ) {
		ElementMap options = new ElementMap();
		// Field keys match the keys make reads from the JSON config.
		options.put( "host", new TextElement( "Host", "", TextElement.FORMAT.TEXT ) );
		options.put( "username", new TextElement( "Username", "", TextElement.FORMAT.TEXT ) );
		options.put( "password", new TextElement( "Password", "", TextElement.FORMAT.TEXT ) );
		// The form is serialized synchronously and wrapped in an already completed future.
		return Futures.immediateFuture( _serializer.mapToString( options ).get() );
	}

	public String getID() {
		return NAME;
	}

	public String getName() {
		return "Offline Learning Engine";
	}

	public String getDescription() {
		return "Upload captures to the Offline Learning Engine";
	}

	public Processor.TYPE getType() {
		return Processor.TYPE.INTEGRATION;
	}

	public List<Element.TYPE> getInputInterests() {
		return ImmutableList.of(
			Element.TYPE.ASSET,
			Element.TYPE.TABLE_OF_CONTENTS_ENTRY,
			Element.TYPE.SCENE_CHANGE_ENTRY,
			Element.TYPE.METADATA
		);
	}

	public List<Element.TYPE> getOutputInterests() {
		return Collections.emptyList();
	}

	public void onLoad( File directory ) {
		LOGGER.log( Level.INFO, "SFTP Plugin loaded from [{0}]", directory );
		_directory = directory;

		File identityDir = getIdentityDirectory();
		// Keys are generated only when the identity directory is missing. An existing directory
		// without key files is left as it is until regenerateIdentity runs.
		if ( !identityDir.exists() ) {
			identityDir.mkdirs();
			generateIdentity();
		}
	}

	//  SERVICES //////////////////////////////////////////////////////////////////////////////
	@Processor.Factory.Service(
		name = "settings.get",
		description = "Retrieves the settings of this plugin."
	)
	public Map<String, ?> getSettings() {
		return Collections.emptyMap();
	}

	@Processor.Factory.Service(
		name = "settings.set",
		description = "Sets settings on this plugin."
	)
	public Map<String, ?> setSettings(
		@Processor.Factory.Service.Parameter( name = "settings" ) Map<String, Object> settings
	) {
		return getSettings();
	}

	@Processor.Factory.Service(
		name = "settings.unset",
		description = "Unsets settings on this plugin."
	)
	public Map<String, ?> unsetSettings(
		@Processor.Factory.Service.Parameter( name = "keys" ) List<String> keys
	) {
		for ( String key : keys ) {
			// Removes each key, so later lookups fall back to SettingDefaults.
			_settings.unset( key );
		}
		return getSettings();
	}

	@Processor.Factory.Service(
		name = "getPublicKey",
		description = "Gets the public key associated with this instance of the SFTP plugin."
	)
	public String getPublicKey() throws IOException {
		// Throws IOException when no public key file has been written yet.
		return Files.toString( getPublicKeyFile(), Charsets.UTF_8 );
	}

	@Processor.Factory.Service(
		name = "regenerateIdentity",
		description = "Regenerates the identity associated with this instance of the SFTP plugin."
	)
	public String regenerateIdentity() throws IOException {
		// Overwrites both key files. The private key path is resolved anew for each connection, so
		// later connections use the new key file.
		generateIdentity();
		return getPublicKey();
	}

	//  INTERNAL HELPER METHODS //////////////////////////////////////////////////////////////////////////////

	public String getWatchDirectory( ) {
		// Optional.or returns the default when the setting is absent, so these getters never
		// return null.
		return _settings.getString( OfflineLearningEnginePlugin.SettingNames.LE_WATCH_DIRECTORY ).or( OfflineLearningEnginePlugin.SettingDefaults.LE_WATCH_DIRECTORY );
	}
	
	public String getDefaultUsername( ) {
		return _settings.getString( OfflineLearningEnginePlugin.SettingNames.DEFAULT_LE_USERNAME ).or( OfflineLearningEnginePlugin.SettingDefaults.DEFAULT_LE_USERNAME );
	}
	
	public String getDefaultPassword( ) {
		return _settings.getString( OfflineLearningEnginePlugin.SettingNames.DEFAULT_LE_PASSWORD ).or( OfflineLearningEnginePlugin.SettingDefaults.DEFAULT_LE_PASSWORD );
	}

	@Data
	private static class OfflineLearningEngineConfig {
		/**
		 * Fixed to the plugin name. Lombok generates accessors for these fields, while getType and
		 * the no-op setType hold the type at INTEGRATION.
		 */
		private String _pluginID = NAME;
		private String _host;
		private String _username;
		private String _password;

		public Processor.TYPE getType() {
			return Processor.TYPE.INTEGRATION;
		}

		// The type is always INTEGRATION.
		public void setType( Processor.TYPE type ) { }
	}

	/**
	 * Inner class: it calls the enclosing plugin's getWatchDirectory and getPrivateKeyFile, so it
	 * relies on that instance's settings and onLoad directory.
	 */
	public class OfflineLearningEnginePublisher extends Publisher {
		@Processor.Inject.Output
		private ProcessorOutput _processorOutput;
		@Processor.Inject.Logger
		private Logger _logger = LOGGER;

		private SFTPUtility _sftp;
		private OfflineLearningEngineConfig _config;

		OfflineLearningEnginePublisher( final OfflineLearningEngineConfig config ) {
			super( OfflineLearningEnginePlugin.NAME );

			_config = config;
		}

		// SERVICES ////////////////////////////////////////////////////////////////////////////////
		@Processor.Factory.Service(
			name = "verifyCredentials"
		)
		public Publisher.AuthenticationResult verifyCredentials( ) {
			try {
				// Any exception from building or disconnecting the utility is swallowed and
				// reported as FAIL; PASS means it was built and closed without error.
				new SFTPUtility( _config.getHost(), _config.getUsername(), _config.getPassword(), _logger, getPrivateKeyFile(), KEY_PASSPHRASE ).disconnect();
			}
			catch ( Exception exception ) {
				return AuthenticationResult.FAIL;
			}

			return AuthenticationResult.PASS;
		}
		
		@Override
		protected void upload( ) {
			try {
				final String username = _config.getUsername();
				final String password = _config.getPassword();
				
				// Kept in a field so the finally block can disconnect it.
				_sftp = new SFTPUtility( _config.getHost(), username, password, _logger, getPrivateKeyFile(), KEY_PASSPHRASE );

				final String watchDirectory = getWatchDirectory();
				// The watch directory is created when missing, so changeDirectory below can
				// succeed on a fresh host.
				if ( !_sftp.fileExists( watchDirectory ) ) {
					_sftp.createFolder( watchDirectory );
				}

				_logger.log( Level.INFO, "Uploading to watch directory: [{0}]", watchDirectory );				
				_sftp.changeDirectory( watchDirectory );

				// Each progress event forwards its file and byte count to
				// Publisher.updateProgress.
				new SFTPMediaPackageUploader( getMediaPackage(), _sftp, _logger, ( progress, options ) -> {
					updateProgress( progress.getFile(), progress.getBytesWritten() );
				} ).call();
			}
			catch ( PublishingCanceledException canceled ) {
				// Cancellation is rethrown unchanged so callers can tell it apart; every other
				// exception is wrapped in a RuntimeException.
				throw canceled;
			}
			catch ( Exception ex ) {
				throw new RuntimeException( ex );
			}
			finally {
				// Null only when no SFTPUtility was ever assigned, such as a constructor failure
				// on the first upload.
				if ( _sftp != null ) {
					_sftp.disconnect();
				}
			}
		}
		
		private MediaPackage getMediaPackage() {
			MediaPackage mediaPackage = new SimpleMediaPackage( getTitle() );

			// The main file is attached under its own ID.
			mediaPackage.attach( getFile().getID(), getFile() );				
			for ( SourceVideoFile sourceCopy : getSourceVideos() ) {
				mediaPackage.attach( sourceCopy.getSourceID(), sourceCopy.getAsset() );
			}

			for ( Asset asset : getSpeakerFiles() ) {
				// Speaker assets are keyed by ID, or by path when the ID is null; firstNonNull
				// throws NullPointerException if both are null.
				mediaPackage.attach( MoreObjects.firstNonNull( asset.getID(), asset.getPath() ), asset );
			}

			// The table of contents goes under the fixed key "toc".
			mediaPackage.attach( "toc", getTableOfContents() );
			return mediaPackage;
		}
		
	}

	//  KEYFILE IDENTITY HELPER METHODS //////////////////////////////////////////////////////////////////////////////
	private File getIdentityDirectory() {
		// Identity key files live under the plugin's load directory.
		return new File( _directory, "identity" );
	}

	private File getPrivateKeyFile() {
		return new File( getIdentityDirectory(), KEY_FILENAME );
	}

	private File getPublicKeyFile() {
		return new File( getIdentityDirectory(), KEY_FILENAME + ".pub" );
	}

	private void generateIdentity() {
		try {
			JSch ssh = new JSch();
			KeyPair keyPair = KeyPair.genKeyPair( ssh, KEY_TYPE );
			// The passphrase is turned into bytes in the platform default charset.
			keyPair.writePrivateKey( getPrivateKeyFile().getAbsolutePath(), KEY_PASSPHRASE.getBytes() );
			keyPair.writePublicKey( getPublicKeyFile().getAbsolutePath(), KEY_COMMENT );
		}
		catch ( Exception exception ) {
			// Any failure during generation or writing surfaces as an unchecked exception, which
			// onLoad does not catch.
			throw new RuntimeException( "Could not generate public/private key pair.", exception );
		}
	}
	
}
