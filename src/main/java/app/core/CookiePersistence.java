/*
 * Keeps the session id and CSRF token cookies across restarts by mirroring them into
 * SharedPreferences, one key per cookie attribute, named by the tag plus a suffix such as
 * sessionid_value. saveAllCookies and loadCookiesFromWebView write those keys, taking cookies from
 * the default java.net CookieManager store and from the WebView. restoreSessionCookies and
 * syncCookiesToWebView read the keys back into those two cookie systems. Restoring needs an
 * earlier save, and every method that calls CookieHandler.getDefault() needs it to be a
 * java.net.CookieManager.
 */
package app.core;

import android.content.SharedPreferences;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public abstract class CookiePersistence {

    /**
     * Absent keys yield null strings, zero max age and version, and false flags, which matches
     * what saveCookie leaves behind for null attributes.
     */
    private static HttpCookie readCookie(SharedPreferences sherePrefs, String tag) {
        HttpCookie cookie = new HttpCookie(tag, null);
        cookie.setComment(sherePrefs.getString(tag + "_comment", null));
        cookie.setCommentURL(sherePrefs.getString(tag + "_comment_url", null));
        cookie.setDomain(sherePrefs.getString(tag + "_domain", null));
        cookie.setPath(sherePrefs.getString(tag + "_path", null));
        cookie.setPortlist(sherePrefs.getString(tag + "_port_list", null));
        cookie.setValue(sherePrefs.getString(tag + "_value", null));
        cookie.setMaxAge(sherePrefs.getLong(tag + "_max_age", 0));
        cookie.setVersion(sherePrefs.getInt(tag + "_version", 0));
        cookie.setDiscard(sherePrefs.getBoolean(tag + "_discard", false));
        cookie.setSecure(sherePrefs.getBoolean(tag + "_secure", false));

        // HttpCookie.setHttpOnly exists only from API 24, so older devices keep the default flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            cookie.setHttpOnly(sherePrefs.getBoolean(tag + "_is_http_only", false));
        }

        return cookie;
    }

    private static String readCookieUri(SharedPreferences sherePrefs, String tag) {
        return sherePrefs.getString(tag + "_uri", null);
    }

    /**
     * A saved cookie is added only when the live store has no cookie of that name, so a current
     * session is never replaced by an older saved copy.
     */
    public static void restoreSessionCookies(SharedPreferences sherePrefs) {
        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();

        boolean hasSessionId = false, hasCsrf = false;
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        for (HttpCookie cookie: cookies) {
            if (cookie.getName().equals("sessionid")) {
                hasSessionId = true;
            }
            else if (cookie.getName().equals("csrftoken")) {
                hasCsrf = true;
            }
        }

        if (!hasSessionId)
        {
            // Each cookie has its own try, so a failure for one does not stop the other. With
            // nothing saved, the stored URI is null, the URI constructor throws, and that cookie
            // is skipped after its stack trace prints.
            try {
                HttpCookie cookie = readCookie(sherePrefs, "sessionid");
                cookieManager.getCookieStore().add(new URI(readCookieUri(sherePrefs, "sessionid")), cookie);
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }

        if (!hasCsrf) {
            try {
                HttpCookie cookie = readCookie(sherePrefs, "csrftoken");
                cookieManager.getCookieStore().add(new URI(readCookieUri(sherePrefs, "csrftoken")), cookie);
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Reads the saved copies, not the live store. HttpCookie.toString gives the header form, which
     * for a version 0 cookie is just name=value, so the stored domain, path and expiry are not
     * passed on.
     */
    public static void syncCookiesToWebView(SharedPreferences sherePrefs, android.webkit.CookieManager cookieManager) {
        cookieManager.setCookie("https://tracking.example", readCookie(sherePrefs, "sessionid").toString());
        cookieManager.setCookie("https://tracking.example", readCookie(sherePrefs, "csrftoken").toString());
        // The portal's pages (reports, help, modules) are on their own host.
        cookieManager.setCookie("https://portal.example", readCookie(sherePrefs, "sessionid").toString());
        cookieManager.setCookie("https://portal.example", readCookie(sherePrefs, "csrftoken").toString());
    }

    /**
     * apply() returns before the write reaches disk. A null string attribute removes its key, so
     * readCookie reads null again.
     */
    private static void saveCookie(SharedPreferences sherePrefs, URI uri, String tag, HttpCookie cookie) {
        SharedPreferences.Editor editor = sherePrefs.edit();

        editor.putString(tag + "_uri", uri.toString());
        editor.putString(tag + "_comment", cookie.getComment());
        editor.putString(tag + "_comment_url", cookie.getCommentURL());
        editor.putString(tag + "_domain", cookie.getDomain());
        editor.putString(tag + "_path", cookie.getPath());
        editor.putString(tag + "_port_list", cookie.getPortlist());
        editor.putString(tag + "_value", cookie.getValue());
        editor.putLong(tag + "_max_age", cookie.getMaxAge());
        editor.putInt(tag + "_version", cookie.getVersion());
        editor.putBoolean(tag + "_discard", cookie.getDiscard());
        editor.putBoolean(tag + "_secure", cookie.getSecure());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            editor.putBoolean(tag + "_is_http_only", cookie.isHttpOnly());
        }

        editor.apply();
    }

    /**
     * If one name appears under several URIs, each save overwrites the same keys, so the last one
     * scanned wins.
     */
    public static void saveAllCookies(SharedPreferences sherePrefs) {
        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();

        List<URI> cookieUris = cookieManager.getCookieStore().getURIs();
        for (URI uri: cookieUris) {
            List<HttpCookie> cookies = cookieManager.getCookieStore().get(uri);
            for (HttpCookie cookie: cookies) {
                if (cookie.getName().equals("sessionid") || cookie.getName().equals("csrftoken")) {
                    saveCookie(sherePrefs, uri, cookie.getName(), cookie);
                }
            }
        }
    }

    /**
     * Copies every cookie the WebView holds for that URL into both SharedPreferences and the
     * default store, not only the two names the other methods handle.
     */
    public static void loadCookiesFromWebView(SharedPreferences sherePrefs, android.webkit.CookieManager cookieManager) {
        // The WebView returns all cookies as a single "name=value; name=value" string, or null
        // when it holds none
        String cookieHeader = cookieManager.getCookie("https://tracking.example");
        if (cookieHeader == null)
            return;
        // For example, "sessionid=abc; csrftoken=x=y" splits into "sessionid=abc" and "
        // csrftoken=x=y", and strip then drops the leading space.
        String[] cookies = cookieHeader.split(";");
        for (String cookieString: cookies) {
            // Only the first "=" ends the name; the value may be empty or hold "=" itself
            String[] pair = cookieString.strip().split("=", 2);
            HttpCookie cookie = new HttpCookie(pair[0], pair[1]);
            // The header carries only names and values, so the domain, secure flag and path are
            // fixed here to match the URL read above.
            cookie.setDomain("tracking.example");
            cookie.setSecure(true);
            cookie.setPath("/");

            try {
                URI uri = new URI("https://tracking.example");
                saveCookie(sherePrefs, uri, pair[0], cookie);
                ((CookieManager) CookieHandler.getDefault()).getCookieStore().add(uri, cookie);
            }
            catch (URISyntaxException err) {
                err.printStackTrace();
            }
        }
    }
}
