package com.evtetia.lensfly.db.cache;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Reads US-ASCII lines ending in LF or CRLF. The terminator is not returned. Reaching end of
 * stream throws EOFException instead of returning a final unterminated line.
 */
class StrictLineReader implements Closeable {
    private static final byte CR = (byte) '\r';
    private static final byte LF = (byte) '\n';

    private final InputStream in;
    private final Charset charset;

    private byte[] buffer;

    private int pos;

    /**
     * end：缓冲区数据结尾标志
     */
    private int end;

    /**
     * Constructs a new reader with the given buffer capacity and charset.
     *
     * @throws IllegalArgumentException if capacity is negative or the charset is not supported
     */
    public StrictLineReader(InputStream in, int capacity, Charset charset) {
        if (in == null || charset == null) {
            throw new NullPointerException();
        }
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }

        // Only the charset defined in Util is supported
        if (!charset.equals(Util.US_ASCII)) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.in = in;
        this.charset = charset;
        this.buffer = new byte[capacity];
    }

    /**
     * Constructs a new reader with the given charset and a capacity of 8192 bytes.
     */
    public StrictLineReader(InputStream in, Charset charset) {
        this(in, 8192, charset);
    }

    /**
     * Closes the reader by closing the intern InputStream and marking this
     * reader as closed.
     */
    @Override
    public void close() throws IOException {
        // Locks on the stream so close cannot interleave with readLine. A null buffer marks the
        // reader closed, and a second close does nothing.
        synchronized (in) {
            if (buffer != null) {
                buffer = null;
                in.close();
            }
        }
    }

    /**
     * Read new chunk into buffer.
     */
    private void fillBuffer() throws IOException {
        int result = in.read(buffer, 0, buffer.length);
        if (result == -1) {
            throw new EOFException();
        }
        pos = 0;
        end = result;
    }

    /**
     * Returns the next line in the stream.
     *
     * @return the line read as a string
     * @throws IOException if a problem occurred reading from the underlying stream or if
     *                     the reader is already closed.
     */
    public String readLine() throws IOException {
        synchronized (in) {
            // Make sure this reader is open
            if (buffer == null) {
                throw new IOException("LineReader is closed");
            }

            // Read more data if we are at the end of the buffered data
            if (pos >= end) {
                fillBuffer();
            }

            // Try to find LF in the buffered data and return the line if successful
            for (int i = pos; i != end; ++i) {
                if (buffer[i] == LF) {
                    // Drops a CR just before the LF when it lies in the current chunk, e.g.
                    // "ab\r\n" gives "ab".
                    int lineEnd = (i != pos && buffer[i - 1] == CR) ? i - 1 : i;
                    String res = new String(buffer, pos, lineEnd - pos, charset.name());
                    pos = i + 1;
                    return res;
                }
            }

            // Let's anticipate up to 80 characters on top of those already read
            ByteArrayOutputStream out = new ByteArrayOutputStream(end - pos + 80) {
                @Override
                public String toString() {
                    // Strips a trailing CR in the collected bytes, which covers a CR that ended
                    // the previous chunk.
                    int length = (count > 0 && buf[count - 1] == CR) ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e); // Since we control the charset this will never happen.
                    }
                }
            };


            while (true) {
                out.write(buffer, pos, end - pos);


                // Set before refilling so that, if fillBuffer throws EOFException, isEof reports
                // true.
                end = -1;
                fillBuffer();

                // Try to find LF in the buffered data and return the line if successful
                for (int i = pos; i != end; ++i) {
                    if (buffer[i] == LF) {
                        if (i != pos) {
                            out.write(buffer, pos, i - pos);
                        }
                        pos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

    /**
     * True only after a refill in the middle of a line hit end of stream.
     */
    public boolean isEof() {
        return end == -1;
    }
}
