/*
 * Checks a remote update manifest against the installed version name and, when they differ, walks
 * the user through a dialog, an optional download and an APK install. A separate entry point
 * fetches splash-screen entries and hands them to SplashDownloadUtil. checkVersion drives the
 * update chain: it parses the manifest into mdVersion, which showVersionDialog, showDownDialog and
 * the download callback all read, so those steps only work after a successful check. The progress
 * dialog and download URL are kept in fields so the cancel button and progress callback can reach
 * them. The APK is cached under one fixed file name, reused when its MD5 matches the manifest and
 * replaced otherwise.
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelronor.hybird.md.engine.entity.MDTestAppVersion;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.util.AppInfoUtil;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.SplashDownloadUtil;
import com.pelronor.s;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MDCheckVersion {
    private Context mContext;
    private MDTestAppVersion mdVersion;
    private ProgressDialog progressDialog;
    /**
     * Prefix that the two update-URL builders join with two path segments and a fixed manifest
     * suffix.
     */
    private final String update_url = "http://update.example:9087/app/file/mdCloud/User_Upload/";
    private final String last_url = "AppVersion/Android/update.json";
    /**
     * Manifest address fetched by checkVersion; the two- and three-argument constructors or setUrl
     * replace it.
     */
    private String url = "http://update.example:9087/update/LOADER_UPDATE/Android/update.json";
    private String loader_last_url = "LoaderVersion/Android/update.json";
    private String downloadUrl;
    /**
     * Also used as the base for relative splash image paths in checkSplash.
     */
    private String splashServer = "https://splash.example";
    private String splashApi = "/splash/getClientSplashList";
    /**
     * Name of the cached APK inside MDFileUtil.getApkBaseFile, so every download overwrites the
     * previous copy.
     */
    private String apkSaveName = "loader.apk";

    /**
     * Joins prefix + ver + "/" + pkgns + "/" + suffix; for ver "1.2" and pkgns "a.b" the path ends
     * in 1.2/a.b/AppVersion/Android/update.json. Inputs are neither encoded nor checked.
     */
    public String getRealseUpdateUrl(String ver, String pkgns) {
        return update_url + ver + "/" + pkgns + "/" + last_url;
    }


    public String getUrl() {
        return url;
    }

    /**
     * Same layout as getRealseUpdateUrl, but the two segments are the user and app ids read
     * through AppInfoUtil.getMdKey from mContext, followed by the loader suffix.
     */
    public String getLoaderUpdateUrl() {
        String userId= AppInfoUtil.getMdKey(mContext,"MDUserUUID");
        String appId=AppInfoUtil.getMdKey(mContext,"MDAppUUID");
        return update_url + userId + "/" + appId + "/" + loader_last_url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public MDCheckVersion(Context context) {
        mContext = context;
    }

    public MDCheckVersion(Context context, String updateUrl) {
        mContext = context;
        url = updateUrl;
    }
    public MDCheckVersion(Context context, String updateUrl, String apkSaveName) {
        mContext = context;
        url = updateUrl;
        this.apkSaveName = apkSaveName;
    }

    /**
     * Fetches url asynchronously and only reacts to a non-empty successful body. Failures and
     * progress are ignored, so the user sees nothing when the check cannot complete.
     */
    public void checkVersion() {
        HttpControl.getHttpControl().get(url, new IHttpCallback() {
            @Override
            public void callbackSuccess(Map<String, Object> head, String body) {
                if (!MDTextUtil.isEmpty(body)) {
                    mdVersion = MDJsonUtil.fromJson(body, MDTestAppVersion.class);
                    // Package lookup uses the application context, while the dialog is built on
                    // mContext itself, which therefore has to be able to host a dialog.
                    if (isNeedUpdate(mContext.getApplicationContext(), mdVersion)) {
                        showVersionDialog(mContext, mdVersion);
                    }
                }
            }


            @Override
            public void callProcess(long current, long total) {

            }

            @Override
            public void callbackFaild(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * A non-empty reqUrl replaces the default splash endpoint. The headers are passed straight
     * through to the request.
     */
    public void checkSplash(String reqUrl, Map<String, String> headers, Context context) {
        String url = splashServer + splashApi;
        if (!MDTextUtil.isEmpty(reqUrl)) {
            url = reqUrl;
        }
        HttpControl.getHttpControl().get(url, null, headers, null, new IHttpCallback() {

            @Override
            public void callProcess(long current, long total) {

            }

            @Override
            public void callbackSuccess(Map<String, Object> head, String body) {
                List<SplashEntity> splashEntities = new ArrayList<>();
                JSONObject json = MDJsonUtil.parseStrToJSONObj(body);
                if (json == null) {
                    return;
                }
                boolean success = json.getBoolean("success");
                String msg = json.getString("msg");
                if (!success) {
                    MDModlueUtil.log("获取动态启动图失败：" + "-----" + msg);
                    return;
                }
                JSONArray dataArray = json.getJSONArray("data");
                // An absent or empty data array means no splash is configured, so stored splash
                // data is cleared rather than left stale.
                if (dataArray == null || dataArray.size() <= 0) {
                    SplashDownloadUtil.clearSplash(context);
                    return;
                }
                for (int i = 0; i <= dataArray.size() - 1; i++) {
                    JSONObject obj = dataArray.getJSONObject(i);
                    SplashEntity entity = MDJsonUtil.fromJson(obj.toString(), SplashEntity.class);
                    // Relative image paths get splashServer prepended, so "/img/a.png" becomes the
                    // splash base followed by "/img/a.png". Absolute http(s) URLs and null paths
                    // are left unchanged.
                    if (entity.getImage_url() != null && !entity.getImage_url().startsWith("http://") && !entity.getImage_url().startsWith("https://")) {
                        entity.setImage_url(splashServer + entity.getImage_url());
                    }
                    splashEntities.add(entity);
                }
                // Entries are saved before the images download and saved again once the download
                // callback reports, whatever its result.
                SplashDownloadUtil.saveSplash(context, splashEntities);
                if (splashEntities != null && splashEntities.size() > 0) {
                    try {
                        SplashDownloadUtil.downloadSplashImg(mContext, splashEntities, new SplashDownloadUtil.DownloadResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                MDModlueUtil.log("启动图下载状态----" + success);
                                SplashDownloadUtil.saveSplash(context, splashEntities);
                            }
                        });
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void callbackFaild(int errorCode, String errorMsg) {
                MDModlueUtil.log("获取动态启动图失败：" + "----errorCode：" + "--【" + errorCode + "】-----errorMessage：【" + errorMsg + "】");
            }
        });
    }


    /**
     * 返回版本号
     */
    private int getVersionCode(Context context) {
        PackageInfo pi = getPackageInfo(context);
        if (pi != null) {
            return pi.versionCode;
        } else {
            return 0;
        }
    }

    /**
     * @param context   上下文
     * @param mdVersion 服务器返回的版本
     * @return 是否需要更新
     */
    private boolean isNeedUpdate(Context context, MDTestAppVersion mdVersion) {
        // Compares version names by string equality rather than numerically, so any difference,
        // including an older server version, triggers the dialog. When package info is missing the
        // local name is "", so any server version differs. mdVersion.version must be non-null.
        String localVerName=getVersionName(context);
         if(mdVersion.version.equals(localVerName)){return false;}else{return true;}

    }

    private boolean isLoader(Context context){
        String rmd5 = AppInfoUtil.getSignMD5(context);
        if(rmd5.equals("782428040ea0439acaf1fe39ae7cbdfe")){
            return true;
        }else{
            return false;
        }
    }

    private String getVersionName(Context context) {
        PackageInfo pi = getPackageInfo(context);
        if (pi != null) {
            return pi.versionName;
        } else {
            return "";
        }
    }


    /**
     * Without forceUpdate a cancel button is added; with it, the dialog below is also made
     * non-cancelable so the back key cannot dismiss it.
     */
    private void showVersionDialog(final Context context, final MDTestAppVersion mdVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("发现版本");
        builder.setMessage(mdVersion.msg);
        if (!mdVersion.forceUpdate) {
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
                // A cached APK whose MD5 matches is installed directly. Otherwise the progress
                // dialog is created before downApk starts, because the download callbacks dismiss
                // progressDialog.
                if (!TextUtils.isEmpty(mdVersion.downUrl)) {
                    if (!isNeedDownNewApk(mContext, mdVersion)) {
                        installApk(mContext, getApkDownFile(mContext));
                    } else {
                        showDownDialog(mContext);
                        downApk(mContext, mdVersion.downUrl);
                    }
                } else {
                    s.a("", 1, "版本更新,下载地址为空", 0);
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (mdVersion.forceUpdate) {
            dialog.setCancelable(false);
        }
        dialog.show();
    }

    /**
     * Returns false only when the cached file exists and its hex MD5 ends with mdVersion.md5. Any
     * other existing file is deleted so the download starts fresh. An empty manifest MD5 or a null
     * file hash counts as a mismatch.
     */
    private boolean isNeedDownNewApk(Context context, MDTestAppVersion mdVersion) {
        File file = getApkDownFile(context);
        if (file.exists()) {
            String fileMD5 = getFileMD5(file);
            // With endsWith, either the full 32-digit value or a trailing part of it matches. The
            // comparison is case-sensitive, and getFileMD5 produces lowercase.
            if (!TextUtils.isEmpty(fileMD5) && !TextUtils.isEmpty(mdVersion.md5) && fileMD5.endsWith(mdVersion.md5)) {
                // 下载的Apk已存在，直接安装
                return false;
            } else {
                // 下载的Apk不是最新的，重新下载
                file.delete();
                return true;
            }
        } else {
            // 不存在重新下载
            return true;
        }
    }

    /**
     * Stores downUrl so the cancel button can cancel the same task, then downloads into the cached
     * APK path.
     */
    private void downApk(final Context context, String downUrl) {
        final File saveFile = getApkDownFile(context);
        downloadUrl = downUrl;
        HttpControl.getHttpControl().download(downUrl, saveFile, new IHttpCallback() {
            @Override
            public void callbackSuccess(Map<String, Object> head, String body) {
                progressDialog.dismiss();
                // The file is re-checked only when the manifest gives an MD5. On a mismatch,
                // isNeedDownNewApk deletes the file and an error toast replaces the install.
                // Without an MD5 the file is installed as downloaded.
                if (!TextUtils.isEmpty(mdVersion.md5) && isNeedDownNewApk(context, mdVersion)) {
                    Toast.makeText(mContext.getApplicationContext(), "下载出错", Toast.LENGTH_LONG).show();
                    return;
                }
                installApk(context, saveFile);
            }

            @Override
            public void callbackFaild(int errorCode, String errorMsg) {
                progressDialog.dismiss();
                Toast.makeText(mContext.getApplicationContext(), "下载出错", Toast.LENGTH_LONG).show();
            }

            @Override
            public void callProcess(long current, long total) {
                if (progressDialog != null) {
                    // Long arithmetic, multiplying before dividing, gives a percentage; 512 of
                    // 2048 bytes yields 51200 / 2048 = 25.
                    int progress = (int) (current * 100 / total);
                    progressDialog.setProgress(progress);
                }
            }
        });
    }

    private File getApkDownFile(Context context) {
        return new File(MDFileUtil.getApkBaseFile(context), apkSaveName);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the installer.
     */
    private void installApk(Context context, File apk) {
        Intent intent = new Intent();
        //执行动作
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri =
                    FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apk);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    /**
     * The button labelled cancel sits in the positive slot and is offered only without
     * forceUpdate. It dismisses the dialog and cancels the HTTP task keyed by downloadUrl.
     */
    private void showDownDialog(Context context) {
        progressDialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        if (!mdVersion.forceUpdate) {
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (!TextUtils.isEmpty(downloadUrl)) {
                        HttpControl.getHttpControl().cannelTask(downloadUrl);
                    }
                }
            });
        }
        progressDialog.show();
    }

    /**
     * 返回packageinfo
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * 计算文件MD5值
     */
    private String getFileMD5(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(byteBuffer);
            BigInteger bi = new BigInteger(1, messageDigest.digest());
            return String.format("%032x", bi);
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
        return null;
    }
}
