/*
 * Connects Dart to the native face capture. A call on the method channel either starts the capture
 * Activity, relays Dart's QR verdict to the widget's QR listener, or turns a Base64 image into a
 * raw template. A capture's reply is held until the Activity returns, and is then built from the
 * WidgetResult, with images as Base64 JPEG. While attached to an engine, the plug-in observes both
 * log model singletons and forwards each new JSON back over the channel on the main thread. Engine
 * attachment has to come first, because it creates the channel every other path uses.
 */
package com.evdanix.flutter.plugin.evdanix_face_plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.zaldedor.evdanix.Widget;
import com.zaldedor.fphiwidgetcore.FPhiImage;
import com.zaldedor.fphiwidgetcore.WidgetConfiguration;
import com.zaldedor.fphiwidgetcore.WidgetResult;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

/**
 * The face plug-in on the channel "evdanix_face_plugin": startCapture runs the face widget and
 * replies with its result, setQRValid answers the widget's QR check, templateRawFromImage makes a
 * raw template from a Base64 image. The widget's events ("onEvent") and QR texts ("onQR") are sent
 * to Dart, on the main thread, as the log models get them.
 */
public class EvdanixFacePlugin implements FlutterPlugin, ActivityAware, MethodCallHandler,
        PluginRegistry.ActivityResultListener, Observer {

    private static final String CHANNEL = "evdanix_face_plugin";
    /**
     * Tags the capture Activity's launch, so onActivityResult can tell its result from other
     * Activities' results.
     */
    private static final int REQUEST_CAPTURE = 7457;

    /** Dart's answer on a QR's validity; EvdanixFaceEventQRListener observes it. */
    private static class QRValidity extends Observable {
        /**
         * setChanged is needed first, or Observable's notifyObservers skips every observer.
         */
        void answer(Object valid) {
            setChanged();
            notifyObservers(valid);
        }
    }

    /**
     * Bound to the main looper because the log models may notify from any thread, and channel
     * calls are posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final QRValidity qrValidity = new QRValidity();
    private MethodChannel channel;
    private ActivityPluginBinding activityBinding;
    /**
     * The Dart call waiting for the capture. It is answered once from onActivityResult and cleared
     * before that answer.
     */
    private Result pendingCapture;
    /**
     * Kept so the returned images can be compressed at the JPEG quality this capture was started
     * with.
     */
    private WidgetConfiguration pendingConfiguration;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Created before registering as observer, so update always has a channel to post to.
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
        // Dart's setQRValid answers reach the QR listener through this observer.
        qrValidity.addObserver(new EvdanixFaceEventQRListener());
        // The log models are process-wide singletons, so they outlive this plug-in; the matching
        // removal on detach stops updates to a detached engine.
        EvdanixFaceLogModel.getLogModel().addObserver(this);
        EvdanixFaceLogQRModel.getLogModel().addObserver(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // Drops the QR listener added on attach, so a later attach does not add a second one.
        qrValidity.deleteObservers();
        EvdanixFaceLogModel.getLogModel().deleteObserver(this);
        EvdanixFaceLogQRModel.getLogModel().deleteObserver(this);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activityBinding = binding;
        // Without this listener the capture's result would never reach onActivityResult.
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is handled as a full detach, and the reattach below re-registers
        // the listener on the new binding.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        activityBinding.removeActivityResultListener(this);
        activityBinding = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        switch (call.method) {
            case "startCapture":
                startCapture(call, result);
                break;
            case "setQRValid":
                // The argument is passed to observers as it arrives, with no type check. Dart gets
                // an immediate null reply.
                qrValidity.answer(call.arguments);
                result.success(null);
                break;
            case "templateRawFromImage":
                // The argument must be a String; any other type fails the cast here.
                templateRawFromImage((String) call.arguments, result);
                break;
            default:
                // Unknown method names get the standard not-implemented reply.
                result.notImplemented();
        }
    }

    /** Keys: resourcesPath (the widget's assets zip), locale, qrMode, stabilizationMode. */
    private void startCapture(MethodCall call, Result result) {
        WidgetConfiguration conf = new WidgetConfiguration();
        conf.setResourcesPath(call.argument("resourcesPath"));
        // Only set when given, so the configuration's own default locale is otherwise kept.
        if (call.argument("locale") != null) {
            conf.setLocale(call.argument("locale"));
        }
        // A missing or non-boolean argument counts as false, the same as for stabilizationMode
        // below.
        conf.setQRFlag(Boolean.TRUE.equals(call.argument("qrMode")));
        conf.setStabilizationMode(Boolean.TRUE.equals(call.argument("stabilizationMode")));
        // Passed by name because the widget creates these listeners by reflection through a
        // no-argument constructor.
        conf.setIFPhiWidgetEventListener_classname(EvdanixFaceEventListener.class.getName());
        conf.setIFPhiWidgetQR_classname(EvdanixFaceEventQRListener.class.getName());

        Activity activity = activityBinding.getActivity();
        // Stored before the launch, so the result handler finds both the reply and the JPEG
        // quality.
        pendingCapture = result;
        pendingConfiguration = conf;
        // Widget reads the configuration from the "configuration" extra.
        activity.startActivityForResult(new Intent(activity, Widget.class).putExtra("configuration", conf), REQUEST_CAPTURE);
    }

    private void templateRawFromImage(String image, Result result) {
        Bitmap bitmap;
        try {
            // A thrown IllegalArgumentException and a null return both end in the same
            // "notAnImage" error.
            bitmap = EvdanixFaceImageUtils.toBitmap(image);
        } catch (IllegalArgumentException e) {
            bitmap = null;
        }
        if (bitmap == null) {
            result.error("notAnImage", "The argument is no Base64 PNG or JPEG image", null);
            return;
        }
        // A null template means no face template could be made; Dart gets "noTemplate" rather than
        // a null success.
        byte[] templateRaw = WidgetConfiguration.generateTemplateRawFromBitmap(bitmap);
        if (templateRaw == null) {
            result.error("noTemplate", "No template could be made from the image", null);
            return;
        }
        result.success(EvdanixFaceImageUtils.toBase64(templateRaw));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves results with other request codes, or with nothing pending, to
        // other listeners.
        if (requestCode != REQUEST_CAPTURE || pendingCapture == null) {
            return false;
        }
        // With no data or no "result" extra, Dart gets only the resultCode; for example, a
        // cancelled Activity gives Activity.RESULT_CANCELED (0).
        WidgetResult widgetResult = data == null ? null : data.getParcelableExtra("result");
        Map<String, Object> reply = new HashMap<>();
        reply.put("resultCode", resultCode);
        if (widgetResult != null) {
            // The exception type goes out as its string form, and is null when the widget reported
            // no exception.
            reply.put("errorType", widgetResult.getException() == null ? null
                    : String.valueOf(widgetResult.getException().getExceptionType()));
            // The diagnostic goes out as its enum constant name.
            reply.put("finalDiagnostic", widgetResult.getFinalDiagnostic() == null ? null
                    : widgetResult.getFinalDiagnostic().name());
            reply.put("templateRaw", widgetResult.getTemplateRaw() == null ? null
                    : EvdanixFaceImageUtils.toBase64(widgetResult.getTemplateRaw()));
            reply.put("bestImage", toBase64(widgetResult.getBestImage()));
            reply.put("bestImageCropped", toBase64(widgetResult.getBestImageCropped()));
            reply.put("qrData", widgetResult.getQRData());
            reply.put("statistics", widgetResult.getStatistics());
        }
        // The field is cleared before success is called, so a later result for this request code
        // returns false and the reply is never sent twice.
        Result capture = pendingCapture;
        pendingCapture = null;
        capture.success(reply);
        return true;
    }

    /** The image as JPEG, at the configuration's quality, in Base64; null when there is none. */
    private String toBase64(FPhiImage image) {
        if (image == null || image.getImage() == null) {
            return null;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // getJPGQuality is a fraction scaled to Bitmap.compress's 0..100 range, so 0.95 gives 95;
        // the cast truncates, so 0.955 also gives 95.
        image.getImage().compress(Bitmap.CompressFormat.JPEG, (int) (pendingConfiguration.getJPGQuality() * 100), jpeg);
        return EvdanixFaceImageUtils.toBase64(jpeg.toByteArray());
    }

    /** A log model's new JSON: "onEvent" for the widget's events, "onQR" for QR texts. */
    @Override
    public void update(Observable model, Object json) {
        // Updates from any model other than the QR model go to Dart as "onEvent".
        final String method = model instanceof EvdanixFaceLogQRModel ? "onQR" : "onEvent";
        // Posted to the main thread because the observers may be notified on the widget's own
        // threads.
        mainHandler.post(() -> channel.invokeMethod(method, json));
    }
}
