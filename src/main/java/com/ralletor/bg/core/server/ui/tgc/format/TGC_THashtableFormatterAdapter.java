package com.ralletor.bg.core.server.ui.tgc.format;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

import java.util.Hashtable;

/**
 * Formats one attribute of a Hashtable row by passing its value to the delegate formatter.
 */
public class TGC_THashtableFormatterAdapter<T> implements BG_IFormatter<Hashtable<String, ?>>
{

  private String mAttribute;
  private BG_IFormatter<? super T> mDelegate;

  /**
   * Constructor.
   * 
   * @param aAttribute
   * @param aDelegate
   */
  public TGC_THashtableFormatterAdapter(final String aAttribute, final BG_IFormatter<? super T> aDelegate)
  {
    mAttribute = aAttribute;
    mDelegate = aDelegate;
  }


  /**
   * Return the String to display according to the Object stored in this ElementFormatter.
   * 
   * @return a <code>String</code>.
   */
  @SuppressWarnings("unchecked")
  public String getString(final Hashtable<String, ?> elements)
  {
    final Object value = elements.get(mAttribute);
    // A missing attribute passes null to the delegate. A null mAttribute makes Hashtable.get
    // throw.
    return ((BG_IFormatter<Object>)mDelegate).getString(value);
  }

}
