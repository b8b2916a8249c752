/*
 * Models a chat contact whose connection status follows the account manager's current account, not
 * the account string passed to either constructor.
 */
package com.evtetia.lensfly.smack.message;

import com.evtetia.lensfly.smack.account.AccountItem;
import com.evtetia.lensfly.smack.account.AccountManager;
import com.evtetia.lensfly.smack.roster.AbstractContact;

public class ChatContact extends AbstractContact {

	/**
	 * Copies the account and user from the chat, so the contact keys off the same pair as the
	 * chat.
	 */
	public ChatContact(AbstractChat chat) {
		super(chat.getAccount(), chat.getUser());
	}

	public ChatContact(String account, String user) {
		super(account, user);
	}

	@Override
	public boolean isConnected() {
		AccountItem accountItem = AccountManager.getInstance().getAccount();
		// When the manager has no current account, the contact reports disconnected.
		if(accountItem == null){
			return false;
		}
		return accountItem.getConnectionState().isConnectd();
	}

}
