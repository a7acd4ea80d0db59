/*
 * Shows one row per selected ink in a Swing table where every cell value is a Hashtable, and lets
 * the user set dot shape, ruling, angle and press curve for each separation. The constructor takes
 * the separations table model from the options model and builds ruling and angle formats. It then
 * wires columns, renderers, editors and a popup, in that order. Each renderer picks the value to
 * show from a chain of keys, such as overruled, from file, printing condition or default, and
 * marks where it came from with a disabled look, italics and a tooltip. Editors report changes to
 * the model through createException or createManualException, and only when the new value differs
 * from the original. Call update to load inks, and call setScreeningSettingsEditable to attach the
 * dot shape, ruling and angle editors.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel.HS_SeparationsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel.SeparationsOverviewModel.DotShapeComboModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel.SeparationsOverviewModel.SeparationsTableHeader;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel.SeparationsOverviewModel.TableComboModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Format;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang.StringUtils;

/**
 * Column indexes throughout come from SeparationsTableHeader ordinals, so that enum's order must
 * match the model's column order.
 */
public class SeparationsOverviewTable extends BG_TListTable<Object>
{
   /**
    * Table model taken from the options model in the constructor; renderers, editors, the popup
    * and isCellEditable all read and write through it.
    */
   private SeparationsOverviewModel iTableModel;
   private CS_OptionsModel          iOptionsModel;
   /**
    * Passed to every SN_TTextTableCellRenderer subclass below when it is constructed.
    */
   private SN_TModel                iSNModel;

   //the angle icons in the table header
   private JLabel   iRotationCCW;
   /**
    * setScreenAngleDirection swaps which of these three labels is the ANGLE column header value.
    */
   private JLabel   iRotationCW;
   private JLabel   iRotationSN;
   /**
    * Shown on the angle header only when the direction is neither CW nor CCW.
    */
   private String   iAngleHeaderToolTipText;

   /**
    * Both formats are used by the renderers to display values and by NumberEditor to parse and
    * reformat edited text.
    */
   private SN_TUnitFormat    iRulingFormat;
   private SN_TMeasureFormat iAngleFormat;

   /**
    * Cell under the mouse when the popup last opened; stays -1 until the popup is first shown.
    */
   private int iPopupMenuCellColumn = -1;
   private int iPopupMenuCellRow = -1;

   /**
    * Cached so the press curve combo model is only told when the value actually changes.
    */
   private boolean      iPressSyncCurvesUsed   = false;
	
   public SeparationsOverviewTable(CS_OptionsModel pOptionsModel, SN_TModel pSNModel)
   {
      super(new DefaultTableModel());
      iOptionsModel = pOptionsModel;
      iTableModel = iOptionsModel.getSeparationsTableModel();
      iSNModel = pSNModel;
      
      // The ruling format is built from the "lpi" unit, the user's RULING_UNIT preference and that
      // unit's translated label; the angle format uses degrees on both sides.
      String lRulingUnit = (String)PL_TPreferenceModel.getInstance().GetPreference((UserInfo.Who()),"RULING_UNIT");
      iRulingFormat = new SN_TUnitFormat("lpi", lRulingUnit, Loc.translate("tgc.units." +lRulingUnit));
      iAngleFormat = new SN_TMeasureFormat(com.dorviza.core.measure.Unit.getDegreeUnit(), com.dorviza.core.measure.Unit.getDegreeUnit());
      
      // Must run after the formats and iSNModel are assigned, because the renderers built here
      // capture iSNModel and the formatters use the formats.
      initializeTable();
   }
   
   /** Screening can/cannot be set on each separation individually.  In this case, switch to a different cell editor */
   public void setScreeningSettingsEditable()
   {
      // PRESSCURVE already has its editor from initializeEditors; this adds editors for the three
      // screening columns only.
      TableColumnModel lColModel = getColumnModel();
      lColModel.getColumn(SeparationsTableHeader.DOTSHAPE.ordinal()).setCellEditor(new DotShapeEditor());
      // "LPI" and "Angle" are the keys read from the cell Hashtable (or their "_"-prefixed forms),
      // while SCREEN_RULING and SCREEN_ANGLE name the option handed to createException.
      lColModel.getColumn(SeparationsTableHeader.RULING.ordinal()).setCellEditor(new NumberEditor("LPI", "SCREEN_RULING", iRulingFormat));
      lColModel.getColumn(SeparationsTableHeader.ANGLE.ordinal()).setCellEditor(new NumberEditor("Angle", "SCREEN_ANGLE", iAngleFormat));
   }

   public void update(Vector<Hashtable<String, Object>> pSelectedSpots)
   {
      iTableModel.setInks(pSelectedSpots);
      // The angle header is refreshed with each ink update so it follows the options model's
      // current direction setting.
      setScreenAngleDirection();
   }

