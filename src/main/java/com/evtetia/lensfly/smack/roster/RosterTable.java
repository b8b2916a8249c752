/*
 * Reads and writes the roster and invite tables of RosterProvider, plus the chat and unread-count
 * rows of ChatProvider, through the application's ContentResolver. Most selections pair a row key
 * with the current user name from LensImUtil.getUserName(), so rows belonging to different local
 * accounts stay apart. Roster rows carry jid, account, alias, alias1, signature, and a
 * comma-joined group list in status_message; invite rows carry friend_jid, friend_name, nick, type
 * and sub. updateInviteDB first tries to update an invite and falls back to addInviteToDB, whose
 * outbound insert waits for an asynchronous user-info lookup; inviteToRoster later copies an
 * invite into the roster.
 */
package com.evtetia.lensfly.smack.roster;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.evtetia.lensfly.app.MyApplication;
import com.evtetia.lensfly.bean.AllResult;
import com.evtetia.lensfly.bean.FriendEntity;
import com.evtetia.lensfly.bean.ResultBean;
import com.evtetia.lensfly.bean.UserBean;
import com.evtetia.lensfly.bean.UserEntity;
import com.evtetia.lensfly.db.ChatProvider;
import com.evtetia.lensfly.db.RosterProvider;
import com.evtetia.lensfly.smack.entity.JID;
import com.evtetia.lensfly.utils.L;
import com.evtetia.lensfly.utils.LensImUtil;
import com.evtetia.lensfly.utils.StringUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.json.JSONArray;
import org.json.JSONException;

class RosterTable {
    private final ContentResolver mContentResolver;
    /**
     * Monitor used only by inviteToRoster; addInviteToDB synchronizes on the instance itself
     * instead.
     */
    private final Object lock = new Object();

    /**
     * Eager single instance whose constructor reads the ContentResolver from MyApplication, so
     * MyApplication.getInstance() must be ready when this class is first loaded.
     */
    private static final RosterTable instance = new RosterTable();

    private RosterTable() {
        mContentResolver = MyApplication.getInstance().getApplication().getContentResolver();
    }


