/*
 * Keeps the options of a variable-data grid panel. They are a list of per-grid option tables
 * stored under VDP_GRIDS in the inherited options, plus a selected grid index. Reads and writes of
 * per-grid option names go to the selected table, and other names go to the shared options. The
 * virtual option VDP_ORDER is translated to and from four per-grid entries through a fixed
 * fill-order table. update() loads the one-up list of the first input, reconciles the grid count
 * with it and turns stored integer sizes into doubles. launch() rounds those sizes again, and
 * OKToLaunch() checks each variable grid's data files and image-mark folder against the file and
 * container servers.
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

/**
 * Grid options live in Hashtables inside the VDP_GRIDS Vector. Every accessor goes through
 * getGrids(), so the Vector is created on first use, and changes made to it are changes to the
 * stored options.
 */
public class VDP_PLA2PPML_TOptionsModel extends TGF_TAbstractOptionsModel implements VDP_PLA2PPML_IOptionsEx, VDP_PLA2PPML_IOptionNames {
    /*
     Fill Order combobox to definition.
    Start        Direction   ZigZag  Empty1Ups Unit
    -------------------------------------------------
    Top-Left    Horizontal    No      Ends        Job
    Top-Left    Horizontal    Yes     Ends        Job
    Top-Left    Vertical      No      Ends        Block
    Bot-Right   Vertical      No      Starts      Block
    Top-Left    Vertical      No      Ends        Job
    Bot-Right   Vertical      No      Starts      Job
    */
    protected static class FillOrder {
        /**
         * One row of the fill-order table. getFillOrder matches iStart, iDir, iZigZag and iUnit
         * against a grid, and setFillOrder writes the same four into it; iZigZag is 0 or 1.
         */
        public String iStart;
        public String iDir;
        public int iZigZag;
        public String iEmpty1up;
        public String iUnit;

        public FillOrder(String aStart, String aDir, int aZigZag, String aEmpty1up, String aUnit) {
            iStart = aStart;
            iDir = aDir;
            iZigZag = aZigZag;
            iEmpty1up = aEmpty1up;
            iUnit = aUnit;
        }
    }

    /**
     * The index into this array is the VDP_ORDER value. The six rows all differ on the four
     * matched fields, so a grid matches at most one row.
     */
    protected static FillOrder sFillOrderList[] = new FillOrder[6];
    protected static int sFillOrderDefault;

    static {
        sFillOrderList[0] = new FillOrder("Top-Left", "Horizontal", 0, "End", "Job");
        sFillOrderList[1] = new FillOrder("Top-Left", "Horizontal", 1, "End", "Job");
        sFillOrderList[2] = new FillOrder("Top-Left", "Vertical", 0, "End", "Block");
        sFillOrderList[3] = new FillOrder("Bottom-Right", "Vertical", 0, "Start", "Block");
        sFillOrderList[4] = new FillOrder("Top-Left", "Vertical", 0, "End", "Job");
        sFillOrderList[5] = new FillOrder("Bottom-Right", "Vertical", 0, "Start", "Job");
        // Row 4 (Top-Left, Vertical, no zigzag, Job) is the same combination getDefaultGrid
        // writes, so a new grid reads back as order 4.
        sFillOrderDefault = 4;
    }

    /**
     * Selected grid for per-grid option access, -1 when there are no grids. setGridIdx does not
     * check it against the grid count, so getOption and setOption do the bounds check.
     */
    protected int iSelectedGridIdx;
    /**
     * Option names that are looked up in the selected grid's table instead of the shared options.
     */
    protected Vector iGridOptions;
    /**
     * Maps an option or event name to a Boolean; a name with no entry never fires an event.
     */
    protected Hashtable iFireEvent;

    /**
     * One-up URLs of the first input, filled by update(). It is null until then, and getOneUpURL
     * absorbs that by returning null.
     */
    protected BG_TList iDependencies = null;

