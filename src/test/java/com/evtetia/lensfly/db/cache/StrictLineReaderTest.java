/*
 * Exercises StrictLineReader over US-ASCII input. It checks LF and CRLF endings, refills of a tiny
 * buffer, an unterminated tail at end of input, and the refusal of a closed reader or a charset
 * other than US-ASCII.
 */
package com.evtetia.lensfly.db.cache;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class StrictLineReaderTest {
    private static StrictLineReader reader(String s, int capacity) {
        return new StrictLineReader(new ByteArrayInputStream(s.getBytes(Util.US_ASCII)), capacity, Util.US_ASCII);
    }

    @Test
    public void readsLfAndCrlfLines() throws IOException {
        // A lone \r not followed by \n stays inside the line, giving "a\rb", and the bare \n gives
        // an empty line.
        StrictLineReader r = reader("ab\ncd\r\n\na\rb\n", 8192);
        assertEquals("ab", r.readLine());
        assertEquals("cd", r.readLine());
        assertEquals("", r.readLine());
        assertEquals("a\rb", r.readLine());
    }

    @Test
    public void readsAcrossRefillsUntilEof() throws IOException {
        // chunks of 3: [abc][d\r\n][ef\r][\ngh][ij\n][lm]
        StrictLineReader r = reader("abcd\r\nef\r\nghij\nlm", 3);
        assertEquals("abcd", r.readLine());
        assertEquals("ef", r.readLine());
        assertEquals("ghij", r.readLine());
        // The tail "lm" has no line end, so the reader has not yet reported end of input.
        assertFalse(r.isEof());
        // The unterminated "lm" is never returned as a line; the read fails with EOFException and
        // sets the EOF flag.
        assertThrows(EOFException.class, r::readLine);
        assertTrue(r.isEof());
    }

    @Test
    public void refusesClosedReaderAndOtherCharsets() throws IOException {
        StrictLineReader r = reader("ab\n", 8192);
        r.close();
        assertThrows(IOException.class, r::readLine);
        // UTF-8 is refused even for an empty stream, while US-ASCII is accepted above.
        assertThrows(IllegalArgumentException.class, () -> new StrictLineReader(
                new ByteArrayInputStream(new byte[0]), StandardCharsets.UTF_8));
    }
}
