// Stand-in for the Microblink SDK (not served here): detects a document and runs its templating classes' processors on it.
package com.microblink.entities.recognizers.detector;

import com.microblink.entities.detectors.quad.document.DocumentDetector;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.templating.TemplatingClass;

public class DetectorRecognizer extends Recognizer<DetectorRecognizer.Result> {
    public DetectorRecognizer(DocumentDetector detector) {
        super(new Result());
    }

    public void setTemplatingClasses(TemplatingClass... templatingClasses) {
    }

    public void setAllowFlippedRecognition(boolean allow) {
    }

    public static class Result extends Recognizer.Result {
    }
}
