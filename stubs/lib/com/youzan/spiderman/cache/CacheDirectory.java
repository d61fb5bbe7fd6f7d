// Stand-in for the Youzan web cache's CacheDirectory: where cached html content is kept.
package com.youzan.spiderman.cache;

import java.io.File;

public class CacheDirectory {

    public static String getHtmlContentPath() {
        return new File(System.getProperty("java.io.tmpdir"), "spiderman/html_content").getPath();
    }
}
