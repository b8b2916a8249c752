package com.evtetia.lensfly.smack.message;

import com.evtetia.lensfly.smack.entity.AccountRelated;

/**
 * A conversation of the account with one user or room address.
 */
public abstract class AbstractChat extends AccountRelated {
    protected final String user;

    protected AbstractChat(String account, String user) {
        super(account);
        this.user = user;
    }

    public String getUser() {
        return user;
    }
}
