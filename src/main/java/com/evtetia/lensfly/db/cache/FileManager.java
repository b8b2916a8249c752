/*
 * Moves chat files between the device and a file server. uploadFile builds upload parameters for
 * audio (type 5), video (type 9) and images (type 6, compressed first) and hands them to postFile.
 * On success, postFile marks the message uploaded, stores the server address and sends the file
 * text. downloadFile fetches audio or video by URL and passes the bytes to saveDownloadedFile,
 * which writes them into FileCache on a background thread and reports completion on the UI thread.
 * Two concurrent sets stop the same transfer from starting twice; each entry is added when a
 * transfer starts and removed in its completion or failure paths.
 */
package com.evtetia.lensfly.db.cache;

import android.content.ContentValues;

import com.evtetia.lensfly.app.BuildInfo;
import com.evtetia.lensfly.app.MyApplication;
import com.evtetia.lensfly.db.ChatProvider;
import com.evtetia.lensfly.net.ApiHttpClient;
import com.evtetia.lensfly.smack.message.MessageItem;
import com.evtetia.lensfly.smack.message.MessageManager;
import com.evtetia.lensfly.utils.L;
import com.evtetia.lensfly.utils.LensImUtil;
import com.evtetia.lensfly.utils.StringUtils;
import com.evtetia.lensfly.utils.TDevice;
import com.evtetia.lensfly.utils.compress.ImageCompress;
import com.evtetia.lensfly.utils.compress.OnCompressListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.http.Header;

public class FileManager {

    /**
     * Created eagerly when the class loads; the static block below can register it because static
     * initializers run in textual order, so this field is already set.
     */
    static private final FileManager instance = new FileManager();
    /**
     * Keys are full download URLs; onFinish removes them after success or failure, which allows a
     * retry.
     */
    private Set<String> downloadingUrls = new ConcurrentSkipListSet<String>();//正在下载中的文件地址
    /**
     * Keys are the message text (the local file path, possibly with an @ suffix); removed on
     * upload success, upload failure, compression error or a missing file so the same message can
     * be uploaded again.
     */
    private Set<String> uploadingTexts = new ConcurrentSkipListSet<String>();

    static {
        // Runs once, at class initialization, so the singleton is registered with the application
        // exactly one time.
        MyApplication.getInstance().addManager(instance);
    }


    /**
     * 获得FileManager的实例
     *
     * @return FileManager的实例
     */
    public static FileManager getInstance() {
        return instance;
    }