   /**
    * With screening support, the four ink identity columns are never editable and PRESSCURVE is
    * editable unless its cell holds the from-file key. Every other column is editable. Without
    * screening support, only PRESSCURVE is editable, whether or not it came from the file.
    */
   public boolean isCellEditable(int row, int col)
   {
      boolean cellEditable = false;
      if(iOptionsModel.supportsScreeningParameters())
      {
         if ( (col == SeparationsTableHeader.INKNAME.ordinal()) ||
               (col == SeparationsTableHeader.INKBOOK.ordinal())  ||
               (col == SeparationsTableHeader.INKINDEX.ordinal()) ||
               (col == SeparationsTableHeader.SPOTINKINDEX.ordinal()) )
            cellEditable = false;
         else if(col == SeparationsTableHeader.PRESSCURVE.ordinal())
         {
            // Relies on the PRESSCURVE cell value being a non-null Hashtable.
            cellEditable = !((Hashtable) getValueAt(row, col)).containsKey(CS_OptionsModel.sPressCurve_fromFile);
         }
         else
            cellEditable = true;
      }
      else
      {
         if(col == SeparationsTableHeader.PRESSCURVE.ordinal())
            cellEditable = true;
      }
      return cellEditable;
   }

   /** Configure the screen angle direction clockwise,counterclockwise or as set by smartnames */

   public void setScreenAngleDirection()
   {
      String lScreenAngleDirection = iOptionsModel.getScreenAngleDirection();
      TableColumn lAngleColumn = getColumnModel().getColumn(SeparationsTableHeader.ANGLE.ordinal());
      // Matching is case-insensitive; any other value, such as a smart-name setting, takes the
      // last branch and turns the header tooltip on.
      if (lScreenAngleDirection.equalsIgnoreCase("CW"))
      {
         lAngleColumn.setHeaderValue(iRotationCW);
         showAngleHeaderToolTipText(false);
      }
      else if(lScreenAngleDirection.equalsIgnoreCase("CCW"))
      {
         lAngleColumn.setHeaderValue(iRotationCCW);
         showAngleHeaderToolTipText(false);
      }
      else
      {
         lAngleColumn.setHeaderValue(iRotationSN);
         showAngleHeaderToolTipText(true);
      }
      // Makes the header redraw with the newly chosen label.
      getTableHeader().repaint();
   }
    
   public void showAngleHeaderToolTipText(boolean pShow)
   {
      if(pShow)
         setColumnHeaderToolTipText(SeparationsOverviewModel.SeparationsTableHeader.ANGLE.ordinal(), iAngleHeaderToolTipText);
      else
         setColumnHeaderToolTipText(SeparationsOverviewModel.SeparationsTableHeader.ANGLE.ordinal(), null);
   }

   public void setPressSyncCurvesUsed(boolean pPressSyncCurvesUsed)
   {
      if(iPressSyncCurvesUsed != pPressSyncCurvesUsed)
      {
         iPressSyncCurvesUsed = pPressSyncCurvesUsed;
         // The press curve combo model is the one PressCurveEditor uses, so the editor's list
         // follows this flag.
         iTableModel.getPressCurveComboModel().setPressSyncCurvesUsed(iPressSyncCurvesUsed);
      }
   }

   //***************************************************************************************************************
   //                                    INITIALISATION CODE
   //***************************************************************************************************************
   /** Initialize the table model, columns, renderers, editors and the popup menu. */
   private void initializeTable()
   {
      // The model must be installed before the column count is set, because the count comes from
      // the model's visible columns and initializeColumns loops over exactly that many.
      setModel(iTableModel);
      setColumnCount(iTableModel.getNrOfVisibleColumns());
      putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
      setFocusable(false);
      // Together with setFocusable(false), the table acts as a grid of cells to edit rather than
      // rows to select.
      setRowSelectionAllowed(false);
      // Columns must exist before renderers and editors are attached to them by index.
      initializeColumns();
      initializeRenderers();
      initializeEditors();
      initializeClearCustomValuePopup();
   }

   /** Build all columns */
   private void initializeColumns()
   {
      TableColumnModel lColModel = getColumnModel();
      for(int i = 0; i < getColumnCount(); i++)
      {
         setColumnName(i, iTableModel.getColumnHeader(i));
         setColumnHeaderAlignment(i, iTableModel.getColumnAlignment(i));
         // Minimum widths come from the model; setSortable(false) keeps rows in model order, so
         // row indexes match the ink list.
         lColModel.getColumn(i).setMinWidth(iTableModel.getColumnMinWidth(i));
         setSortable(i, false);
      }
      
      // The four text columns get a large preferred width compared with the other columns.
      lColModel.getColumn(SeparationsTableHeader.INKNAME.ordinal()).setPreferredWidth(4000);
      lColModel.getColumn(SeparationsTableHeader.INKBOOK.ordinal()).setPreferredWidth(4000);
      lColModel.getColumn(SeparationsTableHeader.DOTSHAPE.ordinal()).setPreferredWidth(4000);
      lColModel.getColumn(SeparationsTableHeader.PRESSCURVE.ordinal()).setPreferredWidth(4000);
	}

