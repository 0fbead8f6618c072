package app.net;

import android.net.Uri;
import android.text.TextUtils;

/**
 * The setting that points the app at another backend: when the system property
 * {@code commuter.backend} holds a base URL (scheme://host:port), every request's scheme and
 * host are replaced by it, so the app talks to a server on this machine. Unset, URLs stay as written.
 */
public final class BackendRedirect {

    public static final String PROPERTY = "commuter.backend";

    private BackendRedirect() {
    }

    public static String rewrite(String url) {
        String base = System.getProperty(PROPERTY);
        if (TextUtils.isEmpty(base) || url == null) {
            return url;
        }
        Uri target = Uri.parse(base);
        Uri original = Uri.parse(url);
        return original.buildUpon().scheme(target.getScheme()).encodedAuthority(target.getEncodedAuthority())
                .build().toString();
    }
}
