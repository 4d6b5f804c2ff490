package com.peldatia.android.bandsdk.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;

import com.peldatia.android.bandsdk.constant.BandConstants.ApiMode;
import com.peldatia.android.bandsdk.log.BandLogger;
import com.peldatia.android.bandsdk.log.BandLoggerFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Package manager를 이용한 정보 획득을 위한 유틸리티
 *
 */
public class BandPackageUtils {

    private static final BandLogger logger = BandLoggerFactory.getLogger(BandPackageUtils.class);

    /**
     * <p>
     * Band App에서 application key등록을 위한 해쉬값을 구한다. <br/>
     * Application key 등록시 필요한 값이다. 앱 서명의 SHA 해쉬를 Base64로 인코딩한 값이다.
     *
     * @throws android.content.pm.PackageManager.NameNotFoundException cause of package name error
     * @throws NoSuchAlgorithmException cause of getting hash from signature
     */
    public static String getApplicationKeyHash(Activity context) throws PackageManager.NameNotFoundException,
            NoSuchAlgorithmException {
        String packageName = context.getPackageName();
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        // Only the first signature is hashed, so an app signed with several certificates is keyed
        // by whichever one the package manager lists first.
        if (info.signatures != null && info.signatures.length > 0) {
            Signature signature = info.signatures[0];
            // "SHA" names SHA-1 in the standard providers, so the digest is 20 bytes and its
            // Base64 form is 28 characters including padding.
            MessageDigest md = MessageDigest.getInstance("SHA");

            md.update(signature.toByteArray());

            // Base64.DEFAULT appends a trailing newline, so callers comparing against a registered
            // key may need to trim it.
            return Base64.encodeToString(md.digest(), Base64.DEFAULT);
        } else {
            // A missing or empty signature array is reported as an unchecked exception rather than
            // through the declared checked ones.
            throw new IllegalStateException("info.signatures is null or empty : " + info.signatures);
        }
    }

    /**
     * 유니크한 BAND App의 패키지 명을 얻어낸다.
     *
     * @param apiMode Band App API Mode
     * @return band package name
     */
    public static String getBandPackageName(final ApiMode apiMode) {
        String packageName = "com.nhn.android.band";
        // Every mode other than DEV maps to the release package, so new modes fall through to it
        // by default.
        switch (apiMode) {
            case DEV:
                packageName = "com.nhn.android.band.test";
                break;
            default:
                packageName = "com.nhn.android.band";
                break;
        }
        return packageName;
    }

    /**
     * BAND App의 versionCode를 얻어낸다.<br/>
     * 설치되어 있지 않은 경우 0을 리턴한다.
     *
     * @param context activity's context
     * @return version code of band package
     */
    public static int getBandVersionCode(final Context context) {
        try {
            // The lookup always targets the release package, whatever the ApiMode, so a DEV build
            // of the app reports 0 here.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.nhn.android.band",
                    0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Zero stands for not installed; callers comparing version codes treat it as older
            // than any real build.
            return 0;
        }
    }

    /**
     * BAND App의 버전명을 얻어낸다. 3.0.0등.<br/>
     * 설치되어 있지 않은 경우 null을 리턴한다.
     *
     * @param context activity's context
     * @return 3.0.0 ...
     */
    public static String getBandVersionName(final Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.nhn.android.band",
                    0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Null stands for not installed, unlike the version code, which falls back to 0.
            return null;
        }

    }

    /**
     * 밴드 설치 페이지로 가게 하는 메소드.
     *
     * @param activity {@link Activity} instance
     */
    public static void installBand(final Activity activity) {
        try {
            // The market scheme needs a store app to handle it; without one, startActivity throws
            // and the failure is only logged.
            Uri uri = Uri.parse("market://details?id=com.nhn.android.band");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            logger.e(e);
        }
    }

    /**
     * 밴드가 이 단말에 설치되어 있는지 확인한다.
     *
     * @param context activity's context
     * @return {@code true} : Band App is installed<br/>
     * {@code false} : Band App is not installed
     */
    public static boolean isBandInstalled(final Context context) {
        try {
            // Like the version lookups, this checks only the release package; any exception, not
            // just a missing package, is read as not installed.
            context.getPackageManager().getPackageInfo("com.nhn.android.band",
                    PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 특정 scheme를 구동한다.<br/>
     * 설치상태는 검사하지 않는다.
     *
     * @param activity {@link Activity} instance
     * @param scheme   command scheme
     */
    public static void moveToBand(final Activity activity, final String scheme) {
        // The scheme is appended as given, unencoded, and ActivityNotFoundException is not caught,
        // so callers should check installation first.
        Uri uri = Uri.parse("bandapp://band/" + scheme);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

}
