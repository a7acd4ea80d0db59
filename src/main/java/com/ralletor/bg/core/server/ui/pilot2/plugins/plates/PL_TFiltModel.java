/*
 * Builds the filter model behind four plate-list filter tabs: job info, dates, plate and state.
 * Each tab keeps its criteria in a Hashtable keyed by short string constants. Package-private
 * setters fill that table and drop empty values. Each tab uses the same criteria two ways:
 * IsValueFiltered tests one PL_TPlateSepWrapper in memory, and GetDBFilter turns them into a
 * DB_TFilterSet on the PlateSeps table. The outer model registers the tabs in the constructor in
 * the same order that getFilterClass, getFilterModel and getFilterName map to indices 0 to 3.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.DateSelector.DS_IIF;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_EWrongDataType;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel;

import java.util.Hashtable;

/**
 * Models the selector filters.
 */

class PL_TFiltModel extends FE_TModel {

  /**
   * getCFSKey returns this same literal instead of reading the constant, so both must be changed
   * together.
   */
  private static final String sCFSKey = "Resources/PilotPlus/CDIFilters";
  /**
   * Translated once when the class loads, so a later change of locale does not update these
   * labels.
   */
  protected static final String sDefault = Loc.translate("p.filt.allflexo");
  protected static final String sCustom = Loc.translate("pilot2.custom");
  /**
   * Field initializers run before the constructor body, so all four tab models exist by the time
   * they are passed to AddFilterModel.
   */
  private PL_TFiltModel.TJIFiltModel iJIModel = new PL_TFiltModel.TJIFiltModel("Info");
  private PL_TFiltModel.TDAFiltModel iDAModel = new PL_TFiltModel.TDAFiltModel("Date");
  private PL_TFiltModel.TPLFiltModel iPLModel = new PL_TFiltModel.TPLFiltModel("Plate");
  private PL_TFiltModel.TSTFiltModel iSTModel = new PL_TFiltModel.TSTFiltModel("State");

  /**
   * Registration order must match the index switches below: index 0 is job info, 1 is date, 2 is
   * plate and 3 is state.
   */
  PL_TFiltModel() {
    super();
    this.AddFilterModel(this.iJIModel);
    this.AddFilterModel(this.iDAModel);
    this.AddFilterModel(this.iPLModel);
    this.AddFilterModel(this.iSTModel);
  }

  public String getCFSKey() {
    return "Resources/PilotPlus/CDIFilters";
  }

  public String getLocDefault() {
    return sDefault;
  }

  public String getLocCustom() {
    return sCustom;
  }

  /**
   * Returns the same localization prefix for every tab and ignores idx.
   */
  public String getFilterLocalization(int idx) {
    return "pilot2";
  }

  /**
   * Must equal the number of cases handled by getFilterClass, getFilterModel and getFilterName.
   */
  public int getNumberOfTabs() {
    return 4;
  }

  /**
   * Returns a new, empty table on every call; the capacity of 3 only sizes the table and adds no
   * entries.
   */
  public Hashtable getStartFiltersSet() {
    Hashtable filtersSet = new Hashtable(3);
    return filtersSet;
  }

  /**
   * Builds the class name from the runtime package of this object, so index 0 gives the package
   * name followed by ".PL_TJIFilt"; indices outside 0 to 3 return null.
   */
  public String getFilterClass(int idx) {
    String packageName = this.getClass().getPackage().getName();
    switch(idx) {
      case 0:
        return packageName + ".PL_TJIFilt";
      case 1:
        return packageName + ".PL_TDAFilt";
      case 2:
        return packageName + ".PL_TPLFilt";
      case 3:
        return packageName + ".PL_TSTFilt";
      default:
        return null;
    }
  }

  /**
   * Returns the same instances that were registered in the constructor, so changes made through a
   * returned model affect this filter model.
   */
  public FE_TFilterModel getFilterModel(int idx) {
    switch(idx) {
      case 0:
        return this.iJIModel;
      case 1:
        return this.iDAModel;
      case 2:
        return this.iPLModel;
      case 3:
        return this.iSTModel;
      default:
        return null;
    }
  }

