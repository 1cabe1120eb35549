package com.vellelin.binocular.bean;

import java.util.Arrays;
import java.util.Objects;

/**
 * A device shown in the device list. Equal beans are one device, so the list holds it once.
 */
public class DeviceInfoBean {
    public String name;
    public boolean isConnected;
    public String ip;

    public DeviceInfoBean(String name, boolean isConnected, String ip) {
        this.name = name;
        this.isConnected = isConnected;
        this.ip = ip;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfoBean bean = (DeviceInfoBean) o;

        // The connection state is part of the identity, so the same name and ip, once connected
        // and once not, are two beans.
        if (isConnected != bean.isConnected) return false;
        return Objects.equals(name, bean.name) && Objects.equals(ip, bean.ip);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so the two must change together.
        return Arrays.hashCode(new Object[]{name, isConnected, ip});
    }
}
