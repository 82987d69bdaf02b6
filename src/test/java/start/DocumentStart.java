package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.zaldedor.fphiselphidwidgetcore.IFPhiWidgetSelphIDEventListener;
import com.zaldedor.fphiselphidwidgetcore.WidgetException;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDConfiguration;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentSide;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentType;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDResult;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDScanMode;
import com.zaldedor.selphid.Widget;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches the document widget under Robolectric with a configuration read from system
 * properties (type, side, mode, license or licenseFile, resources, tutorialOnly) and prints its
 * result and the events its listener received. Not a test: the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentStart {
    /** The event listener the configuration names; the widget creates it by its class name. */
    public static class Events implements IFPhiWidgetSelphIDEventListener {
        public static final List<String> seen = new ArrayList<>();

        @Override
        public void onEvent(long time, String type, String info) {
            synchronized (seen) {
                seen.add(type + " " + info);
            }
        }
    }

    @Test
    public void start() throws Exception {
        WidgetSelphIDConfiguration conf = new WidgetSelphIDConfiguration();
        conf.setDocumentType(WidgetSelphIDDocumentType.valueOf(System.getProperty("type", "DTIDCard")));
        conf.setDocumentSide(WidgetSelphIDDocumentSide.valueOf(System.getProperty("side", "DSFront")));
        conf.setScanMode(WidgetSelphIDScanMode.valueOf(System.getProperty("mode", "SMGeneric")));
        String licenseFile = System.getProperty("licenseFile");
        conf.setLicense(licenseFile != null ? Files.readString(Paths.get(licenseFile)) : System.getProperty("license", ""));
        conf.setResourcesPath(System.getProperty("resources", "document-widget-resources.zip"));
        conf.setTutorialOnlyFlag(Boolean.getBoolean("tutorialOnly"));
        conf.setIFPhiWidgetSelphIDEventListener_classname(Events.class.getName());
        Activity widget = run(conf);

        WidgetSelphIDResult result = shadowOf(widget).getResultIntent().getParcelableExtra("result");
        WidgetException e = result.getException();
        int code = shadowOf(widget).getResultCode();
        System.out.println("result " + (code == Activity.RESULT_OK ? "OK" : code == Activity.RESULT_CANCELED ? "CANCELED" : code)
                + (e == null ? "" : " " + e.getExceptionType() + ": " + e.getMessage()));
        for (String event : waitForEvents()) {
            System.out.println("event " + event);
        }
    }

    /** Starts the widget as Android does: an Activity that finishes in onCreate is not resumed. */
    public static Activity run(WidgetSelphIDConfiguration conf) {
        Intent intent = new Intent().putExtra("configuration", conf);
        ActivityController<Widget> controller = Robolectric.buildActivity(Widget.class, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Events arrive on threads of their own: waits until none has come for 300 ms. */
    public static List<String> waitForEvents() throws InterruptedException {
        int count;
        do {
            synchronized (Events.seen) {
                count = Events.seen.size();
            }
            Thread.sleep(300);
        } while (count != Events.seen.size());
        synchronized (Events.seen) {
            return new ArrayList<>(Events.seen);
        }
    }
}