  public String getFilterName(int idx) {
    switch(idx) {
      case 0:
        return Loc.translate("pl.tab.jobinfofilter");
      case 1:
        return Loc.translate("pl.tab.datefilter");
      case 2:
        return Loc.translate("pl.tab.platefilter");
      case 3:
        return Loc.translate("monitor.filtertab.state");
      default:
        return null;
    }
  }

  /**
   * State tab: limits the image, images-done and images-cancelled counts, each by a comparison
   * operator and a Short bound.
   */
  static class TSTFiltModel extends PL_TFiltModel.TFiltTabModel {

    static final String sImgOp = "IMGOP";
    static final String sImg = "IMG";
    static final String sImgDoneOp = "IMGDONEOP";
    static final String sImgDone = "IMGDONE";
    static final String sImgCanOp = "IMGCANOP";
    static final String sImgCan = "IMGCAN";

    TSTFiltModel(String name) {
      super(name);
    }

    /**
     * Operator strings are matched against " <= " and " >= ", including the spaces; any other
     * non-null operator has no effect in memory but is still passed to the database filter.
     */
    void SetImgOp(String op) {
      this.DoSetVal("IMGOP", op);
    }

    void SetImgDoneOp(String op) {
      this.DoSetVal("IMGDONEOP", op);
    }

    void SetImgCanOp(String op) {
      this.DoSetVal("IMGCANOP", op);
    }

    void SetImg(Short val) {
      this.DoSetVal("IMG", val);
    }

    void SetImgDone(Short val) {
      this.DoSetVal("IMGDONE", val);
    }

    void SetImgCan(Short val) {
      this.DoSetVal("IMGCAN", val);
    }

    /**
     * Returns 0 when no bound is stored, so an operator set without a value compares against 0.
     */
    private short GetImgValue(String key) {
      short val = 0;
      Short sh = (Short)this.iFilter.get(key);
      if(sh != null) {
        val = (short)(0 + sh);
      }

      return val;
    }

    /**
     * Returns true only if the plate passes every comparison that has an operator stored. Checks
     * run in the order images, done, cancelled and stop at the first failure. For example, IMGOP "
     * <= " with IMG 4 rejects a plate whose getImages is 5.
     */
    public boolean IsValueFiltered(Object value) {
      boolean res = true;
      PL_TPlateSepWrapper pl_wr = (PL_TPlateSepWrapper)value;
      String op = (String)this.iFilter.get("IMGOP");
      if(op != null) {
        short filtVal = this.GetImgValue("IMG");
        short plVal = pl_wr.getImages();
        if(" <= ".equals(op)) {
          res = plVal <= filtVal;
        } else if(" >= ".equals(op)) {
          res = plVal >= filtVal;
        }
      }

      if(!res) {
        return res;
      } else {
        op = (String)this.iFilter.get("IMGDONEOP");
        if(op != null) {
          short filtVal = this.GetImgValue("IMGDONE");
          short plVal = pl_wr.getImagesDone();
          if(" <= ".equals(op)) {
            res = plVal <= filtVal;
          } else if(" >= ".equals(op)) {
            res = plVal >= filtVal;
          }
        }

        if(!res) {
          return res;
        } else {
          op = (String)this.iFilter.get("IMGCANOP");
          if(op != null) {
            short filtVal = this.GetImgValue("IMGCAN");
            short plVal = pl_wr.getImagesCan();
            if(" <= ".equals(op)) {
              res = plVal <= filtVal;
            } else if(" >= ".equals(op)) {
              res = plVal >= filtVal;
            }
          }

          return res;
        }
      }
    }

