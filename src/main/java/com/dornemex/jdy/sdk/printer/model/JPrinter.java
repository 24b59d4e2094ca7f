/*
 * Describes one printer and gives printers a natural ordering: first by type, then by name, then
 * by the address fields that matter for that type. Network printers are told apart by IP and then
 * port, inner and system printers by name alone, and every other type by the address string.
 */
package com.dornemex.jdy.sdk.printer.model;

import com.dornemex.jdy.sdk.printer.utils.StringUtils;

import java.io.Serializable;

/**
 * 打印机对象
 */
public class JPrinter implements Serializable, Comparable<JPrinter> {
    private String type = "";//值类型, 目前支持network,bluetooth,innerPrinter,com,usb,systemPrinter（安卓系统打印）

    private String name = "";//打印机名

    private String printDeviceId = "";//打印机id

    private String address = "";//打印机地址

    private String networkIp;//打印机ip
    private String networkPort;//打印机port

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrintDeviceId() {
        return printDeviceId;
    }

    public void setPrintDeviceId(String printDeviceId) {
        this.printDeviceId = printDeviceId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNetworkIp() {
        return networkIp;
    }

    public void setNetworkIp(String networkIp) {
        this.networkIp = networkIp;
    }

    public String getNetworkPort() {
        return networkPort;
    }

    public void setNetworkPort(String networkPort) {
        this.networkPort = networkPort;
    }

    @Override
    public int compareTo(JPrinter o) {
        // A null argument sorts before any printer.
        if (o == null) return 1;

        if (StringUtils.compareNullable(getType(), o.getType()) == 0) {
            if (getName().compareTo(o.getName()) == 0) {
                //蓝牙、网络、USB等打印机还需比较地址
                switch (getType()) {
                    case "bluetooth":
                    case "com":
                    case "usb":
                    // Any type not listed, including an empty one, falls through here with
                    // bluetooth, com and usb and is ordered by address.
                    default:
                        return StringUtils.compareNullable(getAddress(), o.getAddress());
                    case "network":
                        if (StringUtils.compareNullable(getNetworkIp(), o.getNetworkIp()) == 0) {
                            // Ports compare as text, not numbers: "10000" sorts before "9100"
                            // because '1' comes before '9'.
                            return StringUtils.compareNullable(getNetworkPort(), o.getNetworkPort());
                        }
                        return StringUtils.compareNullable(getNetworkIp(), o.getNetworkIp());
                    case "innerPrinter":
                    case "systemPrinter":
                        // Two printers of these types with the same name compare as 0 whatever
                        // their addresses, so a TreeSet or TreeMap keeps only one of them.
                        return 0;
                }
            }
            // Only reached when names differ, so this gives their order.
            return StringUtils.compareNullable(getName(), o.getName());
        }
        return StringUtils.compareNullable(getType(), o.getType());
    }
    @Override
    public String toString() {
        // Prints each field in a fixed order; an unset IP or port appears as null.
        final StringBuilder sb = new StringBuilder("JPrinter{");
        sb.append("type='").append(type).append('\'');
        sb.append(", printDeviceId='").append(printDeviceId).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", address='").append(address).append('\'');
        sb.append(", networkIp='").append(networkIp).append('\'');
        sb.append(", networkPort='").append(networkPort).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
