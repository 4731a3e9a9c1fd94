// Stand-in for the fingerprint reader SDK's native library, which can't be had here (see README).
package com.mivovex.SDK.AndroidBSP;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * @details Stand-in for the reader SDK's native library, which drives the USB fingerprint reader
 * and can't be had here. It holds only the members that MivovexBiometric and USBCommandThread use:
 * it opens the reader through UsbManager, reads its images with USBCommandThread and rates them.
 * It makes no licence decision; the key is not read.
 */
public class NBioBSPJNI {

	/** Product id of the reader to open, 0 for the first one; OpenDevice records the opened one. */
	public static int CURRENT_PRODUCT_ID = 0;

	public static final int ERROR_NONE = 0;
	public static final int ERROR_DEVICE_NOT_FOUND = 0x0101;
	public static final int ERROR_NO_PERMISSION = 0x0102;
	public static final int ERROR_DEVICE_OPEN_FAIL = 0x0103;
	public static final int ERROR_DEVICE_IO = 0x0104;
	public static final int ERROR_DEVICE_NOT_OPENED = 0x0105;
	public static final int ERROR_CAPTURE_TIMEOUT = 0x0401;
	public static final int ERROR_CAPTURE_CANCELED = 0x0402;
	public static final int ERROR_INVALID_HANDLE = 0x0403;

	/** What OnCaptured answers to accept an image. */
	public static final int CAPTURE_ACCEPT = 513;

	private static final int REQUEST_IMAGE = 241;
	private static final int POLL_INTERVAL_MS = 50;

	public interface CAPTURE_CALLBACK {
		int OnCaptured(CAPTURED_DATA capturedData);

		void OnConnected();

		void OnDisConnected();
	}

	public class INIT_INFO_0 {
		public int DefaultTimeout;
		public int EnrollImageQuality;
		public int IdentifyImageQuality;
		public int VerifyImageQuality;
		public int SecurityLevel;
		public int SamplesPerFinger;
	}

	/** The captured image that stands for the FIR. */
	public class FIR_HANDLE {
		byte[] image;
	}

	public class CAPTURED_DATA {
		int deviceError;
		int imageQuality;

		public int getDeviceError() {
			return deviceError;
		}

		public int getImageQuality() {
			return imageQuality;
		}
	}

	public class FIR_TEXTENCODE {
		public String TextFIR;
	}

	private final Context context;
	private final CAPTURE_CALLBACK callback;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private UsbDeviceConnection connection;
	private UsbEndpoint endpointIn;
	private int openedDeviceId;
	private INIT_INFO_0 initInfo;
	private int errorCode = ERROR_NONE;
	private volatile boolean canceled;

	public NBioBSPJNI(String licenseKey, Context context, CAPTURE_CALLBACK callback) {
		this.context = context;
		this.callback = callback;
	}

	public boolean IsErrorOccured() {
		return errorCode != ERROR_NONE;
	}

	public int GetErrorCode() {
		return errorCode;
	}

	public void SetInitInfo(INIT_INFO_0 info) {
		initInfo = info;
		errorCode = ERROR_NONE;
	}