    /**
     * Adds one PlateSeps condition for each operator present, using column indices 20, 24 and 26.
     * The bound comes from GetImgValue, so a missing value becomes 0.
     */
    public Object GetDBFilter() {
      DB_TFilterSet res = null;
      if(this.iFilter != null) {
        res = new DB_TFilterSet();
        String op = (String)this.iFilter.get("IMGOP");
        if(op != null) {
          DB_TFilter f = new DB_TFilter(PL_IIF.sPlateSepsCols[20], op, new Short(this.GetImgValue("IMG")));
          f.SetTableName("PlateSeps");
          res.Add(f);
          // Calls AddAnd only once a second entry exists, so a lone condition is never joined; the
          // same pattern is repeated in every tab.
          if(res.Size() > 1) {
            res.AddAnd();
          }
        }

        op = (String)this.iFilter.get("IMGDONEOP");
        if(op != null) {
          DB_TFilter f = new DB_TFilter(PL_IIF.sPlateSepsCols[24], op, new Short(this.GetImgValue("IMGDONE")));
          f.SetTableName("PlateSeps");
          res.Add(f);
          if(res.Size() > 1) {
            res.AddAnd();
          }
        }

        op = (String)this.iFilter.get("IMGCANOP");
        if(op != null) {
          DB_TFilter f = new DB_TFilter(PL_IIF.sPlateSepsCols[26], op, new Short(this.GetImgValue("IMGCAN")));
          f.SetTableName("PlateSeps");
          res.Add(f);
          if(res.Size() > 1) {
            res.AddAnd();
          }
        }

        // Returns null instead of an empty set when no operator is stored, meaning this tab adds
        // no database constraint.
        if(res.Size() <= 0) {
          res = null;
        }
      }

      return res;
    }
  }

  /**
   * Plate tab: substring matches on manufacturer and brand, plus operator comparisons on waste and
   * used area.
   */
  static class TPLFiltModel extends PL_TFiltModel.TFiltTabModel {

    static final String sManufacturer = "MANU";
    static final String sBrand = "Brand";
    static final String sWasteOp = "WASTEOP";
    static final String sWaste = "WASTE";
    static final String sUsedAreaOp = "UAreaOP";
    static final String sUsedArea = "UArea";

    TPLFiltModel(String name) {
      super(name);
    }

    void SetManufacturer(String mf) {
      this.DoSetVal("MANU", mf);
    }

    void SetBrand(String br) {
      this.DoSetVal("Brand", br);
    }

    void SetWasteOp(String op) {
      this.DoSetVal("WASTEOP", op);
    }

    void SetUsedAreaOp(String op) {
      this.DoSetVal("UAreaOP", op);
    }

    /**
     * Area values are stored as entered and converted only when read, through GetValueSqmm.
     */
    void SetWaste(Double val) {
      this.DoSetVal("WASTE", val);
    }

    void SetUsedArea(Double val) {
      this.DoSetVal("UArea", val);
    }

    private double GetWasteSqmm(){
      return GetValueSqmm(sWaste);
    }

    private double GetUsedAreaSqmm(){
      return GetValueSqmm(sUsedArea);
    }

    /**
     * Missing values read as 0. For example, a stored 2.5 returns 250.0, which is the unit
     * compared with the wrapper's getWaste and getUsedArea and written to the database.
     */
    private double GetValueSqmm(String key){
      double val = 0;
      Double dbl = (Double)this.iFilter.get(key);
      if(dbl != null) {
        val = 100 * dbl; // cm2 to mm2 conversion
      }
      return val;
    }

    /**
     * MANU must be a case-sensitive substring of getManufacturer, and Brand a substring of
     * getJobDesc. Then the waste and used-area operators apply to the converted bounds. Checking
     * stops at the first failure, and an unrecognised operator leaves the result true.
     */
    public boolean IsValueFiltered(Object value) {
      boolean res = true;
      PL_TPlateSepWrapper pl_wr = (PL_TPlateSepWrapper)value;
      String val = (String)this.iFilter.get("MANU");
      if(val != null && pl_wr.getManufacturer().indexOf(val) == -1) {
        res = false;
      }

      if(!res) {
        return res;
      } else {
        val = (String)this.iFilter.get("Brand");
        if(val != null && pl_wr.getJobDesc().indexOf(val) == -1) {
          res = false;
        }

        if(!res) {
          return res;
        } else {
          String op = (String)this.iFilter.get("WASTEOP");
          if(op != null) {
            double dbf = this.GetWasteSqmm();
            double dbp = pl_wr.getWaste();
            if(" <= ".equals(op)) {
              res = dbp <= dbf;
            } else if(" >= ".equals(op)) {
              res = dbp >= dbf;
            }
          }

          if(!res) {
            return res;
          } else {
            op = (String)this.iFilter.get("UAreaOP");
            if(op != null) {
              double dbf = this.GetUsedAreaSqmm();
              double dbp = pl_wr.getUsedArea();
              if(" <= ".equals(op)) {
                res = dbp <= dbf;
              } else if(" >= ".equals(op)) {
                res = dbp >= dbf;
              }
            }
            return res;
          }
        }
      }
    }

