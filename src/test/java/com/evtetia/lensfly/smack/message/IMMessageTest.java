/*
 * Checks IMMessage creation in two ways. A new message gets the current time, a full date string,
 * the account's jid and delivery status 1. A message built from a cursor reads named columns,
 * formats its date more briefly and turns empty or blank values into null or fallbacks.
 */
package com.evtetia.lensfly.smack.message;

import static org.junit.Assert.*;

import android.database.MatrixCursor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IMMessageTest {
    /**
     * Expected dates use the JVM's default time zone, so they match the tested strings only if
     * IMMessage formats in that zone as well.
     */
    private static String fmt(String p, long ts) {
        return new SimpleDateFormat(p, Locale.US).format(new Date(ts));
    }

    @Test
    public void newMessageIsStampedFromConfiguredAccount() {
        long before = System.currentTimeMillis();
        IMMessage m = new IMMessage(1, 2, "hi");
        // The stamp is bracketed by the clock read before and after construction, so it must come
        // from the moment of creation.
        assertTrue(m.getTs() >= before && m.getTs() <= System.currentTimeMillis());
        assertEquals(fmt("yyyy-MM-dd HH:mm:ss", m.getTs()), m.getDate());
        // The jid is not passed in, so the constructor fills it from the account the sandbox logs
        // in.
        assertEquals("alice@chat.example", m.getJid());
        assertEquals(1, m.getDeliveryStatus());
        assertEquals("hi", m.getMessage());
    }

    @Test
    public void createFromCursorReadsFullAndSparseRows() {
        MatrixCursor c = new MatrixCursor(new String[]{"date", "message", "from_me", "jid",
                "friend_account", "group_name", "friend_nick", "read", "msg_type", "pid", "file_addr"});
        long ts = 1700000000000L;
        c.addRow(new Object[]{ts, "hey", 1, "bob@chat.example", "bob", "team", "Bobby", 6, 3, "p1", "f.png"});
        // The second row holds the edge cases: an empty group name, a single-space nick, read 1,
        // an empty pid and a null file address.
        c.addRow(new Object[]{ts, "yo", 0, "bob@chat.example", "bob", "", " ", 1, 0, "", null});

        c.moveToFirst();
        IMMessage full = IMMessage.createFromCursor(c);
        // Cursor rows use the short MM-dd HH:mm pattern, unlike the full date a new message gets.
        assertEquals(fmt("MM-dd HH:mm", ts), full.getDate());
        assertEquals(ts, full.getTs());
        assertEquals("team", full.getGroupName());
        assertEquals("Bobby", full.getName());
        // The read column feeds both isListened and the delivery status: 6 counts as listened
        // here, while 1 does not.
        assertTrue(full.isListened());
        assertEquals(6, full.getDeliveryStatus());
        assertEquals("p1", full.getMsgId());
        assertEquals("f.png", full.getFileAddress());
        assertEquals(3, full.getType());

        c.moveToNext();
        IMMessage sparse = IMMessage.createFromCursor(c);
        // The empty group name and the empty pid come back as null, and the blank nick falls back
        // to the friend_account value bob.
        assertNull(sparse.getGroupName());
        assertEquals("bob", sparse.getName());
        assertFalse(sparse.isListened());
        assertNull(sparse.getMsgId());
    }
}
