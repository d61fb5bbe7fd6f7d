/*
 * Records cached images, scripts and HTML pages by hash with their file sizes, through three cache
 * singletons that it loads and saves. One single-thread executor runs loading, recording and
 * saving in the order they are submitted. A record queued before initialize is dropped, while one
 * queued after initialize waits until loading is done, and a save never overlaps a record. The
 * initialized flag gates recording and saving, dirty marks unsaved changes, and syncing blocks the
 * bulk put methods while a save runs.
 */
package com.youzan.spiderman.record;

import com.youzan.spiderman.task.TaskDispatcher;
import com.youzan.spiderman.cache.CacheDirectory;
import com.youzan.spiderman.cache.CacheUrl;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 缓存管理
 */
public class CacheManager {

    /**
     * Created lazily on the first getInstance call; later calls return the same object.
     */
    private static CacheManager instance = null;

    private boolean initialized = false;
    private boolean dirty = false;
    /**
     * Volatile because it is written on the executor thread and read by the put methods on other
     * threads.
     */
    private volatile boolean syncing = false;

    private ScriptCache scriptCache;
    private ImageCache imageCache;
    private HtmlCache htmlCache;

    private ExecutorService executor;

    /**
     * 获取CacheManager
     */
    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }

        return instance;
    }

    private CacheManager() {
        scriptCache = ScriptCache.getInstance();
        imageCache = ImageCache.getInstance();
        htmlCache = HtmlCache.getInstance();

        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * 初始化
     */
    public void initialize() {
        // Once loading has finished, further calls queue nothing.
        if (!initialized) {
            loadCaches();
        }
    }

    private void loadCaches() {
        // 在线程中加载，同时缓存任务暂时不可用
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A second initialize before the first load ended queued this again: load once.
                if (initialized) {
                    return;
                }
                imageCache.load();
                scriptCache.load();
                htmlCache.load();

                // 启用缓存任务
                initialized = true;

                // 开始同步任务
                scheduleSync();
            }
        });
    }

    /**
     * 保存缓存信息
     */
    public void flush() {
        saveCaches();
    }

    /**
     * 提交同步任务
     */
    public void scheduleSync() {
        if (initialized) {
            // Runs only after loading. It marks the state dirty so that the next flush queues a
            // save.
            TaskDispatcher.getInstance().submit(new SyncTask());

            dirty = true;
        }
    }

    /**
     * 缓存脚本或者图片
     */
    public void cacheFile(final CacheUrl cacheUrl, final File file) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!initialized || syncing) {
                    return;
                }

                // URLs that are neither an image nor a script are ignored.
                if (cacheUrl.isImg()) {
                    // 缓存图片
                    cacheImage(cacheUrl.getMd5(), file);
                } else if (cacheUrl.isScript()) {
                    // 缓存脚本
                    cacheScript(cacheUrl.getMd5(), file);
                }
            }
        });
    }

    /**
     * 缓存Html
     *
     * @param contentHash html文件内容hash
     */
    public void cacheHtml(final String contentHash) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!initialized || syncing) {
                    return;
                }

                // 缓存html
                File contentFile = new File(CacheDirectory.getHtmlContentPath());
                // The content hash is the key; the recorded size is that of the one shared HTML
                // content file at the cache directory path.
                cacheHtmlFile(contentHash, contentFile);
            }
        });
    }

    private void cacheScript(String fileNameMd5, File file) {
        // Set even when the hash is already recorded, so the next flush saves anyway. The stored
        // value is the file length in bytes, or 0 if the file is missing.
        dirty = true;

        // 下载完的脚本列表里有此脚本，则直接返回
        if (scriptCache.get(fileNameMd5) == null) {
            scriptCache.put(fileNameMd5, file.length());
        }
    }

    private void cacheImage(String fileNameMd5, File file) {
        dirty = true;

        // 下载完的图片列表里有此图片，则直接返回
        if (imageCache.get(fileNameMd5) == null) {
            imageCache.put(fileNameMd5, file.length());
        }
    }

    private void cacheHtmlFile(String htmlHash, File file) {
        dirty = true;

        // 下载完的html列表里有此html，则直接返回
        if (htmlCache.get(htmlHash) == null) {
            htmlCache.put(htmlHash, file.length());
        }
    }

    /**
     * Entries that arrive while syncing is true are dropped, not deferred.
     */
    synchronized void putScripts(LinkedHashMap<String, Long> s) {
        if (!syncing) {
            dirty = true;
            scriptCache.putAll(s);
        }
    }

    /**
     * 如果正处于同步时，则不能再存新的
     */
    synchronized void putImages(LinkedHashMap<String, Long> s) {
        if (!syncing) {
            dirty = true;
            imageCache.putAll(s);
        }
    }

    synchronized void putHtml(LinkedHashMap<String, Long> s) {
        if (!syncing) {
            dirty = true;
            htmlCache.putAll(s);
        }
    }

    private void saveCaches() {
        if (dirty) {
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    // Returns without saving if loading has not finished; dirty was already
                    // cleared by the caller.
                    if (!initialized) {
                        return;
                    }

                    // Blocks putScripts, putImages and putHtml during the save; one already
                    // running finishes first. The finally block resets it even if a save throws.
                    synchronized (CacheManager.this) {
                        syncing = true;
                    }

                    try {
                        imageCache.save();
                        scriptCache.save();
                        htmlCache.save();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        syncing = false;
                    }
                }
            });

            // Cleared as soon as the save is queued, not when it completes. Any later change sets
            // it again, so the next flush queues another save.
            dirty = false;
        }
    }
}
