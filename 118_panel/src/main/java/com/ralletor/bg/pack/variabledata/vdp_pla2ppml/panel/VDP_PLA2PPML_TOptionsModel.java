/*
 * Keeps one option table per grid for a variable-data panel, as a Vector of Hashtables stored
 * under "VDP_GRIDS" in the inherited options. getOption and setOption send each key either to the
 * selected grid or to the shared options, depending on whether the key is in a fixed list of grid
 * keys. update() matches the grid count to the one-ups found by a file-server query on the first
 * input, then turns integer sizes into Doubles. launch() rounds row and frame sizes, and
 * OKToLaunch() checks each variable grid's files and image folder before deferring to the
 * superclass. Property-change events fire only for contexts enabled in iFireEvent.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ELaunchException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VDP_PLA2PPML_TOptionsModel
  extends TGF_TAbstractOptionsModel
  implements VDP_PLA2PPML_IOptionsEx, VDP_PLA2PPML_IOptionNames
{
  /**
   * One row of the fill-order preset table; getFillOrder matches a grid against iStart, iDir,
   * iZigZag and iUnit only, and setFillOrder writes only those four fields.
   */
  protected static class FillOrder
  {
    public String iStart;
    public String iDir;
    public int iZigZag;
    public String iEmpty1up;
    public String iUnit;
    
    public FillOrder(String aStart, String aDir, int aZigZag, String aEmpty1up, String aUnit)
    {
      this.iStart = aStart;
      this.iDir = aDir;
      this.iZigZag = aZigZag;
      this.iEmpty1up = aEmpty1up;
      this.iUnit = aUnit;
    }
  }
  
  /**
   * Positions in this array are the values exchanged through the "VDP_ORDER" pseudo-option, so
   * reordering entries changes which preset an index selects.
   */
  protected static FillOrder[] sFillOrderList = new FillOrder[6];
  protected static int sFillOrderDefault;
  
  static
  {
    sFillOrderList[
      0] = new FillOrder("Top-Left", "Horizontal", 0, "End", "Job");
    sFillOrderList[
      1] = new FillOrder("Top-Left", "Horizontal", 1, "End", "Job");
    sFillOrderList[
      2] = new FillOrder("Top-Left", "Vertical", 0, "End", "Block");
    sFillOrderList[
      3] = new FillOrder("Bottom-Right", "Vertical", 0, "Start", "Block");
    sFillOrderList[
      4] = new FillOrder("Top-Left", "Vertical", 0, "End", "Job");
    sFillOrderList[
      5] = new FillOrder("Bottom-Right", "Vertical", 0, "Start", "Job");
    // Entry 4 (Top-Left, Vertical, no zigzag, Job) has the same order fields that getDefaultGrid
    // writes, so a freshly added grid reports index 4.
    sFillOrderDefault = 4;
  }
  
  /**
   * -1 means no grid is selected; grid-key reads and writes then print a message and return null.
   */
  protected int iSelectedGridIdx = 0;
  /**
   * Keys stored per grid; any other key goes to the shared options table, except "VDP_ORDER",
   * which getOption and setOption intercept first.
   */
  protected Vector iGridOptions;
  /**
   * Maps a context name to a Boolean; a context with no entry counts as not firing.
   */
  protected Hashtable iFireEvent;
  /**
   * Stays null until update() runs; CheckOneUps dereferences it without a guard, so update() must
   * come first.
   */
  protected BG_TList iDependencies = null;
  
  public VDP_PLA2PPML_TOptionsModel()
  {
    this.iGridOptions = new Vector();
    this.iGridOptions.add("VDP_VARIABLE_GRID");
    this.iGridOptions.add("VDP_ImageMarkPath");
    this.iGridOptions.add("VDP_STATIC_COUNT");
    this.iGridOptions.add("VDP_FILE_TYPE");
    this.iGridOptions.add("VDP_XMLFileSpec");
    this.iGridOptions.add("VDP_CSV_FILE_NAME");
    this.iGridOptions.add("VDP_CSV_ENCODING");
    this.iGridOptions.add("VDP_CSV_SEPARATOR");
    this.iGridOptions.add("VDP_CSV_USE_FIRST_LINE");
    this.iGridOptions.add("VDP_CSV_FILE_NAME2");
    this.iGridOptions.add("VDP_CSV_ENCODING2");
    this.iGridOptions.add("VDP_CSV_SEPARATOR2");
    this.iGridOptions.add("VDP_CSV_FILE_IDX2");
    this.iGridOptions.add("VDP_BLOCK_TYPE");
    this.iGridOptions.add("VDP_BLOCK_SIZE");
    this.iGridOptions.add("VDP_BLOCK_UNITS");
    this.iGridOptions.add("VDP_GAP_SIZE");
    this.iGridOptions.add("VDP_GAP_UNITS");
    this.iGridOptions.add("VDP_GAP_AT_START");
    this.iGridOptions.add("VDP_GAP_AT_END");
    this.iGridOptions.add("VDP_GAP_BETWEEN");
    this.iGridOptions.add("VDP_ORDER");
    this.iGridOptions.add("VDP_ORDER_TYPE");
    this.iGridOptions.add("VDP_ORDER_START");
    this.iGridOptions.add("VDP_ORDER_DIRECTION");
    this.iGridOptions.add("VDP_ORDER_ZIGZAG");
    this.iGridOptions.add("VDP_ORDER_EMPTY_1UPS");
    this.iGridOptions.add("VDP_ORDER_UNIT");
    
    // Only grid-count and selection changes fire by default; option edits stay silent unless a
    // caller enables their context.
    this.iFireEvent = new Hashtable();
    setFireEvent("NrGrids", true);
    setFireEvent("GridIdx", true);
  }
  
  public void update()
  {
    // Selects the first grid before any query, so the selection is valid even when there are no
    // inputs.
    this.iSelectedGridIdx = (getNrGrids() > 0 ? 0 : -1);
    
    BG_TFileInfo[] inputs = getInputs();
    if (inputs.length > 0)
    {
      this.iDependencies = getOneUps(inputs[0].GetURL());
      
      CheckOneUps();
      // CheckOneUps may have appended grids, so the selection is recomputed; e.g. 0 grids and 2
      // one-ups accepted gives index 0 instead of -1.
      this.iSelectedGridIdx = (getNrGrids() > 0 ? 0 : -1);
    }
    else
    {
      this.iDependencies = new BG_TList();
    }
    // Runs on both paths, so sizes are Doubles before launch() casts them.
    ConvertOptions();
  }
  
  /**
   * Queries both "SARS" and "Dependencies" for the URL. A Vector SARS answer takes priority: each
   * element is a Hashtable whose "Front" URL is collected in order. Otherwise a BG_TList of
   * dependencies is returned as is. Any exception, including a ClassCastException from an
   * unexpected element, is printed and gives an empty list, so the caller sees zero one-ups.
   */
  protected BG_TList getOneUps(BG_TURL anURL)
  {
    try
    {
      FS_TProxy file_server = Finder.getFileServer();
      Hashtable req = new Hashtable();
      req.put("SARS", BG_TAnyNull.sInstance);
      req.put("Dependencies", BG_TAnyNull.sInstance);
      Hashtable res = file_server.Query(anURL, 
        req);
      Object sars = res.get("SARS");
      Object deps = res.get("Dependencies");
      if ((sars != null) && ((sars instanceof Vector)))
      {
        BG_TList list = new BG_TList();
        Vector v = (Vector)sars;
        int i = 0;
        for (int c = v.size(); i < c; i++)
        {
          Hashtable sar = (Hashtable)v.elementAt(i);
          list.addElement((BG_TURL)sar.get("Front"));
        }
        return list;
      }
      if ((deps != null) && ((deps instanceof BG_TList))) {
        return (BG_TList)deps;
      }
      return new BG_TList();
    }
    catch (Exception error)
    {
      error.printStackTrace();
      return new BG_TList();
    }
  }
  
  /**
   * RoundValues casts sizes to Double, so grids loaded with integer sizes must have passed through
   * update() and ConvertOptions first; listeners are notified only after all edits.
   */
  public void launch()
  {
    RoundValues("VDP_GAP_SIZE", "VDP_GAP_UNITS");
    RoundValues("VDP_BLOCK_SIZE", "VDP_BLOCK_UNITS");
    CheckImgPaths();
    fireUpdateChange();
  }
  
  /**
   * Replaces BG_TUInt32 gap and block sizes in every grid with a Double of the same value, e.g. 3
   * becomes 3.0; absent values and values of other types are left alone.
   */
  protected void ConvertOptions()
  {
    Vector grids = getGrids();
    int i = 0;
    for (int c = grids.size(); i < c; i++)
    {
      Hashtable grid = (Hashtable)grids.elementAt(i);
      Object obj = grid.get("VDP_GAP_SIZE");
      if ((obj != null) && ((obj instanceof BG_TUInt32)))
      {
        int i_val = ((BG_TUInt32)obj).intValue();
        grid.put("VDP_GAP_SIZE", new Double(i_val));
      }
      obj = grid.get("VDP_BLOCK_SIZE");
      if ((obj != null) && ((obj instanceof BG_TUInt32)))
      {
        int i_val = ((BG_TUInt32)obj).intValue();
        grid.put("VDP_BLOCK_SIZE", new Double(i_val));
      }
    }
  }
  
  /**
   * Accepts a BG_TURL as is or parses a String; a parse failure or any other type becomes a
   * TGFS_ELaunchException whose message starts with the translated grid label and the 1-based grid
   * number, e.g. aCounter 0 gives "… 1 - …".
   */
  protected BG_TURL Validate_Path2URL(Object anObject, int aCounter)
    throws Exception
  {
    BG_TURL url;
    if ((anObject instanceof BG_TURL))
    {
      url = (BG_TURL)anObject;
      return url;
    }
    if ((anObject instanceof String)) {
      try
      {
        url = VDP_PLA2PPML_TURL.String2URL((String)anObject);
        return url;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        
        String err = Loc.translate("vdp_pla2ppml.validate.Grid") + 
          " " + String.valueOf(aCounter + 1) + " - " + 
          "vdp_pla2ppml.validate.String2URL" + 
          " " + (String)anObject;
        
        throw new TGFS_ELaunchException(err);
      }
    }
    String err = Loc.translate("vdp_pla2ppml.validate.Grid") + " " + 
      String.valueOf(aCounter + 1) + " - " + 
      "Unknown instance";
    throw new TGFS_ELaunchException(err);
  }
  
  protected void ValidateFile(Object anObject, int aCounter, String anEmpty, String aMissing)
    throws Exception
  {
    // A missing or empty path is reported with the aEmpty message key, before any server call.
    if ((anObject == null) || (anObject.equals("")))
    {
      String err = Loc.translate("vdp_pla2ppml.validate.Grid") + " " + 
        String.valueOf(aCounter + 1) + " - " + 
        Loc.translate(anEmpty);
      throw new TGFS_ELaunchException(err);
    }
    BG_TURL file_url = null;
    
    // Done outside the try, so its own launch exception reaches the caller instead of being
    // replaced by the aMissing message.
    file_url = Validate_Path2URL(anObject, aCounter);
    try
    {
      FS_TProxy file_server = Finder.getFileServer();
      Hashtable arg = new Hashtable();
      arg.put("Type", BG_TAnyNull.sInstance);
      Hashtable result = file_server.Query(file_url, arg);
      String type = 
        (String)result.get("Type");
      // A folder is rejected by throwing into the catch below, so it is reported the same way as a
      // file the server cannot find; a null Type also lands there through a NullPointerException.
      if ((type.equalsIgnoreCase("Folder")) || 
        (type.equalsIgnoreCase("jobfolder"))) {
        throw new Exception();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      String err = Loc.translate("vdp_pla2ppml.validate.Grid") + " " + 
        String.valueOf(aCounter + 1) + " - " + 
        Loc.translate(aMissing);
      throw new TGFS_ELaunchException(err);
    }
  }
  
  protected void ValidateImagePath(Object anObject, int aCounter, Hashtable aContainers, String aNoContainer, String aNoDir)
    throws Exception
  {
    // The image path is optional: empty or null passes without any check.
    if ((anObject == null) || (anObject.equals(""))) {
      return;
    }
    BG_TURL dir_url;
    dir_url = Validate_Path2URL(anObject, aCounter);
    
    boolean b_found = false;
    Enumeration conts_enum;
    // Case-insensitive prefix test against every job container URL. A trailing slash is added
    // first so that container "x/jobs" matches "x/jobs/img" but not "x/jobsold/img".
    for (conts_enum = aContainers.elements(); conts_enum.hasMoreElements();)
    {
      Hashtable cont = (Hashtable)conts_enum.nextElement();
      String c_url = ((BG_TURL)cont.get("URL")).toString2(false)
        .toLowerCase();
      if (!c_url.endsWith("/")) {
        c_url = c_url + "/";
      }
      String a_url = dir_url.toString2(false).toLowerCase();
      if (a_url.startsWith(c_url))
      {
        b_found = true;
        break;
      }
    }
    if (!b_found)
    {
      String err = Loc.translate("vdp_pla2ppml.validate.Grid") + 
        String.valueOf(aCounter + 1) + " - " + 
        Loc.translate(aNoContainer);
      throw new TGFS_ELaunchException(err);
    }
    try
    {
      FS_TProxy file_server = Finder.getFileServer();
      Hashtable arg = new Hashtable();
      arg.put("Type", BG_TAnyNull.sInstance);
      Hashtable result = file_server.Query(dir_url, arg);
      String type = 
        (String)result.get("Type");
      // Opposite of ValidateFile: here the target must be a Folder or jobfolder, and anything
      // else, or a failed query, gives the aNoDir message.
      if ((!type.equalsIgnoreCase("Folder")) && 
        (!type.equalsIgnoreCase("jobfolder"))) {
        throw new Exception();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      String err = Loc.translate("vdp_pla2ppml.validate.Grid") + " " + 
        String.valueOf(aCounter + 1) + " - " + 
        Loc.translate(aNoDir);
      throw new TGFS_ELaunchException(err);
    }
  }
  
  /**
   * Rounds to the nearest integer, with exact halves going to the even neighbour. It relies on the
   * int cast truncating toward zero. Examples: 2.5 has even part 2 and gives floor(2.5)=2; 3.5 has
   * odd part 3 and gives floor(4.0)=4; -2.5 gives ceil(-2.5)=-2; -3.5 gives floor(-4.0)=-4; 2.4
   * gives floor(2.9)=2; -2.6 gives floor(-2.1)=-3.
   */
  protected static double round_half_even(double v)
  {
    double r_v;
    if (Math.abs
          (v - (int)v) != 0.5D)
    {
      r_v = Math.floor(v + 0.5D);
    }
    else if (((int)v & 1) != 0)
    {
      if (v > 0.0D) {
        r_v = Math.floor(v + 0.5D);
      } else {
        r_v = Math.floor(v - 0.5D);
      }
    }
    else if (v > 0.0D) {
      r_v = Math.floor(v);
    } else {
      r_v = Math.ceil(v);
    }
    return r_v;
  }
  
  /**
   * Only sizes whose unit is "Rows" or "Frames" are whole counts and get rounded; other units keep
   * their fractions, and a grid missing either key is skipped.
   */
  protected void RoundValues(String aSizeKey, String aUnitKey)
  {
    Vector grids = getGrids();
    int i = 0;
    for (int c = grids.size(); i < c; i++)
    {
      Hashtable grid = (Hashtable)grids.elementAt(i);
      Double size = (Double)grid.get(aSizeKey);
      String unit = (String)grid.get(aUnitKey);
      if ((size != null) && (unit != null))
      {
        double d_val = size.doubleValue();
        if ((unit.equals("Rows")) || (unit.equals("Frames")))
        {
          d_val = round_half_even(d_val);
          grid.put(aSizeKey, new Double(d_val));
        }
      }
    }
  }
  
  /**
   * Stores "" where the image path key is absent, so every grid carries the key; ValidateImagePath
   * treats "" as no image folder.
   */
  protected void CheckImgPaths()
  {
    Vector grids = getGrids();
    int i = 0;
    for (int c = grids.size(); i < c; i++)
    {
      Hashtable grid = (Hashtable)grids.elementAt(i);
      Object obj = grid.get("VDP_ImageMarkPath");
      if (obj == null) {
        grid.put("VDP_ImageMarkPath", "");
      }
    }
  }
  
  public boolean OKToLaunch()
    throws Exception
  {
    // The container list is fetched once and shared by the image-path check of every grid.
    Hashtable containers = Finder.getContainerServer().GetJobContainers();
    int i = 0;
    Vector grids = getGrids();
    for (int c = grids.size(); i < c; i++)
    {
      Hashtable grid = (Hashtable)grids.elementAt(i);
      
      BG_TUInt32 o_is_static = (BG_TUInt32)grid.get("VDP_VARIABLE_GRID");
      // Only grids with a nonzero VDP_VARIABLE_GRID are checked; a zero or absent flag skips the
      // data files and the image path alike.
      if ((o_is_static != null) && (o_is_static.intValue() != 0))
      {
        String o_file_type = (String)grid.get("VDP_FILE_TYPE");
        // Any file type other than "XML" is handled as CSV; the type key must be present, or the
        // equals call throws.
        if (o_file_type.equals("XML"))
        {
          ValidateFile(grid.get("VDP_XMLFileSpec"), i, 
            "vdp_pla2ppml.validate.MissingXML", 
            "vdp_pla2ppml.validate.XMLNoFile");
        }
        else
        {
          ValidateFile(grid.get("VDP_CSV_FILE_NAME"), i, 
            "vdp_pla2ppml.validate.CSV1Missing", 
            "vdp_pla2ppml.validate.CSV1NoFile");
          
          BG_TUInt32 o_use_first_line = 
            (BG_TUInt32)grid.get("VDP_CSV_USE_FIRST_LINE");
          // The second CSV file is checked only when the first-line flag is present and not 1; an
          // absent flag skips it.
          if ((o_use_first_line != null) && 
            (o_use_first_line.intValue() != 1))
          {
            ValidateFile(grid.get("VDP_CSV_FILE_NAME2"), i, 
              "vdp_pla2ppml.validate.CSV2Missing", 
              "vdp_pla2ppml.validate.CSV2NoFile");
          }
        }
        ValidateImagePath(grid.get("VDP_ImageMarkPath"), i, containers, 
          "vdp_pla2ppml.validate.ImgPathNotContainer", 
          "vdp_pla2ppml.validate.ImgPathNoDir");
      }
    }
    // Grid checks throw before the superclass check runs, so the first failing grid stops the
    // launch.
    return super.OKToLaunch();
  }
  
  public void setFireEvent(String aContext, boolean aDoFire)
  {
    this.iFireEvent.put(aContext, 
      new Boolean(aDoFire));
  }
  
  public boolean getFireEvent(String aContext)
  {
    Boolean b = (Boolean)this.iFireEvent.get(aContext);
    return b == null ? false : b.booleanValue();
  }
  
  /**
   * "VDP_ORDER" is computed from the selected grid's order fields; grid keys read the selected
   * grid, and all other keys read the shared options.
   */
  public Object getOption(String aContext)
  {
    if (aContext.equals("VDP_ORDER")) {
      return getFillOrder(getGridIdx());
    }
    Hashtable options = null;
    if (this.iGridOptions.contains(aContext))
    {
      Vector v = getGrids();
      int idx = getGridIdx();
      if ((idx < 0) || (idx >= v.size()))
      {
        System.out.println("getOption - grid idx out of bounds = " + idx);
        return null;
      }
      options = (Hashtable)v.elementAt(idx);
    }
    else
    {
      options = getOptions();
    }
    return getOption(options, aContext);
  }
  
  /**
   * On a null result, the default is stored through setOption, which can fire a property change,
   * and then returned.
   */
  public Object getOptionDefault(String aContext, Object aDefault)
  {
    Object obj = getOption(aContext);
    if (obj == null)
    {
      setOption(aContext, aDefault);
      obj = aDefault;
    }
    return obj;
  }
  
  public Object setOption(String aContext, Object aValue)
  {
    // setFillOrder always returns null, so callers get no previous value for this pseudo-option.
    if (aContext.equals("VDP_ORDER")) {
      return setFillOrder(getGridIdx(), aValue);
    }
    Hashtable options = null;
    if (this.iGridOptions.contains(aContext))
    {
      Vector v = getGrids();
      int idx = getGridIdx();
      if ((idx < 0) || (idx >= v.size()))
      {
        System.out.println("setOption - grid idx out of bounds = " + idx);
        return null;
      }
      options = (Hashtable)v.elementAt(idx);
    }
    else
    {
      options = getOptions();
    }
    return setOption(options, aContext, aValue);
  }
  
  /**
   * A null value removes the key instead of storing null, which Hashtable rejects; the previous
   * value is returned and passed to listeners as the old value.
   */
  protected Object setOption(Hashtable aHash, String aContext, Object aValue)
  {
    Object old_value = null;
    Object obj;
    if (aValue == null) {
      obj = aHash.remove(aContext);
    } else {
      obj = aHash.put(aContext, aValue);
    }
    if (getFireEvent(aContext)) {
      firePropertyChange(aContext, obj, aValue);
    }
    return obj;
  }
  
  protected Object getOption(Hashtable aHash, String aContext)
  {
    return aHash.get(aContext);
  }
  
  /**
   * A negative index gives null, and an index past the end gives the default without writing
   * anything. A grid whose fields match no preset is rewritten to the default and reports 4. A
   * missing zigzag becomes -1, which no entry matches. For example, Top-Left, Horizontal, zigzag
   * 1, Job gives 1.
   */
  Integer getFillOrder(int aGridIdx)
  {
    if (aGridIdx >= 0)
    {
      Vector v = getGrids();
      if (aGridIdx >= v.size()) {
        return new Integer(sFillOrderDefault);
      }
      Hashtable options = (Hashtable)v.elementAt(aGridIdx);
      
      String start = 
        (String)getOption(options, "VDP_ORDER_START");
      String dir = (String)getOption(options, "VDP_ORDER_DIRECTION");
      
      BG_TUInt32 zz = (BG_TUInt32)getOption(options, "VDP_ORDER_ZIGZAG");
      int zigzag;
      if (zz == null) {
        zigzag = -1;
      } else {
        zigzag = zz.intValue();
      }
      String unit = (String)getOption(options, "VDP_ORDER_UNIT");
      for (int i = 0; i < sFillOrderList.length; i++)
      {
        FillOrder order = sFillOrderList[i];
        if ((order.iStart.equals(start)) && 
          (order.iDir.equals(dir)) && (order.iZigZag == zigzag) && 
          (order.iUnit.equals(unit))) {
          return new Integer(i);
        }
      }
      setFillOrder(aGridIdx, 
        new Integer(sFillOrderDefault));
      return new Integer(sFillOrderDefault);
    }
    return null;
  }
  
  Object setFillOrder(int aGridIdx, Object aValue)
  {
    if (aGridIdx >= 0)
    {
      // Clamps the requested preset into 0..5, e.g. 9 becomes 5 and -3 becomes 0; a value that is
      // not an Integer throws ClassCastException.
      int idx = Math.max(0, 
        ((Integer)aValue).intValue());
      idx = Math.min(idx, 
        sFillOrderList.length - 1);
      Vector v = getGrids();
      if (aGridIdx >= v.size()) {
        return null;
      }
      Hashtable options = (Hashtable)v.elementAt(aGridIdx);
      
      // Each of the four writes goes through setOption(Hashtable,…) and may fire its own event;
      // the "VDP_ORDER" event afterwards carries null as old value and the unclamped request as
      // new value.
      setOption(options, "VDP_ORDER_START", 
        sFillOrderList[idx].iStart);
      setOption(options, "VDP_ORDER_DIRECTION", 
        sFillOrderList[idx].iDir);
      setOption(options, "VDP_ORDER_ZIGZAG", new BG_TUInt32(
        sFillOrderList[idx].iZigZag));
      setOption(options, "VDP_ORDER_UNIT", sFillOrderList[idx].iUnit);
      if (getFireEvent("VDP_ORDER")) {
        firePropertyChange("VDP_ORDER", null, aValue);
      }
    }
    return null;
  }
  
  /**
   * Creates the Vector on first use and returns the stored instance, so adding or removing grids
   * changes the options directly.
   */
  public Vector getGrids()
  {
    Hashtable options = getOptions();
    if (!options.containsKey("VDP_GRIDS")) {
      options.put("VDP_GRIDS", new Vector());
    }
    return (Vector)options.get("VDP_GRIDS");
  }
  
  public int getNrGrids()
  {
    return getGrids().size();
  }
  
  /**
   * No range check: any value is stored, and out-of-range values are caught later by getOption and
   * setOption.
   */
  public void setGridIdx(int aGridIdx)
  {
    int old_val = this.iSelectedGridIdx;
    this.iSelectedGridIdx = aGridIdx;
    String event_id = "GridIdx";
    if (getFireEvent(event_id)) {
      firePropertyChange(event_id, old_val, aGridIdx);
    }
  }
  
  public int getGridIdx()
  {
    return this.iSelectedGridIdx;
  }
  
  /**
   * Appends a fresh default grid, reports the size change, then selects the new last grid.
   */
  public void AddGrid()
  {
    Vector grids = getGrids();
    
    int old_size = grids.size();
    
    grids.add(getDefaultGrid());
    
    String event_id = "NrGrids";
    if (getFireEvent(event_id)) {
      firePropertyChange(event_id, old_size, 
        grids.size());
    }
    setGridIdx(grids.size() - 1);
  }
  
  public void RemoveGrid()
  {
    int idx = getGridIdx();
    Vector grids = getGrids();
    
    int old_size = grids.size();
    // After removing the selected grid, a removed last grid moves the selection to the new last
    // one (-1 once the list is empty). Otherwise the index stays and now points at the next grid,
    // e.g. removing grid 0 of 3 keeps index 0, which now holds the former grid 1.
    if ((idx >= 0) && (idx < grids.size()))
    {
      grids.removeElementAt(idx);
      if (idx >= grids.size()) {
        setGridIdx(grids.size() - 1);
      } else {
        // Sets the same index again so listeners get a GridIdx event even though the number did
        // not change.
        setGridIdx(getGridIdx());
      }
      String event_id = "NrGrids";
      if (getFireEvent(event_id)) {
        firePropertyChange(event_id, old_size, 
          grids.size());
      }
    }
  }
  
  /**
   * Builds a new Hashtable each call, so grids never share value tables; the order fields equal
   * preset 4.
   */
  protected Hashtable getDefaultGrid()
  {
    Hashtable grid = new Hashtable();
    grid.put("VDP_VARIABLE_GRID", new BG_TUInt32(1L));
    grid.put("VDP_STATIC_COUNT", new BG_TUInt32(1L));
    grid.put("VDP_ImageMarkPath", "");
    grid.put("VDP_FILE_TYPE", "XML");
    grid.put("VDP_XMLFileSpec", "");
    grid.put("VDP_CSV_FILE_NAME", "");
    grid.put("VDP_CSV_ENCODING", "UTF-8");
    grid.put("VDP_CSV_SEPARATOR", ",");
    grid.put("VDP_CSV_USE_FIRST_LINE", new BG_TUInt32(1L));
    grid.put("VDP_CSV_FILE_NAME2", "");
    grid.put("VDP_CSV_ENCODING2", "UTF-8");
    grid.put("VDP_CSV_SEPARATOR2", ",");
    grid.put("VDP_CSV_FILE_IDX2", new BG_TUInt32(1L));
    grid.put("VDP_BLOCK_TYPE", "Job");
    grid.put("VDP_BLOCK_SIZE", new Double(1.0D));
    grid.put("VDP_BLOCK_UNITS", "Rows");
    grid.put("VDP_GAP_SIZE", new Double(0.0D));
    grid.put("VDP_GAP_UNITS", "Rows");
    grid.put("VDP_GAP_AT_START", new BG_TUInt32(0L));
    grid.put("VDP_GAP_AT_END", new BG_TUInt32(0L));
    grid.put("VDP_GAP_BETWEEN", new BG_TUInt32(0L));
    grid.put("VDP_ORDER_TYPE", "Position");
    grid.put("VDP_ORDER_START", "Top-Left");
    grid.put("VDP_ORDER_DIRECTION", "Vertical");
    grid.put("VDP_ORDER_ZIGZAG", new BG_TUInt32(0L));
    grid.put("VDP_ORDER_EMPTY_1UPS", "End");
    grid.put("VDP_ORDER_UNIT", "Job");
    return grid;
  }
  
  public void CheckOneUps()
  {
    // Dialogs are shown without a parent component.
    Component parent = null;
    
    int nr_grids = getNrGrids();
    int nr_1ups = this.iDependencies.size();
    
    // With fewer one-ups than grids, the user is only warned and no grid is removed. With more, a
    // yes answer (0) appends default grids until the counts match, e.g. 2 grids and 5 one-ups adds
    // 3. No NrGrids event is fired for these additions.
    if (nr_1ups < nr_grids) {
      Msg.warning(parent, 
        Loc.translate("vdp_pla2ppml.update.MoreGrids"));
    } else if ((nr_1ups > nr_grids) && 
      (Msg.yesno(parent, 
      Loc.translate("vdp_pla2ppml.update.LessGrids")) == 0))
    {
      Vector grids = getGrids();
      for (int i = nr_grids; i < nr_1ups; i++) {
        grids.add(getDefaultGrid());
      }
    }
  }
  
  /**
   * Gives the one-up URL for the selected grid, or null. With 3 one-ups, grid 0 maps to element 2
   * and grid 2 to element 0. Selection -1 or a null list throws inside the try and yields null.
   */
  public BG_TURL getOneUpURL()
  {
    int curr_grid = getGridIdx();
    try
    {
      int idx = this.iDependencies.size();
      if (curr_grid >= idx) {
        return null;
      }
      // one-ups are listed in reverse grid order
      return (BG_TURL)this.iDependencies
        .elementAt(idx - curr_grid - 1);
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * No public-parameters model is provided; callers receive null.
   */
  public TGFS_TPublicParametersModel getPublicParametersModel()
  {
    return null;
  }
}
