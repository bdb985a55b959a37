/*
 * Downloads a video or APK from a URL on a worker thread and reports the result through a listener
 * on the handler's thread. mPathMap caches, per URL, either a finished file path or a state
 * marker, and download() checks it to start, skip or replay a fetch. APK downloads also show a
 * progress notification: initNotification builds it and notifyProgress updates it. After an APK
 * finishes, installAPK opens the package installer. The handler, notification builder and
 * notification manager are shared instance fields, so each new APK download replaces the builder
 * that later updates use.
 */
package com.fenvirix.appunion.sdk.video.fullscreenplaque;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.libCore.API.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * @关于:下载器 <br/>
 */
public class DownLoader {
    /**
     * Created lazily by getInstance with no locking.
     */
    private static DownLoader mDownLoader;
    /**
     * Markers stored in mPathMap in place of a path; any other stored value is treated as the path
     * of a finished file.
     */
    private static final String STATE_Download_Fail = "-1";
    private static final String STATE_Downloading = "1";
    /**
     * Type codes for download(); any value other than TYPE_Video takes the APK path.
     */
    static final int TYPE_Video = 0;
    static final int TYPE_Apk = 1;
    private String TAG = "DownLoader";

    public interface DownListener {
        void onDownloadSuccess(String file);

        void onDownloadFail(String msg);
    }

    /**
     * Listener from the most recent download() call; the download methods copy it to a local, so a
     * later call does not redirect an earlier download's callbacks.
     */
    private DownListener mDownListener;
    // url -> local file path, or a download state
    private HashMap<String, String> mPathMap;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that first
     * calls getInstance. Results, map writes, toasts and notification updates all run there.
     */
    private Handler mHandler;
    private NotificationManager mNotificationManager;

    /**
     * Shared by all APK downloads; initNotification replaces it, so overlapping downloads update
     * the most recent builder while each notifies under its own id.
     */
    private Notification.Builder mBuilder;

    /**
     * Per-process counters: videoTime numbers video files and apkTime is the notification id.
     * While a counter is still 0, its download folder is cleared first.
     */
    private int apkTime = 0, videoTime = 0;

    private DownLoader() {
        mHandler = new Handler();
        mPathMap = new HashMap<>();
    }

    public static DownLoader getInstance() {
        if (mDownLoader == null) {
            mDownLoader = new DownLoader();
        }
        return mDownLoader;
    }

    //--------------------通用方法------------------------------//

    /**
     * 下载
     */
    public void download(Context mContext, String mUrl, int type, DownListener listener) {
        // The field is replaced even when no download starts; only the cached-path branch below
        // calls this listener directly.
        this.mDownListener = listener;
        String cache = mPathMap.get(mUrl);
        // Only a missing or failed entry starts a fetch. For example, a second call for the same
        // URL while it is running sees "1": for an APK it only toasts, for a video it does
        // nothing, and the new listener gets no callback.
        if (cache == null || cache.equals(STATE_Download_Fail)) {
            // Marked before the thread starts, so repeat calls made during the download take the
            // in-progress branch.
            mPathMap.put(mUrl, STATE_Downloading);
            if (type == TYPE_Video)
                downloadVideo(mContext, mUrl);
            else
                downloadApk(mContext, mUrl);
        } else {
            if (cache.equals(STATE_Downloading)) {
                if (type == TYPE_Apk)
                    toastMessage(mContext, mContext.getResources().getString(R.string.vigame_downloading));
            } else {
                // Replays the stored path at once on the caller's thread; for an APK the installer
                // is opened again.
                mDownListener.onDownloadSuccess(cache);
                if (type == TYPE_Apk) {
                    installAPK(mContext, new File(cache));
                }
            }
        }
    }


