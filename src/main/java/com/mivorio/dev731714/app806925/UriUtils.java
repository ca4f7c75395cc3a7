package com.mivorio.dev731714.app806925;

import android.net.Uri;

/**
 * URL checks for the web screen: which links belong to the app, which the WebView loads itself,
 * and how a link reads in a message.
 */
public final class UriUtils {
    /** The scheme of the app's own links. */
    static final String APP_SCHEME = "mivorio";

    private UriUtils() {
    }

    public static boolean isAppLink(Uri uri) {
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** Web pages, local files and inline data stay in the WebView; other schemes go to apps. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme);
    }

    /** The link as a person reads it: the decoded address without its query. */
    public static String getDisplayUrl(Uri uri) {
        String part = uri.getSchemeSpecificPart();
        if (part == null) {
            return uri.toString();
        }
        if (uri.isHierarchical() && uri.getQuery() != null) {
            part = part.substring(0, part.indexOf('?'));
        }
        return uri.isHierarchical() ? uri.getScheme() + ":" + part : part;
    }

    /** Shortens a long address for a toast. */
    public static String formatUrl(String url) {
        final int max = 60;
        return url.length() <= max ? url : url.substring(0, max - 1) + "\u2026";
    }

    /** A tel: link with only the characters a dialer takes (digits, +, *, #, comma and ;). */
    public static Uri toTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        StringBuilder kept = new StringBuilder();
        for (char c : number.toCharArray()) {
            if (Character.isDigit(c) || "+*#,;".indexOf(c) >= 0) {
                kept.append(c);
            }
        }
        return Uri.parse("tel:" + kept);
    }
}
