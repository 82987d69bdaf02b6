// Stand-in for the Microblink SDK (not served here): the resolution a document region is straightened to.
package com.microblink.entities.recognizers.templating.dewarpPolicies;

public class DPIBasedDewarpPolicy {
    public DPIBasedDewarpPolicy(int desiredDpi) {
    }
}
