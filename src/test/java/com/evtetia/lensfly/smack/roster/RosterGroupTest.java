/*
 * Checks that RosterGroup equality and hash code depend on the account and name together. A null
 * name equals another null name but no named group, whichever side is compared, and no group
 * equals null.
 */
package com.evtetia.lensfly.smack.roster;

import static org.junit.Assert.*;

import org.junit.Test;

public class RosterGroupTest {
    @Test
    public void equalOnlyWhenAccountAndNameMatch() {
        RosterGroup g = new RosterGroup("alice", "friends");
        RosterGroup same = new RosterGroup("alice", "friends");
        assertEquals(g, same);
        assertEquals(g.hashCode(), same.hashCode());
        RosterGroup noName = new RosterGroup("alice", null);
        assertEquals(noName, new RosterGroup("alice", null));
        assertEquals(noName.hashCode(), new RosterGroup("alice", null).hashCode());

        assertNotEquals(g, new RosterGroup("alice", "work"));
        assertNotEquals(g, new RosterGroup("bob", "friends"));
        assertNotEquals(g, noName);
        assertNotEquals(noName, g);
        assertNotEquals(g, null);
    }
}
