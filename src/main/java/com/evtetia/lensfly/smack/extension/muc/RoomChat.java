package com.evtetia.lensfly.smack.extension.muc;

import com.evtetia.lensfly.smack.message.AbstractChat;

/**
 * The account's chat in a group room.
 */
public class RoomChat extends AbstractChat {
    RoomChat(String account, String roomAddress) {
        super(account, roomAddress);
    }
}
