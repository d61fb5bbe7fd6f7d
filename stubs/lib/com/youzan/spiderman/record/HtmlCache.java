// Stand-in for the Youzan web cache's HtmlCache: the record of cached html files.
package com.youzan.spiderman.record;

public class HtmlCache extends RecordCache {
    private static HtmlCache sInstance;

    private HtmlCache() {
        super("html");
    }

    public static synchronized HtmlCache getInstance() {
        if (sInstance == null) {
            sInstance = new HtmlCache();
        }
        return sInstance;
    }
}
