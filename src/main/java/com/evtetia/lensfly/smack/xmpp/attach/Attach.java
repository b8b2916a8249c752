/*
 * Models an XMPP packet extension, the attachinfo element in the jabber:client namespace, that
 * carries one optional text payload. The content is set through the setter and written as the
 * element's text when the extension is serialized.
 */
package com.evtetia.lensfly.smack.xmpp.attach;

import com.evtetia.lensfly.smack.xmpp.PacketExtension;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class Attach extends PacketExtension {

    public static final String NAME_SPACE = "jabber:client";
    public static final String ELEMENT_NAME = "attachinfo";

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getNamespace() {
        return NAME_SPACE;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public void serializeContent(XmlSerializer serializer) throws IOException {


        // A null content writes no text, so the element is serialized empty.
        if (this.content != null) {
            serializer.text(content);
        }

    }

}
