package com.ralletor.bg.core.lwbrix.pdfnative.grs2pdfnative.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class PDFNative2GRS_TOptionsModel extends TGF_TAbstractOptionsModel {

  /**
   * The current options
   */
  public Hashtable iOptions;

  /**
   * Specifies which event should fire a event
   */
  public Hashtable iFireEvent;

  /**
   * Specifies if any events should fire a event (disabled during update)
   */
  private boolean iFireEventEnabled;

  /**
   * Constructor
   *
   */
  public PDFNative2GRS_TOptionsModel() {
    iOptions = null;

    iFireEventEnabled = true;

    try {
      // Created before setFireEvents() so an override can call setFireEvent() from it.
      iFireEvent = new Hashtable(15);

      setFireEvents();
    } catch (Exception e) {
      System.out.println("GRS2PDFNative: an error occurred while initialising");
      e.printStackTrace();
    }
  }

  public void print() {
    try {
      Hashtable lOptions = getOptions();

      System.out.println(lOptions);
    } catch (Exception e) {
      System.out.println("PDFNative2GRS_TOptionsModel print() failed");
    }
  }

  /**
   * Launch hook. This function can be overridden.
   */
  public void launch() {
    // nothing here
  }

  /**
   * The update method should read all data from the ticket. Normally this
   * method must be called to initialise all current options
   */
  public void update() {
    try {
      System.out.println("--- model:update---");
      print();

      System.out.println("--- done");

      // fetch the current options
      iOptions = getOptions();

      // Returning here leaves iOptions null, so getOption() and setOption() stay no-ops until a
      // later update() succeeds.
      if (iOptions == null)
      {
        System.out.println("PDFNative2GRS_TOptionsModel: an error occurred while loading ticket");
        return;
      }

      // stop firing any events
      setFireEventsEnabled(false);

      // make sure that at least a default value is set
      registerOption("ScopeVersion", new String(""));

      registerOption("ReuseConversions", new BG_TUInt32(1L));

      registerOption("FailIfFontNotFound", new Boolean(true));

      registerOption("FailIfImageNotFound", new Boolean(true));

      registerOption("ExternalFilesToOutputDir", new BG_TUInt32(1L));

      registerOption("ExternalImagesToOutputDir", new BG_TUInt32(0L));

      setFireEventsEnabled(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Register a option
   *
   * @param pName
   * @param pValue
   */
  public void registerOption(String pName, Object pValue) {
    if (pName != null && pValue != null && iOptions != null) {
      // Only absent keys are filled, so a value already loaded from getOptions() always wins over
      // these defaults.
      if (!iOptions.containsKey(pName)) {
        iOptions.put(pName, pValue);
      }
    }
  }

  /**
   * Get an option
   *
   * @param pName
   *            Name
   * @return Option
   */
  public Object getOption(String pName) {

    // Null until update() has loaded the options.
    if (iOptions == null) {
      return null;
    }

    return iOptions.get(pName);
  }

  /**
   * Set an option, optionally generating an event.
   *
   * @param pOptions
   * @param pName
   * @param pValue
   * @param pFireEventUponChange
   *            true - fire a event
   * @return The previous value.
   */
  public Object setOption(Hashtable pOptions, String pName, Object pValue, boolean pFireEventUponChange) {
    Object lResult = null;

    if (pOptions != null && pName != null) {
      if (pValue == null) {
        // Hashtable rejects null values, so null is stored as BG_TAnyNull.sInstance; the fired
        // event still carries the plain null.
        lResult = pOptions.put(pName, BG_TAnyNull.sInstance);
      } else {
        lResult = pOptions.put(pName, pValue);
      }

      if (pFireEventUponChange) {
        // The old value is null when the option was not present before.
        firePropertyChange(pName, lResult, pValue);
      }
    }

    return lResult;
  }

  /**
   * Set an option; an event is generated if enabled for this option.
   *
   * @param pName
   * @param pValue
   *
   * @return The previous value.
   */
  public Object setOption(String pName, Object pValue) {
    // Hashtable rejects null keys, so pName must not be null here.
    Boolean lDoFire = (Boolean) iFireEvent.get(pName);

    // An event fires only when setFireEvent registered this option as true and firing is enabled
    // globally; unregistered options never fire.
    boolean lDoFireEvent = lDoFire == null ? false : isFireEventsEnabled() && lDoFire.booleanValue();

    // Before update() has loaded options, iOptions is null and this stores nothing and returns
    // null.
    return setOption(iOptions, pName, pValue, lDoFireEvent);
  }

  /**
   * Optional method to prepare the default event generate mechanism.
   */
  public void setFireEvents() {
    // no events registered by default
  }

  /**
   * Should any events be fired in the option?
   *
   * @param pEnabled
   *            Set to true then all events will be fired.
   */
  public void setFireEventsEnabled(boolean pEnabled) {
    iFireEventEnabled = pEnabled;
  }

  /**
   * Should any events be fired?
   *
   * @return true if events are enabled.
   */
  private boolean isFireEventsEnabled() {
    return iFireEventEnabled;
  }

  /**
   * Set an option to generate a event.
   *
   * @param pIdent
   *            The option.
   * @param pEnabled
   *            Set to true then all events will be fired.
   */
  public void setFireEvent(String pIdent, boolean pEnabled) {
    Boolean lValue = pEnabled ? Boolean.TRUE : Boolean.FALSE;

    // A null pIdent throws, since Hashtable rejects null keys.
    iFireEvent.put(pIdent, lValue);
  }
}
