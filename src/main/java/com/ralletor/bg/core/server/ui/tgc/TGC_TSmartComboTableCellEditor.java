/*
 * A table cell editor that edits a cell with a TGC_TSmartCombo inside a bordered panel. The value
 * passes through a private TGF_TSimpleOptionsModel under the single key "Key".
 * getTableCellEditorComponent stores the cell value there and refreshes the combo, stopCellEditing
 * writes the text field's model string back, and getCellEditorValue reads it out. The combo, panel
 * and text field are built on the first request and reused for every later cell. Editing starts
 * only on a left double-click, and Enter commits.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;

public class TGC_TSmartComboTableCellEditor
    extends AbstractCellEditor
    implements TableCellEditor
{
    /**
     * The one option name used in mModel, so the model holds a single value at a time.
     */
    private static final String KEY = "Key";

    /**
     * By default newline and tab are rejected. The set is handed to the text field only when the
     * editor is first built, so setIllegalCharacterSet works only before the first edit.
     */
    private char[] mIllegalCharacterSet = new char[]
                                                   {
                                                    '\n',
                                                    '\t'
                                                    };
    private T_TName mTemplateNames;
    private TGF_IOptions mModel = new TGF_TSimpleOptionsModel();
    private TGC_TSmartCombo mCombo = null;
    private TGC_TSmartCombo.TAbstractDataProvider mDataProvider;
    private JPanel mContainer;
    private SN_TTextField mTextField;
    /**
     * When false, empty text is not written back to the model.
     */
    private boolean mEmptyValueAllowed = true;

    public TGC_TSmartComboTableCellEditor (TGC_TSmartCombo.TAbstractDataProvider pProvider,
                                           T_TName pTemplateNames)
    {
        mDataProvider = pProvider;
        mTemplateNames = pTemplateNames;
    }

    public void setIllegalCharacterSet (char[] pIllegalCharacterSet)
    {
        mIllegalCharacterSet = pIllegalCharacterSet;
    }

    public void setEmptyValueAllowed (boolean pEmptyValueAllowed)
    {
        mEmptyValueAllowed = pEmptyValueAllowed;
    }

    /**
     * Editing starts only on a double-click of the left button, never from a key press. Any other
     * event falls back to AbstractCellEditor, which accepts it.
     */
    public boolean isCellEditable (EventObject pAnEvent)
    {
        if (pAnEvent instanceof MouseEvent)
        {
            return ((MouseEvent) pAnEvent).getButton() == MouseEvent.BUTTON1 &&
                ((MouseEvent) pAnEvent).getClickCount() == 2;
        }
        if (pAnEvent instanceof KeyEvent)
        {
            return false;
        }
        return super.isCellEditable(pAnEvent);
    }

    public boolean stopCellEditing()
    {
        String newValue = mTextField.getModelString();
        // The rejected case still ends editing, but the model keeps the value stored by
        // getTableCellEditorComponent. For example, if a cell held "abc" and the user cleared it
        // while empty values are not allowed, getCellEditorValue returns "abc".
        if (mEmptyValueAllowed == false && (newValue == null ||
            newValue.length() == 0))
        {
            //Reject
            return super.stopCellEditing();
        }
        //Update model
        mModel.setOption(KEY,
                         newValue);
        return super.stopCellEditing();
    }

    public Object getCellEditorValue()
    {
        return mModel.getOption(KEY);
    }

    public Component getTableCellEditorComponent (JTable pTable,
                                                  Object pValue,
                                                  boolean pIsSelected,
                                                  int pRow,
                                                  int pColumn)
    {
        // Built lazily on the first call; later calls only reload the value.
        if (mContainer == null)
        {
            //First creation of the editor
            mCombo = new TGC_TSmartCombo(mModel,
                                         KEY,
                                         mDataProvider,
                                         mTemplateNames);
            TGC_TComboBox jc = mCombo.getCombo();
            //Flat buttons for scrollbar and combo
            jc.putClientProperty("JComboBox.buttonType",
                                 null);
            jc.setOpaque(false);
            //Give it a special border for the combo buttons
            Component[] childs = jc.getComponents();
            // Each direct JButton child of the combo, which includes its arrow button, gets the
            // custom arrow border.
            for (Component child : childs)
            {
                if (child instanceof JButton)
                {
                    ((JButton) child).setBorder(new ComboBoxButtonBorder());
                }
            }
            //Set special border for the combo itself
            jc.setBorder(new EmptyBorder(0,
                                         0,
                                         0,
                                         0));
            // The text field is found only when the editor component is a BG_TTextPaneScrollPane
            // whose view is an SN_TTextField. Otherwise mTextField stays null and no key handler
            // is attached.
            Component c = jc.getEditor().getEditorComponent();
            if (c instanceof BG_TTextPaneScrollPane)
            {
                BG_TTextPaneScrollPane sp = (BG_TTextPaneScrollPane) c;
                sp.setBorderPainted(false);
                // Only a 3-pixel right inset is kept between the text and the arrow button.
                sp.setBorderInsets(new Insets(0,
                                              0,
                                              0,
                                              3));
                sp.getViewport().setOpaque(false);
                sp.setOpaque(false);
                //Retrieve the text pane
                c = ((BG_TTextPaneScrollPane) c).getViewport().getView();
                if (c instanceof SN_TTextField)
                {
                    mTextField = (SN_TTextField) c;
                    mTextField.setOpaque(false);
                    mTextField.DefineIllegalCharacters(mIllegalCharacterSet);
                    mTextField.setFont(UIManager.getFont("Table.font"));
                    //Make it let tab pass so the editor will become lost focus
                    mTextField.setFocusCycleRoot(false);
                    mTextField.setNextFocusableComponent(pTable);
                }
            }
            // The combo fills the panel, and the panel's border draws the cell frame.
            mContainer = new EditorComponent();
            mContainer.setBorder(new EditorBorder());
            mContainer.setLayout(new BorderLayout());
            mContainer.add(jc);
            if (mTextField != null)
            {
                mTextField.addKeyListener(new KeyHandler());
            }

        }
        
        
        // Runs on every call, including the first, so the combo always shows the value of the cell
        // now being edited. The same panel is returned each time.
        mModel.setOption(KEY,
                         pValue);
        mCombo.update();
        return mContainer;
    }

    private class ComboBoxButtonBorder
        implements Border
    {
        /**
         * The arrow icon is loaded once per border instance, meaning once per button.
         */
        private Icon mArrows = BG_TImageIcon.LoadImageFor("combobox_arrows_small");

        public void paintBorder (Component c,
                                 Graphics g,
                                 int pX,
                                 int pY,
                                 int pWidth,
                                 int pHeight)
        {
            // The fill starts at 0,0 and covers the full size, so it paints over the button's own
            // face.
            g.setColor(Color.WHITE);
            g.fillRect(0,
                       0,
                       pWidth,
                       pHeight);
            g.setColor(Color.GRAY);

            g.drawRect(pX - 1,
                       pY,
                       pWidth,
                       pHeight - 1);
            // The icon is centred in the button. For example, a 20-pixel-high button with an
            // 8-pixel icon puts it at pY + 6.
            int y = pY + Math.abs(pHeight - mArrows.getIconHeight()) / 2;
            int x = pX + Math.abs(pWidth - mArrows.getIconWidth()) / 2;
            mArrows.paintIcon(c,
                              g,
                              x,
                              y);
        }

        /**
         * Zero insets leave the button its full area, and the border fill covers it.
         */
        public Insets getBorderInsets (Component c)
        {
            return new Insets(0,
                              0,
                              0,
                              0);
        }

        public boolean isBorderOpaque()
        {
            return true;
        }
    }

    private class EditorBorder
        implements Border
    {
        public Insets getBorderInsets (Component c)
        {
            // The text is indented 7 pixels from the left frame on Mac OS X and 4 pixels
            // elsewhere.
            if (BG_TSystem.MAC_OS_X)
            {
                return new Insets(0,
                                  7,
                                  0,
                                  0);
            }
            return new Insets(0,
                              4,
                              0,
                              0);
        }

        public boolean isBorderOpaque()
        {
            return true;
        }

        public void paintBorder (Component c,
                                 Graphics g,
                                 int pX,
                                 int pY,
                                 int pWidth,
                                 int pHeight)
        {
            g.setColor(Color.WHITE);
            // Fills the white background and then draws a one-pixel gray frame within the given
            // bounds.
            g.fillRect(pX,
                       pY,
                       pWidth,
                       pHeight);
            g.setColor(Color.GRAY);

            g.drawRect(pX,
                       pY,
                       pWidth - 1,
                       pHeight - 1);

        }

    }

    private class EditorComponent
        extends JPanel
    {
        /**
         * Make sure the editor gets the focus when asked for it
         */
        public void requestFocus()
        {
            // When the table asks the panel for focus, the request is forwarded to the text field
            // if one was found.
            if (mTextField != null)
            {
                mTextField.requestFocus();
            }
            else
            {
                super.requestFocus();
            }
        }
    }

    private class KeyHandler
        extends KeyAdapter
    {
        public void keyPressed (KeyEvent pE)
        {
            // Enter commits through stopCellEditing, including the empty-value check. The event
            // then passes on to KeyAdapter.
            if (KeyEvent.VK_ENTER == pE.getKeyCode())
            {
                //Enter commits the edit
                stopCellEditing();
            }
            super.keyPressed(pE);
        }
    }
}
