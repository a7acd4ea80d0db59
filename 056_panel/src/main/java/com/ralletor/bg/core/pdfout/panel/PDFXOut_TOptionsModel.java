/*
 * Holds the PDFX option groups on top of PSOut_TOptionsModel, registering defaults for the GRO,
 * PS, PDF, resolver and workaround lists and flagging which options fire property change events.
 * The controller in this package listens for those events and acts on "outputtype". update
 * refreshes the superclass state, then re-registers the PDF defaults and resets HideTechs with
 * events switched off. mergeOptions copies incoming values into option lists that already hold the
 * key and then calls update. launch drops "outputmode" once the superclass launch has run.
 */
package com.ralletor.bg.core.pdfout.panel;

import com.ralletor.bg.core.psout.panel.PSOut_TOptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * PDFXOut_TOptionsModel stores the various option groups, preselects defaults values and sets mutually dependant properties in function of each other.
 * 
 */
public class PDFXOut_TOptionsModel extends PSOut_TOptionsModel
{
    static {
        // Runs once when the class is initialised, so keys from both databases can be translated
        // before any instance or panel calls Loc.translate.
        Loc.addDatabase("pdfxout");
        Loc.addDatabase("apdlout");
    }

    public PDFXOut_TOptionsModel()
    {
        super("PDFX");
        // The override below also chains to super.setFireEvents, so the superclass flags are set
        // as well.
        setFireEvents();
    }

    public boolean getAllowPublicParameters() {
      return true;
    }

    /**
     * This method enables the model to send a propertyChanged event to the MVC controller when the
     * mentioned properties have changed
     */
    @Override
  public void setFireEvents()
    {
        // Each option flagged true here is reported to property change listeners when it changes;
        // PDFXOut_TMVController reacts to "outputtype" by saving the inks panel of the old value
        // and swapping the inks tab.
        setFireEvent("ctres", true);
        setFireEvent("lpres", true);

        setFireEvent("pdfversion", true);
        setFireEvent("outputtype", true);

        setFireEvent("cmsconversiontype", true);
        setFireEvent("bitmapcomp", true);
        setFireEvent("colorcomp", true);
        setFireEvent("colorcompGUI", true);
        setFireEvent("jpeg2000quality", true);
        setFireEvent("txtcomp", true);
        setFireEvent("fntincl", true);
        setFireEvent("emulsionup", true);

        setFireEvent("image", true);

        setFireEvent("cropimages", true);

        super.setFireEvents();
    }

    protected void upgradeTicket() {
      // The option may be absent (null) or hold the BG_TAnyNull placeholder, and both must be
      // excluded before the cast below.
      Object outputmodeObj = getOption("outputmode");
      if (!BG_TAnyNull.sInstance.equals(outputmodeObj) && outputmodeObj != null) {
        // Any other value is assumed to be a BG_TUInt32; a value of another type would throw
        // ClassCastException here.
        int outputmode = ((BG_TUInt32)outputmodeObj).intValue();
        // Example: outputmode 2 turns on UseColorManagement and sets cmsconverttype to 0;
        // outputmode 0 (the registered default) or any other value leaves both options untouched.
        if (outputmode == 2) {
          setOption("UseColorManagement", true);
          setOption("cmsconverttype", new BG_TUInt32(0L));
        }
      }

    }

