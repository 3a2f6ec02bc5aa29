// Host stand-in (Robolectric shadow): on a device, binding to a service fails when no installed
// package offers one for the intent (Google Play services' ones among them: the device's Google
// Play services here are only a package name). Robolectric's own binding always succeeds and never
// connects, which leaves SDKs that wait for the connection waiting forever.
package com.garvomex.host;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDeviceContext extends ShadowContextImpl {
  @RealObject private Context context;

  @Implementation
  @Override
  protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
    return context.getPackageManager().resolveService(service, 0) != null && super.bindService(service, connection, flags);
  }
}
