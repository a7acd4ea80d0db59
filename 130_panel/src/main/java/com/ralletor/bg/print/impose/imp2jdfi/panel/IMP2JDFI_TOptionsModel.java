package com.ralletor.bg.print.impose.imp2jdfi.panel;

import com.ralletor.bg.core.pdfout.panel.PDFXOut_TOptionsModel;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOutputOptionsModelIMP;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_IMain;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Options model for imp2jdfi. It owns a nested PDF out options model and passes each lifecycle
 * call on to it, so the PDF sub-options get the same job folder, parameters, update and launch
 * cycle.
 */
class IMP2JDFI_TOptionsModel extends TGC_TOutputOptionsModelIMP.IMP2GRSModel
{

  /**
   * Model for the PDF out related options
   */
  private PDFXOut_TOptionsModel iPDFOptionsModel = new PDFXOut_TOptionsModel();

  /**
   * Creates a new <code>IMP2JDFI_TOptionsModel</code> instance.
   */
  public IMP2JDFI_TOptionsModel()
  {
  }

  /**
   * Return the pdf output options model
   * @return a reference to the pdf out options model associated to this model
   */
  PDFXOut_TOptionsModel getPDFOptionsModel()
  {
    return iPDFOptionsModel;
  }

  /**
   * For upgrading older sessions.
   * Also checks the options that have to be present
   */

  protected void upgradeIMP2GRSTicket()
  {
	// The base upgrade runs first. Older sessions with no JDF version then get "1.2", the first
	// value offered by the panel's version combo.
	super.upgradeIMP2GRSTicket();
	
    // Fix for backwards compatibility
    if (getOption("JDFVersion") == null)
      setOption("JDFVersion", "1.2");
  }
  
  public void setMain(TGF_IMain im) 
  {
    // The base main is set before the PDF model gets its stub, because the stub reads output dir,
    // name and tickets back from this model.
    super.setMain(im);
    // the PDF options model gets a stub main that only exposes the PDF out options
    iPDFOptionsModel.setMain(new MainStub(this));
  }

  /**
   * Set the public parameter model in the panels
   * @param model public parameters
   */
  public void installPublicParametersModel(TGFS_TPublicParametersModel model)
  {
    // A null model detaches the PDF model and this model alike. The PDF model is always handled
    // before the base call.
    if (model == null)
    {
      iPDFOptionsModel.installPublicParametersModel(null);
      // must be the last
      super.installPublicParametersModel(null);
    }
    else
    {
      String sTabName = "PDFOutOptions";
      // The adapter limits the public parameters to the "PDFOutOptions" tab, the same key MainStub
      // uses to read the PDF options.
      TGFS_TPublicParametersModelAdapter  adapter = new TGFS_TPublicParametersModelAdapter(model, sTabName);
      iPDFOptionsModel.installPublicParametersModel(adapter);
      // must be the last
      super.installPublicParametersModel(model);
    }
  }
  /**
   * Set the related job folder object reference
   * @param aJFRef [in] a reference to the relevant job folder if it exists
   * @return true if the new job folder reference implies the need for a instance initialization.
   */
  public boolean SetJobFolder(BG_TJFRef aJFRef)
  {
    iPDFOptionsModel.SetJobFolder(aJFRef);
    return super.SetJobFolder(aJFRef);
  }

  /**
   * Set the applied job parameters
   * @param aAppliedJobParams [in] the list of applied job parameters
   */
  public void SetAppliedJobParams(ArrayList aAppliedJobParams)
  {
    iPDFOptionsModel.SetAppliedJobParams(aAppliedJobParams);
    super.SetAppliedJobParams(aAppliedJobParams);
  }

  /**
   * updater. Called by the panel's update
   */
  public void update()
  {
    // The base model is updated before the PDF model; launch below keeps the same order.
    super.update();
    iPDFOptionsModel.update();
  }

  /**
   * check OK to Launch
   *
   */
  public boolean OKToLaunch() throws Exception
  {
    return super.OKToLaunch();
  }

  /**
   * launch the task
   */
  public void launch()
  {
    super.launch();
    iPDFOptionsModel.launch();
  }
  
  /**
   * A minimal main for the PDF options model. It reports no inputs (an empty array, never null)
   * and sees only the "PDFOutOptions" sub-table of this model's options. Output dir, name, ticket
   * info and sequence tickets come from the enclosing model.
   */
  private static class MainStub implements TGF_IMain
  {
    BG_TFileInfo[] iUnknownInput;
    IMP2JDFI_TOptionsModel iModel;
    MainStub(IMP2JDFI_TOptionsModel aModel)
    {
      iModel = aModel;
      iUnknownInput = new BG_TFileInfo[0];
    }
    public BG_TFileInfo[] getInputs()
    {
      return iUnknownInput;
    }
    public BG_TURL getOutputDir()
    {
      return iModel.getOutputDir();
    }
    public String getOutputName()
    {
      return iModel.getOutputName();
    }
    public Hashtable getOptions()
    {
      return getPDFOutOptions();
    }
    public Hashtable getTicketInfo()
    {
      return iModel.getTicketInfo();
    }
    public Vector getSequenceTickets()
    {
      return iModel.getSequenceTickets();
    } 
    private Hashtable getPDFOutOptions()
    {
      Hashtable options = iModel.getOptions();
      // Returns null when this model has no options yet, and also when the "PDFOutOptions" entry
      // is absent.
      return options == null ? null : (Hashtable)options.get("PDFOutOptions");
    }
    
  }
}
