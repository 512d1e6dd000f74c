/*
 * Exercises the recorder dialog end to end through the add-on and injection context, as the host
 * wires them. Before each test a fresh workbench shell and context are made and the saved
 * configuration is removed, so no test sees another's state. openWhile runs one scenario per
 * dialog; the scenario reaches widgets only through ui, which uses syncExec, and polls with
 * waitFor. page waits for a titled shell's page to load before scripting it, and shell finds
 * top-level shells by title, which is how the main and device windows are told apart.
 */
package com.belsatro.recorder.mobile.composer.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.equo.chromium.swt.Browser;
import com.belsatro.recorder.mobile.addon.MobileRecorderAddon;
import com.belsatro.recorder.mobile.core.presentation.MobileRecorderNavigator;
import com.kms.katalon.composer.components.util.ColorUtil;
import com.kms.katalon.constants.ImageConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Opens the recorder as the host does and drives its real pages from a second thread while open()
 * runs its loop on this one.
 */
class MobileRecorderDialogTest {

    /**
     * Shell titles the helpers search for: the main recorder window and the device window.
     */
    private static final String DIALOG = "Mobile Recorder";
    private static final String DEVICE = "Device";
    /**
     * The JSON the main page is expected to save after the name is set to Pixel 7 and the platform
     * to iOS.
     */
    private static final String CONFIGURATION = "{\"deviceName\":\"Pixel 7\",\"platform\":\"iOS\"}";
    /**
     * Bounds both each polling wait and the join on the scenario thread.
     */
    private static final long TIMEOUT_MS = 20000;

    /**
     * Obtained on the test thread, which therefore runs the event loop; the scenario thread must
     * go through syncExec or asyncExec.
     */
    private final Display display = Display.getDefault();
    private final Preferences preferences = Preferences.userNodeForPackage(MobileRecorderNavigator.class);
    private IEclipseContext context;
    private Shell workbench;

    /**
     * Unlike Runnable, lets a scenario throw checked exceptions such as InterruptedException from
     * the wait helpers.
     */
    interface Scenario {
        void run() throws Exception;
    }

    @BeforeEach
    void startHost() {
        // Starts every test with no saved configuration, so the main page opens with its defaults.
        preferences.remove("configuration");
        workbench = new Shell(display);
        workbench.setText("Workbench");
        workbench.open();
        context = EclipseContextFactory.create();
        context.set(Shell.class, workbench);
        // The add-on's @PostConstruct keeps this context statically, so
        // MobileRecorderAddon.initialize can later put a fresh navigator into it.
        ContextInjectionFactory.make(MobileRecorderAddon.class, context);
    }

    @AfterEach
    void stopHost() {
        workbench.dispose();
        context.dispose();
    }

    @Test
    void opensCentredOnConfigurationPageAndReturnsCancel() throws Throwable {
        // A script of return 0 serves only to wait until the main page has loaded.
        int returnCode = openWhile(() -> {
            page(DIALOG, "return 0;");
            display.syncExec(() -> {
                Shell shell = shell(DIALOG);
                assertTrue(browser(shell).getUrl().endsWith("recorder/index.html#/"));
                assertSame(ColorUtil.isDarkTheme() ? ImageConstants.RECORDER_NEW_LOGO_DARK_48
                        : ImageConstants.RECORDER_NEW_LOGO_LIGHT_48, shell.getImage());
                Rectangle area = shell.getMonitor().getClientArea();
                // Expects the 590 by 425 window centred in the client area; on a 1920 by 1080 area
                // at the origin that is (665, 327), since 655 / 2 rounds down.
                assertEquals(new Point(area.x + (area.width - 590) / 2, area.y + (area.height - 425) / 2),
                        shell.getLocation());
                shell.close();
            });
        });
        // Closing the window directly counts as cancel.
        assertEquals(SWT.CANCEL, returnCode);
        // The recorder leaves no shells behind, only the workbench.
        assertEquals(List.of(workbench), Arrays.asList(display.getShells()));
    }

