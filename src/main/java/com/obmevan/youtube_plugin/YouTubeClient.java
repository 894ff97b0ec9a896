/*
 * Extends a Google OAuth client with named YouTube Data API endpoints, lists of the caller's
 * channels and playlists, and a builder for resumable video uploads. The constructor registers the
 * endpoints and builds one retryer that is shared by every call it wraps; on a 401 the retryer
 * refreshes the access token before the next attempt. Uploader is a builder whose setters each
 * return a modified copy. Its upload() first opens an upload session with the metadata, then hands
 * the session URL, byte source and the same retryer to ResumableUpload. That transfer runs on a
 * daemon thread pool while progress, completion and error callbacks report on it.
 */
package com.obmevan.youtube_plugin;

import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.google_uploader.ResumableUpload;
import com.obmevan.oauth.clients.Client;
import com.obmevan.oauth.clients.GoogleClient;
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
import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.stream.Collectors;

import lombok.Data;

import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class YouTubeClient extends GoogleClient {

    private JSON _json = new JSON.Default();
    private final RetryListener _defaultRetryListener;
    /**
     * Shared by session requests and by ResumableUpload, so both follow the same retry and
     * token-refresh rules.
     */
    private Retryer _retryer;

    public YouTubeClient(OAuthService service, Token token) {
        super(service, token);

        _defaultRetryListener = new RetryListener() {
            @Override
            public <V> void onRetry(Attempt<V> attempt) {
                // Only failed attempts are logged. A successful attempt also reaches the listener
                // but is ignored here.
                if (attempt.hasException()) {
                    getLogger().log(
                            Level.WARNING,
                            "Attempt {0} failed due to a {1} (message={2})...",
                            new Object[]{
                                attempt.getAttemptNumber(),
                                attempt.getExceptionCause().getClass().getName(),
                                attempt.getExceptionCause().getLocalizedMessage(),});
                }
            }
        };

        // The wait grows exponentially between attempts, and retrying stops after ten tries in
        // total, at which point the retryer throws RetryException.
        _retryer = RetryerBuilder.newBuilder()
                .withWaitStrategy(WaitStrategies.exponentialWait())
                .withStopStrategy(StopStrategies.stopAfterAttempt(10))
                .retryIfException(throwable -> {
                    // Decides whether to retry from the thrown exception. OAuth client errors are
                    // retried unless they carry a forbidden 403, and any other exception except
                    // InterruptedException is retried.
                    if (throwable instanceof Client.OAuthClientException) {

                        final Client.OAuthClientException exception = (Client.OAuthClientException) throwable;

                        // For example, a 403 whose message is "Forbidden" stops at once, while a
                        // 403 with another message, or a 401, is tried again.
                        final Response response = exception.getResponse();
                        if (response.code() == 401) {
                            getLogger().log(Level.INFO, "Received 401 error from API, refreshing access token");
                            // The refresh happens inside the predicate, before the next attempt
                            // runs, so the retried call can go out with a fresh token.
                            refreshAccessToken();
                        }
                        // a 403 "forbidden" response is not retried

                        return response.code() != 403 || !response.message().toLowerCase().contains("forbidden");
                    } else {
                        // An interrupt ends retrying at once; any other failure, including runtime
                        // exceptions, counts as retryable.
                        return !(throwable instanceof InterruptedException);
                    }
                })
                .withRetryListener(_defaultRetryListener)
                .build();

        // Registers the names used by call and requestTo. The insert endpoint is on the upload
        // host and the others are on the plain API host.
        method("videos.list", Verb.GET, "https://www.googleapis.com/youtube/v3/videos");
        method("videos.insert", Verb.POST, "https://www.googleapis.com/upload/youtube/v3/videos");
        method("videos.update", Verb.PUT, "https://www.googleapis.com/youtube/v3/videos");
        method("channels.list", Verb.GET, "https://www.googleapis.com/youtube/v3/channels");
        method("playlists.list", Verb.GET, "https://www.googleapis.com/youtube/v3/playlists");
    }

    /**
     * Starts a blank builder with the defaults: category 1, unlisted, YouTube license, embeddable
     * and no tags.
     */
    public Uploader newEntry() {
        return new Uploader();
    }

    public List<Channel> getMyChannels() {
        // Asks for the authenticated user's own channels and converts each JSON item; an empty
        // items list gives an empty result.
        final String result = call("channels.list", ImmutableMap.of("part", "id,snippet,status", "mine", "true")).toString();
        final Map<String, Object> parsedResult = _json.parse(result, Map.class).getOrRethrow();
        return ((List<Object>) parsedResult.get("items")).stream()
                .map(item -> (Map<String, Object>) item)
                .map(Channel::fromData)
                .collect(Collectors.toList());
    }

    public List<Playlist> getMyPlaylists() {
        // Uses the same flow for playlists: the caller's own playlists, each item converted by
        // Playlist.fromData.
        final String result = call("playlists.list", ImmutableMap.of("part", "id,snippet,contentDetails", "mine", "true")).toString();
        final Map<String, Object> parsedResult = _json.parse(result, Map.class).getOrRethrow();
        return ((List<Object>) parsedResult.get("items")).stream()
                .map(item -> (Map<String, Object>) item)
                .map(Playlist::fromData)
                .collect(Collectors.toList());
    }

    @Data
    public static class Playlist {
        private String _id;
        private String _description;
        private String _title;

        /**
         * Fields are set only when their JSON section is present, so a missing id or snippet
         * leaves those fields null. Description and title are read from the nested snippet object.
         */
        public static Playlist fromData(Map<String, Object> parsed) {
            final Playlist playlist = new Playlist();
            DataStructure struct = DataStructure.create(parsed);
            if (parsed.containsKey("id")) {
                playlist.setId(struct.get("id").toString());
            }
            if (parsed.containsKey("snippet")) {
                playlist.setDescription(struct.get("snippet").get("description").toString());
                playlist.setTitle(struct.get("snippet").get("title").toString());
            }
            return playlist;
        }
    }

    @Data
    public static class Channel {

        private String _id;
        private String _description;
        private String _title;
        private boolean _linked;

        /**
         * Works like Playlist.fromData, and linked is also read from status.isLinked. Without a
         * status section it stays false.
         */
        public static Channel fromData(Map<String, Object> parsed) {
            final Channel channel = new Channel();
            DataStructure struct = DataStructure.create(parsed);
            if (parsed.containsKey("id")) {
                channel.setId(struct.get("id").toString());
            }
            if (parsed.containsKey("snippet")) {
                channel.setDescription(struct.get("snippet").get("description").toString());
                channel.setTitle(struct.get("snippet").get("title").toString());
            }
            if (parsed.containsKey("status")) {
                channel.setLinked(struct.get("status").get("isLinked").toBoolean().getOrRethrow());
            }
            return channel;
        }
    }

    public static enum Role {
        OWNER, READER, WRITER;
    }

    public static enum AccountType {
        USER, GROUP, DOMAIN, ANYONE
    }

    /**
     * Sent lower-cased as privacyStatus, so UNLISTED becomes unlisted.
     */
    public static enum Privacy {
        PRIVATE, PUBLIC, UNLISTED;
    }

    /**
     * Names are converted to lowerCamel for the API, so CREATIVE_COMMON is sent as creativeCommon
     * and YOUTUBE as youtube.
     */
    public static enum License {
        CREATIVE_COMMON, YOUTUBE;
    }

    /**
     * Every setter returns a new instance and leaves this one unchanged, so a configured Uploader
     * can be reused as a template. As an inner class it uses the enclosing client's token,
     * endpoints and retryer.
     */
    public class Uploader {

        private File _srcFile;
        private ByteSource _source; // google uploader requires a ByteSource
        private Callback.Set<Progress> _progressCallbacks = new Callback.Set<>();
        private Callback.Set<String> _completionCallbacks = new Callback.Set<>();
        private Callback.Set<Exception> _errorCallbacks = new Callback.Set<>();
        /**
         * The copy constructor does not copy this field, so every Uploader, including each
         * intermediate copy, gets its own cached thread pool. Its threads are daemons, so an idle
         * pool does not keep the program running after its uploads.
         */
        private ListeningExecutorService _executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).build()));
        /**
         * This is the shared empty list until tags() or the copy constructor replaces it with a
         * list of its own.
         */
        private List<String> _tags = Collections.EMPTY_LIST;
        private String _title;
        private String _description;
        /**
         * Sent as the snippet's categoryId.
         */
        private int _category = 1;
        private Privacy _privacy = Privacy.UNLISTED;
        private License _license = License.YOUTUBE;
        private boolean _embeddable = true;

        Uploader() {
        }

        /**
         * Callback sets and tags are copied into new containers, so adding a callback to the copy
         * leaves the original's set untouched. The file, byte source and strings are shared as
         * references.
         */
        Uploader(final Uploader other) {
            _srcFile = other._srcFile;
            _source = other._source;
            _progressCallbacks = new Callback.Set<>(other._progressCallbacks);
            _completionCallbacks = new Callback.Set<>(other._completionCallbacks);
            _errorCallbacks = new Callback.Set<>(other._errorCallbacks);
            _tags = Lists.newArrayList(other._tags);
            _title = other._title;
            _description = other._description;
            _category = other._category;
            _privacy = other._privacy;
            _license = other._license;
            _embeddable = other._embeddable;
        }

        public Uploader source(final File src) {
            final Uploader uploader = new Uploader(this);
            uploader._srcFile = src;
            // The file is kept alongside its byte source so that Progress.file() can report which
            // file is being sent.
            uploader._source = new RandomAccessFileByteSource(src);
            return uploader;
        }

        public Uploader content(final byte[] content) {
            final Uploader uploader = new Uploader(this);
            // Clears any earlier file, so Progress.file() returns null for in-memory content.
            uploader._srcFile = null;
            uploader._source = ByteSource.wrap(content);
            return uploader;
        }

        public Uploader content(final String content) {
            // The string is encoded with the platform default charset.
            return content(content.getBytes());
        }

        public Uploader title(String title) {
            final Uploader uploader = new Uploader(this);
            uploader._title = title;
            return uploader;
        }

        public Uploader tags(List<String> tags) {
            final Uploader uploader = new Uploader(this);
            uploader._tags = Lists.newArrayList(tags);
            return uploader;
        }

        public Uploader description(String description) {
            final Uploader uploader = new Uploader(this);
            uploader._description = description;
            return uploader;
        }

        public Uploader privacy(Privacy privacy) {
            final Uploader uploader = new Uploader(this);
            uploader._privacy = privacy;
            return uploader;
        }

        public Uploader license(License license) {
            final Uploader uploader = new Uploader(this);
            uploader._license = license;
            return uploader;
        }

        public Uploader embeddable(boolean embeddable) {
            final Uploader uploader = new Uploader(this);
            uploader._embeddable = embeddable;
            return uploader;
        }

        public Uploader onProgressChanged(final Callback<Progress> callback) {
            final Uploader uploader = new Uploader(this);
            uploader._progressCallbacks.add(callback);
            return uploader;
        }

        public Uploader onComplete(final Callback<String> callback) {
            final Uploader uploader = new Uploader(this);
            uploader._completionCallbacks.add(callback);
            return uploader;
        }

        public Uploader onError(final Callback<Exception> callback) {
            final Uploader uploader = new Uploader(this);
            uploader._errorCallbacks.add(callback);
            return uploader;
        }

        public ListenableFuture<String> upload() {
            // The session request therefore starts with a freshly refreshed token.
            refreshAccessToken();
            final Response response;
            try {
                // First phase: a POST with uploadType=resumable sends only the JSON metadata and
                // the announced length. sizeIfKnown().get() runs inside each attempt, so the byte
                // source must know its size. A null title is sent as "", and PRIVATE privacy is
                // sent as private.
                response = (Response) _retryer.call(() -> execute(
                        requestTo("videos.insert")
                        .queryParameter("uploadType", "resumable")
                        .queryParameter("part", "snippet,status,contentDetails")
                        .header("X-Upload-Content-Type", "application/octet-stream")
                        .header("X-Upload-Content-Length", _source.sizeIfKnown().get())
                        .body(_json.stringify(ImmutableMap.of(
                                        "snippet", ImmutableMap.of(
                                                "title", Strings.nullToEmpty(_title),
                                                "description", Strings.nullToEmpty(_description),
                                                "tags", _tags,
                                                "categoryId", _category),
                                        "status", ImmutableMap.of(
                                                "privacyStatus", _privacy.name().toLowerCase(),
                                                "embeddable", _embeddable,
                                                "license", CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, _license.name())))).getOrRethrow())));
            } catch (RetryException | ExecutionException exception) {
                // Session failures come back as an already failed future, so callers see errors
                // from both phases through the future, and the error callbacks hear of them too.
                _errorCallbacks.on(exception);
                return Futures.immediateFailedFuture(exception);
            }
            // Second phase: the Location header of the session response is the upload URL.
            // ResumableUpload sends the bytes there using this client, the octet-stream content
            // type and the shared retryer.
            final ResumableUpload upload = new ResumableUpload(
                    YouTubeClient.this,
                    response.header("Location").get(),
                    "application/octet-stream",
                    _source,
                    getLogger(),
                    _retryer);
            // Each progress report from the transfer is wrapped in this builder's Progress, so
            // listeners can also reach the source file.
            upload.onProgress(progress -> {
                _progressCallbacks.on(new Progress(progress.progress(), progress.numBytesUploaded()));
            });
            // Completion callbacks run on the executor thread, only after the response body parses
            // and yields an id. A parse failure skips them and fails the future; a failed transfer
            // also goes to the error callbacks.
            return _executor.submit(() -> {
                final Response result;
                try {
                    // Blocks the executor thread until the transfer ends. A failure is passed to
                    // the error callbacks and rethrown, so the future fails with it.
                    result = upload.call();
                } catch (Exception exception) {
                    _errorCallbacks.on(exception);
                    throw exception;
                }
                final DataStructure data = DataStructure.fromJSON(result.body());
                // The video id is read from the id field of the final response's JSON body.
                final String videoId = data.get("id").toString();
                _completionCallbacks.on(videoId);
                return videoId;
            });
        }

        /**
         * Inner class of Uploader, so file() returns the source file of the Uploader whose upload
         * produced it.
         */
        public class Progress {

            private double _progress;
            private long _numBytesUploaded;

            Progress(final double progress, final long numBytesUploaded) {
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
                return _srcFile;
            }
        }
    }
}
