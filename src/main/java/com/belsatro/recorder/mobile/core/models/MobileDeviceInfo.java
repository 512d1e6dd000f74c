/*
 * Immutable name and platform of a device, built from the main page's start report and passed into
 * the device page's URL.
 */
package com.belsatro.recorder.mobile.core.models;

public class MobileDeviceInfo {

    private final String name;
    private final String platform;

    public MobileDeviceInfo(String name, String platform) {
        this.name = name;
        this.platform = platform;
    }

    public String getName() {
        return name;
    }

    public String getPlatform() {
        return platform;
    }
}
