/*
 * Output stream wrapper that counts bytes written and passes the running total to a callback, at
 * most about once per second via a rate limiter.
 */
package com.obmevan.plugins.publish.box_plugin.publisher.helpers.io;

import com.google.common.io.CountingOutputStream;
import com.google.common.util.concurrent.RateLimiter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.LongConsumer;

public class ProgressTrackingOutputStream extends FilterOutputStream {

    private final CountingOutputStream _counter;
    private final LongConsumer _callback;
    private final RateLimiter _limiter = RateLimiter.create(1);

    public ProgressTrackingOutputStream(final OutputStream output, final LongConsumer callback) {
        // An existing counting stream is reused instead of wrapped again, so the count continues
        // from that stream's total.
        super(output instanceof CountingOutputStream
            ? (CountingOutputStream) output
            : new CountingOutputStream(output)
        );
        _counter = (CountingOutputStream) out;
        _callback = callback;
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        // Written straight to the underlying stream because FilterOutputStream's array write would
        // call the single-byte write per byte, firing the callback per byte.
        out.write(b, off, len);
        fireCallback();
    }

    @Override
    public void write(final int b) throws IOException {
        out.write(b);
        fireCallback();
    }

    protected void fireCallback() {
        // Writes during a denied call are still counted; the next permitted callback reports the
        // full total.
        if (!_limiter.tryAcquire()) {
            return;
        }
        _callback.accept(_counter.getCount());
    }

}