    public VDP_PLA2PPML_TOptionsModel() {
        super();
        iSelectedGridIdx = 0;

        iGridOptions = new Vector();

        //grid options stored per grid
        iGridOptions.add("VDP_VARIABLE_GRID");
        iGridOptions.add("VDP_ImageMarkPath");
        iGridOptions.add("VDP_STATIC_COUNT");

        //input file type and xml file
        iGridOptions.add("VDP_FILE_TYPE");
        iGridOptions.add("VDP_XMLFileSpec");

        //first csv file
        iGridOptions.add("VDP_CSV_FILE_NAME");
        iGridOptions.add("VDP_CSV_ENCODING");
        iGridOptions.add("VDP_CSV_SEPARATOR");
        iGridOptions.add("VDP_CSV_USE_FIRST_LINE");

        //second csv file
        iGridOptions.add("VDP_CSV_FILE_NAME2");
        iGridOptions.add("VDP_CSV_ENCODING2");
        iGridOptions.add("VDP_CSV_SEPARATOR2");
        iGridOptions.add("VDP_CSV_FILE_IDX2");

        //block
        iGridOptions.add("VDP_BLOCK_TYPE");
        iGridOptions.add("VDP_BLOCK_SIZE");
        iGridOptions.add("VDP_BLOCK_UNITS");

        //gap
        iGridOptions.add("VDP_GAP_SIZE");
        iGridOptions.add("VDP_GAP_UNITS");
        iGridOptions.add("VDP_GAP_AT_START");
        iGridOptions.add("VDP_GAP_AT_END");
        iGridOptions.add("VDP_GAP_BETWEEN");

        //output fill order
        iGridOptions.add("VDP_ORDER");
        iGridOptions.add("VDP_ORDER_TYPE");
        iGridOptions.add("VDP_ORDER_START");
        iGridOptions.add("VDP_ORDER_DIRECTION");
        iGridOptions.add("VDP_ORDER_ZIGZAG");
        iGridOptions.add("VDP_ORDER_EMPTY_1UPS");
        iGridOptions.add("VDP_ORDER_UNIT");

        iFireEvent = new Hashtable();
        // Only grid count and selection changes fire by default. Ordinary option writes stay
        // silent unless their name is registered here too.
        setFireEvent("NrGrids", true);
        setFireEvent("GridIdx", true);
    }

    /**
     * The selection is reset to the first grid, or -1 when there is none, directly and without
     * firing GridIdx. It is computed again after CheckOneUps because the user may agree to add
     * grids there, turning an empty list into a non-empty one.
     */
    public void update() {
        iSelectedGridIdx = (getNrGrids() > 0) ? 0 : -1;

        BG_TFileInfo[] inputs = getInputs();
        if (inputs.length > 0) {
            // Only the first input is consulted for one-ups.
            iDependencies = getOneUps(inputs[0].GetURL());
            CheckOneUps();
            iSelectedGridIdx = (getNrGrids() > 0) ? 0 : -1;
        } else {
            iDependencies = new BG_TList();
        }

        // Runs on every update so that sizes read back as BG_TUInt32 become Double before
        // RoundValues or the panel cast them.
        ConvertOptions();
    }

    /**
     * Never returns null. A SARS Vector wins over a Dependencies list, and a missing or wrongly
     * typed answer or any query failure yields an empty list.
     */
    protected BG_TList getOneUps(BG_TURL aURL) {
        BG_TList ret;
        try {
            FS_TProxy fs = Finder.getFileServer();
            Hashtable toBeQueried = new Hashtable();
            // BG_TAnyNull marks the keys being asked for, and the answers are read back from the
            // result under the same keys.
            toBeQueried.put("SARS", BG_TAnyNull.sInstance);
            toBeQueried.put("Dependencies", BG_TAnyNull.sInstance);
            Hashtable result = fs.Query(aURL, toBeQueried);
            Object sars = result.get("SARS");
            Object depend = result.get("Dependencies");

            //get correct oneups list
            if (sars != null && sars instanceof Vector) {
                //collect the front of all oneups
                ret = new BG_TList();
                // Each SARS entry is a Hashtable; only its Front URL is kept, in SARS order.
                Vector items = (Vector) sars;
                for (int i = 0, sz = items.size(); i < sz; i++) {
                    Hashtable sarData = (Hashtable) items.elementAt(i);
                    ret.addElement((BG_TURL) sarData.get("Front"));
                }
            } else if (depend != null && depend instanceof BG_TList) {
                //get list from oneups file
                ret = (BG_TList) depend;
            } else {
                ret = new BG_TList();
            }

        } catch (Exception e) {
            e.printStackTrace();
            ret = new BG_TList();
        }

        return ret;
    }


