package com.mivorio.dev731714.app806925;

import android.net.Uri;

/** Turns a link into the form another app is handed. */
public final class UriConverter {
    private UriConverter() {
    }

    /**
     * The link with its scheme in lower case, as intent filters match it. The kind names the
     * caller's link family; every family is converted the same way.
     */
    public static Uri convert(Uri uri, int kind) {
        return uri.normalizeScheme();
    }

    /** An intent: link opens what it points at; any other link is handed on as it is. */
    public static Uri toExternalUri(Uri uri) {
        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            try {
                Uri data = android.content.Intent.parseUri(uri.toString(), 0).getData();
                if (data != null) {
                    return data;
                }
            } catch (java.net.URISyntaxException e) {
                return uri;
            }
        }
        return uri.normalizeScheme();
    }
}
