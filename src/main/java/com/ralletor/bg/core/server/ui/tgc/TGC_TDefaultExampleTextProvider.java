/*
 * Holds an example text and a multiline flag fixed at construction and returns them unchanged
 * through TGC_IExampleTextProvider, with no way to change either afterwards.
 */
package com.ralletor.bg.core.server.ui.tgc;

/**
 * @ingroup ClientLibrariesUI
 * 
 * Default implementation.
 */
public class TGC_TDefaultExampleTextProvider implements TGC_IExampleTextProvider{
    private String mExampleText;
    private boolean mMultilineExample;
    
    public TGC_TDefaultExampleTextProvider(String aExampleText) {
        // The one-argument form always treats the example as single-line.
        this(aExampleText, /* aMultilineExample= */false);
    }
    
    public TGC_TDefaultExampleTextProvider(String aExampleText, boolean aMultilineExample) {
        super();
        mExampleText = aExampleText;
        mMultilineExample = aMultilineExample;
    }
    
    @Override
    public String getExampleText(){
        return mExampleText;
    }
    
    @Override
    public boolean isMultilineExample(){
        return mMultilineExample;
    }
}
