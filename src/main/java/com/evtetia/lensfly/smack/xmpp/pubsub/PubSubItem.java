/*
 * Holds one pubsub entry's text fields and writes them as child tags of an "entity" element in the
 * jabber:client namespace. Setters fill the fields, and serializeContent emits title, content,
 * link and img in that fixed order. The date field is stored and returned but serializeContent
 * does not write it.
 */
package com.evtetia.lensfly.smack.xmpp.pubsub;

import com.evtetia.lensfly.smack.xmpp.PacketExtension;
import com.evtetia.lensfly.smack.xmpp.SerializerUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class PubSubItem extends PacketExtension {
	public static final String ELEMENT_NAME = "entity";
	public static final String NAME_SPACE = "jabber:client";
	static final String IMG_LINK = "img";
	static final String LINK = "link";
	static final String TITLE = "title";
	static final String COTNENT = "content";

	private String cotnent;
	private String img;
	private String link;
	private String title;
	private long date;

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	public String getCotnent() {
		return cotnent;
	}

	public long getDate() {
		return date;
	}

	public String getImg() {
		return img;
	}

	public String getLink() {
		return link;
	}

	@Override
	public String getNamespace() {
		return NAME_SPACE;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean isValid() {
		// Always reports valid, so no field is required; an item with every field null still
		// serializes, just with no child tags.
		return true;
	}

	@Override
	public void serializeContent(XmlSerializer serializer) throws IOException {
		// Each tag is written only when its field is non-null, so an unset field produces no empty
		// element.
		if (title != null) {
			SerializerUtils.addTextTag(serializer, TITLE, title);
		}
		if (cotnent != null) {
			SerializerUtils.addTextTag(serializer, COTNENT, cotnent);
		}
		if (link != null) {
			SerializerUtils.addTextTag(serializer, LINK, link);
		}
		if (img != null) {
			SerializerUtils.addTextTag(serializer, IMG_LINK, img);
		}

	}

	public void setCotnent(String cotnent) {
		this.cotnent = cotnent;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
