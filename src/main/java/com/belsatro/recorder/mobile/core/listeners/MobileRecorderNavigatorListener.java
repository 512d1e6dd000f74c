/*
 * Callbacks a navigator raises for its dialog: page size reports, recording start with its device,
 * recording stop and closing.
 */
package com.belsatro.recorder.mobile.core.listeners;

import com.belsatro.recorder.mobile.core.models.MobileDeviceInfo;

public interface MobileRecorderNavigatorListener {

    void onLayoutResized(float devicePixelRatio, int width, int height);

    void onClose();

    void onRecordingStarted(MobileDeviceInfo deviceInfo);

    void onRecordingStopped();
}
