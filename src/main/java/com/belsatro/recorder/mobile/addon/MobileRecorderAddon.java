package com.belsatro.recorder.mobile.addon;

import com.belsatro.recorder.mobile.core.presentation.IMobileRecorderNavigator;
import com.belsatro.recorder.mobile.core.presentation.MobileRecorderNavigator;

import jakarta.annotation.PostConstruct;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Holds the context statically so dialogs reach it without injection; initialize() before init()
 * has run throws NullPointerException.
 */
public class MobileRecorderAddon {

    private static IEclipseContext context;

    @PostConstruct
    public void init(IEclipseContext eclipseContext) {
        context = eclipseContext;
    }

    /**
     * Gives each recorder dialog a fresh navigator; the dialog calls this from its constructor,
     * before its navigator field is injected.
     */
    public static void initialize() {
        context.set(IMobileRecorderNavigator.class, new MobileRecorderNavigator());
    }
}
