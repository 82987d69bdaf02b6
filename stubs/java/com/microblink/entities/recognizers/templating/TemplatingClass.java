// Stand-in for the Microblink SDK (not served here): the processor groups of one document class.
package com.microblink.entities.recognizers.templating;

public class TemplatingClass {
    private ProcessorGroup[] classificationProcessorGroups = new ProcessorGroup[0];
    private ProcessorGroup[] nonClassificationProcessorGroups = new ProcessorGroup[0];

    public void setClassificationProcessorGroups(ProcessorGroup... groups) {
        this.classificationProcessorGroups = groups;
    }

    public void setNonClassificationProcessorGroups(ProcessorGroup... groups) {
        this.nonClassificationProcessorGroups = groups;
    }
}
