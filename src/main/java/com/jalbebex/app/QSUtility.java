/*
 * Reads the app's distribution channel and manifest meta-data, checks the channel against four
 * fixed payment-terminal channel names, and builds a Uri for a file that other apps can open.
 * getAppMetaData handles "UMENG_CHANNEL" in its own way, reading Walle channel info from the APK
 * instead of the manifest. Every channel predicate that takes a Context goes through that path.
 * getPathUri picks FileProvider or a plain file Uri by API level.
 */
package com.jalbebex.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;

import java.io.File;

public class QSUtility {
    // 获取 MetaData 内的 value
    public static String getAppMetaData(Context context, String meta_name) {
        // Stays "" when the package lookup throws, so that case returns an empty string rather
        // than null.
        String meta_value = "";

        // The channel key skips manifest meta-data: Walle's channel info from the installed APK is
        // used instead, and when none is found the fixed fallback "Umeng-Channel" is returned,
        // which none of the channel predicates below matches.
        if ("UMENG_CHANNEL".equals(meta_name))
        {
            ChannelInfo channelInfo = WalleChannelReader.getChannelInfo(context.getApplicationContext());
            if (channelInfo != null) {
                return channelInfo.getChannel();
            }else {
                return "Umeng-Channel";
            }
        }

        try {
            // Bundle.getString returns null for a key that is absent from the meta-data bundle, so
            // callers of other keys can get null.
            meta_value = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(meta_name);
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return meta_value;
    }

    // Umeng-Channel
    public static boolean isFuYouChannel(Context context){
        // Exact, case-sensitive match: "fuyousf-Channel" is true, "FuYousf-Channel" or the
        // "Umeng-Channel" fallback is false.
        String channelStr = getAppMetaData(context,"UMENG_CHANNEL");
        if(channelStr.isEmpty()){
            return false;
        }else{
            return channelStr.equals("fuyousf-Channel");
        }
    }

    public static boolean isLakalaChannel(Context context){
        String channelStr = getAppMetaData(context,"UMENG_CHANNEL");
        if(channelStr.isEmpty()){
            return false;
        }else{
            return channelStr.equals("lakala-Channel");
        }
    }

    //Ibox
    public static boolean isIBoxChannel(Context context){
        String channelStr = getAppMetaData(context,"UMENG_CHANNEL");
        if(channelStr.isEmpty()){
            return false;
        }else{
            return channelStr.equals("iBox-Channel");
        }
    }

    //ShengPay
    public static boolean isShengPayChannel(Context context){
        String channelStr = getAppMetaData(context,"UMENG_CHANNEL");
        if(channelStr.isEmpty()){
            return false;
        }else{
            return channelStr.equals("shengPay-Channel");
        }
    }

    // Umeng-Channel
    public static boolean isPosPaymentChannel(String channelStr){
        // Same four names as the Context-based checks, tested on a string the caller already
        // holds, so no channel lookup is done; the argument must be non-null because isEmpty is
        // called on it.
        if(channelStr.isEmpty()){
            return false;
        }else{
            return channelStr.equals("fuyousf-Channel") || channelStr.equals("lakala-Channel") || channelStr.equals("iBox-Channel") || channelStr.equals("shengPay-Channel");
        }
    }

    public static Uri getPathUri(Context context, File file){
        // 安卓7.0以上需要做适配，适配使用FileProvider提供file文件
        Uri fileUri;

        if(Build.VERSION.SDK_INT >= 24){
            String packageName = context.getPackageName();
            fileUri = FileProvider.getUriForFile(context , packageName + ".fileProvider", file);
        }else {
            fileUri = Uri.fromFile(file);
        }

        return fileUri;
    }
}
