/*
 * Carries the command bytes and payload parsed from one request frame.
 */
package com.vellelin.binocular.tcp;

public class RequestBean {

    public byte[] cmd;
    public byte[] data;
}
