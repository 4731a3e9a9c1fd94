/*
 * Cordova plugin that connects JavaScript actions to a fingerprint SDK and answers through the
 * CallbackContext saved by the latest execute call. execute dispatches on the action name,
 * ignoring case. checkOTGSupport uses FeatureParser on the system USB host permission file, and
 * setOptions pushes capture settings into the SDK. A capture first calls openDevice. If the device
 * is already open, it captures at once. Otherwise the SDK later calls OnConnected, which captures
 * with the saved request data. During a capture, OnCaptured decides from image quality whether the
 * sample is accepted. m_openStatus tracks the device across these callbacks.
 */
package com.dallarix.mivovex.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.mivovex.SDK.AndroidBSP.NBioBSPJNI;

import java.nio.ByteBuffer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class MivovexBiometric extends CordovaPlugin implements NBioBSPJNI.CAPTURE_CALLBACK {

    public static final String CHECK_USB = "checkOTGSupport";
    public static final String OPEN_DEVICE = "openDevice";
    public static final String CLOSE_DEVICE = "closeDevice";
    public static final String CAPTURE = "capture";
    public static final String START_REGISTRATION = "startRegistration";
    public static final String STOP_REGISTRATION = "stopRegistration";
    public static final String SET_OPTIONS = "setOptions";
    public static final String TAG = "MivovexBiometric";
    
    private static final int DEVICE_CLOSED = 0;
    private static final int DEVICE_OPENING = 1;
    private static final int DEVICE_OPEN = 2;
    
    /**
     * Moves from CLOSED to OPENING in openDevice, to OPEN in OnConnected, and back to CLOSED in
     * OnDisConnected.
     */
    private int m_openStatus = DEVICE_CLOSED;

    /**
     * Replaced on every execute call, so replies from SDK callbacks go to whichever call came
     * last.
     */
    private CallbackContext m_context;
    /**
     * Kept so OnConnected can start the capture after an asynchronous open.
     */
    private JSONObject m_JSONdata;

    private ProgressDialog m_progressDialog;
    private Toast m_toast = null;

    private FeatureParser usbHost;
    
    /* JNI Initialize */
    private NBioBSPJNI bsp;
    /**
     * Quality threshold used by OnCaptured. setDeviceInfo overwrites it with the identify quality,
     * so initialize sets it to 80.
     */
    private int m_bioImageQuality = 60;

    @Override
    public void pluginInitialize() {
        Log.v(TAG, "plugin initialize");
        this.initialize();
    }

    @Override
    public void onReset() {
        Log.v(TAG, "onReset");
    }

    /**
     * Cancels any capture in progress when the activity stops.
     */
    public void onStop() {
        Log.v(TAG, "onStop");
        if (bsp != null) {
            bsp.CaptureCancel();
        }
    }

    public void onStart() {
        Log.v(TAG, "onStart");
        closeMessage();
    }

    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        closeMessage();
        // Releases the SDK instance, so a later capture has to initialize it again.
        closeDevice();
    }

    private void sendPluginOKMessage(int code, String message) throws Exception {
        sendPluginMessage(PluginResult.Status.OK, true, code, message);
    }

    private void sendPluginErrorMessage(int code, String message) throws Exception {
        sendPluginMessage(PluginResult.Status.ERROR, false, code, message);
    }

    /**
     * The reply is a JSON object of status, code and message, where status is true only for an OK
     * plugin result.
     */
    private void sendPluginMessage(PluginResult.Status pluginStatus, boolean status, int code, String message) throws Exception {
        JSONObject result = new JSONObject();
        result.put("status", status);
        result.put("code", code);
        result.put("message", message);
        m_context.sendPluginResult(new PluginResult(pluginStatus, result));
    }
    
    /**
     * Returns 0 on success or GENERAL_ERROR if anything throws, including when bsp is null.
     * imageQuality feeds both the SDK's identify quality and the OnCaptured threshold.
     */
    private int setDeviceInfo(int verifyImageQuality, int imageQuality, int enrollImageQuality, int samplesPerFinger, int securityLevel, int identifyTimeout) {
        int result = 0;
        
        try {
            NBioBSPJNI.INIT_INFO_0 init_info_0 = bsp.new INIT_INFO_0();
            
            init_info_0.DefaultTimeout = identifyTimeout;
            init_info_0.EnrollImageQuality = enrollImageQuality;
            init_info_0.IdentifyImageQuality = imageQuality;
            init_info_0.VerifyImageQuality = verifyImageQuality;
            init_info_0.SecurityLevel = securityLevel;
            init_info_0.SamplesPerFinger = samplesPerFinger;

            bsp.SetInitInfo(init_info_0);
            m_bioImageQuality = imageQuality;
        } catch(Exception e) {
            result = GENERAL_ERROR;
        }

        return result;
    }

    private static final int NOT_SUPPORTED = -1;
    private static final int GENERAL_ERROR = -2;
    
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        m_context = callbackContext;
        Log.v(TAG, "execute : action =" + action);
        try {

            if (SET_OPTIONS.equalsIgnoreCase(action)) {

                // Options are the first array element. A missing key makes getInt throw, and the
                // outer catch then sends GENERAL_ERROR with the exception message.
                JSONObject options = data.getJSONObject(0);

                int retVal = this.setDeviceInfo(
                    options.getInt("bioVerifyImageQuality"),
                    options.getInt("bioIdentifyImageQuality"),
                    options.getInt("bioEnrollImageQuality"),
                    options.getInt("bioSamplesPerFinger"),
                    options.getInt("bioIdentifySecurityLevel"),
                    options.getInt("bioIdentifyTimeout")
                );

                if (retVal == 0) {
                    sendPluginOKMessage(0, "");
                } else {
                    sendPluginErrorMessage(GENERAL_ERROR, "");
                }

            } else if (CAPTURE.equalsIgnoreCase(action)) {

                Log.v(TAG, "start capture");

                m_JSONdata = data.getJSONObject(0);
                // When the device was not yet open, openDevice only begins opening, and the
                // capture then runs from OnConnected instead of here.
                this.openDevice();
                if (m_openStatus == DEVICE_OPEN) {
                    this.doCapture(m_JSONdata);
                }

            } else if (OPEN_DEVICE.equalsIgnoreCase(action)) {
                Log.v(TAG, "open device");
                sendPluginErrorMessage(NOT_SUPPORTED, "");

            } else if (CHECK_USB.equalsIgnoreCase(action)) {
                Log.v(TAG, "check usb device");
                usbHost = new FeatureParser("/system/etc/permissions/android.hardware.usb.host.xml");
                usbHost.check();
                int result = usbHost.getResult();
                // Only OK counts as support; NOT_FOUND, NOT_ENABLED and the other codes are all
                // reported as NOT_SUPPORTED.
                boolean isSupported = result == FeatureParser.OK;
                if(isSupported){
                  sendPluginOKMessage(0, "");
                } else {
                  sendPluginErrorMessage(NOT_SUPPORTED, "");
                }
            } else if (CLOSE_DEVICE.equalsIgnoreCase(action)) {
                sendPluginErrorMessage(NOT_SUPPORTED, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, "exception");
            Log.v(TAG, "error: " + e.getMessage());
            try {
                sendPluginErrorMessage(GENERAL_ERROR, e.getMessage());
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
        // Returns true for every action, including unknown ones, which get no reply.
        return true;
    }

    private void doCapture(JSONObject data) throws Exception {
        this.showMessage("Waiting for Fingerprint", "Please make sure that the finger is properly placed in the biometric device.");
        JSONObject jsonObject = new JSONObject();

        // deviceTimeout is in seconds. For example, 15 becomes 15000 ms, while 0 or any negative
        // value falls back to 30000 ms.
        int timeout = data.getInt("deviceTimeout");
        timeout = timeout * 1000; // seconds to milliseconds
        if (timeout < 1000) {
            timeout = 30000; // defaulted to 30 seconds
        }

        Log.v(TAG, "capture");
        
        NBioBSPJNI.FIR_HANDLE hCapturedFIR = bsp.new FIR_HANDLE();
        NBioBSPJNI.FIR_HANDLE hAuditFIR = bsp.new FIR_HANDLE();
        NBioBSPJNI.CAPTURED_DATA capturedData = bsp.new CAPTURED_DATA();

        // Passing this as the callback makes the SDK consult OnCaptured for each sample.
        int res = bsp.Capture(2, hCapturedFIR, timeout, hAuditFIR, capturedData, this, 0, null);
        Log.v(TAG, "capture result: " + capturedData.getDeviceError() + " quality: " + capturedData.getImageQuality() + " : " + res);
        // A device error takes precedence over quality. Zero quality with no device error, such as
        // a timeout or a cancel, sends the SDK's return code.
        if (capturedData.getDeviceError() != 0) {
            sendPluginErrorMessage(capturedData.getDeviceError(), "");
        } else if (capturedData.getImageQuality() > 0) {
            
            NBioBSPJNI.FIR_TEXTENCODE textSavedFIR = bsp.new FIR_TEXTENCODE();
            bsp.GetTextFIRFromHandle(hCapturedFIR, textSavedFIR);
            String template = textSavedFIR.TextFIR;
            Log.v(TAG, "template captured");
            // The template text travels in the message field, with the SDK's current error code as
            // the code.
            sendPluginOKMessage(bsp.GetErrorCode(), template);
        } else {
            sendPluginErrorMessage(res, "");
        }
    }

    @Override
    public int OnCaptured(NBioBSPJNI.CAPTURED_DATA capturedData) {
        int quality = capturedData.getImageQuality();
        Log.v(TAG, "callback: " + capturedData.getDeviceError() + " quality: " + quality);            
        this.closeMessage();

        // Returns 513 when the sample meets the threshold and 0 otherwise. For example, with a
        // threshold of 80, a quality of 75 returns 0 and a quality of 85 returns 513.
        return (quality >= m_bioImageQuality) ? 513 : 0;
    }

    @Override
    public void OnConnected() {
        Log.v(TAG, "device ready. ");
        this.showMessage("Success", "Device ready.");
        // The pending capture starts at once with the data saved by the last capture action.
        // A failure is answered with GENERAL_ERROR, as in execute.
        m_openStatus = DEVICE_OPEN;
        
        try {
            this.doCapture(m_JSONdata);
        } catch (Exception e) {
            try {
                sendPluginErrorMessage(GENERAL_ERROR, e.getMessage());
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

    }

    @Override
    public void OnDisConnected() {
        Log.v(TAG, "on disconnected.");   
        
        this.closeMessage();
        
        // An error is reported only when the disconnect happens while opening; a disconnect from
        // an open device just resets the state.
        if (m_openStatus == DEVICE_OPENING && bsp != null) {

            try {
            int res = bsp.GetErrorCode();
            Log.v(TAG, "disconnection error: " + res);
            sendPluginErrorMessage(bsp.GetErrorCode(), "");
            } catch (Exception e) {
            }
        }

        m_openStatus = DEVICE_CLOSED;
    }

    private Activity getApplicationActivity(){
        return cordova.getActivity();
    }

    private Context getApplicationContext(){
        return this.getApplicationActivity().getApplicationContext();
    }

    private void openDevice() throws Exception {
        Log.v(TAG, "opening device ");
        
        // After closeDevice has cleared bsp, the SDK is recreated here.
        if (bsp == null) {
            this.initialize();
        }
        
        int isDeviceOpen = this.isDeviceOpen();
        
        // Any non-zero value from isDeviceOpen means the device is not open.
        if (isDeviceOpen != 0) {
            Log.v(TAG, "device not open: " + bsp.GetErrorCode());
            this.showMessage("Please Wait", "Opening Device.. Please Wait.");
            m_openStatus = DEVICE_OPENING; // set to opening device
            bsp.OpenDevice();

        }

        closeMessage();
    }

    private int isDeviceOpen() {
        // 261 is returned when no SDK instance exists, so openDevice treats that case as not open.
        int result = 261;

        if (bsp != null) {
            // An 8-byte buffer receives the device ID; only the return code is used.
            ByteBuffer deviceId = ByteBuffer.allocate(8);
            result = bsp.getDeviceID(deviceId.array());
        }

        return result;
    }


    private boolean closeDevice() {
        Log.v(TAG, "closing device ");
        this.showMessage("Please Wait", "Closing Device..");
        int errorCode = 0;

        try {
            if (bsp != null) {
                errorCode = bsp.GetErrorCode();
                bsp.dispose();

                // Clearing the reference makes the next openDevice call initialize again and keeps
                // onStop from using a disposed instance.
                bsp = null;
                Log.v(TAG, "device closed: " + errorCode);
            }
        } catch (Exception e) {
        }

        closeMessage();

        return true;

    }


    //show message as a toast
    private void showMessage(final String title, final String message) {
        Log.v(TAG, "show message: " + message);
        // The toast is created and changed on the UI thread. One toast instance is reused, so each
        // new message replaces the text of the previous one.
        this.getApplicationActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (m_toast == null) {
                    Log.v(TAG, "create toast.");
                    m_toast = Toast.makeText(getApplicationActivity(), message, Toast.LENGTH_SHORT);
                }
                m_toast.setText(message);
                m_toast.setDuration(Toast.LENGTH_SHORT);
                m_toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                m_toast.show();
            }
        });

    }

    //close message screen
    private void closeMessage() {
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
        }
    }

    private void initialize() {
        Log.v(TAG, "initialize");

        // The product ID is set before the SDK instance is constructed.
        NBioBSPJNI.CURRENT_PRODUCT_ID = 0;	
        bsp = new NBioBSPJNI("YOUR_MIVOVEX_LICENSE_KEY", this.getApplicationActivity(), this);

        if (bsp != null && bsp.IsErrorOccured()) {
            Log.v(TAG, "error: " + bsp.GetErrorCode());
        }

        if (bsp != null) { // set device default options
            // Defaults are quality 80 for verify, identify and enroll, 1 sample per finger,
            // security level 8 and a 10000 timeout; this also sets m_bioImageQuality to 80.
            this.setDeviceInfo(80, 80, 80, 1, 8, 10000);
        }
    }
}
