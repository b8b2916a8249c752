/*
 * Uploads the file behind an image, voice or video chat message, then sends the receiver an
 * encrypted text that points at the uploaded file. sendFile first marks the message with status
 * 10, both in the chats table and on the object, and then branches on the message type. Type 6 is
 * compressed asynchronously before upload, while types 5 and 9 upload the local file at once.
 * uploadFile posts the form and, on success, sets status 4, builds the file reference and sends it
 * through MessageManager. Failures along the way set status 5.
 */
package com.evtetia.lensfly.utils;

import android.content.ContentValues;

import com.evtetia.lensfly.app.MyApplication;
import com.evtetia.lensfly.db.ChatProvider;
import com.evtetia.lensfly.net.ApiHttpClient;
import com.evtetia.lensfly.smack.account.AccountManager;
import com.evtetia.lensfly.smack.message.IMMessage;
import com.evtetia.lensfly.smack.message.MessageManager;
import com.evtetia.lensfly.smack.message.MessageTable;
import com.evtetia.lensfly.utils.compress.ImageCompress;
import com.evtetia.lensfly.utils.compress.OnCompressListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

import org.apache.http.Header;

public class Uploader {
	public static Uploader instance;
    private Uploader(){
    	
    }
    
    /**
     * Returns the stored instance when one is set, otherwise a new Uploader.
     */
    public static Uploader getInstance(){
    	return instance == null?new Uploader():instance;
    } 
	
	/**
	 * The path argument is read only by the voice and video branches. For any type other than 6, 5
	 * or 9, only the status update below happens.
	 */
	public void sendFile(final IMMessage message,String path,final String userId){
		final int type = message.getType();	 		
		//更新消息状态
		L.debug("要开始发送文件了：id是多少啊" + message.getMsgId());
		// Updates the chats row whose pid equals the message id, setting read to 10 before any
		// upload starts.
		ContentValues values = new ContentValues();
 		values.put("read", 10);
 		MyApplication.getInstance().getApplication().getContentResolver().update(ChatProvider.CHATS_URI, values, "pid=?", 
 				new String[]{message.getMsgId()});
 		
 		message.setDeliveryStatus(10);
 		
 		// Removing the dashes from a yyyy-MM-dd string leaves eight digits, which go into the file
 		// reference once the upload succeeds.
 		String date = StringUtils.formatDate("yyyy-MM-dd", new Date(message.getTs())).replace("-", "");//yyyyMMdd
		if(type == 6){    //如果是图片消息，则先进入压缩再上传流程
			/*压缩图片*/
			ImageCompress.with(MyApplication.getInstance().getApplication()).load(message).ignoreBy(3).setCompressListener(new OnCompressListener() {
				        @Override public void onStart() {
				        }

				        @Override public void onSuccess(IMMessage resultMessage) {
				        	L.debug("压缩的图片完成:消息id" + resultMessage.getMsgId());
				        	 RequestParams params = new RequestParams();
				        	 File file = null;
				        	 try {
				        		 // The result message's thumbnail path is used as the compressed
				        		 // file to upload.
				        		 file = new File(resultMessage.getTumbnailPath());
				        		 params.put("photoContent", file);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}  
				        	 String name ;
				        	 // These eight characters become the uploaded name (name + ".png") and
				        	 // reappear in the reference text. The compressed file's path is
				        	 // passed as newMsgId, so on success updateMessage receives it
				        	 // together with the message id.
				        	 name = TDevice.getUniqueId().substring(0, 8);
				        	 params.put("filename",name + ".png");
				        	 params.put("userid",userId);
				        	 L.debug("压缩的图片路径:" + file.getPath() + "文件名:" + file.getName() + "文件大小:" + file.length());
				        	 uploadFile(resultMessage,params,date,name,file.getPath());
				        }

				        @Override public void onCompressed(File file) {
				        }

				        @Override public void onError(Throwable e) {
				        	// A compression error marks the message failed (status 5) on the
				        	// object and in MessageTable.
				        	message.setDeliveryStatus(5);
				        	MessageTable.getInstance().changeMessageDeliveryStatus(message.getMsgId(), 5);
				        }
			}).launch();			
        }else if(type == 5){
        	RequestParams params = new RequestParams();         	
        	// Only the part before the first "@" is the local file. For example, "/a/rec@7" gives
        	// str[0] "/a/rec" and a filename of "rec.mp3". If there is no slash after the first
        	// character, k is not above 0 and no filename field is added.
        	String str[] = path.split("@");             		            
			
        	int k = str[0].lastIndexOf("/");
        	if (k > 0) {
				params.put("filename", str[0].substring(k + 1)+".mp3");
			}
        	File file = new File(str[0]);
        	params.put("userid",userId);
            try {
            	params.put("photoContent", file);
            	// The message id is passed as the name and newMsgId is null, so no updateMessage
            	// call follows on success.
            	uploadFile(message,params,date,message.getMsgId(),null);
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    			message.setDeliveryStatus(5);
    			MessageTable.getInstance().changeMessageDeliveryStatus(message.getMsgId(), 5);
    		}
		}else if(type == 9){       		     		
			RequestParams params = new RequestParams();         	
			int k = path.lastIndexOf("/");
			if (k > 0) {
				// Video files keep their own name with no extension added.
				params.put("filename", path.substring(k + 1));
			}
			File file = new File(path);
			params.put("userid",userId);
			try {
				params.put("photoContent", file);
				uploadFile(message,params,date,message.getMsgId(),null);
			} catch (FileNotFoundException e) {           			
				e.printStackTrace();
				message.setDeliveryStatus(5);
				MessageTable.getInstance().changeMessageDeliveryStatus(message.getMsgId(), 5);
			}         	        			
		}        	    		
		
	}
	
