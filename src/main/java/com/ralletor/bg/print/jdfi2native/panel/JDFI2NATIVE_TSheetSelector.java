/*
 * Sheet selection tab with two titled boxes, one for front sheets and one for back sheets, each
 * made of an All or Range radio pair and a range text field. The radio choice is stored as a
 * BG_TUInt32 mode (0 for All, 1 for Range) under Sheets.Front or Sheets.Back, and the field text
 * under Sheets.Range.Front or Sheets.Range.Back. Events travel from the inner TRangeField
 * listeners to the outer listeners set on each field, which write to the shared TGF_IOptions. The
 * update method copies model values into the widgets, and launch copies both text fields back into
 * the model.
 */
package com.ralletor.bg.print.jdfi2native.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class JDFI2NATIVE_TSheetSelector extends JPanel
{
  /*-----------------------------------------------------------*\
   *                                                           *
   *                           Constants                       *
   *                                                           *
  \*-----------------------------------------------------------*/

  //-- Options and its values (range strings) for every category

  private static final String OPTION_SHEETS_FRONT = "Sheets.Front";
  private static final String OPTION_SHEETS_BACK = "Sheets.Back";
  private static final String OPTION_SHEETS_RANGE_FRONT = "Sheets.Range.Front";
  private static final String OPTION_SHEETS_RANGE_BACK = "Sheets.Range.Back";
  private static final String LOC_SHEETS_ALL = "jdfi2native.sheets.all";
  private static final String LOC_SHEETS_RANGE = "jdfi2native.sheets.range";
  private static final String LOC_SHEETS_FRONT = "jdfi2native.sheets.title.front";
  private static final String LOC_SHEETS_BACK = "jdfi2native.sheets.title.back";

  /*-----------------------------------------------------------*\
   *                                                           *
   *                         Members                           *
   *                                                           *
  \*-----------------------------------------------------------*/

  protected TRangeField iRangeFieldSheetsFront;
  protected TRangeField iRangeFieldSheetsBack;
  protected TGF_IOptions iOptions;

  /**
   * One instance serves both fields; it can tell them apart because TRangeField re-sends each
   * radio event with the field itself as the source.
   */
  SheetsRadioBtnsListener iSheetsRadioBtnsListener = new SheetsRadioBtnsListener();

  private class SheetsRadioBtnsListener implements ActionListener
  {
    public void actionPerformed(ActionEvent aEvent)
    {
      Object lSource = aEvent.getSource();

      // Clicking Range in the front box stores BG_TUInt32(1) under Sheets.Front, and clicking All
      // stores 0.
      if (lSource==iRangeFieldSheetsFront)
        iOptions.setOption(OPTION_SHEETS_FRONT, iRangeFieldSheetsFront.getValue());

      else if (lSource==iRangeFieldSheetsBack)
        iOptions.setOption(OPTION_SHEETS_BACK, iRangeFieldSheetsBack.getValue());
    }
  }

  private class SheetsEditFieldListener implements CaretListener
  {
    /**
     * True for the listener on the front field, false for the back one.
     */
    private final boolean iFront;

    private SheetsEditFieldListener(boolean aFront)
    {
      iFront = aFront;
    }

    public void caretUpdate(CaretEvent aEvent)
    {
      // This runs on every caret change, including one caused by setting the text in update, so
      // the stored range always follows the field text.
      if (iFront)
        iOptions.setOption(OPTION_SHEETS_RANGE_FRONT, iRangeFieldSheetsFront.getTxtValue());
      else
        iOptions.setOption(OPTION_SHEETS_RANGE_BACK, iRangeFieldSheetsBack.getTxtValue());
    }
  }

  /*-----------------------------------------------------------*\
   *                                                           *
   *                        Constructor                        *
   *                                                           *
  \*-----------------------------------------------------------*/

  public JDFI2NATIVE_TSheetSelector(TGF_IOptions aOptions)
  {
    super();

    iOptions = aOptions;

    //set localization database
    Loc.addDatabase("jdfi2native");

    iRangeFieldSheetsFront = new TRangeField(LOC_SHEETS_ALL, LOC_SHEETS_RANGE, LOC_SHEETS_FRONT);
    iRangeFieldSheetsBack = new TRangeField(LOC_SHEETS_ALL, LOC_SHEETS_RANGE, LOC_SHEETS_BACK);

    // Each field has one slot for each outer listener, so these calls must come after the fields
    // are created and before user input.
    iRangeFieldSheetsFront.setEditListener(new SheetsEditFieldListener(true));
    iRangeFieldSheetsFront.setRadioBtnsListener(iSheetsRadioBtnsListener);

    iRangeFieldSheetsBack.setEditListener(new SheetsEditFieldListener(false));
    iRangeFieldSheetsBack.setRadioBtnsListener(iSheetsRadioBtnsListener);

    BG_TGridPanel lGrid = new BG_TGridPanel(BG_TGridPanel.WEST_ANCHOR, 1, false);
    lGrid.add(0, 0, iRangeFieldSheetsFront, BG_TGridPanel.WEST_ANCHOR, BG_TGridPanel.BOTH_FILL);
    lGrid.add(1, 0, iRangeFieldSheetsBack, BG_TGridPanel.WEST_ANCHOR, BG_TGridPanel.BOTH_FILL);

    add(lGrid);
  }


  /**
   * A missing mode option counts as 0, which selects All and disables the text field. For example,
   * Sheets.Front = BG_TUInt32(1) with range "1-3,5" selects Range, enables the field and shows
   * "1-3,5". A stored value of another type makes the cast throw ClassCastException.
   */
  public void update()
  {
    BG_TUInt32 lMode = null;
    int lModeInt = 0;
    String lRangeString;

    lMode = (BG_TUInt32)iOptions.getOption(OPTION_SHEETS_FRONT);
    lRangeString = (String) iOptions.getOption(OPTION_SHEETS_RANGE_FRONT);

    // Mode must be set explicitly here, because programmatic setSelected fires no ActionEvent, so
    // the radio listener would not enable or disable the field.
    lModeInt = (lMode==null?0:lMode.intValue());
    iRangeFieldSheetsFront.setValue(lModeInt);
    iRangeFieldSheetsFront.setValue(lRangeString);

    lMode = (BG_TUInt32)iOptions.getOption(OPTION_SHEETS_BACK);
    lRangeString = (String) iOptions.getOption(OPTION_SHEETS_RANGE_BACK);

    lModeInt = (lMode==null?0:lMode.intValue());
    iRangeFieldSheetsBack.setValue(lModeInt);
    iRangeFieldSheetsBack.setValue(lRangeString);
  }

  /**
   * Only the range strings are written here; the mode options are stored only when a radio button
   * is clicked.
   */
  public void launch()
  {
    iOptions.setOption(OPTION_SHEETS_RANGE_FRONT, iRangeFieldSheetsFront.getTxtValue());
    iOptions.setOption(OPTION_SHEETS_RANGE_BACK, iRangeFieldSheetsBack.getTxtValue());
  }

  protected class TRangeTextField extends JTextField
  {
    private RangeTextWatcher iRangeTextWatcher;

    private RangeKeyListener iRangeKeyListener;

    TRangeTextField()
    {
      // Twenty columns wide.
      super(20);

      iRangeTextWatcher = new RangeTextWatcher();
      iRangeKeyListener = new RangeKeyListener();

      addActionListener( iRangeTextWatcher);
      addFocusListener( iRangeTextWatcher);
      addKeyListener( iRangeKeyListener);
    }

    public void setValue(String aValue)
    {
      setText( aValue);
    }

    // Only digits, ',' and '-' may be typed
    private class RangeKeyListener implements KeyListener
    {
      /**
       * Any other typed character is replaced by the NUL character, which Swing's default
       * typed-key handling does not insert. For example, typing "1-3,5" is accepted, while letters
       * and spaces are dropped.
       */
      public void keyTyped(KeyEvent aEvent)
      {
        char lCode = aEvent.getKeyChar();

        if (   (lCode<'0' || lCode>'9')
            && lCode!=','
            && lCode!='-')
          aEvent.setKeyChar( (char)0);
      }

      public void keyPressed(KeyEvent aEvent)
      {
      }

      public void keyReleased(KeyEvent aEvent)
      {
      }
    }

    private class RangeTextWatcher implements FocusListener, ActionListener
    {
      private Hashtable iH;

      RangeTextWatcher()
      {
        iH = new Hashtable(1);
        iH.put("Info","");
      }

      public void focusLost(FocusEvent aEvent)
      {
      }

      public void focusGained(FocusEvent aEvent)
      {
      }

      public void actionPerformed(ActionEvent aEvent)
      {
      }
    }
  }

  /**
   * Titled box holding the All and Range radio buttons above an indented range text field,
   * forwarding its events to at most one outer action listener and one outer caret listener.
   */
  protected class TRangeField extends JPanel
  {
    protected JRadioButton iRadioBtnAll;
    protected JRadioButton iRadioBtnRange;
    protected TRangeTextField iRangeTxtFieldRange;

    private ActionListener iRadioBtnExportListener = null;
    private CaretListener iEditExportListener = null;

    RangeActionListener iRangeActionListener;
    RangeCaretListener iRangeCaretListener;

    public TRangeField( String aAllString, String aRangeString, String aBorderTitle)
    {
      super(new BorderLayout(2,2));

      iRangeActionListener = new RangeActionListener();
      iRangeCaretListener = new RangeCaretListener();

      // The translated title is padded with one space on each side so the text does not touch the
      // border line.
      setBorder( new TitledBorder(" " + Loc.translate(aBorderTitle) + " "));

      iRadioBtnAll = new JRadioButton(Loc.translate(aAllString));
      iRadioBtnRange = new JRadioButton(Loc.translate(aRangeString));

      iRangeTxtFieldRange = new TRangeTextField();

      iRadioBtnAll.addActionListener(iRangeActionListener);
      iRadioBtnRange.addActionListener(iRangeActionListener);
      iRangeTxtFieldRange.addCaretListener(iRangeCaretListener);

      // The ButtonGroup makes All and Range mutually exclusive.
      ButtonGroup lRangeButtons = new ButtonGroup();

      lRangeButtons.add(iRadioBtnAll);
      lRangeButtons.add(iRadioBtnRange);

      JPanel lNorth = new JPanel(new GridLayout(2,1,2,2));

      add(lNorth,BorderLayout.NORTH);

      lNorth.add(iRadioBtnAll);
      lNorth.add(iRadioBtnRange);

      JPanel lCenter = new JPanel(new BorderLayout(2,2));
      add(lCenter,BorderLayout.CENTER);

      JPanel lPCenter = new JPanel(new FlowLayout(FlowLayout.LEFT,2,2));
      lCenter.add(lPCenter,BorderLayout.NORTH);

      // Add an empty JPanel to have a clean Div
      JPanel lPDummy = new JPanel();
      // A 15 by 15 pixel spacer that indents the text field under the radio buttons.
      lPDummy.setPreferredSize(new Dimension(15,15));
      lPCenter.add(lPDummy);

      lPCenter.add(iRangeTxtFieldRange);
    }

    public void setValue(String aValue)
    {
      iRangeTxtFieldRange.setValue(aValue);
    }

    /**
     * Only 1 selects Range and enables the text field; any other value, for example 0 or 2,
     * selects All and disables it.
     */
    public void setValue(int aMode)
    {
      if (aMode==1)
      {
        iRadioBtnRange.setSelected(true);
        iRangeTxtFieldRange.setEnabled(true);
      }

      else
      {
        iRadioBtnAll.setSelected(true);
        iRangeTxtFieldRange.setEnabled(false);
      }
    }

    /**
     * Mirrors setValue(int): returns BG_TUInt32 1 when Range is selected and 0 otherwise.
     */
    public Number getValue()
    {
      if (iRadioBtnRange.isSelected())
        return new BG_TUInt32(1L);
      else
        return new BG_TUInt32(0L);
    }

    public String getTxtValue()
    {
      return iRangeTxtFieldRange.getText();
    }

    private class RangeCaretListener implements CaretListener
    {
      public void caretUpdate(CaretEvent aEvent)
      {
        // Caret events pass through unchanged, so the outer listener reads the text through the
        // field getters rather than from the event source.
        if (iEditExportListener!=null)
          iEditExportListener.caretUpdate(aEvent);
      }
    }

    private class RangeActionListener implements ActionListener
    {
      /**
       * The forwarded event is a copy whose source is this TRangeField, not the radio button.
       * Forwarding happens before the text field is enabled or disabled, so the outer listener
       * reads the new selection through getValue.
       */
      public void actionPerformed(ActionEvent aEvent)
      {
        // pass on the event
        if (iRadioBtnExportListener!=null)
          iRadioBtnExportListener.actionPerformed(
              new ActionEvent(TRangeField.this, ActionEvent.ACTION_PERFORMED, aEvent.getActionCommand(),
                  aEvent.getModifiers()));

        Object lSource = aEvent.getSource();
        if (lSource==iRadioBtnAll)
          iRangeTxtFieldRange.setEnabled(false);
        else if (lSource==iRadioBtnRange)
          iRangeTxtFieldRange.setEnabled(true);
      }
    }

    /**
     * A later call replaces the earlier listener.
     */
    public void setEditListener(CaretListener aListener)
    {
      iEditExportListener = aListener;
    }

    public void setRadioBtnsListener(ActionListener aListener)
    {
      iRadioBtnExportListener = aListener;
    }
  }
}
