/*
 * Runs the document widget through DocumentStart under Robolectric and checks the cancelled result
 * it returns for licence errors and for a missing resources zip. It also checks that a result
 * whose exception has no type reads back as Unknown after parcelling. Two tests call the resource
 * manager directly for its fallback colour, alignment and translation. Each test starts from a
 * front-side configuration on document-widget-resources.zip, with DocumentStart.Events named as
 * the listener and its recorded events cleared.
 */
package com.zaldedor.selphid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Parcel;
import android.view.Gravity;
import com.zaldedor.evdanix.FaceWidgetTest;
import com.zaldedor.fphiselphidwidgetcore.WidgetException;
import com.zaldedor.fphiselphidwidgetcore.WidgetExceptionType;
import com.zaldedor.fphiselphidwidgetcore.WidgetResourceManager;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDConfiguration;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentSide;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentType;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.DocumentStart;

/**
 * Starts of the document widget through its Activity, as the README's start runs them, and the
 * resources and result that such a start uses, called directly.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentWidgetTest {
    private WidgetSelphIDConfiguration conf;

    @Before
    public void configure() {
        // The event list is static, so it is cleared before each test to keep one test's events
        // from satisfying another's assertions.
        DocumentStart.Events.seen.clear();
        conf = new WidgetSelphIDConfiguration(WidgetSelphIDDocumentSide.DSFront, "document-widget-resources.zip");
        conf.setIFPhiWidgetSelphIDEventListener_classname(DocumentStart.Events.class.getName());
    }

    /**
     * Asserts that the widget ended with RESULT_CANCELED and returns the exception from the
     * parcelled "result" extra; a missing extra fails here with a NullPointerException.
     */
    private WidgetException cancelled(Activity widget) {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(widget).getResultCode());
        WidgetSelphIDResult result = shadowOf(widget).getResultIntent().getParcelableExtra("result");
        return result.getException();
    }

    /**
     * The refusal must show up both in the result's exception and as a LicenseError event carrying
     * the same message.
     */
    private void assertLicenceRefused(String message) throws InterruptedException {
        WidgetException e = cancelled(DocumentStart.run(conf));
        assertEquals(WidgetExceptionType.ExtractionLicenseError, e.getExceptionType());
        assertEquals(message, e.getMessage());
        assertTrue(DocumentStart.waitForEvents().contains("LicenseError " + message));
    }

    @Test
    public void everyLicenceIsRefusedWithTheWidgetsMessage() throws Exception {
        // With no licence set it cannot be parsed; a well-formed licence naming this app's package
        // is still refused, as content not valid.
        assertLicenceRefused("License not parsed properly");
        conf.setLicense("<license><package>pe.com.gardaria.ligo_flutter</package><expires>2099-01-01</expires></license>");
        conf.setDocumentType(WidgetSelphIDDocumentType.DTPassport);
        assertLicenceRefused("License content not valid");
    }

    @Test
    public void aMissingResourcesZipEndsInTheWidgetsErrorResult() {
        // The failure comes back typed Unknown, and its message must name the missing file.
        conf.setResourcesPath("no-such-resources.zip");
        WidgetException e = cancelled(DocumentStart.run(conf));
        assertEquals(WidgetExceptionType.Unknown, e.getExceptionType());
        assertTrue(e.getMessage(), e.getMessage().contains("no-such-resources.zip"));
    }

    @Test
    public void aResultWithAnUntypedExceptionIsParcelledAsUnknown() {
        Parcel parcel = Parcel.obtain();
        // A WidgetException built without a type is written and read back, and the read side must
        // give it Unknown.
        new WidgetSelphIDResult(new WidgetException()).writeToParcel(parcel, 0);
        // The parcel must be rewound before the same data can be read back.
        parcel.setDataPosition(0);
        WidgetException e = WidgetSelphIDResult.CREATOR.createFromParcel(parcel).getException();
        parcel.recycle();
        assertEquals(WidgetExceptionType.Unknown, e.getExceptionType());
    }

    @Test
    public void aColourOrAlignmentTheElementLacksFallsBackToMagentaAndCentre() {
        // As the widget makes its resource manager and the drawer queries it.
        WidgetResourceManager rm = new WidgetResourceManager("document-widget-resources.zip", "", RuntimeEnvironment.getApplication());
        // The element has no such keys, so the manager returns its defaults: 0xffff00ff (opaque
        // magenta) and Gravity.CENTER.
        assertEquals(0xffff00ff, rm.getSetupColor("Tutorial1", "buttonExit", "color"));
        assertEquals(Gravity.CENTER, rm.getAlign("Tutorial1", "buttonExit", "align"));
    }

    @Test
    public void aZipWithoutAStringsFileTranslatesEachKeyToItself() throws Exception {
        String zip = "document-widget-resources.zip";
        // FaceWidgetTest.withoutStrings is passed as the context, so the zip is read without a
        // strings file and translate returns the key itself.
        WidgetResourceManager rm = new WidgetResourceManager(zip, "", FaceWidgetTest.withoutStrings(zip));
        assertEquals("Tutorial1", rm.translate("Tutorial1"));
    }
}
