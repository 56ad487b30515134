/*
 * Static calibration and session helpers: one step of a three-channel light ratio feedback loop, a
 * code lookup in a bundled XML resource, an integer pair parser, and setup and writing of session
 * files. initStorageSettings fills the shared path fields in KernelHelper.params through
 * FileStorage. saveInfoFile later writes into the rootPath chosen there, so storage must be set up
 * first. The status map is one static map shared by every caller through its getter and setter.
 */
package com.dortalor.lhkernel.jni;

import android.content.Context;
import android.util.Log;

import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.objs.FileStorage;
import com.dortalor.lhkernel.objs.KernelVersionReader;
import com.dortalor.lhkernel.utils.KernelConstants;
import com.dortalor.lhkernel.utils.KernelHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GlucoseCalibrator{

    private static HashMap statusMap = new HashMap();

    /**
     * Runs one feedback step over three channels. Each RGB reading is compared with a band, 79 to
     * 81 by default or Range[2i] to Range[2i+1], and the channel's ratio moves against the error:
     * 0.025 when the error is over 50, 0.005 when over 10, else 0.001. Example: reading 140 with
     * ratio 0.5 is 59 above 81, so the ratio becomes 0.475. RGB and ratioList need three entries,
     * and Range, when given, six.
     */
    public static ArrayList<String> calibrateLightSource(double RGB[], ArrayList<Float>ratioList, int Range[]){
        String varResult = "";
        Log.i("GlucoseIxg", "螢幕光源校正中！");
        ArrayList<String>resultList=new ArrayList<String>();
        int index = 0;
        float _r = 0;
        int matchingCount = 0;
        int modifiCount = 0;
        int baseL;
        int baseH;
        float error;
        float modifi;
        for(index = 0; index < 3; index++){
            _r = (float)RGB[index];
            modifi = ratioList.get(index);
            baseL = 79;
            baseH = 81;

            if(Range != null){
                baseL = Range[index*2];
                baseH = Range[(index*2)+1];
            }
            if(_r > baseH){
                error = _r - baseH;
                if(error > 50.0f){
                    modifi -= 0.025;
                }else if(error > 10.0f){
                    modifi -= 0.005;
                }else{
                    // Small errors count as near enough, so the last list entry can be true while
                    // the match flag is still false.
                    modifi -= 0.001;
                    modifiCount++;
                }
                // Ratios are clamped to 0..1. The clamp message can be overwritten by a later
                // channel or by the completion message.
                if(modifi < 0.0){
                    modifi = 0.0f;
                    varResult = "已達最小值";
                }

            }else if(_r < baseL){
                error = baseL - _r;
                if(error > 50.0f){
                    modifi  += 0.025;
                }else if(error > 10.0f){
                    modifi += 0.005;
                }else{
                    modifi += 0.001;
                    modifiCount++;
                }
                if(modifi > 1.0){
                    modifi = 1.0f;
                    varResult = "已達最大值";
                }
            }else{
                matchingCount++;
            }

            // The list holds the three new ratios as strings in channel order, then the match
            // flag, the message, and whether each channel was in band or a fine step away.
            resultList.add(String.valueOf(modifi));
        }
        boolean match = false;
        if(matchingCount == 3){
            match = true;
            varResult = "校正完成";
        }
        resultList.add(String.valueOf(match));
        resultList.add(varResult);
        resultList.add(String.valueOf((modifiCount + matchingCount) == 3));

        return resultList;
    }


    /**
     * Defaults are filled in only after setStatusMap was given null. The initial map is empty, so
     * keys like testCount are absent until a caller adds them.
     */
    public static HashMap getStatusMap() {
        if(statusMap == null){
            statusMap = new HashMap();
            statusMap.put("testCount", "0");
            statusMap.put("realStatus", "0");
            statusMap.put("modifyStatus", "0");
            statusMap.put("firstHighCheck", "0");
            statusMap.put("firstHighTime", "0");
            statusMap.put("firstPeakCheck", "0");
            statusMap.put("firstPeakTime", "0");
        }
        return statusMap;
    }
    /**
     * Call order matters because each FileStorage call may replace its shared fileTag. The session
     * folder is named with the tag picked here, which is Tags when the mode is unset or unmatched.
     */
    public static void initStorageSettings(Context context){
        String logTag = "Tags";

        if(KernelHelper.params.appMode != null){
            switch (KernelHelper.params.appMode){
                case ApplicationMode_Offical_app:
                    logTag = "LH";
                    break;
                case ApplicationMode_Measure_app:
                    logTag = KernelConstants.logTag;
                    break;
                default:
                    break;
            }
        }

        KernelHelper.params.testPath =  FileStorage.getDocumentsFolder(context, "Test") ;
        KernelHelper.params.rootPath = FileStorage.createSessionDir(context, logTag);
        KernelHelper.params.oopsPath = FileStorage.getDocumentsDir(context, "Oops");
    }
    public static void setStatusMap(HashMap map) {
        statusMap = map;
    }
    /**
     * Returns true when any CodeNo element in the raw resource pixo_test has text equal to codeNo;
     * the resolver answers every variable with codeNo. An invalid expression yields false, and
     * once opened the stream is closed in finally.
     */
    public static boolean hasCodeNo(Context context, final String codeNo){

        XPathFactory xFactory = XPathFactory.newInstance();
        XPath xPath = xFactory.newXPath();
        // The code is bound as an XPath variable rather than spliced into the expression
        xPath.setXPathVariableResolver(new XPathVariableResolver() {
            @Override
            public Object resolveVariable(QName variableName) {
                return String.valueOf(codeNo);
            }
        });
        InputStream stream = context.getResources().openRawResource(
                context.getResources().getIdentifier("pixo_test", "raw", context.getPackageName())
        );
        InputSource inputSource = new InputSource(stream);
        try {
            NodeList nodeList = (NodeList) xPath.evaluate("//CodeNo[text()=$codeNo]", inputSource, XPathConstants.NODESET);
            if(nodeList.getLength() > 0){
                return true;
            }else{
                return false;
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
    /**
     * Parses comma-separated integers and keeps the first two only when both are nonzero;
     * otherwise it returns 0,0. Example: "12,34" gives 12.0 and 34.0, while "12,0", "0,5" and "12"
     * all give zeros. Parts that are not plain integers, spaces included, make parseInt throw.
     */
    public static double[] parseDoublePair(String string, boolean isWrappedInBrackets, boolean isParens) {
        String parts[] = string.split(",");
        ArrayList<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < parts.length; i++){
            offsets.add(Integer.parseInt(parts[i]));
        }

        double result[] = new double[2];
        result[0] = 0;
        result[1] = 0;

        if(offsets.get(0) !=0){
            if(offsets.size() > 1 && offsets.get(1) != 0){
                result[0] = offsets.get(0);
                result[1] = offsets.get(1);
            }else{
                return result;
            }
        }
        return result;
    }
    /**
     * Does nothing unless a start date was recorded and a camera controller exists.
     */
    public static void saveInfoFile(Context context){
        float totalTime = 0;
        Log.i("GlucoseIxg", "txt file save");
        if(KernelHelper.ErrorState.startDate != null){
            if(KernelSettings.cameraController == null){
                return;
            }
            Date endTime = new Date();
            // Elapsed milliseconds become seconds. With %3f, 4500 ms prints as 4.500000, since 3
            // is only the width and the precision stays at six.
            totalTime = endTime.getTime() - KernelHelper.ErrorState.startDate.getTime();
            totalTime /= 1000.0f;
            try {
                // If lhValue is not JSON or lacks G_RATIO_V, the whole report is replaced by the
                // error text.
                KernelHelper.params.reportText = "Kernel v" + KernelVersionReader.readKernelVersionField(KernelSettings.cameraController.activity, 0) + "\n"
                        + "Total time:" + String.format("%3f sec",totalTime) + "\n"
                        + "\nAll Get Info:" + KernelHelper.ErrorState.lhValue + "\n"
                        + "\nG_RATIO_V:" + new JSONObject(KernelHelper.ErrorState.lhValue).get("G_RATIO_V") + "\n";

                KernelHelper.params.reportText += "============================================\n";
            } catch (JSONException e) {
                KernelHelper.params.reportText = "JsonError or null Record!";
                e.printStackTrace();
            }
            Log.i("GlucoseIxg", String.format("root path string = %s", KernelHelper.params.rootPath));
            // Goes to <Build.PRODUCT>.txt in the session folder and replaces any earlier report
            // there.
            FileStorage.writeProductFile(KernelHelper.params.reportText, KernelHelper.params.rootPath);

        }

    }

}
