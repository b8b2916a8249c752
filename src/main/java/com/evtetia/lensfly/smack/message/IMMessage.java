/*
 * Holds one chat message in memory, either created locally or rebuilt from a database row. The
 * public content constructor stamps the current time, a sender jid from the local user id and
 * delivery status 1. createFromCursor fills a blank instance column by column through the setters.
 * Send and receive callbacks are attached through setters and simply carried with the message for
 * later notification.
 */
package com.evtetia.lensfly.smack.message;

import android.database.Cursor;

import com.evtetia.lensfly.utils.LensImUtil;
import com.evtetia.lensfly.utils.StringUtils;

import java.util.Date;

public class IMMessage {
	private int deliveryStatus;
	private int direction;
	private String fromJid;
	private String date;
	private long ts;
	private String content;
	private int type;
	private String account;
	private String name;
	private boolean isListened;
	private String groupName;
	private AbstractChat chat;
	private String msgId;
	private String fileAddress;
	private String tumbnailPath;
	private int progress;
	private IMCallBack callBack;
	private IMReceiveCallBack receiveCallBack;

	/**
	 * Only createFromCursor calls this, and it fills every restored field through the setters
	 * afterwards.
	 */
	private IMMessage() {

	}

	/**
	 * Only the chat is set, so ts, deliveryStatus and the other ints stay 0 until the setters run.
	 */
	public IMMessage(AbstractChat chat) {
		this.chat = chat;
	}

	/**
	 * Leaves account, name, groupName and msgId null, so callers set these before the message is
	 * used elsewhere.
	 */
	public IMMessage(int direction, int type, String content) {
		this.direction = direction;
		this.type = type;
		this.content = content;
		// ts is read once so the date string and ts describe the same instant.
		this.ts = System.currentTimeMillis();
		this.date = StringUtils.formatDateTime(new Date(ts));
		// The sender jid is the local user id with a fixed domain suffix appended.
		this.fromJid = LensImUtil.getUserId() + "@chat.example";
		this.deliveryStatus = 1;
	}

	/**
	 * Reads only the row the cursor is positioned on and never moves it, so the caller must
	 * position the cursor first.
	 */
	public static IMMessage createFromCursor(Cursor cursor) {
		IMMessage message = new IMMessage();
		// The date column holds epoch milliseconds, used both for ts and for the display string.
		long ts = cursor.getLong(cursor
				.getColumnIndex("date"));
		// Rows are formatted with StringUtils.formatShortDateTime, while the constructor uses
		// StringUtils.formatDateTime.
		message.setDate(StringUtils.formatShortDateTime(new Date(ts)));
		message.setTs(ts);
		message
				.setMessage((cursor.getString(cursor
						.getColumnIndex("message"))));
		message
				.setDirection(cursor.getInt(cursor
						.getColumnIndex("from_me")));
		// The stored jid replaces the local sender jid that the content constructor would build.
		message.setJid(cursor.getString(cursor
				.getColumnIndex("jid")));
		String account = cursor.getString(cursor
				.getColumnIndex("friend_account"));
		message.setAccount(account);
		String group = cursor.getString(cursor
				.getColumnIndex("group_name"));
		// When StringUtils.isEmpty rejects the value, groupName stays null instead of taking it.
		if (!StringUtils.isEmpty(group)) {
			message.setGroupName(group);
		}
		String name = cursor.getString(cursor
				.getColumnIndex("friend_nick"));
		// With an empty friend_nick and friend_account "acct1", the name becomes "acct1".
		if (!StringUtils.isEmpty(name)) {
			message.setName(name);
		} else {
			message.setName(account);
		}
		int read_status = cursor.getInt(cursor
				.getColumnIndex("read"));
		// deliveryStatus keeps the raw read value, so it also carries the listened state checked
		// below.
		message.setDeliveryStatus(read_status);
		// read state 6 marks a listened voice message
		if (read_status == 6) {
			message.setListened(true);
		} else {
			message.setListened(false);
		}
		message.setType(cursor.getInt(cursor
				.getColumnIndex("msg_type")));
		String pid = cursor.getString(cursor
				.getColumnIndex("pid"));
		// A pid that StringUtils.isEmpty rejects leaves msgId null.
		if (!StringUtils.isEmpty(pid)) {
			message.setMsgId(pid);
		}
		// file_addr is copied as is. tumbnailPath and progress are not restored from the row, so
		// they stay null and 0.
		message.setFileAddress(cursor.getString(cursor
				.getColumnIndex("file_addr")));
		return message;
	}

	public String getAccount() {
		return account;
	}

	public IMCallBack getCallBack() {
		return callBack;
	}

	public AbstractChat getChat() {
		return chat;
	}

	public String getDate() {
		return this.date;
	}

	public int getDeliveryStatus() {
		return this.deliveryStatus;
	}

	public int getDirection() {
		return direction;
	}

	public String getFileAddress() {
		return fileAddress;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getJid() {
		return this.fromJid;
	}

	public String getMessage() {
		return this.content;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getName() {
		return name;
	}

	public int getProgress() {
		return progress;
	}

	public IMReceiveCallBack getReceiveCallBack() {
		return receiveCallBack;
	}

	/**
	 * Milliseconds since the epoch, from either System.currentTimeMillis or the date column.
	 */
	public long getTs() {
		return ts;
	}

	public String getTumbnailPath() {
		return tumbnailPath;
	}

	public int getType() {
		return type;
	}

	public boolean isListened() {
		return isListened;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setCallBack(IMCallBack callBack) {
		this.callBack = callBack;
	}

	public void setChat(AbstractChat chat) {
		this.chat = chat;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDeliveryStatus(int status) {
		this.deliveryStatus = status;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setFileAddress(String fileAddress) {
		this.fileAddress = fileAddress;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setJid(String from) {
		this.fromJid = from;
	}

	public void setListened(boolean isListened) {
		this.isListened = isListened;
	}

	public void setMessage(String content) {
		this.content = content;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Only stores the value; nothing here forwards it to the callbacks.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setReceiveCallBack(IMReceiveCallBack receiveCallBack) {
		this.receiveCallBack = receiveCallBack;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public void setTumbnailPath(String tumbnailPath) {
		this.tumbnailPath = tumbnailPath;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Held through setCallBack; its methods are called only by code that does the sending.
	 */
	public interface IMCallBack {
		public void onSuccess();

		public void onError(String error);

		public void onProgress(long progress);
	}

	/**
	 * Same methods as IMCallBack, but kept in a separate field so receiving and sending can be
	 * reported apart.
	 */
	public interface IMReceiveCallBack {
		public void onSuccess();

		public void onError(String error);

		public void onProgress(long progress);
	}
}
