package com.obmevan.ipc_plugin.impl;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Requests over an IPC connection that the other end answers: its handler's return value is the response.
 */
public class IPCWithResponses {
	private final SocketsIPC.Connection _ipc;

	public IPCWithResponses(final SocketsIPC.IPCClient $ipc) {
		// Only a client from SocketsIPC.createClient works here. Any other IPCClient fails with
		// ClassCastException.
		_ipc = (SocketsIPC.Connection) $ipc;
	}

	/**
	 * Fails when the connection ends before the response comes, or when the other end's handler fails.
	 */
	@SuppressWarnings("unchecked")
	public <T> ListenableFuture<T> transmitGetResponse(final String $type, final Object $body) {
		// The body comes as the JSON parser built it, such as maps, lists, numbers and strings. It
		// is not converted to T.
		return (ListenableFuture<T>) _ipc.request($type, $body);
	}
}
