/*
 * Bridges the recorder's bundled web pages to a Java listener. init registers four functions the
 * page can call: three hand their call to the listener later on the UI thread, and the fourth
 * returns the saved configuration from user preferences. It then loads the main page. The listener
 * must be set before the page calls those functions or close runs, since both use it directly.
 * retrieveConfigurationBeforeClosing asks the page for its configuration, stores it if it is a
 * string, then closes through the listener.
 */
package com.belsatro.recorder.mobile.core.presentation;

import com.equo.chromium.swt.Browser;
import com.equo.chromium.swt.BrowserFunction;
import com.belsatro.recorder.mobile.core.listeners.MobileRecorderNavigatorListener;
import com.belsatro.recorder.mobile.core.models.MobileDeviceInfo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import org.eclipse.swt.widgets.Display;

public class MobileRecorderNavigator implements IMobileRecorderNavigator {

    private static final String CONFIGURATION_KEY = "configuration";

    /**
     * Package node shared with the tests, which clear and read the same key, so a saved
     * configuration outlives this instance and this run.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(MobileRecorderNavigator.class);

    private Browser browser;
    private MobileRecorderNavigatorListener listener;

    @Override
    public void init(Browser browser) {
        this.browser = browser;
        Display display = browser.getDisplay();
        // Calls from the page reach the listener later: disposing a browser from inside its own
        // callback hangs WebKit.
        new BrowserFunction(browser, "onLayoutResized") {
            @Override
            public Object function(Object[] args) {
                // Page numbers arrive as Number objects, so each is narrowed here; a call of
                // onLayoutResized(1, 2000, 300) gives ratio 1.0f, width 2000 and height 300.
                display.asyncExec(() -> listener.onLayoutResized(((Number) args[0]).floatValue(),
                        ((Number) args[1]).intValue(), ((Number) args[2]).intValue()));
                return null;
            }
        };
        new BrowserFunction(browser, "onRecordingStarted") {
            @Override
            public Object function(Object[] args) {
                // Built at once from the two string arguments, name first and platform second, so
                // the queued task carries its own copy of them.
                MobileDeviceInfo deviceInfo = new MobileDeviceInfo((String) args[0], (String) args[1]);
                display.asyncExec(() -> listener.onRecordingStarted(deviceInfo));
                return null;
            }
        };
        new BrowserFunction(browser, "onRecordingStopped") {
            @Override
            public Object function(Object[] args) {
                display.asyncExec(() -> listener.onRecordingStopped());
                return null;
            }
        };
        new BrowserFunction(browser, "getSavedConfiguration") {
            @Override
            public Object function(Object[] args) {
                // Gives the page null when nothing has been saved yet, otherwise the stored string
                // as it was saved.
                return preferences.get(CONFIGURATION_KEY, null);
            }
        };
        // The trailing #/ selects the start route; the tests treat a URL ending in it as the
        // configuration page.
        browser.setUrl(resourceUrl("recorder/index.html") + "#/");
    }

    @Override
    public void setRecorderDialogListener(MobileRecorderNavigatorListener listener) {
        this.listener = listener;
    }

    @Override
    public void initDeviceView(Browser browser, MobileDeviceInfo deviceInfo) {
        // Name and platform are form-encoded, so a name of 'Pixel 7' travels as Pixel+7.
        browser.setUrl(resourceUrl("recorder/device.html") + "?name=" + encode(deviceInfo.getName())
                + "&platform=" + encode(deviceInfo.getPlatform()));
    }

    @Override
    public void retrieveConfigurationBeforeClosing() {
        Object configuration = browser.evaluate("return getConfiguration();");
        // Only a string result is kept, so a null or non-string answer leaves the previously saved
        // configuration in place.
        if (configuration instanceof String) {
            preferences.put(CONFIGURATION_KEY, (String) configuration);
        }
        // Closing happens whether or not anything was saved.
        close();
    }

    @Override
    public void close() {
        listener.onClose();
    }

    private static String resourceUrl(String name) {
        // A resource missing from the class path makes getResource return null, so this throws
        // instead of returning a URL.
        return MobileRecorderNavigator.class.getClassLoader().getResource(name).toExternalForm();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
