package com.dortalor.lhkernel.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.dortalor.lhkernel.utils.KernelHelper;

import java.util.Arrays;
import java.util.Collections;

/**
 * This class is for obtaining and representing information about a device's camera. It also selects
 * a camera and sets up the Camera2 image readers for it.
 */
public class CameraInfo
{
    /**
     * If {@code true}, then the camera has been configured and is ready for use.
     */
    public boolean ready = false;

    /**
     * The {@link CameraManager} through which the camera is controlled.
     */
    public CameraManager cameraManager;

    /**
     * The list index of the selected camera.
     */
    public int cameraIndex = 0;

    /** String ID of the camera, used by {@link CameraManager}. */
    public String cameraId;

    /**
     * Characteristics of the selected camera.
     */
    public CameraCharacteristics characteristics;

    /**
     * Available stream output configurations of the selected camera.
     */
    public StreamConfigurationMap streamConfigMap;

    /**
     * Defines the range of supported sensor sensitivities.
     */
    public Range<Integer> sensitivityRange;

    /**
     * Defines the range of supported exposure times for the sensor.
     */
    public Range<Long> exposureTimeRange;

    /**
     * An array of size definitions for RAW capture stream configurations.
     */
    public Size[] rawSizes;

    /**
     * An array of size definitions for JPEG capture stream configurations.
     */
    public Size[] jpegSizes;

    /**
     * An array of size definitions for YUV capture stream configurations.
     */
    public Size[] yuvSizes;

    /**
     * The first supported raw capture stream configuration.
     */
    public Size maxRawSize;

    /**
     * The capture stream configuration size.
     */
    public Size captureSize;

    /**
     * The preview stream configuration size.
     */
    public Size previewSize;

    /**
     * To receive RAW sensor images from the camera when RAW output is supported.
     */
    public ImageReader previewReader;

    /**
     * To receive JPEG images from the camera in response to capture requests.
     */
    public ImageReader jpegReader;

    /**
     * To receive YUV frame data from the camera for analysis.
     */
    public ImageReader analysisReader;

    public Range<Integer> isoRange;

     public int afMode = -1;
     public int awbMode = -1;
     public int aeMode = -1;
     public int targetFps = -1;
     public float measuredFps = -1.0f;
     public int isoValue = -1;
     public int resultIso = -1;
     public float exposureTimeMs = -1.0f;
     public int exposureCompensation = 0;
     public float lensFilterDensity = 0.0f;
     public int saturation = -1;

     public int zoomStep = 0;
     public String awbStateText = "";
     public String aeStateText = "";
     // FPS setting as shown in the status lines; targetFps holds it for the camera
     public float fps;
     // Strip main-line row read by KernelParams.initialize (±50 window)
     public int mainLinePosition;

    public int retryLimit = 10;

    /**
     * True if the camera allows for manual control over important exposure settings.
     */
    protected boolean manualCapable = false;

    /**
     * Answers a string representing the format.  An unrecognized format code is reported as "Unknow(0x%H)".
     *
     * @param formatCode  image or pixel format code
     * @return  String representing the format denoted by the code.
     */
    private String formatName(final int formatCode)
    {
        // Names end in a comma so formatText can join them into a list, such as
        // "JPEG,YUV_420_888,". Unknown codes use %H, the uppercase hex of the Integer's hash,
        // which is the code itself. So 0x22 gives "Unknow(0x22)", with no trailing comma.
        switch (formatCode){
            case 1: /* ImageFormat.RGBA_8888 */
                return "RGBA_8888,";
            case 2: /* ImageFormat.RGBX_8888 */
                return "RGBX_8888,";
            case 3: /* ImageFormat.RGB_888 */
                return "RGB_888,";
            case 4: /* ImageFormat.RGB_565 */
                return "RGB_565,";
            case 0x10: /* ImageFormat.NV16 */
                return "NV16,";
            case 0x11: /* ImageFormat.NV21 */
                return "NV21,";
            case 0x14: /* ImageFormat.YUY2 */
                return "YUY2,";
            case 0x100: /* ImageFormat.JPEG */
                return "JPEG,";
            case 0x32315659: /* ImageFormat.YV12 */
                return "YV12,";
            case 0x23: /* ImageFormat.YUV_420_888 */
                return "YUV_420_888,";
            case 0x20: /* ImageFormat.RAW_SENSOR */
                return "RAW_SENSOR,";
            case -1: /* PixelFormat.OPAQUE */
                return "OPAQUE,";
            case -2: /* PixelFormat.TRANSPARENT */
                return "TRANSPARENT,";
            case -3: /* PixelFormat.TRANSLUCENT */
                return "TRANSLUCENT,";
            case 0x25: /* ImageFormat.RAW10 */
                return "RAW10,";
            default:
                return String.format("Unknow(0x%H)", formatCode);
        }
    }

