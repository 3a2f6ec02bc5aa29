// Host stand-in (Robolectric shadow): on a device every installed package has an install source,
// with no installer for a sideloaded one; Robolectric's package manager throws unless a test set
// one. An installed package without a set source answers as sideloaded here.
package com.garvomex.host;

import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowDevicePackageManager extends ShadowApplicationPackageManager {
  @Implementation(minSdk = 30)
  @Override
  protected Object getInstallSourceInfo(String packageName) throws NameNotFoundException {
    try {
      return super.getInstallSourceInfo(packageName);
    } catch (NameNotFoundException notSet) {
      getPackageInfo(packageName, 0);
      return new InstallSourceInfo(null, null, null, null);
    }
  }
}
