package com.kms.katalon.composer.components.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the host's colour helper: the theme is dark when the widget background is.
 */
public class ColorUtil {

    public static boolean isDarkTheme() {
        RGB background = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).getRGB();
        // Perceived brightness, 0 to 255
        return (background.red * 299 + background.green * 587 + background.blue * 114) / 1000 < 128;
    }
}
