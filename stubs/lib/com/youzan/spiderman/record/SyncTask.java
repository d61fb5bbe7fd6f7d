// Stand-in for the Youzan web cache's SyncTask: writes the cache records to disk.
package com.youzan.spiderman.record;

public class SyncTask implements Runnable {

    @Override
    public void run() {
        CacheManager.getInstance().flush();
    }
}
