/*
 * Lets the user pick a resolution from the current configuration's list for the model's device,
 * with values shown in the user's preferred resolution unit. update() first checks that the
 * device's FastRip config tree on the config server holds a KernelVersion entry, turning failures
 * into TGC_EFripInfoException or TGC_EDispatcherNotRunning, and only then refreshes the combo.
 * Changes to the model's Conf reach the combo as they happen. A numeric entry field on a second
 * card writes "Resolution" through ResValueListener, but update() always switches to the combo
 * card.
 */
package com.ralletor.bg.core.expose.fripcdi.panel;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TConfResolutionsComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class FRPCDI_TResSubPanel
extends JPanel
implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    private FRPCDI_IOptionsModel iOptionsModel;

    private TGF_IOptions iMergeModel;

    private BG_TNumericTextField iResEdit;

    private TGC_TConfResolutionsComboBox iResCombo;

    private JLabel iResUnit;

    /**
     * Read once at construction for the current user; it drives the label, the renderer's unit and
     * ResValueListener's target unit.
     */
    private String iPreferredResolutionUnit;

    private JPanel iResCardPanel;

    private CardLayout iCardLay;

  /**
   * Path pieces for the config-server lookup in update().
   */
  private static final String sSep = "/";
  private static final String sDevicesInstancesKey = "Devices/Instances/"; 
   private static final String sFastRip = "Rip/Config/FastRip";
   private static final String sKernelVersion = "KernelVersion";
   
   FRPCDI_TResSubPanel(FRPCDI_IOptionsModel iOptModel) {
        super();
        setOpaque(false);
        iOptionsModel = iOptModel;
        
        DecimalFormat f = new DecimalFormat();
        f.applyPattern("########0");
        // pattern without grouping, to avoid values shown as e.g. 1,200
        iResEdit = new BG_TNumericTextField(f);

        iMergeModel = iOptModel.getMergeModel();

        ((TGF_TAbstractOptionsModel)iOptModel).addPropertyChangeListener("Conf",this);

        iResCombo = new TGC_TConfResolutionsComboBox(
                "Resolution", iMergeModel);

        FontMetrics fm = iResEdit.getFontMetrics(getFont());
        // Both cards take the combo's preferred height and a 13-character width, so swapping cards
        // does not resize the panel.
        Dimension size = iResCombo.getPreferredSize();
        size.width = fm.stringWidth("aaaaaaaaaaaaa");

        iResEdit.setFloat(true);
        iResEdit.setMax(9000000);
        // The minimum is 1 here, unlike the perimeter field's 0.
        iResEdit.setMin(1);

        iResEdit.setSize(size);
        iResEdit.setPreferredSize(size);
        iResEdit.setMinimumSize(size);
        iResEdit.setMaximumSize(size);

        iResCombo.setSize(size);
        iResCombo.setPreferredSize(size);
        iResCombo.setMinimumSize(size);
        iResCombo.setMaximumSize(size);

        // Cast to String; the label shows two spaces followed by this unit.
        Object obj  = PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),"RESOLUTION_UNIT");
        iPreferredResolutionUnit = (String)(obj);

        iResUnit = new JLabel("  " + iPreferredResolutionUnit);
        Dimension s = iResUnit.getPreferredSize();
        s.height = size.height;
        s.width = fm.stringWidth("aaaaaaaa");
        iResUnit.setSize(s);
        iResUnit.setPreferredSize(s);
        iResUnit.setMinimumSize(s);
        iResUnit.setMaximumSize(s);


        ResolutionsRenderer renderer = new ResolutionsRenderer();
        renderer.setUnit(iPreferredResolutionUnit);
        iResCombo.setRenderer(renderer);
      
        iCardLay = new CardLayout();
        // The cards are named here because they are added to iResCardPanel without constraints and
        // before its layout is set, so CardLayout would not otherwise have their names.
        iCardLay.addLayoutComponent("ResEditCard", iResEdit);
        iCardLay.addLayoutComponent("ResComboCard", iResCombo);
            

        iResCardPanel = new JPanel();
        iResCardPanel.setOpaque(false);
        iResCardPanel.add(iResEdit);
        iResCardPanel.add(iResCombo);
        iResCardPanel.setLayout(iCardLay);

        JPanel def = this;
        GridBagLayout gbl = new GridBagLayout();
        def.setLayout(gbl);
        GridBagConstraints gb = new GridBagConstraints();
        gb.gridy = 0;
        gb.gridx = 0;
        gbl.setConstraints(iResCardPanel, gb);
        def.add(iResCardPanel);
        gb.gridx = 1;
        gb.insets = new Insets(0, 3, 0, 0);
        gbl.setConstraints(iResUnit, gb);
        def.add(iResUnit);

        // Only the edit field gets a listener here; the combo was given the "Resolution" key and
        // the merge model when it was built.
        iResEdit.addChangeListener(new ResValueListener("Resolution"));
        TGFS_TDBG.Type(2,
                " FRPCDI_TResSubPanel: Construction done.");
    }

    private class ResValueListener
    implements ChangeListener {

        public ResValueListener(String key) {
            iKey = key;
        }

        private String iKey;

        /**
         * Converts the field's number from the model's ResolutionUnit to the preferred unit and
         * stores it under iKey. Once update() has set ResolutionUnit to the preferred unit, both
         * sides of the conversion are the same unit. When ResolutionUnit is unset it does nothing.
         */
        public void stateChanged(ChangeEvent e) {
            double val = ((Number) iResEdit.getValue()).doubleValue();
            String unit = iOptionsModel.getUnit("ResolutionUnit");
            if (unit == null)
                return;
            double d = UTL_TUnits.convertPixelValue(val, unit, iPreferredResolutionUnit);
            iOptionsModel.setOption(iKey, d);
        }
    } // class ResValueListener 

    /**
     * With no device it returns without touching the combo. Otherwise the KernelVersion check must
     * pass before anything changes, so on failure the combo and ResolutionUnit stay as they were.
     */
    public void update(boolean resNotAppl)
    throws TGC_EFripInfoException {

        TGFS_TDBG.Type(2, " FRPCDI_TResSubPanel: Update started.");
        
        String device = iOptionsModel.getDevice();
        if (device == null)
            return;
        CFS_TProxy cfs = Finder.getConfigServer();
        StringBuffer sb = new StringBuffer(80);
        // For example, device "D1" gives "Devices/Instances/D1/Rip/Config/FastRip".
        sb.append(sDevicesInstancesKey).append(device).append(sSep).append(sFastRip);
        String infoKey = sb.toString();
        try {
          BG_TTree tree = (BG_TTree)cfs.Get(infoKey);
          // A missing KernelVersion entry is reported as unavailable frip info.
          if (((String)tree.GetDataOfChild(sKernelVersion, '/')) == null)
            throw new TGC_EFripInfoException(
                infoKey + sSep + sKernelVersion, "Could not find item");
        } catch (BG_EException e) {
          e.printStackTrace();
          // A stopped dispatcher is reported with the node name and info port taken from the
          // exception's data table; any other config-server error is wrapped as frip info failure.
          if(e.GetSubClassName().equals("CFS_EDispatcherNotRunning")){
            Hashtable hash = (Hashtable)e.GetData();
            String ripNodeName = (String)hash.get("RipNodeName");
            String infoPortNumber = (String)hash.get("InfoPortNumber");
            throw new TGC_EDispatcherNotRunning(infoKey, ripNodeName , infoPortNumber);
          } 
          else throw new TGC_EFripInfoException(infoKey, e.toString());
        } catch (TGC_EFripInfoException e) {
          // Passed on unchanged here, so the generic handler below does not wrap it a second time.
          e.printStackTrace();
          throw e;
        } catch (Exception e) {
          e.printStackTrace();
          throw new TGC_EFripInfoException(infoKey, e.toString());
        }

        iCardLay.show(iResCardPanel, "ResComboCard");
        // Brings the model's ResolutionUnit in line with the unit this panel displays.
        iOptionsModel.setOption("ResolutionUnit", iPreferredResolutionUnit);
        iResCombo.setUsedConfiguration(iOptionsModel.getOption("Conf").toString());
        iResCombo.update(device);
        ResolutionsRenderer renderer =
            (ResolutionsRenderer)iResCombo.getRenderer();
        iResCombo.repaint();

        TGFS_TDBG.Type(2, " FRPCDI_TResSubPanel: Update done.");
    }

    /**
     * Treats each Double as ppi and shows it converted to iUnit through String.valueOf, so with no
     * grouping or fixed decimals. Icons are drawn as icons, and anything else, null included,
     * shows "0.0".
     */
    private static class ResolutionsRenderer extends JLabel implements ListCellRenderer {

	private static final long serialVersionUID = 1L;

	public ResolutionsRenderer() {
            setOpaque(true);
            setBorder(noFocusBorder);
        }

        public Component getListCellRendererComponent(JList list, Object value,
        		            int index, boolean isSelected, boolean cellHasFocus) {
          
    	if (isSelected){
          setBackground(list.getSelectionBackground());
          setForeground(list.getSelectionForeground());
        }
        else{
          setBackground(list.getBackground());
          setForeground(list.getForeground());
        }
        setFont(list.getFont());
        if (value instanceof Icon)
          setIcon((Icon)value);
        else if (value instanceof Double) {
         if(value == null){
         	 setText("0.0");
         }
          else{
              setText(String.valueOf(UTL_TUnits.convertPixelValue(
                      ((Double)value).doubleValue(), "ppi", iUnit)));
            }
        }
        else
          setText("0.0");
        return this;
      }

        /**
         * One-pixel empty padding around every cell.
         */
        protected static Border noFocusBorder =
            new EmptyBorder(1, 1, 1, 1);

        public void setUnit(String unit) {
            iUnit = unit;
        }

        public String getUnit() {
            return iUnit;
        }

        /**
         * Stays ppi until setUnit is called; the constructor sets it to the preferred unit.
         */
        private String iUnit = "ppi";
    } // class ResolutionsRenderer

  /**
   * Registered for Conf only; it keeps the combo's configuration current between update() calls.
   */
  public void propertyChange(PropertyChangeEvent ev) {
    iResCombo.setUsedConfiguration(iOptionsModel.getOption("Conf").toString());
  }

  /**
   * Selection relies on Double.equals, so "300" selects an item of 300.0 but not one that differs
   * in the last bit; a non-numeric string throws NumberFormatException.
   */
  public void selectResolution(String iChoice){
  double iRes;
  
  iRes = Double.valueOf(iChoice);    

  iResCombo.setSelectedItem(new Double(iRes));
  }
  
   /**
    * Affects only the combo, not the edit field or the label.
    */
   public void enableResolution(boolean value) {
      iResCombo.setEnabled(value);
    }
  
  /**
   * Only the unit label is greyed out.
   */
  public void disableForResubmitPanel() {
      iResUnit.setEnabled(false);
      
  }
  
  public TGC_TConfResolutionsComboBox getResolutionComboBox(){
      return iResCombo;
  }
}