    /**
     * MANU is always the first possible entry, so it needs no AddAnd. Text criteria become " like
     * " conditions with % on both sides, while the numeric bounds use the stored operator and the
     * mm² value.
     */
    public Object GetDBFilter() {
      DB_TFilterSet res = null;
      if(this.iFilter != null) {
        res = new DB_TFilterSet();
        if(this.iFilter.containsKey("MANU")) {
          DB_TFilter f = new DB_TFilter(PL_IIF.sPlateSepsCols[10], " like ", this.ConstrLikeValue("MANU"));
          f.SetTableName("PlateSeps");
          res.Add(f);
        }

        if(this.iFilter.containsKey("Brand")) {
          DB_TFilter f = new DB_TFilter(PL_IIF.sPlateSepsCols[12], " like ", this.ConstrLikeValue("Brand"));
          f.SetTableName("PlateSeps");
          res.Add(f);
          if(res.Size() > 1) {
            res.AddAnd();
          }
        }

        String op = (String)this.iFilter.get("WASTEOP");
        if(op != null) {
          DB_TFilter f = new DB_TFilter(PL_IIF.sPlateSepsCols[23], op, new Double(this.GetWasteSqmm()));
          f.SetTableName("PlateSeps");
          res.Add(f);
          if(res.Size() > 1) {
            res.AddAnd();
          }
        }

        op = (String)this.iFilter.get("UAreaOP");
        if(op != null) {
          DB_TFilter f = new DB_TFilter(PL_IIF.sPlateSepsCols[22], op, new Double(this.GetUsedAreaSqmm()));
          f.SetTableName("PlateSeps");
          res.Add(f);
          if(res.Size() > 1) {
            res.AddAnd();
          }
        }

        if(res.Size() <= 0) {
          res = null;
        }
      }

      return res;
    }
  }

  /**
   * Date tab: each criterion is a date-selector Hashtable, checked against the plate's due date or
   * request date.
   */
  static class TDAFiltModel extends PL_TFiltModel.TFiltTabModel {

    static final String sDue = "Due";
    static final String sLaunched = "Launched";

    TDAFiltModel(String name) {
      super(name);
    }

    /**
     * DoSetVal keeps the table only when its "Val" entry is a non-zero Short; otherwise the key is
     * cleared.
     */
    void SetDue(Hashtable dat) {
      this.DoSetVal("Due", dat);
    }

    void SetLaunched(Hashtable dat) {
      this.DoSetVal("Launched", dat);
    }

    /**
     * Delegates each comparison to DS_IIF.DateComplies. The launched check runs only when the
     * due-date check passed or was not set.
     */
    public boolean IsValueFiltered(Object value) {
      boolean res = true;
      PL_TPlateSepWrapper pl_wr = (PL_TPlateSepWrapper)value;
      Hashtable val = (Hashtable)this.iFilter.get("Due");
      if(val != null) {
        res = DS_IIF.DateComplies(pl_wr.getDueDate(), val);
      }

      if(!res) {
        return res;
      } else {
        val = (Hashtable)this.iFilter.get("Launched");
        if(val != null) {
          res = DS_IIF.DateComplies(pl_wr.getRequestDate(), val);
        }

        return res;
      }
    }