    /**
     * Rounds gap and block sizes per grid, fills in a missing image-mark path, then signals the
     * change.
     */
    public void launch() {
        //round down/up to int values for gap size & block size
        String GAP_SIZE = "VDP_GAP_SIZE";
        String GAP_UNITS = "VDP_GAP_UNITS";
        RoundValues(GAP_SIZE, GAP_UNITS);

        String BLOCK_SIZE = "VDP_BLOCK_SIZE";
        String BLOCK_UNITS = "VDP_BLOCK_UNITS";
        RoundValues(BLOCK_SIZE, BLOCK_UNITS);

        // ValidateImagePath treats an empty path as not set, so a null entry is turned into an
        // empty string.
        CheckImgPaths();

        fireUpdateChange();
    }

    //stored int values for gap size & block size are converted to doubles
    protected void ConvertOptions() {

        // Only BG_TUInt32 values are converted; e.g. a stored 3 becomes 3.0. A grid already
        // holding a Double, as getDefaultGrid writes, is left as is.
        Vector grids = getGrids();

        for (int i = 0, sz = grids.size(); i < sz; i++) {
            Hashtable grid = (Hashtable) grids.elementAt(i);

            Object gapObj = grid.get("VDP_GAP_SIZE");
            if (gapObj != null && gapObj instanceof BG_TUInt32) {
                grid.put("VDP_GAP_SIZE", (double) ((BG_TUInt32) gapObj).intValue());
            }

            Object blockObj = grid.get("VDP_BLOCK_SIZE");
            if (blockObj != null && blockObj instanceof BG_TUInt32) {
                grid.put("VDP_BLOCK_SIZE", (double) ((BG_TUInt32) blockObj).intValue());
            }
        }

    }

    /**
     * Accepts a BG_TURL as is or converts a String path. Any other type, or a String that cannot
     * be converted, becomes a TGFS_ELaunchException whose text numbers the grid from 1, so grid
     * index 0 reads as Grid 1.
     */
    protected BG_TURL Validate_Path2URL(Object file, int grid) throws Exception {
        BG_TURL fileURL = null;

        if (file instanceof BG_TURL) {
            fileURL = (BG_TURL) file;
        } else if (file instanceof String) {
            try {
                fileURL = VDP_PLA2PPML_TURL.String2URL((String) file);
            } catch (Exception e) {
                e.printStackTrace();
                String errMsg = Loc.translate("vdp_pla2ppml.validate.Grid") + " " + (grid + 1) + " - " + "vdp_pla2ppml.validate.String2URL " + (String) file;
                throw new TGFS_ELaunchException(errMsg);
            }
        } else {
            String errMsg = Loc.translate("vdp_pla2ppml.validate.Grid") + " " + (grid + 1) + " - " + "Unknown instance";
            throw new TGFS_ELaunchException(errMsg);
        }

        return fileURL;
    }

