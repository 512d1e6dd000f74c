package com.equo.chromium.swt;

/**
 * Stand-in for Equo Chromium's page-to-Java function: SWT's own, on the stand-in browser.
 */
public class BrowserFunction extends org.eclipse.swt.browser.BrowserFunction {

    public BrowserFunction(Browser browser, String name) {
        super(browser, name);
    }
}
