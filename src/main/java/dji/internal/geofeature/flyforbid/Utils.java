/*
 * Account and region helpers for the fly-forbid feature, plus a routine that reads a zip archive.
 * The account getters return the "N/A" sentinel whenever the logged-in account or the field is
 * missing, and isAccountInfoValid tests for that sentinel. isVerified combines these checks with
 * the region test from isInChina.
 */
package dji.internal.geofeature.flyforbid;

import android.text.TextUtils;

import dji.internal.logics.countrycode.CountryCodeManager;
import dji.internal.useraccount.LoginVerifyController;
import dji.log.DJILog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Utils {

    /**
     * Sentinel for missing account data; a real value equal to "N/A" would also be reported
     * invalid.
     */
    private static final String DEFAULT_OUTPUT_STRING = "N/A";

    public static String getUserToken() {
        if (LoginVerifyController.getInstance().getAccountInfo() != null &&
                LoginVerifyController.getInstance().getAccountInfo().token != null) {
            return LoginVerifyController.getInstance().getAccountInfo().token;
        }
        return DEFAULT_OUTPUT_STRING;
    }

    public static String getUserId() {
        if (LoginVerifyController.getInstance().getAccountInfo() != null &&
                LoginVerifyController.getInstance().getAccountInfo().userId != null) {
            return LoginVerifyController.getInstance().getAccountInfo().userId;
        }
        return DEFAULT_OUTPUT_STRING;
    }

    /**
     * A non-null email that fails isEmailValid also yields the sentinel.
     */
    public static String getUserEmail() {
        if (LoginVerifyController.getInstance().getAccountInfo() != null &&
                LoginVerifyController.getInstance().getAccountInfo().email != null &&
                LoginVerifyController.getInstance().getAccountInfo().isEmailValid()) {
            return LoginVerifyController.getInstance().getAccountInfo().email;
        }
        return DEFAULT_OUTPUT_STRING;
    }

    /**
     * Expects a non-null argument, since equals is called on it; the getters above never return
     * null.
     */
    public static boolean isAccountInfoValid(String accountInfo) {
        return !accountInfo.equals(DEFAULT_OUTPUT_STRING);
    }

    public static boolean isVerified() {
        // False whenever isInChina is true, including when the country code is unknown.
        return !isInChina() && LoginVerifyController.getInstance().getAccountInfo() != null &&
                LoginVerifyController.getInstance().getAccountInfo().email != null &&
                LoginVerifyController.getInstance().getAccountInfo().isEmailValid() &&
                LoginVerifyController.getInstance().getAccountInfo().verified;
    }

    public static boolean isInChina(){
        String countryCode = CountryCodeManager.getInstance().getCountryCode();
        // A null or empty country code counts as China.
        return TextUtils.isEmpty(countryCode) || countryCode.equals("CN");
    }

    /**
     * Writes no files: each non-directory entry is read fully into memory and logged as UTF-8 text
     * under the tag "fly_unlimit".
     */
    public static void upZipFile(File zipFile) throws ZipException, IOException {
        ZipFile zFile = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zFile.entries();
            // One 1024-byte buffer is reused for every read across all entries.
            byte[] buffer = new byte[1024];
            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    InputStream in = new BufferedInputStream(zFile.getInputStream(entry));
                    try {
                        int count;
                        ByteArrayOutputStream content = new ByteArrayOutputStream();
                        while((count = in.read(buffer, 0, buffer.length)) != -1) {
                            content.write(buffer, 0, count);
                        }
                        DJILog.d("fly_unlimit", new String(content.toByteArray(), Charset.forName("UTF-8")));
                    } finally {
                        in.close();
                    }
                }
            }
        } finally {
            zFile.close();
        }
    }
}
