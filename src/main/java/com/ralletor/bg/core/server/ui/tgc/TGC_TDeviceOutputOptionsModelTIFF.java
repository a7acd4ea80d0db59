/*
 * Adapts a device output options model into a TIFF options model that keeps no options of its own:
 * reads give null and writes return the given value. Launch and update are forwarded to the
 * wrapped model. That model is given a stub main in place of the real one, so it sees no inputs
 * and shares this model's output directory, name and job folder. It takes its options and tickets
 * from the second sequence ticket. A separate merge model forwards option reads and writes here,
 * but resolves public parameters under a nested sequence-ticket path.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_IMain;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;
import java.util.Vector;

public class TGC_TDeviceOutputOptionsModelTIFF extends TGF_TAbstractOptionsModel
{
  private TGC_TDeviceOutputOptionsModel iGRSModel;
  private final TGF_IOptions iMergeModel;
  private final TGFS_TPublicParametersModelAdapter iMergePublicParametersModel;
  
  private TGF_IMain iMainStubForExpOptionsModel;
  
  public TGC_TDeviceOutputOptionsModelTIFF(TGC_TDeviceOutputOptionsModel aGRSModel)
  {
    this(aGRSModel, true);
  }
  
  public TGC_TDeviceOutputOptionsModelTIFF(TGC_TDeviceOutputOptionsModel aGRSModel, boolean aAddPublishSupport)
  {
    // The stub only stores this model and reads from it on later calls, so it can be built before
    // the wrapped model is assigned.
    iMainStubForExpOptionsModel = new TGC_TTIFFStub(this);
    iGRSModel = aGRSModel;
    // Public parameter lookups made through the merge model are resolved under
    // SequenceTickets[1]/SequenceTickets[2] of this model's own public parameters.
    iMergePublicParametersModel = new TGFS_TPublicParametersModelAdapter(getPublicParametersModel(),
      "SequenceTickets[1]/SequenceTickets[2]");    
    iMergeModel = new MergeModel();
  }
  
  public TGC_TDeviceOutputOptionsModel getGRSModel()
  {
    return iGRSModel;
  }
  
  public Object getOption(String aOptionName)
  {
    // Nothing is stored here, so option reads through this model or its merge model always yield
    // null.
    return null;
  }
  
  public Object setOption(String aOptionName, Object aValue)
  {
    return aValue;
  }
  
  public void launch()
  {
    iGRSModel.launch();
  }
  
  public void update()
  {
    final Vector seqTickets = getSequenceTickets();
    // A missing sequence-ticket list skips the whole update, including the wrapped model's update.
    if(seqTickets==null)
      return;
    getOutputName();
    iGRSModel.update();
  }
  
  public void setMain(TGF_IMain aMain)
  {
    // The wrapped model gets the stub rather than aMain, so what it asks of its main is answered
    // from this model and its second sequence ticket.
    iGRSModel.setMain(iMainStubForExpOptionsModel);
    super.setMain(aMain);
  }
  
  class TGC_TTIFFStub implements TGF_IMain
  {
    BG_TFileInfo[] iUnknownInput;
    TGC_TDeviceOutputOptionsModelTIFF iModel;
    
    
    TGC_TTIFFStub( final TGC_TDeviceOutputOptionsModelTIFF aModel )
    {
      iModel = aModel;
      iUnknownInput = new BG_TFileInfo[0]; 
    }

    /**
     * Returns the same empty array on every call, never null.
     */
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
    
    /**
     * Each of the three ticket getters returns null when the outer model has no sequence-ticket
     * list.
     */
    public Hashtable getOptions()
    {
      AT_TTicket ticket = GetExpGRSTicket();
      return (ticket==null) ? null : ticket.Parameters();
    }
    
    public Hashtable getTicketInfo()
    {
      AT_TTicket ticket = GetExpGRSTicket();
      return (ticket==null) ? null : ticket.TicketInfo();
    }
    
    public Vector getSequenceTickets()
    {
      AT_TTicket ticket = GetExpGRSTicket();
      return (ticket==null) ? null : ticket.SequenceTickets();
    }
    
    private AT_TTicket GetExpGRSTicket()
    {
      final Vector seqTickets = iModel.getSequenceTickets();
      // Index 1 is the second ticket, so the list must hold at least two entries or
      // Vector.elementAt throws ArrayIndexOutOfBoundsException; a non-ticket element fails the
      // cast.
      return (seqTickets==null) ? null : (AT_TTicket)seqTickets.elementAt(1);
    }
    
    public BG_TJFRef GetJobFolder()
    {
      return iModel.GetJobFolder();
    }      
  }

  public TGF_IOptions getMergeModel()
  {
    return iMergeModel;
  }
  
  /**
   * Only the public parameters view differs from the outer model; option get and set go straight
   * through to it.
   */
  private class MergeModel implements TGF_IOptions
  {
    
    /**
     * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptions#getOption(String)
     */
    public Object getOption(String aKey) { return TGC_TDeviceOutputOptionsModelTIFF.this.getOption(aKey); }
    
    /**
     * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptions#setOption(String, Object)
     */
    public Object setOption(String aKey, Object aValue) { return TGC_TDeviceOutputOptionsModelTIFF.this.setOption(aKey, aValue); }

    /**
     * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptions#getPublicParametersModel()
     */
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
      return iMergePublicParametersModel;
    }      
    
  }
  
}
