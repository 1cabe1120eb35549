/*
 * Plain holder for the phone's Wi-Fi name, password and access-point type; the no-argument
 * constructor leaves the strings null and type zero.
 */
package com.vellelin.binocular.bean;

/**
 * WifiInfoBean
 *
 */
public class LastWifiInfoBean {

    /**
     * 手机连接的wifi名称
     */
    public String wifiName;
    /**
     * 手机连接的wifi密码
     */
    public String pwd;

    /**
     * 连接ap的类型 双目或者单目
     */
    public int type;

public LastWifiInfoBean() {
}

public LastWifiInfoBean(String wifiName, String pwd, int type) {
this.wifiName = wifiName;
this.pwd = pwd;
this.type = type;
}
}
