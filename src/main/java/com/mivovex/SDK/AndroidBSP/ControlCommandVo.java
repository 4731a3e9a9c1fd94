/*
 * Immutable carrier for the six arguments of one USB control transfer, filled by the constructor
 * and read back through the getters.
 */
package com.mivovex.SDK.AndroidBSP;

/**
 * @details One USB control transfer: the arguments that USBCommandThread hands to
 * UsbDeviceConnection.controlTransfer.
 */
public class ControlCommandVo {

	private final int requestType;
	private final int request;
	private final int value;
	private final int index;
	private final byte[] buffer;
	private final int length;

	public ControlCommandVo(int requestType, int request, int value, int index, byte[] buffer, int length){
		this.requestType = requestType;
		this.request = request;
		this.value = value;
		this.index = index;
		// The array is kept by reference, so getBuffer returns the caller's own array, and an
		// incoming transfer can fill it with the received data.
		this.buffer = buffer;
		this.length = length;
	}

	public int getRequestType(){
		return requestType;
	}

	public int getRequest(){
		return request;
	}

	public int getValue(){
		return value;
	}

	public int getIndex(){
		return index;
	}

	public byte[] getBuffer(){
		return buffer;
	}

	public int getLength(){
		return length;
	}
}
