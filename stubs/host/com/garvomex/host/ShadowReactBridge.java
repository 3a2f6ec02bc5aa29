// Host stand-in (Robolectric shadow): React Native's JNI library (reactnativejni) cannot load on
// the JVM, so the bridge stays uninitialised and React Native keeps to its Java paths (markers are
// queued rather than sent to native code).
package com.garvomex.host;

import com.facebook.react.bridge.ReactBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactBridge.class)
public class ShadowReactBridge {
  @Implementation
  protected static void staticInit() {}
}
