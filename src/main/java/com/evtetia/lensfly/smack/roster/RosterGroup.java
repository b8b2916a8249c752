/*
 * Roster group bound to an account through AccountRelated and identified by account plus name,
 * with an id that starts null and is set only from inside the package.
 */
package com.evtetia.lensfly.smack.roster;

import com.evtetia.lensfly.smack.entity.AccountRelated;

public class RosterGroup extends AccountRelated implements Group {
    private final String name;
    private Long id;

    public RosterGroup(String account, String name) {
        super(account);
        this.name = name;
        id = null;
    }

    /**
     * Equal only when AccountRelated.equals holds, the classes match exactly, and the names are
     * equal, with two null names counting as equal; hashCode mixes the same fields as 31 times the
     * parent hash plus the name hash.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = true;
        if (this == object)
            result = true;
        else if (!super.equals(object))
            result = false;
        else if (getClass() != object.getClass())
            result = false;
        else {
            RosterGroup rosterGroup = (RosterGroup) object;
            if (this.name == null) {
                if (rosterGroup.name == null)
                    result = true;
                else
                    result = false;
            } else if (this.name.equals(rosterGroup.name))
                result = true;
            else
                result = false;
        }
        return result;
    }

    Long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (this.name == null ? 0 : this.name.hashCode());
    }

    void setId(Long id) {
        this.id = id;
    }
}