    /**
     * A null or empty entry fails with MissingMsg. Otherwise the path is converted outside the
     * try, so conversion errors keep their own message. The file server must then report a Type
     * that is neither Folder nor jobfolder.
     */
    protected void ValidateFile(Object file, int grid, String MissingMsg, String NoFileMsg) throws Exception {

        if (file == null || file.equals("")) {
            String errMsg = Loc.translate("vdp_pla2ppml.validate.Grid") + " " + (grid + 1) + " - " + Loc.translate(MissingMsg);
            throw new TGFS_ELaunchException(errMsg);

        } else {
            //check if exists
            BG_TURL fileURL = Validate_Path2URL(file, grid);

            // Every exception here, whether from the query, a missing Type or a folder being
            // found, is reported the same way with NoFileMsg.
            try {
                FS_TProxy fs = Finder.getFileServer();
                Hashtable toBeQueried = new Hashtable();
                toBeQueried.put("Type", BG_TAnyNull.sInstance);
                Hashtable result = fs.Query(fileURL, toBeQueried);
                String type = (String) result.get("Type");
                if (type.equalsIgnoreCase("Folder") || type.equalsIgnoreCase("jobfolder")) {
                    throw new Exception();
                }

            } catch (Exception e) {
                e.printStackTrace();
                String errMsg = Loc.translate("vdp_pla2ppml.validate.Grid") + " " + (grid + 1) + " - " + Loc.translate(NoFileMsg);
                throw new TGFS_ELaunchException(errMsg);
            }
        }
    }


