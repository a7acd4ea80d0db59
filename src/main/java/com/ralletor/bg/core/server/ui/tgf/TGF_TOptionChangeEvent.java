package com.ralletor.bg.core.server.ui.tgf;

import java.util.EventObject;

/**
 * This class is used to indicate that a change has occured in the
 * options.
 **/
public class TGF_TOptionChangeEvent extends EventObject
{
    /**
     * Fixed at construction. The event source is the options model passed to the constructor.
     */
    private String mOptionName;
    private Object mOldValue;
    private Object mNewValue;

  /**
   * Constructor
   *
   * @PAR aOptionModel Model that the option was changed for
   * @PAR aOptionName option name that has changed
   * @PAR aOldValue old value (can be null)
   * @PAR aNewValue new value (can be null)
   * @META customConstructor
   **/
  //----------------TGF_TOptionChangeEvent-----------------------------------------------
  public TGF_TOptionChangeEvent(Object aOptionModel,
                                String aOptionName,
                                Object aOldValue,
                                Object aNewValue)
  {
    // EventObject rejects a null source with IllegalArgumentException, so a model must always be
    // given.
    super(aOptionModel);

    mOptionName = aOptionName;
    // A null old value means the option had no value before. A null new value means it was
    // removed, in the models that remove on null.
    mOldValue = aOldValue;
    mNewValue = aNewValue;
  }

  /**
   * Returns the name of the option whose value has changed.
   *
   * @RET option name
   * @META activityClassClone
   **/
  //----------------getOptionName-----------------------------------------------
  public String getOptionName()
  {
    return mOptionName;
  }

  /**
   * Returns the old value of the given option key, if any value existed.
   *
   * @RET value
   * @META activityClassClone
   **/
   //----------------getOldValue-----------------------------------------------
   public Object getOldValue()
   {
     return mOldValue;
   }

  /**
   * Returns the new value of the option. (can be null)
   *
   * @RET new value
   * @META activityClassClone
   **/
   //----------------getNewValue-----------------------------------------------
   public Object getNewValue()
   {
     return mNewValue;
   }
}
