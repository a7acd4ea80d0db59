/*
 * Builds a Swing panel of ink and color options and binds its check boxes, combo boxes and radio
 * buttons to option keys of a psin_toptionsmodel, with an ink table panel at the bottom. The
 * constructor creates the widgets, fills the combo lists (custom books come from the CMS server),
 * and then places them in GridBagLayout rows. update copies option values back into the widgets,
 * and showInksInPanel fills the ink table either from the model or, read-only, from the job's ink
 * parameters. launch, saveKeepLists and saveInksToModel write the panel state back into the model.
 * The cached fields iInks_KeepPSScreens and iInks_UseJobParams are shared between update and the
 * check box listener.
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.elm.job.J_TInkWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

//
// InksPanel
//
public class PSIn_TInksPanel extends JPanel {

    static {
       // Runs once when the class loads, so the "psin" translation database is added before any
       // constructor calls Loc.translate with "psin.inks..." keys.
       Loc.addDatabase("psin");
    }

    /**
     * Caps the rows of the ink table; showInksInPanel also passes it to setDisabledInks while job
     * inks are shown.
     */
    private static final int INK_TABLE_NR_ROWS = 32;
    
    private JCheckBox iCB_KeepPSScreens;// keep incoming screening info
    private JCheckBox iCB_UseJobParams; // use jobparameters as starting point for screensets
    private psin_toptionsmodel iModel;
    private TGC_TCheckBox iConsultClassicColorsInkbook;
    private TGC_TCheckBox iIsMappedPantoneInks;// enable/disable MapAllPatoneTo:
    private TGC_TComboBox iMapPantoneInks;
    private JRadioButton iSearchCustInksDesigner;
    private JRadioButton iSearchCustInksOther;
    private TGC_TComboBox iPrefCustBook;
    private JLabel iSearchCustInks;
    private JLabel iPrefCustBookHint;
    /**
     * Cached integer copy of the KeepPSScreens option: 0 means off, any other value means on;
     * update and CheckBoxListener both write it.
     */
    private int iInks_KeepPSScreens;
    /**
     * Cached copy of UseJobParameters, read the same way; it decides whether the ink table shows
     * model inks or job inks.
     */
    private int iInks_UseJobParams;

    private BG_TImageIcon iIcon_Lightning;
    private JLabel iL_Lightning;
    private TGC_InkPanel iInkPanel;

    private CheckBoxListener iCB_listener = new CheckBoxListener();
    private CustBookRadioListener iCustBookRadioListener = new CustBookRadioListener();    
    private PSIn_TScreenFilterPanel iScreenFilterPanel;

    //============================================================
    // CONSTRUCTORS
    //============================================================
     /**
     *  Creates psin's inks/colors panel with the specified model.
     */
    public PSIn_TInksPanel(TGF_TAbstractOptionsModel p_Model,PSIn_TOptionsPanel opt_panel) {
        super();

        // initialize data variables
        iModel = (psin_toptionsmodel) p_Model;
        // The cast above throws ClassCastException for any other model subtype; the listener
        // registered here looks only at "ConvertToGray" and takes no action.
        iModel.addPropertyChangeListener(new ModelListener());

        // initialize the gui
        //   we extend the inkpanel to have a slightly different ink def
        //   see below

        iInkPanel = new PSInInkPanel(iModel);        
        iInkPanel.setMaxNrInks(PSIn_TInksPanel.INK_TABLE_NR_ROWS);
        iInkPanel.setPreferredSize(new Dimension(600,100));


        iCB_KeepPSScreens = new JCheckBox(Loc.translate("psin.inks.caption.CB_KeepPSScreens2"));
        // Both check boxes share one ItemListener, which tells them apart by the event source.
        iCB_KeepPSScreens.addItemListener(iCB_listener);

        iCB_UseJobParams = new JCheckBox(Loc.translate("psin.inks.caption.CB_UseJobParams"));
        // A state change writes the option at once and refreshes the panel with update(0).
        iCB_UseJobParams.addItemListener(iCB_listener);

        // manual screen filter

        iScreenFilterPanel = new PSIn_TScreenFilterPanel(iModel);

        iIcon_Lightning=new BG_TImageIcon("job_parameter_13x13");
        iL_Lightning=new JLabel(iIcon_Lightning);



        // Map pantone
        //

        iIsMappedPantoneInks = new TGC_TCheckBox(iModel, Loc.translate("psin.inks.caption.MapPantonesInks"), "UseMapAllPANTONETo", false);
        // The codes "C", "U", "M" pair by index with the captions suffixed .0, .1, .2; for example
        // "U" is shown with the caption "psin.inks.caption.MapPantonesInks.1".
        Vector ids = new Vector();
        ids.add("C");
        ids.add("U");
        ids.add("M");
        String[] str = new String[ids.size()];
        for (int i=0;i<str.length;i++) {
            str[i]=Loc.translate("psin.inks.caption.MapPantonesInks." + i); 
        }
        // Binds the selected code to the option "MapAllPANTONETo".
        iMapPantoneInks = new TGC_TComboBox(iModel,"MapAllPANTONETo", ids, str);

        // =============================================================
        // Prefered Custom Book
        // =============================================================
        iConsultClassicColorsInkbook = new TGC_TCheckBox(iModel, Loc.translate("psin.inks.caption.ConsultClassicColorsInkbook"), "ConsultClassicColorsInkbook", false);

        // The two radio buttons are not in a ButtonGroup; CustBookRadioListener keeps exactly one
        // of them selected.
        iSearchCustInksDesigner = new JRadioButton();
        iSearchCustInksDesigner.setText(Loc.translate("psin.inks.caption.SearchCustInks.Designer"));

        iSearchCustInksDesigner.addActionListener(iCustBookRadioListener);

        iSearchCustInksOther = new JRadioButton();
        iSearchCustInksOther.setText(Loc.translate("psin.inks.caption.SearchCustInks.Other"));
        iSearchCustInksOther.addActionListener(iCustBookRadioListener);

        iSearchCustInks = new JLabel(Loc.translate("psin.inks.caption.SearchCustInks"));
        // LinkedHashMap keeps insertion order, so index i of the internal names and index i of the
        // labels below refer to the same book; if the server call fails, both lists come out
        // empty.
        LinkedHashMap<String, String> lh = getCustBookList();
        Vector books = new Vector();
        books.addAll(lh.keySet());
        String[] labels = new String[lh.size()];
        lh.values().toArray(labels);
        iPrefCustBook = new TGC_TComboBox(iModel, "PreferredInkbook", books, labels);
        // Sends the chosen book to the ink panel as soon as the combo fires, without waiting for
        // update.
        iPrefCustBook.addActionListener(new CustBookListener());

        iPrefCustBookHint = new JLabel();
        iPrefCustBookHint.setText(Loc.translate("psin.inks.caption.SearchCustInks.Hint"));

        layoutonpanel();

    }

	/**
	 * Asks the CMS server for its custom book names and maps each internal name to its display
	 * name, in the server's order. Any exception is printed and the map built so far is returned,
	 * so a failure part-way leaves the books added before it.
	 */
	public static LinkedHashMap<String,String> getCustBookList() {
		LinkedHashMap<String,String> lh = new LinkedHashMap<String,String>();
		try {
			CMS_TProxy cms_server = Finder.getCMSServer();
			Vector<String> base =(Vector<String>) cms_server.GetListOfCustBooks();
			for (String BGbookname: base) {
				String GUIbookname = cms_server.BGNameToGUINameOfBook(BGbookname);
				lh.put(BGbookname, GUIbookname);
			}
		} catch (Exception e) {e.printStackTrace();}
		return lh;
	}
    
    /**
     * Places the widgets in rows 0 to 9 of a four-column grid: keep screens, use job parameters
     * with the icon in column 3, screen filter, separator, map check box with its combo,
     * classic-book check box, label with the designer radio, other radio with the book combo and
     * hint, separator, and finally the ink table.
     */
    private void layoutonpanel() {

        this.setLayout(new GridBagLayout());
        int current_row=0;
        GridBagConstraints gbc;

        // include screens from PS input

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 8, 0, 4);
        gbc.gridx = 0;
        gbc.gridy = current_row;
        gbc.gridwidth = 4;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(iCB_KeepPSScreens,gbc);
        current_row++;

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 8, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = current_row;
        // Spans only three columns so that column 3 of this row stays free for the lightning icon.
        gbc.gridwidth = 3; 
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(iCB_UseJobParams,gbc);
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 4, 0, 0);
        gbc.gridx = 3;
        gbc.gridy = current_row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(iL_Lightning,gbc);
        current_row++;

        // add the screen data (filter) panel

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 8, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = current_row;
        gbc.gridwidth = 4;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        this.add(iScreenFilterPanel,gbc);

        //
        // Separator 
        //
        current_row++;
        JSeparator js = new JSeparator();
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 4, 0, 4);
        gbc.gridx = 0;
        gbc.gridy = current_row;
        gbc.gridwidth = 4;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(js,gbc);
        current_row++;

        // Map pantone inks
         
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 8, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = current_row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(iIsMappedPantoneInks,gbc);

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 4, 0, 0);
        gbc.gridx = 1;
        gbc.gridy = current_row;
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.WEST;
        this.add(iMapPantoneInks,gbc);

        current_row++;
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 8, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = current_row;
        gbc.gridwidth = 4;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        this.add(iConsultClassicColorsInkbook,gbc);

        // add the prefered CustomBook panel
        //

        current_row++;

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 15, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = current_row;
        gbc.anchor = GridBagConstraints.WEST;
        this.add(iSearchCustInks,gbc);

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 4, 0, 0);
        gbc.gridx = 1;
        gbc.gridy = current_row;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        this.add(iSearchCustInksDesigner,gbc);

        current_row ++;

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 4, 0, 0);
        gbc.gridx = 1;
        gbc.gridy = current_row;
        gbc.anchor = GridBagConstraints.WEST;
        this.add(iSearchCustInksOther,gbc);

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 4, 0, 0);
        gbc.gridx = 2;
        gbc.gridy = current_row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(iPrefCustBook,gbc);

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 4, 0, 0);
        gbc.gridx = 3;
        gbc.gridy = current_row;
        gbc.anchor = GridBagConstraints.WEST;
        this.add(iPrefCustBookHint,gbc);
       

        //
        // add the inkpanel (and leave room below)
        //

        current_row++;

        // add a separator
        JSeparator j = new JSeparator();
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(2,4,0,4);
        gbc.gridx = 0;
        gbc.gridy = current_row;
        gbc.gridwidth = 4;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(j,gbc);

        // add inkpanel
        current_row++;

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 4, 4, 4);
        gbc.gridx = 0;
        gbc.gridy = current_row;
        gbc.gridwidth = 4;
        // Only the ink panel has weights, so it takes all extra space when the panel grows while
        // the other rows keep their preferred height.
        gbc.weightx=1.0;
        gbc.weighty=1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;  // regular grow
        this.add(iInkPanel,gbc);
    }



    /**
     * Returns 0 when the option is missing or is not a BG_TUInt32, because the exception is
     * swallowed; callers read 0 as "job parameters off".
     */
    private int getOptionUseJobParams() {
        int UseJobParams=0;

        try {
            UseJobParams=((BG_TUInt32) iModel.getOption("UseJobParameters")).intValue();
        } catch (Exception ignore) {}
        return UseJobParams;
    }


    /**
     * Full refresh; same as update(1).
     */
    public void update() {
        update(1);
    }
    /**
     * Level 0, which the check box listener uses, refreshes only the two check boxes and the ink
     * table; any level above 0 also refreshes the other widgets and fills in defaults. It returns
     * quietly when there is no model or no options, and any exception stops the refresh part-way
     * with nothing reported.
     */
    public void update(int level) {
        if (iModel==null) return;
        try {
            if (iModel.getOptions() == null) { return; }

            // fill the global vars with the options

            J_TInkWrapper[] jtiw=iModel.getInkParametersFromJob();

            iInks_KeepPSScreens=((BG_TUInt32)iModel.getOption("KeepPSScreens")).intValue();
            iInks_UseJobParams=getOptionUseJobParams();

            // setSelected fires CheckBoxListener only when the state changes; the listener writes
            // the same value back and calls update(0), which finds nothing to change, so the
            // nesting stops after one level.
            iCB_KeepPSScreens.setSelected((iInks_KeepPSScreens!=0));
            iCB_UseJobParams.setSelected((iInks_UseJobParams!=0));

            // level>0 -> do this stuff. Defer it otherwise
            //

            if (level>0) {
                // screendata
                iScreenFilterPanel.update();

                // maptopantone
                iIsMappedPantoneInks.update();
                iConsultClassicColorsInkbook.update();

                // used which pantone group to map to.
                iMapPantoneInks.update();
                // When the stored code matches no entry, mapping is switched on and the first
                // entry ("C") is chosen, and the model is updated to match.
                if (iMapPantoneInks.getSelectedIndex()<0&& iMapPantoneInks.getItemCount()>0) {
                    iIsMappedPantoneInks.setSelected(true);
                    iModel.setOption("UseMapAllPANTONETo", (Boolean)true);
                    iMapPantoneInks.setSelectedIndex(0);
                }

                // A missing or false UsePreferredInkbook selects the designer radio; a non-Boolean
                // value throws and ends the refresh.
                Boolean preferPreferred= (Boolean)iModel.getOption("UsePreferredInkbook");
                // Default to designer
                if (preferPreferred!=null && preferPreferred.booleanValue()) {
                    iSearchCustInksDesigner.setSelected(false);
                    iSearchCustInksOther.setSelected(true);
                } else {
                    iSearchCustInksDesigner.setSelected(true);
                    iSearchCustInksOther.setSelected(false);
                }


                // PreferredCustomInkbook
                iPrefCustBook.update();
                // Same fallback for the preferred book: the first entry is used if the stored name
                // matches none; with an empty list the value passed on may be null.
                if (iPrefCustBook.getSelectedIndex()<0&& iPrefCustBook.getItemCount()>0) {
                    iPrefCustBook.setSelectedIndex(0);
                }
                String book=(String)iPrefCustBook.getSelectedItem();
                iInkPanel.setPreferredBook(book);
            }   // only if level>0



            // Runs at every level, so toggling either check box always refreshes the ink table.
            showInksInPanel(jtiw,iInks_UseJobParams);
            this.repaint();
        }  catch (Exception dummy) {}
    }

    /**
     * The flag is inverted: passing true disables the ink panel. The listener passes true when job
     * parameters are switched on, which locks the table.
     */
    public void setOptionsEnabled(boolean enabled) {
        iInkPanel.setEnabled(!enabled);
    }

    /**
     * Builds rows of the form [Boolean.TRUE, wrapper]; saveKeepLists and saveInksToModel read
     * element 1 of each row. A null array throws, which showInksInPanel avoids by checking first.
     */
    private Vector<Object[]> getInks(J_TInkWrapper[] tiw) {
        Vector<Object[]> inks = new Vector<Object[]>();
        int len = tiw.length;
        for (int i=0;i<len;i++) {
            Object[] objs = new Object[2];
            objs[0] = Boolean.TRUE;
            objs[1] = tiw[i];
            inks.add(objs);
        }
        return inks;

    }

    /**
     * Three cases follow. With UseJobParams 0 the table reloads from the model and stays editable.
     * With a nonzero value and at least one job ink, the table is replaced by the job inks and all
     * editing is switched off. With a nonzero value and no job inks, the table is left untouched
     * but stays editable.
     */
    public void showInksInPanel(J_TInkWrapper[] tiw,int UseJobParams) {
        boolean JobParamsAvailableAndEnabled=false;

        if(UseJobParams==0) {
            iInkPanel.update();
        } else {
            if (tiw!=null && tiw.length>0) {
                JobParamsAvailableAndEnabled=true;
                Vector v=getInks(tiw);
                iInkPanel.setInks(v);
            }
        }
        // These are the counts passed to setDisabledInks: 32 when job inks are shown, otherwise 4.
        final int InkDisMax=PSIn_TInksPanel.INK_TABLE_NR_ROWS;
        final int InkDisStd=4;


        // For now:
        // display max number of ink,  everything that comes from
        // job parameters should be read-only

        iInkPanel.setDisabledInks(JobParamsAvailableAndEnabled?InkDisMax:InkDisStd);
        iInkPanel.setScreeningEditable(!JobParamsAvailableAndEnabled);
        iInkPanel.setInkTypeEditable(!JobParamsAvailableAndEnabled);
        iInkPanel.setInkSelectable(!JobParamsAvailableAndEnabled);
        iInkPanel.setDefaultsEditable(!JobParamsAvailableAndEnabled);

    }


    // either callback or get option value
    public boolean isConvertToGray() {
        // True only when the option holds exactly 1; a missing option, another type or any other
        // number gives false.
        try {
            int var = ((BG_TUInt32) iModel.getOption("ConvertToGray")).intValue();
            if (var==1) return true;
        } catch (Exception e) { }
        return false;
    }


    /**
     * Both arguments are ignored; the call only rebuilds the keep lists.
     */
    public void setConvert(String key,int value) {
        saveKeepLists();
    }


    public void setColorspace(int colorspace) {
        // Colorspace 1 stores 1 and every other value stores 0.
        iModel.setOption("ConvertToGray",new BG_TUInt32(colorspace==1?1:0));
    }

    public void launch() {
       iScreenFilterPanel.launch(); 
       iIsMappedPantoneInks.launch();
       iConsultClassicColorsInkbook.launch();
       // The table is saved before saveKeepLists below, which builds its lists from the same table
       // rows.
       iInkPanel.save();
 
       saveKeepLists();
    }

    /**
     * The default of 2 is used when an option is missing, and only the value 1 turns collection
     * on. If the first read works and the second throws, pantone_keep keeps its read value while
     * designer_keep stays 2. Both lists are always written, even when empty, and replace the
     * earlier lists.
     */
    public void saveKeepLists() {
        Vector pala=new Vector();
        Vector dela=new Vector();

        int pantone_keep=2;
        int designer_keep=2;
        try {
            pantone_keep=((BG_TUInt32) iModel.getOption("PantoneKeepWhichGUI")).intValue();
            designer_keep=((BG_TUInt32) iModel.getOption("DesignerKeepWhichGUI")).intValue();
        } catch (Exception ignore) {}
        //
        // if list selected, make list of all actually entered pantones

        Vector v = iInkPanel.getInks();
        Iterator it = v.iterator();
        while (it.hasNext()) {
            Object[] objs = (Object[])it.next();
            J_TInkWrapper jtiw = (J_TInkWrapper)objs[1];
            String group=jtiw.getColorBook();
            // Rows with no book or no name are left out of both lists.
            if(group==null)continue;    // book name

            String name=jtiw.getColorName();
            if(name==null)continue;  // inkname

            // With pantone_keep 1, any name starting with "PANTONE" is kept whatever its book; the
            // designer list takes names whose book is exactly "designer", so one ink can land in
            // both lists.
            if (pantone_keep==1&&name.startsWith("PANTONE")) pala.addElement(name);
            if (designer_keep==1&&group.equals("designer")) dela.addElement(name);

        }

        iModel.setOption("PantoneKeepList",pala);
        iModel.setOption("DesignerKeepList",dela);
    }

    /**
     * With job parameters off, the ink panel saves itself. Otherwise every named row becomes an
     * entry in one "ALLINKS" table keyed by ink name, so a repeated name keeps only its last row.
     */
    public void saveInksToModel(){
        if(getOptionUseJobParams()==0) {
            iInkPanel.save();
        } else {
            Vector v = iInkPanel.getInks();
            Hashtable allInks = new Hashtable();
            for(int i=0; i<v.size(); ++i) {
                J_TInkWrapper jtiw = (J_TInkWrapper)((Object[])v.elementAt(i))[1];
                Hashtable inkdata = new Hashtable(6);
                String name=jtiw.getColorName();
                if(name==null)continue;  // inkname

                // The number comes from the row position, so skipped rows leave gaps: if rows 0
                // and 2 are named and row 1 is not, they get inknr 1 and 3.
                inkdata.put("inknr", new Integer(i+1));
                String group=jtiw.getColorBook();
                if(group==null)group="";
                inkdata.put("group", group);
                double freq = jtiw.getFrequency();
                // An infinite frequency or angle is treated as unset and its key is left out.
                if (!Double.isInfinite(freq)) {
                    inkdata.put("lineature", new Double(freq));
                }
                double angle = jtiw.getAngle();
                if (!Double.isInfinite(angle)) {
                    inkdata.put("angle", new Double(angle));
                }
                String func=jtiw.getSpotFunction();
                if(func!=null) inkdata.put("dotshape", func);
                String type=jtiw.getColorType();
                if(type!=null) inkdata.put("type", type);
                allInks.put(name, inkdata);
            }
            iModel.setOption("ALLINKS", allInks);
        }
    }

    //
    // Ink table model for psin
    private class PSInInkTableModel extends TGC_InkTableModel {

        /**
         * Passes every argument unchanged to the base table model.
         */
        public PSInInkTableModel(TGF_IOptions options, String opt_key, boolean sortvalid,
                                   boolean addspotdotshape, boolean onlysynsadditions, boolean displaysynonymcolumn) {
            super(options,opt_key,sortvalid,addspotdotshape,onlysynsadditions,displaysynonymcolumn);
        }



        // Verify whether the specified ink should be used
        // "Gray" is only allowed when there are at least 7 inks.
        protected boolean isInkValid(Vector inks,String name) {
            boolean result=true;
            // For example, with six inks "Gray" is refused without asking the base class; with
            // seven or more, the base class decides.
            if ("Gray".equals(name)  && inks.size()<7 ) result=false;
            if (result) result=super.isInkValid(inks,name);
            return result;
        }
    }

    private class PSInInkPanel extends TGC_InkPanel {
        public PSInInkPanel(TGF_TAbstractOptionsModel model) {
            // Fixes the key "DefaultScreen" and the four flags for the base panel; everything else
            // comes from TGC_InkPanel.
            super(model, "DefaultScreen",false,true,false,true);
        }

        /**
         * Overrides the table-model factory so the table uses PSInInkTableModel and its Gray rule.
         */
        protected TGC_InkTableModel createInkTableModel(TGF_IOptions options, String opt_key, boolean sortvalid, boolean addspotdotshape,boolean onlysynsadditions,boolean displaysynonymcolumn) {
            return new PSInInkTableModel(options,opt_key,sortvalid,addspotdotshape,onlysynsadditions,displaysynonymcolumn);
        }
        
    }

    public class ModelListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            String key = evt.getPropertyName();
            try {
                // A null property name throws here and is only printed, because of the catch
                // below.
                if (key.equals("ConvertToGray")) {
                    // Not implemented
                }
            } catch (Exception fucked) { fucked.printStackTrace(); }
        }
    }


   /**
     *  Handles "KeepPSScreens" and "UseJobParameters".
     */

   class CheckBoxListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Ignores events until the model has options, so no option is written too early.
            if (iModel.getOptions() == null) return;

            ItemSelectable cbox = e.getItemSelectable();

            if (cbox==iCB_KeepPSScreens) {
                iInks_KeepPSScreens = iCB_KeepPSScreens.isSelected() ? 1 : 0;
                // Stores the new value, then update(0) refreshes the cached fields and the ink
                // table without touching the other widgets.
                iModel.setOption("KeepPSScreens",new BG_TUInt32(iInks_KeepPSScreens));
                update(0);
            }
            else if (cbox==iCB_UseJobParams) {
                iInks_UseJobParams = iCB_UseJobParams.isSelected() ? 1 : 0;
                iModel.setOption("UseJobParameters",new BG_TUInt32(iInks_UseJobParams));

                // The refresh switches the table between model inks and job inks before the
                // table's enabled state is set.
                update(0);
                setOptionsEnabled(iInks_UseJobParams==1);
            }      
        }
   }

   private class CustBookRadioListener implements ActionListener{        
        public void actionPerformed(ActionEvent event) {
            // Only a click on the "other" radio means the preferred book; any other source counts
            // as the designer choice.
            boolean usePrefBook = (event.getSource()==iSearchCustInksOther ) ? true : false;
            
            iSearchCustInksDesigner.setSelected(!usePrefBook);
            iSearchCustInksOther.setSelected(usePrefBook);

            // Stores the same choice as a Boolean, which update reads back to set the radios.
            iModel.setOption("UsePreferredInkbook", new Boolean(event.getSource()==iSearchCustInksOther ));
        }
   }

   private class CustBookListener implements ActionListener {
	    public void actionPerformed(ActionEvent event)
	    {
	        // Forwards the current selection to the ink panel so that its book lookups follow the
	        // combo box.
	        String book=(String)iPrefCustBook.getSelectedItem();
	        iInkPanel.setPreferredBook(book);
	    }
   }




}
