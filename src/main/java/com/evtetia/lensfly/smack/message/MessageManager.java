package com.evtetia.lensfly.smack.message;

import java.util.HashMap;
import java.util.Map;

/**
 * The account's chats, by account and user address.
 */
public class MessageManager {
    private static MessageManager instance;
    private final Map<String, AbstractChat> chats = new HashMap<>();

    public static synchronized MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    public synchronized void addChat(AbstractChat chat) {
        chats.put(chat.getAccount() + "/" + chat.getUser(), chat);
    }

    /**
     * The chat of the account with that address, null when there is none.
     */
    public synchronized AbstractChat getChat(String account, String user) {
        return chats.get(account + "/" + user);
    }
}
