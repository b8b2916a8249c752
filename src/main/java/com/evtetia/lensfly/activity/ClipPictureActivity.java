/*
 * Crops a picture to its centred square and writes it out as PNG for the caller. initView decodes
 * the file at the intent's data path once into picture. The confirm click cuts the square, picks
 * the output file by extra photoPath, saves it, and returns RESULT_OK with the file's absolute
 * path as extra bitmap. A picture that could not be decoded is noticed only at confirm, which then
 * toasts and finishes without setting a result.
 */
package com.evtetia.lensfly.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.evtetia.lensfly.base.BaseActivity;
import com.fingerchat.hulian.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the image at the data Uri's path and, on confirm, saves its centred square. Extra
 * photoPath 1 (the room avatar) saves it to external storage mucavatarCache/headimage.png; the
 * result carries the saved path as extra bitmap.
 */
public class ClipPictureActivity extends BaseActivity {
    private ImageView pictureView;
    private Button confirmButton;
    private Bitmap picture;

    @Override
    public void initView() {
        setContentView(R.layout.activity_clip_picture);
        pictureView = (ImageView) findViewById(R.id.iv_clip_picture);
        confirmButton = (Button) findViewById(R.id.bt_clip_confirm);
        // decodeFile returns null when the file can't be read or decoded; processClick checks for
        // that before cropping.
        picture = BitmapFactory.decodeFile(getIntent().getData().getPath());
        pictureView.setImageBitmap(picture);
    }

    @Override
    public void initListener() {
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void processClick(View v) {
        if (v.getId() != R.id.bt_clip_confirm) {
            return;
        }
        if (picture == null) {
            showToast("图片无法读取");
            finish();
            return;
        }
        // For a 40×30 picture, side is 30, the x offset is (40-30)/2 = 5 and the y offset is 0, so
        // the middle 30×30 is kept; an odd difference rounds down.
        int side = Math.min(picture.getWidth(), picture.getHeight());
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2,
                (picture.getHeight() - side) / 2, side, side);
        File out = getIntent().getIntExtra("photoPath", 0) == 1
                ? new File(Environment.getExternalStorageDirectory(), "mucavatarCache/headimage.png")
                : new File(getCacheDir(), "clip.png");
        // mkdirs makes the folder when it is missing, so the FileOutputStream below can open a
        // file inside it.
        out.getParentFile().mkdirs();
        // try-with-resources closes the stream whether compress succeeds or the write throws; PNG
        // is lossless, so the quality value has no effect.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            showToast("图片保存失败");
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("bitmap", out.getAbsolutePath()));
        finish();
    }
}
