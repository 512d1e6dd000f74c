/*
 * Runs a two-window recorder UI as a blocking modal loop on the SWT display. open() queues
 * creation of a main shell that hosts a browser, binds the injected navigator to that browser, and
 * spins the event loop until isOpen is cleared. A display-wide filter cancels input aimed at
 * shells outside the recorder windows and, when such a shell activates, brings the recorder
 * windows back to the front. Navigator callbacks drive everything else: recording start opens a
 * device shell beside the main one, recording stop disposes it, layout events resize the main
 * shell according to the page its URL shows, and onClose tears both down and ends the loop. Shell
 * creation and disposal are queued on the display thread with asyncExec and syncExec.
 */
package com.belsatro.recorder.mobile.composer.dialogs;

import com.equo.chromium.swt.Browser;
import com.belsatro.recorder.mobile.addon.MobileRecorderAddon;
import com.belsatro.recorder.mobile.core.listeners.MobileRecorderNavigatorListener;
import com.belsatro.recorder.mobile.core.models.MobileDeviceInfo;
import com.belsatro.recorder.mobile.core.presentation.IMobileRecorderDialog;
import com.belsatro.recorder.mobile.core.presentation.IMobileRecorderNavigator;
import com.kms.katalon.composer.components.util.ColorUtil;
import com.kms.katalon.composer.components.util.ComponentBuilder;
import com.kms.katalon.constants.ImageConstants;

import jakarta.inject.Inject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the dialog toward callers and as the navigator's event listener. It holds references to
 * one main shell and one device shell, and these are rebuilt or disposed as recording starts and
 * stops.
 */
@SuppressWarnings("restriction")
public class MobileRecorderDialog implements IMobileRecorderDialog, MobileRecorderNavigatorListener {

    private static final Logger logger = LoggerFactory.getLogger(MobileRecorderDialog.class);
    /**
     * Lower-cased, and empty when the property is unset, so hideCloseButton can use a plain
     * substring test; for example "Mac OS X" becomes "mac os x" and contains "mac".
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    // URL suffixes used to tell which page the main browser is showing
    private static final String CONFIGURATION_PAGE_END_URL_PATTERN = "#/";
    /**
     * A URL ending in "#/recording" does not end in "#/", so the two suffix checks never both
     * match the same URL.
     */
    private static final String RECORDING_PAGE_END_URL_PATTERN = "#/recording";

    // Main dialog - configuration page
    private static int INITIAL_MAIN_DIALOG_WIDTH = 590;
    /**
     * Also the fallback target size when a configuration-page resize event reports a non-positive
     * width or height.
     */
    private static int INITIAL_MAIN_DIALOG_HEIGHT = 425;
    // Main dialog - recording page (larger initial size, resizable based on browser layout)
    private static int INITIAL_MAIN_DIALOG_RECORDING_WIDTH = INITIAL_MAIN_DIALOG_WIDTH;
    /**
     * Width stays at 590 while height grows from 425 to 800; handleRecordingStarted applies this
     * size each time recording starts.
     */
    private static int INITIAL_MAIN_DIALOG_RECORDING_HEIGHT = 800;

    // Main dialog width limit and device dialog initial size
    private static int MAX_MAIN_DIALOG_WIDTH = 900;
    /**
     * Caps only configuration-page resizing; the recording page can grow wider than this.
     */
    private static int INITIAL_DEVICE_DIALOG_WIDTH = 800;
    private static int INITIAL_DEVICE_DIALOG_HEIGHT = 1000;

    private static String DIALOG_TITLE = "Mobile Recorder";
    private static String DEVICE_DIALOG_TITLE = "Device";

    /**
     * Stored as false on both shells through setData; this class never reads the key back.
     */
    private static final String DATA_AUTOSCALE_DISABLED = "AUTOSCALE_DISABLED";

    /**
     * Loop condition of open(); the task queued by handleRecordingStarted checks it too, so no
     * device shell is built after the loop has ended.
     */
    private final AtomicBoolean isOpen = new AtomicBoolean(false);

    // Main dialog (configuration page + recording list)
    private Shell mainViewShell;
    private Browser mainViewBrowser;
    private Composite mainViewContent;

