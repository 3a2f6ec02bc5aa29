/*
 * Builds the list of React packages for a ReactNativeHost: the core shell package, CodePush, the
 * splash screen and the app's five native libraries. The CodePush deployment key comes from the
 * app's string resources, and its debug flag comes from the host's developer-support setting.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.shell.MainPackageConfig;
import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

// react-native-code-push
import com.microsoft.codepush.react.CodePush;
// react-native-splash-screen
import org.devio.rn.splashscreen.SplashScreenReactPackage;
// the app's own libraries
import com.eo.react_native_eo_analytics.RNEoAnalyticsPackage;
import com.eo.react_native_eo_push_notifications.RNEOPushNotificationsPackage;
import com.eo.react_native_eo_social_login.RNSocialLoginPackage;
import com.eo.react_native_eo_utilities.RNEOUtilitiesPackage;
import com.eo.react_native_eo_webview.RNEOWebViewPackage;

/** The packages that React Native's autolinking gives the app. */
public class PackageList {
  private final ReactNativeHost reactNativeHost;
  /**
   * Handed to MainReactPackage each time the list is built.
   */
  private final MainPackageConfig mConfig;

  public PackageList(ReactNativeHost reactNativeHost, MainPackageConfig config) {
    this.reactNativeHost = reactNativeHost;
    mConfig = config;
  }

  public ArrayList<ReactPackage> getPackages() {
    // The application supplies the resources and the context that CodePush receives.
    Application application = reactNativeHost.getApplication();
    // A new list on every call. Arrays.asList is fixed-size, so it is copied into an ArrayList
    // that callers may extend.
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(mConfig),
      new CodePush(application.getResources().getString(com.garvomex.R.string.CodePushDeploymentKey), application.getApplicationContext(), reactNativeHost.getUseDeveloperSupport()),
      new SplashScreenReactPackage(),
      new RNEoAnalyticsPackage(),
      new RNEOPushNotificationsPackage(),
      new RNSocialLoginPackage(),
      new RNEOUtilitiesPackage(),
      new RNEOWebViewPackage()
    ));
  }
}
