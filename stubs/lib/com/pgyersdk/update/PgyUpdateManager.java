// Stand-in for the Pgyer update SDK's PgyUpdateManager. Its update service cannot be reached from
// here, so the check reports no update and a download fails.
package com.pgyersdk.update;

import android.net.Uri;

public class PgyUpdateManager {
    private static PgyUpdateManager sManager;
    private final DownloadFileListener mDownloadListener;

    private PgyUpdateManager(DownloadFileListener downloadListener) {
        mDownloadListener = downloadListener;
    }

    public static void downLoadApk(String url) {
        sManager.mDownloadListener.downloadFailed();
    }

    // Only a downloaded apk is installed, and no download succeeds here.
    public static void installApk(Uri uri) {
    }

    public static void unRegister() {
        sManager = null;
    }

    public static class Builder {
        private UpdateManagerListener mUpdateListener;
        private DownloadFileListener mDownloadListener;

        // forced, retry and history options only matter when an update is offered
        public Builder setForced(boolean forced) {
            return this;
        }

        public Builder setUserCanRetry(boolean userCanRetry) {
            return this;
        }

        public Builder setDeleteHistroyApk(boolean deleteHistroyApk) {
            return this;
        }

        public Builder setUpdateManagerListener(UpdateManagerListener listener) {
            mUpdateListener = listener;
            return this;
        }

        public Builder setDownloadFileListener(DownloadFileListener listener) {
            mDownloadListener = listener;
            return this;
        }

        /** Checks for an update: there is none. */
        public PgyUpdateManager register() {
            sManager = new PgyUpdateManager(mDownloadListener);
            mUpdateListener.onNoUpdateAvailable();
            return sManager;
        }
    }
}
