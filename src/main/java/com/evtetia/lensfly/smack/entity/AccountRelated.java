package com.evtetia.lensfly.smack.entity;

/**
 * Something that belongs to one account; equal to another of the same class with the same
 * account.
 */
public class AccountRelated {
    protected final String account;

    protected AccountRelated(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        String other = ((AccountRelated) object).account;
        return account == null ? other == null : account.equals(other);
    }

    @Override
    public int hashCode() {
        return account == null ? 0 : account.hashCode();
    }
}
