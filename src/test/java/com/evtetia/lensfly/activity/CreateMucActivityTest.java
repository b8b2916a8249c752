/*
 * Robolectric tests that drive the room-creation screen against the running chat and file servers.
 * Through commit, each test types a name and presses commit, then checks the server, AppManager,
 * toasts, dialogs and the intents the screen starts. The avatar tests follow the picture from the
 * camera or album, through the crop screen started with request 3, and back into the avatar view,
 * whose size shows the square crop. The before-hook deletes the shared avatar file so no test sees
 * one left by another.
 */
package com.evtetia.lensfly.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtetia.lensfly.Servers;
import com.evtetia.lensfly.app.AppManager;
import com.fingerchat.hulian.R;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

@RunWith(RobolectricTestRunner.class)
public class CreateMucActivityTest {
    /**
     * The file the camera writes, the crop screen saves to under photoPath 1, and the upload test
     * expects the screen to send with a new room.
     */
    private final File cache = new File(Environment.getExternalStorageDirectory(), "mucavatarCache/headimage.png");

    @Before
    public void noAvatarYet() {
        // An avatar left over from an earlier test would otherwise be uploaded with the next room
        // these tests create.
        cache.delete();
    }

    private static CreateMucActivity commit(String name) {
        // setupActivity runs create, start and resume, so initView and initListener have run
        // before the name is typed.
        CreateMucActivity activity = Robolectric.setupActivity(CreateMucActivity.class);
        ((TextView) activity.findViewById(R.id.tv_muc_name)).setText(name);
        activity.findViewById(R.id.bt_muc_commit).performClick();
        return activity;
    }

    /**
     * Success means the screen starts InviteActivity with extra room_name and finishes itself;
     * callers pass the lower-cased name they expect, such as team for Team.
     */
    private static void assertInvites(Activity activity, String roomName) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(roomName, next.getStringExtra("room_name"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createsTheRoomAndOpensTheInvitation() throws Exception {
        // Waits for the background login started by MyApplication; without it, the commit could
        // find the connection not yet authenticated.
        Servers.account();
        // Team is typed and team is expected in the invitation, while AppManager keeps the name as
        // typed.
        assertInvites(commit("Team"), "team");
        assertTrue(AppManager.getInstance().getRooms().contains("Team"));
        // the room stands on the server, configured (so open to others), with the app's account in it
        XMPPTCPConnection bob = Servers.login("bob");
        try {
            MultiUserChat room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat("team@conference.im.example");
            room.join("bob");
            // Occupant presence arrives asynchronously, so the check is polled rather than made
            // once.
            Servers.waitFor("alice in the room", () -> room.getOccupants().contains("team@conference.im.example/alice"));
        } finally {
            // In finally, so a failed wait still closes the second account's session.
            bob.disconnect();
        }
    }

    @Test
    public void refusesEmptyRepeatedAndTakenNames() throws Exception {
        Servers.account();
        // A name of only white space is refused with a toast, before any progress dialog opens,
        // and the screen stays.
        assertFalse(commit(" ").isFinishing());
        assertEquals("请输入名字", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Again creates room again. Typing again a second time is refused, and the unchanged
        // dialog count shows that no progress dialog opened for it.
        assertInvites(commit("Again"), "again");
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertFalse(commit("again").isFinishing());
        assertEquals("聊天室已经存在", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        XMPPTCPConnection bob = Servers.login("bob");
        try {
            // nanoTime gives a fresh name each run, so an earlier run against the same server
            // can't already hold the room.
            String taken = "taken" + System.nanoTime();
            MultiUserChat room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(taken + "@conference.im.example");
            room.create("bob");
            // An empty submit form configures the second account's room and unlocks it, so the
            // app's attempt meets an existing room.
            room.sendConfigurationForm(new Form(DataForm.Type.submit));
            CreateMucActivity activity = commit(taken);
            assertFalse(activity.isFinishing());
            // Here a progress dialog did open and was dismissed after the refusal; the name is not
            // recorded and the screen stays.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(AppManager.getInstance().getRooms().contains(taken));
        } finally {
            bob.disconnect();
        }
    }

    /**
     * Runs the crop screen that the activity started and hands its result back.
     */
    private void crop(CreateMucActivity activity, int side) {
        // The crop screen must be the next one started for a result, with request code 3, carrying
        // the picture as its data Uri.
        ShadowActivity.IntentForResult clip = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ClipPictureActivity.class.getName(), clip.intent.getComponent().getClassName());
        assertEquals(3, clip.requestCode);
        ClipPictureActivity clipper = Robolectric.buildActivity(ClipPictureActivity.class, clip.intent).setup().get();
        assertNotNull(((ImageView) clipper.findViewById(R.id.iv_clip_picture)).getDrawable());
        clipper.findViewById(R.id.bt_clip_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(clipper).getResultCode());
        Intent result = shadowOf(clipper).getResultIntent();
        // The saved path equals the shared avatar file only when the intent carried photoPath 1.
        assertEquals(cache.getAbsolutePath(), result.getStringExtra("bitmap"));
        // Hands the crop result back to the room screen as if the crop screen had just closed.
        shadowOf(activity).receiveResult(clip.intent, Activity.RESULT_OK, result);
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_muc_create_avatar)).getDrawable()).getBitmap();
        // Expected sides: a 40×30 camera picture gives 30 and a 20×50 album picture gives 20, the
        // smaller side of each.
        assertEquals(side, shown.getWidth());
        assertEquals(side, shown.getHeight());
    }

