package com.evtetia.lensfly.utils;

import com.evtetia.lensfly.smack.account.AccountItem;
import com.evtetia.lensfly.smack.account.AccountManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The account's user id and the calls to the HTTP file server.
 */
public class LensImUtil {
    public static final String MUC_AVATAR_URL = "http://files.example:8686/upload/mucavatar";

    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * The account's local part, such as alice for alice@chat.example; null without an account.
     */
    public static String getUserId() {
        AccountItem accountItem = AccountManager.getInstance().getAccount();
        return accountItem == null ? null : accountItem.getAccount().split("@")[0];
    }

    /**
     * Posts the room's avatar with the room name; the handler hears the server's answer.
     */
    public static void uploadMucAvatar(File avatar, String roomName, TextHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("roomname", roomName);
        try {
            params.put("avatar", avatar, "image/png");
        } catch (FileNotFoundException e) {
            handler.onFailure(0, null, (String) null, e);
            return;
        }
        client.post(MUC_AVATAR_URL, params, handler);
    }
}
