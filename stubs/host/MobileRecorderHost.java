package host;

import com.belsatro.recorder.mobile.addon.MobileRecorderAddon;
import com.belsatro.recorder.mobile.composer.dialogs.MobileRecorderDialog;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in for the host IDE: its workbench shell and injector, and the part that opens the
 * recorder.
 */
public class MobileRecorderHost {

    public static void main(String[] args) {
        Display display = new Display();
        Shell workbench = new Shell(display);
        workbench.setText("Workbench");
        workbench.setSize(800, 600);
        workbench.open();

        IEclipseContext context = EclipseContextFactory.create();
        context.set(Shell.class, workbench);
        ContextInjectionFactory.make(MobileRecorderAddon.class, context);
        MobileRecorderDialog dialog = ContextInjectionFactory.make(MobileRecorderDialog.class, context);
        System.out.println("Mobile Recorder closed with return code " + dialog.open());
        display.dispose();
    }
}
