package com.zalteza.unclogger.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utilities {

    /**
     * The date stored with a download.
     */
    public static String getDateString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * The favicon of the origin's host, or null for a malformed origin.
     */
    public static String getIconUrl(String origin) {
        try {
            return "https://plus.google.com/_/favicon?domain=" + new URL(origin).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Example: 1536 gives "1.5 KiB", or "1.5 kB" with si.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
