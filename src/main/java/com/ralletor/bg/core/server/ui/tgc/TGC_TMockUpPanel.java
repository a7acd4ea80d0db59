/*
 * Builds a settings panel with one row per mock-up element, pairing an enable check box with a
 * colour combo box, and keeps both in step with an options model where each element's value is a
 * five-entry Boolean vector. Element 0 of that vector is the enabled flag, driven by the check
 * box. Elements 1 to 4 are colour flags, shown as a four-digit comma-separated key such as
 * "1,1,0,0" that selects one entry of the shared colour table. update() pushes model values into
 * the widgets, while the check box listener and each ColorSelector's item listener write user
 * changes back. Each row is also wrapped in a Publishable so it can be exposed as a public
 * parameter, whose editor works on its own selector over a separate options model seeded with a
 * copy of the current value.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public final class TGC_TMockUpPanel extends JPanel implements BG_IFreeable
{
   /**
    * Colour keys in display order; a combo box built from this vector lists its entries in this
    * order. Each key is four comma-separated 0/1 digits, matching elements 1 to 4 of an option
    * vector.
    */
   private static final Vector<String> sColorChoices = new Vector<String>(8);
   /**
    * Maps each colour key to {translated label, ColorPatch icon}; ColorCellRenderer reads both
    * entries by index.
    */
   private static final Hashtable<String,Object[]> sColorData = new Hashtable<String,Object[]>(8);
   /**
    * Resource keys for the row captions; index i here names the row whose option is sOptions[i],
    * so both arrays must keep the same length and order.
    */
   private static final String sCaptions[] = {
      "tgc.sheets.caption.plate",
      "tgc.sheets.caption.paper",
      "tgc.sheets.caption.gripper",
      "tgc.sheets.caption.zone",
      "tgc.sheets.caption.trim",
      "tgc.sheets.caption.DogEar",
      "tgc.sheets.caption.TextArea",
      "tgc.sheets.caption.CenterFolios",
      "tgc.sheets.caption.CornerFolios",
      "tgc.sheets.caption.SheetName",
      "tgc.sheets.caption.PageModificationDate",
      "tgc.sheets.caption.PageFileName",
      "tgc.sheets.caption.PageNumber",
      };
   /**
    * Option names, one per row; the constructor sizes every per-row array from this length, giving
    * thirteen rows.
    */
   private static final String sOptions[] = {
      "MockUpPlate",
      "MockUpPaper",
      "MockUpGripper",
      "MockUpZone",
      "MockUpTrim",
      "MockUpDogEar",
      "MockUpTextArea",
      "MockUpBigFolioPerPage",
      "MockUpSmallFolioPerPage",
      "MockUpSheetNamePerPage",
      "MockUpDateTimePerPage",
      "MockUpPageNamePerPage",
      "MockUpPageNumberPerPage",
      };

   /**
    * Key of the "no mock-up" choice. It is not in sColorChoices, so a selector can show it only
    * when its own list adds it, as getPublishableEditor does.
    */
   private static final String sNoMockup = "-1,-1,-1,-1";
   /**
    * Five FALSE flags, the value for an element with no mock-up; the shown callers store copies of
    * it rather than this shared vector.
    */
   private static final Vector<Boolean> sNoMockupValue;
   private static final String sNoMockupName;

   static
   {
      sNoMockupName = Loc.translate("tgc.publicparameter.NoMockup");
      
      // setSize pads with nulls, which fill then replaces with FALSE, giving exactly five entries
      // to compare against in ColorSelector.update.
      sNoMockupValue = new Vector<Boolean>(5);
      sNoMockupValue.setSize(5);
      Collections.fill(sNoMockupValue,Boolean.FALSE);
      
      Object[] lData;  
      String lColor;
      // Each block creates a fresh array because sColorData keeps a reference to it; reusing one
      // array would make every key share the last label and icon.
      lData = new Object[2];
      lData[0] = Loc.translate("tgc.col.cyan");
      lData[1] = new ColorPatch(Color.cyan,7,7);
      lColor = "0,0,1,0";
      sColorChoices.addElement(lColor);
      sColorData.put(lColor,lData);

      lData = new Object[2];
      lData[0] = Loc.translate("tgc.col.magenta");
      lData[1] = new ColorPatch(Color.magenta,7,7);
      lColor = "0,1,0,0";
      sColorChoices.addElement(lColor);
      sColorData.put(lColor,lData);

      lData = new Object[2];
      lData[0] = Loc.translate("tgc.col.yellow");
      lData[1] = new ColorPatch(Color.yellow,7,7);
      lColor = "1,0,0,0";
      sColorChoices.addElement(lColor);
      sColorData.put(lColor,lData);

      lData = new Object[2];
      lData[0] = Loc.translate("tgc.col.black");
      lData[1] = new ColorPatch(Color.black,7,7);
      lColor = "0,0,0,1";
      sColorChoices.addElement(lColor);
      sColorData.put(lColor,lData);

      lData = new Object[2];
      lData[0] = Loc.translate("tgc.col.red");
      lData[1] = new ColorPatch(Color.red,7,7);
      lColor = "1,1,0,0";
      sColorChoices.addElement(lColor);
      sColorData.put(lColor,lData);

      lData = new Object[2];
      lData[0] = Loc.translate("tgc.col.green");
      lData[1] = new ColorPatch(Color.green,7,7);
      lColor = "1,0,1,0";
      sColorChoices.addElement(lColor);
      sColorData.put(lColor,lData);

      lData = new Object[2];
      lData[0] = Loc.translate("tgc.col.blue");
      lData[1] = new ColorPatch(Color.blue,7,7);
      lColor = "0,1,1,0";
      sColorChoices.addElement(lColor);
      sColorData.put(lColor,lData);

      lData = new Object[2];
      lData[0] = Loc.translate("tgc.col.white");
      lData[1] = new ColorPatch(Color.white,7,7);
      lColor = "0,0,0,0";
      sColorChoices.addElement(lColor);
      sColorData.put(lColor,lData);

      lData = new Object[2];
      // This entry reuses Color.black for its patch, so it differs from the plain black entry only
      // by its label and key.
      lData[0] = Loc.translate("tgc.col.regblack");
      lData[1] = new ColorPatch(Color.black,7,7);
      lColor = "1,1,1,1";
      sColorChoices.addElement(lColor);
      sColorData.put(lColor,lData);
   }

   private TGF_IOptions iModel;
   private JCheckBox iButtons[];
   private ColorSelector iColors[];
   private Publishable iPublishables[];

   /**
    * Builds a two-column grid, one row per option. Check boxes sit in column 0 with no extra
    * width, and colour selectors sit in column 1 and take all spare width.
    */
   public TGC_TMockUpPanel( final TGF_IOptions pModel )
   {
      setOpaque(false);
      
      iModel = pModel;

      iButtons = new JCheckBox[sOptions.length];
      iColors = new ColorSelector[sOptions.length];
      iPublishables = new Publishable[sOptions.length];

      final JPanel lCenter = new JPanel();
      lCenter.setOpaque(false);
      final GridBagLayout lLayout = new GridBagLayout();
      final GridBagConstraints lConstraints = new GridBagConstraints();
      lCenter.setLayout(lLayout);
      lConstraints.anchor = GridBagConstraints.WEST;
      
      // Row i always uses sCaptions[i] and sOptions[i]; the listener captures i so a click edits
      // the matching option.
      for (int i = 0; i < iButtons.length; i++)
      {
         iButtons[i] = new JCheckBox(Loc.translate(sCaptions[i]));
         iButtons[i].setOpaque(false);
         iButtons[i].addActionListener(new ButtonActionListener(i));

         lConstraints.gridx = 0;
         lConstraints.gridy = i;
         lConstraints.weightx = 0.0;
         lLayout.setConstraints(iButtons[i],lConstraints);
         lCenter.add(iButtons[i]);

         // All selectors share the static colour vector and table, so they offer the same choices.
         iColors[i] = new ColorSelector(sColorChoices,sColorData,sOptions[i],iModel);
         lConstraints.gridx = 1;
         lConstraints.gridy = i;
         lConstraints.weightx = 1.0;
         lLayout.setConstraints(iColors[i],lConstraints);
         lCenter.add(iColors[i]);

         // The caption doubles as the public parameter's display name.
         iPublishables[i] = new Publishable(iColors[i],iButtons[i]);
         iPublishables[i].setDisplayName(Loc.translate(sCaptions[i]));
      }
      
      setLayout(new BorderLayout());
      // Placing the grid at North keeps rows at their preferred height at the top instead of
      // stretching them over the panel.
      add("North",lCenter);
   }

   /**
    * Deactivates each row's publishable and drops the array; a second call finds it null and does
    * nothing.
    */
   public void BGFree()
   {
      if( iPublishables != null )
      {
         for( Publishable pub: iPublishables)
            pub.deactivate(false);
         iPublishables = null;
      }
   }

   /**
    * Reports the first row's setting as the panel's, which matches the others when all were set
    * together through setAllowPublicParameterSupport.
    */
   public boolean getAllowPublicParameterSupport()
   {
      return iPublishables[0].getAllowPublicParameterSupport();
   }

   public void setAllowPublicParameterSupport( final boolean pAllow )
   {
      for( Publishable pub: iPublishables)
         pub.setAllowPublicParameterSupport(pAllow);
   }

   /**
    * Expects each option to already hold a vector. Element 0 sets the check box, then the selector
    * derives its colour choice from elements 1 to 4.
    */
   public void update()
   {
      for (int i = 0; i < iButtons.length; i++)
      {
         final Vector lValue = (Vector)iModel.getOption(sOptions[i]);
         iButtons[i].setSelected(((Boolean)lValue.elementAt(0)).booleanValue());
         iColors[i].update();
      }
   }

   public void launch()
   {
   }
   
   public static String CaptionForTab()
   {
      return Loc.translate("tgc.caption.MockUp");
   }

   /**
    * Writes the check box state into element 0 of the stored vector in place, leaving the colour
    * flags untouched and without calling setOption.
    */
   private class ButtonActionListener implements ActionListener
   {
      private int iIndex;

      public ButtonActionListener( final int pIndex )
      {
         iIndex = pIndex;
      }

      public void actionPerformed( final ActionEvent pEvent )
      {
         // Element 0 of the option value holds the enabled flag
         ((Vector)iModel.getOption(sOptions[iIndex])).setElementAt(iButtons[iIndex].isSelected() ? Boolean.TRUE : Boolean.FALSE,0);
      }
   }
   
   /**
    * Combo box over colour keys for one option. It reads the option vector into a selection and
    * writes a chosen key back as flags 1 to 4 of that vector.
    */
   private static class ColorSelector extends JComboBox implements ItemListener
   {
      private String iOptionName;
      private TGF_IOptions iModel;
      private Vector<String> iColors;
      private Hashtable<String,Object[]> iData;
      
      private ColorSelector( final Vector<String> pColors, final Hashtable<String,Object[]> pData, final String pOptionName, final TGF_IOptions pModel )
      {
         super(pColors);
         
         iColors = pColors;
         iModel = pModel;
         iData = pData;
         iOptionName = pOptionName;

         // The renderer turns each key into its label and icon, so the raw key string is not what
         // the list shows.
         setRenderer(new ColorCellRenderer(iData));
         addItemListener(this);
      }
      
      private String getOptionName()
      {
         return iOptionName;
      }

      private TGF_IOptions getOptionsModel()
      {
         return iModel;
      }

      /**
       * Maps the stored vector to a colour key and selects that key.
       */
      private void update()
      {
         Vector lValue = (Vector)iModel.getOption(iOptionName);
         // A missing option is seeded with a copy of the all-FALSE vector, so later reads and
         // writes find five entries.
         if( lValue == null )
         {
            lValue = new Vector<Boolean>(sNoMockupValue);
            iModel.setOption(iOptionName,lValue);
         }
         String lColor;
         // The no-mock-up key is chosen only when all five flags are FALSE and this selector lists
         // that key. In the main panel an all-FALSE vector instead yields "0,0,0,0", the white
         // entry.
         if( sNoMockupValue.equals(lValue) && iColors.contains(sNoMockup) )
            lColor = sNoMockup;
         else
         {
            // Reorganize the color
            final StringBuffer lBuffer = new StringBuffer();
            // Skips element 0 and joins the remaining flags with commas; e.g. [TRUE, TRUE, TRUE,
            // FALSE, FALSE] gives "1,", "1,", "0," and then "0" for the last flag, so "1,1,0,0".
            int i = 0;
            for( final Enumeration it = lValue.elements(); it.hasMoreElements(); )
            {
               if( i == 0 )
               {
                  i++;
                  it.nextElement();
                  continue;
               }
               
               final boolean lSelected = ((Boolean)it.nextElement()).booleanValue();
               if( it.hasMoreElements() )
                  lBuffer.append( lSelected ? "1," : "0," );
               else
               {
                  lBuffer.append( lSelected ? "1" : "0" );
               }
            }
            lColor = lBuffer.toString();
         }
         // A key not in the list gives index -1, which clears the selection. When the selection
         // does change, the combo fires itemStateChanged, which writes the chosen flags back to
         // the model.
         setSelectedIndex(iColors.indexOf(lColor));
      }

      public void itemStateChanged( final ItemEvent pEvent )
      {
         // Only SELECTED is handled, so the DESELECTED event from the same change causes no second
         // write.
         if( pEvent.getStateChange() == ItemEvent.SELECTED )
         {
            try
            {
               final String lCMYK = iColors.elementAt(getSelectedIndex());
               if( sNoMockup.equals(lCMYK) )
               {
                  // A fresh copy is stored so later in-place edits never change the shared
                  // constant.
                  iModel.setOption(iOptionName,new Vector<Boolean>(sNoMockupValue));
               }
               else
               {
                  // Token k of the key goes to element k, starting at 1, so element 0, the enabled
                  // flag, keeps its value. Any token of 1 or more counts as TRUE.
                  final Vector lValues = (Vector)iModel.getOption(iOptionName);
                  int i = 1;
                  for( final StringTokenizer lIt = new StringTokenizer(lCMYK,",",false); lIt.hasMoreTokens(); i++ )
                  {
                     final long lVal = Long.parseLong(lIt.nextToken());
                     lValues.setElementAt(lVal >= 1 ? Boolean.TRUE : Boolean.FALSE,i);
                  }
                  
                  iModel.setOption(iOptionName,lValues);
               }
            }
            catch( NumberFormatException lEx )
            {
               // A token that fails to parse ends the loop here. Elements set before it stay
               // changed in the stored vector, and setOption is skipped.
               lEx.printStackTrace();
            }
         }
      }
   }
   
   /**
    * Icon that fills a solid rectangle of one colour, used as the swatch beside each colour label.
    */
   private static class ColorPatch implements Icon
   {
      private Color iColor;
      private int iWidth;
      private int iHeight;
      
      private ColorPatch( final Color pColor, final int pWidth, final int pHeight )
      {
         iColor = pColor;
         iWidth = pWidth;
         iHeight = pHeight;
      }
      
      public int getIconHeight()
      {
         return iWidth;
      }

      public int getIconWidth()
      {
         return iHeight;
      }

      public void paintIcon( final Component pComponent, final Graphics pGraphics, final int pX, final int pY )
      {
         final Color lSave = pGraphics.getColor();
         pGraphics.setColor(iColor);
         pGraphics.fillRect(pX,pY,iWidth,iHeight);
         // Restores the caller's colour so painting after the icon is not tinted.
         pGraphics.setColor(lSave);
      }
   }
   
   /**
    * Renders a colour key as its label and swatch, taking the list's selection or normal colours
    * so highlighted rows look like other list rows.
    */
   private static class ColorCellRenderer extends JLabel implements ListCellRenderer
   {
      private Hashtable<String, Object[]> iData;

      private ColorCellRenderer( final Hashtable<String, Object[]> pData )
      {
         iData = pData;
         // Opaque so the background set for each cell is actually painted.
         setOpaque(true);
         setBorder(new EmptyBorder(1, 1, 1, 1));
      }
      
      public Component getListCellRendererComponent( final JList pList, final Object pValue, final int pIndex, final boolean pIsSelected, final boolean pCellHasFocus )
      {
         if( pIsSelected )
         {
            setBackground(pList.getSelectionBackground());
            setForeground(pList.getSelectionForeground());
         }
         else
         {
            setBackground(pList.getBackground());
            setForeground(pList.getForeground());
         }

         setFont(pList.getFont());
         // A null or unknown key gives an empty cell. The no-mock-up entry has a label but a null
         // icon, so it shows text only.
         final Object[] lRenu = pValue == null ? null : iData.get(pValue);
         if( lRenu == null )
         {
            setText("");
            setIcon(null);
         }
         else
         {
            setText((String)lRenu[0]);
            setIcon((Icon)lRenu[1]);
         }
         return this;
      }
   }
   
   /**
    * Editor for a public parameter. launch reads the value from its selector's options model, and
    * update writes a value back, then refreshes the selector to match.
    */
   private static class Editor extends TGFS_TAbstractPublishableEditor
   {
      public Editor( final ColorSelector pComponent )
      {
         super(pComponent);
      }

      protected Object launch()
      {
         final ColorSelector lSelector = (ColorSelector)getEditorComponent();
         return lSelector.getOptionsModel().getOption(lSelector.getOptionName());
      }

      protected void update( final Object pValue )
      {
         final ColorSelector lSelector = (ColorSelector)getEditorComponent();
         lSelector.getOptionsModel().setOption(lSelector.getOptionName(),pValue);
         lSelector.update();
      }
   }
   
   /**
    * Exposes one row as a public parameter, with the colour selector as its component and the
    * row's check box receiving the same mouse listeners.
    */
   private static class Publishable extends TGFS_TAbstractPublishable
   {
      private JCheckBox iCheckBox;

      public Publishable( final ColorSelector pSelector, final JCheckBox pCheckBox )
      {
         super(pSelector, false);
         
         iCheckBox = pCheckBox;
         activate();
      }
      
      /**
       * Builds a popup type from two parallel lists: display names and the option vectors they
       * stand for. Entry 0 is the no-mock-up name with five FALSE flags, followed by the colours
       * in sColorChoices order, each with element 0 TRUE.
       */
      protected AT_ITypeInfo createTypeInfo()
      {
         final Vector lValues = new Vector();
         final Vector lTypes = new Vector();

         lValues.add(sNoMockupName);
         lTypes.add(parseValue(null));
         for( final Iterator lIt = sColorChoices.iterator(); lIt.hasNext(); )
         {
            final String lColor = (String)lIt.next();
            lValues.add(Loc.translate((String)sColorData.get(lColor)[0]));
            lTypes.add(parseValue(lColor));
         }

         return new AT_TPopupType(lValues,lTypes);
      }

      /**
       * A null key gives a copy of the all-FALSE vector. Otherwise the result is TRUE followed by one
       * flag per token, e.g. "1,1,0,0" gives [TRUE, TRUE, TRUE, FALSE, FALSE], so choosing a
       * colour here also enables the element.
       */
      private Vector<Boolean> parseValue( final String pColor )
      {
         Vector<Boolean> lReturn = new Vector<Boolean>(5);
         if( pColor == null )
         {
            lReturn.addAll(sNoMockupValue);
         }
         else
         {
            lReturn.add(Boolean.TRUE);
            int i = 1;
            for( final StringTokenizer lIt = new StringTokenizer(pColor,",",false); lIt.hasMoreTokens(); i++ )
            {
               final long lVal = Long.parseLong(lIt.nextToken());
               lReturn.addElement(lVal >= 1 ? Boolean.TRUE : Boolean.FALSE);
            }
         }
         
         return lReturn;
      }

      /**
       * Adds to the base component first and the check box second, and removal undoes this in
       * reverse order, so both stay registered or unregistered together.
       */
      protected void addPublicParameterMouseListener( final MouseListener pListener )
      {
         super.addPublicParameterMouseListener(pListener);
         iCheckBox.addMouseListener(pListener);
      }

      protected void removePublicParameterMouseListener( final MouseListener pListener )
      {
         iCheckBox.removeMouseListener(pListener);
         super.removePublicParameterMouseListener(pListener);
      }

      public String getOptionName()
      {
         return ((ColorSelector)getComponent()).getOptionName();
      }

      /**
       * Returns null when the selector has no options model, instead of dereferencing it.
       */
      public TGFS_TPublicParametersModel getPublicParametersModel()
      {
         final ColorSelector lSelector = (ColorSelector)getComponent();
         return lSelector.getOptionsModel() == null ? null : lSelector.getOptionsModel().getPublicParametersModel();
      }

      /**
       * Builds a separate selector for editing. Its list puts the no-mock-up key first, its table
       * adds a label for that key, and its model is a simple options model holding a copy of the
       * current vector, so choices made in the editor do not touch the panel's model.
       */
      protected TGFS_TAbstractPublishableEditor getPublishableEditor()
      {
         final ColorSelector lSelector = (ColorSelector)getComponent();

         final Vector<String> lColors = new Vector<String>();
         lColors.add(sNoMockup);
         lColors.addAll(sColorChoices);

         final Hashtable<String,Object[]> lData = new Hashtable<String,Object[]>();
         lData.put(sNoMockup,new Object[] {sNoMockupName, null});
         lData.putAll(sColorData);
         
         final TGF_IOptions lModel = new TGF_TSimpleOptionsModel();
         final Vector lCurrent = (Vector)lSelector.getOptionsModel().getOption(getOptionName());
         // A null current value stays null here; the copy's update then seeds it with five FALSE
         // flags and selects the no-mock-up entry.
         lModel.setOption(getOptionName(),lCurrent == null ? null : new Vector(lCurrent));
         final ColorSelector lCheck = new ColorSelector(lColors,lData,lSelector.getOptionName(),lModel);
         // Selects the entry matching the copied vector before the editor is returned.
         lCheck.update();
         
         return new Editor(lCheck);
      }
   }
}
