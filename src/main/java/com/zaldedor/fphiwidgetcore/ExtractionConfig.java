/*
 * Settings for image extraction: a quality filter, a crop debug flag and a crop percentage. They
 * are built with defaults (Low, true, 1.7), from a WidgetConfiguration's nested extraction config,
 * or from a Parcel. CREATOR starts from the defaults and overwrites each field in the order
 * writeToParcel wrote it.
 */
package com.zaldedor.fphiwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.ImageQualityFilter;

public class ExtractionConfig implements Parcelable {

    private ImageQualityFilter imageQualityFilter;
    private boolean cropImageDebug;
    private float cropImagePercent;
    private static final float defaultCropImagePercent = 1.7f;
    public ExtractionConfig() {
        this.cropImageDebug = true;
        this.cropImagePercent = defaultCropImagePercent;
        imageQualityFilter = ImageQualityFilter.Low;
    }

    /**
     * With a null configuration only the Low filter is assigned here, so the other fields keep
     * Java defaults rather than the values set by the no-argument constructor. A null nested
     * extraction config falls back to true and 1.7.
     */
    public ExtractionConfig(WidgetConfiguration widgetConfiguration){
        imageQualityFilter = ImageQualityFilter.Low;
        if (widgetConfiguration == null)
            return;
        this.cropImageDebug =  widgetConfiguration.getExtractionConfig() != null ? widgetConfiguration.getExtractionConfig().getCropImageDebug() : true;
        this.cropImagePercent =  widgetConfiguration.getExtractionConfig() != null ? widgetConfiguration.getExtractionConfig().getCropImagePercent() : defaultCropImagePercent;
    }

    public void setImageQualityFilter(ImageQualityFilter imageQualityFilter) throws ExtractorException {
        this.imageQualityFilter = imageQualityFilter;
    }

    public ImageQualityFilter getImageQualityFilter() {
        return this.imageQualityFilter;
    }

    public void setCropImageDebug(boolean cropImageDebug) {
        this.cropImageDebug = cropImageDebug;
    }

    public boolean getCropImageDebug() {
        return this.cropImageDebug;
    }

    public void setCropImagePercent(float cropImage) {
        this.cropImagePercent = cropImage;
    }

    public float getCropImagePercent() {
        return this.cropImagePercent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The filter is stored as its ordinal, so it must be non-null. Reordering ImageQualityFilter's
     * constants would change what an older parcel decodes to. The boolean is written as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(imageQualityFilter.ordinal());
        dest.writeInt(this.cropImageDebug ? 1 : 0);
        dest.writeFloat(this.cropImagePercent);
    }

    public static final Creator<ExtractionConfig> CREATOR = new Creator<ExtractionConfig> () {

        @Override
        public ExtractionConfig[] newArray(int size) {
            return new ExtractionConfig[size];
        }

        @Override
        public ExtractionConfig createFromParcel(Parcel source) {
            ExtractionConfig extractionConfig = new ExtractionConfig();
            try {
                // The int is read before the setter runs, so if the setter throws, the parcel
                // position has still advanced and the next two reads stay aligned. The filter then
                // keeps the constructor's Low.
                extractionConfig.setImageQualityFilter(ImageQualityFilter.values()[source.readInt()]);
            } catch (ExtractorException e) {
                Log.e("EXTRACTOR", "" + e.getExceptionType() + " " + e.getLocalizedMessage());
            }
            // Only 1 counts as true, matching the 1/0 written in writeToParcel.
            extractionConfig.setCropImageDebug(source.readInt() == 1);
            extractionConfig.setCropImagePercent(source.readFloat());

            return extractionConfig;
        }
    };
}