    /**
     * Text comes from StreamConfigurationMap.toString. The map is read again from characteristics
     * rather than taken from streamConfigMap, so it follows whatever camera characteristics
     * currently holds.
     */
    private String streamConfigurationText() {
        StreamConfigurationMap map  = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        return "\n"+ map;
    }

    /**
     * Answers the value of {@code CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL}.
     * @return  {@code CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL} of the selected camera.
     */
    public int getHardwareLevel()  { return characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL); }

     private float horizontalAngle = 0;
    private float verticalAngle = 0;

    /** Computes the view angles, in radians, of the front-facing cameras. */
    private void computeViewAngles(CameraManager manager) {
        try {
            String[] ids = manager.getCameraIdList();
            // Every front-facing camera overwrites both angles, so when several exist the last one
            // listed wins. If none is front-facing, the fields keep whatever they held before.
            // This scans all cameras, not only the one chosen by configure.
            for (String id : ids) {
                CameraCharacteristics cs = manager.getCameraCharacteristics(id);
                int faceing = cs.get(CameraCharacteristics.LENS_FACING);
                switch (faceing) {
                    case CameraCharacteristics.LENS_FACING_FRONT:
                        float focal[] = cs.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                        android.util.SizeF sensorSize = cs.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                        final float w = sensorSize.getWidth();
                        final float h = sensorSize.getHeight();

                        // Full view angle in radians, 2*atan(size / (2*focal)), using the first
                        // listed focal length. For example, a 4.8 mm wide sensor with a 4.0 mm
                        // focal length gives 2*atan(0.6), about 1.08 rad or 62 degrees.
                        horizontalAngle = (float) (2 * Math.atan(w / (focal[0] * 2)));
                        verticalAngle = (float) (2 * Math.atan(h / (focal[0] * 2)));

                        Log.d("length",":"+w/2/Math.tan(0.6294));
                        break;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

        /**
         * Selects the first camera whose front-facing state matches {@code manual} and creates its
         * image readers. Nothing is configured if no camera matches.
         * @param context  Top level context to use for services.
         * @param manual {@code true} to choose a front-facing camera, {@code false} to choose a
         *                            camera that is not front-facing.
         *
         * @throws CameraAccessException
         */
    public void configure(Context context, boolean manual) throws CameraAccessException
    {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        int index = 0;
        for (String id : cameraManager.getCameraIdList())
        {
            cameraId = id;
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            // Picks the first camera in getCameraIdList order whose front-facing state equals
            // manual. cameraId and characteristics are assigned before this test. If no camera
            // matches, they hold the last camera listed and ready stays false.
            if ((characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) == manual)
            {
                // Position in getCameraIdList, counting every camera skipped before the match.
                cameraIndex = index;
                streamConfigMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                exposureTimeRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                rawSizes = streamConfigMap.getOutputSizes(ImageFormat.RAW_SENSOR);
                jpegSizes = streamConfigMap.getOutputSizes(ImageFormat.JPEG);
                yuvSizes = streamConfigMap.getOutputSizes(ImageFormat.YUV_420_888);

                if (null != rawSizes)
                {
                    // The first listed RAW size is taken as it comes; nothing here sorts rawSizes
                    // or checks that it is the largest.
                    maxRawSize = rawSizes[0];
                    // First JPEG size that fits within the RAW size
                    for (final Size potentialCaptureSize : jpegSizes)
                    {
                        // Both dimensions must fit. With a 4000x3000 RAW size, a 4032x3024 JPEG is
                        // skipped and 4000x3000 or smaller is accepted. The first fit in the map's
                        // order wins, not the largest. If nothing fits, captureSize keeps its
                        // earlier value.
                        if (potentialCaptureSize.getHeight() <= maxRawSize.getHeight() && potentialCaptureSize.getWidth() <= maxRawSize.getWidth())
                        {
                            captureSize = potentialCaptureSize;
                            break;
                        }
                    }
                    // Preview dimensions come from the shared KernelHelper params, not from
                    // yuvSizes. The cast truncates, so 1280.9 becomes 1280.
                    previewSize = new Size((int) KernelHelper.params.previewWidth, (int) KernelHelper.params.previewHeight);
                    // The RAW reader is created only on this path; without RAW output
                    // previewReader is left as it was. Up to 7 RAW images can be held at once.
                    previewReader = ImageReader.newInstance(maxRawSize.getWidth(), maxRawSize.getHeight(), ImageFormat.RAW_SENSOR, 7);
                }
                else
                {
                    // Without RAW output, capture uses the largest JPEG size as ranked by
                    // Camera2Util.AreaComparator.
                    captureSize = Collections.max(Arrays.asList(jpegSizes), new Camera2Util.AreaComparator());
                    previewSize = new Size((int) KernelHelper.params.previewWidth, (int) KernelHelper.params.previewHeight) ;
                }
                // Both paths reach this line, so captureSize must be non-null by now. At most 2
                // JPEG images can be held at once, while the analysis reader below holds up to 20
                // YUV frames.
                jpegReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 2);

                analysisReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 20);

                // Set only after every reader for the chosen camera exists. The return ends the
                // search at the first match.
                ready = true;
                return;
            }

            index++;
        }
    }


    /**
     * Expects degrees, as left in the fields by viewAngleText. Both bounds are exclusive, so a
     * horizontal angle of exactly 65 or 85 fails. Legacy hardware answers false without looking at
     * the angles. The parameters shadow the fields of the same names.
     */
    boolean inViewRange(float horizontalAngle ,float verticalAngle){

        if (getHardwareLevel() == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return false;
        boolean result = false;
        boolean x = 65 < horizontalAngle &&  horizontalAngle < 85 ;
        boolean y = 50 < verticalAngle  &&  verticalAngle < 70  ;

        result = x && y;
        return result;
    }

    /**
     * Generates a text report of the hardware level and the capabilities of the camera.
     * @return  The String showing the hardware level followed by one line per capability.
     */
    public String supportText()
    {
        // With no characteristics this returns the bare "API2-" prefix, not an empty string.
        // Levels other than Full, Legacy and Limited add nothing after the prefix.
        if (null == characteristics)
        {
            return "API2-";
        }

        final Integer levelCode = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (null == levelCode)
        {
            return "???";
        }

        String levelText = "API2-";
        switch (levelCode)
        {
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                levelText += "Full";
                break;

            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                levelText += "Legacy";
                break;

            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                levelText += "Limited";
                break;
        }
        levelText += "\n";

        // Each capability gets its own "--" line. A manual-post or manual-sensor capability sets
        // manualCapable to true. Nothing here sets it back to false, so once any call has seen one
        // it stays true.
        final int caps[] = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
         for (int i = 0; i < caps.length; i++)
         {
            String capText = "";
            switch (caps[i])
            {
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE:
                    capText = "backward";
                    break;


                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING:
                    capText = "manual-post";
                    manualCapable = true;
                    break;

                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR:
                    capText = "manual-sensor";
                    manualCapable = true;
                    break;

                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW:
                    capText = "manual-raw";
                    break;

                default:
                    capText = "?(" + caps[i] + ")?";
            }
            levelText += "--" + capText + "\n";
        }

        return levelText;
    }

    /**
     * Answers a string representing the sensitivity range of this camera.
     * @return  String representing the sensitivity range of this camera.  If there is no
     *          {@code characteristics}, the function returns an empty String.
     */
    public String isoText()
    {
        if (null == characteristics)
            return "";

        final Range<Integer> sensitivity = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        if (null == sensitivity)
            return "???";
        // Prints, for example, "(100,3200) " with a trailing space.
        return "" + String.format("(%d,%d) ", sensitivity.getLower(), sensitivity.getUpper());
    }

    /**
     * Answers a string representing the exposure time range of this camera.
     * @return  String representing the exposure time range of this camera.  If there is no
     *          {@code characteristics}, the function returns an empty String.
     */
    public String exposureText()
    {
        if (null == characteristics)
            return "";

        final Range<Long> exposureTime = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        if (null == exposureTime)
            return "???";
        // Bounds are in nanoseconds, for example "[13000,683709000]ns ".
        return "" + String.format("[%d,%d]ns ", exposureTime.getLower(), exposureTime.getUpper());
    }

    /**
     * Answers a string listing the target frames-per-second ranges supported by this camera.
     * @return  String listing the target frames-per-second ranges supported by this camera.  If
     *          there is no {@code characteristics}, the function returns an empty String.
     */
    public String aeFpsText()
    {
        if (null == characteristics)
            return "";

        Range<Integer>[] fps = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (null == fps)
            return "???";
        String all = "";
        for (Range<Integer> i : fps) {
            // One bracketed range per entry, for example "[15,30] [30,30] ".
            String n = String.format("[%d,%d] ", i.getLower(), i.getUpper());
            all += n;
        }

        return all;
    }

    /**
     * Answers a string listing automatic exposure modes supported by this camera.
     * @return  String listing automatic exposure modes supported by this camera.  If there is no
     *          {@code characteristics}, the function returns an empty String.
     */
    public String aeModeText()
    {
        if (null == characteristics)
            return "";

        final int[] aeCodes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (null == aeCodes)
            return "???";
        String aeModes = "";
        for (int i = 0; i < aeCodes.length; i++)
        {
            String aeNames = "";
            switch (aeCodes[i])
            {
                case CameraCharacteristics.CONTROL_AE_MODE_OFF:
                    aeNames = "OFF, ";
                    break;

                case CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
                    aeNames = "AutoFlashRedEye, ";
                    break;

                case CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH:
                    aeNames = "AutoFlash, ";
                    break;

                case CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                    aeNames = "FLASH, ";
                    break;

                case CameraCharacteristics.CONTROL_AE_MODE_ON:
                    aeNames = "ON, ";
                    break;
                default:
                    aeNames = String.format("%H, ", aeCodes[i]);
            }
            aeModes += aeNames;
        }

        return aeModes;
    }

    /**
     * Answers a string expressing the range of available auto-exposure compensation settings.
     *
     * @return String expressing the range of available auto-exposure compensation settings.  If
     *                there is no {@code characteristics}, an empty String is returned.
     */
    public String aeCompensationText()
    {
        if (null == characteristics)
            return "";

        final Range<Integer> compRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (null == compRange)
            return "???";
        final Rational compStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        if (null == compStep)
            return "???";
        // Printed as lower:step:upper. A range of -12..12 in steps of 1/6 prints "-12:0.17:12".
        return "" + String.format("%d:%.2f:%d", compRange.getLower(), compStep.floatValue(), compRange.getUpper());
    }

    /**
     * Answers a string listing all of the antibanding modes set to be supported by this camera.
     * @return  String listing all of the antibanding modes set to be supported by this camera.  If
     *          there is no {@code characteristics}, the function returns an empty String.
     */
    public String antibandingText()
    {
        if (null == characteristics)
            return "";

        final int[] afCodes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
        if (null == afCodes)
            return "???";
        String afModes = "";
        for (int i = 0; i < afCodes.length; i++)
        {
            String afNames = "";
            switch (afCodes[i])
            {
                case CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_AUTO:
                    afNames = "Auto, ";
                    break;

                case CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_50HZ:
                    afNames = "50Hz, ";
                    break;

                case CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_60HZ:
                    afNames = "60Hz, ";
                    break;

                case CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_OFF:
                    afNames = "OFF, ";
                    break;
                default:
                    afNames = String.format("%H, ", afCodes[i]);
            }
            afModes += afNames;
        }

        return afModes;
    }

    /**
     * Answers a string listing all of the autofocus modes set to be supported by this camera.
     * @return  String listing all of the autofocus modes set to be supported by this camera.
     */
    public String afModeText()
    {
        if (null == characteristics)
            return "";

        final int[] afCodes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (null == afCodes)
            return "???";
        String afModes = "";
        for (int i = 0; i < afCodes.length; i++)
        {
            String afNames = "";
            switch (afCodes[i])
            {
                case CameraCharacteristics.CONTROL_AF_MODE_AUTO:
                    afNames = "Auto, ";
                    break;

                case CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                    afNames = "Picture, ";
                    break;

                case CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                    afNames = "Video, ";
                    break;

                case CameraCharacteristics.CONTROL_AF_MODE_EDOF:
                    afNames = "Ex-DOF, ";
                    break;

                case CameraCharacteristics.CONTROL_AF_MODE_MACRO:
                    afNames = "Macro, ";
                    break;

                case CameraCharacteristics.CONTROL_AF_MODE_OFF:
                    afNames = "OFF, ";
                    break;
                default:
                    afNames = String.format("%H, ", afCodes[i]);
            }
            afModes += afNames;
        }

        return afModes;
    }

    /**
     * Answers a string listing all of the automatic white balance modes set to be supported by
     * this camera.
     *
     * @return String listing all of the automatic white balance modes set to be supported by this camera.
     */
    public String awbModeText()
    {
        if (null == characteristics)
            return "";

        final int[] awCodes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        if (null == awCodes)
            return "???";
        String awModes = "";
        for (int i = 0; i < awCodes.length; i++)
        {
            String awNames = "";
            switch (awCodes[i])
            {
                case CameraCharacteristics.CONTROL_AWB_MODE_AUTO:
                    awNames = "Auto, ";
                    break;

                case CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
                    awNames = "Cloudy, ";
                    break;

                case CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT:
                    awNames = "DayLight, ";
                    break;

                case CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT:
                    awNames = "Fluore, ";
                    break;

                case CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT:
                    awNames = "Incande, ";
                    break;

                case CameraCharacteristics.CONTROL_AWB_MODE_OFF:
                    awNames = "OFF, ";
                    break;

                case CameraCharacteristics.CONTROL_AWB_MODE_SHADE:
                    awNames = "Shade, ";
                    break;

                case CameraCharacteristics.CONTROL_AWB_MODE_TWILIGHT:
                    awNames = "Twilight, ";
                    break;

                case CameraCharacteristics.CONTROL_AWB_MODE_WARM_FLUORESCENT:
                    awNames = "WarmFluore, ";
                    break;
                default:
                    awNames = String.format("x%H, ", awCodes[i]);
            }
            awModes += awNames;
        }

        return awModes;
    }

    /**
     * Answers a string containing the optical aperture settings for the lens as F#
     * @return  String containing the optical aperture settings for the lens as F#
     */
    public String apertureText()
    {
        if (null == characteristics)
            return "";

        final float[] apertures = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
        if (null == apertures)
            return "???";
        String allFs = "";
        for (int i = 0; i < apertures.length; i++)
        {
            // Each f-number has three decimals and a trailing comma, for example "2.000,".
            allFs += String.format("%.3f,", apertures[i]);
        }

        return allFs;
    }

    /**
     * Answers a string containing the focal lengths for the lens in millimeters.
     * @return  String containing the focal lengths for the lens in millimeters.
     */
    public String focalLengthText()
    {
        if (null == characteristics)
            return "";

        final float[] lengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (null == lengths)
            return "???";
        String allFs = "";
        for (int i = 0; i < lengths.length; i++)
        {
            allFs += String.format("%.3f,", lengths[i]);
        }

        // "mm" follows the last comma, for example "4.380,mm".
        return allFs + "mm";
    }


    /**
     * Answers a string indicating the available state of lens optical stabilization.  The string
     * may contain multiple values.
     *
     * @return  String containing the (values) of the available state of lens optical stabilization.
     */
    public String stabilizationText()
    {
        if (null == characteristics)
            return "";

        final int[] stables = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (null == stables)
            return "???";
        String allFs = "";
        // Values are joined with no separator, so a lens offering both modes reports "OFFON". Any
        // other mode value adds nothing.
        for (int i = 0; i < stables.length; i++)
        {
            switch (stables[i])
            {
                case CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON:
                    allFs += "ON";
                    break;

                case CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_OFF:
                    allFs += "OFF";
                    break;
            }
        }

        return allFs;
    }

    /**
     * Answers a string containing the full-scale value from the sensor for a fully saturated white
     * (luminance) pixel.
     *
     * @return String containing the full-scale value from the sensor for a fully saturated white
     *         (luminance) pixel.
     */
    public String whiteLevelText()
    {
        if (null == characteristics)
            return "";

        final Integer wl = characteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
        if (null == wl)
            return "???";
        return "" + wl.intValue();
    }

    /**
     *
     * Answers the pixel values for the red, green/red, green/blue, and blue pixels that are
     * rendered black.
     *
     * @return String listing the Bayer Image RGGB value of the black pixels in the sensor.
     */
    public String blackLevelText()
    {
        if (null == characteristics)
            return "";

        final BlackLevelPattern bl = characteristics.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
        if (null == bl)
            return "???";
        int[] blackLevel = {0, 0, 0, 0};
        // copyTo writes the four offsets of the 2x2 pattern starting at index 0, so the array
        // needs four slots.
        bl.copyTo(blackLevel, 0);
        return "" + String.format("[%d,%d,%d,%d]", blackLevel[0], blackLevel[1], blackLevel[2], blackLevel[3]);
    }


    /**
     * Answers a text representation of the sensor's reference illuminants.
     *
     * This returns the name of reference illuminant #1, followed by the value of reference
     * illuminant #2.
     */
    public String illuminantText()
    {
        if (null == characteristics)
            return "";

        // This reads illuminant 1, whatever the local name suggests. A value not listed below
        // leaves the name empty.
        final Integer l2 = characteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1);
        if (null == l2)
            return "???";
        String ilName = "";
        switch (l2)
        {
            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_CLOUDY_WEATHER:
                ilName = "Cloudy-Weather";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_COOL_WHITE_FLUORESCENT:
                ilName = "Cool-White-Fluor";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_D50:
                ilName = "D50";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_D55:
                ilName = "D55";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_D65:
                // Only D65 carries its own newline, so it is followed by a blank line before
                // "Illum2=".
                ilName = "D65\n";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_D75:
                ilName = "D75";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_DAYLIGHT:
                ilName = "Daylight";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_DAYLIGHT_FLUORESCENT:
                ilName = "Daylight-Fluor";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_DAY_WHITE_FLUORESCENT:
                ilName = "Day-White-Fluor";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_FINE_WEATHER:
                ilName = "Fine Weather";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_FLASH:
                ilName = "Flash";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_FLUORESCENT:
                ilName = "Fluor";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_ISO_STUDIO_TUNGSTEN:
                ilName = "ISO-Tungsten";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_SHADE:
                ilName = "Shade";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_STANDARD_A:
                ilName = "Standard-A";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_STANDARD_B:
                ilName = "Standard-B";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_STANDARD_C:
                ilName = "Standard-C";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_TUNGSTEN:
                ilName = "Tungsten";
                break;

            case CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_WHITE_FLUORESCENT:
                ilName = "White-Fluor";
                break;
        }

        String l1 = ilName + "\nIllum2=";
        final Byte il2Ptr = characteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2);
        // A missing illuminant 2 replaces the whole answer with "???", dropping the illuminant 1
        // name already found.
        if (null == il2Ptr)
            return "???";
        // Illuminant 2 is printed as its raw byte value, not as a name.
        return l1 + il2Ptr;
    }

    /**
     * Answers a text specification of the formats supported by the camera.
     *
     * @return String specification containing all of the formats the camera supports.  If there is
     *         no {@code characteristics}, an empty String is returned.
     */
    public String formatText()
    {
        if (null == characteristics)
            return "";

        final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (null == map)
            return "???";
        String outputFormats = "";
        final int[] formats = map.getOutputFormats();
        for (final int inputFormat : formats)
        {
            outputFormats += formatName(inputFormat);
        }

        return outputFormats;
    }

    /**
     * Answers a text report of all of the camera's available properties.
     * Note that it doesn't list all possible properties, just the ones that this class
     * currently knows about.
     *
     * @return String report of all of the camera's available properties.
     */
    public String report()
    {
        // Several methods called here read characteristics without a null check, so configure must
        // have run first. supportText runs first, and it is what sets manualCapable.
        String result = "";
         result += "Support="+ supportText() + "\n\n" ;
         result += "Len Focal=" + focalLengthText()+ "\n\n";

             result += "Sensor w/h=" + sensorSizeText() + "\n\n";

            result += "View Angle=" + viewAngleText()+ "\n\n";

            // This must stay after the viewAngleText call above. That call fills horizontalAngle
            // and verticalAngle and converts them to degrees, and inViewRange compares against
            // degree bounds. Radian values such as 1.1 would always give false.
            result += "View Angle Range= \n w : 65 ~ 85 / w: 50 ~ 70\n" + "result:"+ inViewRange(horizontalAngle,verticalAngle) + "\n\n";

            result += "View Ratio Setting = \n" + viewRatio()+ "\n\n";

        result += "Camera Zoom="+ streamConfigurationText() + "\n\n";
        result += "ISO=" + isoText() + "\n\n";
        result += "Exposure=" + exposureText() + "\n\n";
        result += "AE-fps=" + aeFpsText() + "\n\n";
        result += "AE-mode=" + aeModeText() + "\n\n";
        result += "AE-Comp-range=" + aeCompensationText() + "\n\n";
        result += "AE-antiband=" + antibandingText() + "\n\n";
        result += "AF-mode=" + afModeText() + "\n\n";
        result += "AWB-mode=" + awbModeText() + "\n\n";
        result += "Len(F#)=" + apertureText() + "\n\n";
        result += "Len Stabilize=" + stabilizationText() + "\n\n";
        result += "WhiteLevel=" + whiteLevelText() + "\n\n";
        result += "BlackPattern(RGGB)=" + blackLevelText() + "\n\n";
        result += "Illum1=" + illuminantText() + "\n\n";
        result += "Format=" + formatText() + "\n\n";

        return result ;
    }

    /**
     * Answers the view ratio setting computed from the first focal length and the sensor height.
     *
     * @return The view ratio setting, or 0 on legacy hardware.
     */
    float viewRatio()
    {
         float ratio = 0;

        if (getHardwareLevel() != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {

            // The value read below is the sensor's physical height (getHeight), whatever the local
            // name says. For example, focal 4.0 mm and height 3.6 mm give 2.51/4.0 = 0.6275.
            // Multiplying by 3.6/2.74176 (about 1.313) gives a ratio of about 0.824. Legacy
            // hardware answers 0.
            float focus[] = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            float sensorWidth = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getHeight();

            final float percent = 2.51f / focus[0];
            ratio = percent * (sensorWidth / 2.74176f);

        }
        return ratio;
    }

    /**
     * Answers the physical size of the camera's sensor in millimeters.
     * @return String representing the physical size of the camera's sensor in millimeters, or
     *         "???" if the size is not available.
     */
    public String sensorSizeText()
    {
        final SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

           // SizeF.toString gives width x height in millimeters, for example "4.8x3.6". This reads
           // characteristics without a null check, so configure must have run.
           return  "\n"+ ( size != null ? size.toString():"???") ;
    }

    /** Get camera angle in degrees.*/
    public String viewAngleText() {
        String result = "null";
        // Legacy hardware skips the angle computation and shows the text "null".
        if (getHardwareLevel() != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            computeViewAngles(cameraManager);
            // Converts radians to degrees in place, at 57.2958 degrees per radian, so 1.08 rad
            // becomes about 61.9. computeViewAngles runs first on each call, so a repeat call
            // starts again from radians as long as a front-facing camera exists.
            horizontalAngle *= 57.2958f;
            verticalAngle *= 57.2958f;
            // H labels the horizontal angle and W labels the vertical angle.
            result = "H :" + String.valueOf(horizontalAngle) + " / W :" + String.valueOf(verticalAngle);
            return "\n"+ result;
        }
        return  "\n"+ result;

    }
}
