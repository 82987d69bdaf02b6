// Stand-in for the Microblink SDK (not served here): returns the image of a region of a detected document.
package com.microblink.entities.processors.imageReturn;

import com.microblink.entities.processors.Processor;
import com.microblink.image.Image;

public class ImageReturnProcessor extends Processor<ImageReturnProcessor.Result> {

    public ImageReturnProcessor() {
        super(new Result());
    }

    public static class Result extends Processor.Result {
        /**
         * Null while no document region was returned.
         */
        public Image getRawImage() {
            return null;
        }
    }
}
