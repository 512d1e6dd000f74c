package com.kms.katalon.composer.components.util;

import com.equo.chromium.swt.Browser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Stand-in for the host's widget builder: only the browser builder the recorder uses.
 */
public class ComponentBuilder {

    public static BrowserBuilder browser(Composite parent) {
        return new BrowserBuilder(new Browser(parent, SWT.NONE));
    }

    public static class BrowserBuilder {

        private final Browser browser;

        private BrowserBuilder(Browser browser) {
            this.browser = browser;
        }

        public BrowserBuilder defaultBrowserConfig() {
            browser.setJavascriptEnabled(true);
            return this;
        }

        public BrowserBuilder fill() {
            browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            return this;
        }

        public Control build() {
            return browser;
        }
    }
}
