package com.evtetia.lensfly.smack.extension.muc;

import com.evtetia.lensfly.smack.account.AccountItem;
import com.evtetia.lensfly.smack.account.AccountManager;
import com.evtetia.lensfly.smack.message.MessageManager;
import com.evtetia.lensfly.utils.L;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

/**
 * Group rooms of the account, on its XMPP connection.
 */
public class MUCManager {
    private static MUCManager instance;

    public static synchronized MUCManager getInstance() {
        if (instance == null) {
            instance = new MUCManager();
        }
        return instance;
    }

    private static MultiUserChat getRoom(AccountItem accountItem, String roomAddress) {
        return MultiUserChatManager.getInstanceFor(accountItem.getConnection()).getMultiUserChat(roomAddress);
    }

    /**
     * Creates the room and submits its configuration, joined under the account's name; its chat is
     * registered with MessageManager. False when the room exists already or the server can't be
     * reached.
     */
    public boolean createNewRoom(String roomAddress) {
        AccountItem accountItem = AccountManager.getInstance().getAccount();
        if (accountItem == null) {
            return false;
        }
        XMPPTCPConnection connection = accountItem.getConnection();
        if (!connection.isAuthenticated()) {
            L.log("MUCManager", "not logged in, room " + roomAddress + " not created");
            return false;
        }
        MultiUserChat muc = getRoom(accountItem, roomAddress);
        try {
            muc.create(connection.getUser().split("@")[0]);
            muc.sendConfigurationForm(muc.getConfigurationForm().createAnswerForm());
        } catch (SmackException | XMPPException e) {
            L.log("MUCManager", "room " + roomAddress + " not created: " + e);
            return false;
        }
        MessageManager.getInstance().addChat(new RoomChat(accountItem.getAccount(), roomAddress));
        return true;
    }

    /**
     * Invites the user into the room; a failure to send is logged.
     */
    public void inviteUser(String roomAddress, String user) {
        try {
            getRoom(AccountManager.getInstance().getAccount(), roomAddress).invite(user, null);
        } catch (SmackException.NotConnectedException e) {
            L.log("MUCManager", "invitation of " + user + " not sent: " + e);
        }
    }
}
