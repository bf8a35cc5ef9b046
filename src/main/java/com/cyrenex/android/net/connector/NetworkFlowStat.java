/*
 * Measures request and answer traffic in three ways: a size estimate for received headers, and two
 * stream wrappers that count the bytes passing through them. Every path ends in post, which sends
 * the count on PopEventBus's default bus, so listeners see one event per header set or per closed
 * stream. Each wrapper keeps its own count, and no count is shared between wrappers.
 */
package com.cyrenex.android.net.connector;

import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Counts the bytes of the POP requests and posts each count as a traffic event (type 11, with the
 * direction "IN" or "OUT" as message and the byte count as extra).
 */
public class NetworkFlowStat {

    private static final int EVENT_NETWORK_FLOW = 11;

    private static void post(String method, long bytes) {
        // Zero counts are dropped, so empty headers, or a stream closed without any traffic, post
        // no event.
        if (bytes > 0) {
            PopEventBus.getDefault().post(new MessageEvent(EVENT_NETWORK_FLOW, method, bytes));
        }
    }

    /**
     * Counts the bytes of received headers, each as "name: value\r\n".
     */
    public static void countSize(Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }
        long size = 0;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // A null key adds nothing for the name. For example, key Content-Type with value
            // text/plain counts 14 + 10 + 2 = 26.
            String name = entry.getKey() == null ? "" : entry.getKey() + ": ";
            if (entry.getValue() != null) {
                for (String value : entry.getValue()) {
                    size += name.length() + (value == null ? 0 : value.length()) + 2;
                }
            }
        }
        post("IN", size);
    }

    /**
     * Counts the bytes read and posts the count when closed.
     */
    public static class InputStreamWrapper extends FilterInputStream {

        private long mCount;

        public InputStreamWrapper(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // The end of the stream returns -1, which is not counted.
            if (b >= 0) {
                mCount++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int count = super.read(b, off, len);
            if (count > 0) {
                mCount += count;
            }
            return count;
        }

        @Override
        public void close() throws IOException {
            // The count is posted before super.close, so it is sent even if closing throws.
            // Resetting it to 0 keeps a second close from posting again.
            post("IN", mCount);
            mCount = 0;
            super.close();
        }
    }

    /**
     * Counts the bytes written and posts the count when closed.
     */
    public static class OutputStreamWrapper extends FilterOutputStream {

        private long mCount;

        public OutputStreamWrapper(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            mCount++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            mCount += len;
        }

        @Override
        public void close() throws IOException {
            post("OUT", mCount);
            mCount = 0;
            super.close();
        }
    }
}
