// Host stand-in (Robolectric shadow): SoLoader loads Android .so files, which cannot load on the
// JVM. Here initialising it and loading a library do nothing; the Java side of those libraries
// stands in where it is needed (see ShadowArguments).
package com.garvomex.host;

import android.content.Context;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {}

  @Implementation
  protected static boolean loadLibrary(String shortName) {
    // Always true; SoLoader answers false for an already loaded library.
    return true;
  }
}