    @Test
    void dropsHostInputWhileOpenButNotRecorderInput() throws Throwable {
        List<String> received = new ArrayList<>();
        workbench.addListener(SWT.MouseDown, e -> received.add("workbench mouse"));
        workbench.addListener(SWT.KeyDown, e -> received.add("workbench key"));
        openWhile(() -> {
            page(DIALOG, "return 0;");
            display.syncExec(() -> {
                // notifyListeners calls listeners directly; the expected list shows these two
                // workbench events never reach the listeners while the recorder is open.
                workbench.notifyListeners(SWT.MouseDown, new Event());
                workbench.notifyListeners(SWT.KeyDown, new Event());
                // A tool shell owned by the recorder stands for a drop-down, whose input must
                // still get through.
                Shell dropDown = new Shell(shell(DIALOG), SWT.TOOL);
                dropDown.addListener(SWT.MouseDown, e -> received.add("drop-down mouse"));
                dropDown.notifyListeners(SWT.MouseDown, new Event());
                shell(DIALOG).addListener(SWT.KeyDown, e -> received.add("recorder key"));
                shell(DIALOG).notifyListeners(SWT.KeyDown, new Event());
                workbench.forceActive();
            });
            // Activating the host brings the recorder back
            waitFor(() -> display.getActiveShell() == shell(DIALOG));
            display.syncExec(() -> shell(DIALOG).close());
        });
        // Sent after open has returned, this event does reach the workbench, giving the last entry
        // of the expected list.
        workbench.notifyListeners(SWT.MouseDown, new Event());
        assertEquals(List.of("drop-down mouse", "recorder key", "workbench mouse"), received);
    }

    @Test
    void fitsDialogToPageSize() throws Throwable {
        openWhile(() -> {
            page(DIALOG, "onLayoutResized(1, 2000, 300);");
            // A reported width of 2000 is capped at an outer width of 900, while a height of 300
            // becomes the window's trim around 300.
            waitFor(() -> shell(DIALOG).getSize().equals(new Point(900, trim(2000, 300).height)));
            page(DIALOG, "onLayoutResized(1, 0, 0);");
            // Zero sizes bring back the default 590 by 425 client area with its trim.
            waitFor(() -> shell(DIALOG).getSize().equals(new Point(trim(590, 425).width, trim(590, 425).height)));

            page(DIALOG, "deviceName.value = 'Pixel 7'; start.click();");
            page(DEVICE, "return 0;");
            // The recording page only grows, and a side of 0 keeps the current one
            page(DIALOG, "onLayoutResized(1, 300, 300); onLayoutResized(1, 700, 0);");
            // A 300 by 300 report is smaller than the current 590 by 800 and is ignored; 700 by 0
            // widens the client area to 700 and keeps the height of 800.
            waitFor(() -> shell(DIALOG).getSize().x == trim(700, 800).width);
            assertEquals(800, ui(() -> shell(DIALOG).getSize().y));
            display.syncExec(() -> shell(DIALOG).close());
        });
    }

    @Test
    void startsRecordingOnDeviceShellAndStops() throws Throwable {
        openWhile(() -> {
            // Starting with an empty name shows an error and stays on the configuration route.
            assertEquals("Enter a device name", page(DIALOG, "start.click(); return error.textContent;"));
            assertTrue(ui(() -> browser(shell(DIALOG)).getUrl()).endsWith("#/"));

            page(DIALOG, "deviceName.value = 'Pixel 7'; start.click();");
            // The device page shows the platform as Android when only the name was set.
            assertEquals("Pixel 7 (Android)", page(DEVICE, "return document.getElementById('device').textContent;"));
            display.syncExec(() -> {
                Shell main = shell(DIALOG);
                Shell device = shell(DEVICE);
                assertEquals(new Point(590, 800), main.getSize());
                // While recording, the device window sits 600 pixels right of the main window's
                // left edge, at the same top.
                assertEquals(new Point(main.getLocation().x + 600, main.getLocation().y), device.getLocation());
                assertEquals(new Point(800, 1000), device.getSize());
                device.close();
                // Closing the device window directly does not dispose it while a recording runs.
                assertFalse(device.isDisposed());
            });

            page(DIALOG, "document.getElementById('stop').click();");
            waitForSection("configuration");
            // Stopping returns the main page to the configuration route and removes the device
            // window.
            waitFor(() -> shell(DEVICE) == null && browser(shell(DIALOG)).getUrl().endsWith("#/"));
            display.syncExec(() -> shell(DIALOG).close());
        });
    }

