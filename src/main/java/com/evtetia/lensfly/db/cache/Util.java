/*
 * Holds the US-ASCII charset for this package; it can't be instantiated.
 */
package com.evtetia.lensfly.db.cache;

import java.nio.charset.Charset;

final class Util {
    static final Charset US_ASCII = Charset.forName("US-ASCII");

    private Util() {
    }
}
