package com.ralletor.bg.core.expose.fripcdi.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;

import javax.swing.JPanel;

/**
 *<B><U> CFS_TCDI_Compact </U></B><br>
 *<I>Class which represents a CFS_TCDI_Compact Rip device
 * in the Device Tree, and the device configuration within the EDT Tool.</I> <br>
 * ***********************************************************************<br>
 * <U>Description :</U><br>
 * <br>
 * This class defines the basic functionality of a CFS_TCDI_Compact type
 * device. A lot of the functionality given here is generic
 * and not really CDI specific.<br>
 * <br>
 * ***********************************************************************<br>
 * CFS_TCDI_Compact is the Top Root Node.
 *  <PRE>
 *  Rip : 2
 *       +-Dispatcher :2
 *        |     +-Type :1
 *        |     +-Queue4Dispatching :1
 *        |     +-MaxEasyRouteSourceWitdh :1
 *        |     +-MaxEasyRouteSourceHeight :1
 *        |     +-Config :2
 *        |     |-Pixel2Inch :1
 *       +-Recorder :2
 *        |     |-Queue :1
 *        |     |-ToGridHighMark :1
 *        |     |-FromGridHighMark :1
 *        |     |-Buffers :1
 *       +-MergeParameters :5
 *        |    +-Algorithm :1
 *        |    +-Margin :1
 *        |    +-FragmentMapLink :1
 *        |  Remap :2
 *        |    |-RipToGrid :1
 *        |    |-GridToRip :1
 *        |    |-PrmPerimeter :1
 *        |    |-PrmPixelClock :1
 */
public class CFS_TCDI_Compact  extends CFS_TCDIBase
{
  
  /************ Attributes ************/
  // The String representing the CDI Compact Class
  protected final String sCDICompactClass = "CDI Compact"; //$NON-NLS-1$
  /**
   * Created on the first GetDefPanel call and kept afterwards. BGFree frees it only if it exists.
   */
  protected CFS_TFripPanel sPanel = null;
  /**
   * Built once and cached. The same instance serves every new device in CreateChild.
   */
  protected BG_TTree sDefTree = null;
  

  /** 
   *  Default behavior of the object
   */
  public CFS_TCDI_Compact()
  {
    // The root node takes the translated caption as its name and is marked root, so it lists and
    // adds Compact devices.
    super (Loc.translate("cfsfrip.caption.CDI_Compacts"), true);
    CFS_TDBG.TypeC(2,this,"Constructor () called");
  }

  /** 
   *  Default behavior of the object
	*  @param pValue value of the object
   */
  public CFS_TCDI_Compact(String pValue)
  {
    // A device node named pValue. It is not a root, so CreateChild returns null for it.
    super(pValue, false);
    CFS_TDBG.TypeC(2,this,"Constructor (" + pValue + ") called");
  }
/********************************************
		destructor : called at controlled end of program
	*********************************************/
  @Override
	public void BGFree(){
    // Super is freed first, then the panel, which exists only if it was ever requested.
    super.BGFree();
    if(sPanel != null)
      sPanel.BGFree();
  }
  /**
   *  Gets the Config Panel for Class CDI Compact
   * @return The Panel
   */
  public JPanel GetConfigPanel(){
    // The first call creates the panel through GetDefPanel.
    if (sPanel == null)
      return GetDefPanel();
    else
      return sPanel;
  }

  /**
   * Gets the Plugin device class
   * @return String
   */
  @Override
  public String GetDeviceClass()
  {
    // This class string selects the instances listed in UpdateChildren and names new devices.
    return sCDICompactClass;
  }
  
  /** 
   *  Gets the Default Panel for Class CDI Compact
   * @return The Panel
   */
  @Override
  public CFS_TFripPanel  GetDefPanel()
  {
    if (sPanel == null)
    {
      // The info panel takes its name from this node's user object and shares the node's model.
      sPanel = new CFS_TCDIPanel(CFS_TUtl.CreateDefaultInfoPanel((String)getUserObject()), iModel);
    }
    return sPanel;
  }
  
  /**
  Gets the Default Tree data (for the CDI Compact PlugIn)
   * @return The Default Tree
  */
  @Override
  public BG_TTree GetDefTree()
  {
    if (sDefTree == null)
    {
      sDefTree = BuildDefTree();
      }
    return sDefTree;
  }
  

  //--------------------------------------------------
  // Protected Virtual Methods
  //--------------------------------------------------
  /**
   *  Creates a plug-in for the child held by this one. Value is used to name the child;
   *  it may be used to customize the child in some way
   */
  @Override
  protected CFS_TCDIBase CreateCDIChild(String pValue)
  {
    // Children are non-root Compact nodes, so they never add children of their own.
    return new CFS_TCDI_Compact(pValue);
  }

  
 }
