/*
 * Holds a count with the time it was last changed; the constructor takes both values, while
 * setCount stamps the current time itself.
 */
package com.evtetia.lensfly.smack.notification;

import java.util.Date;

public class CircleNotification {
    private int  count;
    private Date timestamp;

    public CircleNotification(Date timestamp, int count) {
        this.timestamp = timestamp;
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public void setCount(int count) {
        this.timestamp = new Date();
        this.count = count;
    }
}
