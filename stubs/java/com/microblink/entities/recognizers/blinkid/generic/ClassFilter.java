// Stand-in for the Microblink SDK (not served here): decides whether a document class is read.
package com.microblink.entities.recognizers.blinkid.generic;

import android.os.Parcelable;

import com.microblink.entities.recognizers.blinkid.generic.classinfo.ClassInfo;

public interface ClassFilter extends Parcelable {
    boolean classFilter(ClassInfo classInfo);
}
