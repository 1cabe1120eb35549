/*
 * Declares an empty public class with no fields or methods.
 */
package com.vellelin.binocular.bean;

public class DeviceInfoBean_$$ExternalSynthetic0
{
}