	private void uploadFile(final IMMessage message,RequestParams params,final String date,final String name,final String newMsgId){
		L.debug("异步发送文件" + message.getMsgId());
		 ApiHttpClient.postWithParams(LensImUtil.UPLOAD_URL, params, new AsyncHttpResponseHandler() {

			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			    	L.debug("返回值","" + responseBody.length);
			    	L.debug("多张发送成功：" + message.getMsgId());
			    	message.setDeliveryStatus(4);
			    	// Only the image branch passes a non-null newMsgId.
			    	if (newMsgId != null) {
						MessageTable.getInstance().updateMessage(newMsgId, message.getMsgId());
			    	}
			    	MessageTable.getInstance().changeMessageDeliveryStatus(message.getMsgId(), 4);
		        	
		        	String fileText = "";
		        	int type = message.getType();
		        	String body = message.getMessage();
		 			if(type == 6){		        				        			
		 				 // Image references are the generated name + ".png" followed by the PNG
		 				 // tag.
		 				 fileText = String.format(LensImUtil.FILE_ADDRESS_FORMAT,LensImUtil.getUserId(),date,name + ".png<$>PNG</$>");		            
		 			}else if(type == 5){  
		        			String fileName;
		        			// The SECRET marker is cut off before the name is taken and appended
		        			// again after the type tag.
		        			if (body.endsWith("<$>SECRET</$>")) {
		        				fileName = body.substring(0,body.indexOf("<$>SECRET</$>"));
							}else {
								fileName = body;
							}
		        			
		        			String shortName = fileName.substring(fileName.lastIndexOf("/") + 1);
		        			// This needs an "@" in the short name. For example,
		        			// "/x/rec@7<$>SECRET</$>" gives fileName "/x/rec@7", shortName "rec@7"
		        			// and voiceName "rec.mp3@7".
		        			String voiceName = shortName.split("@")[0]+".mp3@"+shortName.split("@")[1];
		        			fileText = String.format(LensImUtil.FILE_ADDRESS_FORMAT,LensImUtil.getUserId(),date,voiceName + "<$>MP3</$>");		                   		
		        			
		 			}else if(type == 9){ 
		 				String fileName;
	        			if (body.endsWith("<$>SECRET</$>")) {
	        				fileName = body.substring(0,body.indexOf("<$>SECRET</$>"));
						}else {
							fileName = body;
						}
	        			
	        			String shortName = fileName.substring(fileName.lastIndexOf("/") + 1);		        			
		                // Video references use the bare file name with the MOV tag.
		                fileText = String.format(LensImUtil.FILE_ADDRESS_FORMAT,LensImUtil.getUserId(),date,shortName + "<$>MOV</$>");	    
		 			}
		 			
		 			//如果消息内容是阅后即焚，则为其附加上标识
		 			if (body.endsWith("<$>SECRET</$>")) {
		 				fileText += "<$>SECRET</$>";
					}
		 			
		 			L.debug( "图片消息为:" + fileText);
		 			//发送最终信息
		 			try {
		 				// Encryption or send errors mark the message failed (status 5).
		 				MessageManager.getInstance().sendFileText(AccountManager.getInstance().getAccount().getAccount(), message.getJid(), CyptoUtils.encrypt(fileText), message.getMsgId());
		 				
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    		message.setDeliveryStatus(5);
			    		MessageTable.getInstance().changeMessageDeliveryStatus(message.getMsgId(), 5);
			    	}
		        	
			    }

			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			    	// A failure is marked (status 5) whatever the progress, since the server may
			    	// reject the request after every byte was sent.
			    	message.setDeliveryStatus(5);
			    	// On failure, the chats row gets read = 5 through the content resolver.
			    	ContentValues values = new ContentValues();
			 		values.put("read", 5);
			 		MyApplication.getInstance().getApplication().getContentResolver().update(ChatProvider.CHATS_URI, values, 
			 				"pid=?",new String[]{message.getMsgId()});
			    }

			    @Override
			    public void onProgress(long bytesWritten, long totalSize) {
			    	super.onProgress(bytesWritten, totalSize);
			    	L.debug("进度",bytesWritten + "/" + totalSize);
			    	// Multiplying by 100L before dividing keeps the arithmetic in long, so large
			    	// sizes cannot overflow. For example, 512 of 2048 bytes gives 100*512/2048 =
			    	// 25.
			    	message.setProgress((int) (100L * bytesWritten / totalSize));
			    }   
		    });		 		
	}

}
