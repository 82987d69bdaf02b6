// Stand-in for the Microblink SDK (not served here): the processor groups of one document class.
package com.microblink.entities.recognizers.templating;

public class TemplatingClass {
    public void setClassificationProcessorGroups(ProcessorGroup... groups) {
    }

    public void setNonClassificationProcessorGroups(ProcessorGroup... groups) {
    }
}
