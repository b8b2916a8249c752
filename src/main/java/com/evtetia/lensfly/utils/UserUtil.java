/*
 * Looks up roster data for one account. The alias is read from the roster content provider, and
 * the avatar is loaded into a view through the shared image loader.
 */
package com.evtetia.lensfly.utils;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;

import com.evtetia.lensfly.app.MyApplication;
import com.evtetia.lensfly.db.RosterProvider;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserUtil {

    public static String getAliasByAccount(String account) {
        Cursor cur = MyApplication.getInstance().getApplication()
                .getContentResolver().query(RosterProvider.CONTENT_URI,
                        new String[]{"alias"},
                        "account=?",
                        new String[]{account}, null);
        // The result is an empty string when the cursor is null or no row matches the account;
        // otherwise it is the alias from the first matching row.
        String s ="";
        if (cur != null && cur.moveToNext()){
            s = cur.getString(0);
        }
        // The cursor is closed whether or not a row was found.
        if (cur != null && !cur.isClosed()){
            cur.close();
        }
        return s;
    }

    public static void displayAvatar(Context context, String account, ImageView imageView, boolean isCircle){
        ImageLoader.getInstance().displayImage(LensImUtil.getAvatarUrl(account), imageView, BitmapUtil.getDisplayOptions());
    }
}