   /** Build all renderers */
   private void initializeRenderers()
   {
      TableColumnModel lColModel = getColumnModel();
      
      // Every renderer here casts the cell value to Hashtable, so the model must supply one for
      // each of these columns.
      lColModel.getColumn(SeparationsTableHeader.INKNAME.ordinal()).setCellRenderer(new InkNameRenderer());
      lColModel.getColumn(SeparationsTableHeader.INKBOOK.ordinal()).setCellRenderer(new InkBookRenderer());
      lColModel.getColumn(SeparationsTableHeader.INKINDEX.ordinal()).setCellRenderer(new InkIndexRenderer(IE_OptionsModel.sInkIndex, false));
      lColModel.getColumn(SeparationsTableHeader.SPOTINKINDEX.ordinal()).setCellRenderer(new InkIndexRenderer(IE_OptionsModel.sSpotInkIndex, false));
      lColModel.getColumn(SeparationsTableHeader.DOTSHAPE.ordinal()).setCellRenderer(new DotShapeRenderer());
      lColModel.getColumn(SeparationsTableHeader.RULING.ordinal()).setCellRenderer(new RulingRenderer());
      lColModel.getColumn(SeparationsTableHeader.ANGLE.ordinal()).setCellRenderer(new AngleRenderer());
      lColModel.getColumn(SeparationsTableHeader.PRESSCURVE.ordinal()).setCellRenderer(new PressCurveRenderer());
      
      //the angle icons in the table header are a bit more complicated
      iRotationCCW = new AngleIconLabel("Rotate_CCW"); 
      iRotationCW  = new AngleIconLabel("Rotate_CW");
      iRotationSN  = new AngleIconLabel("Rotate_SN");
           
      //tooltip on the angle header
      iAngleHeaderToolTipText = "<html>"+Loc.translate("ie.separations.tooltip.angleHeader")+"<br>(" + Loc.translate("ie.separations.label.AdvancedSettings") +")</html>";

      // The column's previous header renderer, which may be null, is passed to
      // AngleHeaderRenderer. CCW is the initial header until setScreenAngleDirection runs.
      TableColumn lAngleCol = lColModel.getColumn(SeparationsTableHeader.ANGLE.ordinal());
      TableCellRenderer headerRenderer = lAngleCol.getHeaderRenderer();
      lAngleCol.setHeaderRenderer(new AngleHeaderRenderer(headerRenderer));
      lAngleCol.setHeaderValue(iRotationCCW);
   }	
   
   /** Build all editors */
   private void initializeEditors()
   {
      TableColumnModel lColModel = getColumnModel();
      // Only the press curve editor is installed at start; the screening editors come from
      // setScreeningSettingsEditable.
      lColModel.getColumn(SeparationsTableHeader.PRESSCURVE.ordinal()).setCellEditor(new PressCurveEditor());
   }
      
