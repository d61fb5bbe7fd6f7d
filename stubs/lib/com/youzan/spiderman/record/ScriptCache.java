// Stand-in for the Youzan web cache's ScriptCache: the record of cached script files.
package com.youzan.spiderman.record;

public class ScriptCache extends RecordCache {
    private static ScriptCache sInstance;

    private ScriptCache() {
        super("script");
    }

    public static synchronized ScriptCache getInstance() {
        if (sInstance == null) {
            sInstance = new ScriptCache();
        }
        return sInstance;
    }
}