    /**
     * DS_IIF.GetDateForDescription builds each condition, with column 8 for due and column 7 for
     * launched. The table name is then set again on the result.
     */
    public Object GetDBFilter() {
      DB_TFilterSet res = null;
      if(this.iFilter != null) {
        res = new DB_TFilterSet();
        Hashtable val = (Hashtable)this.iFilter.get("Due");
        Hashtable lau = (Hashtable)this.iFilter.get("Launched");
        DB_TFilter f;
        if(val != null) {
          f = DS_IIF.GetDateForDescription("PlateSeps", PL_IIF.sPlateSepsCols[8], val);
          f.SetTableName("PlateSeps");
          res.Add(f);
        }

        if(lau != null) {
          f = DS_IIF.GetDateForDescription("PlateSeps", PL_IIF.sPlateSepsCols[7], lau);
          f.SetTableName("PlateSeps");
          res.Add(f);
          if(res.Size() > 1) {
            res.AddAnd();
          }
        }

        if(res.Size() <= 0) {
          res = null;
        }
      }

      return res;
    }
  }

  /**
   * Job-info tab: order number, job name, customer name and file name are substring matches, and
   * the customer id must be equal.
   */
  static class TJIFiltModel extends PL_TFiltModel.TFiltTabModel {

    static final String sJobName = "JN";
    static final String sOrderNr = "ONR";
    static final String sCusId = "CID";
    static final String sCusName = "CNAME";
    static final String sFilName = "FILNAME";

    TJIFiltModel(String name) {
      super(name);
    }

    void SetJobName(String val) {
      this.DoSetVal("JN", val);
    }

    void SetOrderNr(String val) {
      this.DoSetVal("ONR", val);
    }

    void SetCusId(String val) {
      this.DoSetVal("CID", val);
    }

    void SetCusName(String val) {
      this.DoSetVal("CNAME", val);
    }

    void SetFilName(String val) {
      this.DoSetVal("FILNAME", val);
    }

    /**
     * The order of checks is order id, job name, customer id, customer name, file name. An absent
     * key skips its check, and the first mismatch returns false.
     */
    public boolean IsValueFiltered(Object value) {
      boolean res = true;
      PL_TPlateSepWrapper pl_wr = (PL_TPlateSepWrapper)value;
      String val = (String)this.iFilter.get("ONR");
      if(val != null && pl_wr.getOrderId().indexOf(val) == -1) {
        res = false;
      }

      if(!res) {
        return res;
      } else {
        val = (String)this.iFilter.get("JN");
        if(val != null && pl_wr.getJobDesc().indexOf(val) == -1) {
          res = false;
        }

        if(!res) {
          return res;
        } else {
          val = (String)this.iFilter.get("CID");
          if(val != null && !val.equals(pl_wr.getCustomerId())) {
            res = false;
          }

          if(!res) {
            return res;
          } else {
            val = (String)this.iFilter.get("CNAME");
            if(val != null && pl_wr.getCustomerName().indexOf(val) == -1) {
              res = false;
            }

            if(!res) {
              return res;
            } else {
              val = (String)this.iFilter.get("FILNAME");
              if(val != null && pl_wr.getFileName().indexOf(val) == -1) {
                res = false;
              }

              return res;
            }
          }
        }
      }
    }

    /**
     * Holds the result as Object and casts at each use. CID maps to an exact " = " condition with
     * the raw stored value, matching the equals test in memory, while the other keys become
     * %value% like patterns.
     */
    public Object GetDBFilter() {
      Object res = null;
      if(this.iFilter != null) {
        res = new DB_TFilterSet();
        DB_TFilter f;
        if(this.iFilter.containsKey("ONR")) {
          f = new DB_TFilter(PL_IIF.sPlateSepsCols[3], " like ", this.ConstrLikeValue("ONR"));
          f.SetTableName("PlateSeps");
          ((DB_TFilterSet)res).Add(f);
        }

        if(this.iFilter.containsKey("JN")) {
          f = new DB_TFilter(PL_IIF.sPlateSepsCols[4], " like ", this.ConstrLikeValue("JN"));
          f.SetTableName("PlateSeps");
          ((DB_TFilterSet)res).Add(f);
          if(((DB_TFilterSet)res).Size() > 1) {
            ((DB_TFilterSet)res).AddAnd();
          }
        }

        if(this.iFilter.containsKey("CID")) {
          f = new DB_TFilter(PL_IIF.sPlateSepsCols[5], " = ", this.iFilter.get("CID"));
          f.SetTableName("PlateSeps");
          ((DB_TFilterSet)res).Add(f);
          if(((DB_TFilterSet)res).Size() > 1) {
            ((DB_TFilterSet)res).AddAnd();
          }
        }

        if(this.iFilter.containsKey("CNAME")) {
          f = new DB_TFilter(PL_IIF.sPlateSepsCols[6], " like ", this.ConstrLikeValue("CNAME"));
          f.SetTableName("PlateSeps");
          ((DB_TFilterSet)res).Add(f);
          if(((DB_TFilterSet)res).Size() > 1) {
            ((DB_TFilterSet)res).AddAnd();
          }
        }

        if(this.iFilter.containsKey("FILNAME")) {
          f = new DB_TFilter(PL_IIF.sPlateSepsCols[18], " like ", this.ConstrLikeValue("FILNAME"));
          f.SetTableName("PlateSeps");
          ((DB_TFilterSet)res).Add(f);
          if(((DB_TFilterSet)res).Size() > 1) {
            ((DB_TFilterSet)res).AddAnd();
          }
        }

        if(((DB_TFilterSet)res).Size() <= 0) {
          res = null;
        }
      }

      return res;
    }
  }

