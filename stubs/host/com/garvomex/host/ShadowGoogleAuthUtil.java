// Host stand-in (Robolectric shadow): Google Play services' token service behind
// GoogleAuthUtil.getToken. It answers for a com.google account that the device's AccountManager
// holds, with an access token made from that account and the scope; for any other account it
// throws GoogleAuthException, as Play services do.
package com.garvomex.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
  @Implementation
  protected static String getToken(Context context, Account account, String scope) throws GoogleAuthException {
    // The account only has to be held by AccountManager; unlike Play services, this never throws
    // UserRecoverableAuthException for missing consent.
    if (!Arrays.asList(AccountManager.get(context).getAccountsByType(account.type)).contains(account)) {
      throw new GoogleAuthException("Unknown account: " + account.name);
    }
    return accessToken(account.name + " " + scope);
  }

  /** A Google access token made from what it grants, so that each grant has its own. */
  static String accessToken(String grant) {
    return "ya29." + UUID.nameUUIDFromBytes(grant.getBytes(StandardCharsets.UTF_8));
  }
}
