package com.kms.katalon.constants;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the host's image registry: blank 48x48 images in place of the host's art.
 */
public class ImageConstants {

    public static final Image RECORDER_NEW_LOGO_DARK_48 = new Image(Display.getDefault(), 48, 48);

    public static final Image RECORDER_NEW_LOGO_LIGHT_48 = new Image(Display.getDefault(), 48, 48);
}