   /**
    * Reuses any popup the table already has, or creates one, and adds a "clear custom value" item
    * whose state is set each time the popup opens.
    */
   private void initializeClearCustomValuePopup()
   {
      JPopupMenu lPopupMenu = getComponentPopupMenu();

      if(lPopupMenu == null)
      {
         lPopupMenu = new JPopupMenu();
         setComponentPopupMenu(lPopupMenu);
      }
      
      final JMenuItem lMenuItem = new JMenuItem(Loc.translate("ie.documentInks.table.clearCustomValue"));
      lMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Clears the cell recorded by popupMenuWillBecomeVisible, so the menu must have opened
            // over a cell first.
            iTableModel.clearTableCellValue(iPopupMenuCellRow, iPopupMenuCellColumn);
         }
      });
      
      lPopupMenu.add(lMenuItem);
      
      lPopupMenu.addPopupMenuListener(new PopupMenuListener(){

         public void popupMenuWillBecomeVisible(PopupMenuEvent e)
         {
            // The cell is found from the mouse position over the invoking table at the moment the
            // popup opens.
            JTable aTable = (JTable)((JPopupMenu)e.getSource()).getInvoker();
            iPopupMenuCellRow = aTable.rowAtPoint(aTable.getMousePosition());
            iPopupMenuCellColumn = aTable.columnAtPoint(aTable.getMousePosition());
            
            // The item is enabled only when the model reports a custom value in that cell.
            lMenuItem.setEnabled(iTableModel.isCustomValue(iPopupMenuCellRow, iPopupMenuCellColumn));
         }

         public void popupMenuWillBecomeInvisible(PopupMenuEvent e){/* not used */}
         public void popupMenuCanceled(PopupMenuEvent e)          {/* not used */}});

      addMouseListener(new MouseAdapter(){
         public void mouseClicked(MouseEvent e)
         {
            if(e.getModifiers() == MouseEvent.BUTTON3_MASK)
            {
            }
         }});
   }

   //**********************************************************************************************
   //***                                     MY COMPONENTS
   //**********************************************************************************************


   /** Label in the Angle header: rotation icon + text.*/
   private class AngleIconLabel extends JLabel
   {
      /**
       * Header label with the translated "angle" text placed before the rotation icon (LEADING
       * text position).
       */
      public AngleIconLabel(String pIconName)
      {
         super(Loc.translate("ie.separations.label.angle"));
         setHorizontalTextPosition(SwingConstants.LEADING);
         setIcon(new BG_TImageIcon(pIconName));
      }
   } 
   
   /**
    * No overruled key means the shape comes from the file: the cell is drawn disabled with the
    * file tooltip. Otherwise a custom shape is italic, and other shapes get the printing-condition
    * or default tooltip.
    */
   private class DotShapeRenderer extends SN_TTextTableCellRenderer
   {
      public DotShapeRenderer()
      {
         super(iSNModel, new DotShapeFormatter());
      }

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
         Component lComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         Hashtable<?,?> lDotshape = (Hashtable<?,?>)value;
         if(!lDotshape.containsKey(CS_OptionsModel.sDotshape_overruled))
         {
            lComponent.setEnabled(false);
            if(lComponent instanceof JComponent)
               ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.file"));
         }
         else
         {
            // The custom flag is a Boolean entry; when it is absent it counts as false.
            Object lCustomDot = lDotshape.get(CS_ExceptionsPanel.IS_DOT_CUSTOM);
            if(lCustomDot != null && ((Boolean)lCustomDot).booleanValue())
            {
               lComponent.setFont(lComponent.getFont().deriveFont(Font.ITALIC));
               
               if(lComponent instanceof JComponent)
                  ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.custom"));
            }
            else if(lComponent instanceof JComponent)
            {
               if(lDotshape.containsKey(CS_OptionsModel.sDotshape_printingCondition))
                  ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.printingcondition"));
               else
                  ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.default"));
            }
         }
         return lComponent;
      }
   }
   
   /**
    * Returns the display name of the overruled shape if there is one, else of the plain shape,
    * else "-". Both names are mapped through HS_SeparationsPanel.getGUINameOfDot.
    */
   private class DotShapeFormatter implements BG_IFormatter<Hashtable<?,?>>
   {
      @Override
      public String getString(Hashtable<?, ?> value)
      {
         // Check if dot is overruled either through a custom or a manual dot
         String lDotShape = (String)value.get(CS_OptionsModel.sDotshape_overruled);
         if(lDotShape != null)
         {
            return HS_SeparationsPanel.getGUINameOfDot(lDotShape);    
         }

         lDotShape = (String)value.get(CS_OptionsModel.sDotshape);
         if(lDotShape == null)
            return "-";
         return HS_SeparationsPanel.getGUINameOfDot(lDotShape);
      }
   }
   
   /**
    * The from-file key takes priority and disables the cell. Otherwise, only an overruled curve
    * gets italics (if custom) or a source tooltip; a curve with neither key keeps the tooltip set
    * by the base renderer.
    */
   private class PressCurveRenderer extends SN_TTextTableCellRenderer
   {
      public PressCurveRenderer()
      {
         super(iSNModel, new PressCurveFormatter());
         setHorizontalAlignment(SwingConstants.LEADING);
      }

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
         Component lComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         Hashtable<?,?> lPressCurve = (Hashtable<?,?>)value;
         if(lPressCurve.containsKey(CS_OptionsModel.sPressCurve_fromFile))
         {
            lComponent.setEnabled(false);
            if(lComponent instanceof JComponent)
               ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.file"));
         }
         else if(lPressCurve.containsKey(CS_OptionsModel.sPressCurve_overruled))
         {
            Object lCustomCurve = lPressCurve.get(CS_ExceptionsPanel.IS_CURVE_CUSTOM);
            if(lCustomCurve != null && ((Boolean)lCustomCurve).booleanValue())
            {
               lComponent.setFont(lComponent.getFont().deriveFont(Font.ITALIC));
               
               if(lComponent instanceof JComponent)
                  ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.custom"));
            }
            else if(lComponent instanceof JComponent)
            {
               if(lPressCurve.containsKey(CS_OptionsModel.sPressCurve_printingCondition))
                  ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.printingcondition"));
               else
                  ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.default"));
            }
         }
         return lComponent;
      }
   }
   
   /**
    * Picks the curve name from overruled, then printing condition, then "PressCurve", then the
    * translated "none". If a from-file template is present, every "<>" in it is replaced by that
    * name; for example, "File <>" with printing-condition curve "A" gives "File A".
    */
   private class PressCurveFormatter implements BG_IFormatter<Hashtable<?,?>>
   {
      @Override
      public String getString(Hashtable<?, ?> value)
      {
         String lPressCurve = (String)value.get(CS_OptionsModel.sPressCurve_overruled);
         if(lPressCurve == null)//not overruled
            lPressCurve = (String)value.get(CS_OptionsModel.sPressCurve_printingCondition);
         if(lPressCurve == null)//not part of the printing condition
            lPressCurve = (String)value.get("PressCurve");
         if(lPressCurve == null)
            lPressCurve = Loc.translate("ie.separations.option.none");
         
         String lPressCurveFromFile = (String)value.get(CS_OptionsModel.sPressCurve_fromFile);
         if(lPressCurveFromFile != null)
            return lPressCurveFromFile.replaceAll("<>", lPressCurve);
         return lPressCurve;
      }
   }
   
   /**
    * Not overruled and a file ruling of 0.1 or more: the cell is disabled with the file tooltip. A
    * null or smaller ruling falls back to the printing-condition or default tooltip. An overruled
    * ruling is italic when custom.
    */
   private class RulingRenderer extends SN_TTextTableCellRenderer
   {
      public RulingRenderer()
      {
         super(iSNModel, new RulingFormatter());
         setHorizontalAlignment(SwingConstants.TRAILING);
      }

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
         Component lComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         Hashtable<?,?> lRuling = (Hashtable<?,?>)value;
         if(!lRuling.containsKey(CS_OptionsModel.sLPI_overruled))
         {
            if(lComponent instanceof JComponent)
            {
               Double lCurrentRuling = (Double)lRuling.get(CS_OptionsModel.sLPI);
               if(lCurrentRuling != null && !(lCurrentRuling < 0.1))
               {
                  lComponent.setEnabled(false);
                  ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.file"));
               }
               else
               {
                  if(lRuling.containsKey(CS_OptionsModel.sLPI_printingCondition))
                     ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.printingcondition"));
                  else
                     ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.default"));
               }
            }
         }
         else
         {
            Object lCustomRuling = lRuling.get(CS_ExceptionsPanel.IS_LPI_CUSTOM);
            if(lCustomRuling != null && ((Boolean)lCustomRuling).booleanValue())
            {
               lComponent.setFont(lComponent.getFont().deriveFont(Font.ITALIC));
               
               if(lComponent instanceof JComponent)
                  ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.custom"));
            }
            else if(lComponent instanceof JComponent)
            {
               if(lRuling.containsKey(CS_OptionsModel.sLPI_printingCondition))
                  ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.printingcondition"));
               else
                  ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.default"));
            }
         }
         return lComponent;
      }
   }
   
   /**
    * An overruled ruling wins unless it is null or empty. Next comes a file ruling of at least 0.1
    * (as Double.toString, for example "150.0"), then the printing condition, then the default,
    * otherwise "-".
    */
   private class RulingFormatter implements BG_IFormatter<Hashtable<?,?>>
   {
      @Override
      public String getString(Hashtable<?, ?> value)
      {
         // Check if ruling is overruled either through a custom or manual ruling
         String lRuling = (String)value.get(CS_OptionsModel.sLPI_overruled);
         
         // The overruled value might be empty, so check for null and empty string
         if(lRuling == null || lRuling.isEmpty())
         {
            Double lCurrentRuling = (Double)value.get(CS_OptionsModel.sLPI);
            if(lCurrentRuling != null && !(lCurrentRuling < 0.1))
               lRuling = lCurrentRuling.toString();
            else
            {
               lRuling = (String)value.get(CS_OptionsModel.sLPI_printingCondition);
               if(lRuling == null)
                  lRuling = (String)value.get(CS_OptionsModel.sLPI_default);
               if(lRuling == null)
                  return "-";
            }
         }

         // A non-empty value for sYMRuling is appended after the formatted ruling with a percent
         // sign; for example, ruling "150" and YM "5" give the formatted 150 followed by "5%".
         String lYMValue = (String)value.get(CS_OptionsModel.sYMRuling);
         if (StringUtils.isEmpty(lYMValue))
            return iRulingFormat.format(lRuling);
         else
            return iRulingFormat.format(lRuling) + lYMValue + "%";
      }
   }

   /**
    * Same states as the ruling renderer, but the from-file test reads the ruling (sLPI), not the
    * angle. An angle is shown as from file whenever the ruling is at least 0.1.
    */
   private class AngleRenderer extends SN_TTextTableCellRenderer
   {
      public AngleRenderer()
      {
         super(iSNModel, new AngleFormatter());
         setHorizontalAlignment(SwingConstants.TRAILING);
      }

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
         Component lComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         Hashtable<?,?> lAngle = (Hashtable<?,?>)value;
         if(!lAngle.containsKey(CS_OptionsModel.sAngle_overruled))
         {
            if(lComponent instanceof JComponent)
            {
               Double lCurrentRuling = (Double)lAngle.get(CS_OptionsModel.sLPI);
               if(lCurrentRuling != null && !(lCurrentRuling < 0.1))
               {
                  lComponent.setEnabled(false);
                  ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.file"));
               }
               else
               {
                  if(lAngle.containsKey(CS_OptionsModel.sAngle_printingCondition))
                     ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.printingcondition"));
                  else
                     ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.default"));
               }
            }
         }
         else
         {
            Object lCustomAngle = lAngle.get(CS_ExceptionsPanel.IS_ANGLE_CUSTOM);
            if(lCustomAngle != null && ((Boolean)lCustomAngle).booleanValue())
            {
               lComponent.setFont(lComponent.getFont().deriveFont(Font.ITALIC));
               
               if(lComponent instanceof JComponent)
                  ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.custom"));
            }
            else if(lComponent instanceof JComponent)
            {
               if(lAngle.containsKey(CS_OptionsModel.sAngle_printingCondition))
                  ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.printingcondition"));
               else
                  ((JComponent)lComponent).setToolTipText(Loc.translate("ie.separations.tooltip.default"));
            }
         }
         return lComponent;
      }
   }
   
   /**
    * Returns an overruled angle containing smart-name templates as formatted text, with no modulo
    * note. Numeric overrules, file angles (only when the ruling is at least 0.1),
    * printing-condition angles and default angles are parsed with Double.valueOf, so they must be
    * numeric text.
    */
   private class AngleFormatter implements BG_IFormatter<Hashtable<?,?>>
   {
      @Override
      public String getString(Hashtable<?, ?> value)
      {
         String lAngle;
         Double lAngleValue=0.0;

         String lOverruleValue = (String)value.get(CS_OptionsModel.sAngle_overruled);
         if(lOverruleValue != null)
         {
            // In case of color extension angle could be smartname although angle should be numeric.
            if (SmartName.ContainsTemplates(lOverruleValue))
               return iAngleFormat.format(lOverruleValue);  
            else
            {
               lAngle = lOverruleValue; 
               lAngleValue = Double.valueOf(lAngle);
            }
         }
         else
         {
            Double lScreenAngle = (Double)value.get(CS_OptionsModel.sAngle);
            Double lCurrentRuling = (Double)value.get(CS_OptionsModel.sLPI);
            if(lScreenAngle != null && lCurrentRuling != null && !(lCurrentRuling < 0.1))
               lAngle = String.valueOf(lScreenAngle);
            else
            {
               lAngle = (String)value.get(CS_OptionsModel.sAngle_printingCondition);
               if(lAngle == null)
                  lAngle = (String)value.get(CS_OptionsModel.sAngle_default);
               if(lAngle == null)
                  return "-";
            }
            lAngleValue = Double.valueOf(lAngle);
         }
         // If the row has an integer "Modulo" and the angle is at or above it, the reduced angle
         // is appended; for example, 105 with modulo 90 gives 105 followed by "(=15.0)" as
         // formatted. A missing Modulo fails on unboxing inside the try, so no suffix is added.
         String lAngleAsString = iAngleFormat.format(lAngle); 
         try
         {
            Integer lWheelModulo = (Integer) value.get("Modulo");
            if(lAngleValue >= lWheelModulo)
            {
               Double lRemainder = lAngleValue % lWheelModulo;
               lAngleAsString += " (=" + iAngleFormat.format(lRemainder.toString()) + ")";
            }
         }
         catch(Exception e) { /* not used */ }
         return lAngleAsString;
      }
   }
   
   //******************************************************************************************************
   //***                                  EDITOR COMPONENTS
   //******************************************************************************************************

   /** Editor that starts on a single click and stops editing when focus is lost */
   public static class SeparationsTableEditor extends DefaultCellEditor
   {
      /**
       * Set just before a combo editor stops because focus was lost, so
       * ComboBoxEditor.stopCellEditing can skip creating an exception; that method resets it.
       */
      boolean isFocusLostEvent = false; 

      public SeparationsTableEditor()
      {
         super(new JTextField());
         setClickCountToStart(1);
         addFocuslistener();
      }

      /**
       * Replaces DefaultCellEditor's combo delegate, removing the old listener first so only the
       * new delegate listens to the combo.
       */
      public SeparationsTableEditor(final JComboBox pComboBox)
      {
         super(pComboBox);
         setClickCountToStart(1);
         addSpecialFocuslistener();
         pComboBox.removeActionListener(delegate);
         delegate = new EditorDelegate()
         {
            public void setValue(Object value)
            {
               pComboBox.setSelectedItem(value);
            }

            public Object getCellEditorValue()
            {
               return pComboBox.getSelectedItem();
            }

            // Mouse drags do not select the cell; every other event does.
            public boolean shouldSelectCell(EventObject anEvent)
            {
               if(anEvent instanceof MouseEvent)
               {
                  MouseEvent e = (MouseEvent)anEvent;
                  return e.getID() != MouseEvent.MOUSE_DRAGGED;
               }
               return true;
            }
            
            public boolean stopCellEditing()
            {
                  return super.stopCellEditing();
            }
            
            // The base delegate's actionPerformed stops editing, so returning early keeps the
            // editor open while arrow keys move through the list; ENTER and mouse choices still
            // commit.
            public void actionPerformed(ActionEvent e)
            {
               //Ignore actions triggered by a key other than ENTER.
               if(EventQueue.getCurrentEvent() instanceof KeyEvent)
               {
                  KeyEvent k = (KeyEvent)EventQueue.getCurrentEvent();
                  if(k.getKeyCode() != KeyEvent.VK_ENTER)
                     return;
               }
                  
               super.actionPerformed(e);
            }
         };
         pComboBox.addActionListener(delegate);
      }

      private void addFocuslistener()
      {
         getComponent().addFocusListener(new FocusListener()
            {
              public void focusLost(FocusEvent event)
              {
                  stopCellEditing();
              }
            public void focusGained(FocusEvent arg0)
            {
               //don't do anything
            }
         }
         );
      }
      
      private void addSpecialFocuslistener()
      {
         getComponent().addFocusListener(new FocusListener()
         {
           public void focusLost(FocusEvent event)
           {
              isFocusLostEvent = true;
              // The flag must be set before stopCellEditing so the subclass override sees it.
              stopCellEditing();
           }
         public void focusGained(FocusEvent arg0)
         {
            //don't do anything
         }
      }
      );
      }

   }

	/**
	 * Text-field editor for ruling and angle. It records the cell's original value when editing
	 * starts and, on stop, creates an exception only if the entered value differs.
	 */
	public class NumberEditor extends SeparationsTableEditor
	{
		/**
		 * Numeric value captured when editing starts; getCellEditorValue returns it, so the table
		 * gets the old number and the edit reaches the model only through createException.
		 */
		Double	iValue;
		String 	iOption;
		String 	iExceptionOption;
		String   iOriginalValue;
		String 	iInkName;
      Format   iFormatter;

		protected NumberEditor(String pOption, String pExceptionOption, Format pFormatter)
		{
			super();
	      iExceptionOption = pExceptionOption;
	      iOption = pOption;
        iFormatter = pFormatter;
		}

		public boolean stopCellEditing()
		{
         try
         {
            // super.getCellEditorValue returns the text field contents, because this class's own
            // override returns iValue instead.
            String lValueAsString = (String)super.getCellEditorValue();
            if(StringUtils.isEmpty(lValueAsString))
            {
               lValueAsString = "";
            }
            else
            {
               // Non-empty text is parsed back through the column format to a String; empty text
               // stays "".
               lValueAsString = (String)iFormatter.parseObject(lValueAsString);
            }
            
            //for lpi and angle: in case of numeric value, check if value really changed.
            boolean lChanged = false;
            if(lValueAsString != null) 
            {
               Double lValue = 0.0;
               Double lOriginalValue = 0.0;
               try
               {
                  lValue = Double.parseDouble(lValueAsString);
                  lOriginalValue = Double.parseDouble(iOriginalValue);
                  // Numeric values count as changed only when they differ by more than 0.1; for
                  // example, 45.0 to 45.05 creates nothing, while 45.0 to 45.2 creates an
                  // exception.
                  lChanged = (Math.abs(lValue.floatValue() - lOriginalValue.floatValue())) > 0.1;
               }
               catch(Exception e)
               {
                  // not a numeric value, so compare as text
                  lChanged = !lValueAsString.equalsIgnoreCase(iOriginalValue);
               }
               
               if(lChanged)
                  iTableModel.createException(iInkName, iExceptionOption, lValueAsString);
            }
         }
         catch(Exception e) { /* not used */ }
         return super.stopCellEditing(); 
		}

      public Component getTableCellEditorComponent( JTable pTable, Object pValue, boolean pIsSelected, int pRow, int pColumn)
      {
         iValue = null;
         iOriginalValue = null;
         Hashtable<?,?> lValues = (Hashtable<?,?>) pValue;

         // The ink name for createException comes from the row's "ColorUI" entry.
         iInkName = (String)lValues.get("ColorUI");
         
         //Get the value from the dataset
         Object lValueFromData = null;
         // A "_"-prefixed entry, for example "_LPI", takes precedence over the plain option key.
         if(lValues.containsKey("_" + iOption))
            lValueFromData = lValues.get("_" + iOption);
         else
            lValueFromData = lValues.get(iOption);
         if(lValueFromData instanceof Double)
         {
            iValue = (Double) lValueFromData;
            iOriginalValue = String.valueOf(iValue);
         }
         else if(lValueFromData instanceof String)
         {
            iOriginalValue = (String)lValueFromData;
            try
            {
               // Non-numeric text such as a smart name leaves iValue null while iOriginalValue
               // keeps the text.
               iValue = Double.valueOf(iOriginalValue);
            }
            catch(Exception e) { /* not used */ }
         }
         
         // The base editor fills the field from iValue; the next step replaces that with the
         // formatted original text when there is one.
         JTextField lTextField = (JTextField) super.getTableCellEditorComponent( pTable, iValue, pIsSelected, pRow, pColumn );
         //only overrule the text if there is something in the table, otherwise don't show anything
         if(iOriginalValue != null)
            lTextField.setText(iFormatter.format(iOriginalValue));
         
         return lTextField; 
      }
      
      //returns the numeric value instead of the edited text
      public Object getCellEditorValue() 
      {
         return iValue;
      }
	}


	/** Editor for components that are selected from a list. 
	 */
	private class ComboBoxEditor extends SeparationsTableEditor
	{
		String iOriginalCellValue = null;
		String iOption;

	   public ComboBoxEditor(final BG_TComboBox pComboBox, String pOption)
		{
			super(pComboBox);
         iOption = pOption;
		}

		public Component getTableCellEditorComponent(JTable pTable, Object pValue, boolean pIsSelected, int pRow, int pColumn)
		{
			BG_TComboBox lComboBox = (BG_TComboBox)getComponent();
         Hashtable<?,?> lValues = (Hashtable<?,?>) pValue;
         
         //Take the "_"-prefixed value if present, otherwise the plain option value.
         if(lValues.containsKey("_" + iOption))
         {
            iOriginalCellValue = (String)lValues.get("_" + iOption);
         }
         else
         {
            iOriginalCellValue = (String)lValues.get(iOption);
         }
         // The selection is cleared first, and then the whole cell Hashtable is given to the
         // TableComboModel, which works out the matching entry.
         lComboBox.setSelectedIndex(-1);
         ((TableComboModel)lComboBox.getModel()).setSelectedItem(pValue);
			return super.getTableCellEditorComponent(pTable, pValue, pIsSelected, pRow, pColumn);
		}

		public boolean stopCellEditing()
		{
		   // Editing that ends because focus was lost never creates an exception.
		   if(!isFocusLostEvent)
		   {
		      TableComboModel lModel = (TableComboModel)((BG_TComboBox)getComponent()).getModel();
		      String lNewValue = (String)super.getCellEditorValue();
		      if(lNewValue != null)
		      {
		         boolean lCreateException = true;
		         // The comparison ignores case; with no original value, any non-null choice
		         // creates an exception.
		         if(iOriginalCellValue != null)
		            lCreateException = !lNewValue.equalsIgnoreCase(iOriginalCellValue);
               
		         // only when value has been changed, a manual exception is created.
               if(lCreateException)
                  lModel.createManualException();
		      }
		   }
		   isFocusLostEvent = false;
			return super.stopCellEditing();
		}
	}
	
	/**
	 * Uses the press curve combo model from the table model, the same getter that
	 * setPressSyncCurvesUsed updates.
	 */
	private class PressCurveEditor extends ComboBoxEditor
	{
	   public PressCurveEditor()
	   {
	      super(new BG_TComboBox(), "PressCurve");
	      ((BG_TComboBox)getComponent()).setModel(iTableModel.getPressCurveComboModel());
	   }
	}
	
   /**
    * Dot shape combo whose model also supplies its list renderer, an action listener, and wrappers
    * for the up and down arrow actions.
    */
   private class DotShapeEditor extends ComboBoxEditor
   {
      public DotShapeEditor()
      {
         super(new BG_TComboBox(), "Dotshape");
         BG_TComboBox lComboBox = (BG_TComboBox)getComponent();
         DotShapeComboModel lModel = iTableModel.getDotShapeComboModel();
         lComboBox.setModel(lModel);
         lComboBox.setRenderer(lModel.getRenderer(lComboBox.getRenderer()));
         lComboBox.addActionListener(lModel.getActionListener(lComboBox));
         
         BG_TComboBox lTempCombo = lComboBox;
         
         InputMap lInputMap = lTempCombo.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
         ActionMap lActionMap = lTempCombo.getActionMap();
         
         // The input map gives the action key bound to the plain DOWN (then UP) keystroke; the
         // existing action under that key is wrapped by the model and stored back under the same
         // key.
         String lActionPerformedKeyStroke = (String)lInputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,0));
         Action lDownAction = lActionMap.get(lActionPerformedKeyStroke);
         lActionMap.put(lActionPerformedKeyStroke,lModel.getDownAction(lTempCombo,lDownAction));
         lActionPerformedKeyStroke = (String)lInputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_UP,0));
         Action lUpAction = lActionMap.get(lActionPerformedKeyStroke);
         lActionMap.put(lActionPerformedKeyStroke,lModel.getUpAction(lTempCombo,lUpAction));        
      }
   }
}
