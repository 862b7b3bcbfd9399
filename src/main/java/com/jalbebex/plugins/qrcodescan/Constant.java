/*
 * Shared values for the scanning feature: camera facing and flash mode numbers, rotation angles,
 * intent extra keys for single and multi scan results, and request and result codes for activity
 * round trips.
 */
package com.jalbebex.plugins.qrcodescan;

public interface Constant {
    int FACING_BACK = 0;
    int FACING_FRONT = 1;
    int LANDSCAPE_90 = 90;
    int LANDSCAPE_270 = 270;
    int FLASH_AUTO = 3;
    int FLASH_OFF = 0;
    int FLASH_ON = 1;
    int FLASH_TORCH = 2;
    int FLASH_RED_EYE = 4;
    String INTENT_SCAN_RESULT = "SCAN_RESULT";
    String INTENT_SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
    String PARAM_PAGE = "page";
    String PARAM_MODEL = "model";

    /**
     * The extra keys differ from the constant names, for example INTENT_MULTI_SCAN_DEFAULT is
     * "scanConfigList", so both sides must use these constants.
     */
    String INTENT_MULTI_SCAN_LIST = "defaultSelect";
    String INTENT_MULTI_SCAN_DESC = "scanDesc";
    String INTENT_MULTI_SCAN_DEFAULT = "scanConfigList";

    String INTENT_MULTI_SCAN_CAMERA = "cameraConfig";
    String INTENT_MULTI_RESULT_SCAN_CAMERA = "scanCameraResult";

    String INTENT_MULTI_SCAN_SCENE = "scanScene";

    int REQUEST_CODE_PHOTO = 0x1113;

    int RESULT_CODE_ERROR = 404;

    int RESULT_CODE_MULTI_CAMERA = 0x2;
    int RESULT_CODE_MULTI_SCAN = 0x3;
}
