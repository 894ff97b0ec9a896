/*
 * Writes frames to a stream through a protocol, using the Default layout unless one is given; a
 * MediaReader must use the matching protocol to decode them.
 */
package com.obmevan.media_protocol;

import java.io.IOException;
import java.io.OutputStream;

public class MediaWriter {
    private final OutputStream _out;
    private final MediaProtocol _protocol;

    public MediaWriter(OutputStream out) {
        this(out, new MediaProtocol.Default());
    }

    public MediaWriter(OutputStream out, MediaProtocol protocol) {
        _out = out;
        _protocol = protocol;
    }

    /**
     * Nothing is flushed here, so any buffering in the stream is left to the caller.
     */
    public void write(MediaProtocol.Frame frame) throws IOException {
        _protocol.serialize(frame, _out);
    }
}