    /**
     * 获取文件大小(异步)
     */
    private static void requestFileSize(final MessageItem msg) {
        // A HEAD request returns only headers, so the size is read from Content-Length without
        // downloading the body.
        L.log(FileManager.class, "Requesting file size");
        // 读取文件大小
        String url = "http://files.example:8686/" + msg.getText();
        AsyncHttpClient client = new AsyncHttpClient();
        client.head(url, new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The header name is compared case-sensitively and only the first match is used;
                // onChatChanged fires only when the header is found.
                for (Header header : headers) {
                    if (header.getName().equals("Content-Length")) {
                        long length = Long.parseLong(header.getValue());
                        msg.setFileSize(length);
                        L.log("文件大小:" + msg.getFileSize());
                        MessageManager.getInstance().onChatChanged(msg.getChat().getAccount(),
                                msg.getChat().getUser(), false);
                        break;
                    }
                }
            }

            // A failed size request is ignored and the message keeps whatever size it already had.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * datetime and name are used only to build the server address for images; thumbPath is
     * non-null only for images and is registered as the thumbnail on success.
     */
    private void postFile(final MessageItem msg, final RequestParams params, final String datetime, final String name, final String thumbPath
    ) {
        L.debug("异步发送文件" + msg.getPacketId());
        ApiHttpClient.postWithParams(LensImUtil.UPLOAD_URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                L.debug("文件发送失败", msg.getText());
                // Dropping the key lets a later uploadFile call for the same text start again.
                uploadingTexts.remove(msg.getText());
                // A failure is recorded whatever the progress, since the server may reject the
                // request after the whole body was sent.
                msg.setError(true);
                ContentValues values = new ContentValues();
                // 发送状态:失败
                values.put("read", 2);
                MyApplication.getInstance().getApplication().getContentResolver()
                        .update(ChatProvider.CHATS_URI, values, "pid=?", new String[]{msg.getPacketId()});
            }

            @Override
            public void onProgress(long curbyte, long totalbyte) {
                super.onProgress(curbyte, totalbyte);
                L.debug("进度", curbyte + "/" + totalbyte);
                // Multiplying before dividing keeps integer precision, e.g. 512 of 2048 bytes
                // gives 51200 / 2048 = 25.
                msg.setProgress((int) ((curbyte * 100) / totalbyte));

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                L.debug("返回值", responseBody.length + "");
                L.debug("多张发送成功：" + msg.getPacketId());
                // The message is marked uploaded and its key freed before the address is built, so
                // a failure to send the text below leaves the upload recorded as done.
                msg.setFileUploaded(true);
                uploadingTexts.remove(msg.getText());
                if (thumbPath != null) {
                    MessageManager.getInstance().addThumbnail(thumbPath, msg.getPacketId());
                }
                /**
                 * 状态入库更改状态
                 */
                MessageManager.getInstance().updateMessageStatus(msg.getPacketId(), 4);
                int type = msg.getMessageType();
                String path = msg.getText();
                String txt = "";
                // Images use the random name chosen in onCompressSuccess plus .png, the same
                // filename sent in the upload request.
                if (type == 6) {
                    txt = String.format(LensImUtil.FILE_ADDRESS_FORMAT, LensImUtil.getUserId(), datetime, name + ".png");
                } else if (type == 5) {
                    // Cuts the marker and anything after its first occurrence, e.g.
                    // dir/rec@12<$>SECRET</$> becomes dir/rec@12.
                    if (path.endsWith("<$>SECRET</$>")) {
                        path = path.substring(0, path.indexOf("<$>SECRET</$>"));
                    }
                    String shortName = path.substring(path.lastIndexOf("/") + 1);
                    // Inserts .mp3 before the @ suffix, e.g. rec@12 becomes rec.mp3@12, matching
                    // the rec.mp3 filename uploadFile sent; shortName must contain an @.
                    String voiceName = shortName.split("@")[0] + ".mp3@" + shortName.split("@")[1];
                    txt = String.format(LensImUtil.FILE_ADDRESS_FORMAT, LensImUtil.getUserId(), datetime, voiceName);
                } else if (type == 9) {
                    if (path.endsWith("<$>SECRET</$>")) {
                        path = path.substring(0, path.indexOf("<$>SECRET</$>"));
                    }
                    String shortName = path.substring(path.lastIndexOf("/") + 1);
                    // Video addresses use the last path segment unchanged, the same filename
                    // uploadFile sent.
                    txt = String.format(LensImUtil.FILE_ADDRESS_FORMAT, LensImUtil.getUserId(), datetime, shortName);

                }
                // For any type other than 5, 6 or 9, the address stays an empty string.
                msg.setFileAddress(txt);
                // The address is saved for the packet before the text is sent, so it is recorded
                // even if sending fails.
                MessageManager.getInstance().fileSuccess(msg.getPacketId(), txt);
                L.debug("图片消息为:" + txt);
                try {
                    // A send error marks the message failed. The upload itself stays marked done
                    // and cleared from the in-progress set.
                    MessageManager.getInstance().sendFileText(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.setError(true);
                    // Status 2 is the same value the compress-error and missing-file paths write.
                    MessageManager.getInstance().updateMessageStatus(msg.getPacketId(), 2);
                }
            }


        });

    }