  /**
   * Shared base for the four tabs. It owns the criteria table and the setter rules that the
   * subclasses rely on.
   */
  abstract static class TFiltTabModel extends FE_TFilterModel {

    /**
     * May become null through SetFilter(null). The DoSetVal methods then create a fresh table on
     * their next call.
     */
    protected Hashtable iFilter = new Hashtable(5);

    public TFiltTabModel(String id) {
      super(id);
    }

    /**
     * Tabs have no selection data, so refreshing does nothing and GetSelectionData always returns
     * null.
     */
    public void RefreshSelectionData(Object NewData) {
    }

    public Object GetSelectionData() {
      return null;
    }

    /**
     * Reports an empty table as null, so callers see "no filter" both when nothing is set and
     * after every key has been cleared.
     */
    public Object GetFilter() {
      return this.iFilter != null && this.iFilter.isEmpty() ? null : this.iFilter;
    }

    /**
     * Accepts null or a Hashtable and replaces the table reference without copying it. It then
     * fires a change notification; any other type throws FE_EWrongDataType naming this tab.
     */
    public void SetFilter(Object f) throws FE_EWrongDataType {
      if(f == null || f instanceof Hashtable) {
        this.iFilter = (Hashtable)f;
        this.fireFilterChange();
      } else {
        throw new FE_EWrongDataType("Hashtable expected", this.GetName());
      }
    }

    /**
     * Wraps the stored text for a SQL LIKE search; for example "AB12" becomes "%AB12%". Callers
     * check containsKey first.
     */
    protected String ConstrLikeValue(String key) {
      String val = (String)this.iFilter.get(key);
      val = "%" + val;
      val = val + "%";
      return val;
    }

    /**
     * Always removes the old entry first, so passing null or "" clears the criterion instead of
     * leaving a stale value.
     */
    protected void DoSetVal(String key, String val) {
      if(this.iFilter == null) {
        this.iFilter = new Hashtable(5);
      } else if(this.iFilter.containsKey(key)) {
        this.iFilter.remove(key);
      }

      if(val != null && !val.equals("")) {
        this.iFilter.put(key, val);
      }

    }

    /**
     * Same replace-or-clear rule for numeric bounds: a null value removes the key.
     */
    protected void DoSetVal(String key, Number val) {
      if(this.iFilter == null) {
        this.iFilter = new Hashtable(5);
      } else if(this.iFilter.containsKey(key)) {
        this.iFilter.remove(key);
      }

      if(val != null) {
        this.iFilter.put(key, val);
      }

    }

    /**
     * A date description counts as set only when its "Val" entry is a non-null, non-zero Short. A
     * zero "Val" clears the criterion just as null does.
     */
    protected void DoSetVal(String key, Hashtable val) {
      if(this.iFilter == null) {
        this.iFilter = new Hashtable(5);
      } else if(this.iFilter.containsKey(key)) {
        this.iFilter.remove(key);
      }

      if(val != null) {
        Short s = (Short)val.get("Val");
        if(s != null && s != 0) {
          this.iFilter.put(key, val);
        }
      }

    }
  }
}
