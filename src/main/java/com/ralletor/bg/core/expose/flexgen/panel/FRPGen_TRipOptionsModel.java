package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.expose.ticketcontext.AT_TExposeXMLTicketTransl;
import com.ralletor.bg.core.expose.ticketcontext.FRPGen_ExposeToFlexrip_TTicketContext;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IDotshapeModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMastersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * FRPGen_OptionsModel is the Model for the Rip Options.
 */
public class FRPGen_TRipOptionsModel extends TGC_TMastersModel implements FRPGen_IOptionsModel {
  /**
   * Prefix that identifies RIP UI options.
   */
  static final String sOptPfx = "UPD"; //prefix which identifies RIP UI options

  /**
  * Constructor which initializes the panel
  */
  public FRPGen_TRipOptionsModel() {
    TGFS_TDBG.Type(2, " FRPGen_TRipOptionsModel: Construction done.");
    // MergeModel hands out this adapter instead of the base public parameters model.
    this.iMergePublicParametersModel = new TGFS_TPublicParametersModelAdapter(this.getPublicParametersModel(), "SequenceTickets[2]");
    this.iMergeModel = new MergeModel();
  }

  /**
   * Returns an array of legal film-sizes. 
   * @return double [] array of legal filmSizes by the current device
   * @param mediaFilter [] the corresponding media of the film sizes
   * @throws TGC_EFripInfoException
   */
  public double[] getFilmSizes(String[] mediaFilter) throws TGC_EFripInfoException {
    String curve = (String) getOption("Conf");
    // Scale factors are fixed at 1.0; the curve comes from the "Conf" option.
    return TGFS_TFripInfo.getInstance(getDevice()).getMediaSizes(curve, 1.0, 1.0, mediaFilter);
  }

  public double[] getFilmSizes2(String curve, String[] mediaFilter) throws TGC_EFripInfoException {
    return TGFS_TFripInfo.getInstance(getDevice()).getMediaSizes(curve, 1.0, 1.0, mediaFilter);
  }

  public String getOutputDirectory() throws TGC_EFripInfoException {
    String depODir = null;
    String curve = (String) getOption("Conf");
    // An empty "Conf" falls back to the "OutputPath" option; a null "Conf" throws.
    if (curve.equals("")) {
      depODir = (String) getOption("OutputPath");
    }
    else {
      depODir = TGFS_TFripInfo.getInstance(getDevice()).getOutdir(curve);
    }
    return depODir;
  }

  public String getOutputDirectory(String curve) throws TGC_EFripInfoException {
    return (TGFS_TFripInfo.getInstance(getDevice()).getOutdir(curve));
  }

  public String getUnit(String key) {
    Vector v = GetJobs();
    // Only the first job's table is read; an empty vector throws NoSuchElementException.
    return (v == null) ? null : (String) ((Hashtable) v.firstElement()).get(key);
  }

  public double[] getFilmSizesFromTicket() {
    Hashtable ticketInfo = GetInfo();
    double[] size = new double[2];
    // Ticket sizes are integers in 1/10000 units, e.g. 2540000 gives 254.0. Index 0 is vertical, 1
    // horizontal.
    size[0] = ((Integer) ticketInfo.get("VSize")).intValue() / 10000.0;
    size[1] = ((Integer) ticketInfo.get("HSize")).intValue() / 10000.0;
    return size;
  }

  public String getDeviceName() {
    return iDevice;
  }

  /**
  * Get the option value when one of these options do not belong to current unit
  */
  public Object getOption(String tag) {
    Object ret = null;
    int i;
    if (tag.equals("ResolutionUnit")) {
      // For "ResolutionUnit", scans jobs from index 0 and returns the first non-null value. The
      // loop stops at the last job; null is returned when no job has a value.
      Vector jobs = GetJobs();
      int n = (jobs == null) ? 0 : jobs.size();
      for (i = 0; i < n && getJobOption(i, tag) == null; i++) {
      }
      return (i < n) ? getJobOption(i, tag) : ret;
    }

    return super.getOption(tag);
  } // end getOption(String)

  /**
   * Translates the applied job parameters into a hashtable of options.
   * Each parameter value is parsed as an ExposeXML ticket fragment; nested
   * option tables are flattened into the result. Returns an empty
   * Hashtable if there are no applied job parameters.
   */
  public Hashtable getJobParameters() {
    Hashtable ret = new Hashtable();

    J_TJobParamWrapper[] params = GetAppliedJobParameters();
    if (params == null) {
      return ret;
    }

    for (int i = 0; i < params.length; i++) {
      String ticketXML = params[i].getValue();
      try {
        // Each parameter is parsed on its own. A failure is printed and skipped, and entries
        // already added are kept.
        byte[] ticket_xml_fragment = ticketXML.getBytes("UTF-8");
        AT_TExposeXMLTicketTransl translator = new AT_TExposeXMLTicketTransl(false);
        // Uses the Flexrip ticket context for the option translation
        FRPGen_ExposeToFlexrip_TTicketContext ticket = new FRPGen_ExposeToFlexrip_TTicketContext();
        translator.LoadXML(ticket_xml_fragment);
        Hashtable dict = translator.GetOptionsDict();
        Enumeration _enum = dict.keys();
        while (_enum.hasMoreElements()) {
          String option = (String) _enum.nextElement();
          String trans = ticket.getOptionTranslation(option);
          Object val = dict.get(option);
          // Matches exactly java.util.Hashtable, not subclasses. Nested tables are flattened one
          // level; a later key translating to the same name overwrites earlier ones.
          if (val.getClass().getName().equalsIgnoreCase("java.util.hashtable")) { //$NON-NLS-1$
            Hashtable h = (Hashtable) val;
            Enumeration e1 = h.keys();
            while (e1.hasMoreElements()) {
              String o1 = (String) e1.nextElement();
              String _t_ = ticket.getOptionTranslation(o1);
              ret.put(_t_, h.get(o1));
            }
          }
          else {
            ret.put(trans, dict.get(option));
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    return ret;
  }
  
  public Hashtable getDispatcherQueueSettings() throws TGC_EFripInfoException {
    return TGFS_TFripInfo.getInstance(getDevice()).getQueueSettings();
  }
  
  /**
   * Does nothing in this model.
   */
  public void notOKToLaunch(String optionThatFailed){}

  /////////////////////////////////////////////////////////////////////
  // Other methods
  //
  public TGF_IOptions getMergeModel() {
    return iMergeModel;
  }

  /**
   * Forwards every call to the outer model, except the public parameters, which come from the
   * adapter.
   */
  private class MergeModel implements TGF_IOptions, TGC_IDotshapeModel {
    // merge source
    public Object getOption(String name) {
      return FRPGen_TRipOptionsModel.this.getOption(name);
    }

    public TGFS_TPublicParametersModel getPublicParametersModel() {
      return iMergePublicParametersModel;
    }

    public Object setOption(String name, Object value) {
      return FRPGen_TRipOptionsModel.this.setOption(name, value);
    }

    public BG_TFileInfo[] getInputs() {
      return FRPGen_TRipOptionsModel.this.getInputs();
    }

    public BG_TFileInfo[] getChainInputs() {
      return FRPGen_TRipOptionsModel.this.getChainInputs();
    }

    public boolean isBigJobBag() {
      return FRPGen_TRipOptionsModel.this.isBigJobBag();
    }
  }

  private TGF_IOptions iMergeModel;
  private TGFS_TPublicParametersModelAdapter iMergePublicParametersModel;

}