    /**
     * 下载视频
     */
    private void downloadVideo(final Context context, final String downLoadUrl) {
        // Captured here so the worker reports to the listener given with this call.
        final DownListener listener = mDownListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                // Prefers the app-specific Movies folder and falls back to the download cache
                // directory when external files storage is unavailable.
                if (context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) != null) {
                    file = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath(), "full_screen");
                } else {
                    file = new File(Environment.getDownloadCacheDirectory().getAbsolutePath(), "full_screen");
                }
                //视频文件夹
                final int thisTime;
                // Locking on the instance keeps the counter check, folder clearing and increment
                // together, so only the first video download of the process clears earlier files.
                synchronized (DownLoader.this) {
                    if (file.exists() && videoTime == 0) {
                        deleteFile(file);
                    }
                    file.mkdirs();
                    // Each download gets a distinct number, giving names such as
                    // video<millis>_1.mp4 that stay distinct even within the same millisecond.
                    thisTime = ++videoTime;
                }
                final File file1 = new File(file.getAbsolutePath(), "video" + System.currentTimeMillis() + "_" + thisTime + ".mp4");
                try {
                    // 30-second connect timeout and 15-minute read timeout; the connection is
                    // opened when getResponseCode runs.
                    HttpURLConnection connection = (HttpURLConnection) new URL(downLoadUrl).openConnection();
                    connection.setConnectTimeout(30 * 1000);
                    connection.setReadTimeout(15 * 60 * 1000);
                    connection.setDoInput(true);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Charset", "utf-8");
                    connection.setAllowUserInteraction(true);
                    // The output file is created before the status check, so a non-200 reply still
                    // leaves an empty file.
                    FileOutputStream fos = new FileOutputStream(file1);
                    // Held in an effectively final local so the posted failure runnable can report
                    // it.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream mInputStream = connection.getInputStream();
                        BufferedInputStream mBufferedInputStream = new BufferedInputStream(mInputStream);
                        byte[] buf = new byte[8 * 1024];
                        int size;
                        while ((size = mBufferedInputStream.read(buf)) != -1) {
                            fos.write(buf, 0, size);
                        }
                        fos.flush();
                        mBufferedInputStream.close();
                        mInputStream.close();
                        fos.close();
                        Log.e(TAG, "download video path" + file1.getAbsolutePath());
                        // The listener is called before the path is cached, both on the handler
                        // thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadSuccess(file1.getAbsolutePath());
                                mPathMap.put(downLoadUrl, file1.getAbsolutePath());
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Storing the failure marker lets the next download() call for
                                // this URL retry.
                                mPathMap.put(downLoadUrl, STATE_Download_Fail);
                                listener.onDownloadFail("视频下载失败,ResponseCode=" + responseCode);
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mPathMap.put(downLoadUrl, STATE_Download_Fail);
                            listener.onDownloadFail("视频下载异常" + e.getMessage());

                        }
                    });
                }
            }
        }).start();
    }

    private void downloadApk(final Context context, final String apkUrl) {
        final DownListener listener = mDownListener;
        // URLs of five characters or fewer are rejected at once on the caller's thread, with no
        // worker started.
        if (apkUrl.length() > 5) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "apk");
                    // First APK download of the process clears earlier APK files; apkTime is read
                    // here without the lock used for videos.
                    if (file.exists() && apkTime == 0) {
                        deleteFile(file);

                    }
                    file.mkdirs();
                    final File file1 = new File(file.getAbsolutePath(), "app" + System.currentTimeMillis() + ".apk");
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
                        connection.setConnectTimeout(30 * 1000);
                        connection.setReadTimeout(15 * 60 * 1000);
                        connection.setDoInput(true);
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("Charset", "utf-8");
                        connection.setAllowUserInteraction(true);
                        FileOutputStream fos = new FileOutputStream(file1);
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream mInputStream = connection.getInputStream();
                            // -1 when the server sends no length, which the progress formula below
                            // treats as unknown.
                            long max = connection.getContentLength();
                            long progress = 0;
                            // Incremented only after an HTTP 200, so failed requests never get a
                            // notification id.
                            apkTime++;
                            final int thisTime = apkTime;
                            initNotification(context, thisTime);
                            BufferedInputStream mBufferedInputStream = new BufferedInputStream(mInputStream);
                            byte[] buf = new byte[8 * 1024];
                            int size;
                            while ((size = mBufferedInputStream.read(buf)) != -1) {
                                fos.write(buf, 0, size);
                                progress = progress + Math.abs(size);
                                // Example: max 2,000,000 and progress 500,000 give 25; with an
                                // unknown length the bar stays at 0.
                                int mProgress = max > 0 ? (int) (progress * 100 / max) : 0;
                                // Posts one update per buffer read (at most 8 KB each); with a
                                // known length the final chunk reaches 100 and triggers the
                                // completed notification.
                                notifyProgress(context, mProgress, thisTime, file1);
                            }
                            fos.flush();
                            mBufferedInputStream.close();
                            mInputStream.close();
                            fos.close();
                            // With no known length the loop never reached 100, so the completed
                            // state is sent explicitly.
                            if (max <= 0) {
                                notifyProgress(context, 100, thisTime, file1);
                            }
                            // On the handler: opens the installer, informs the listener, then
                            // caches the path.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    installAPK(context, file1);
                                    listener.onDownloadSuccess(file1.getAbsolutePath());
                                    mPathMap.put(apkUrl, file1.getAbsolutePath());
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mPathMap.put(apkUrl, STATE_Download_Fail);
                                    listener.onDownloadFail("ApK下载失败");

                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "download apk error=" + e.getMessage());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPathMap.put(apkUrl, STATE_Download_Fail);
                                listener.onDownloadFail("ApK下载失败");

                            }
                        });
                    }
                }
            }).start();
            // Posted after the worker starts; the toast appears on the handler's thread.
            toastMessage(context, context.getResources().getString(R.string.vigame_downloadstart));
        } else {
            mPathMap.put(apkUrl, STATE_Download_Fail);
            listener.onDownloadFail("下载地址错误");
        }
    }


    /**
     * Resets mNotificationManager and mBuilder for one download and posts a 0% notification under
     * id thisTime.
     */
    private void initNotification(Context context, int thisTime) {
        // On Android O and later a new channel is created per download, named and identified by
        // the current second; its sound is turned off.
        String id = System.currentTimeMillis() / 1000 + "";
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder = new Notification.Builder(context, id).setTicker("App下载");
        } else {
            mBuilder = new Notification.Builder(context).setPriority(Notification.PRIORITY_MAX);
        }
        mBuilder.setWhen(System.currentTimeMillis()).setContentTitle(context.getResources().getString(R.string.vigame_downloading_app)).setContentText(context.getResources().getString(R.string.vigame_download_prgress) + "0%")
                .setOngoing(true).setProgress(100, 0, false).setAutoCancel(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M the small icon is a bitmap of this app's launcher icon; older
            // versions use the bundled resource.
            Icon icon = Icon.createWithBitmap(getAppIconBitmap(context));
            mBuilder.setSmallIcon(icon);
        } else {
            mBuilder.setSmallIcon(R.drawable.app_icon);
        }
        // A null file is allowed here because notifyProgress reads the file only at 100%.
        notifyProgress(context, 0, thisTime, null);
    }

    private void notifyProgress(final Context context, final int progress, final int thisTime, final File file) {
        // Runs on the handler thread, so updates from the worker are applied in order on one
        // shared builder.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBuilder.setProgress(100, progress, false);
                mBuilder.setContentText(context.getResources().getString(R.string.vigame_download_prgress) + progress + "%");
                // At 100% the title and icon come from the downloaded archive. Setting sourceDir
                // and publicSourceDir lets PackageManager read the label and icon from that file.
                if (progress == 100) {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                    String mTitle = "";
                    if (info != null) {
                        ApplicationInfo appInfo = info.applicationInfo;
                        appInfo.sourceDir = file.getAbsolutePath();
                        appInfo.publicSourceDir = file.getAbsolutePath();
                        mTitle = pm.getApplicationLabel(appInfo).toString();
                        Drawable icon = appInfo.loadIcon(pm);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (icon != null) {
                                Icon appIcon = Icon.createWithBitmap(toBitmap(icon));
                                mBuilder.setSmallIcon(appIcon);
                            }
                        }
                    }
                    Intent intentFinish = new Intent(Intent.ACTION_VIEW);
                    intentFinish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // From Android N the APK is shared through a FileProvider content URI with
                    // read permission; the authority is the package name plus
                    // ".videofileProvider", which must be declared for getUriForFile to succeed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intentFinish.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        String authority = context.getPackageName() + ".videofileProvider";
                        Uri apkUri =
                                FileProvider.getUriForFile(context, authority, file);
                        intentFinish.setDataAndType(apkUri,
                                "application/vnd.android.package-archive");
                    } else {
                        intentFinish.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    }
                    PendingIntent pendingIntentFinish = PendingIntent.getActivity(context, 100,
                            intentFinish, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentTitle(mTitle + context.getResources().getString(R.string.vigame_download_finished));//下完安装
                    mBuilder.setContentIntent(pendingIntentFinish);
                }
                // The same id each time, so one notification per download is updated in place.
                mNotificationManager.notify(thisTime, mBuilder.build());
            }
        });
    }

    /**
     * Opens the system installer for the file; FLAG_ACTIVITY_NEW_TASK allows starting it from a
     * non-Activity context.
     */
    private void installAPK(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri =
                    FileProvider.getUriForFile(context, context.getPackageName() + ".videofileProvider", apkFile);
            intent.setDataAndType(apkUri,
                    "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    private void toastMessage(final Context context, final String msg) {
        // Posted to the handler so worker threads can request toasts.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Recurses into directories and deletes files and empty directories. A non-empty directory has
     * its contents removed but is itself kept. Exceptions are printed, not rethrown.
     */
    private void deleteFile(File file) {
        try {
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    File subfile[] = file.listFiles();
                    if (subfile == null || subfile.length == 0) {
                        file.delete();
                        return;
                    }
                    for (File f : subfile) {
                        deleteFile(f);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up this app's own ApplicationInfo to load its icon for the notification.
     */
    private Bitmap getAppIconBitmap(Context mContext) {
        PackageManager manager = null;
        ApplicationInfo info = null;
        try {
            manager = mContext.getPackageManager();
            info = manager.getApplicationInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        Drawable drawable = manager.getApplicationIcon(info);
        return toBitmap(drawable);
    }

    /**
     * Returns a BitmapDrawable's own bitmap; any other drawable is drawn onto a new ARGB_8888
     * bitmap at its intrinsic size.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

}
