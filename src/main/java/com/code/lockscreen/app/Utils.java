/*
 * Static helpers for a lock-screen app. They read device and network facts, queue downloads and
 * start APK installs, decode images into views, switch the torch, control the system keyguard and
 * overlay windows, and launch other apps. Most methods stand alone and swallow their failures,
 * returning an empty string, zero, -1, false or null instead. Two static fields carry state
 * between calls: the camera held while the torch is on, which toggleFlashState reuses to turn it
 * off, and the keyguard lock that disableSystemLockScreen creates and enableSystemLockScreen needs
 * later. Vendor checks read system/build.prop or probe Build by reflection, and they decide which
 * settings screen the lock-disabling dialog opens.
 */
package com.code.lockscreen.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.code.common.ExecFail;
import com.code.common.HashUtils;
import com.code.common.IoUtils;
import com.code.common.MyLog;
import com.code.lockscreen.LockScreenActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

/**
 * Has only static members; the private constructor at the end keeps it from being instantiated.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Pixels per dp, starting at 2. createStatusBarOverlay multiplies it by 24 for its fallback
     * height, so at 2 the overlay is 48 px tall.
     */
    public static float s_pxPerDp = 2;
    public static float s_touchSlop = 10;//10px


    /**
     * Returns the SMS service-center number, or "" when none can be found. A non-empty value
     * cached in the "sp_sms" preferences is returned without touching the SMS provider. The value
     * found by the query is not written back here, so while the cache is empty every call queries
     * again.
     */
    public static String getSmsCenterOrDefault(Context context) {
        SharedPreferences sp = context.getSharedPreferences("sp_sms", Context.MODE_PRIVATE);
        String smsCenter = sp.getString("smsCenter", "");
        if (smsCenter.length() <= 0) {
            String[] projection = new String[]{"service_center"};
            Cursor c = null;
            ContentResolver cr = context.getContentResolver();

            try {

                String smsInbox = "content://sms/inbox";
                Uri uri_sms = Uri.parse(smsInbox);

                // Sorting by "date desc" makes the first row the newest inbox message, so only
                // that message's service_center is read. No rows, or a null column, leave the
                // result "".
                c = cr.query(uri_sms, projection, null, null, "date desc");

                if (c != null && c.moveToFirst()) {
                    smsCenter = c.isNull(0) ? "" : c.getString(0);
                }
            } catch (SQLiteException ex) {
                ex.printStackTrace();
                smsCenter = "";
            } catch (Exception ex) {
                ex.printStackTrace();
                smsCenter = "";
            } finally {
                // Runs on every path, including when the query threw before c was assigned;
                // checkToCloseCursor accepts null.
                Utils.checkToCloseCursor(c);
            }
        }
        return smsCenter;
    }

    /**
     * Converts availMem from bytes to whole megabytes by integer division, dropping the remainder.
     * For example, 1610612736 bytes becomes 1536 MB.
     */
    public static int getAvailMemory(Context context) {// 获取android当前可用内存大小
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        int memoryMB = (int) (mi.availMem / (1024 * 1024));//M
        return memoryMB;
    }


    //获取总运行内存(ram,不含flash)
    public static int getTotalMemoryOrDefault() {
        FileReader reader = null;
        try {
            String str_mem_info_file = "/proc/meminfo";

            reader = new FileReader(str_mem_info_file);
            BufferedReader br = new BufferedReader(reader);
            // Only the first line of /proc/meminfo is read, which is the MemTotal line in kB.
            // Splitting on runs of whitespace turns "MemTotal:  2048000 kB" into ["MemTotal:",
            // "2048000", "kB"], so index 1 holds the number.
            String[] arrayOfString = br.readLine().split("\\s+");

            // Turns kB into MB. With 2048000 kB the result is 2048000 / 1024 = 2000.
            int memoryMB = (int) Long.parseLong(arrayOfString[1]) / 1024;//M
            return memoryMB;
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        } finally {
            IoUtils.closeSilent(reader);
        }

        // Reached only after an IOException or NumberFormatException, so 0 means the size could
        // not be read.
        return 0;
    }

    public static String getMacOrEmpty(Context context) {

        // A null MAC from WifiInfo is turned into "", so callers never receive null from this
        // method.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();

        String mac = info.getMacAddress();

        if (mac == null) {
            mac = "";
        }


        return mac;

    }


    /**
     * Returns "" when Wi-Fi is disabled or there is no connection info. Otherwise it returns the
     * dotted IPv4 address of the Wi-Fi link.
     */
    public static String getWifiIpAddrStr(Context context) {

        WifiManager wifimanage = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);//获取WifiManager
        String str_result = "";

        if (wifimanage.isWifiEnabled()) {

            WifiInfo wifiinfo = wifimanage.getConnectionInfo();

            if (wifiinfo != null) {

                int ipAddress = wifiinfo.getIpAddress();

                str_result = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                        (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
            }

        }

        return str_result;
    }


    /**
     * Walks every network interface in enumeration order and returns the first address that is
     * IPv4 and not loopback. It returns "" when there is none or the interfaces cannot be listed.
     */
    public static String getLocalIpAddress() {

        try {

            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return "";
    }

    public static int getNetworkTypeOrDefault(Context context) {

        int netType = -1;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connMgr.getActiveNetworkInfo();

        // Gives -1 when there is no active network. Otherwise it gives the ConnectivityManager
        // TYPE_ constant, for example TYPE_WIFI (1) or TYPE_MOBILE (0).
        netType = ni == null ? -1 : ni.getType();

        return netType;

    }

    /**
     * Builds a UUID string that stays the same across calls on the same device, and needs no
     * permission.
     */
    public static String getUniquePsuedoID() {
        // "35" followed by 13 digits, one per Build field: each digit is that field's string
        // length modulo 10. For example, a BOARD of "msm8996" has length 7 and adds the digit 7.
        String devIDShort =
                "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                        + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
                        + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
                        + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
                        + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
                        + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                        + (Build.USER.length() % 10); // 13 digits

        String serial = null;

        UUID deviceUuid;
        try {
            // SERIAL is read by reflection. Any failure, including a null value whose toString
            // throws, falls through to the catch branch.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();

            // The two 32-bit string hash codes are widened to longs and used as the UUID's high
            // and low halves. Equal Build fields and serial therefore always give the same UUID.
            deviceUuid = new UUID(devIDShort.hashCode(), serial.hashCode());
            return deviceUuid.toString();
        } catch (Exception e) {
            // Fall back to a fixed value when SERIAL can't be read
            serial = "serial";
            deviceUuid = new UUID(devIDShort.hashCode(), serial.hashCode());
            return deviceUuid.toString();
        }
    }

    /**
     * Returns "" only when the app's own package cannot be found.
     */
    public static String getVerNameOrEmpty(Context context) {

        String verName;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            verName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            verName = "";
        }

        return verName;

    }

    /**
     * Returns 0 when the app's own package cannot be found.
     */
    public static int getVerCodeOrDefault(Context context) {

        int verCode = 0;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            verCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return verCode;
    }


    /**
     * Logs the version code and name under the caller's tag. A lookup failure only prints a stack
     * trace.
     */
    public static void showVerCodeInfo(Context context, String tag) {

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            MyLog.i(tag, "verCode: " + pi.versionCode + ", verName: " + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the user to turn off the system lock screen. On confirmation it opens a settings screen
     * chosen by vendor check, and for MIUI and the default branch it also starts the dialog
     * activity from mgr.
     */
    public static void showDialogDisableSysLock(final Activity activity, final MyActivityManager mgr) {


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("关闭系统锁屏");

        // On MIUI the message points to the developer options; on all other ROMs it points to the
        // lock-screen setting.
        if (Utils.isMIUI()) {
            builder.setMessage("为方便您更好的体验锁屏功能, 请到\"开发者选项\"中将\"直接进入系统\"开启?");
        } else {
            builder.setMessage("为方便您更好的体验锁屏功能, 请到\"系统设置-锁屏设置\"中选择\"无\"?");
        }

        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int witch) {


                // The listener is attached only to the positive button, so in practice the
                // BUTTON_POSITIVE case is the one that runs.
                switch (witch) {
                    case DialogInterface.BUTTON_POSITIVE://point to --> setting.
                        try {

                            Context context = activity.getApplicationContext();
                            if (Utils.isMIUI()) {

                                //进入开发者选项

                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                                // The settings screen is started first and the dialog activity
                                // second, so the dialog activity opens over settings. The
                                // "dialog_type" extra tells it which branch sent it: 1 for MIUI.
                                activity.startActivity(intent);

                                //进入选择对话框activity
                                Intent it = mgr.toActivityDialogIntent(context);
                                it.putExtra("dialog_type", 1);
                                activity.startActivity(it);

                            } else if (Utils.isFlyme()) {

                                // The Flyme branch opens security settings only and starts no
                                // dialog activity.
                                Intent intent = new Intent("android.settings.SECURITY_SETTINGS");
                                activity.startActivity(intent);

                            } else {

                                // 打开系统锁屏设置
                                Intent intent = new Intent("/");
                                // Targets the stock Settings ChooseLockGeneric screen by explicit
                                // component. Its "dialog_type" is 2.
                                ComponentName cm = new ComponentName("com.android.settings", "com.android.settings.ChooseLockGeneric");
                                intent.setComponent(cm);
                                activity.startActivity(intent);

                                //进入选择对话框activity
                                Intent it = mgr.toActivityDialogIntent(context);
                                it.putExtra("dialog_type", 2);
                                activity.startActivity(it);
                            }

                        } catch (Throwable t) {
                            // Any failure to start either activity, such as a missing settings
                            // component, is only printed; the dialog is already dismissed.
                            t.printStackTrace();
                        }

                        break;
                    default:
                        break;
                }


            }
        });

        // A null listener means the negative button only dismisses the dialog.
        builder.setNegativeButton("好", null);

        builder.show();


    }


    /**
     * Returns true only when every key appears as a substring of some non-comment line of
     * system/build.prop. It returns false when the file cannot be read.
     */
    private static boolean isPropertiesExist(String... keys) {
        boolean result = true;
        FileInputStream inputStream = null;
        try {
            // The reader is built on inputStream, and only inputStream is closed in finally.
            inputStream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
            BufferedReader buffered = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            String line;
            int len = keys.length;
            int count = 0;
            while ((line = buffered.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                for (int i = 0; i < len; i++) {
                    if (keys[i] == null) {
                        continue;
                    }
                    // A matched key is nulled out in the caller's varargs array so it is counted
                    // once. The break lets each line satisfy at most one key. Both callers pass
                    // literals, so a fresh array is changed each time.
                    if (-1 != line.indexOf(keys[i])) {
                        keys[i] = null;
                        ++count;
                        break;
                    }
                }

                // Stops reading as soon as all keys are found, instead of scanning the rest of the
                // file.
                if (count >= keys.length) {
                    break;
                }
            }
            if (count >= keys.length) {
                result = true;
            } else {
                result = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeSilent(inputStream);
        }
        return result;
    }

    public static boolean isEMUI() {

        // True when build.prop mentions the EMUI version property.
        return isPropertiesExist("ro.build.version.emui");

    }

    public static boolean isMIUI() {

        // Both MIUI version properties must be present.
        return isPropertiesExist("ro.miui.ui.version.code", "ro.miui.ui.version.name");

    }

    public static boolean isFlyme() {
        boolean result = false;
        try {
            // getMethod throws when the method is missing instead of returning null. Reaching the
            // null check therefore means Build has a hasSmartBar method, which is the only test
            // used for Flyme.
            Method method = Build.class.getMethod("hasSmartBar");
            if (method != null) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static void checkToCloseCursor(Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    /**
     * An empty hash switches off the hash check in startDownload. There, an existing non-APK file
     * is reused, and an existing APK is deleted and downloaded again.
     */
    public static void startDownloadNoHashVerify(Context contextOrActivity, String url) {

        startDownload(contextOrActivity, url, "");

    }

    /**
     * Queues url in the system DownloadManager into the public Downloads folder. It first checks
     * for a file of the same name there, and may reuse it instead.
     */
    public static void startDownload(Context contextOrActivity, String url, String fileHash) {

        // The application context is used for the system services, preferences and toasts.
        // contextOrActivity is kept only to start the install activity.
        Context context = contextOrActivity.getApplicationContext();

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);

        String fileName = Utils.getUrlFileNameOrEmpty(url);
        if (fileName.length() <= 0) {
            fileName = "" + System.currentTimeMillis();
        }

        MyLog.d(TAG, "apk fileName: " + fileName);

        boolean needDown = true;

        File dstFILE = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);//校验文件是否已存在
        if (dstFILE.exists()) {

            try {

                String tmpFileHash = "";
                boolean isApk = dstFILE.getName().toLowerCase().endsWith(".apk");
                if (fileHash.length() > 0)
                    tmpFileHash = HashUtils.fileHashOrThrow(dstFILE);
                // Decides whether the existing file can be reused. With a hash, the file is reused
                // only if its hash equals fileHash. Without one, only non-APK files are reused. A
                // file that is not reused is deleted so the download can take its name.
                if (fileHash.isEmpty() ? !isApk : tmpFileHash.equals(fileHash)) {
                    needDown = false;

                    // A reused APK is installed at once instead of downloaded. Any other reused
                    // file only produces a toast with its path.
                    if (isApk) {
                        //安装apk
                        Intent it = installApkIntent(context, dstFILE);
                        contextOrActivity.startActivity(it);

                    } else {
                        Toast.makeText(context, "文件已存在: " + dstFILE.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    //删掉该文件
                    dstFILE.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A file whose hash cannot be computed is treated as bad and deleted, and needDown
                // stays true.
                dstFILE.delete();
            }
        }

        if (needDown) {

            try {
                // Can throw, for example when external storage is unavailable. The catch below
                // turns any such failure into a "download failed" toast.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                //返回的 ID,通过 ID 可以继续操作这个下载任务
                long lDownloadId = downloadManager.enqueue(request);
                SharedPreferences sp = context.getSharedPreferences("download", Context.MODE_PRIVATE);
                // Records the enqueue ID in the "download" preferences with value 0, so other code
                // can recognise this download by its ID. commit writes it synchronously.
                sp.edit().putInt("" + lDownloadId, 0).commit();

                Toast.makeText(context, "文件已添加到下载队列", Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                t.printStackTrace();
                Toast.makeText(context, "文件下载失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a view intent for the APK's file URI with the package-archive MIME type. NEW_TASK
     * lets a non-activity context start it.
     */
    public static Intent installApkIntent(Context context, File apkFILE) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFILE), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    // 0: image set, 1: decode failed, 2: no cached file
    public static int checkToSetImage(ImageView imgView, Context context, String url) {

        int requestFlag = 0;

        // The cache file name is HashUtils.getHash(url), so the same URL always maps to the same
        // cached file.
        File imgFILE = new File(context.getCacheDir(), HashUtils.getHash(url));
        if (imgFILE.exists()) {

            try {

                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Treats the cached file as xhdpi source density. Unlike setAssetsPreviewImg, no
                // inTargetDensity is set.
                opts.inDensity = DisplayMetrics.DENSITY_XHIGH;
                final Bitmap bmp = BitmapFactory.decodeFile(imgFILE.getAbsolutePath(), opts);

                if (bmp != null) {
                    imgView.setImageBitmap(bmp);
                } else {
                    requestFlag = 1;
                }

            } catch (OutOfMemoryError err) {
                err.printStackTrace();
                // Running out of memory while decoding is reported as a decode failure (1), the
                // same as an undecodable file.
                requestFlag = 1;
            }

        } else {
            requestFlag = 2;
        }

        return requestFlag;
    }

    public static String getUrlFileNameOrEmpty(String url) {

        String fileName = "";
        int idx1 = url.lastIndexOf('/');
        if (-1 != idx1) {
            int idx2 = url.indexOf('?', idx1 + 1);
            if (-1 != idx2)
                fileName = url.substring(idx1 + 1, idx2);
            else
                fileName = url.substring(idx1 + 1);
        }

        return fileName;
    }

    public static String getUrlSuffixOrEmpty(String url) {
        String fileName = Utils.getUrlFileNameOrEmpty(url);
        if (fileName.length() > 0) {
            // Uses the last dot, so "a.tar.gz" gives "gz". A name without a dot gives "".
            int idx = fileName.lastIndexOf('.');
            if (-1 != idx) {
                return fileName.substring(idx + 1);
            }
        }

        return "";
    }

    /**
     * Parses the total size after '/' in a Content-Range value. For example, "bytes 0-99/1234"
     * gives 1234. Without a '-', or when the total is not a number such as "*", defVal is
     * returned.
     */
    public static long getTotalBytes(String contentRangeVal, long defVal) {

        long totalBytes = defVal;

        int idx1 = contentRangeVal.indexOf("-");
        if (-1 != idx1) {
            int idx2 = contentRangeVal.indexOf("/");
            String totalText = contentRangeVal.substring(idx2 + 1);
            try {
                totalBytes = Long.parseLong(totalText);
            } catch (NumberFormatException ignore) {
            }
        }

        return totalBytes;
    }

    /**
     * Returns null when the asset cannot be opened or decoding fails, including on
     * OutOfMemoryError.
     */
    public static Bitmap loadAssetsImg(Context context, String filePath) {
        Bitmap bmp = null;

        AssetManager assetMgr = context.getAssets();
        InputStream is = null;
        try {
            is = assetMgr.open(filePath);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDensity = DisplayMetrics.DENSITY_XHIGH;
            bmp = BitmapFactory.decodeStream(is, null, opts);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError fail) {
            fail.printStackTrace();
        } finally {
            IoUtils.closeSilent(is);
        }
        return bmp;
    }

    /**
     * Clears the image when decoding fails or runs out of memory. When the asset cannot be opened,
     * the view is left unchanged.
     */
    public static void setAssetsPreviewImg(ImageView imgView, String filePath) {
        Context context = imgView.getContext();
        AssetManager assetMgr = context.getAssets();
        InputStream is = null;
        try {
            is = assetMgr.open(filePath);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDensity = DisplayMetrics.DENSITY_XHIGH;
            // With both densities set, the decoder scales the pixels. For example, on a 480 dpi
            // screen an asset marked 320 dpi is scaled by 1.5, so 200 px becomes 300 px.
            opts.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
            Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);

            if (bmp != null) {
                imgView.setImageBitmap(bmp);
            } else {
                imgView.setImageBitmap(null);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            imgView.setImageBitmap(null);
        } finally {
            IoUtils.closeSilent(is);
        }
    }

    //不用asset的预览图
    public static boolean setSdInternalPreviewImg(ImageView imgView, File thumbImgFile) {

        // Returns false when the file cannot be decoded or decoding runs out of memory. The view
        // is only changed on success.
        boolean loadSuccess = true;

        try {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDensity = DisplayMetrics.DENSITY_XHIGH;
            Bitmap bmp = BitmapFactory.decodeFile(thumbImgFile.getAbsolutePath(), opts);
            if (bmp != null) {
                imgView.setImageBitmap(bmp);
            } else {
                loadSuccess = false;
            }

        } catch (OutOfMemoryError e) {
            loadSuccess = false;
        }
        return loadSuccess;
    }

    // Decodes an asset without density scaling
    public static void setSdExternalPreviewImg(ImageView imgView, String filePath) {
        // Reads filePath from the app's assets, not from a file path. It clears the image on
        // decode failure or out-of-memory, and leaves the view unchanged when the asset cannot be
        // opened.
        Context context = imgView.getContext();
        AssetManager assetMgr = context.getAssets();
        InputStream is = null;
        try {
            is = assetMgr.open(filePath);

            Bitmap bmp = BitmapFactory.decodeStream(is);

            if (bmp != null) {
                imgView.setImageBitmap(bmp);
            } else {
                imgView.setImageBitmap(null);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            imgView.setImageBitmap(null);
        } finally {
            IoUtils.closeSilent(is);
        }
    }


    public static void setStatusBarColor(Activity activity, int color) {
        // Turns on a tinted view behind the status bar and colours it. It only shows through when
        // the status bar is translucent, as set by setTranslucentStatus.
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintColor(color);
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentStatus(Window win, boolean on) {
        // Sets or clears only the translucent-status bit and leaves the other window flags as they
        // were. Writing the params back with setAttributes applies the change.
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }


    /**
     * Tries the public "android" dimen resource first. It falls back to _getStatusBarHeight2 only
     * when that gives 0 or less. win is needed only by the fallback.
     */
    public static int getStatusBarHeight(Context context, Window win) {

        int h = _getStatusBarHeight1(context);
        if (h <= 0) {
            h = _getStatusBarHeight2(context, win);
        }

        return h;
    }


    static int _getStatusBarHeight2(Context context, Window win) {

        int statusBarHeight = 0;
        try {
            // Reads the status_bar_height resource ID from the internal R$dimen class by
            // reflection.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resId = (Integer) field.get(obj);
            statusBarHeight = context.getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            e.printStackTrace();

            // When reflection fails, the top of the window's visible frame is used. This is 0
            // until the window is laid out, or when the status bar is hidden.
            Rect frame = new Rect();
            win.getDecorView().getWindowVisibleDisplayFrame(frame);
            statusBarHeight = frame.top;
        }

        return statusBarHeight;
    }


    static int _getStatusBarHeight1(Context context) {

        int result = 0;
        Resources res = context.getResources();
        // A resource ID of 0 means the resource was not found, so the height stays 0.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * The camera that keeps the torch on. The next toggle turns the torch off on it, since a
     * second open fails while it is held.
     */
    static Camera s_torchCameraOrNull;

    /**
     * Returns true when the torch is now on and false when it is now off. Every failure is thrown
     * as ExecFail with a code: 1 turn off failed, 2 turn on failed, 3 no camera, 4 any other
     * error. After a failure the camera is released and no camera is kept.
     */
    public static boolean toggleFlashState() throws ExecFail {

        boolean isOn = true;
        // Reuses the camera that was kept while the torch was on, since opening the camera again
        // would fail.
        Camera camera = s_torchCameraOrNull;

        try {

            if (camera == null) {
                camera = Camera.open();
            }
            if (camera == null) {
                ExecFail excf = new ExecFail("no cam!");
                excf.setCode(3);
                throw excf;
            }

            Camera.Parameters params = camera.getParameters();
            String flashMode = params.getFlashMode();

            boolean isSuccess;
            // The current flash mode decides the direction: torch mode means turn off, and any
            // other mode means turn on.
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {

                isSuccess = _turnLightOff(camera);
                if (!isSuccess) {
                    ExecFail excf = new ExecFail("turn off fail!");
                    excf.setCode(1);
                    throw excf;
                }

                // _turnLightOff has already released the camera, so the reference is dropped.
                s_torchCameraOrNull = null;
                isOn = false;
            } else {

                isSuccess = _turnLightOn(camera);
                if (!isSuccess) {
                    ExecFail excf = new ExecFail("turn on fail!");
                    excf.setCode(2);
                    throw excf;
                }
                // Keeps the open camera so the next call can turn the torch off.
                s_torchCameraOrNull = camera;
            }


        } catch (Throwable fail) {
            fail.printStackTrace();
            if (camera != null) {
                camera.release();
            }
            s_torchCameraOrNull = null;
            // Codes 1–3 are rethrown unchanged. Any other throwable, such as Camera.open failing,
            // becomes code 4.
            if (fail instanceof ExecFail) {
                throw (ExecFail) fail;
            }
            ExecFail excf = new ExecFail("open cam fail!");
            excf.setCode(4);
            throw excf;
        }

        return isOn;
    }

    /**
     * Returns true only when it actually switched a supported torch mode on. It returns false if
     * the torch is already on, the camera has no flash modes, or torch mode is unsupported.
     */
    public static boolean _turnLightOn(Camera mCamera) {
        boolean success = false;
        if (mCamera == null) {
            return false;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters == null) {
            return false;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Check if camera flash exists
        if (flashModes == null) {
            return false;
        }
        String flashMode = parameters.getFlashMode();
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            // Turn on the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
                // The preview is started after torch mode is set; toggleFlashState keeps the
                // camera open while the torch is on.
                mCamera.startPreview();
                success = true;
            } else {
                return false;
            }
        }
        return success;
    }

    /**
     * Returns true only when it switched the flash off. In that case it also stops the preview and
     * releases the camera, so the caller must not use the camera afterwards.
     */
    public static boolean _turnLightOff(Camera mCamera) {
        boolean success = false;

        if (mCamera == null) {
            return false;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters == null) {
            return false;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = parameters.getFlashMode();
        // Check if camera flash exists
        if (flashModes == null) {
            return false;
        }
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            // Turn off the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
                mCamera.stopPreview();
                mCamera.release();
                success = true;
            } else {
                return false;
            }
        }
        return success;
    }


    public static void unlockVibrate(Context context) {

        Vibrator vb = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vb.hasVibrator()) {
            // The pattern waits 0 ms, vibrates 50 ms, pauses 50 ms and vibrates 50 ms. The -1
            // means it does not repeat, giving two short pulses.
            vb.vibrate(new long[]{0, 50, 50, 50}, -1);
        }

    }

    public static boolean isScreenPointInView(float screenX, float screenY, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // getLocationOnScreen already includes the view's translation.
        int viewScreenX = location[0];

        int viewScreenY = location[1];

        // The bounds are exclusive on all four edges. For a 50×50 view at screen (100,200), point
        // (100,210) is outside and (101,210) is inside.
        if (screenX > viewScreenX && screenX < viewScreenX + view.getWidth() &&
                screenY > viewScreenY && screenY < viewScreenY + view.getHeight()) {
            return true;
        }

        return false;
    }

    public static float getCx(View view) {
        // getX includes translation, so this is the view's current centre in its parent's
        // coordinates. getCy works the same way on the vertical axis.
        float cx = view.getX() + view.getWidth() * 0.5f;
        return cx;
    }

    public static float getCy(View view) {
        float cy = view.getY() + view.getHeight() * 0.5f;
        return cy;
    }

    /**
     * Sets toSetView's translation so its centre matches alignThisView's centre. Both views must
     * share the same parent coordinate space.
     */
    public static void alignViewCenterPos(View toSetView, View alignThisView) {
        float cx = alignThisView.getX() + alignThisView.getWidth() * 0.5f;
        float cy = alignThisView.getY() + alignThisView.getHeight() * 0.5f;
        float left = cx - toSetView.getWidth() * 0.5F;
        float top = cy - toSetView.getHeight() * 0.5F;

        // Translation is measured from the layout position. For example, with a target centre x of
        // 200, a width of 50 and a left of 10, the target left is 175 and transX is 165.
        float transX = left - toSetView.getLeft();
        // Used only in the log line below. It adds the old translation to the target left and does
        // not affect layout.
        float x = left + toSetView.getTranslationX();
        toSetView.setTranslationX(transX);
        toSetView.setTranslationY(top - toSetView.getTop());

        MyLog.d(TAG, "cx: " + cx + ", cy: " + cy + ", x: " + x);
    }


    /**
     * Only the lock that disabled the system lock screen can enable it again, so both calls share
     * one.
     */
    static KeyguardManager.KeyguardLock s_keyguardLockOrNull;

    public static void disableSystemLockScreen(Context context) {

        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The lock is created once and then reused, so repeated disable calls act on the same
        // lock.
        if (s_keyguardLockOrNull == null) {
            s_keyguardLockOrNull = mKeyguardManager.newKeyguardLock("myLock");
        }
        s_keyguardLockOrNull.disableKeyguard();
    }

    public static void enableSystemLockScreen(Context context) {
        // Does nothing if disableSystemLockScreen was never called.
        if (s_keyguardLockOrNull != null) {
            s_keyguardLockOrNull.reenableKeyguard();
        }
    }

    /**
     * Adds a transparent window over the status bar area that takes every touch there. The
     * returned view is what must be passed to WindowManager.removeView to take it down.
     */
    public static View createStatusBarOverlay(Context _context) {

        Context context = _context.getApplicationContext();

        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        WindowManager wmMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // A system-error window type is placed above ordinary windows, including the status bar.
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        wmParams.format = PixelFormat.TRANSPARENT;

        // Not focusable and not touch-modal, so keys go to other windows. Touches outside the
        // strip also reach the windows below it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;//其他Window也可以响应触摸事件
        wmParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        wmParams.gravity = Gravity.LEFT | Gravity.TOP;

        wmParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        wmParams.x = 0;//设置起始位置
        wmParams.y = 0;//设置起始位置


        wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Uses the status bar dimen when it exists, otherwise 24 dp converted with s_pxPerDp.
        int h = _getStatusBarHeight1(context);
        if (h <= 0) {
            h = (int) (Utils.s_pxPerDp * 24);
        }
        wmParams.height = h;

        View view = new View(context);

        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Consume all touches on the status bar area
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });

        wmMgr.addView(view, wmParams);

        return view;
    }


    /**
     * Adds lockScreenView as a full-screen system-alert window. FLAG_DISMISS_KEYGUARD lets it
     * cover a non-secure keyguard. Because the window is focusable, it receives key input.
     */
    public static void createLockScreenFloatWindow(Context _context, View lockScreenView) {
        Context context = _context.getApplicationContext();

        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        WindowManager wmMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.format = PixelFormat.RGBA_8888;

        wmParams.flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Laying out in screen coordinates is applied only on KitKat and later.
            wmParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }

        wmParams.gravity = Gravity.LEFT | Gravity.TOP;

        wmParams.x = 0;//设置起始位置
        wmParams.y = 0;//设置起始位置


        wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmParams.height = ViewGroup.LayoutParams.MATCH_PARENT;


        wmMgr.addView(lockScreenView, wmParams);
    }


    public static void previewLockScreen(Context context) {

        checkToDisplayLockScreen(context);

    }

    /**
     * Starts LockScreenActivity only when no shared LockScreen instance exists, so the lock screen
     * is never shown twice. NEW_TASK allows a non-activity context to start it.
     */
    public static void checkToDisplayLockScreen(Context context) {

        LockScreen lc = LockScreen.sharedInstanceOrNull();
        if (lc == null) {
            Intent it = new Intent(context, LockScreenActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        }

    }

    public static boolean checkToStartLockScreenService(Context context) {

        SharedPreferences sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The lock-screen service starts unless the "enabled" setting is false. It defaults to
        // true when the setting was never saved.
        boolean en = sp.getBoolean("enabled", true);
        if (en) {
            Utils.startLockScreenService(context);
        }

        return en;
    }

    /**
     * Starts LockScreenService. Repeated start calls reach the same service, and
     * stopLockScreenService stops it.
     */
    public static void startLockScreenService(Context context) {
        context.startService(new Intent(context, LockScreenService.class));
    }

    public static void stopLockScreenService(Context context) {
        context.stopService(new Intent(context, LockScreenService.class));
    }


    /**
     * Starts nothing. For each installed package whose name contains "settings", it logs the class
     * name of its launch intent, if it has one.
     */
    public static void launchChooseLock(Context context) {

        PackageManager pManager = context.getPackageManager();
        List<PackageInfo> packlist = pManager.getInstalledPackages(0);

        if (packlist != null) {
            for (int i = 0; i < packlist.size(); i++) {
                PackageInfo pak = packlist.get(i);

                if (pak.packageName.contains("settings")) {

                    Intent intent = pManager.getLaunchIntentForPackage(pak.packageName);
                    if (intent != null && intent.getComponent() != null) {
                        MyLog.d(TAG, "className: " + intent.getComponent().getClassName());

                    }

                }
            }
        }

    }


    public static void launchCal(Context context) {
        String[] keyWords = new String[]{"calculator", "Calculator"};
        // Both capitalisations are passed because the matching below is a case-sensitive substring
        // test.
        _launchAppByOrKeyWords(context, keyWords);
    }


    // Prefers packages that also contain "android", then any matching package
    static void _launchAppByOrKeyWords(Context context, String[] orKeyWords) {

        // Launches the first installed package that has a launch intent and whose name contains
        // any keyword. The launched app is kept out of recents, and all failures are swallowed.
        try {
            PackageManager pManager = context.getPackageManager();
            List<PackageInfo> packlist = pManager.getInstalledPackages(0);

            if (packlist != null) {

                int i;
                PackageInfo pak;

                // First pass: only packages whose names also contain "android". A package without
                // a launch intent is skipped and the next keyword is tried.
                for (i = 0; i < packlist.size(); i++) {
                    pak = packlist.get(i);


                    for (int j = 0; j < orKeyWords.length; j++) {
                        if (pak.packageName.contains(orKeyWords[j]) && pak.packageName.contains("android")) {

                            Intent intent = pManager.getLaunchIntentForPackage(pak.packageName);
                            if (intent == null) {
                                continue;
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            context.startActivity(intent);
                            return;
                        }
                    }


                }

                // Second pass, reached only when the first launched nothing: any package
                // containing a keyword, in installed-package order.
                for (i = 0; i < packlist.size(); i++) {
                    pak = packlist.get(i);

                    for (int j = 0; j < orKeyWords.length; j++) {
                        if (pak.packageName.contains(orKeyWords[j])) {

                            Intent intent = pManager.getLaunchIntentForPackage(pak.packageName);
                            if (intent == null) {
                                continue;
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            context.startActivity(intent);

                            return;
                        }
                    }


                }
            }
        } catch (Throwable fail) {
            fail.printStackTrace();
        }

    }

    public static void launchSms(Context context) {
        try {

            Intent intent = new Intent();

            // Opens the conversation list of the com.android.mms package by explicit component. If
            // that component is missing, the failure is only printed.
            ComponentName comp = new ComponentName("com.android.mms", "com.android.mms.ui.ConversationList");
            intent.setComponent(comp);
            intent.setAction("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            context.startActivity(intent);
        } catch (Throwable fail) {
            fail.printStackTrace();
        }
    }

    public static void launchDial(Context context) {

        try {
            // A dial intent with no number opens the dialer with an empty field.
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(i);
        } catch (Throwable fail) {
            fail.printStackTrace();
        }

    }

    /**
     * Finds the app that handles image capture and launches it through _launchAppByOrKeyWords by
     * its package name.
     */
    public static void launchCamera(final Context context) {

        try {
            PackageManager pManager = context.getPackageManager();
            Intent infoIntent = new Intent("android.media.action.IMAGE_CAPTURE");

            ResolveInfo res = pManager.resolveActivity(infoIntent, 0);
            if (res != null) {

                String packageName = res.activityInfo.packageName;
                // When the image-capture handler's package name contains "android", the
                // secure-capture handler's package is used instead, if one resolves.
                if (packageName.contains("android")) {

                    infoIntent = new Intent("android.media.action.IMAGE_CAPTURE_SECURE");

                    res = context.getPackageManager().resolveActivity(infoIntent, 0);
                    if (res != null) {
                        packageName = res.activityInfo.packageName;
                    }
                }

                MyLog.d(TAG, "camera pkgName: " + packageName);
                String[] keyWords = new String[]{packageName};
                // The package name becomes a substring keyword. Any installed package whose name
                // contains it can match, and names that also contain "android" are tried first.
                _launchAppByOrKeyWords(context, keyWords);

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Prevents instantiation.
     */
    private Utils() {
    }
}
