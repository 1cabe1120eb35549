/*
 * Holds one reply: its command code, a success flag and its payload bytes, all in public fields.
 */
package com.vellelin.binocular.tcp.base;

public class ResponseBean {

    public byte[] cmd;
    public boolean isOk;
    public byte[] data;

    public ResponseBean() {
    }

    public ResponseBean(byte[] cmd, boolean isOk, byte[] data) {
        this.cmd = cmd;
        this.isOk = isOk;
        this.data = data;
    }
}
