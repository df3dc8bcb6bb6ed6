/*
 * Wraps every socket the target factory opens in a counting socket and registers it with the
 * aggregate counter before handing it out. The wrapper's streams add each byte read or written to
 * per-socket counters, and close and isClosed go to the opened socket, so the aggregate can read
 * each socket's totals and tell whether it is still open.
 */
package com.mivilin.rescuesdk.internal.comm.socket;

import com.mivilin.rescuesdk.internal.comm.AggregatingTrafficCounter;
import com.mivilin.rescuesdk.internal.comm.TrafficCounter;
import com.mivilin.rescuesdk.internal.session.RescueTrafficStats;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Opens sockets through another factory and adds each one's byte counts to the session's
 * traffic counter.
 */
public class CountingSocketFactory implements VSocketFactory {
    private final VSocketFactory target;
    private final AggregatingTrafficCounter trafficCounter;

    public CountingSocketFactory(VSocketFactory target, AggregatingTrafficCounter trafficCounter) {
        this.target = target;
        this.trafficCounter = trafficCounter;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        CountingSocket socket = new CountingSocket(target.createSocket(host, port));
        // Registered before the caller gets the socket, so the aggregate sees it from its first
        // byte.
        trafficCounter.add(socket);
        return socket;
    }

    /**
     * Stands for the opened socket towards its users: streams and close go to it, counted.
     */
    private static final class CountingSocket extends Socket implements TrafficCounter {
        /**
         * The opened socket; the implicit super() leaves this Socket itself unconnected, so only
         * the overridden methods reach the real one.
         */
        private final Socket socket;
        /**
         * Shared by every stream this socket hands out, so totals carry across repeated
         * getInputStream calls.
         */
        private final AtomicLong sent = new AtomicLong();
        private final AtomicLong received = new AtomicLong();

        CountingSocket(Socket socket) {
            this.socket = socket;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new FilterInputStream(socket.getInputStream()) {
                @Override
                public int read() throws IOException {
                    int b = super.read();
                    // -1 marks end of stream and is not counted.
                    if (b >= 0) received.incrementAndGet();
                    return b;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    int count = super.read(buffer, offset, length);
                    // Only positive counts are added; -1 at end of stream and 0 leave the total
                    // unchanged. FilterInputStream's read(byte[]) also lands here.
                    if (count > 0) received.addAndGet(count);
                    return count;
                }
            };
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return new FilterOutputStream(socket.getOutputStream()) {
                @Override
                public void write(int b) throws IOException {
                    out.write(b);
                    sent.incrementAndGet();
                }

                @Override
                public void write(byte[] buffer, int offset, int length) throws IOException {
                    // Writes the whole range in one call and counts it only after the write
                    // returns, so a write that throws adds nothing.
                    out.write(buffer, offset, length);
                    sent.addAndGet(length);
                }
            };
        }

        @Override
        public synchronized void close() throws IOException {
            socket.close();
        }

        @Override
        public boolean isClosed() {
            return socket.isClosed();
        }

        @Override
        public RescueTrafficStats getTrafficStats() {
            // The two totals are read one after the other, not as one snapshot.
            return new RescueTrafficStats(sent.get(), received.get());
        }
    }
}
