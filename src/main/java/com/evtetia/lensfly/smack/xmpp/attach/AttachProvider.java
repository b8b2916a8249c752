/*
 * Turns attachinfo elements into Attach objects. createInstance supplies an empty Attach, and
 * parseInner fills it. Each inner event goes first to the base parser, and only events it leaves
 * unclaimed are matched by name here.
 */
package com.evtetia.lensfly.smack.xmpp.attach;

import com.evtetia.lensfly.smack.xmpp.AbstractExtensionProvider;
import com.evtetia.lensfly.utils.L;

import org.xmlpull.v1.XmlPullParser;

public class AttachProvider extends AbstractExtensionProvider<Attach> {

    public AttachProvider() {
    }

    @Override
    protected Attach createInstance(XmlPullParser parser) {
        return new Attach();
    }

    @Override
    protected boolean parseInner(XmlPullParser parser, Attach attach) {
        if (super.parseInner(parser, attach)) {
            return true;
        }
        boolean handled = true;
        String name = parser.getName();
        L.debug("AttachProvider", "解析的名字:" + name);
        // Any other element name returns false, leaving that event unhandled.
        if (name.equals("attachinfo")) {
            attach.setContent(parser.getText());
        } else {
            handled = false;
        }

        return handled;
    }

}