    /**
     * 检查消息体的文件地址
     */
    public static void checkFileMessage(MessageItem msg, boolean isAutoLoadFile, int maleVideoAuto) {

        // Only texts that look like message file paths continue, so plain chat text returns
        // immediately.
        if ((!isMessageImagePath(msg.getText()))) {
            return;
        }
        L.log(FileManager.class, "Processing file message " + msg.getText());

        // check correct URL
        try {
            // The URL object is built only as a syntax check; a malformed result ends processing
            // without a size request.
            new URL("http://files.example:8686/" + msg.getText());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        // read file size
        if (msg.isIncomming() && isAutoLoadFile && maleVideoAuto == 9) {
            // The size is fetched only for incoming messages when auto-load is on and
            // maleVideoAuto equals 9.
            requestFileSize(msg);
        }
    }

    /**
     * 保存文件下载下来的文件到缓存中
     */
    private static void saveDownloadedFile(final byte[] data, final MessageItem msg, final ProgressListener listener) {
        // File writes run off the caller's thread; the HTTP success callback that calls this does
        // no disk I/O itself.
        MyApplication.getInstance().runInBackground(new Runnable() {

            @Override
            public void run() {

                if (msg.getMessageType() == 5) {
                    boolean saveMsg = false;
                    try {
                        // The audio cache key is the text before the first @, the same part
                        // downloadFile used for the URL.
                        String voiceFileName = msg.getText().split("@")[0];
                        L.log("缓存存储的路径:" + voiceFileName);
                        saveMsg = FileCache.getInstance().saveAudio(voiceFileName, data);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        // On a write error the method returns early, so the listener never
                        // receives onComplete.
                        return;
                    }
                    if (saveMsg) {
                        ContentValues values = new ContentValues();
                        // The read column is set to 4 only when the cache reports a successful
                        // save.
                        values.put("read", 4);
                        MyApplication.getInstance().getApplication().getContentResolver()
                                .update(ChatProvider.CHATS_URI, values, "pid=?", new String[]{msg.getPacketId()});
                    }
                } else if (msg.getMessageType() == 9) {
                    boolean saveMsg = false;
                    try {
                        // Video is cached under the full message text, which is also the download
                        // path.
                        saveMsg = FileCache.getInstance().saveVideo(msg.getText(), data);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (saveMsg) {
                        ContentValues values = new ContentValues();
                        values.put("read", 4);
                        MyApplication.getInstance().getApplication().getContentResolver()
                                .update(ChatProvider.CHATS_URI, values, "pid=?", new String[]{msg.getPacketId()});
                    }
                }

                // update in main thread
                MyApplication.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // onComplete receives the body length even when the save returned false or
                        // the type was neither 5 nor 9.
                        if (listener != null)
                            listener.onComplete(data.length);
                    }
                });

            }
        });
    }

    /**
     * 判断消息文本是否为消息文件路径
     *
     * @param text 消息文本
     * @return true表示是消息文件路径
     */
    private static boolean isMessageImagePath(String text) {
        // Lowercasing makes the prefix match case-insensitive, and both forms, with and without a
        // leading slash, are accepted.
        return (text.toLowerCase().startsWith("hnlensimage/message")
                || text.toLowerCase().startsWith("/hnlensimage/message"));
    }

    /**
     * 解析文件大小信息
     */
    public int parseFileSize(String textData) {
        // The size is the part after the last @, e.g. dir/rec@1024 gives 1024; text without @ is
        // parsed whole.
        String[] strs = textData.split("@");
        return Integer.parseInt(strs[strs.length - 1]);
    }

    /**
     * 上传文件
     */
    public void uploadFile(final MessageItem msg, final ProgressListener listener) {
        L.debug("要开始发送文件了：id是多少啊" + msg.getPacketId());
        String text = msg.getText();
        // A text already in the set is ignored until its upload finishes or fails.
        if (uploadingTexts.contains(text)) {
            return;
        }
        uploadingTexts.add(text);
        // The message timestamp is formatted and its dashes removed, giving an eight-digit
        // yyyyMMdd string used in the server address.
        final String datetime = StringUtils.formatDate("yyyy-MM-dd", new Date(msg.getTs())).replace("-", "");

        int type = msg.getMessageType();
        // Images are compressed asynchronously at gear 3, and the upload starts from the success
        // callback.
        if (type == 6) {
            ImageCompress.with(MyApplication.getInstance().getApplication())
                    .load(msg)
                    .setGear(3)
                    .setListener(new OnCompressListener() {

                        @Override
                        public void onCompressStart() {

                        }

                        @Override
                        public void onCompressSuccess(MessageItem msg) {
                            L.debug("压缩的图片完成:消息id" + msg.getPacketId());
                            RequestParams params = new RequestParams();
                            File file = null;
                            try {
                                // The compressed file at the thumbnail path is what gets uploaded,
                                // and that same path is passed on as thumbPath.
                                file = new File(msg.getTumbnailPath());
                                params.put("photoContent", file);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            // The first eight characters of the device unique id become the file
                            // name; postFile reuses it to build the address.
                            String fileName = TDevice.getUniqueId().substring(0, 8);
                            params.put("filename", fileName + ".png");
                            params.put("userid", LensImUtil.getUserId());
                            L.debug("压缩的图片路径:" + file.getPath() + "文件名:" + file.getName() + "文件大小:" + file.length());
                            postFile(msg, params, datetime, fileName, file.getPath());
                        }

                        @Override
                        public void onCompressFile(File file) {

                        }

                        @Override
                        public void onCompressError(Throwable e) {
                            // Compression failure does the same cleanup as an upload failure: free
                            // the key, mark the error, write status 2.
                            uploadingTexts.remove(msg.getText());
                            msg.setError(true);
                            MessageManager.getInstance().updateMessageStatus(msg.getPacketId(), 2);
                        }
                    }).launch();

        } else if (type == 5) {
            RequestParams params = new RequestParams();
            // Audio text has the form localPath@suffix, so strs[0] is the file on disk.
            String[] strs = text.split("@");
            int slashIndex = strs[0].lastIndexOf("/");
            // filename is added only when a slash appears after index 0.
            if (slashIndex > 0) {
                params.put("filename", strs[0].substring(slashIndex + 1) + ".mp3");
            }
            File file = new File(strs[0]);
            params.put("userid", LensImUtil.getUserId());
            try {
                params.put("photoContent", file);
                // The name argument matters only for images in postFile, so passing the packet id
                // here does not change the address.
                postFile(msg, params, datetime, msg.getPacketId(), null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A missing file frees the key and marks the message failed without any network
                // call.
                uploadingTexts.remove(text);
                msg.setError(true);
                MessageManager.getInstance().updateMessageStatus(msg.getPacketId(), 2);
            }
        } else if (type == 9) {
            RequestParams params = new RequestParams();
            // Video text is the local path itself, with no @ suffix to split off.
            int slashIndex = text.lastIndexOf("/");
            if (slashIndex > 0) {
                params.put("filename", text.substring(slashIndex + 1));
            }
            File file = new File(text);
            params.put("userid", LensImUtil.getUserId());
            try {
                params.put("photoContent", file);
                postFile(msg, params, datetime, msg.getPacketId(), null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                uploadingTexts.remove(text);
                msg.setError(true);
                MessageManager.getInstance().updateMessageStatus(msg.getPacketId(), 2);
            }
        }

    }

    /**
     * 下载文件(异步)
     */
    public void downloadFile(MessageItem msg, final ProgressListener listener) {
        final MessageItem message = msg;
        // create URL
        String downloadurl = "";
        // Audio drops the @ suffix from the URL; video uses the whole text; other types leave the
        // URL empty.
        if (message.getMessageType() == 5) {
            downloadurl = "http://files.example:8686/" + message.getText().split("@")[0];
            L.debug("音频下载路径", downloadurl);
        } else if (message.getMessageType() == 9) {
            downloadurl = "http://files.example:8686/" + message.getText();
        }


        // check file downloading
        if (downloadingUrls.contains(downloadurl)) {
            L.log(FileManager.class, "Downloading of file " + downloadurl + " already started");
            return;
        }
        L.log(FileManager.class, "Downloading file " + downloadurl);
        // Adding after the contains check means a second call for the same URL returns until
        // onFinish removes it.
        downloadingUrls.add(downloadurl);
        // download
        AsyncHttpClient client = new AsyncHttpClient();
        // Request logging is on only in developer mode, and responses time out after 60 seconds.
        client.setLoggingEnabled(BuildInfo.DEVELOPER_MODE);
        client.setResponseTimeout(60 * 1000);

        // A final copy is needed so the anonymous handler can remove the exact key that was added.
        final String ideleteurl = downloadurl;
        client.get(downloadurl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                L.log(FileManager.class, "on download onSuccess: " + statusCode);
                // Saving is handed to a background task, and the listener's onComplete is called
                // from there.
                saveDownloadedFile(responseBody, message, listener);


            }

            @Override
            public void onStart() {
                super.onStart();
                L.log(FileManager.class, "on download start");

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // Failures are only logged: the listener gets no callback, and cleanup happens in
                // onFinish.
                L.log(FileManager.class, "on download onFailure: " + statusCode);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, so the URL is always released.
                downloadingUrls.remove(ideleteurl);
            }

            @Override
            public void onProgress(long curbyte, long totalbyte) {
                // Progress is forwarded as-is; a null listener is allowed.
                if (listener != null)
                    listener.onProgress(curbyte, totalbyte);
            }

        });
    }

    /**
     * Download callbacks: onProgress forwards byte counts as they arrive, and onComplete reports
     * the downloaded length on the UI thread.
     */
    public interface ProgressListener {
        void onComplete(long bytes);

        void onProgress(long curbyte, long totalbyte);
    }
}
