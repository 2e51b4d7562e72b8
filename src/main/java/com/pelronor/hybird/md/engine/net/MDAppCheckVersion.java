/*
 * Checks the installed app against a version record fetched from a server and walks the user
 * through updating it. checkVersion sends the request through cl.a, parses the body into
 * MDAppVersion, and shows a dialog when the server's version string differs from the installed
 * versionName. Confirming either installs an APK already saved under a fixed name whose MD5
 * matches the record, or downloads a fresh one through HttpControl with a progress dialog, checks
 * its MD5 again and opens the system installer. The parsed record, appId, download URL and
 * progress dialog live in fields so the later dialog and download callbacks can reach them.
 */
package com.pelronor.hybird.md.engine.net;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelronor.ck;
import com.pelronor.cl;
import com.pelronor.hybird.md.engine.entity.MDAppVersion;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Map;

public class MDAppCheckVersion {
    private Context mContext;
    private final String update_url = "https://update.example:9081/update/";

    private final String update_url_test = "http://203.0.113.10:3000/update/";
    private final String download_url = "https://update.example:9081/update/";
    private final String download_url_test = "http://203.0.113.11:3000/update/";

    /**
     * Path tails placed after the appId segment: the download address uses down_last_url and the
     * status check uses last_url, each followed by the version.
     */
    private final String down_last_url = "android?version=";
    private final String last_url = "status?type=0&version=";
    /**
     * Address passed with params to the request in checkVersion; empty unless a constructor or
     * setUrl supplies one.
     */
    private String url = "";
    private String appId = "";
    /**
     * The same file name under MDFileUtil.getApkBaseFile serves as cache check, download target
     * and install source, so a leftover file with this name is either reused or deleted.
     */
    private String apkSaveName = "realse.apk";

    /**
     * appId becomes everything after the first underscore of source and is kept in the field;
     * source "app_42" with version "1.2" gives the base, then "42/", then the status path and
     * "1.2". Without an underscore the previous appId, initially empty, is used.
     */
    public String getRealseUpdateUrl(String source, String version) {
        if(source.contains("_")){
            appId = source.substring(source.indexOf("_") + 1);
        }

        return update_url + appId + "/" + last_url + version;
    }

    /**
     * Same appId extraction as getRealseUpdateUrl but with the download base and path, so source
     * "app_42" and version "1.2" end in "42/android?version=1.2".
     */
    public String getRealDownloadUrl(String source, String version) {
        if(source.contains("_")){
            appId = source.substring(source.indexOf("_") + 1);
        }
        return download_url + appId + "/" + down_last_url + version;
    }

    /**
     * Request parameters sent along with url in checkVersion; null unless setParams was called.
     */
    private Map<String, String> params;

    public MDAppCheckVersion(Context context) {
        mContext = context;
    }

    public MDAppCheckVersion(Context context, String url) {
        mContext = context;
        this.url = url;
    }

    public MDAppCheckVersion( Context context, String url, String apkSaveName) {
        mContext = context;
        this.url = url;
        this.apkSaveName = apkSaveName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Does nothing, and never calls callback, when cl.a is null. Otherwise a non-empty body is
     * parsed and may open the update dialog before the body is passed on to callback, while the
     * int/String form is forwarded unchanged.
     */
    public void checkVersion(final ck callback) {
        if (cl.a != null) {
            cl.a.a(new ck() {
                @Override
                public void a(String body) {
                    if (!MDTextUtil.isEmpty(body)) {
                        // Kept in a field because showDownDialog and the download callbacks read
                        // mdVersion rather than a parameter.
                        mdVersion = MDJsonUtil.fromJson(body, MDAppVersion.class);
                        if (isNeedUpdate(mContext.getApplicationContext(), mdVersion)) {
                            showVersionDialog(mContext, mdVersion);
                        }
                    }
                    callback.a(body);
                }

                @Override
                public void a(int code, String msg) {
                    callback.a(code, msg);
                }
            }, true, this.url, params);
        }
    }


    private MDAppVersion mdVersion;

    /**
     * Any difference counts, not only a newer version: server "1.2" against installed "1.3" still
     * reports an update, and an installed name of "" from a failed package lookup differs from any
     * non-empty server version.
     */
    private boolean isNeedUpdate(Context context, MDAppVersion version) {
        final String versionCode = version.data.version;
        String currVersionCode = getVersionName(context);
        return !versionCode.equals(currVersionCode);
    }

    private String getVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return "";
    }

