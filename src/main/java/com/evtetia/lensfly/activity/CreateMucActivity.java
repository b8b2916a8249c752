/*
 * Creates a group chat room from a typed name and an optional avatar, then opens the invite screen
 * for it. Choosing an avatar chains three results: the camera (request 1) or gallery (request 2)
 * hands an image to ClipPictureActivity (request 3), whose cropped file is shown in avatarView. On
 * commit the lowercased name plus the conference domain is checked against existing chats, created
 * through MUCManager and recorded in AppManager. If a cached avatar file exists it is uploaded
 * before InviteActivity opens; otherwise InviteActivity opens at once.
 */
package com.evtetia.lensfly.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fingerchat.hulian.R;
import com.evtetia.lensfly.app.AppManager;
import com.evtetia.lensfly.base.BaseActivity;
import com.evtetia.lensfly.smack.account.AccountManager;
import com.evtetia.lensfly.smack.extension.muc.MUCManager;
import com.evtetia.lensfly.smack.message.MessageManager;
import com.evtetia.lensfly.utils.FileUtil;
import com.evtetia.lensfly.utils.L;
import com.evtetia.lensfly.utils.LensImUtil;
import com.evtetia.lensfly.utils.StringUtils;
import com.evtetia.lensfly.utils.T;
import com.evtetia.lensfly.utils.UIHelper;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.util.List;

import org.apache.http.Header;

public class CreateMucActivity extends BaseActivity {
    private TextView mucNameView;
    private Button commitButton;
    private ImageView avatarView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_createmuc);
        initToolbar(R.id.createmuc_toolbar);
        setBackEnabled(true);
        setToolbarTitle("创建群聊");
        mucNameView = (TextView) findViewById(R.id.tv_muc_name);
        commitButton = (Button) findViewById(R.id.bt_muc_commit);
        avatarView = (ImageView) findViewById(R.id.iv_muc_create_avatar);
    }

    /**
     * Ignores a null bitmap, so the current avatar stays in place.
     */
    public void setAvatar(Bitmap bitmap){
        if (bitmap != null){
            avatarView.setImageBitmap(bitmap);

        }
    }

    @Override
    public void initListener() {
        commitButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera result carries no path here; the photo is read from the fixed headimage.png
        // cache file under external storage and passed to the cropper.
        if (requestCode == 1) {//相机返回
            if (resultCode == RESULT_OK) {//拍照成功
                Intent intent = new Intent(this, ClipPictureActivity.class);
                Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mucavatarCache/headimage.png");
                L.log("相机照相回调了", uri.getPath());
                intent.setData(uri);
                intent.putExtra("photoPath", 1);
                startActivityForResult(intent, 3);
            }
        } else if (requestCode == 2) {//相册选择
            if (resultCode == RESULT_OK) {//选择成功
                // Only the first selected path is cropped; a null list means nothing happens.
                List<String> photos = data.getStringArrayListExtra("select_result");
                if (photos != null) {
                    String url = photos.get(0);
                    L.log("选择了一张图片", url);
                    Intent intent = new Intent(CreateMucActivity.this, ClipPictureActivity.class);
                    intent.setData(Uri.parse(url));
                    intent.putExtra("photoPath", 1);
                    startActivityForResult(intent, 3);
                }
            }
        } else if (requestCode == 3) {//裁剪返回
            if (resultCode == RESULT_OK) {
                // The cropper returns a file path under "bitmap"; if decoding fails, decodeFile
                // gives null and the image view is cleared.
                String bitmapPath = data.getStringExtra("bitmap");
                avatarView.setImageBitmap(BitmapFactory.decodeFile(bitmapPath));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        L.log("onNewIntent");
    }

    @Override
    public void processClick(View v) {
        switch (v.getId()) {

            case R.id.iv_muc_create_avatar:
                UIHelper.choosePhoto(this);
                break;
            case R.id.bt_muc_commit:
                // The room address is name.toLowerCase() plus the conference domain, so "Team" and
                // "team" resolve to the same room and the same "room_name" extra.
                String name = mucNameView.getText().toString();
                if (!StringUtils.isEmpty(name)) {
                    // If the current account already has a chat with this room, only a toast is
                    // shown and no progress dialog is opened.
                    if (MessageManager.getInstance().getChat(AccountManager.getInstance().getAccount().getAccount(), name.toLowerCase() + "@conference.im.example") != null) {
                        showToast("聊天室已经存在");
                        return;
                    }
                    showProgress("正在创建群聊...", true);
                    // createNewRoom runs on the click thread and reports success as a boolean; on
                    // false the progress dialog is only dismissed.
                    boolean flag = MUCManager.getInstance().createNewRoom(name.toLowerCase() + "@conference.im.example");

                    if (flag) {
                        // AppManager receives the name as typed, not lowercased.
                        AppManager.getInstance().addRoom(name);
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mucavatarCache";
                        File f  = new File(path,"headimage.png");
                        // The invite screen opens only after the upload succeeds. Success deletes
                        // the cache file so a later room does not pick it up. On failure the user
                        // stays here with a toast, although the room was already created above.
                        if (f.exists()){
                            LensImUtil.uploadMucAvatar(f, name, new TextHttpResponseHandler() {
                                @Override
                                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                                    T.show(CreateMucActivity.this,"创建失败，请重新创建");
                                    dismissProgress();
                                }

                                @Override
                                public void onSuccess(int i, Header[] headers, String s) {
                                    FileUtil.deleteFile(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mucavatarCache/headimage.png");
                                    dismissProgress();
                                    Intent intent = new Intent(CreateMucActivity.this, InviteActivity.class);
                                    intent.putExtra("room_name", name.toLowerCase());
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }else {
                            // With no cached avatar, the invite screen opens straight away.
                            dismissProgress();
                            Intent intent = new Intent(this, InviteActivity.class);
                            intent.putExtra("room_name", name.toLowerCase());
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        dismissProgress();

                    }
                } else showToast("请输入名字");
                break;
        }
    }
}
