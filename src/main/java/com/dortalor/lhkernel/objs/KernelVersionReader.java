/*
 * Reads the bundled asset pixo/Kernel_Version.txt, returning one line by index or the text after
 * that line's first colon.
 */
package com.dortalor.lhkernel.objs;

import android.content.Context;
import android.content.res.AssetManager;

import com.dortalor.lhkernel.utils.KernelHelper;

import java.io.IOException;
import java.io.InputStream;

public class KernelVersionReader {
    public KernelVersionReader() {
    }

    /**
     * Example: the line Name:value gives value, and a:b:c gives b. A missing asset yields "",
     * whose split has one part, so the result is "" too. An index past the last line throws.
     */
    public static String readKernelVersionField(Context context, int valueIndex) {
        String data[] = readKernelVersionLine(context, valueIndex).split(":");
        if (data.length > 1) {
            return data[1];
        } else {
            return "";
        }
    }

    private static String readKernelVersionLine(Context context, int lineIndex){

        AssetManager am = context.getAssets();
        InputStream testInputStream = null;
        String versionsContent;
        try {
            testInputStream = am.open("pixo/Kernel_Version.txt");
            versionsContent = KernelHelper.readStreamToString(testInputStream);
            String contentLines[] = versionsContent.split("\n");
            return contentLines[lineIndex];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
