/*
 * Downloads a test video ad into the app's cache directory on a background thread, reports whether
 * it is ready, and launches Yodo1VPActivity to play it. loadYodo1Video returns at once after a
 * finished download, and the isDownloading flag keeps a second thread from starting while one
 * runs. The download listener clears that flag on cancel or error so a later call can retry, and
 * sets the loaded flag on finish, which isReady reports. The callback field is only stored here.
 */
package com.drateno.advert.adapter.kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.drateno.nohttp.Headers;
import com.drateno.nohttp.RequestMethod;
import com.drateno.nohttp.download.DownloadRequest;
import com.drateno.nohttp.download.SimpleDownloadListener;
import com.drateno.nohttp.download.SyncDownloadExecutor;
import com.drateno.sdk.kit.YLog;

/**
 * Static state shared by every caller; the download thread writes these flags and the UI thread
 * reads them, so they are volatile.
 */
public class Yodo1VideoAds {
    private static final String TAG = "[Yodo1VideoAds] ";
    private static volatile boolean isDownloading = false;
    private static volatile boolean isVideoLoded = false;
    public static Yodo1VideoCallback yodo1VideoCallback;

    /**
     * Portrait orientation selects the portrait file; landscape and an undefined orientation both
     * fall through to the landscape file.
     */
    private static String getVideoUrl (Context context){
        StringBuffer sb = new StringBuffer("https://docs.sdk-vendor.example/");
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            sb.append("media/ad-test-resource/ad-video-portrait.mp4");
        } else {
            sb.append("media/ad-test-resource/ad-video-landscape.mp4");
        }
        String url = sb.toString();
        return url;
    }

    public static boolean isReady (){
        return isVideoLoded;
    }

    public static void loadYodo1Video(final Context context) {
        if(isVideoLoded){
            YLog.d("Yodo1VideoAd  本地已有缓存的广告，忽略本次下载");
            return;
        }
        // While a download is running, further calls do nothing until the listener clears the flag
        // on cancel or error.
        if(!isDownloading){
            isDownloading = true;
            new Thread(new Runnable() {
                public void run() {
                    // The file is written as local_video.mp4 in the cache directory, so each
                    // download targets the same path.
                    DownloadRequest request = new DownloadRequest(getVideoUrl(context),
                            RequestMethod.GET, context.getCacheDir().getAbsolutePath(),
                            "local_video.mp4", true, true);
                    syncDownloadExecutor(request);
                }
            }).start();
        }
    }

    public static void setYodo1VideoCallback(Yodo1VideoCallback callback) {
        yodo1VideoCallback = callback;
    }

    /**
     * This does not check isReady; the activity gets the current orientation constant under the
     * "orientation" extra.
     */
    public static void showVideoAds(Activity act) {
        Intent intent = new Intent(act , Yodo1VPActivity.class);
        intent.putExtra("orientation" , act.getResources().getConfiguration().orientation);
        act.startActivity(intent);
    }

    private static void syncDownloadExecutor(final DownloadRequest request) {
        try {
            // execute is called on the worker thread started in loadYodo1Video, with 0 as the what
            // value passed to each callback.
            SyncDownloadExecutor.INSTANCE.execute(0, request, new SimpleDownloadListener() {
                public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
                }

                public void onCancel(int what) {
                    super.onCancel(what);
                    // Clearing the flag here lets the next loadYodo1Video call start a fresh
                    // download.
                    isDownloading = false;
                }

                public void onProgress(int what, int progress, long fileCount, long speed) {
                }

                public void onFinish(int what, String filePath) {
                    YLog.d("Yodo1VideoAd  下载完成 ： " + filePath + "   完成时间 ： " + System.currentTimeMillis());
                    // Once set, every later loadYodo1Video call returns early and isReady returns
                    // true.
                    isVideoLoded = true;
                }

                public void onDownloadError(int what, Exception exception) {
                    super.onDownloadError(what, exception);
                    isDownloading = false;
                }
            });
        } catch (Exception e) {
            // An exception from execute is only logged, and isDownloading stays unchanged.
            YLog.d(TAG + e.getMessage());
        }

    }

}
