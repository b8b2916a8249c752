/**
 * Every test draws for real, and all share one sandbox, so one login of the app's account.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.evtetia.lensfly;

import org.robolectric.annotation.GraphicsMode;
