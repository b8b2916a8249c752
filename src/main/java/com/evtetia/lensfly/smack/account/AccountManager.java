/*
 * Builds the single account from string and integer resources on first use and keeps it for the
 * process. The user name is read first. When it is blank (StringUtils.isEmpty also counts white
 * space as blank), no AccountItem is made and getAccount returns null, so every caller must allow
 * for that.
 */
package com.evtetia.lensfly.smack.account;

import android.content.res.Resources;

import com.evtetia.lensfly.app.MyApplication;
import com.evtetia.lensfly.utils.StringUtils;
import com.fingerchat.hulian.R;

/**
 * Holds the account configured in the app's settings (res/values/settings.xml).
 */
public class AccountManager {
    private static AccountManager instance;
    private final AccountItem account;

    private AccountManager(Resources res) {
        String user = res.getString(R.string.account_user);
        account = StringUtils.isEmpty(user) ? null : new AccountItem(user,
                res.getString(R.string.account_password), res.getString(R.string.xmpp_domain),
                res.getString(R.string.xmpp_host), res.getInteger(R.integer.xmpp_port));
    }

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            // The first call needs MyApplication.onCreate to have stored the application; before
            // that, getInstance() would return null here.
            instance = new AccountManager(MyApplication.getInstance().getResources());
        }
        return instance;
    }

    /**
     * The configured account, null when there is none.
     */
    public AccountItem getAccount() {
        return account;
    }
}
