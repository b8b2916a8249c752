/*
 * Checks that setCount also stamps the notification with the current time, while the Date handed
 * to the constructor keeps its value of 1000.
 */
package com.evtetia.lensfly.smack.notification;

import static org.junit.Assert.*;

import java.util.Date;
import org.junit.Test;

public class CircleNotificationTest {
    @Test
    public void setCountRestampsTime() {
        Date old = new Date(1000L);
        CircleNotification n = new CircleNotification(old, 1);
        long before = System.currentTimeMillis();
        n.setCount(4);
        assertEquals(4, n.getCount());
        long t = n.getTimestamp().getTime();
        assertTrue(t >= before && t <= System.currentTimeMillis());
        assertEquals(1000L, old.getTime());
    }
}
