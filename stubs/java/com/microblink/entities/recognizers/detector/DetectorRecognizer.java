// Stand-in for the Microblink SDK (not served here): detects a document and runs its templating classes' processors on it.
package com.microblink.entities.recognizers.detector;

import com.microblink.entities.detectors.quad.document.DocumentDetector;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.templating.TemplatingClass;

public class DetectorRecognizer extends Recognizer<DetectorRecognizer.Result> {
    private final DocumentDetector detector;
    private TemplatingClass[] templatingClasses = new TemplatingClass[0];
    private boolean allowFlippedRecognition;

    public DetectorRecognizer(DocumentDetector detector) {
        super(new Result());
        this.detector = detector;
    }

    public void setTemplatingClasses(TemplatingClass... templatingClasses) {
        this.templatingClasses = templatingClasses;
    }

    public void setAllowFlippedRecognition(boolean allow) {
        this.allowFlippedRecognition = allow;
    }

    public static class Result extends Recognizer.Result {
    }
}
