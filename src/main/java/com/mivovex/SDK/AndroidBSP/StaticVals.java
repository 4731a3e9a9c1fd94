package com.mivovex.SDK.AndroidBSP;

/**
 * @details Shared values of the SDK's USB classes. USBCommandThread uses none of them yet.
 */
public interface StaticVals {
}
