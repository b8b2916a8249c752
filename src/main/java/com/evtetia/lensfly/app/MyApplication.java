/*
 * On process start, stores itself for static access. When an account is configured, it connects
 * and logs that account in on a thread named xmpp-connect, so onCreate doesn't wait on the
 * network.
 */
package com.evtetia.lensfly.app;

import android.app.Application;

import com.evtetia.lensfly.smack.account.AccountItem;
import com.evtetia.lensfly.smack.account.AccountManager;

/**
 * The app's start: connects the configured account to its XMPP server in the background.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before AccountManager.getInstance(), whose first call reads resources through
        // MyApplication.getInstance().
        instance = this;
        final AccountItem accountItem = AccountManager.getInstance().getAccount();
        if (accountItem != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    accountItem.connect();
                }
            }, "xmpp-connect").start();
        }
    }
}
