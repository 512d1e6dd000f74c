/*
 * Contract between the recorder dialog and its web pages: set up the main page, take a listener,
 * load a device page into another browser, or close with or without saving the configuration.
 */
package com.belsatro.recorder.mobile.core.presentation;

import com.equo.chromium.swt.Browser;
import com.belsatro.recorder.mobile.core.listeners.MobileRecorderNavigatorListener;
import com.belsatro.recorder.mobile.core.models.MobileDeviceInfo;

public interface IMobileRecorderNavigator {

    void init(Browser browser);

    void setRecorderDialogListener(MobileRecorderNavigatorListener listener);

    void initDeviceView(Browser browser, MobileDeviceInfo deviceInfo);

    void retrieveConfigurationBeforeClosing();

    void close();
}
