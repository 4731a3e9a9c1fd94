/*
 * Runs one USB control transfer described by a ControlCommandVo off the caller's thread and
 * reports the outcome to a Handler as a single Message. The message's what is the request code,
 * arg1 is 1 when the control transfer returned a non-negative size and 0 otherwise, and obj
 * carries the payload. For request 241 it then pulls a large block through bulk reads on
 * endpointIn, with total and chunk sizes chosen by NBioBSPJNI.CURRENT_PRODUCT_ID, and sets arg2
 * from the last read. Any exception instead sends an empty message whose what is 0.
 */
package com.mivovex.SDK.AndroidBSP;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Handler;
import android.os.Message;

/**
 * @details Handle communication when using the USB connection using an USBDeviceConnection object.
 */
public class USBCommandThread extends Thread implements StaticVals{

	private final static String TAG = USBCommandThread.class.getSimpleName();

	UsbDeviceConnection usbDeviceConnection;
	Handler handler;
	ControlCommandVo commandVo;
	UsbEndpoint endpointIn;

	public USBCommandThread( UsbDeviceConnection usbDeviceConnection , Handler handler, ControlCommandVo commandVo){
		this.usbDeviceConnection = usbDeviceConnection;
		this.handler = handler;
		this.commandVo = commandVo;

	}

	/**
	 * Only this constructor sets endpointIn, which the bulk reads of request 241 use; the other
	 * one leaves it null.
	 */
	public USBCommandThread( UsbDeviceConnection usbDeviceConnection , Handler handler, ControlCommandVo commandVo, UsbEndpoint	endpointIn){
		this.usbDeviceConnection = usbDeviceConnection;
		this.handler = handler;
		this.commandVo = commandVo;
		this.endpointIn = endpointIn;
	}


	public void run(){

		try{
			Message msg = Message.obtain();
			msg.what  = commandVo.getRequest();
			// Timeout is 10000 ms; a negative result means the transfer failed and skips all
			// payload handling.
			int resultSize = usbDeviceConnection.controlTransfer(
					commandVo.getRequestType(),
					commandVo.getRequest(),
					commandVo.getValue(),
					commandVo.getIndex(),
					commandVo.getBuffer(),
					commandVo.getLength(),
					10000
					);

			if(resultSize >= 0){

				if(commandVo.getRequest() == 241){
					byte[] buffer = null;
					if(NBioBSPJNI.CURRENT_PRODUCT_ID == 1538 || NBioBSPJNI.CURRENT_PRODUCT_ID == 256){
						// Chunks of up to 512 bytes fill 400384 bytes; a read may return fewer bytes
						// than asked, so reads go on until the buffer is full.
						buffer = new byte[400384];
						int count = 0;
						while(count < buffer.length){
							byte[] bt = new byte[512];
							resultSize = usbDeviceConnection.bulkTransfer(endpointIn, bt, Math.min(bt.length, buffer.length - count), 10000);
							// arg2 ends as 1 only if the last read succeeded; after a failed read
							// the partly filled buffer is still sent as obj.
							if(resultSize < 0){
								msg.arg2 = 0;
								break;
							}else{
								System.arraycopy(bt, 0, buffer, count, resultSize);
								count += resultSize;
								msg.arg2 = 1;
							}
						}
					}else{
						// Chunks of up to 15360 bytes fill 307200 bytes.
						buffer = new byte[307200];
						int count = 0;
						while(count < buffer.length){
							byte[] bt = new byte[15360];
							resultSize = usbDeviceConnection.bulkTransfer(endpointIn, bt, Math.min(bt.length, buffer.length - count), 10000);
							if(resultSize < 0){
								msg.arg2 = 0;
								break;
							}else{
								System.arraycopy(bt, 0, buffer, count, resultSize);
								count += resultSize;
								msg.arg2 = 1;
							}
						}
					}
					if(buffer != null){
						msg.obj = buffer;
					}
				}else if(commandVo.getRequest() == 144){
					// Waits 50 ms before replying; an interrupt here lands in the catch and sends
					// the what-0 message.
					Thread.sleep(50);
					msg.obj = commandVo.getBuffer();
				}else{
					msg.obj = commandVo.getBuffer();
				}

				msg.arg1 = 1;

			}else{
				msg.arg1 = 0;
			}

			handler.sendMessage(msg);
		}catch(Exception e){
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		}


	}
}