	/**
	 * Opens the reader with product id CURRENT_PRODUCT_ID (any when 0). OnConnected, or
	 * OnDisConnected when it fails, is called afterwards on the main thread, never from here.
	 */
	public void OpenDevice() {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbDevice device = null;
		for (UsbDevice candidate : manager.getDeviceList().values()) {
			if (CURRENT_PRODUCT_ID == 0 || candidate.getProductId() == CURRENT_PRODUCT_ID) {
				device = candidate;
				break;
			}
		}
		if (device == null || !manager.hasPermission(device)) {
			fail(device == null ? ERROR_DEVICE_NOT_FOUND : ERROR_NO_PERMISSION);
			return;
		}
		UsbDeviceConnection opened = manager.openDevice(device);
		UsbInterface usbInterface = device.getInterface(0);
		if (opened == null || !opened.claimInterface(usbInterface, true)) {
			fail(ERROR_DEVICE_OPEN_FAIL);
			return;
		}
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				endpointIn = endpoint;
			}
		}
		connection = opened;
		openedDeviceId = device.getDeviceId();
		CURRENT_PRODUCT_ID = device.getProductId();
		errorCode = ERROR_NONE;
		mainHandler.post(callback::OnConnected);
	}

	private void fail(int error) {
		errorCode = error;
		mainHandler.post(callback::OnDisConnected);
	}

	/** 0 with the device id in the buffer while a reader is open. */
	public int getDeviceID(byte[] deviceId) {
		if (connection == null) {
			errorCode = ERROR_DEVICE_NOT_OPENED;
			return errorCode;
		}
		ByteBuffer.wrap(deviceId).putInt(openedDeviceId);
		return ERROR_NONE;
	}

	/**
	 * Reads images from the reader until captureCallback accepts one, CaptureCancel is called or
	 * timeout ms pass. The accepted image goes into hCapturedFIR. Blocks the caller.
	 */
	public int Capture(int purpose, FIR_HANDLE hCapturedFIR, int timeout, FIR_HANDLE hAuditFIR, CAPTURED_DATA capturedData, CAPTURE_CALLBACK captureCallback, int option, Object windowOption) {
		canceled = false;
		capturedData.deviceError = ERROR_NONE;
		capturedData.imageQuality = 0;
		if (connection == null) {
			errorCode = ERROR_DEVICE_NOT_OPENED;
			capturedData.deviceError = errorCode;
			return errorCode;
		}
		HandlerThread looperThread = new HandlerThread("NBioBSPCapture");
		looperThread.start();
		BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
		Handler handler = new Handler(looperThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(Message.obtain(msg));
			}
		};
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
		try {
			while (!canceled) {
				long left = deadline - System.nanoTime();
				if (left <= 0) {
					return captureError(capturedData, ERROR_CAPTURE_TIMEOUT, false);
				}
				new USBCommandThread(connection, handler, new ControlCommandVo(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN, REQUEST_IMAGE, 0, 0, new byte[1], 1), endpointIn).start();
				Message reply = replies.poll(left, TimeUnit.NANOSECONDS);
				if (reply == null) {
					continue;
				}
				if (reply.what != REQUEST_IMAGE || reply.arg1 == 0) {
					return captureError(capturedData, ERROR_DEVICE_IO, true);
				}
				if (reply.arg2 == 0) {
					// no finger on the reader yet
					Thread.sleep(POLL_INTERVAL_MS);
					continue;
				}
				byte[] image = (byte[]) reply.obj;
				capturedData.imageQuality = imageQuality(image);
				if (captureCallback.OnCaptured(capturedData) == CAPTURE_ACCEPT) {
					hCapturedFIR.image = image;
					errorCode = ERROR_NONE;
					return errorCode;
				}
			}
			return captureError(capturedData, ERROR_CAPTURE_CANCELED, false);
		} catch (InterruptedException e) {
			return captureError(capturedData, ERROR_CAPTURE_CANCELED, false);
		} finally {
			looperThread.quitSafely();
		}
	}

	private int captureError(CAPTURED_DATA capturedData, int error, boolean deviceError) {
		errorCode = error;
		capturedData.imageQuality = 0;
		capturedData.deviceError = deviceError ? error : ERROR_NONE;
		return error;
	}

	/**
	 * Quality 0 to 100 from the ridges' contrast: the pixels' standard deviation, 100 from 64 grey
	 * levels up. An even image, such as an empty reader, rates 0.
	 */
	static int imageQuality(byte[] image) {
		double sum = 0;
		double squares = 0;
		for (byte b : image) {
			int pixel = b & 0xff;
			sum += pixel;
			squares += pixel * pixel;
		}
		double mean = sum / image.length;
		double deviation = Math.sqrt(Math.max(0, squares / image.length - mean * mean));
		return (int) Math.min(100, Math.round(deviation * 100 / 64));
	}

	public void CaptureCancel() {
		canceled = true;
	}

	/** The FIR's text form: the base64 SHA-256 digest of the captured image. */
	public void GetTextFIRFromHandle(FIR_HANDLE hFIR, FIR_TEXTENCODE textFIR) {
		if (hFIR.image == null) {
			errorCode = ERROR_INVALID_HANDLE;
			return;
		}
		try {
			textFIR.TextFIR = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(hFIR.image));
			errorCode = ERROR_NONE;
		} catch (NoSuchAlgorithmException e) {
			errorCode = ERROR_INVALID_HANDLE;
		}
	}

	public void dispose() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
