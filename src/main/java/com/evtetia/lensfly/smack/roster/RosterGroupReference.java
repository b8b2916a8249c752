/*
 * Wraps a RosterGroup with its own package-set id, which starts null, and reads its name from the
 * wrapped group, so that group must not be null.
 */
package com.evtetia.lensfly.smack.roster;

public class RosterGroupReference implements Group {
    private final RosterGroup rosterGroup;
    private Long id;

    public RosterGroupReference(RosterGroup rosterGroup) {
        this.rosterGroup = rosterGroup;
        this.id = null;
    }

    Long getId() {
        return this.id;
    }

    public String getName() {
        return this.rosterGroup.getName();
    }

    RosterGroup getRosterGroup() {
        return this.rosterGroup;
    }

    void setId(Long id) {
        this.id = id;
    }
}
