// Host stand-in (Robolectric shadow of AppAuth's DefaultConnectionBuilder): Google's OAuth token
// endpoint, https://oauth2.googleapis.com/token, which cannot be reached here. A request that
// carries an authorization code (grant_type=authorization_code) gets a bearer access token made
// from that code, once per code; any other request gets invalid_grant. Other addresses are
// unreachable.
package com.garvomex.host;

import android.net.Uri;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DefaultConnectionBuilder.class)
public class ShadowGoogleTokenEndpoint {
  static final String TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token";
  private static final Set<String> exchangedCodes = ConcurrentHashMap.newKeySet();

  @Implementation
  protected HttpURLConnection openConnection(Uri uri) throws IOException {
    // Only this exact address is served, whereas DefaultConnectionBuilder opens a real connection
    // to any https address.
    if (!TOKEN_ENDPOINT.equals(uri.toString())) {
      throw new IOException("Unreachable: " + uri);
    }
    return new HttpURLConnection(new URL(TOKEN_ENDPOINT)) {
      private final ByteArrayOutputStream body = new ByteArrayOutputStream();
      private String code;

      @Override public OutputStream getOutputStream() { return body; }

      @Override public int getResponseCode() {
        if (responseCode == -1) {
          Uri form = Uri.parse("?" + new String(body.toByteArray(), StandardCharsets.UTF_8));
          // A refresh_token grant also gets invalid_grant here; Google would issue a new access
          // token.
          code = "authorization_code".equals(form.getQueryParameter("grant_type")) ? form.getQueryParameter("code") : null;
          responseCode = code != null && exchangedCodes.add(code) ? HTTP_OK : HTTP_BAD_REQUEST;
        }
        return responseCode;
      }

      @Override public InputStream getInputStream() {
        // Scope is always profile here, whatever was requested.
        return json("{\"access_token\":\"" + ShadowGoogleAuthUtil.accessToken(code) + "\",\"token_type\":\"Bearer\",\"expires_in\":3599,\"scope\":\"profile\"}");
      }

      @Override public InputStream getErrorStream() { return json("{\"error\":\"invalid_grant\"}"); }

      private InputStream json(String text) { return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)); }

      @Override public void connect() {}

      @Override public void disconnect() {}

      @Override public boolean usingProxy() { return false; }
    };
  }
}
