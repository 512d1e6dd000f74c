/*
 * Contract for a recorder dialog that sets up its navigator on a given browser.
 */
package com.belsatro.recorder.mobile.core.presentation;

import com.equo.chromium.swt.Browser;

public interface IMobileRecorderDialog {

    void initNavigator(Browser browser);
}
