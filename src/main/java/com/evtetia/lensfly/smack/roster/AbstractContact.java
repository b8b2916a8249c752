/*
 * Base roster contact that has no groups and always reports itself connected. Its display name is
 * JID.getName of the user, replaced by a UserUtil alias when one exists, except for users
 * containing "@conference", which never take an alias.
 */
package com.evtetia.lensfly.smack.roster;

import com.evtetia.lensfly.smack.entity.BaseEntity;
import com.evtetia.lensfly.smack.entity.JID;
import com.evtetia.lensfly.utils.UserUtil;

import java.util.Collection;
import java.util.Collections;

public class AbstractContact extends BaseEntity {

    public AbstractContact(String user, String server) {
        super(user, server);
    }

    public Collection<? extends Group> getGroups() {
        return Collections.emptyList();
    }

    public String getName() {
        String accoutName = null;
        if (user.contains("@conference")) {

            accoutName = JID.getName(user);
        } else {
            accoutName = JID.getName(user);
            String alias = UserUtil.getAliasByAccount(accoutName);
            if (alias != null) {
                accoutName = alias;
            }
        }

        return accoutName;
    }

    public boolean isConnected() {
        return true;
    }
}
