// Stand-in for the Microblink SDK (not served here): processors run on one region of a detected document.
package com.microblink.entities.recognizers.templating;

import com.microblink.entities.processors.Processor;
import com.microblink.entities.recognizers.templating.dewarpPolicies.DPIBasedDewarpPolicy;
import com.microblink.geometry.Rectangle;

public class ProcessorGroup {
    public ProcessorGroup(Rectangle location, DPIBasedDewarpPolicy dewarpPolicy, Processor... processors) {
    }
}
