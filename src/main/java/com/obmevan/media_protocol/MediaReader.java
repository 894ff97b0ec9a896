/*
 * Reads frames one at a time from a stream through a protocol, using the Default layout unless one
 * is given; each read decodes the next frame.
 */
package com.obmevan.media_protocol;

import java.io.IOException;
import java.io.InputStream;

public class MediaReader {
    private final InputStream _in;
    private final MediaProtocol _protocol;

    public MediaReader(InputStream in) {
        this(in, new MediaProtocol.Default());
    }

    public MediaReader(InputStream in, MediaProtocol protocol) {
        _in = in;
        _protocol = protocol;
    }

    /**
     * Protocol errors and a truncated stream surface as IOException; with Raw this throws
     * UnsupportedOperationException.
     */
    public MediaProtocol.Frame read() throws IOException{
        return _protocol.deserialize(_in);
    }
}
