// Stand-in for the Youzan web cache's CacheUrl: a cached resource's url, its kind (by file extension)
// and the md5 its file is named by.
package com.youzan.spiderman.cache;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CacheUrl {
    private final String mUrl;
    private final String mPath;

    public CacheUrl(String url) {
        mUrl = url;
        mPath = url.split("[?#]")[0].toLowerCase();
    }

    public boolean isImg() {
        return mPath.matches(".*\\.(png|jpe?g|gif|webp)");
    }

    public boolean isScript() {
        return mPath.endsWith(".js");
    }

    public String getMd5() {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(mUrl.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
