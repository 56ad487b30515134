/*
 * Holds app-wide camera, screen-light and image-processing settings in static fields, backed by an
 * XML DOM. loadSettings parses that DOM from a file in the app's external files directory, first
 * copying a bundled default from assets if the file is absent. Every typed getter and setter
 * builds an XPath under /PixoSetting/ (Zone, Calibration, Control, ScreenLight or Camera) and ends
 * in getRawString or setRawString, which act on the first matching node only. Writes change only
 * the in-memory document until saveSettings serializes it back to the same file. loadConfig copies
 * chosen Control and ScreenLight values into static fields, and initLut turns the three gamma
 * exponents into a lookup table that applyLut applies to frames.
 */
package com.dortalor.lhkernel.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.util.Log;

import com.dortalor.lhkernel.frame.FrameProcessor;
import com.dortalor.lhkernel.camera.overlay.CameraOverlayBase;
import com.dortalor.lhkernel.camera2.CameraInfo;
import com.dortalor.lhkernel.utils.AppUtils;
import com.dortalor.lhkernel.utils.KernelHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class KernelSettings {

    private static final String logTag = "a";

    /**
     * Static controller that Camera1Controller.prepare reaches through to resize the preview, so
     * it must be assigned before prepare runs.
     */
    public static CameraOverlayBase cameraController;
    public static FrameProcessor previewRenderer;
    /**
     * Loaded from Control/CamAPI by loadConfig, then forced to 1 in loadSettings when the camera2
     * hardware level is LEGACY.
     */
    public static int cameraApiLevel;
    /**
     * Stays "/" until initSettingsDir runs; afterwards it always ends in a separator, so file
     * names such as pixo_setting.xml are appended directly.
     */
    private static String settingsDir = "/";
    private static int frameCount;
    /**
     * -1 is opaque white as an ARGB int; loadConfig and Camera1Controller.createLightBoard replace
     * it with the color from ScreenLight SR, SG and SB.
     */
    public static int lightColor = -1;
    public static float brightness = 1.0f;
    /**
     * 256x1 table with three 8-bit channels; it stays null until initLut, and applyLut needs it
     * whenever postGammaEnabled is true.
     */
    private static Mat lutTable;
    public static boolean postGammaEnabled = false; // gamma effect flag
    /**
     * One exponent per channel, in the order given in Control/Gamma; 1 leaves a channel unchanged
     * in buildLut.
     */
    public static double[] gammaValues = new double[]{1, 1, 1};
    public static boolean hackEnabled;
    /**
     * Mirrors the /PixoSetting/Tag node; loadConfig reads it and clearTags resets it to 0 and
     * writes it back.
     */
    public static int tagCount = 0;
    public static boolean pausedFlag;
    public static boolean passEnabled;
    // camera2 api
    public static CameraInfo cameraSettings;

    public static String getSettingsDir() {
        return settingsDir;
    }

    /**
     * Resolves the zone/section pair through zonePath and returns the raw text, "" when absent.
     */
    public static String getZoneString(int zone, char section) {
        String query = zonePath(zone, section);
        return getRawString(query);
    }

    /**
     * Returns the text of the first node the XPath matches. It returns "" when the document is not
     * loaded, when the expression fails to compile, or when nothing matches, so callers cannot
     * tell an empty value from a missing node.
     */
    public static String getRawString(String xPath) {
        NodeList resultList;
        if (xmlDocument == null || KernelSettings.xPath == null) {
            return "";
        }
        try {
            resultList = (NodeList) KernelSettings.xPath.evaluate(xPath, xmlDocument, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            return "";
        }
        if (resultList.getLength() == 0) {
            return "";
        }
        return resultList.item(0).getTextContent();
    }

    /**
     * Writes through zonePath; a zone node that does not already exist is not created.
     */
    public static void setZoneString(int zone, char section, String value) {
        String query = zonePath(zone, section);
        setRawString(query, value);
    }

    /**
     * Loaded from Control/Flip by loadConfig.
     */
    public static boolean flipEnabled;

    /**
     * Order matters: the settings directory is set first so the file path is valid, the default
     * file is copied if needed, and the DOM is parsed once per process. Only then do loadConfig
     * and the camera2 setup read from the DOM. When xmlDocument is already set, the parse,
     * loadConfig and camera setup are all skipped.
     */
    public static void loadSettings(Activity activity) {
        String model = (Build.MANUFACTURER + "," + Build.MODEL).toLowerCase();
        initSettingsDir(activity);
        KernelHelper.startBackgroundThread();
        // copy configuration file
        String xmlLocation = getSettingsDir() + "pixo_setting.xml";
        File configFile = new File(xmlLocation);

        try {
            // The asset default is copied only when no file exists, so edits saved by saveSettings
            // survive later launches.
            if (!configFile.exists()) {
                InputStream input = activity.getAssets().open("pixo/camera_settings/default_setting.xml");
                // output to sd card
                OutputStream output = new FileOutputStream(xmlLocation);
                // copyStream takes the destination first and the source second.
                AppUtils.copyStream(output, input); // copy config file
                configFile = new File(xmlLocation);
            }
        } catch (IOException e) {
            Log.e(logTag, "fail to copy config file");
            return;
        }
        // initialize config file
        if (configFile == null) {
            return;
        }
        if (xmlDocument == null) {
            // An XPath without a document means parsing failed earlier or is incomplete; this
            // returns rather than building a second XPath.
            if (xPath != null) {
                return;
            }
            try {
                DocumentBuilderFactory xmlFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder xmlBuilder = xmlFactory.newDocumentBuilder();
                xmlDocument = xmlBuilder.parse(configFile);

                XPathFactory xPathFactory = XPathFactory.newInstance();
                KernelSettings.xPath = xPathFactory.newXPath();
            } catch (ParserConfigurationException | SAXException | IOException e) {
                e.printStackTrace();
                return;
            }

            // loadConfig runs only after both xmlDocument and xPath exist, because each of its
            // reads goes through getRawString.
            loadConfig();

            // camera API level 2
            cameraSettings = null;
            cameraSettings = new CameraInfo();
            if (!cameraSettings.ready) {
                try {
                    // getCameraInt and getCameraFloat parse with Integer.valueOf and
                    // Float.valueOf, so an absent or non-numeric Camera node raises
                    // NumberFormatException, which the CameraAccessException catch below does not
                    // handle.
                    cameraSettings.afMode = getCameraInt("MODE/AF");
                    cameraSettings.awbMode = getCameraInt("MODE/AW");
                    cameraSettings.aeMode = getCameraInt("MODE/AE");
                    cameraSettings.isoValue = getCameraInt("ISO");
                    cameraSettings.fps = getCameraInt("FPS");
                    // targetFps takes the FPS value, not a separate setting.
                    cameraSettings.targetFps = (int) cameraSettings.fps;
                    cameraSettings.exposureCompensation = getCameraInt("ECV");
                    cameraSettings.exposureTimeMs = getCameraFloat("EXP");
                    cameraSettings.zoomStep = getCameraInt("ZOOM");
                    cameraSettings.saturation = getCameraInt("SAT");
                    // create hardware dependent parameters
                    cameraSettings.configure(activity, true);

                    // A LEGACY hardware level overrides whatever CamAPI value loadConfig stored.
                    if (cameraSettings.getHardwareLevel() == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                        // fall back to camera1
                        cameraApiLevel = 1;
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }

            }
            System.gc();
        }
    }

    /**
     * Uses the app-specific external files directory plus a trailing separator; for example, a
     * directory X becomes "X/" and the config lives at "X/pixo_setting.xml".
     */
    static public void initSettingsDir(Context context) {
        File configDir = context.getExternalFilesDir(null);

        settingsDir = configDir.toString();
        settingsDir += File.separatorChar;
    }

    /**
     * Shared by every accessor; both this field and xPath stay null until loadSettings parses
     * successfully, and each read, write and save checks both.
     */
    private static Document xmlDocument;
    private static XPath xPath;

    /**
     * Sets the text of the first matching node only. Missing nodes, an unloaded document and bad
     * expressions are silent no-ops, and the change stays in memory until saveSettings.
     */
    public static void setRawString(String xPath, String value) {
        if (xmlDocument == null || KernelSettings.xPath == null) {
            return;
        }
        NodeList resultList;
        try {
            resultList = (NodeList) KernelSettings.xPath.evaluate(xPath, xmlDocument, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            return;
        }
        if (resultList.getLength() == 0) {
            return;
        }
        resultList.item(0).setTextContent(value);
    }

    /**
     * Stores "True" or "False"; getRawFlag reads these back by their first letter.
     */
    public static void setRawFlag(String xPath, boolean value) {
        setRawString(xPath, value ? "True" : "False");
    }

    /**
     * Remaps every pixel in place through lutTable, one channel per table channel; when post gamma
     * is off the image is left untouched.
     */
    public static void applyLut(Mat image) {
        if (!postGammaEnabled) {
            return;
        }
        Core.LUT(image, lutTable, image);
    }

    /**
     * Falls back to 10 whenever the text does not parse as an int, including the "" returned for a
     * missing node.
     */
    public static int getZoneInt(int zone, char section) {
        String query = zonePath(zone, section);
        int value;
        String rawString = getRawString(query);
        try {
            value = Integer.parseInt(rawString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            value = 10;
        }
        return value;
    }

    /**
     * Unlike getZoneInt there is no fallback; "" or non-numeric text raises NumberFormatException.
     */
    public static int getRawInt(String xPath) {
        return Integer.valueOf(getRawString(xPath));
    }

    /**
     * Serializes the whole DOM over the same file loadSettings read; TransformerException is only
     * printed, so a failed save leaves the old file content in place.
     */
    public static void saveSettings() {

        if (xmlDocument == null || KernelSettings.xPath == null) {
            return;
        }
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(xmlDocument);
            StreamResult result = new StreamResult(getSettingsDir() + "pixo_setting.xml");
            transformer.transform(source, result);
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the tag count to 0, empties the Tags folder in external files, then persists Tag=0 to
     * the XML file.
     */
    public static void clearTags(Context context) {
        tagCount = 0;
        // remove extra file
        String dirPath = context.getExternalFilesDir(null).getAbsolutePath() + "/Tags";
        File extraDir = new File(dirPath);
        // Creating the folder first means list() below sees an existing directory even on first
        // use.
        if (!extraDir.exists()) {
            extraDir.mkdirs();
        }
        int size = extraDir.list().length;
        if (size > tagCount) {
            // With tagCount just set to 0, the loop runs from size-1 down to 0, so each listed
            // entry is deleted; for example, size 3 visits i=2, 1, 0. Counting down keeps i inside
            // the listing, which shrinks as entries are removed.
            for (int i = size - 1 - tagCount; i >= 0; i--) {
                File removeFile = extraDir.listFiles()[i];
                AppUtils.deleteRecursive(removeFile, false);
            }
        }
        // The count is written to the DOM first and saveSettings then flushes it to disk.
        setRawString("/PixoSetting/Tag", String.valueOf(tagCount));
        saveSettings();
    }

    public static void setCalibrationString(String field, String value) {
        String query = "/PixoSetting/Calibration/" + field;
        setRawString(query, value);
    }

    public static void setControlFlag(String field, boolean value) {
        String query = "/PixoSetting/Control/" + field;
        setRawFlag(query, value);
    }

    public static float getRawFloat(String xPath) {
        return Float.valueOf(getRawString(xPath));
    }

    public static void setScreenLightString(String field, String value) {
        String query = "/PixoSetting/ScreenLight/" + field;
        setRawString(query, value);
    }

    public static void setCameraFlag(String field, boolean value) {
        String query = "/PixoSetting/Camera/" + field;
        setRawFlag(query, value);
    }

    /**
     * Builds /PixoSetting/Zone/<type>/<section>: zone -1 maps to Board and zone 2 with section 'A'
     * gives /PixoSetting/Zone/Roi2/A. For a zone below -1 the type is empty and the path becomes
     * /PixoSetting/Zone//A, which XPath reads as any A element below Zone.
     */
    private static String zonePath(int zone, char section) {
        String type = "";
        if (zone == -1) {
            type = "Board";
        } else if (zone >= 0) {
            type = "Roi" + zone;
        }
        return "/PixoSetting/Zone/" + type + "/" + section;
    }

    /**
     * Copies settings from the loaded DOM into static fields, so it must run after loadSettings
     * has parsed the document. An empty Tag node counts as 0, but an empty or non-numeric CamAPI,
     * SR/SG/SB, Brightness or Gamma node raises a parse exception.
     */
    public static void loadConfig() {
        String tagString = getRawString("/PixoSetting/Tag");

        if (tagString.length() != 0) {
            tagCount = Integer.valueOf(tagString);
        } else {
            tagCount = 0;
        }
        KernelSettings.saveSettings();

        // enabled special camera API
        cameraApiLevel = getControlInt("CamAPI");
        hackEnabled = getControlFlag("Hack");
        passEnabled = getControlFlag("Pass");
        flipEnabled = getControlFlag("Flip");
        // Each load starts unpaused, whatever the previous state was.
        pausedFlag = false;
        // SR, SG and SB are fractions scaled to 0–255 and truncated; for example, 0.5 gives 127
        // and 1.0 gives 255.
        lightColor = Color.argb(255,
                (int) (KernelSettings.getScreenLightFloat("SR") * 255),
                (int) (KernelSettings.getScreenLightFloat("SG") * 255),
                (int) (KernelSettings.getScreenLightFloat("SB") * 255));
        brightness = KernelSettings.getScreenLightFloat("Brightness");
        // Gamma holds comma-separated exponents such as "2.2,2.2,2.2"; fewer than three parts
        // raise ArrayIndexOutOfBoundsException at the parses below.
        String[] gammaParam = KernelSettings.getControlString("Gamma").split(",");
        postGammaEnabled = KernelSettings.getControlFlag("PostGamma");
        gammaValues[0] = Double.parseDouble(gammaParam[0]);
        gammaValues[1] = Double.parseDouble(gammaParam[1]);
        gammaValues[2] = Double.parseDouble(gammaParam[2]);
    }

    public static void setCameraString(String field, String value) {
        String query = "/PixoSetting/Camera/" + field;
        setRawString(query, value);
    }

    /**
     * Allocates a fresh table and fills it from the current gammaValues; buildLut alone can refill
     * it after the gamma values change.
     */
    public static void initLut() {
        lutTable = new Mat(256, 1, CvType.CV_8UC3);
        buildLut();
    }

    public static void setControlString(String field, String value) {
        String query = "/PixoSetting/Control/" + field;
        setRawString(query, value);
    }

    /**
     * True only when the first character, upper-cased, is 'T', so "True", "true" and "T" are all
     * true and any other text is false. Empty text logs a warning and also counts as false.
     */
    public static boolean getRawFlag(String xPath) {
        String result = getRawString(xPath);
        if (result.length() == 0) {
            Log.w(logTag, "Wrong Flag - " + xPath);
            return false;
        }
        return result.toUpperCase().charAt(0) == 'T';
    }

    public static float getScreenLightFloat(String field) {
        String query = "/PixoSetting/ScreenLight/" + field;
        return getRawFloat(query);
    }

    /**
     * For each index i the normalized level i/255 is raised to the channel's exponent; an exponent
     * of 0 or less leaves the level linear. For example, i=128 with gamma 2.2 gives (128/255)^2.2
     * ≈ 0.2195, and 0.2195*255 rounds to 56.
     */
    public static void buildLut() {
        byte[] mapping = {0, 0, 0};
        double unit;
        for (int i = 0; i < lutTable.rows(); i++) {
            unit = i / 255d;
            for (int j = 0; j < mapping.length; j++) {
                // use index as white level and adjust by gamma code
                double value = gammaValues[j] > 0 ? Math.pow(unit, gammaValues[j]) : unit;
                // Values above 127 wrap to negative Java bytes, but the CV_8U table stores the
                // same bits, so 255 becomes (byte)-1 and is read back as 255.
                mapping[j] = (byte) Math.round(value * 255);
            }
            // The one mapping array is reused for every row; each put copies the three values into
            // row i.
            lutTable.put(i, 0, mapping);
        }
    }

    /**
     * Like getRawInt, this raises NumberFormatException on a missing or non-numeric node.
     */
    public static int getCalibrationInt(String field) {
        String query = "/PixoSetting/Calibration/" + field;
        return getRawInt(query);
    }

    /**
     * Raises NumberFormatException when the Calibration node is missing or non-numeric, since
     * getRawFloat has no fallback.
     */
    public static float getCalibrationFloat(String field) {
        String query = "/PixoSetting/Calibration/" + field;
        return getRawFloat(query);
    }

    public static String getCalibrationString(String field) {
        String query = "/PixoSetting/Calibration/" + field;
        return getRawString(query);
    }
    
    /**
     * Used by Camera1Controller as dp values for the light-board position and size.
     */
    public static int getScreenLightInt(String field) {
        String query = "/PixoSetting/ScreenLight/" + field;
        return getRawInt(query);
    }

    public static String getScreenLightString(String field) {
        String query = "/PixoSetting/ScreenLight/" + field;
        return getRawString(query);
    }

    /**
     * A missing Control node logs a warning and reads as false.
     */
    public static boolean getControlFlag(String field) {
        String query = "/PixoSetting/Control/" + field;
        return getRawFlag(query);
    }

    public static String getControlString(String field) {
        String query = "/PixoSetting/Control/" + field;
        return getRawString(query);
    }

    public static int getControlInt(String field) {
        String query = "/PixoSetting/Control/" + field;
        return getRawInt(query);
    }

    /**
     * Unlike the other string getters, this returns "-1" instead of "" when the Camera node is
     * empty or missing.
     */
    public static String getCameraString(String tagKey) {
        String query = "/PixoSetting/Camera/" + tagKey;
        String rawString = getRawString(query);
        if (rawString.length() == 0) {
            return "-1";
        }
        return rawString;
    }

    public static int getCameraInt(String field) {
        String query = "/PixoSetting/Camera/" + field;
        return getRawInt(query);
    }

    public static boolean getCameraFlag(String field) {
        String query = "/PixoSetting/Camera/" + field;
        return getRawFlag(query);
    }

    /**
     * EXP is read through this method by loadSettings; empty text raises NumberFormatException.
     */
    public static float getCameraFloat(String field) {
        String query = "/PixoSetting/Camera/" + field;
        return getRawFloat(query);
    }
}
