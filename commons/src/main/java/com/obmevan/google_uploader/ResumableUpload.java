/*
 * Uploads a ByteSource to a resumable upload URL in fixed-size pieces, sending each PUT through
 * the client inside the retryer. After each reply it moves the start offset to what the server
 * reports, logs, and notifies the listeners with a Progress. call() runs the loop, and listeners
 * added with onProgress are read at each step.
 */
package com.obmevan.google_uploader;

import com.obmevan.oauth.clients.Client;
import com.obmevan.oauth.vos.Request;
import com.obmevan.oauth.vos.Response;
import com.github.rholder.retry.Retryer;
import com.google.common.io.ByteSource;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.scribe.model.Verb;

/**
 * Sends the bytes to a resumable upload session: chunks PUT with "Content-Range: bytes a-b/size", each through the
 * retryer. The session answers 308 with the range it holds ("Range: bytes=0-n") and the next chunk starts after
 * it; the reply to the last chunk is the result. An interrupt between chunks ends the upload.
 */
public class ResumableUpload implements Callable<Response> {
	/**
	 * 256 KiB, or 262144 bytes, per PUT: a 600000-byte source goes as 0-262143, 262144-524287 and
	 * 524288-599999 when the session takes each chunk whole.
	 */
	private static final long CHUNK = 256 * 1024;

	/**
	 * Copy-on-write, so onProgress may add listeners from another thread while call() is iterating
	 * over them.
	 */
	private final List<Consumer<Progress>> _listeners = new CopyOnWriteArrayList<>();
	private final Client _client;
	private final String _url;
	private final String _contentType;
	private final ByteSource _source;
	private final Logger _logger;
	private final Retryer _retryer;

	public ResumableUpload(final Client $client, final String $url, final String $contentType, final ByteSource $source, final Logger $logger, final Retryer $retryer) {
		_client = $client;
		_url = $url;
		_contentType = $contentType;
		_source = $source;
		_logger = $logger;
		_retryer = $retryer;
	}

	public void onProgress(final Consumer<Progress> $listener) {
		_listeners.add($listener);
	}

	@Override
	public Response call() throws Exception {
		final long size = _source.size();
		long sent = 0;
		while(true) {
			if(Thread.interrupted()) throw new InterruptedException("Upload to " + _url + " interrupted");
			// to is exclusive and the header's end is to - 1: with sent 524288 and size 600000, to
			// is 600000 and the range reads bytes 524288-599999/600000.
			final long from = sent, to = Math.min(size, from + CHUNK);
			// The slice is read inside the lambda, so every retry sends freshly read bytes. The
			// cast is needed because the retryer returns Object.
			final Response response = (Response) _retryer.call(() -> _client.execute(new Request(Verb.PUT, _url)
				.header("Content-Type", _contentType)
				.header("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + size)
				.body(_source.slice(from, to - from).read())));
			// Client.execute throws on codes of 400 and above, so here a non-308 code is a success
			// and ends the loop.
			final boolean done = response.code() != 308;
			// "bytes=0-524287" gives 524288 as the next offset. A 308 without a Range header gives
			// 0, so the upload starts again from the first byte.
			sent = done ? size : response.header("Range").transform($range -> Long.parseLong($range.substring($range.indexOf('-') + 1)) + 1).or(0L);
			_logger.log(Level.FINE, "{0} of {1} bytes uploaded", new Object[]{sent, size});
			final Progress progress = new Progress(sent, size);
			_listeners.forEach($listener -> $listener.accept(progress));
			if(done) return response;
		}
	}

	public static class Progress {
		private final long _uploaded;
		private final long _size;

		Progress(final long $uploaded, final long $size) {
			_uploaded = $uploaded;
			_size = $size;
		}

		public double progress() {
			// An empty source counts as complete, which avoids 0/0.
			return _size == 0 ? 1 : (double) _uploaded / _size;
		}

		public long numBytesUploaded() {
			return _uploaded;
		}
	}
}
