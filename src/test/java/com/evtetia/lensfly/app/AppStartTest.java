/*
 * Starts the app through its launcher entry and checks the first screen renders. It confirms the
 * sandbox runs MyApplication and logs in the account, then resolves the launch intent from the
 * manifest. It builds CreateMucActivity visible, draws its decor view into a bitmap and writes it
 * to a PNG. It checks that three views have a nonzero size and that the avatar area is drawn in a
 * colour other than the page's.
 */
package com.evtetia.lensfly.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evtetia.lensfly.Servers;
import com.evtetia.lensfly.activity.CreateMucActivity;
import com.evtetia.lensfly.smack.account.AccountItem;
import com.fingerchat.hulian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, as a user starts it: MyApplication, then the launcher's screen, saved as
 * target/createmuc.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void connectsTheAccountAndShowsTheScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        AccountItem account = Servers.account();
        assertEquals("alice@chat.example", account.getAccount());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving through the package manager proves the manifest declares CreateMucActivity as
        // the launcher activity.
        assertEquals(CreateMucActivity.class.getName(), launch.getComponent().getClassName());
        // visible() attaches and lays out the window, so the decor view gets a real size; at zero
        // width or height Bitmap.createBitmap would throw.
        CreateMucActivity activity = Robolectric.buildActivity(CreateMucActivity.class, launch).setup().visible().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The package's NATIVE graphics mode makes this draw produce real pixels rather than a
        // blank bitmap.
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/createmuc.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the avatar placeholder and the commit button show on the white page
        for (int id : new int[] {R.id.iv_muc_create_avatar, R.id.bt_muc_commit, R.id.tv_muc_name}) {
            View view = activity.findViewById(id);
            assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        }
        int[] at = new int[2];
        activity.findViewById(R.id.iv_muc_create_avatar).getLocationInWindow(at);
        // getLocationInWindow gives the avatar's top-left corner, so adding 48 samples a pixel
        // inside it; the bottom-left corner of the shot stands for the white page.
        assertNotEquals(shot.getPixel(0, shot.getHeight() - 1), shot.getPixel(at[0] + 48, at[1] + 48));
    }
}