    /**
     * A cancel button is added only when isForce is false, and a forced dialog also ignores back
     * press and outside touches, so confirming is the only way out.
     */
    private void showVersionDialog(final Context context, final MDAppVersion mdVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("发现新版本");
        builder.setMessage(mdVersion.data.message);
        if (!mdVersion.data.isForce) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
        }
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // With no customUrl from the server, getRealDownloadUrl builds one from appId and
                // the new version and writes it back into the record; both branches then prefer
                // the cached APK when its MD5 still matches.
                if(TextUtils.isEmpty(mdVersion.data.customUrl))
            {
                mdVersion.data.customUrl = getRealDownloadUrl(appId,mdVersion.data.version);
                if (!isNeedDownNewApk(mContext, mdVersion)) {
                    installApk(mContext, getApkDownFile(mContext));
                } else {
                    // The progress dialog must exist before downApk starts, because the download
                    // callbacks dismiss and update progressDialog.
                    showDownDialog(mContext);
                    downApk(mContext, mdVersion.data.customUrl);
                }

            }
            else
            {
                if (!isNeedDownNewApk(mContext, mdVersion)) {
                    installApk(mContext, getApkDownFile(mContext));
                } else {
                    showDownDialog(mContext);
                    downApk(mContext, mdVersion.data.customUrl);
                }
            }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (mdVersion.data.isForce) {
            dialog.setCancelable(false);
        }
        dialog.show();
    }

    /**
     * 如果已经建立过新包下，并且与服务器文件的md5值相同，则不需要重新下载
     */
    private boolean isNeedDownNewApk(Context context, MDAppVersion mdVersion) {
        // Compares the file's hex MD5 with the record's md5 using endsWith, so a record hash that
        // is a suffix of the 32-character result also matches. An empty hash on either side or a
        // mismatch deletes the file and reports that a download is needed.
        File apkFile = getApkDownFile(context);
        if (apkFile.exists()) {
            String md5 = getFileMD5(apkFile);
            if (!TextUtils.isEmpty(md5) && !TextUtils.isEmpty(mdVersion.data.md5) && md5.endsWith(mdVersion.data.md5)) {
                return false;
            } else {
                apkFile.delete();
                return true;
            }
        } else {
            return true;
        }
    }

    private File getApkDownFile(Context context) {
        return new File(MDFileUtil.getApkBaseFile(context), apkSaveName);
    }


    /**
     * Kept so the cancel button in showDownDialog can cancel the running task by the same URL it
     * was started with.
     */
    private String downloadUrl;
    private ProgressDialog progressDialog;

    /**
     * Streams customUrl into the fixed APK file. On success the MD5 check runs again when the
     * record carries an md5, and a failure there deletes the file and shows an error toast instead
     * of installing. Without an md5 the file is installed unchecked.
     */
    private void downApk(final Context context, String customUrl) {
        downloadUrl = customUrl;
        final File saveFile = getApkDownFile(context);

        HttpControl.getHttpControl().download(customUrl, saveFile, new IHttpCallback() {

            @Override
            public void callbackSuccess(Map<String, Object> map, String msg) {
                progressDialog.dismiss();
                if (!TextUtils.isEmpty(mdVersion.data.md5) && isNeedDownNewApk(context, mdVersion)) {
                    Toast.makeText(mContext.getApplicationContext(), "下载出错", Toast.LENGTH_LONG).show();
                    return;
                }
                installApk(context, saveFile);
            }

            @Override
            public void callbackFaild(int code, String msg) {
                progressDialog.dismiss();
                Toast.makeText(mContext.getApplicationContext(), "下载出错", Toast.LENGTH_LONG).show();
            }

            @Override
            public void callProcess(long downloadBytes, long total) {
                if (progressDialog != null) {
                    // Multiplied in long before narrowing so large byte counts do not overflow;
                    // 3,000,000 of 12,000,000 bytes gives 25.
                    int progress = (int) (downloadBytes * 100L / total);
                    progressDialog.setProgress(progress);
                }
            }
        });
    }


    /**
     * From Android N on, the file is shared through FileProvider under the authority packageName +
     * ".fileProvider" with read permission granted, because plain file URIs may not be passed to
     * other apps there; older versions use Uri.fromFile.
     */
    private void installApk(final Context context, File saveFile) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", saveFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(saveFile), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }


    /**
     * Horizontal 0–100 bar that ignores back press and outside touches; for a non-forced update
     * its positive button, labelled cancel, dismisses it and cancels the download by downloadUrl.
     */
    private void showDownDialog(Context context) {
        progressDialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        if (!mdVersion.data.isForce) {
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    HttpControl.getHttpControl().cannelTask(downloadUrl);
                }
            });
        }
        progressDialog.show();
    }

    /**
     * Looks up this app's own package and returns null, after printing the stack trace, if the
     * name is not found.
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }


    /**
     * Memory-maps the whole file read-only and digests it. The digest is read as an unsigned
     * BigInteger and formatted with %032x, which keeps leading zeros and always gives 32 lowercase
     * hex characters. Any exception yields null, and the stream is closed in finally either way.
     */
    private String getFileMD5(File file) {
        String md5 = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5Instance = MessageDigest.getInstance("MD5");
            md5Instance.update(byteBuffer);
            BigInteger bigInt = new BigInteger(1, md5Instance.digest());
            md5 = String.format("%032x", bigInt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5;
    }
}