    // Device dialog (device screen preview)
    private Shell deviceViewShell;
    private Composite deviceViewContent;
    private Browser deviceViewBrowser;

    private int returnCode = SWT.CANCEL;
    /**
     * Read by onMainViewClose as the close veto; only closeMainView sets it to true, just before
     * it disposes the shell itself.
     */
    private boolean allowMainViewClose = false;
    /**
     * Kept so removeModalEventFilter can unregister the same instance; it is null whenever no
     * filter is installed.
     */
    private Listener modalEventFilter;
    // One instance, so the listener that closeMainView removes is the one that was added.
    private final Listener mainViewCloseListener = this::onMainViewClose;
    /**
     * Updated on every Activate of a recorder shell so raiseRecorderShells can give focus back to
     * the window the user last used.
     */
    private Shell lastFocusedRecorderShell;
    /**
     * Makes sure at most one raise task is queued at a time, so a burst of foreign activations
     * leads to a single reshuffle.
     */
    private final AtomicBoolean isRaising = new AtomicBoolean(false);

    /**
     * Must be injected before initNavigator or open run; the constructor does not touch it.
     */
    @Inject
    private IMobileRecorderNavigator navigator;

    /**
     * Shells are not created here, only in showMainView once open runs; the constructor only
     * initializes the addon.
     */
    @Inject
    public MobileRecorderDialog(Shell parent) {
        MobileRecorderAddon.initialize();
    }

    /**
     * Called from showMainView once the main browser exists; registering this as listener is what
     * routes resize, close and recording events back to this dialog.
     */
    @Override
    public void initNavigator(Browser browser) {
        navigator.init(browser);
        // Set the dialog as listener for recorder events
        navigator.setRecorderDialogListener(this);
    }

    /**
     * Blocks the caller, which must be the display thread, until closeModalDialog clears isOpen.
     * The main shell is built by the task queued in showMainView, which runs during the first
     * readAndDispatch. The finally block disposes both views and removes the filter even when an
     * exception leaves the loop. The method then returns returnCode, which starts as SWT.CANCEL
     * and is not changed in this class.
     */
    public int open() {
        isOpen.set(true);
        showMainView();
        Display display = Display.getDefault();
        // Installed before the loop so foreign windows are blocked from the first dispatched event
        // onward.
        installModalEventFilter(display);
        try {
            // closeModalDialog calls wake, so a display that is asleep returns and this condition
            // is checked again.
            while (isOpen.get()) {
                try {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                } catch (NullPointerException e) {
                    // Eclipse's ConsoleView.setWordWrap can throw an NPE while the loop dispatches;
                    // ignore the exception when it comes from there
                    boolean isKnownConsoleBug = Arrays.stream(e.getStackTrace())
                            .anyMatch(f -> "org.eclipse.ui.internal.console.ConsoleView".equals(f.getClassName())
                                    && "setWordWrap".equals(f.getMethodName()));
                    // Only NPEs raised inside the matching console frame keep the loop alive; any
                    // other NPE is logged and rethrown, and the finally block then tears the
                    // dialog down.
                    if (isKnownConsoleBug) {
                        logger.debug("Ignored NPE in recorder event loop (Eclipse ConsoleView.setWordWrap bug)", e);
                        continue;
                    }

                    logger.warn("Unexpected NPE in recorder event loop", e);
                    throw e;
                }
            }
        } finally {
            // The device view is disposed first, then the main view, and the filter is removed
            // last. onClose may already have disposed these widgets, in which case their
            // isDisposed checks skip them.
            closeDeviceView();
            closeMainView();
            removeModalEventFilter(display);
        }

        return returnCode;
    }