    private static ShadowActivity.IntentForResult choose(CreateMucActivity activity, int item) {
        activity.findViewById(R.id.iv_muc_create_avatar).performClick();
        // Item 0 is the camera and item 1 the album, as UIHelper.choosePhoto maps them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void takesTheAvatarWithTheCamera() throws Exception {
        CreateMucActivity activity = Robolectric.setupActivity(CreateMucActivity.class);
        ShadowActivity.IntentForResult camera = choose(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        // No camera runs, so the test writes the picture to the requested file itself and returns
        // RESULT_OK with no data, as a camera does when given EXTRA_OUTPUT.
        assertEquals(cache.getAbsolutePath(), ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Servers.writeImage(cache, 40, 30, Color.RED);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(activity, 30);
    }

    @Test
    public void picksTheAvatarFromTheAlbum() throws Exception {
        // The picker lists images in the public Pictures folder; this one file becomes its item 0.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.png");
        Servers.writeImage(picture, 20, 50, Color.BLUE);
        CreateMucActivity activity = Robolectric.setupActivity(CreateMucActivity.class);
        ShadowActivity.IntentForResult album = choose(activity, 1);
        assertEquals(2, album.requestCode);
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, album.intent).setup().get();
        ListView list = (ListView) shadowOf(picker).getContentView();
        list.performItemClick(null, 0, 0);
        // Passes on the picker's own result code and intent, which carry the picked paths.
        shadowOf(activity).receiveResult(album.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        crop(activity, 20);
    }

    @Test
    public void uploadsTheAvatarWithTheRoom() throws Exception {
        Servers.account();
        Servers.writeImage(cache, 16, 16, Color.GREEN);
        byte[] avatar = Files.readAllBytes(cache.toPath());
        CreateMucActivity activity = commit("Avatar");
        // The upload completes asynchronously, so the test polls until the screen finishes.
        Servers.waitFor("the upload", activity::isFinishing);
        assertInvites(activity, "avatar");
        // After the upload the local avatar is gone, and the file server returns the same bytes
        // under the room name as typed.
        assertFalse(cache.exists());
        try (InputStream in = new URL("http://files.example:8686/mucavatar/Avatar.png").openStream()) {
            assertArrayEquals(avatar, in.readAllBytes());
        }
    }

    @Test
    public void staysWhenTheFileServerIsDown() throws Exception {
        Servers.account();
        Servers.writeImage(cache, 16, 16, Color.GREEN);
        // Stops only the file server process, so the upload fails while the chat server stays up.
        ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains("FileServer.java"))
                .forEach(p -> p.destroy());
        try {
            CreateMucActivity activity = commit("Offline");
            // The failure toast comes from the asynchronous HTTP callback, so the test polls for
            // it; the screen then stays with the typed name for another try.
            Servers.waitFor("the failure", () -> "创建失败，请重新创建".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(activity.isFinishing());
            assertEquals("Offline", ((TextView) activity.findViewById(R.id.tv_muc_name)).getText().toString());
        } finally {
            // Reruns the start script in finally, so later tests find the file server up; waitFor
            // blocks until the script returns.
            new ProcessBuilder("bash", "stubs/start.sh").inheritIO().start().waitFor();
        }
    }
}
