// Host stand-in (Robolectric shadow): the JavaScript engine (Hermes or JSC) is native and cannot
// start on the JVM, so the instance manager does not build its React context; JsBridge plays the
// JavaScript side instead.
package com.garvomex.host;

import com.facebook.react.ReactInstanceManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {
  @Implementation
  protected void createReactContextInBackground() {
    // Listeners get no onReactContextInitialized call from here.
    System.out.println("No JavaScript engine runs here: JsBridge plays the JavaScript side");
  }
}
