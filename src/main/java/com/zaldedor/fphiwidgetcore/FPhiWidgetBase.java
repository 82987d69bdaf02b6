/*
 * Base layout for widgets. It holds a WidgetConfiguration taken from a Bundle's "configuration"
 * entry, or a default one, plus an ExtractionConfig built from it and a callback that receives the
 * final WidgetResult. Subclasses must register that callback with setOnFragmentFinished before
 * calling Finish.
 */
package com.zaldedor.fphiwidgetcore;

import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.zaldedor.sdk.extractor.ExtractorException;

/**
 * Clase base de los widgets de ZaldeDor.
 */
public class FPhiWidgetBase extends RelativeLayout {

    protected interface OnFragmentFinished {
        void finish( WidgetResult result );
    }



    private ExtractionConfig extractionConfig;
    private WidgetConfiguration configuration;
    private OnFragmentFinished fragmentFinished;


    protected FPhiWidgetBase( Context context, Bundle params ) throws ExtractorException {

        super( context);



        // A null Bundle and a missing entry both fall back to a default configuration.
        if(params != null )
        {
            this.configuration = params.getParcelable( "configuration" );
        }

        if ( null == this.configuration ) {
            this.configuration = new WidgetConfiguration();
        }

        this.extractionConfig = new ExtractionConfig( configuration );
        if ( null == this.extractionConfig ) {

            throw new WidgetException(
                    getResources().getString( getResourceIdByName( getContext().getPackageName(), "string", "fphiuc_error_extractor_configuration" ) )
                    ,new Throwable( String.valueOf( WidgetExceptionType.BadExtractorConfiguration )));
        }

    }

    /**
     * Passes the result to the registered callback; with none registered, this throws
     * NullPointerException.
     */
    protected void Finish(WidgetResult result) {
        this.fragmentFinished.finish(result);
    }

    protected void setOnFragmentFinished(
            OnFragmentFinished fragmentFinished ) {
        this.fragmentFinished = fragmentFinished;
    }

    public WidgetConfiguration getConfiguration() {
        return configuration;
    }

    protected void setConfiguration(
            WidgetConfiguration configuration ) {
        this.configuration = configuration;
    }

    protected ExtractionConfig getExtractionConfig() {
        return extractionConfig;
    }

    protected void setExtractionConfig(
            ExtractionConfig extractionConfig ) {
        this.extractionConfig = extractionConfig;
    }

    /**
     * Builds a new ExtractionConfig from conf without changing the stored configuration, so the
     * two can differ afterwards.
     */
    protected void setExtractionConfig( WidgetConfiguration conf ) {
        this.extractionConfig = new ExtractionConfig( conf );
    }

    // ----- UTILITIES ------ //
    protected int getResourceIdByName( String packageName, String className, String name ) {
        // getIdentifier returns 0 when no resource matches.
        return getResources().getIdentifier( name, className, packageName );
    }
}
