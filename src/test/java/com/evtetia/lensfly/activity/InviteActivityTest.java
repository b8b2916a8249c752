/*
 * Checks that the invite screen sends a room invitation only to the contacts the user checks. It
 * creates room crew through MUCManager while logged in as the app's account, and logs in bob and
 * carol on their own connections. It listens for invitations on both connections before the
 * activity starts. It then opens InviteActivity for that room, checks the first row, presses
 * commit, and expects bob alone to get an invitation.
 */
package com.evtetia.lensfly.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.evtetia.lensfly.Servers;
import com.evtetia.lensfly.smack.extension.muc.MUCManager;
import com.fingerchat.hulian.R;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {

    /**
     * Smack calls the listener on a connection thread while the test thread reads the list, so a
     * copy-on-write list keeps the reads consistent without locking.
     */
    private static List<String> invitations(XMPPTCPConnection connection) {
        List<String> invitations = new CopyOnWriteArrayList<>();
        MultiUserChatManager.getInstanceFor(connection).addInvitationListener(
                (conn, room, inviter, reason, password, message) -> invitations.add(room.getRoom() + " from " + inviter));
        return invitations;
    }

    @Test
    public void invitesTheCheckedContactsOnly() throws Exception {
        Servers.account();
        assertTrue(MUCManager.getInstance().createNewRoom("crew@conference.im.example"));
        XMPPTCPConnection bob = Servers.login("bob");
        XMPPTCPConnection carol = Servers.login("carol");
        try {
            // The listeners are registered before the activity is built, so an invitation sent
            // during setup or commit cannot be missed.
            List<String> toBob = invitations(bob);
            List<String> toCarol = invitations(carol);
            InviteActivity activity = Robolectric.buildActivity(InviteActivity.class,
                    new Intent().putExtra("room_name", "crew")).setup().get();
            ListView contacts = (ListView) activity.findViewById(R.id.lv_invite_contacts);
            assertEquals(2, contacts.getCount());
            assertEquals("bob@chat.example", contacts.getItemAtPosition(0));
            assertEquals("carol@chat.example", contacts.getItemAtPosition(1));
            contacts.setItemChecked(0, true);
            activity.findViewById(R.id.bt_invite_commit).performClick();
            assertTrue(activity.isFinishing());
            Servers.waitFor("bob's invitation", () -> !toBob.isEmpty());
            // The inviter is the room occupant address with nick alice, not alice's bare account,
            // because the invitation is relayed through the room.
            assertEquals("crew@conference.im.example from crew@conference.im.example/alice", toBob.get(0));
            // An invitation that never comes cannot be waited for, so the test gives a wrongly
            // sent one a second to arrive before asserting carol's list is still empty.
            Thread.sleep(1000);
            assertTrue(toCarol.isEmpty());
        } finally {
            bob.disconnect();
            carol.disconnect();
        }
    }
}
