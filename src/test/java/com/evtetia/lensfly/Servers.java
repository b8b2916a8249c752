package com.evtetia.lensfly;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.evtetia.lensfly.smack.account.AccountItem;
import com.evtetia.lensfly.smack.account.AccountManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * What the app's tests share on the running servers (stubs/start.sh).
 */
public final class Servers {
    private Servers() {
    }

    /**
     * Runs the main looper until the condition holds; fails after 20 seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The app's account, once the app's start has logged it in.
     */
    public static AccountItem account() throws InterruptedException {
        AccountItem account = AccountManager.getInstance().getAccount();
        waitFor("the app's login", account.getConnection()::isAuthenticated);
        return account;
    }

    /**
     * Another user of chat.example, logged in (bob, carol).
     */
    public static XMPPTCPConnection login(String user) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, user + "-secret").setServiceName("chat.example")
                .setHost("chat.example").setPort(5222).setResource("test")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        connection.connect();
        connection.login();
        return connection;
    }

    /**
     * Writes a PNG of one colour, as a camera or an album would leave it.
     */
    public static void writeImage(File file, int width, int height, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
