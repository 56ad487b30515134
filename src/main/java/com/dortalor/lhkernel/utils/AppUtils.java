/*
 * Utility statics for the host app: a version label that shows the build number only when the APK
 * carries the Android debug certificate, stream and file helpers, a free-space check on external
 * storage, and a recursive delete that spares named files. The helpers share no state except the
 * preserved-name list used by the delete and the debug certificate subject used by the signature
 * check.
 */
package com.dortalor.lhkernel.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

public class AppUtils {

    /**
     * Returns versionName, with "(versionCode)" added only when isDebugSigned is true, e.g. "1.2"
     * and code 15 give "1.2(15)" on a debug build and "1.2" otherwise. Falls back to "" if the
     * package lookup throws NameNotFoundException.
     */
    public static String getVersionLabel(Context context) {
        PackageInfo pInfo;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String ver = pInfo.versionName;
            if (isDebugSigned(context)) {
                ver += "(" + pInfo.versionCode + ")";
            }
            return ver;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Reads with the platform default charset line by line and appends "\n" after every line, so
     * the result always ends in a newline unless the stream is empty, in which case it is "".
     * Closing the reader also closes the given stream.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static String readFile(String filename) throws IOException {
        File file = new File(filename);
        FileInputStream stream = new FileInputStream(file);
        String data = readStream(stream);
        stream.close();
        return data;
    }

    /**
     * Copies in 1 KB chunks until read returns a non-positive count (end of stream gives -1), then
     * flushes; neither stream is closed, so the caller keeps ownership of both.
     */
    public static void copyStream(OutputStream os, InputStream is)
            throws IOException {
        byte[] data = new byte[1024];
        int bytes;
        while ((bytes = is.read(data)) > 0) {
            os.write(data, 0, bytes);
        }
        os.flush();
    }

    public static boolean hasFreeSpaceMb(int desired_space) {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        @SuppressWarnings("deprecation")
        long blockSize = stat.getBlockSize();
        @SuppressWarnings("deprecation")
        long availableBlocks = stat.getAvailableBlocks();
        // Integer division truncates to whole megabytes, e.g. 4096-byte blocks times 262144
        // available blocks is 1073741824 bytes, which gives 1024 MB.
        long availableSpaceMB = blockSize * availableBlocks / (1024 * 1024);
        Log.d("", "Available MB : " + availableSpaceMB);

        return availableSpaceMB >= desired_space;
    }

    /**
     * Matched only against the bare file name, so a file with this name is kept in any folder
     * deleteRecursive walks.
     */
    static final ArrayList<String> preservedFiles = new ArrayList<>(Arrays.asList("pixo_setting.xml"));

    /**
     * 清除目录下所有文件，但跳过 preserved files。
     * @param fileOrDirectory 指定目录。（可以接受指定檔案)
     * @param root 为 true 时不删除指定目录本身
     * @return 删除是否成功
     */
    public static boolean deleteRecursive(File fileOrDirectory, boolean root) {
        if (fileOrDirectory != null
                && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            // File.list returns null when the directory cannot be read, which counts as a failed
            // delete.
            if (children == null) {
                return false;
            }
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(
                        fileOrDirectory, children[i]), false);
                // Stops at the first child that fails, so later siblings are left in place.
                if (!success) {
                    return false;
                }
            }
        } else if (fileOrDirectory != null && preservedFiles.contains(fileOrDirectory.getName())) {
            // A preserved file reports success without being deleted; its parent folder is then
            // not empty, so the parent's own delete returns false unless that parent is the root
            // call.
            return true;
        }

        // With root true the folder keeps existing and only its contents are removed; a plain file
        // passed with root true is left untouched.
        if (root) return true;

        return fileOrDirectory.delete();
    }

    static final ArrayList<String> clearDirs = new ArrayList<>(Arrays.asList("lib", "shared_prefs", "files"));

    /**
     * Subject of the standard Android debug keystore certificate, compared by equals in
     * isDebugSigned.
     */
    private static final X500Principal debugCertPrincipal =
            new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Parses each signing signature as an X.509 certificate and stops at the first whose subject
     * equals the debug principal. A failed package lookup or certificate parse returns false.
     */
    public static boolean isDebugSigned(Context context) {
        try {
            Signature[] signs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            boolean bDebug = false;
            for (int i = 0; i < signs.length; i++) {
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signs[i].toByteArray()));
                bDebug = cert.getSubjectX500Principal().equals(debugCertPrincipal);
                if (bDebug) break;
            }
            return bDebug;
        } catch (PackageManager.NameNotFoundException nameNotFound) {
        } catch (CertificateException e) {
        }

        return false;
    }

    /**
     * Any message sent to this handler kills the current process. The no-argument Handler binds to
     * the Looper of the thread that first loads AppUtils.
     */
    public static Handler killProcessHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };
}
