// Stand-in for the Youzan web cache's record lists (what ScriptCache, ImageCache and HtmlCache share):
// file md5 -> size, kept as "md5 size" lines in a file under the temp (on Android: cache) directory.
package com.youzan.spiderman.record;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

class RecordCache extends LinkedHashMap<String, Long> {
    private final File mFile;

    RecordCache(String name) {
        mFile = new File(System.getProperty("java.io.tmpdir"), "spiderman/" + name + ".record");
    }

    public synchronized void load() {
        clear();
        if (!mFile.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(mFile))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] kv = line.split(" ");
                put(kv[0], Long.valueOf(kv[1]));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void save() throws IOException {
        mFile.getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(mFile)) {
            for (Map.Entry<String, Long> e : entrySet()) {
                writer.println(e.getKey() + " " + e.getValue());
            }
        }
    }
}
