package com.equo.chromium.swt;

import org.eclipse.swt.widgets.Composite;

/**
 * Stand-in for Equo Chromium's browser, which no registry serves: SWT's own browser (WebKitGTK on
 * Linux) under the same name.
 */
public class Browser extends org.eclipse.swt.browser.Browser {

    public Browser(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected void checkSubclass() {
        // SWT refuses subclasses outside its own package; this one is meant
    }
}
