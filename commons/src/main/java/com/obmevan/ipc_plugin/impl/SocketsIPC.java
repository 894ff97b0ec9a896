/*
 * Each Connection owns a socket and starts a daemon thread that reads it. transmit and request
 * write lines, request first registering a future under a new id. The reader settles those futures
 * from RESPONSE lines. Other messages go to the AnnotatedHandler, with a reply when they carry an
 * id. Whether reading ends or a write fails, close() fails every pending future.
 */
package com.obmevan.ipc_plugin.impl;

import com.obmevan.ipc_plugin.AnnotatedHandler;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.Charsets;
import com.google.common.util.concurrent.SettableFuture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Messages both ways over one socket, one JSON object a line: {"type", "body"}, with an "id" when the sender waits for
 * a response, which comes back as {"type": "RESPONSE", "id", "body"} (or "error"). A thread of the connection reads
 * the messages and hands them to the handler; the same call serves both ends.
 */
public class SocketsIPC {
	private static final Logger LOGGER = Logger.getLogger(SocketsIPC.class.getName());
	private static final String RESPONSE = "RESPONSE";

	public interface IPCClient {
		boolean isConnected();

		void transmit(String $type, Object $body);
	}

	public static IPCClient createClient(final Socket $socket, final AnnotatedHandler $handler) throws IOException {
		return new Connection($socket, $handler);
	}

	static class Connection implements IPCClient {
		private final Socket _socket;
		private final OutputStream _out;
		private final AnnotatedHandler _handler;
		/**
		 * Pending requests by id. Each entry is removed by whichever of the reader or close()
		 * settles it, so every future is completed only once.
		 */
		private final Map<Long, SettableFuture<Object>> _waiting = new ConcurrentHashMap<>();
		/**
		 * Ids start at 1 on each connection and are unique only within it.
		 */
		private final AtomicLong _lastId = new AtomicLong();
		/**
		 * Volatile because close() sets it from the reader thread or a writing thread.
		 */
		private volatile boolean _connected = true;

		Connection(final Socket $socket, final AnnotatedHandler $handler) throws IOException {
			_socket = $socket;
			_out = $socket.getOutputStream();
			_handler = $handler;
			final BufferedReader in = new BufferedReader(new InputStreamReader($socket.getInputStream(), Charsets.UTF_8));
			final Thread reader = new Thread(() -> read(in), "IPC reader");
			reader.setDaemon(true);
			reader.start();
		}

		@Override
		public boolean isConnected() {
			return _connected;
		}

		@Override
		public void transmit(final String $type, final Object $body) {
			send($type, $body, null, null);
		}

		SettableFuture<Object> request(final String $type, final Object $body) {
			final SettableFuture<Object> response = SettableFuture.create();
			final long id = _lastId.incrementAndGet();
			// Registered before sending, since the reply can arrive on the reader thread before
			// send returns.
			_waiting.put(id, response);
			send($type, $body, id, null);
			return response;
		}

		private void send(final String $type, final Object $body, final Object $id, final String $error) {
			final Map<String, Object> message = new LinkedHashMap<>();
			message.put("type", $type);
			message.put("body", $body);
			// Without an id the other end sends no reply.
			if($id != null) message.put("id", $id);
			if($error != null) message.put("error", $error);
			try {
				// The reader thread's replies and the callers' messages share _out, so the lock
				// keeps each line whole.
				synchronized(_out) {
					_out.write((JSON.JSON.stringify(message).getOrRethrow() + "\n").getBytes(Charsets.UTF_8));
					_out.flush();
				}
			} catch(final IOException $exception) {
				LOGGER.log(Level.WARNING, "Failed to send " + $type, $exception);
				// A failed write is only logged and closes the connection, so transmit callers see
				// no exception and their pending requests fail.
				close();
			}
		}

		private void read(final BufferedReader $in) {
			try {
				for(String line; (line = $in.readLine()) != null;) {
					final Map<?, ?> message = JSON.JSON.parse(line, Map.class).getOrRethrow();
					final Object id = message.get("id");
					if(RESPONSE.equals(message.get("type"))) {
						final SettableFuture<Object> response = _waiting.remove(((Number) id).longValue());
						// An unknown id is dropped. An "error" field becomes an IOException
						// carrying the other end's message.
						if(response != null && message.get("error") != null) response.setException(new IOException(String.valueOf(message.get("error"))));
						else if(response != null) response.set(message.get("body"));
						continue;
					}
					try {
						final Object result = _handler.handle(String.valueOf(message.get("type")), message.get("body"));
						if(id != null) send(RESPONSE, result, id, null);
					} catch(final Exception $exception) {
						LOGGER.log(Level.WARNING, "Failed to handle " + message.get("type"), $exception);
						// A handler failure is sent back as its text, which fails the requester's
						// future.
						if(id != null) send(RESPONSE, null, id, String.valueOf($exception));
					}
				}
			} catch(final IOException | RuntimeException $exception) {
				// End of stream, a read error or a runtime error while parsing ends the loop.
				// Handler failures are caught inside and do not.
				LOGGER.log(Level.FINE, "IPC connection ends", $exception);
			}
			close();
		}

		private void close() {
			_connected = false;
			try {
				_socket.close();
			} catch(final IOException $exception) {
				// Closed already
			}
			// If remove returns null, the reader already settled that future at the same moment.
			for(final Long id : _waiting.keySet()) {
				final SettableFuture<Object> response = _waiting.remove(id);
				if(response != null) response.setException(new IOException("Connection closed"));
			}
		}
	}
}
