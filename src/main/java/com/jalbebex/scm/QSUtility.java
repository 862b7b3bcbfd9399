/*
 * Reads distribution-channel and manifest meta-data values and builds file Uris that work across
 * Android versions. getAppMetaData is the shared lookup behind every channel check. Each
 * is...Channel method compares the channel against one fixed value, and isPosPaymentChannel tests
 * a given string against the same four values.
 */
package com.jalbebex.scm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;

import java.io.File;

public class QSUtility {

  public static String getAppMetaData(Context context, String name) {
    // The channel comes from WalleChannelReader instead of manifest meta-data. A null ChannelInfo,
    // meaning no channel was written into the APK, yields the default "Umeng-Channel".
    if ("UMENG_CHANNEL".equals(name)) {
      final ChannelInfo channelInfo = WalleChannelReader.getChannelInfo(context.getApplicationContext());
      if (channelInfo != null)
        return channelInfo.getChannel();
      else
        return "Umeng-Channel";
    }

    try {
      ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
          PackageManager.GET_META_DATA);
      // getString returns null when the key is absent from the meta-data bundle.
      return applicationInfo.metaData.getString(name);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      // An unknown package name gives "" instead of an exception.
      return "";
    }
  }

  // 判断是否是富友渠道
  public static boolean isFuYouChannel(Context context) {
    String channel = getAppMetaData(context, "UMENG_CHANNEL");
    // The match is exact and case-sensitive, so "FuyouSF-Channel" returns false.
    return !channel.isEmpty() && channel.equals("fuyousf-Channel");
  }

  // 判断是否是拉卡拉渠道
  public static boolean isLakalaChannel(Context context) {
    String channel = getAppMetaData(context, "UMENG_CHANNEL");
    return !channel.isEmpty() && channel.equals("lakala-Channel");
  }

  // 判断是否是一盒渠道
  public static boolean isIBoxChannel(Context context) {
    String channel = getAppMetaData(context, "UMENG_CHANNEL");
    return !channel.isEmpty() && channel.equals("iBox-Channel");
  }

  // 判断是否是盛付通渠道
  public static boolean isShengPayChannel(Context context) {
    String channel = getAppMetaData(context, "UMENG_CHANNEL");
    return !channel.isEmpty() && channel.equals("shengPay-Channel");
  }

  // 判断是否是POS收银渠道
  public static boolean isPosPaymentChannel(String channel) {
    // channel must be non-null; an empty string returns false.
    return !channel.isEmpty() &&
        (channel.equals("fuyousf-Channel") || channel.equals("lakala-Channel") || channel.equals("iBox-Channel") ||
            channel.equals("shengPay-Channel"));
  }

  /*
    Uri 转化工具，自动判断 Android7,0
        */
  public static Uri getPathUri(Context context, File file) {
    if (Build.VERSION.SDK_INT >= 24) {
      return FileProvider.getUriForFile(context,
          context.getPackageName() + ".fileProvider",
          file);
    } else {
      return Uri.fromFile(file);
    }
  }
}
