/*
 * Plugs PubSubItem into the shared extension provider by returning a new, empty item; the parser
 * argument is not read here.
 */
package com.evtetia.lensfly.smack.xmpp.pubsub;

import com.evtetia.lensfly.smack.xmpp.AbstractExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class PubSubItemProvider extends AbstractExtensionProvider<PubSubItem> {

	@Override
	protected PubSubItem createInstance(XmlPullParser parser) {
		return new PubSubItem();
	}
}
