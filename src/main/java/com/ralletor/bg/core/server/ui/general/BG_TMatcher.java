package com.ralletor.bg.core.server.ui.general;

import java.util.Comparator;

/**
 * Basic (String based) matcher.
 */
public class BG_TMatcher<T> implements BG_IMatcher<T> {
    /**
     * Turns an element into the text that is compared.
     */
    private BG_IFormatter<? super T> mFormatter;
    private Comparator<String> mStringComparator;

    /**
     * Construct a String based version of the matcher using the basic algorithm.
     * @param aFormatter formatter to convert T elements into a String to match against the string to match.
     */
    public BG_TMatcher( final BG_IFormatter<? super T> aFormatter ) {
        this( aFormatter, BG_TStringComparator.ALPHA_NUMERIC_ORDER );
    }

    /**
     * Construct a String based version of the matcher using an alternative algorithm.
     * @param aFormatter formatter to convert T elements into a String to match against the string to match.
     * @param aStringComparator string comparator to use.
     */
    public BG_TMatcher( final BG_IFormatter<? super T> aFormatter, final Comparator<String> aStringComparator ) {
        mFormatter = aFormatter;
        mStringComparator = aStringComparator;
    }

    /*
     * (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.general.BG_IMatcher#compare(java.lang.Object, java.lang.String)
     */
    @Override
    public int compare( final T aSearched, final String aString ) {
        // The formatted element is the left operand, so a negative result means it sorts before
        // aString under the chosen comparator.
        return mStringComparator.compare( mFormatter.getString( aSearched ), aString );
    }
}
