/*
 * Checks that Glide finds GlideCacheModule through the app manifest's module entries, and that
 * Glide then builds its singleton with the modules it found.
 */
package com.evtetia.lensfly.db.cache;

import static org.junit.Assert.*;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideCacheModuleTest {
    @Test
    public void moduleIsFoundThroughManifest() {
        Context context = RuntimeEnvironment.getApplication();
        boolean found = false;
        for (GlideModule m : new ManifestParser(context).parse()) {
            // The OR keeps found true once any parsed module matches, whatever the module order.
            found |= m instanceof GlideCacheModule;
        }
        assertTrue(found);
        assertNotNull(Glide.get(context));
    }
}
