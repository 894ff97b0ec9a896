/*
 * Wraps the Drive v2 REST API on top of an OAuth client. The constructor registers named
 * endpoints, and each call builds a request with requestTo, sends it through tryExecute and parses
 * the JSON body into File or Permission objects. Every request goes through one shared Retryer: it
 * backs off exponentially, stops after ten attempts, refreshes the access token on a 401 and stops
 * early on a 403 whose message mentions forbidden. File is an inner class bound to its client; its
 * Uploader builds copies as options are added, then saves metadata, opens a resumable session and
 * streams the bytes on a background thread.
 */
package com.obmevan.google_docs_plugin.oauth;

import com.obmevan.cattura_commons.vos.wrappers.FileWrapper;
import com.obmevan.cattura_commons.vos.wrappers.MapWrapper;
import com.obmevan.google_uploader.ResumableUpload;
import com.obmevan.oauth.clients.Client;
import com.obmevan.oauth.clients.GoogleClient;
import com.obmevan.oauth.vos.Request;
import com.obmevan.oauth.vos.Response;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.io.streams.RandomAccessFileByteSource;
import com.obmevan.share.utils.json.parsing.JSON;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class GoogleDriveClient extends GoogleClient {
	/**
	 * Logs a warning for each failed attempt that ended in an exception, with the attempt number,
	 * exception class and message; attempts that return normally log nothing.
	 */
	private final RetryListener _defaultRetryListener = new RetryListener() {
		@Override
		public <V> void onRetry(Attempt<V> attempt) {
			if (attempt.hasException()) getLogger().log(Level.WARNING, "Attempt {0} failed due to a {1} (message={2})...", new Object[] {
				attempt.getAttemptNumber(),
				attempt.getExceptionCause().getClass().getName(),
				attempt.getExceptionCause().getLocalizedMessage()
			});
		}
	};

	/**
	 * Shared by every request of this client and its files, and also handed to ResumableUpload.
	 * Example: a request that keeps failing with a 500 is tried at most ten times with growing
	 * waits, then the Retryer throws RetryException, which tryExecute wraps.
	 */
	private Retryer _retryer = RetryerBuilder.newBuilder()
		.withWaitStrategy(WaitStrategies.exponentialWait())
		.withStopStrategy(StopStrategies.stopAfterAttempt(10))
		.retryIfException(throwable -> {
			// Deciding whether to retry has a side effect here: on a 401 the token is refreshed
			// inside the predicate, before the wait and the next attempt.
			if (throwable instanceof Client.OAuthClientException) {
				Client.OAuthClientException exception = (Client.OAuthClientException) throwable;
				Response response = exception.getResponse();

				if (response.code() == 401) {
					getLogger().log(Level.INFO, "Received 401 error from API, refreshing access token");
					refreshAccessToken();
				}

				// Only a 403 whose message contains forbidden, in any letter case, stops retrying;
				// other 403s, 401s and every other OAuth error code are retried.
				if (response.code() == 403 && response.message().toLowerCase().contains("forbidden")) return false;

				return true;
			}

			// By default, retry on everything except if it is an interrupt exception
			return !(throwable instanceof InterruptedException);
		})
		.withRetryListener(_defaultRetryListener)
		.build();

	/**
	 * Instantiates a new Google drive client.
	 *
	 * @param service the service
	 * @param token the token
	 */
	public GoogleDriveClient(OAuthService service, Token token) {
		// The parent sets up the OAuth service and token first. Each method call maps a name used
		// by requestTo to an HTTP verb and a URL template; names in braces match the keys callers
		// pass as parameters, such as fileId. The .upload variants use the upload path that takes
		// file content.
		super(service, token);
		
		method("files.list", Verb.GET, "https://www.googleapis.com/drive/v2/files");
		method("files.get", Verb.GET, "https://www.googleapis.com/drive/v2/files/{fileId}");
		method("files.insert", Verb.POST, "https://www.googleapis.com/drive/v2/files");
		method("files.insert.upload", Verb.POST, "https://www.googleapis.com/upload/drive/v2/files");
		method("files.update", Verb.PUT, "https://www.googleapis.com/drive/v2/files/{fileId}");
		method("files.update.upload", Verb.PUT, "https://www.googleapis.com/upload/drive/v2/files/{fileId}");
		method("files.copy", Verb.POST, "https://www.googleapis.com/drive/v2/files/{fileId}/copy");
		method("files.delete", Verb.DELETE, "https://www.googleapis.com/drive/v2/files/{fileId}");
	 	method("files.touch", Verb.POST, "https://www.googleapis.com/drive/v2/files/{fileId}/touch");
		method("files.trash", Verb.POST, "https://www.googleapis.com/drive/v2/files/{fileId}/trash");
		method("files.untrash", Verb.POST, "https://www.googleapis.com/drive/v2/files/{fileId}/untrash");
		method("files.watch", Verb.POST, "https://www.googleapis.com/drive/v2/files/{fileId}/watch");
		method("changes.list", Verb.GET, "https://www.googleapis.com/drive/v2/changes");
		method("changes.get", Verb.GET, "https://www.googleapis.com/drive/v2/changes/{changeId}");
		method("changes.watch", Verb.POST, "https://www.googleapis.com/drive/v2/changes/watch");
		method("children.list", Verb.GET, "https://www.googleapis.com/drive/v2/files/{folderId}/children");
		method("children.get", Verb.GET, "https://www.googleapis.com/drive/v2/files/{folderId}/children/{childId}");
		method("children.insert", Verb.POST, "https://www.googleapis.com/drive/v2/files/{folderId}/children");
		method("children.delete", Verb.DELETE, "https://www.googleapis.com/drive/v2/files/{folderId}/children/{childId}");
		method("parents.list", Verb.GET, "https://www.googleapis.com/drive/v2/files/{fileId}/parents");
		method("parents.get", Verb.GET, "https://www.googleapis.com/drive/v2/files/{fileId}/parents/{parentId}");
		method("parents.insert", Verb.POST, "https://www.googleapis.com/drive/v2/files/{fileId}/parents");
		method("parents.delete", Verb.DELETE, "https://www.googleapis.com/drive/v2/files/{fileId}/parents/{parentId}");
		method("permissions.list", Verb.GET, "https://www.googleapis.com/drive/v2/files/{fileId}/permissions");
		method("permissions.get", Verb.GET, "https://www.googleapis.com/drive/v2/files/{fileId}/permissions/{permissionId}");
		method("permissions.insert", Verb.POST, "https://www.googleapis.com/drive/v2/files/{fileId}/permissions");
		method("permissions.delete", Verb.DELETE, "https://www.googleapis.com/drive/v2/files/{fileId}/permissions/{permissionId}");
		method("permissions.update", Verb.PUT, "https://www.googleapis.com/drive/v2/files/{fileId}/permissions/{permissionId}");
	}
	
	/**
	 * Gets all the files within Google Drive, including folders.
	 * 
	 * @return the files
	 */
	public List<File> getFiles() {
		// A null query sends no q parameter, so the listing is not filtered.
		return getFiles(null);
	}
	
	/**
	 * Gets a list of the files within Google Drive, including folders, that satisfy the given query.
	 * 
	 * @param query the query
	 * @return the files that satisfy the query
	 */
	public List<File> getFiles(String query) {
		List<File> files = Lists.newArrayList();
		String nextPageToken = null;
		Map<String, Object> arguments = Maps.newLinkedHashMap();

		// Insertion-ordered map; q is only added when a query is given, and pageToken joins it
		// after the first page.
		if (query != null) arguments.put("q", query);
		
		// Pages through the results: each response's nextPageToken is sent as pageToken on the
		// next request, and the loop ends when a response has none. Example: three pages cost
		// three requests and give one list in page order.
		do {
			MapWrapper returnValue = MapWrapper.fromJSON(tryExecute(requestTo("files.list").parameters(arguments)).body());

			nextPageToken = (String) returnValue.get("nextPageToken");
			arguments.put("pageToken", nextPageToken);
			files.addAll(parseFileList(returnValue));
		} while (nextPageToken != null);
		
		return files;
	}
	
	/**
	 * Gets the user's root folder ("My Drive").
	 * 
	 * @return the root folder
	 */
	public File rootFolder() {
		// Reads rootFolderId from the about response, then fetches that folder with a second
		// request.
		MapWrapper returnValue = MapWrapper.fromJSON(tryExecute(requestTo("about")).body());
		String rootFolderId = (String) returnValue.get("rootFolderId");
		
		return getFileByID(rootFolderId).get();
	}
	
	/**
	 * Creates a directory structure if it doesn't already exist. Follows the UNIX convention where '/' is used as a path
	 * separator.
	 * 
	 * @param path the path whose directory structure to create
	 * @return the directory at the specified path
	 */
	public File mkdirs(String path) {
		// Walks down from the root one segment at a time, reusing the first non-trashed child
		// whose name equals the segment and creating a folder otherwise. Example: for a/b/c where
		// only a exists, a is reused, then b and c are created in turn, each becoming the parent
		// of the next.
		File file = rootFolder();
		
		for (String part : parsePath(path)) {
			// %2F in a segment stands for a slash inside a name, the reverse of the escaping in
			// getDescendantByPath, so a/x%2Fy makes a folder named x/y under a.
			part = part.replaceAll("%2F", "/");
			File foundChild = null;
			
			for (File child : file.children()) {
				if (child.name().equals(part)) {
					foundChild = child;
					break;
				}
			}
			
			if (foundChild != null) {
				file = foundChild;
			} else {
				// addTo only records the parent id because the new File has no server copy yet;
				// saveMetadata then inserts it with that parent and fills in the id the next
				// segment needs.
				file = newFile().name(part).mimeType(MimeTypes.FOLDER).addTo(file);
				file.saveMetadata();
			}
		}
		
		return file;
	}
	
	/**
	 * Creates a new, not yet saved file or folder.
	 * 
	 * @return the new file or folder
	 */
	public File newFile() {
		// The file has no id and _exists is false until saveMetadata or an upload inserts it.
		return new File();
	}
	
	/**
	 * Gets a single file by ID.
	 * 
	 * @param id the ID of the file to get
	 * @return the file
	 */
	public Optional<File> getFileByID(String id) {
		// One files.get request; a failed request surfaces as the RuntimeException from
		// tryExecute.
		return Optional.fromNullable(new File(MapWrapper.fromJSON(tryExecute(requestTo("files.get").parameters(
			ImmutableMap.<String, Object>builder()
			.put("fileId", id)
			.build()
		)).body())));
	}
	
	/**
	 * Gets a file or folder by its path. Follows the UNIX convention where '/' is used as a path
	 * separator.
	 *
	 * @param path the path of the file or folder to get
	 * @return the file or folder at the given path
	 */
	public Optional<File> getFileByPath(String path) {
		// Costs one request for about, one for the root, and one listing per path segment.
		return rootFolder().getDescendantByPath(path);
	}
	
	/**
	 * Parses a list of files from a response.
	 *
	 * @param data the response data
	 * @return the list
	 */
	private List<File> parseFileList(Map<String, Object> data) {
		List<File> files = Lists.newArrayList();
		
		// The response must hold an items list; each entry becomes a File through populate, and
		// the result is unmodifiable.
		for (Map<String, Object> fileData : (List<Map<String, Object>>) data.get("items")) {
			files.add(new File(fileData));
		}
		
		return Collections.unmodifiableList(files);
	}
	
	/**
	 * Runs one request under the shared retry policy. ExecutionException (an exception the
	 * predicate declined) and RetryException (attempts used up) are both wrapped in an unchecked
	 * RuntimeException, so callers need no checked handling.
	 */
	private Response tryExecute(Request request) {
		try {
			return (Response) _retryer.call(() -> execute(request));
		} catch (ExecutionException | RetryException exception) {
			throw new RuntimeException(exception);
		}
	}
	
	/**
	 * Parses a path as a list of segments in the path. Follows the UNIX convention where '/' is used as a path
	 * separator.
	 * 
	 * @param path the path to parse
	 * @return the segments of the path
	 */
	private static List<String> parsePath(String path) {
		// Platform separators such as backslashes become slashes first; empty segments from
		// leading, trailing or doubled slashes are dropped and each segment is trimmed. Example:
		// /a//b / gives [a, b].
		return ImmutableList.<String>copyOf(
			Splitter.on("/")
			.omitEmptyStrings()
			.trimResults()
			.<String>split(path.replace(java.io.File.separator, "/"))
		);
	}

	/**
	 * Holds the mime type that marks an item as a folder, used by mkdirs.
	 */
	public static class MimeTypes {
		public static final String FOLDER = "application/vnd.google-apps.folder";
	}
	
	/**
	 * Metadata for one file or folder, bound to the client that made it, which it uses for every
	 * request. _exists separates a local draft from an item the server knows; save, addTo and
	 * permission methods branch on it.
	 */
	public class File {
		private String _id;
		private String _name;
		private String _mimeType;
		private String _etag;
		private boolean _editable;
		private List<String> _parentIds = Lists.newArrayList();
		private List<String> _ownerIds = Lists.newArrayList();
		private Map<String, String> _exportLinks = Maps.newHashMap();
		private List<String> _labels = Lists.newArrayList();
		/**
		 * Set to true only in populate, after server data has been read.
		 */
		private boolean _exists = false;
		
		private String _downloadUrl;
		private String _webContentLink;
		private String _webViewLink;
		private String _alternateLink;
		private String _fileExtension;
		
		File() {}
		
		File(Map<String, Object> data) {
			populate(data);
		}
		
		/**
		 * Setters only change local state; nothing reaches the server until saveMetadata or an
		 * upload.
		 */
		public File name(String name) {
			_name = name;
			
			return this;
		}
		
		public String name() { return _name; }
		
		public String id() { return _id; }
		
		public File mimeType(String mimeType) {
			_mimeType = mimeType;
			
			return this;
		}
		
		public String mimeType() { return _mimeType; }

		public Optional<String> downloadUrl() {
			return Optional.fromNullable(_downloadUrl);
		}

		public Optional<String> alternateLink() {
			return Optional.fromNullable(_alternateLink);
		}

		public Optional<String> webContentLink() {
			return Optional.fromNullable(_webContentLink);
		}

		public Optional<String> fileExtension() {
			return Optional.fromNullable(_fileExtension);
		}

		public Optional<String> webViewLink() {
			return Optional.fromNullable(_webViewLink);
		}

		/**
		 * _labels holds the names of labels the server reported as true.
		 */
		public boolean isTrashed() {
			return _labels.contains("trashed");
		}
		
		/**
		 * The parent id is always recorded locally. For an existing file a parents.insert request
		 * also links it on the server at once, while a draft carries the id into the insert that
		 * saveMetadata makes. The parents.insert response is not read, so other local fields stay
		 * as they were.
		 */
		public File addTo(File file) {
			_parentIds.add(file.id());
					
			if (_exists) {
				tryExecute(requestTo("parents.insert").parameters(
					ImmutableMap.<String, Object>builder()
					.put("fileId", _id)
					.build()
				).body(JSON.JSON.stringify(
					ImmutableMap.<String, Object>builder()
					.put("id", file.id())
					.build()
				).getOrRethrow()));
			}
			
			return this;
		}
		
		/**
		 * Updates by id when the file exists and inserts otherwise, sending toJSON either way,
		 * then repopulates from the returned JSON so id, etag, links and _exists reflect the
		 * server.
		 */
		public File saveMetadata() {
			String result = null;
			
			if (_exists) {
				result = tryExecute(requestTo("files.update").parameters(
					ImmutableMap.<String, Object>builder()					
					.put("fileId", id())					
					.build()					
				).body(toJSON())).body();
			} else {
				result = tryExecute(requestTo("files.insert").body(toJSON())).body();
			}
			
			populate(JSON.JSON.parse(result, Map.class).getOrRethrow());
			
			return this;
		}
		
		/**
		 * Shortcut for an uploader sourced from a local file, with no callbacks.
		 */
		public ListenableFuture<File> upload(final java.io.File file) {
			return upload().source(file).upload();
		}
		
		public Uploader upload() {
			return new Uploader();
		}
		
		/**
		 * One files.get request per stored parent id, in stored order.
		 */
		public List<File> parents() {
			List<File> parents = Lists.newArrayList();
			
			for (String id : _parentIds) {
				parents.add(getFileByID(id).get());
			}
			
			return Collections.unmodifiableList(parents);
		}
		
		public List<File> children() {
			return children(false);
		}
		
		/**
		 * Builds a query on this id, e.g. 'abc' in parents and trashed = false; going through
		 * getFiles means every page is read.
		 */
		public List<File> children(boolean includeTrashed) {
			return GoogleDriveClient.this.getFiles(
				"'" + _id + "' in parents" + (!includeTrashed ? " and trashed = false" : ""));
		}
		
		public Optional<File> getDescendantByPath(String path) {
			return getDescendantByPath(path, false);
		}
		
		/**
		 * An empty path or a lone slash returns this file without a request. Otherwise each
		 * segment must equal a child's name with its slashes written as %2F; the first match wins
		 * and a missing segment returns absent. Example: segment x%2Fy matches a child named x/y.
		 */
		public Optional<File> getDescendantByPath(String path, boolean includeTrashed) {
			path = path.replace(java.io.File.separator, "/");
			
			if (path.isEmpty() || path.equals("/")) return Optional.of(this);
			
			File file = this;
			
			for (String pathPart : Splitter.on("/").omitEmptyStrings().trimResults().split(path)) {
				File foundChild = null;
				
				for (File child : file.children(includeTrashed)) {
					if (child.name().replaceAll("/", "%2F").equals(pathPart)) {
						foundChild = child;
						break;
					}
				}
				
				if (foundChild == null) {
					return Optional.absent();
				}
				
				file = foundChild;
			}
			
			return Optional.fromNullable(file);
		}
		
		@Override
		public String toString() {
			return "File(id=" + _id + ",name=" + _name + ",mimetype=" + _mimeType + ",labels=" + _labels + ")";
		}
		
		@Override
		public boolean equals(Object object) {
			// Compares ids only, so any File with an equal id is equal whatever its other fields.
			if (!getClass().isInstance(object)) return false;
			
			return ((File) object).id().equals(_id);
		}
		
		/**
		 * Requires a saved file because the insert URL needs its id. The new Permission is saved
		 * with permissions.insert but not kept; permissions() reads it back.
		 */
		public File addPermission(AccountType type, Role role, String value) {
			if (!_exists) {
				throw new IllegalStateException("The file does not exist yet!");
			}
			
			new Permission()
				.role(role)
				.value(value)
			    .type(type)
				.save();
			
			return this;
		}
		
		public List<Permission> permissions() {
			List<Permission> permissions = Lists.newArrayList();
			// One permissions.list request; each entry of items becomes a Permission through its
			// populate.
			Map<String, Object> result = JSON.JSON
				.<Map>parse(tryExecute(requestTo("permissions.list").parameters(
					ImmutableMap.<String, Object>builder()					
					.put("fileId", id())					
					.build()
				)).body(),
				Map.class
			).getOrRethrow();
			List<Map<String, Object>> items = (List<Map<String, Object>>) result.get("items");
			
			for (Map<String, Object> item : items) {
				permissions.add(new Permission(item));
			}
			
			return Collections.unmodifiableList(permissions);
		}
		
		/**
		 * Sends title, mimeType, parents as objects holding an id, and five labels as booleans
		 * from membership in _labels. Example: _labels [starred] sends starred true and the other
		 * four false; labels outside those five are not sent.
		 */
		private String toJSON() {
			List parentData = Lists.newArrayList();
			
			for (String parentId : _parentIds) {
				parentData.add(ImmutableMap.builder()
					.put("id", parentId)
					.build());
			}
			
			return JSON.JSON.stringify(
				ImmutableMap.<String, Object>builder()
				.put("title", _name)
				.put("mimeType", _mimeType)				
				.put("labels", ImmutableMap.builder()
					.put("restricted", _labels.contains("restricted"))
					.put("viewed", _labels.contains("viewed"))
					.put("starred", _labels.contains("starred"))
					.put("trashed", _labels.contains("trashed"))
					.put("hidden", _labels.contains("hidden"))
					.build())
				.put("parents", parentData)
				.build()
			).getOrRethrow();
		}
		
		/**
		 * Overwrites fields from a server response. Parents and owners are cleared and refilled,
		 * exportLinks is replaced only when present, and absent link fields become null. The data
		 * must contain editable, parents, owners and labels, since they are cast or iterated
		 * without a check.
		 */
		private void populate(Map<String, Object> data) {
			_id = (String) data.get("id");
			_name = (String) data.get("title");
			_mimeType = (String) data.get("mimeType");
			_etag = (String) data.get("etag");
			_editable = (Boolean) data.get("editable");
			
			_parentIds.clear();
			
			for (Map<String, Object> parentData : (List<Map<String, Object>>) data.get("parents")) {
				_parentIds.add((String) parentData.get("id"));
			}
			
			_ownerIds.clear();
			
			for (Map<String, Object> ownerData : (List<Map<String, Object>>) data.get("owners")) {
				_ownerIds.add((String) ownerData.get("permissionId"));
			}
			if (data.containsKey("exportLinks")) {
				_exportLinks = Maps.newLinkedHashMap(
					(Map<String, String>) data.get("exportLinks")
				);
			}

			_fileExtension = (String) data.get("fileExtension");

			_downloadUrl = (String) data.get("downloadUrl");
			_webContentLink = (String) data.get("webContentLink");
			_alternateLink = (String) data.get("alternateLink");
			_webViewLink = (String) data.get("webViewLink");
			
			for (Map.Entry<String, Boolean> labelEntry : ((Map<String, Boolean>) data.get("labels")).entrySet()) {
				// Only labels whose value is true are added to _labels.
				if (labelEntry.getValue()) _labels.add(labelEntry.getKey());
			}
			
			// Switches saveMetadata to update and addTo to link on the server at once.
			_exists = true;
		}
		
		/**
		 * Each option method returns a copy, so one uploader can be the base for several
		 * differently configured uploads. The source is a ByteSource, either a random-access view
		 * of a local file or wrapped bytes.
		 */
		public class Uploader {
			private java.io.File _inFile;
			private ByteSource _source;

			private Callback.Set<Progress> _progressCallbacks = new Callback.Set<>();
			private Callback.Set<File> _completionCallbacks = new Callback.Set<>();
			private Callback.Set<Exception> _errorCallbacks = new Callback.Set<>();
			private ListeningExecutorService _executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).build()));

			
			Uploader() {}
			
			/**
			 * Copies the source and builds new callback sets, so adding to the copy leaves the
			 * original's sets unchanged; the field initializer gives the copy its own executor.
			 */
			Uploader(Uploader other) {
				_source = other._source;
				_inFile = other._inFile;

				_progressCallbacks = new Callback.Set<>(other._progressCallbacks);
				_completionCallbacks = new Callback.Set<>(other._completionCallbacks);
				_errorCallbacks = new Callback.Set<>(other._errorCallbacks);
			}
			
			public java.io.File source() {
				return _inFile;
			}
			
			public Uploader source(java.io.File src) {
				Uploader uploader = new Uploader(this);
				
				uploader._inFile = src;
                uploader._source = new RandomAccessFileByteSource(src);
				return uploader;
			}
			
			public Uploader content(byte[] content) {
				Uploader uploader = new Uploader(this);
				
				// Clearing _inFile stops upload from deriving name or mime type from an earlier
				// file source.
				uploader._inFile = null;
				uploader._source = ByteSource.wrap(content);
				return uploader;
			}
			
			public Uploader content(String content) {
				// Encodes with the platform default charset.
				return content(content.getBytes());
			}

			/**
			 * Registers a callback that gets called whenever the progress of an upload changes.
			 *
			 * @param callback The callback that gets called on progress changes.
			 * @return A new uploader with the given callback.
			 */
			public Uploader onProgressChanged(Callback<Progress> callback) {
				Uploader uploader = new Uploader(this);

				uploader._progressCallbacks.add(callback);

				return uploader;
			}

			/**
			 * Registers a callback that gets called when the upload of a file has completed.
			 *
			 * @param callback The callback that gets called upon completion.
			 * @return A new uploader with the given callback.
			 */
			public Uploader onComplete(Callback<File> callback) {
				Uploader uploader = new Uploader(this);

				uploader._completionCallbacks.add(callback);

				return uploader;
			}

			/**
			 * Registers an error callback that gets called whenever an error is encountered.
			 *
			 * @param callback The callback that gets called on error.
			 * @return A new uploader with the given callback.
			 */
			public Uploader onError(Callback<Exception> callback) {
				Uploader uploader = new Uploader(this);

				uploader._errorCallbacks.add(callback);

				return uploader;
			}
			
			public ListenableFuture<File> upload() {
				// Let's make sure the access token is still valid before we start the upload
				refreshAccessToken();

				if (!_exists) {
					if (_inFile != null) {
						if (_mimeType == null) _mimeType = new FileWrapper(_inFile).type();
						if (_name == null) _name = _inFile.getName();
					}

					tellingErrors(File.this::saveMetadata);
				}

				// The source must report its size, since the length is announced in
				// X-Upload-Content-Length.
				long contentLength = _source.sizeIfKnown().get();

				Response response = tellingErrors(() -> tryExecute(requestTo("files.update.upload")
						.parameter("fileId", _id)
						.queryParameter("uploadType", "resumable")
						.header("X-Upload-Content-Type", _mimeType)
						.header("X-Upload-Content-Length", contentLength)
				));

				// The session URL is the Location header of the session response; the bytes are
				// sent there, not to the registered endpoint.
				ResumableUpload upload = new ResumableUpload(
						GoogleDriveClient.this,
						response.header("Location").get(),
						_mimeType,
						_source,
						getLogger(),
						_retryer
				);

				// Each progress event is rewrapped into this uploader's Progress type before the
				// callbacks see it.
				upload.onProgress((progress) -> _progressCallbacks.on(new Progress(progress.progress(), progress.numBytesUploaded())));

				// The bytes are sent on a background thread. Completion callbacks run only on
				// success, and the returned future carries any failure, which the error callbacks
				// hear of too.
				return _executor.submit(() -> {
					try {
						upload.call();
					} catch (Exception exception) {
						_errorCallbacks.on(exception);
						throw exception;
					}

					// Reached only after upload.call returned normally, still on the background
					// thread.
					_completionCallbacks.on(File.this);

					return File.this;
				});
			}

			/**
			 * Runs a step of the upload, handing its failure to the error callbacks before it goes
			 * on to the caller.
			 */
			private <T> T tellingErrors(Supplier<T> step) {
				try {
					return step.get();
				} catch (RuntimeException exception) {
					_errorCallbacks.on(exception);
					throw exception;
				}
			}

			/**
			 * Snapshot of one progress event; file() gives the File whose upload it belongs to.
			 */
			public class Progress {
				private double _progress;
				private long _numBytesUploaded;

				Progress(double progress, long numBytesUploaded) {
					_progress = progress;
					_numBytesUploaded = numBytesUploaded;
				}

				public double progress() {
					return _progress;
				}

				public long numBytesUploaded() {
					return _numBytesUploaded;
				}

				public File file() {
					return File.this;
				}
			}
		}
		
		/**
		 * Access entry on the enclosing file. As with File, _exists switches save between update
		 * and insert, and every request uses the enclosing file's id.
		 */
		public class Permission {
			private String _id;
			private String _name;
			private Role _role;
			private List<Role> _additionalRoles = Lists.newArrayList();
			private AccountType _type;
			
			private String _authKey;
			
			private boolean _withLink;
			
			private String _photoLink;
			
			private String _value;
			
			private boolean _exists;
			
			Permission() {}
			
			Permission(Map<String, ?> data) {
				populate(data);
			}
			
			public String id() {
				return _id;
			}
			
			public String name() {
				return _name;
			}
			
			public Role role() {
				return _role;
			}
			
			public Permission role(Role role) {
				_role = role;
				
				return this;
			}
			
			public List<Role> additionalRoles() {
				return ImmutableList.copyOf(_additionalRoles);
			}
			
			public AccountType type() {
				return _type;
			}
			
			public Permission type(AccountType type) {
				_type = type;
				
				return this;
			}
			
			public Permission value(String value) {
				_value = value;
				
				return this;
			}
			
			@Override
			public String toString() {
				return "Permission(id=" + _id + ",name=" + _name
					+ ",role=" + _role + ",additionalRoles=" + _additionalRoles
					+ ",type=" + _type + ")";
			}
			
			/**
			 * permissions.update needs both the file id and this permission's id, insert only the
			 * file id. The response repopulates the fields, including the id the server assigns.
			 */
			public Permission save() {
				String result = null;
				
				if (_exists) {
					result = tryExecute(requestTo("permissions.update").parameters(
						ImmutableMap.<String, Object>builder()					
						.put("fileId", File.this.id())					
						.put("permissionId", _id)
						.build()					
					).body(toJSON())).body();
				} else {
					result = tryExecute(requestTo("permissions.insert").parameters(
						ImmutableMap.<String, Object>builder()	
						.put("fileId", File.this.id())					
						.build()	
					).body(toJSON())).body();
				}
				
				populate(JSON.JSON.parse(result, Map.class).getOrRethrow());
				
				return this;
			}
			
			/**
			 * Enum names are lowercased to the API strings, e.g. WRITER becomes writer; role and
			 * type must be set, since their names are read.
			 */
			protected String toJSON() {
				List<String> additionalRoles = Lists.newArrayList();
				
				for (Role role : _additionalRoles) {
					additionalRoles.add(role.name().toLowerCase());
				}
				
				return JSON.JSON.stringify(
					ImmutableMap.<String, Object>builder()
					.put("role", _role.name().toLowerCase())
					.put("additionalRoles", additionalRoles)
					.put("type", _type.name().toLowerCase())
					.put("withLink", _withLink)
					.put("value", _value)
					.build()
				).getOrRethrow();
			}
			
			/**
			 * role and type must be present and match a constant after upper-casing, e.g. reader
			 * becomes READER, or valueOf throws IllegalArgumentException. additionalRoles is
			 * cleared and refilled, while withLink keeps its previous value when the key is
			 * absent.
			 */
			private void populate(Map<String, ?> data) {
				_id = (String) data.get("id");
				_name = (String) data.get("name");
				_role = Role.valueOf(((String) data.get("role")).toUpperCase());
				
				_additionalRoles.clear();
				
				if (data.containsKey("additionalRoles")) {
					for (String role : (List<String>) data.get("additionalRoles")) {
						_additionalRoles.add(Role.valueOf(role.toUpperCase()));
					}
				}
				
				_type = AccountType.valueOf(((String) data.get("type")).toUpperCase());
				
				_authKey = (String) data.get("authKey");
				
				if (data.containsKey("withLink")) {
					_withLink = (Boolean) data.get("withLink");
				}
				
				_photoLink = (String) data.get("photoLink");
				
				_value = (String) data.get("value");
				
				_exists = true;
			}
		}
	}
	
	/**
	 * Constant names, lowercased, are the role strings Permission sends and reads.
	 */
	public enum Role {
		OWNER, READER, WRITER, COMMENTER;
	}
	
	/**
	 * Constant names, lowercased, are the type strings Permission sends and reads.
	 */
	public enum AccountType {
		USER, GROUP, DOMAIN, ANYONE;
	}
}
