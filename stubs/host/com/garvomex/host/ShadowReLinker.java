// Host stand-in (Robolectric shadow): ReLinker loads Android .so files (here Bugsnag's NDK and ANR
// libraries), which cannot load on the JVM; loading one does nothing.
package com.garvomex.host;

import android.content.Context;
import com.getkeepsafe.relinker.ReLinker;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReLinker.class)
public class ShadowReLinker {
  @Implementation
  protected static void loadLibrary(Context context, String library) {}
}