    /**
     * Builds the filter that gives the recorder modal behavior. Events on recorder shells and
     * their child shells pass unchanged, and an Activate there records the last focused recorder
     * shell. Activation of any other shell is allowed but queues a raise of the recorder windows.
     * Mouse, key and traverse events aimed at other shells are cancelled.
     */
    private void installModalEventFilter(Display display) {
        modalEventFilter = event -> {
            // Events whose widget is not a Control, such as display-level or menu-item events,
            // pass through untouched.
            if (!(event.widget instanceof Control)) {
                return;
            }

            Control control = (Control) event.widget;
            Shell eventShell = control.getShell();
            if (isRecorderShell(eventShell)) {
                if (event.type == SWT.Activate) {
                    lastFocusedRecorderShell = eventShell;
                }
                return;
            }

            if (event.type == SWT.Activate) {
                // Only the caller that flips the flag from false to true queues a task; later
                // activations are dropped until the task's finally resets it.
                if (isRaising.compareAndSet(false, true)) {
                    // Deferred so the raise runs after the foreign shell has finished activating,
                    // rather than inside that activation.
                    display.asyncExec(() -> {
                        try {
                            raiseRecorderShells();
                        } finally {
                            isRaising.set(false);
                        }
                    });
                }
            } else {
                // Both the type and doit are cleared so listeners on the foreign control see the
                // event as cancelled.
                event.type = SWT.None;
                event.doit = false;
            }
        };

        // Seven event types are registered here, and removeModalEventFilter must remove the same
        // seven.
        display.addFilter(SWT.Activate, modalEventFilter);
        display.addFilter(SWT.MouseDown, modalEventFilter);
        display.addFilter(SWT.MouseUp, modalEventFilter);
        display.addFilter(SWT.MouseDoubleClick, modalEventFilter);
        display.addFilter(SWT.KeyDown, modalEventFilter);
        display.addFilter(SWT.KeyUp, modalEventFilter);
        display.addFilter(SWT.Traverse, modalEventFilter);
    }

    /**
     * Returns without doing anything if the filter was never installed or was already removed, and
     * sets the field to null so a second call is also a no-op.
     */
    private void removeModalEventFilter(Display display) {
        if (modalEventFilter == null) {
            return;
        }

        display.removeFilter(SWT.Activate, modalEventFilter);
        display.removeFilter(SWT.MouseDown, modalEventFilter);
        display.removeFilter(SWT.MouseUp, modalEventFilter);
        display.removeFilter(SWT.MouseDoubleClick, modalEventFilter);
        display.removeFilter(SWT.KeyDown, modalEventFilter);
        display.removeFilter(SWT.KeyUp, modalEventFilter);
        display.removeFilter(SWT.Traverse, modalEventFilter);
        modalEventFilter = null;
    }

    /**
     * Stacks the other recorder shell first and then the shell to focus above it, so the focused
     * one ends on top and active. For example, if the device shell was last focused, the main
     * shell is moved up first and then the device shell is moved above it and activated. Shells
     * that are null, disposed or hidden are skipped.
     */
    private void raiseRecorderShells() {
        Shell toFocus = lastFocusedRecorderShell != null && !lastFocusedRecorderShell.isDisposed()
                ? lastFocusedRecorderShell
                : mainViewShell;
        // This also covers the case where lastFocusedRecorderShell is the main shell; the device
        // shell is then the other one and may be null before recording starts.
        Shell other = toFocus == mainViewShell ? deviceViewShell : mainViewShell;

        if (other != null && !other.isDisposed() && other.isVisible()) {
            other.moveAbove(null);
        }
        if (toFocus != null && !toFocus.isDisposed() && toFocus.isVisible()) {
            toFocus.moveAbove(null);
            toFocus.forceActive();
        }
    }

    /**
     * First checks identity with the two recorder shells, then walks up the parents, so dropdowns,
     * tooltips and menus parented to a recorder shell count as recorder shells.
     */
    private boolean isRecorderShell(Shell shell) {
        if (shell == mainViewShell || shell == deviceViewShell) {
            return true;
        }

        // Child shells (tooltips, combo dropdowns, menu dropdowns) should not be blocked
        Composite parent = shell.getParent();
        // The walk stops at a top-level shell, whose getParent returns null.
        while (parent != null) {
            if (parent == mainViewShell || parent == deviceViewShell) {
                return true;
            }
            parent = parent.getParent();
        }

        return false;
    }

