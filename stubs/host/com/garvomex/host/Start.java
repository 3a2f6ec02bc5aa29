// The start command (README): starts MainApplication and MainActivity under Robolectric, the
// Android host here, then does the JavaScript side's part through JsBridge: creates the native
// modules and view managers from the app's own packages, initializes them and prints their names.
package com.garvomex.host;

import com.facebook.react.ReactApplication;
import com.garvomex.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;


@RunWith(HostRunner.class)
public class Start {
  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("MainActivity started");
    ReactApplication application = (ReactApplication) activity.getApplication();
    JsBridge bridge = new JsBridge(activity, application.getReactNativeHost().getReactInstanceManager().getPackages());
    System.out.println("Native modules: " + String.join(", ", bridge.moduleNames()));
    System.out.println("Views: " + String.join(", ", bridge.viewManagers.keySet()));
  }
}