    @Test
    void savesConfigurationOnlyWhenClosedOnConfigurationPage() throws Throwable {
        openWhile(() -> {
            page(DIALOG, "deviceName.value = 'Pixel 7'; platform.value = 'iOS';");
            display.syncExec(() -> shell(DIALOG).close());
        });
        // Closed on the configuration page, the dialog saves the values set on the page even
        // though recording was never started.
        assertEquals(CONFIGURATION, preferences.get("configuration", null));

        openWhile(() -> {
            // The next dialog fills the form from the saved configuration.
            assertEquals("Pixel 7 iOS", page(DIALOG, "return deviceName.value + ' ' + platform.value;"));
            page(DIALOG, "deviceName.value = 'Other'; start.click();");
            waitForSection("recording");
            page(DEVICE, "return 0;");
            display.syncExec(() -> shell(DIALOG).close());
        });
        // Closed during recording, the dialog keeps the earlier configuration instead of saving
        // Other.
        assertEquals(CONFIGURATION, preferences.get("configuration", null));
        assertEquals(List.of(workbench), Arrays.asList(display.getShells()));
    }

    @Test
    void nullPointerFromUiQueueLeavesOpenWithShellsDisposed() {
        // The exception escapes from open as a NullPointerException, and the shells are still
        // disposed.
        assertThrows(NullPointerException.class, () -> openWhile(() -> {
            page(DIALOG, "deviceName.value = 'Pixel 7'; start.click();");
            waitForSection("recording");
            page(DEVICE, "return 0;");
            // A timer task's exception reaches the loop as it is; an asyncExec one comes wrapped
            display.asyncExec(() -> display.timerExec(0, () -> {
                throw new NullPointerException();
            }));
        }));
        assertEquals(List.of(workbench), Arrays.asList(display.getShells()));
    }

    /**
     * Makes the dialog as the host does, runs the scenario on its own thread and returns open()'s
     * code; a failing scenario closes the recorder so that open() returns.
     */
    private int openWhile(Scenario scenario) throws Throwable {
        // A new dialog per call, so each open gets its own navigator through the add-on.
        MobileRecorderDialog dialog = ContextInjectionFactory.make(MobileRecorderDialog.class, context);
        // Carries a scenario's exception or failed assertion back to the test thread, where JUnit
        // can see it.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                scenario.run();
            } catch (Throwable e) {
                failure.set(e);
                // Queued on the UI thread so that open's loop ends instead of waiting for a close
                // that will not come.
                display.asyncExec(dialog::onClose);
            }
        });
        thread.start();
        try {
            // Blocks while running the event loop on this thread, which is what lets the
            // scenario's syncExec calls run.
            return dialog.open();
        } finally {
            // The wait is bounded, and a scenario failure is thrown here in place of open's return
            // code or its own exception.
            thread.join(TIMEOUT_MS);
            if (failure.get() != null) {
                throw failure.get();
            }
        }
    }

    private <T> T ui(Supplier<T> supplier) {
        AtomicReference<T> result = new AtomicReference<>();
        // syncExec returns only after the UI thread has run the supplier, so the result is set by
        // the time it is read.
        display.syncExec(() -> result.set(supplier.get()));
        return result.get();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!ui(condition::getAsBoolean)) {
            // Fails only after a false check, so a condition that is already true never times out.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /**
     * Waits until the shell's page has loaded, then runs the script in it.
     */
    private Object page(String title, String script) throws InterruptedException {
        // Requires a finished load of one of the recorder's own resources, so a page still loading
        // or not yet the recorder's is never scripted.
        waitFor(() -> shell(title) != null && Boolean.TRUE.equals(browser(shell(title)).evaluate(
                "return document.readyState == 'complete' && location.href.indexOf('/recorder/') > 0;")));
        // evaluate returns the script's return value, so scripts with no return statement give
        // null.
        return ui(() -> browser(shell(title)).evaluate(script));
    }

    /**
     * Waits until the main page shows the section. The page reports its size as it switches, so
     * the report is queued before this returns and runs before any later step.
     */
    private void waitForSection(String id) throws InterruptedException {
        // Boolean.FALSE.equals keeps waiting while the element is missing or the result is null,
        // not just while it is hidden.
        waitFor(() -> Boolean.FALSE.equals(
                browser(shell(DIALOG)).evaluate("return document.getElementById('" + id + "').hidden;")));
    }

    private Shell shell(String title) {
        // First shell with this exact title, or null when none is open yet, which the waits use as
        // a condition.
        return Arrays.stream(display.getShells()).filter(s -> title.equals(s.getText())).findFirst().orElse(null);
    }

    private static Browser browser(Shell shell) {
        // Relies on the browser being the first child of the shell's first child composite.
        return (Browser) ((Composite) shell.getChildren()[0]).getChildren()[0];
    }

    private Rectangle trim(int width, int height) {
        // Outer size of a dialog shell whose client area has the given size, using the main
        // window's own borders.
        return shell(DIALOG).computeTrim(0, 0, width, height);
    }
}