    /**
     * Picks the page from the main browser's URL; both helpers treat a width or height of zero or
     * less as "not provided".
     */
    @Override
    public void onLayoutResized(float devicePixelRatio, int width, int height) {
        if (mainViewShell == null || mainViewShell.isDisposed()) {
            return;
        }

        // Recording page only grows; configuration page is capped to the limits
        if (isOnRecordingPage()) {
            resizeMainDialogOnRecordingPage(width, height);
        } else {
            resizeMainDialogOnConfigurationPage(width, height);
        }
    }

    /**
     * Disposes both views synchronously, then ends the loop in open(). The same close calls in
     * open's finally then find the widgets disposed and skip them.
     */
    @Override
    public void onClose() {
        closeDeviceView();
        closeMainView();
        closeModalDialog();
    }

    @Override
    public void onRecordingStarted(MobileDeviceInfo deviceInfo) {
        handleRecordingStarted(deviceInfo);
    }

    /**
     * Only the device shell goes away; the main shell and its browser stay open.
     */
    @Override
    public void onRecordingStopped() {
        closeDeviceView();
    }

    /**
     * Queued with asyncExec, so every field here is assigned on the display thread during open's
     * loop. The shell is centred using its initial size: on a client area at 0,0 sized 1920 by
     * 1080, x = (1920 - 590) / 2 = 665 and y = (1080 - 425) / 2 = 327, using integer division.
     */
    private void showMainView() {
        Display.getDefault().asyncExec(() -> {
            mainViewShell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
            mainViewShell.setData(DATA_AUTOSCALE_DISABLED, false);
            mainViewShell.setText(DIALOG_TITLE);
            mainViewShell.setSize(INITIAL_MAIN_DIALOG_WIDTH, INITIAL_MAIN_DIALOG_HEIGHT);
            mainViewShell.setImage(getLogo());

            GridLayout layout = new GridLayout(1, false);
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            layout.horizontalSpacing = 0;
            layout.verticalSpacing = 0;
            mainViewShell.setLayout(layout);

            // Handle close event
            mainViewShell.addListener(SWT.Close, mainViewCloseListener);

            // Content
            mainViewContent = new Composite(mainViewShell, SWT.NONE);
            mainViewContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            GridLayout contentLayout = new GridLayout(1, false);
            contentLayout.marginWidth = 0;
            contentLayout.marginHeight = 0;
            contentLayout.horizontalSpacing = 0;
            contentLayout.verticalSpacing = 0;
            mainViewContent.setLayout(contentLayout);

            // Center dialog on the monitor's client area
            Rectangle clientArea = mainViewShell.getMonitor().getClientArea();
            // This reads back the size just set, 590 by 425, before the browser or layout can
            // change it.
            Point currentSize = mainViewShell.getSize();

            int x = clientArea.x + (clientArea.width - currentSize.x) / 2;
            int y = clientArea.y + (clientArea.height - currentSize.y) / 2;
            mainViewShell.setLocation(x, y);

            // Create browser (shows configuration page first)
            mainViewBrowser = (Browser) ComponentBuilder.browser(mainViewContent)
                    .defaultBrowserConfig()
                    .fill()
                    .build();

            // The navigator is bound only after the browser is built, since it drives the
            // configuration page through this browser.
            initNavigator(mainViewBrowser);

            // Open dialog
            mainViewShell.open();
        });
    }

