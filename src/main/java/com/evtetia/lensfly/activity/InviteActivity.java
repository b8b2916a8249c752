/*
 * Shows the account's roster contacts as a sorted multiple-choice list and invites the checked
 * ones into a group room. initView loads the roster if it is not loaded yet, copies each entry's
 * address into contacts, sorts them and binds that same list to the view. The commit click maps
 * checked list positions back to contacts by index, sends one invitation per checked contact
 * through MUCManager, then finishes.
 */
package com.evtetia.lensfly.activity;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.evtetia.lensfly.base.BaseActivity;
import com.evtetia.lensfly.smack.account.AccountManager;
import com.evtetia.lensfly.smack.extension.muc.MUCManager;
import com.evtetia.lensfly.utils.L;
import com.fingerchat.hulian.R;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the account's roster contacts to check, and invites the checked ones into the room of
 * extra room_name.
 */
public class InviteActivity extends BaseActivity {
    private ListView contactsView;
    private Button inviteButton;
    private final List<String> contacts = new ArrayList<>();

    @Override
    public void initView() {
        setContentView(R.layout.activity_invite);
        contactsView = (ListView) findViewById(R.id.lv_invite_contacts);
        inviteButton = (Button) findViewById(R.id.bt_invite_commit);
        // The roster belongs to the account's single connection, so the list shows that account's
        // contacts.
        Roster roster = Roster.getInstanceFor(AccountManager.getInstance().getAccount().getConnection());
        // reloadAndWait blocks until the roster arrives; a failure is only logged, and the list is
        // built from whatever entries the roster already holds.
        try {
            if (!roster.isLoaded()) {
                roster.reloadAndWait();
            }
        } catch (Exception e) {
            L.log("InviteActivity", "roster not loaded: " + e);
        }
        for (RosterEntry entry : roster.getEntries()) {
            contacts.add(entry.getUser());
        }
        // Sorting happens before the adapter is set, so list position i always shows
        // contacts.get(i), which processClick relies on.
        Collections.sort(contacts);
        contactsView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, contacts));
    }

    @Override
    public void initListener() {
        inviteButton.setOnClickListener(this);
    }

    @Override
    public void processClick(View v) {
        if (v.getId() != R.id.bt_invite_commit) {
            return;
        }
        String roomAddress = getIntent().getStringExtra("room_name") + "@conference.im.example";
        // Positions in this array equal indices in contacts; get(i) is false for any position that
        // was never checked.
        SparseBooleanArray checked = contactsView.getCheckedItemPositions();
        for (int i = 0; i < contacts.size(); i++) {
            if (checked.get(i)) {
                MUCManager.getInstance().inviteUser(roomAddress, contacts.get(i));
            }
        }
        finish();
    }
}