    /**
     * Inbound invites store jid in friend_jid, name in friend_name and type 2, and are inserted at
     * once. Outbound invites use name as both friend_jid and, through JID.getName, friend_name,
     * with type 0. Their insert waits for a user-info lookup started on the UI thread and happens
     * only if that lookup succeeds with a non-empty array.
     */
    private synchronized void addInviteToDB(final String name, final String jid, int sub, boolean isInbound) {
        final ContentValues values = new ContentValues();
        values.put("sub", sub);

        // is_acked is set to 0 only for sub 1; for other sub values the column is left out of the
        // row.
        if (sub == 1) {
            values.put("is_acked", 0);
        }

        // Read once here so the inbound insert and the later asynchronous callback both use the
        // user name current at call time.
        final String userName = LensImUtil.getUserName();

        if (isInbound) {
            values.put("friend_jid", jid);
            values.put("type", 2);
            values.put("friend_name", name);
            values.put("nick", JID.getName(jid));
            values.put("user_name", userName);

            L.log("addRosterEntryToDB: Inserted "
                    + mContentResolver.insert(RosterProvider.INVITE_URI, values));
        } else {
            values.put("friend_jid", name);
            values.put("type", 0);
            final String friendName = JID.getName(name);
            values.put("friend_name", friendName);

            // The ContentValues built so far are captured and completed in the success callback,
            // so this method returns before the outbound row exists.
            MyApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LensImUtil.queryUserInfo(friendName, new JsonHttpResponseHandler() {
                        // A failed lookup drops the invite: nothing is inserted and no error is
                        // reported.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            // An empty result array means no profile came back, and the invite is
                            // not stored.
                            if (response.length() == 0) {
                                return;
                            }
                            try {
                                // Only the first element is used; it is a JSON string that Gson
                                // parses into UserEntity for nick, gender and address.
                                String userResult = response.getString(0);

                                Gson gson = new Gson();
                                UserEntity userEntity = gson.fromJson(userResult, UserEntity.class);
                                values.put("nick",
                                        userEntity.getUSR_Name());

                                values.put("gender", userEntity.getUSR_Sex());
                                values.put("address", userEntity.getUSR_Address());
                                values.put("user_name", userName);
                                mContentResolver.insert(RosterProvider.INVITE_URI, values);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    public static RosterTable getInstance() {
        return instance;
    }

	/*
     * 从好友领域中清除掉与userJid相关的数据
	 */

    void deleteInviteFromDB(String userJid) {
        // userJid is reduced with JID.getName before matching friend_name, the same form
        // addInviteToDB stores for outbound invites.
        int result = mContentResolver.delete(RosterProvider.INVITE_URI,
                "friend_name = ? AND user_name = ?", new String[]{JID.getName(userJid),
                        LensImUtil.getUserName()});

        L.log("新朋友数据库操作: 删除 " + result + " 好友");

    }


    void deleteMsgFrom(String userJid) {
        // Matches jid against userJid exactly as given, without reducing it, together with the
        // current user name in user_jid.
        int result = mContentResolver.delete(ChatProvider.CHATS_URI,
                "jid = ? AND user_jid = ?", new String[]{userJid, LensImUtil.getUserName()});

        L.log("新朋友数据库操作: 删除 " + result + " 好友");

    }

    void deleteNewMsgFromDB(String userThatJid) {
        // Matches the argument exactly against friend_jid, limited to the current user's
        // unread-count rows.
        int result = mContentResolver.delete(ChatProvider.UNREAD_COUNT_URI,
                "friend_jid = ? AND user_name = ?", new String[]{userThatJid, LensImUtil.getUserName()});

        L.log("新朋友数据库操作: 删除 " + result + " 好友");
    }

    void deleteRosterEntryFromDB(String user) {

        // Keys the delete on account, taken as JID.getName of user, plus user_jid, the same
        // columns getContentValuesForRosterEntry fills.
        int result = mContentResolver.delete(RosterProvider.ROSTER_URI,
                "account = ? AND user_jid = ?", new String[]{JID.getName(user),
                        LensImUtil.getUserName()});

        L.log("从名册中删除: 删除了 " + result + " 个好友");
    }


    /**
     * Builds one roster row from a server FriendEntity and the matching Smack RosterEntry. mRoster
     * must hold an entry for friendEntity.getJid(), because that entry's name and groups are read
     * directly.
     */
    ContentValues getContentValuesForRosterEntry(
            FriendEntity friendEntity, Roster mRoster) {

        ContentValues userValues = new ContentValues();
        RosterEntry rosterEntry = mRoster.getEntry(friendEntity.getJid());

        String nickName = rosterEntry.getName();
        List<org.jivesoftware.smack.roster.RosterGroup> groups = rosterEntry
                .getGroups();
        String groupName = "";
        // Joins the group names with commas and no trailing comma, so groups A and B give "A,B";
        // no groups leaves the empty string, which is what status_message receives.
        if (!groups.isEmpty()) {

            for (int i = 0; i < groups.size(); i++) {
                if (i == groups.size() - 1) {

                    groupName += groups.get(i).getName();
                } else {
                    groupName += groups.get(i).getName() + ",";
                }
            }
        }
        // A roster name that is empty, or equal to JID.getName of the jid, counts as unset;
        // USR_Name is then used, or JID.getName itself if USR_Name is empty. For example, roster
        // name "bob" on a jid whose JID.getName is "bob", with USR_Name "Bob Lee", gives the alias
        // "Bob Lee".
        if (StringUtils.isEmpty(nickName)
                || nickName.equals(JID.getName(friendEntity.getJid()))) {
            if (!StringUtils.isEmpty(friendEntity.getUSR_Name())) {
                nickName = friendEntity.getUSR_Name();
                userValues.put("alias",
                        friendEntity.getUSR_Name());
            } else {
                nickName = JID.getName(friendEntity.getJid());
                userValues.put("alias",
                        JID.getName(friendEntity.getJid()));

            }
        } else {
            userValues.put("alias", nickName);

        }

        userValues.put("jid", friendEntity.getJid());

        // alias1 and signature are derived from the chosen nickname through StringUtils and are
        // searched by queryContacts alongside alias and account.
        userValues.put("alias1",
                StringUtils.toAlpha(nickName.trim()));
        userValues.put("signature",
                StringUtils.toSignature(nickName));
        userValues.put("account", JID.getName(friendEntity
                .getJid()));

        // The status_* columns are reused: status_mode carries getIsValid() and status_message
        // carries the joined group names.
        userValues.put(
                "status_mode",
                friendEntity.getIsValid());

        userValues.put("user_jid",
                LensImUtil.getUserName());

        userValues.put("status_message", groupName);

        return userValues;

    }

    /**
     * Returns the current user's friends whose column holds groupName as one whole comma-separated
     * item. The LIKE filter only narrows rows: with groupName "A", a row "AB,C" passes LIKE but
     * fails the exact split check, while "B,A" is kept. The break adds each row at most once.
     * column is concatenated into the SQL, so it must be a real column name.
     */
    ArrayList<UserBean> getFriends(String column, String groupName) {
        ArrayList<UserBean> list = new ArrayList<UserBean>();
        Cursor cursor = mContentResolver
                .query(RosterProvider.ROSTER_URI,
                        null,
                        column + " like ? and user_jid=?",
                        new String[]{"%" + groupName + "%", LensImUtil.getUserName()}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String groups = cursor.getString(cursor
                        .getColumnIndex(column));

                String[] split = groups.split(",");

                for (String s : split) {
                    if (s.equals(groupName)) {
                        UserBean bean = UserBean.createFromCursor(cursor, false);
                        list.add(bean);
                        break;
                    }
                }

            }
            cursor.close();
        }
        return list;
    }

    ArrayList<String> getGroups(String column, String groupName) {
        List<String> list = new ArrayList<String>();
        // Selects status_message from the current user's roster rows where column equals
        // groupName; column is inserted into the SQL as is.
        Cursor cursor = mContentResolver.query(RosterProvider.ROSTER_URI,
                new String[]{"status_message"}, column
                        + "=? and user_jid=?", new String[]{groupName,
                        LensImUtil.getUserName()}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String data = cursor.getString(0);
                // Each non-empty value replaces the list rather than adding to it, so with several
                // matching rows the result is the split of the last one; no match or only empty
                // values give an empty list.
                if (!StringUtils.isEmpty(data)) {
                    String[] split = data.split(",");
                    list = Arrays.asList(split);
                }
            }
            cursor.close();
        }

        // Copies into a new ArrayList because Arrays.asList returns a fixed-size List, not an
        // ArrayList.
        return new ArrayList<String>(list);

    }


    List<String> getInvites() {
        List<String> friendNames = new ArrayList<String>();

        // Collects friend_name from every invite row of the current user in cursor order;
        // duplicates are kept.
        Cursor query = mContentResolver.query(RosterProvider.INVITE_URI, new String[]{"friend_name"}, "user_name=?", new String[]{LensImUtil.getUserName()}, null);
        if (query != null) {
            while (query.moveToNext()) {
                String account = query.getString(query.getColumnIndex("friend_name"));
                friendNames.add(account);
            }
            query.close();
        }

        return friendNames;
    }


    public String getUserAlias(String account) {
        String alias = null;
        Cursor query = mContentResolver.query(RosterProvider.ROSTER_URI, new String[]{"alias"},
                "account=? and user_jid=?", new String[]{account, LensImUtil.getUserName()}, null);

        // Takes alias from the first matching row only; the result is null when nothing matches or
        // the resolver returns no cursor, and any cursor is closed in both branches.
        if (query != null && query.moveToFirst()) {

            alias = query.getString(query.getColumnIndex("alias"));
            query.close();
        } else if (query != null) {
            query.close();
        }

        return alias;
    }


    /**
     * Copies an invite's stored profile into a new roster row, with nick becoming alias. Nothing
     * happens for an empty user or when no invite of the current user matches; only the first
     * matching invite is used.
     */
    void inviteToRoster(String user) {
        if (StringUtils.isEmpty(user)) {
            return;
        }
        // Holding the lock makes the invite read and the roster insert one step with respect to
        // other calls of this method.
        synchronized (lock) {
            Cursor cursor = mContentResolver.query(
                    RosterProvider.INVITE_URI,
                    null,
                    "friend_name=? and user_name=?",
                    new String[]{user, LensImUtil.getUserName()}, null);

            if (cursor != null && cursor.moveToNext()) {
                String jid = cursor
                        .getString(cursor
                                .getColumnIndex("friend_jid"));
                String account = cursor.getString(cursor
                        .getColumnIndex("friend_name"));
                String nick = cursor.getString(cursor
                        .getColumnIndex("nick"));
                String gendar = cursor.getString(cursor
                        .getColumnIndex("gender"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                cursor.close();
                // Only these six columns are written, so alias1, signature and status_message stay
                // unset, unlike rows built by getContentValuesForRosterEntry.
                ContentValues values = new ContentValues();
                values.put("jid", jid);
                values.put("alias", nick);
                values.put("account", account);
                values.put("gender", gendar);
                values.put("address", address);
                values.put("user_jid", LensImUtil.getUserName());
                mContentResolver.insert(
                        RosterProvider.ROSTER_URI, values);
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    // 模糊查询联系人
    AllResult queryContacts(String query) {

        String[] projection = {"_id",
                "jid",
                "account", "alias", "alias1"};

        // Uses a prefix match on alias, alias1 and signature but a substring match on account, so
        // "li" matches account "ali" but not alias "ali". The sort argument carries "limit 0,4",
        // so at most four rows come back, lowest _id first.
        Cursor c = mContentResolver.query(RosterProvider.ROSTER_URI, projection,
                "(alias like ? or alias1 like ? or signature like ? or account like ? ) and user_jid=?",
                new String[]{query + "%", query + "%", query + "%", "%" + query + "%", LensImUtil.getUserName()},
                "_id asc limit 0,4 ");

        // Null is returned only when the resolver gives no cursor; otherwise the AllResult's list
        // may be empty.
        if (c == null) {
            L.log("queryContacts", "结果集为空");
            return null;
        }

        AllResult result = new AllResult();
        try {
            result.setKey("联系人");
            List<ResultBean> results = new ArrayList<ResultBean>();
            result.setResults(results);
            while (c.moveToNext()) {
                ResultBean resultBean = new ResultBean();
                resultBean.setJid(c.getString(c
                        .getColumnIndex("jid")));
                resultBean.setUsername(c.getString(c
                        .getColumnIndex("account")));
                resultBean.setNick(c.getString(c
                        .getColumnIndex("alias")));
                resultBean.setAlpha(c.getString(c.getColumnIndex("alias1")));

                resultBean.setMessage("账号:" + resultBean.getUsername());
                L.log("查询结果账号:" + resultBean.getUsername());
                results.add(resultBean);
            }
        } finally {
            c.close();
        }
        return result;
    }


    boolean queryUserByJid(String jid) {
        Cursor query = mContentResolver.query(
                RosterProvider.ROSTER_URI,
                new String[]{"_id"},
                "account=?",
                new String[]{JID.getName(jid)}, null);

        // True as soon as any row has account equal to JID.getName(jid); the cursor is closed on
        // both paths.
        if (query != null && query.moveToNext()) {
            query.close();
            return true;
        }
        if (query != null) {
            query.close();
        }

        return false;
    }

    /**
     * Upserts in one batch. Each ContentValues whose jid is in usersList updates the current
     * user's row with that jid, and every other one is inserted. usersList must therefore hold the
     * jids already stored. Batch errors are caught and printed, not rethrown.
     */
    public void updateContacts(ContentValues[] valuesArray,
                               List<String> usersList) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (ContentValues values : valuesArray) {
            // Each ContentValues must carry a String under "jid"; that value decides between
            // update and insert.
            String jid = (String) values
                    .get("jid");
            if (usersList.contains(jid))
                ops.add(ContentProviderOperation
                        .newUpdate(RosterProvider.ROSTER_URI)
                        .withSelection("jid=? and user_jid=?", new String[]{jid, LensImUtil
                                .getUserName()}).withValues(values)
                        .withYieldAllowed(true).build());
            else {
                ops.add(ContentProviderOperation
                        .newInsert(RosterProvider.ROSTER_URI)
                        .withValues(values).withYieldAllowed(true).build());
            }


        }

        try {
            // The authority string must match the authority declared by the roster provider, or
            // the batch cannot reach it.
            mContentResolver.applyBatch("com.evtetia.LensIM.provider.Roster", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * groupName replaces the whole status_message for rows whose account equals the lowercased
     * JID.getName(friendAccount), so callers pass the full comma-joined list.
     */
    void updateGroup(String friendAccount, String groupName) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ops.add(ContentProviderOperation
                .newUpdate(RosterProvider.ROSTER_URI)
                .withSelection("account=?", new String[]{JID.getName(friendAccount).toLowerCase()}).withValue("status_message", groupName)
                .withYieldAllowed(true).build());

        try {
            mContentResolver.applyBatch("com.evtetia.LensIM.provider.Roster", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes each bean's getGroups() into status_message for its account. Both lists go into one
     * batch, myGroupbeen first and then failert, so a later update for the same account wins.
     */
    void updateGroup(ArrayList<UserBean> myGroupbeen, ArrayList<UserBean> failert) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (UserBean userBean : myGroupbeen) {
            ops.add(ContentProviderOperation
                    .newUpdate(RosterProvider.ROSTER_URI)
                    .withSelection("account=?", new String[]{userBean.getAccount()}).withValue("status_message",
                            userBean.getGroups())
                    .withYieldAllowed(true).build());
        }


        for (UserBean userBean : failert) {
            ops.add(ContentProviderOperation
                    .newUpdate(RosterProvider.ROSTER_URI)
                    .withSelection("account=?", new String[]{userBean.getAccount()}).withValue("status_message",
                            userBean.getGroups())
                    .withYieldAllowed(true).build());
        }


        try {
            mContentResolver.applyBatch("com.evtetia.LensIM.provider.Roster", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same per-account status_message update over a single list; an empty list applies an empty
     * batch.
     */
    public void updateGroups(List<UserBean> dataList) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (UserBean userBean : dataList) {
            ops.add(ContentProviderOperation
                    .newUpdate(RosterProvider.ROSTER_URI)
                    .withSelection("account=?", new String[]{userBean.getAccount()}).withValue("status_message",
                            userBean.getGroups())
                    .withYieldAllowed(true).build());
        }
        try {
            mContentResolver.applyBatch("com.evtetia.LensIM.provider.Roster", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates sub on an existing invite, otherwise creates one. friend_jid is the key: jid when
     * inbound and user when outbound, matching what addInviteToDB stores. Returns true when no row
     * matched and an insert was started, false when a row was updated. For outbound invites, true
     * does not mean the row exists yet.
     */
    boolean updateInviteDB(final String user, String jid, int sub,
                           boolean isInbound) {
        ContentValues values = new ContentValues();
        values.put("sub", sub);


        final String userName = LensImUtil.getUserName();
        final String friendJid;
        if (isInbound)
            friendJid = jid;
        else
            friendJid = user;

        int result = 0;

        result = mContentResolver.update(RosterProvider.INVITE_URI, values,
                "friend_jid = ? AND user_name = ?",
                new String[]{friendJid, userName});
        if (result == 0) {
            addInviteToDB(user, jid, sub, isInbound);
            return true;
        } else {
            return false;
        }

    }

    /**
     * key is used as the column name, so it must name a roster column; only the current user's row
     * with this jid is updated.
     */
    void updateUserAttr(String key, String value, String jid) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        mContentResolver.update(RosterProvider.ROSTER_URI, values,
                "jid=? and user_jid=?", new String[]{jid, LensImUtil.getUserName()});
    }

    /**
     * Changes only alias; alias1 and signature keep the values derived from the earlier name.
     */
    void updateUserName(String jid, String value) {
        ContentValues values = new ContentValues();
        values.put("alias", value);
        mContentResolver.update(RosterProvider.ROSTER_URI, values,
                "jid=? and user_jid=?", new String[]{jid, LensImUtil.getUserName()});
    }

}