    /**
     * Queued on the display thread. It first grows the main shell to 590 by 800. If a device shell
     * already exists, it only reactivates it and restacks the main shell. Otherwise it builds the
     * device shell.
     */
    private void handleRecordingStarted(MobileDeviceInfo deviceInfo) {
        Display.getDefault().asyncExec(() -> {
            // The loop may have ended between the callback and this task running.
            if (!isOpen.get()) {
                return;
            }

            if (mainViewShell != null && !mainViewShell.isDisposed()) {
                mainViewShell.setSize(INITIAL_MAIN_DIALOG_RECORDING_WIDTH, INITIAL_MAIN_DIALOG_RECORDING_HEIGHT);
            }

            if (deviceViewShell != null && !deviceViewShell.isDisposed()) {
                // Device dialog already exists
                deviceViewShell.forceActive();

                // Update main dialog z-order
                sendShellToTop(mainViewShell);

                return;
            }

            // The style has no SWT.CLOSE flag, so only title, minimize, maximize and resize are
            // requested.
            deviceViewShell = new Shell(Display.getDefault(),
                    SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
            deviceViewShell.setData(DATA_AUTOSCALE_DISABLED, false);
            deviceViewShell.setText(DEVICE_DIALOG_TITLE);
            deviceViewShell.setSize(INITIAL_DEVICE_DIALOG_WIDTH, INITIAL_DEVICE_DIALOG_HEIGHT);
            deviceViewShell.setImage(getLogo());

            GridLayout layout = new GridLayout(1, false);
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            layout.horizontalSpacing = 0;
            layout.verticalSpacing = 0;
            deviceViewShell.setLayout(layout);

            // Prevent closing the device dialog from X button
            deviceViewShell.addListener(SWT.Close, event -> {
                // Vetoing every close request means the device shell is disposed only through
                // closeDeviceView.
                event.doit = false;
            });
            // This does something only on macOS, and it fails silently when the window internals
            // are not found.
            hideCloseButton(deviceViewShell);

            // Position device dialog next to main dialog
            int x = mainViewShell.getLocation().x + mainViewShell.getSize().x + 10;
            int y = mainViewShell.getLocation().y;
            // The main shell was resized to 590 wide earlier in this task, so with the main shell
            // at x = 665 the device shell is placed at 665 + 590 + 10 = 1265, top-aligned with the
            // main shell.
            deviceViewShell.setLocation(x, y);

            // Content
            deviceViewContent = new Composite(deviceViewShell, SWT.NONE);
            deviceViewContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            GridLayout contentLayout = new GridLayout(1, false);
            contentLayout.marginWidth = 0;
            contentLayout.marginHeight = 0;
            contentLayout.horizontalSpacing = 0;
            contentLayout.verticalSpacing = 0;
            // The navigator takes over the device browser next, and the main shell is restacked
            // after the device shell opens so the main shell ends up on top.
            deviceViewContent.setLayout(contentLayout);

            // Create browser
            deviceViewBrowser = (Browser) ComponentBuilder.browser(deviceViewContent)
                    .defaultBrowserConfig()
                    .fill()
                    .build();

            // Initialize device view
            navigator.initDeviceView(deviceViewBrowser, deviceInfo);

            // Open dialog
            deviceViewShell.open();

            // Update z-order so main dialog shows on top
            sendShellToTop(mainViewShell);
        });
    }

    /**
     * wake is required because the loop may be asleep in display.sleep and would otherwise not
     * re-check isOpen until the next event.
     */
    private void closeModalDialog() {
        isOpen.set(false);
        Display.getDefault().wake();
    }

    /**
     * Blocks through syncExec until disposal has finished, using the shell's own display while it
     * is alive. Widgets are disposed child first: browser, then content, then shell. The flag is
     * set and the close listener removed before the shell is disposed, so onMainViewClose no
     * longer runs for this shell.
     */
    private void closeMainView() {
        Display display = (mainViewShell != null && !mainViewShell.isDisposed())
                ? mainViewShell.getDisplay()
                : Display.getDefault();
        display.syncExec(() -> {
            if (mainViewBrowser != null && !mainViewBrowser.isDisposed()) {
                mainViewBrowser.dispose();
            }
            if (mainViewContent != null && !mainViewContent.isDisposed()) {
                mainViewContent.dispose();
            }
            if (mainViewShell != null && !mainViewShell.isDisposed()) {
                allowMainViewClose = true;
                mainViewShell.removeListener(SWT.Close, mainViewCloseListener);
                mainViewShell.dispose();
            }
        });
    }

    /**
     * Follows the same child-first, synchronous disposal as closeMainView. It is a no-op when no
     * device shell was ever created.
     */
    private void closeDeviceView() {
        Display.getDefault().syncExec(() -> {
            // Close the browser
            if (deviceViewBrowser != null && !deviceViewBrowser.isDisposed()) {
                deviceViewBrowser.dispose();
            }

            // Close the composite
            if (deviceViewContent != null && !deviceViewContent.isDisposed()) {
                deviceViewContent.dispose();
            }

            // Close the shell
            if (deviceViewShell != null && !deviceViewShell.isDisposed()) {
                deviceViewShell.dispose();
            }
        });
    }

    /**
     * Returns false when there is no live browser. Otherwise it is true only for URLs ending
     * exactly in "#/recording", so "...#/recording" matches but "...#/recording/1" does not.
     */
    private boolean isOnRecordingPage() {
        if (mainViewBrowser == null || mainViewBrowser.isDisposed()) {
            return false;
        }

        String currentUrl = mainViewBrowser.getUrl();
        return StringUtils.isNotEmpty(currentUrl) && currentUrl.endsWith(RECORDING_PAGE_END_URL_PATTERN);
    }

    /**
     * Queued on the display thread. Growth only: each side either keeps its current value or grows
     * to the trimmed target. For example, with a current size of 590 by 800, an event of 700 by
     * 600, and computeTrim returning 716 by 637, the result is 716 by 800.
     */
    private void resizeMainDialogOnRecordingPage(int width, int height) {
        Display.getDefault().asyncExec(() -> {
            // The recorder may have closed while this task was queued
            if (mainViewShell.isDisposed()) {
                return;
            }
            Point currentSize = mainViewShell.getSize();

            // Calculate desired client area size from event parameters, fallback to current dimension if not provided
            int targetWidth = width > 0 ? width : currentSize.x;
            int targetHeight = height > 0 ? height : currentSize.y;

            // Compute shell trim (border + title bar + menu bar etc.)
            Rectangle trim = mainViewShell.computeTrim(0, 0, targetWidth, targetHeight);

            // Use computed trim dimensions but never shrink below the current size
            // If value is <= 0, use current dimension instead
            int finalWidth = width > 0 ? Math.max(trim.width, currentSize.x) : currentSize.x;
            int finalHeight = height > 0 ? Math.max(trim.height, currentSize.y) : currentSize.y;

            mainViewShell.setSize(finalWidth, finalHeight);
        });
    }

    /**
     * Queued on the display thread. Unlike the recording page, this can shrink the shell, and
     * missing dimensions fall back to 590 by 425. Width is capped at 900 and height at the
     * monitor's client-area height. For example, an event of 1000 by 500 gives a trim wider than
     * 1000, which is cut to 900.
     */
    private void resizeMainDialogOnConfigurationPage(int width, int height) {
        Display.getDefault().asyncExec(() -> {
            // The recorder may have closed while this task was queued
            if (mainViewShell.isDisposed()) {
                return;
            }
            Rectangle clientArea = mainViewShell.getMonitor().getClientArea();

            // Calculate desired client area size from event parameters, fallback to initial constants if not provided
            int targetWidth = width > 0 ? width : INITIAL_MAIN_DIALOG_WIDTH;
            int targetHeight = height > 0 ? height : INITIAL_MAIN_DIALOG_HEIGHT;

            // Compute shell trim (border + title bar + menu bar etc.)
            Rectangle trim = mainViewShell.computeTrim(0, 0, targetWidth, targetHeight);

            // Use computed trim dimensions but respect maximum size constraints
            int finalWidth = Math.min(trim.width, MAX_MAIN_DIALOG_WIDTH);
            // The height cap is the monitor's usable height, so the shell never becomes taller
            // than the screen area it is on.
            int finalHeight = Math.min(trim.height, clientArea.height);
            mainViewShell.setSize(finalWidth, finalHeight);
        });
    }

    /**
     * Handles the close event of the main dialog.
     * Closing is vetoed unless it was allowed explicitly. On the configuration page the navigator
     * is asked to retrieve the configuration first; otherwise the navigator is closed.
     */
    private void onMainViewClose(Event event) {
        // Until closeMainView sets the flag, every close request leaves the window open and is
        // only forwarded to the navigator.
        event.doit = allowMainViewClose;
        if (mainViewBrowser != null && !mainViewBrowser.isDisposed() && !allowMainViewClose) {
            // Check if we're on the configuration page
            String currentUrl = mainViewBrowser.getUrl();
            // A recording URL ends in "#/recording", not "#/", so this check is false on the
            // recording page and the navigator is closed instead.
            boolean isOnConfigurationPage = StringUtils.isNotEmpty(currentUrl) && currentUrl.endsWith(CONFIGURATION_PAGE_END_URL_PATTERN);

            if (isOnConfigurationPage) {
                navigator.retrieveConfigurationBeforeClosing();
            } else {
                // Not on configuration page, close normally
                navigator.close();
            }
        } else {
            // Close allowed or browser disposed
            navigator.close();
        }
    }

    /**
     * Chooses the 48-pixel logo variant matching the current light or dark theme.
     */
    private Image getLogo() {
        if (ColorUtil.isDarkTheme()) {
            return ImageConstants.RECORDER_NEW_LOGO_DARK_48;
        } else {
            return ImageConstants.RECORDER_NEW_LOGO_LIGHT_48;
        }
    }

    /**
     * Hides the close button using private SWT APIs.
     * Only applicable on macOS.
     */
    private static void hideCloseButton(Shell shell) {
        // Returns at once on other systems. On macOS it uses reflection to walk the shell's class
        // hierarchy for a "window" field, asks that object for a standard button with argument 0,
        // and calls setHidden(true) on what comes back. Any lookup that comes up empty, and any
        // exception, ends the method without changing the shell.
        if (!OS.contains("mac")) {
            return;
        }

        try {
            // Find the window field using reflection
            Field windowField = null;
            Class<?> cls = shell.getClass();

            // The search stops at the first class that declares the field, or when the superclass
            // chain runs out.
            while (cls != null && windowField == null) {
                try {
                    windowField = cls.getDeclaredField("window");
                } catch (NoSuchFieldException e) {
                    cls = cls.getSuperclass();
                }
            }

            if (windowField == null) {
                return;
            }

            windowField.setAccessible(true);
            Object nsWindow = windowField.get(shell);
            if (nsWindow == null) {
                return;
            }

            Method standardWindowButtonMethod = findStandardWindowButtonMethod(nsWindow.getClass());
            if (standardWindowButtonMethod == null) {
                return;
            }

            // Get method parameter type to determine if we need to pass 0 as long or int
            Class<?>[] paramTypes = standardWindowButtonMethod.getParameterTypes();
            // Boxes 0 as long or int to match whichever signature findMethod found, so invoke does
            // not fail with an argument type mismatch.
            Object arg = paramTypes[0] == long.class ? (Object) 0L : (Object) 0;

            Object closeButton = standardWindowButtonMethod.invoke(nsWindow, arg);
            if (closeButton == null) {
                return;
            }

            // Find setHidden method dynamically
            Method setHiddenMethod = findSetHiddenMethod(closeButton.getClass());
            if (setHiddenMethod == null) {
                return;
            }

            setHiddenMethod.invoke(closeButton, true);
        } catch (Exception e) {
            // APIs not available, ignore
        }
    }

    /**
     * Tries a long parameter before an int one, matching the boxing choice in hideCloseButton.
     */
    private static Method findStandardWindowButtonMethod(Class<?> nsWindowClass) {
        return findMethod(nsWindowClass, "standardWindowButton", long.class, int.class);
    }

    private static Method findSetHiddenMethod(Class<?> buttonClass) {
        return findMethod(buttonClass, "setHidden", boolean.class);
    }

    /**
     * Searches from the given class up through its superclasses. At each class it tries a
     * one-argument method with each parameter type in the order given, and returns the first match
     * made accessible. It returns null when no class in the chain declares a match.
     */
    private static Method findMethod(Class<?> clazz, String methodName, Class<?>... paramTypes) {
        Class<?> current = clazz;
        while (current != null) {
            for (Class<?> paramType : paramTypes) {
                try {
                    Method method = current.getDeclaredMethod(methodName, paramType);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException e) {
                    // Try next parameter type
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Hiding and then showing the shell restacks it above the other windows. The location is read
     * before hiding and set back afterwards so the shell stays where it was.
     */
    private void sendShellToTop(Shell shell) {
        if (shell == null || shell.isDisposed()) {
            return;
        }
        Point currentLocation = shell.getLocation();
        shell.setVisible(false);
        shell.setVisible(true);
        shell.setLocation(currentLocation);
    }

}