  @Override
    public void update()
    {
      // Exceptions are printed and swallowed, so callers such as mergeOptions carry on normally.
      try {
        super.update();
        
        // Switching events off keeps the re-registration and the HideTechs reset below from being
        // reported to the controller.
        setFireEventsEnabled(false);

        registerPDFOptions();

        // iIsHideTechsOptionFromTicket is inherited; when it is false HideTechs is forced to
        // false, and when it is true the ticket's value is kept.
        if (iIsHideTechsOptionFromTicket == false)
          setOption("HideTechs", Boolean.valueOf(false));

        setFireEventsEnabled(true);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
        
    }
    @Override
    public void launch()
    {
        super.launch();
        // Order matters: the superclass launch still sees outputmode, and the option is removed
        // only after it returns.
        removeOption("outputmode");
    }

    /**
     *  Sets an option of the marks tab in the model.
     */
    public java.lang.Object setMarksOption(java.lang.String aOption, java.lang.Object aParam) {
      // A direct alias of setOption; marks options are not held in a separate store.
      return setOption(aOption,aParam);
    }

    /**
     *  Gets an option of the marks tab from the model.
     */
    public java.lang.Object getMarksOption(java.lang.String aOption) {
      return getOption(aOption);
    }

    protected void registerWorkaroundOptions(){
        // Removed from both the workaround list and the workaround options before the new
        // registrations; the controller's updateHideTechs turns any remaining allowtechnical value
        // into HideTechs.
        unregisterOption(iWorkaroundOptionsList, "allowtechnical");
        unregisterOption(iWorkaroundOptions, "allowtechnical");

        // Each descriptor is a two-element Vector of kind and default, for example ["numeric",
        // 0.02]; a clone is registered for each option so that no two options share one Vector
        // instance.
        Vector off = new Vector();
        off.addElement("toggle");
        off.addElement(new Boolean(false));

        Vector on   = new Vector();
        on.addElement("toggle");
        on.addElement(new Boolean(true));

        Vector numeric = new Vector();
        numeric.addElement("numeric");
        numeric.addElement(new Double(0.02));

        Vector string = new Vector();
        string.addElement("string");
        string.addElement(new String(""));

        registerOption(iWorkaroundOptionsList, "resolveblackoverprint", on.clone());
        registerOption(iWorkaroundOptionsList, "ignorevarnishes", off.clone());
        registerOption(iWorkaroundOptionsList, "limitfilenamesize", off.clone());
        registerOption(iWorkaroundOptionsList, "splitpages", off.clone());

        registerOption(iWorkaroundOptionsList, "resocurvedeviation", numeric.clone());

        registerOption(iWorkaroundOptionsList, "usecvc", off.clone());
        registerOption(iWorkaroundOptionsList, "multi", off.clone());

        registerOption(iWorkaroundOptionsList, "pantonesuffix", string.clone());

        registerOption(iWorkaroundOptionsList, "includescreens", on.clone());

        registerOption(iWorkaroundOptionsList, "computeinkcoverage", on.clone());

        // The default of this toggle follows the inherited getOption_xfileoptimise, so it is "on"
        // only when that returns true.
        if (getOption_xfileoptimise())
          registerOption(iWorkaroundOptionsList, "xfileoptimise", on.clone());
        else
          registerOption(iWorkaroundOptionsList, "xfileoptimise", off.clone());

        registerOption(iWorkaroundOptionsList, "smartxfileoptimise", on.clone());


    }

  @Override
  public void registerGROOptions() {
    // Numeric settings are stored as BG_TUInt32 and flags as Boolean, so readers must cast to the
    // matching type, as upgradeTicket does for outputmode.
    registerOption(iGROOptionsList, "PsoutMode",          new BG_TUInt32(1L));
    registerOption(iGROOptionsList, "GroVersion",         new BG_TUInt32(6L));
    registerOption(iGROOptionsList, "BlendToCT",          new Boolean(false));
    registerOption(iGROOptionsList, "SmoothBlend",        new BG_TUInt32(0L));
    registerOption(iGROOptionsList, "AntiAliasing",       new Boolean(false));
    registerOption(iGROOptionsList, "GroupTransparancy",  new BG_TUInt32(0L));
    registerOption(iGROOptionsList, "VignetteToCT",       new Boolean(false));
    registerOption(iGROOptionsList, "VignetteNoise",      new Double(0.0)); // No Vignette noise 
    registerOption(iGROOptionsList, "ShowProgress",       new BG_TUInt32(0L));
    registerOption(iGROOptionsList, "BRIX_SHOW_PROGRESS", new BG_TUInt32(0L));
    super.registerGROOptions();
  }

  @Override
    public void registerPSOptions()
    {
        registerOption(iPSOptionsList, "pagelist",        BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "scale",           new Double(1.00));
        registerOption(iPSOptionsList, "borders",         new Boolean(true));
        registerOption(iPSOptionsList, "hex",             new BG_TUInt32(2L));
        registerOption(iPSOptionsList, "netserver",       new BG_TUInt32(0L));
        registerOption(iPSOptionsList, "opi",             BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "opiextension",    ".ct");
        registerOption(iPSOptionsList, "format",          BG_TAnyNull.sInstance);
        // The compression settings use plain Integer rather than BG_TUInt32. colorcomp and
        // colorcompGUI start at the same value (10), and both are flagged to fire events.
        registerOption(iPSOptionsList, "bitmapcomp",      new Integer(4));
        registerOption(iPSOptionsList, "grayscalecomp",   new Integer(6));
        registerOption(iPSOptionsList, "colorcomp",       new Integer(10));
        registerOption(iPSOptionsList, "colorcompGUI",    new Integer(10));
        registerOption(iPSOptionsList, "jpeg2000quality",      new Integer(6));
        registerOption(iPSOptionsList, "optimizelosslesscomp", new Boolean(false));
        registerOption(iPSOptionsList, "cpathlimit",      new BG_TUInt32(2000L));
        registerOption(iPSOptionsList, "gpathlimit",      new BG_TUInt32(5000L));
        registerOption(iPSOptionsList, "cachexfileoptimise", new BG_TUInt32(0L));
        registerOption(iPSOptionsList, "directoryxfileoptimise",   BG_TAnyNull.sInstance);

        registerOption(iPSOptionsList, "cmsconversiontype", new BG_TUInt32(0L));

        registerOption(iPSOptionsList, "hidetraplayer", new Boolean(false));

        // The superclass registration runs first, so anything it registers under the two subsample
        // names is then removed from the model and from the PS list.
        super.registerPSOptions();


        // Remove subsample bitmap and contones options
        removeOption("subsamplebitmaps");
        removeOption("subsamplecontones");

        // The PDF list still registers its own subsample defaults in registerPDFOptions.
        unregisterOption(iPSOptionsList, "subsamplebitmaps");
        unregisterOption(iPSOptionsList, "subsamplecontones");
    }

    
    @Override
    public void registerPDFOptions()
    {
        registerOption(iPDFOptionsList, "txtcomp",           new Integer(2));
        registerOption(iPDFOptionsList, "fntincl",           new Boolean(true));
        registerOption(iPDFOptionsList, "lwres",             new Double(609.6));
        registerOption(iPDFOptionsList, "lwresunit",         "ppi");
        // lpres (1219.2) starts at exactly twice ctres (609.6); both are flagged to fire events
        // when changed.
        registerOption(iPDFOptionsList, "ctres",             new Double(609.6));
        registerOption(iPDFOptionsList, "lpres",             new Double(1219.2));
        registerOption(iPDFOptionsList, "maxbpp",            new BG_TUInt32(8L));
        registerOption(iPDFOptionsList, "pdfversion",        new BG_TUInt32(4L));
        // The controller compares this option with "separate", so this default and any other value
        // not equal to "separate" select the composite inks tab.
        registerOption(iPDFOptionsList, "outputtype",        new String("composite"));
        registerOption(iPDFOptionsList, "forviewing",        new Boolean(false));
        // Starts at 0, which upgradeTicket leaves alone; only a value of 2 triggers its colour
        // management settings.
        registerOption(iPDFOptionsList, "outputmode",        new BG_TUInt32(0L));
        registerOption(iPDFOptionsList, "subsamplebitmaps",  new Boolean(false));
        registerOption(iPDFOptionsList, "subsamplecontones", new Boolean(false));
        registerOption(iPDFOptionsList, "cropimages",        new Boolean(true));
        registerOption(iPDFOptionsList, "notes",             new Boolean(false));
        
        
        super.registerPDFOptions();
    }

    /**
     *  Overrule superclass method to register the resolver options.
     */
    @Override
    public void registerResolverOptions()
       {
        registerOption(iResolverOptionsList, "deletetranslucency", new Boolean(true));
        registerOption(iResolverOptionsList, "allowpaintmode", BG_TAnyNull.sInstance);

        super.registerResolverOptions();
    }

    /**
     *  Merges the given options into the option lists they belong to and updates the model.
     *
     * @param aOptionsIMP
     */
    public void mergeOptions(Hashtable aOptionsIMP)
    {
        // A null or empty table returns at once, so update is not called.
        if(aOptionsIMP == null) return;
        if(aOptionsIMP.isEmpty()) return;

        Enumeration allKeys = aOptionsIMP.keys();
        String opt;
        Hashtable optionList;
        while(allKeys.hasMoreElements())
            {
            opt = (String)(allKeys.nextElement());
            // getOptionClass finds the list that owns the key. A null result ends the whole merge,
            // which skips the remaining keys and the final update.
            optionList = getOptionClass(opt);
            if (optionList == null) return;
            // Keys the list does not already contain are ignored, so merging never adds new
            // options.
            if (optionList.containsKey(opt))
                optionList.put(opt,aOptionsIMP.get(opt));
            }

        //get new set of values from model class ---> update the gui
        update();
    }

} // end of PDFXOut_TOptionsModel class
