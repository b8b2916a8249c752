/*
 * Lets the user pick an avatar source in a dialog and starts the matching screen for a result. The
 * caller's onActivityResult tells the two sources apart by request code.
 */
package com.evtetia.lensfly.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.fingerchat.hulian.R;

import java.io.File;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class UIHelper {

    /**
     * Offers the camera (request 1, writing external storage mucavatarCache/headimage.png) and the
     * album (request 2, answering with the picked paths as extra select_result).
     */
    public static void choosePhoto(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.choose_photo_title)
                .setItems(R.array.choose_photo_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 of choose_photo_items opens the camera; any other index opens the
                        // album picker.
                        if (which == 0) {
                            File dir = new File(Environment.getExternalStorageDirectory(), "mucavatarCache");
                            // The camera writes into this folder, so it is created first.
                            // headimage.png is also the file ClipPictureActivity overwrites with
                            // the cropped square when photoPath is 1.
                            dir.mkdirs();
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // With EXTRA_OUTPUT set, the camera saves the full picture to that
                            // file rather than returning a thumbnail in the result.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir, "headimage.png")));
                            activity.startActivityForResult(intent, 1);
                        } else {
                            activity.startActivityForResult(new Intent(activity, MultiImageSelectorActivity.class), 2);
                        }
                    }
                })
                .show();
    }
}