    /**
     * An empty or null path is accepted without checks. A set path must lie inside one of the job
     * containers, and the file server must then report it as Folder or jobfolder. The two failures
     * raise NotInsideMsg and NoFolderMsg respectively.
     */
    protected void ValidateImagePath(Object file, int grid, Hashtable localContainers, String NotInsideMsg, String NoFolderMsg) throws Exception {

        if (file != null && !file.equals("")) {
            BG_TURL dirURL = Validate_Path2URL(file, grid);
            boolean isLocal = false;

            //check if in container (get all (job)containers first)
            Enumeration data = localContainers.elements();
            // Each value of localContainers is a Hashtable whose URL entry is the container
            // location.
            while (data.hasMoreElements()) {
                Hashtable info = (Hashtable) data.nextElement();
                String container = ((BG_TURL) info.get("URL")).toString2(false).toLowerCase();
                // The trailing slash keeps the prefix test from matching a sibling: container
                // /jobs/a must not accept /jobs/ab/img, only paths under /jobs/a/.
                if (!container.endsWith("/")) {
                    container = container + "/";
                }
                // Both strings are lowercased, so the comparison ignores case; the first container
                // that matches ends the search.
                if (dirURL.toString2(false).toLowerCase().startsWith(container)) {
                    isLocal = true;
                    break;
                }
            }

            if (!isLocal) {
                String errMsg = Loc.translate("vdp_pla2ppml.validate.Grid") + " " + (grid + 1) + " - " + Loc.translate(NotInsideMsg);
                throw new TGFS_ELaunchException(errMsg);
            } else {
                //check if exists (and is a folder)
                try {
                    FS_TProxy fs = Finder.getFileServer();
                    Hashtable toBeQueried = new Hashtable();
                    toBeQueried.put("Type", BG_TAnyNull.sInstance);
                    Hashtable result = fs.Query(dirURL, toBeQueried);
                    String type = (String) result.get("Type");
                    if (!(type.equalsIgnoreCase("Folder") || type.equalsIgnoreCase("jobfolder"))) {
                        throw new Exception();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    String errMsg = Loc.translate("vdp_pla2ppml.validate.Grid") + " " + (grid + 1) + " - " + Loc.translate(NoFolderMsg);
                    throw new TGFS_ELaunchException(errMsg);
                }
            }
        }
    }

    //round half to even (java method Math.round rounds up)
    protected static double round_half_even(double d) {
        // Only exact halves are treated specially, using the parity of the truncated integer part:
        // 2.5 gives 2, 3.5 gives 4, -2.5 gives -2 and -3.5 gives -4. Every other value goes to the
        // nearest integer via floor(d + 0.5), e.g. 2.6 gives 3 and -2.6 gives -3.
        double result;

        // (int) d truncates toward zero, so for -2.5 it is -2; the difference is -0.5, whose
        // absolute value still enters this branch.
        if ((Math.abs(d - (int) d) == 0.5)) {
            if (((int) d & 1) != 0) {
                if (d > 0.0) {
                    result = Math.floor(d + 0.5);
                } else {
                    result = Math.floor(d - 0.5);
                }
            } else if (d > 0.0) {
                result = Math.floor(d);
            } else {
                result = Math.ceil(d);
            }
        } else {
            result = Math.floor(d + 0.5);
        }

        return result;
    }

    /**
     * Works in place on every grid and expects the value to be a Double, which ConvertOptions and
     * getDefaultGrid supply. Values whose unit is not Rows or Frames, or with either entry
     * missing, are left unrounded; e.g. 2.5 Rows becomes 2.0.
     */
    protected void RoundValues(String valueName, String unitName) {
        //round values
        Vector grids = getGrids();

        for (int i = 0, sz = grids.size(); i < sz; i++) {
            Hashtable options = (Hashtable) grids.elementAt(i);

            Double valueObj = (Double) (options.get(valueName));
            String unitStr = (String) (options.get(unitName));

            if (valueObj != null && unitStr != null) {
                double value = valueObj.doubleValue();
                if (unitStr.equals("Rows") || unitStr.equals("Frames")) {
                    options.put(valueName, (Double) round_half_even(value));
                }
            }
        }
    }

    /**
     * Only null is replaced; any existing value, empty or not, stays.
     */
    protected void CheckImgPaths() {
        //check
        Vector grids = getGrids();

        for (int i = 0, sz = grids.size(); i < sz; i++) {
            Hashtable options = (Hashtable) grids.elementAt(i);
            Object value = options.get("VDP_ImageMarkPath");
            if (value == null) {
                options.put("VDP_ImageMarkPath", "");
            }
        }
    }

    /**
     * Checks grids in order and stops at the first problem with a TGFS_ELaunchException. The
     * inherited check runs only when every variable grid passes.
     */
    public boolean OKToLaunch() throws Exception {

        //get local containers first (jobs)
        Hashtable localContainers = Finder.getContainerServer().GetJobContainers();

        Vector grids = getGrids();
        //check all grids that have the variable grid flag set
        for (int i = 0, sz = grids.size(); i < sz; i++) {
            Hashtable grid = (Hashtable) grids.elementAt(i);
            BG_TUInt32 varGrid = (BG_TUInt32) grid.get("VDP_VARIABLE_GRID");
            // A missing flag counts as not variable, so such grids skip every check below.
            if (varGrid == null || varGrid.intValue() == 0) {
                continue;
            }

            String fileType = (String) (grid.get("VDP_FILE_TYPE"));

            // Any file type other than XML is validated as CSV.
            if (fileType.equals("XML")) {
                ValidateFile(grid.get("VDP_XMLFileSpec"), i, "vdp_pla2ppml.validate.MissingXML", "vdp_pla2ppml.validate.XMLNoFile");

            } else {
                ValidateFile(grid.get("VDP_CSV_FILE_NAME"), i, "vdp_pla2ppml.validate.CSV1Missing", "vdp_pla2ppml.validate.CSV1NoFile");

                BG_TUInt32 useFirst = (BG_TUInt32) grid.get("VDP_CSV_USE_FIRST_LINE");
                // The second CSV file is required only when the use-first-line flag is present and
                // not 1; a missing flag skips this check.
                if (useFirst != null && useFirst.intValue() != 1) {    //other than true
                    ValidateFile(grid.get("VDP_CSV_FILE_NAME2"), i, "vdp_pla2ppml.validate.CSV2Missing", "vdp_pla2ppml.validate.CSV2NoFile");
                }
            }

            // The image-mark path is checked for every variable grid, whatever its file type.
            ValidateImagePath(grid.get("VDP_ImageMarkPath"), i, localContainers, "vdp_pla2ppml.validate.ImgPathNotContainer", "vdp_pla2ppml.validate.ImgPathNoDir");
        }

        return super.OKToLaunch();
    }

    /**
     * Registering a name with true makes later writes of it fire a property change; false, or no
     * entry, keeps them silent.
     */
    public void setFireEvent(String aName, boolean aFire) {
        iFireEvent.put(aName, aFire);
    }

    public boolean getFireEvent(String aName) {
        Boolean b = (Boolean) iFireEvent.get(aName);
        return b == null ? false : b.booleanValue();
    }

    //created so you don't have to specify options grid specific (ie: VDP_GRIDS[0].VDP_VARIABLE_GRID)
    // The grid specific options will be handled!
    public Object getOption(String aOption) {
        // VDP_ORDER is not stored but derived from the selected grid's order entries. Reading it
        // can write the default order into a grid whose entries match no row.
        if (aOption.equals("VDP_ORDER")) {
            return getFillOrder(getGridIdx());

        } else {
            Hashtable options;
            if (iGridOptions.contains(aOption)) {
                Vector grids = getGrids();
                int gridIdx = getGridIdx();
                // Covers the -1 selection of an empty grid list and an index set past the end
                // through setGridIdx.
                if (gridIdx < 0 || gridIdx >= grids.size()) {
                    System.out.println("getOption - grid idx out of bounds = " + gridIdx);
                    return null; //Should not happen.
                }
                options = (Hashtable) grids.elementAt(gridIdx);
            } else {
                options = getOptions();
            }
            return getOption(options, aOption);
        }
    }

    /**
     * A missing value is written back as the default, which can fire an event. If the selection is
     * out of range the write is dropped, but aDefault is still returned.
     */
    public Object getOptionDefault(String aOption, Object aDefault) {
        Object obj = getOption(aOption);
        if (obj == null) {
            setOption(aOption, aDefault);
            obj = aDefault;
        }
        return obj;
    }

    /**
     * Routes the same way as getOption. For VDP_ORDER, aValue must be an Integer index and the
     * result is null; otherwise the previous value is returned.
     */
    public Object setOption(String aOption, Object aValue) {
        if (aOption.equals("VDP_ORDER")) {
            return setFillOrder(getGridIdx(), aValue);

        } else {
            Hashtable options;
            if (iGridOptions.contains(aOption)) {
                Vector grids = getGrids();
                int gridIdx = getGridIdx();
                if (gridIdx < 0 || gridIdx >= grids.size()) {
                    System.out.println("setOption - grid idx out of bounds = " + gridIdx);
                    return null; //Should not happen.
                }
                options = (Hashtable) grids.elementAt(gridIdx);
            } else {
                options = getOptions();
            }
            return setOption(options, aOption, aValue);
        }
    }

    /**
     * A Hashtable cannot hold null, so a null value removes the key instead. The event, when
     * registered, carries the previous and the new value.
     */
    protected Object setOption(Hashtable options, String aOption, Object aValue) {
        Object oldValue = null;
        if (aValue == null) {
            oldValue = options.remove(aOption);
        } else {
            oldValue = options.put(aOption, aValue);
        }
        if (getFireEvent(aOption)) {
            firePropertyChange(aOption, oldValue, aValue);
        }
        return oldValue;
    }

    protected Object getOption(Hashtable options, String aOption) {
        return options.get(aOption);
    }

    /**
     * Returns null for a negative index, and the default order for an index past the last grid
     * without writing anything. Otherwise it finds the row equal on start, direction, zigzag and
     * unit, and a missing zigzag becomes -1, which matches no row. E.g. Top-Left, Horizontal,
     * zigzag 1, Job gives 1. With no match, the grid is rewritten to the default and 4 is
     * returned.
     */
    Integer getFillOrder(int aGridIdx) {
        Integer order = null;
        if (aGridIdx >= 0) {
            Vector grids = getGrids();
            if (aGridIdx >= grids.size()) {
                return sFillOrderDefault;
            }

            Hashtable grid = (Hashtable) grids.elementAt(aGridIdx);

            String vdpStart = (String) getOption(grid, "VDP_ORDER_START");
            String vdpDir = (String) getOption(grid, "VDP_ORDER_DIRECTION");
            BG_TUInt32 vdpLinear = (BG_TUInt32) getOption(grid, "VDP_ORDER_ZIGZAG");
            int vdpZigZag = (vdpLinear == null) ? -1 : vdpLinear.intValue();
            String vdpUnit = (String) getOption(grid, "VDP_ORDER_UNIT");

            for (int j = 0; j < sFillOrderList.length; j++) {
                if (sFillOrderList[j].iStart.equals(vdpStart) &&
                        sFillOrderList[j].iDir.equals(vdpDir) &&
                        sFillOrderList[j].iZigZag == vdpZigZag &&
                        sFillOrderList[j].iUnit.equals(vdpUnit)) {

                    order = new Integer(j);
                    break;
                }
            }
            if (order == null) {
                setFillOrder(aGridIdx, sFillOrderDefault);
                order = sFillOrderDefault;
            }
        }
        return order;
    }

    /**
     * Clamps the index into the table, so 9 becomes 5 and -3 becomes 0. It copies that row's four
     * fields into the grid through setOption, so each may fire its own event. VDP_ORDER then fires
     * with a null old value and the unclamped argument; the method always returns null.
     */
    Object setFillOrder(int aGridIdx, Object aFillOrder) {
        if (aGridIdx >= 0) {
            Integer order = (Integer) aFillOrder;
            int idx = Math.max(0, order.intValue());
            idx = Math.min(idx, sFillOrderList.length - 1);

            Vector grids = getGrids();
            if (aGridIdx >= grids.size()) {
                return null;
            }

            Hashtable grid = (Hashtable) grids.elementAt(aGridIdx);

            setOption(grid, "VDP_ORDER_START", sFillOrderList[idx].iStart);
            setOption(grid, "VDP_ORDER_DIRECTION", sFillOrderList[idx].iDir);
            setOption(grid, "VDP_ORDER_ZIGZAG", new BG_TUInt32(sFillOrderList[idx].iZigZag));
            setOption(grid, "VDP_ORDER_UNIT", sFillOrderList[idx].iUnit);

            String event = "VDP_ORDER";
            if (getFireEvent(event)) {
                firePropertyChange(event, null, aFillOrder);
            }
        }
        return null;
    }

    public TGFS_TPublicParametersModel getPublicParametersModel() {
        // Not used
        return null;
    }

    /**
     * Creates and stores an empty list on first access. Callers get the stored Vector itself, so
     * adding or removing through it changes the options.
     */
    public Vector getGrids() {
        Hashtable options = getOptions();
        if (options.containsKey("VDP_GRIDS") == false)
            options.put("VDP_GRIDS", new Vector());
        return (Vector) options.get("VDP_GRIDS");
    }

    public int getNrGrids() {
        return getGrids().size();
    }

    /**
     * No bounds check: any int, including -1, is accepted, and getOption and setOption guard
     * against it.
     */
    public void setGridIdx(int idx) {
        int oldIdx = iSelectedGridIdx;
        iSelectedGridIdx = idx;
        String event = "GridIdx";
        if (getFireEvent(event)) {
            firePropertyChange(event, oldIdx, idx);
        }
    }

    public int getGridIdx() {
        return iSelectedGridIdx;
    }

    /**
     * When both events are registered, NrGrids fires first, and then GridIdx fires as the
     * selection moves to the appended grid.
     */
    public void AddGrid() {
        Vector grids = getGrids();
        int oldSz = grids.size();
        grids.add(getDefaultGrid());
        String event = "NrGrids";
        if (getFireEvent(event)) {
            firePropertyChange(event, oldSz, grids.size());
        }
        setGridIdx(grids.size() - 1); //auto select new grid
    }

    /**
     * Removes the selected grid only if the selection is valid. When it was the last grid, the
     * selection moves to the new last one: selected 2 of 3 gives 1, and removing the only grid
     * gives -1. Otherwise the same index now points at the following grid and is set again.
     * NrGrids fires after the selection is updated.
     */
    public void RemoveGrid() {
        int gridIDx = getGridIdx();
        Vector grids = getGrids();
        int oldSz = grids.size();
        if (gridIDx >= 0 && gridIDx < grids.size()) {
            grids.removeElementAt(gridIDx);
            if (gridIDx >= grids.size())
                setGridIdx(grids.size() - 1);
            else
                setGridIdx(getGridIdx()); //through firing up an update
            String event = "NrGrids";
            if (getFireEvent(event)) {
                firePropertyChange(event, oldSz, grids.size());
            }
        }
    }

    /**
     * Each call builds a fresh table, so grids never share option values. Sizes are already
     * Double, matching what ConvertOptions produces, and the order entries correspond to
     * fill-order row 4.
     */
    protected Hashtable getDefaultGrid() {
        Hashtable grid = new Hashtable();

        grid.put("VDP_VARIABLE_GRID", new BG_TUInt32(1L));// true/false
        grid.put("VDP_STATIC_COUNT", new BG_TUInt32(1L));
        grid.put("VDP_ImageMarkPath", "");

        grid.put("VDP_FILE_TYPE", "XML");
        grid.put("VDP_XMLFileSpec", "");

        grid.put("VDP_CSV_FILE_NAME", "");
        grid.put("VDP_CSV_ENCODING", "UTF-8");
        grid.put("VDP_CSV_SEPARATOR", "");
        grid.put("VDP_CSV_USE_FIRST_LINE", new BG_TUInt32(1L));// true/false

        grid.put("VDP_CSV_FILE_NAME2", "");
        grid.put("VDP_CSV_ENCODING2", "UTF-8");
        grid.put("VDP_CSV_SEPARATOR2", "");
        grid.put("VDP_CSV_FILE_IDX2", new BG_TUInt32(1L));

        // select
        grid.put("VDP_BLOCK_TYPE", "Job");
        grid.put("VDP_BLOCK_SIZE", (double) 1);
        grid.put("VDP_BLOCK_UNITS", "Rows");

        grid.put("VDP_GAP_SIZE", (double) 0);
        grid.put("VDP_GAP_UNITS", "Rows");
        grid.put("VDP_GAP_AT_START", new BG_TUInt32(0L)); // true/false
        grid.put("VDP_GAP_AT_END", new BG_TUInt32(0L));   // true/false
        grid.put("VDP_GAP_BETWEEN", new BG_TUInt32(0L));  // true/false

        grid.put("VDP_ORDER_TYPE", "Position");
        grid.put("VDP_ORDER_START", "Top-Left");
        grid.put("VDP_ORDER_DIRECTION", "Vertical");
        grid.put("VDP_ORDER_ZIGZAG", new BG_TUInt32(0L)); // true/false
        grid.put("VDP_ORDER_EMPTY_1UPS", "End");
        grid.put("VDP_ORDER_UNIT", "Job");

        return grid;
    }

    /**
     * iDependencies must already be set, as update() does before calling this. It compares the
     * number of all grids, variable or not, with the one-up count. Too many grids only warns. Too
     * few asks, and on yes appends default grids until the counts match, e.g. 2 grids and 4
     * one-ups gives 2 new grids; those additions fire no NrGrids event.
     */
    public void CheckOneUps() {
        Component oUnit = null;
        int NrVariableGrids = getNrGrids();
        int NrDependencies = iDependencies.size();

        if (NrDependencies < NrVariableGrids) {
            String message = Loc.translate("vdp_pla2ppml.update.MoreGrids");
            Msg.warning(oUnit, message);

        } else if (NrDependencies > NrVariableGrids) {
            String message = Loc.translate("vdp_pla2ppml.update.LessGrids");
            // add default grids for the missing oneups when confirmed
            if (Msg.yesno(oUnit, message) == Msg.YES) {
                Vector grids = getGrids();
                for (int i = NrVariableGrids; i < NrDependencies; i++) {
                    grids.add(getDefaultGrid());
                }
            }
        }
    }

    /**
     * Grids map to one-ups in reverse: with 3 one-ups, grid 0 gets element 2 and grid 2 gets
     * element 0. An index past the end gives null. Any exception, such as for index -1 or when
     * update() has not yet filled the list, also yields null.
     */
    public BG_TURL getOneUpURL() {
        int grid = getGridIdx();
        try {
            int NrDependencies = iDependencies.size();
            if (grid >= NrDependencies) {
                return null;
            } else {
                return (BG_TURL) iDependencies.elementAt(NrDependencies - grid - 1);
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
