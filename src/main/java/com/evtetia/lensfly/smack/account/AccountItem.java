/*
 * Binds one account's credentials to a single XMPP TCP connection, which is built once in the
 * constructor and reused by every later call. connect brings the connection up and logs in,
 * skipping any step already done, and is synchronized so concurrent callers don't connect twice.
 * getConnection shares that same connection with the roster, room and test code.
 */
package com.evtetia.lensfly.smack.account;

import com.evtetia.lensfly.utils.L;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.io.IOException;

/**
 * The app's account and its XMPP connection.
 */
public class AccountItem {
    private final String user;
    private final String domain;
    private final XMPPTCPConnection connection;

    AccountItem(String user, String password, String domain, String host, int port) {
        this.user = user;
        this.domain = domain;
        // Nothing goes over the network here; the connection only holds its configuration until
        // connect is called.
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, password)
                .setServiceName(domain)
                .setHost(host)
                .setPort(port)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .build());
    }

    /**
     * The bare address, such as alice@chat.example.
     */
    public String getAccount() {
        return user + "@" + domain;
    }

    public XMPPTCPConnection getConnection() {
        return connection;
    }

    /**
     * Connects and logs in, unless that is done already; a failure is logged.
     */
    public synchronized void connect() {
        try {
            // Checking each state separately lets a later call on a live connection retry just the
            // login after a failed one.
            if (!connection.isConnected()) {
                connection.connect();
            }
            if (!connection.isAuthenticated()) {
                connection.login();
            }
        } catch (SmackException | IOException | XMPPException e) {
            L.log("AccountItem", "connection of " + getAccount() + " failed: " + e);
        }
    }
}
