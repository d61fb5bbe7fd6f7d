// Stand-in for the Youzan web cache's ImageCache: the record of cached image files.
package com.youzan.spiderman.record;

public class ImageCache extends RecordCache {
    private static ImageCache sInstance;

    private ImageCache() {
        super("image");
    }

    public static synchronized ImageCache getInstance() {
        if (sInstance == null) {
            sInstance = new ImageCache();
        }
        return sInstance;
    }
}
