/*
 * Builds the app's storage layout under the external files directory and writes text and image
 * files into it. The layout has one folder per session plus documents subfolders. The static
 * fileTag is shared by the folder methods: a non-null prefix replaces it and a null prefix reuses
 * the last one, so call order decides folder names. Each writer takes a folder path returned by
 * these methods and writes one file.
 */
package com.dortalor.lhkernel.objs;

import android.content.Context;
import android.os.Build;

import com.dortalor.lhkernel.utils.KernelConstants;
import com.dortalor.lhkernel.utils.KernelHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;

public  class FileStorage {

    private static String fileTag;
    public static SimpleDateFormat timestampFormat = new SimpleDateFormat(
            "yyyy-MM-dd-HH-mm-ss");

    /**
     * Picks a base folder by app mode (kernel, the measure log tag, or Tags) and creates
     * fileTag-PRODUCT-timestamp inside it, with the timestamp in yyyy-MM-dd-HH-mm-ss form. Two
     * calls in the same second return the same folder.
     */
    public static String createSessionDir(Context context, String prefix) {
        String fileName = "";
        String productName =  Build.PRODUCT;
        if(prefix != null ){
            fileTag = prefix;
        }
        File fileRoot = context.getExternalFilesDir(null);
        String path = fileRoot.getAbsolutePath();
        if(KernelHelper.params.appMode == KernelConstants.ApplicationMode.ApplicationMode_Offical_app){
            path += "/kernel";
        }else if(KernelHelper.params.appMode == KernelConstants.ApplicationMode.ApplicationMode_Measure_app) {
            path += "/" + KernelConstants.logTag;
        }else{
            path += "/Tags";
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }else{
            // When not paused and the base holds more than one entry, empty subfolders are removed
            // before the new folder is made.
            if(!KernelHelper.isPaused) {
                if (dir.list().length > 1) {
                    for (String name : dir.list()) {
                        File product = new File(path + "/" + name);
                        if (product.list().length == 0) {
                            product.delete();
                        }
                    }
                }
            }
        }

        Date date = new Date();
        String timestamp = timestampFormat.format(date);
        fileName = fileTag + "-" + productName + "-" + timestamp;
        fileName = path + "/" + fileName;
        File file = new File(fileName);
        if (!file.exists()) {
            file.mkdirs();
        }

        return fileName;
    }

    public static void writeTimeFile(String text, String rootPath) {
        String filePath = "time.txt";
        File file = new File(rootPath,filePath);
        FileWriter fWriter = null;
        try {
            // FileWriter without the append flag truncates, so each call replaces time.txt rather
            // than adding to it. IOException is only printed.
            fWriter = new FileWriter(file);
            fWriter.append(text);
            fWriter.flush();
            fWriter.close();
            fWriter = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeTextFile(String text, String rootPath,String timestamp) {
        String filePath = timestamp + ".txt";
        File file = new File(rootPath,filePath);
        FileWriter fWriter = null;
        try {
            fWriter = new FileWriter(file);
            fWriter.append(text);
            fWriter.flush();
            fWriter.close();
            fWriter = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The thread takes over img and releases it after writing, so the caller must not use or
     * release the Mat once this returns. Any existing <time>.jpg is deleted first.
     */
    public static void saveImageAsync(final Mat img,final String rootPath, final String time) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                String filePath = "";
                filePath = time + ".jpg";
                File file = new File(rootPath,filePath);
                    if(file.exists()){
                        file.delete();
                    }
                
                try {
                    Highgui.imwrite(file.getAbsolutePath(), img);
                    
                    img.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }).start();

    }

    /**
     * Creates documents and then documents/<fileTag>, and returns the latter. getDocumentsFolder
     * below does the same.
     */
    public static String getDocumentsDir(Context context, String prefix){
        if(prefix != null ){
            fileTag = prefix;
        }
        File fileRoot = context.getExternalFilesDir(null);
        String path = fileRoot.getAbsolutePath() + "/documents";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        path +=  "/" + fileTag;
        dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }


        return path;
    }
    public static void writeProductFile(String text, String rootPath) {
        // The file is named after Build.PRODUCT, so each report written to one folder overwrites
        // the same file.
        String filePath = Build.PRODUCT + ".txt";
        File file = new File(rootPath,filePath);
        FileWriter fWriter = null;
        try {
            fWriter = new FileWriter(file);
            fWriter.append(text);
            fWriter.flush();
            fWriter.close();
            fWriter = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static String getDocumentsFolder(Context context, String prefix){
        if(prefix != null ){
            fileTag = prefix;
        }
        File fileRoot = context.getExternalFilesDir(null);
        String path = fileRoot.getAbsolutePath() + "/documents";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        path +=  "/" + fileTag;
        dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }


        return path;
    }
}
