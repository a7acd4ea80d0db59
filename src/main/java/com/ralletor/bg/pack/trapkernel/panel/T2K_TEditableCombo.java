package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * Superclass for editable combo boxes bound to an option of a {@link TGF_IOptions} model.
 */
public class T2K_TEditableCombo extends JComboBox
{
   private String[] iChoicesLoc;
   private String iOptionName;
   private Vector	iChoicesMod;
   TGF_IOptions iModel;
   T2K_IStringTranslator iTranslator = null;
   private boolean iSettingChoices = false;
   private Publishable iPublishable;

   /**
    * Construct a comboBox with the specified choices.
    * @param aModel options model to associate with this combo box.
    * @param aOptionName the option name associated with this combo box.
    * The option can be retrieve anytime with {@link TGF_IOptions#getOption(String)}.
    * @param aChoicesMod given choices to put in this combo box.
    * @param aChoicesLoc possibly localized version of <code>choicesMod</code>.
    * This is what will be displayed in this combo box.
    * Parameter <code>aChoicesLoc</code> must have the same number of items as <code>aChoicesMod<code>.
    */
   public T2K_TEditableCombo(TGF_IOptions aModel, String aOptionName, Vector aChoicesMod, String[] aChoicesLoc) {
       this(aModel,aOptionName, aChoicesMod, aChoicesLoc, null);
   }
   /**
    * Construct a comboBox with the specified choices.
    * @param aModel options model to associate with this combo box.
    * @param aOptionName the option name associated with this combo box.
    * The option can be retrieve anytime with {@link TGF_IOptions#getOption(String)}.
    * @param aChoicesMod given choices to put in this combo box.
    * @param aChoicesLoc possibly localized version of <code>choicesMod</code>.
    * This is what will be displayed in this combo box.
    * Parameter <code>aChoicesLoc</code> must have the same number of items as <code>aChoicesMod<code>.
    * @param aTranslator used to translate option values into a string that can
    * be found in <code>choicesLoc</code>. Can be <code>null</code> if no lookup in
    * <code>choicesLoc</code> is required, for example if done by a data provider holding
    * <code>choicesMod</code>, by overriding {@link #update()}.
    */
   public T2K_TEditableCombo(TGF_IOptions aModel, String aOptionName, Vector aChoicesMod, String[] aChoicesLoc, T2K_IStringTranslator aTranslator) {
       super(aChoicesMod);
       iTranslator = aTranslator;
       addActionListener(new CBL());
       // CBR, CBE and CBL read iChoicesLoc and iChoicesMod by index, so both arrays must be
       // index-aligned: item i of one is the display text of item i of the other.
       iChoicesLoc = aChoicesLoc;
       iChoicesMod = aChoicesMod;
       iOptionName = aOptionName;
       iModel = aModel;
       setRenderer( new CBR());
       setEditor(new CBE());
       setEditable( true);

       // Publishable must exist before setAllowPublicParameterSupport, which delegates to it, so
       // these two lines cannot swap.
       iPublishable = new Publishable(this);
       setAllowPublicParameterSupport(false);
   }

   /**
	 * Return the options model associated to this component
	 */
	public TGF_IOptions getOptionsModel()
	{
		return iModel;
	}

	/**
	 * Return the name of the option monitored by this component
	 */
	public String getOptionName()
	{
		return iOptionName;
	}
	/**
	 * Returns the model values of the choices.
	 */
	public Vector getChoicesMod() {
	    return iChoicesMod;
	}
	/**
	 * Returns the localized version of the choices.
	 */
	public String[] getChoicesLoc() {
	    return iChoicesLoc;
	}
	/**
	 * Returns the translator used to find a match in the GUI option list,
	 * matching the option's value of this combo box.
	 * @return current translator instance.
	 */
	public T2K_IStringTranslator getTranslator() {
	    return iTranslator;
	}

	/**
	 * Indicates whether this component allows public parameter support.
	 * Default value is <code>false</code>.
	 * @return <code>true</code> if this component allows public parameter support, <code>false</code> otherwise.
	 */
	public boolean getAllowPublicParameterSupport()
	{
		return iPublishable.getAllowPublicParameterSupport();
	}

	/**
	 * Return the display name of this editor.<br>
	 * This name will be used as a label for this component when the editor is
	 * displayed.
	 */
	public String getDisplayName()
	{
		return iPublishable.getDisplayName();
	}

	/**
	 * Sets whether this component allows public parameter support.
	 * <p/>
	 * The default value for this component is <code>false</code>.
	 */
	public void setAllowPublicParameterSupport( boolean aAllowSupport)
	{
		iPublishable.setAllowPublicParameterSupport( aAllowSupport);
	}

	/**
	 * Sets the display name of this editor.
	 * @see #setAllowPublicParameterSupport(boolean)
	 */
	public void setDisplayName( String aName){
	    iPublishable.setDisplayName(aName);
	}

   /**
    * Create an editor component for this type of combo which will be used
    * for public parameter edition.
    * <p>
    * If a subclass extending this class does not override this method,
    * this method checks that the real class is equivalent to this class.
    * Otherwise we end up with {@link T2K_TEditableCombo}
    * as the editor component type for any subclass.
    * </p>
    * @param aOptionsModel options model to associate with the returned component.
    * @return the edited component.
    */
   protected T2K_TEditableCombo createEditorComponent( TGF_IOptions aOptionsModel)
   {
		// Only an exact T2K_TEditableCombo may use this default. Any subclass that does not
		// override it fails here when a public parameter editor is requested.
		if( !getClass().equals( T2K_TEditableCombo.class))
			throw new RuntimeException("Wrong editor component for "
					+getClass().getSimpleName()+
					". Please override createEditorComponent() for " + getClass().getSimpleName());

		return new T2K_TEditableCombo( aOptionsModel, getOptionName(), getChoicesMod(), getChoicesLoc(), getTranslator());
   }

	/**
	 * Inner load/save class used for public parameter support.
	 */
	static private class Publishable extends TGFS_TAbstractPublishable
	{
		public Publishable( T2K_TEditableCombo aEditableCombo)
		{
			super( aEditableCombo);
		}

		@Override
      protected AT_ITypeInfo createTypeInfo()
		{
			return new AT_TSimpleType( AT_TSimpleType.Type.String);
		}

		public String getOptionName()
		{
			return ((T2K_TEditableCombo) getComponent()).getOptionName();
		}

		@Override
      public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			T2K_TEditableCombo comp = (T2K_TEditableCombo) getComponent();
			// A combo without an options model has no public parameters model.
			return comp.getOptionsModel() == null ? null : comp.getOptionsModel().getPublicParametersModel();
		}

	      /** registers the <code>mouseListener</code> PLUS we will add it to all children of this swing component too */
      @Override
      protected void addPublicParameterMouseListener(MouseListener mouseListener)
      {
         // Registers on the combo first and then on its children. Only children present at this
         // moment get the listener.
         super.addPublicParameterMouseListener(mouseListener);  // registers the <code>mouseListener</code> with this super class as well
         // We add this mouse listener to each child component as well
         Component[] childs = getComponent().getComponents();
         for (Component child : childs)
            child.addMouseListener(mouseListener);
      }

      @Override
      protected void removePublicParameterMouseListener(MouseListener mouseListener)
      {
         // The reverse order of the add method: children first, then the combo itself.
         Component[] childs = getComponent().getComponents();
         for (Component child : childs)
            child.removeMouseListener(mouseListener);
         super.removePublicParameterMouseListener(mouseListener);
      }

		protected TGFS_TAbstractPublishableEditor getPublishableEditor()
		{
		    // temporary options object
			T2K_TEditableCombo model = (T2K_TEditableCombo) getComponent();
		    String optName = model.getOptionName();
		    // A one-option copy, so that editing the public value never writes into the combo's
		    // real model. Editor.launch relies on it holding just this option.
		    TGF_IOptions tmpOptions = new TGF_TSimpleOptionsModel();
		    tmpOptions.setOption(optName, model.getOptionsModel().getOption(optName));

		    // component to edit
			T2K_TEditableCombo compoFirst = ((T2K_TEditableCombo) getComponent()).createEditorComponent( tmpOptions);
			// Selects the entry for the copied value before the editor is shown.
			compoFirst.update();

			return new Editor( compoFirst);
		}
	}

	/**
	 * Inner editor class used for public parameter edition.
	 */
	static private class Editor extends TGFS_TAbstractPublishableEditor
	{
		public Editor( T2K_TEditableCombo aEditableCombo)
		{
			super( aEditableCombo);
		}

		@Override
      protected Object launch()
		{
			T2K_TEditableCombo comp = (T2K_TEditableCombo) getEditorComponent();
			// By contract with getPublishableEditor() we know the model has only one option
            return comp.getOptionsModel().getOption( comp.getOptionName());
		}

		@Override
      protected void update( Object aNewPublicValue)
		{
			T2K_TEditableCombo comp = (T2K_TEditableCombo) getEditorComponent();

	        // The option is written first so that update() can reselect the matching entry from
	        // it.
	        comp.getOptionsModel().setOption( comp.getOptionName(), aNewPublicValue);
	        comp.update(); // modifies comp.getSelectedIndex()

	        System.out.println( "selected index=" +comp.getSelectedIndex());
        }
	}

    public void setTranslator(T2K_IStringTranslator translator) {
        iTranslator = translator;
    }
    /**
     * Sets the possible choices.
     * @param aChoicesMod model values for choices
     * @param aChoicesLoc localized version of <code>choicesMod</code>
     */
    public void SetChoices(Vector aChoicesMod, String[] aChoicesLoc) {
        // Keep the action listener from writing the option while the model is replaced
        iSettingChoices = true;

        iChoicesLoc = aChoicesLoc;
        iChoicesMod = aChoicesMod;
        setModel(new DefaultComboBoxModel(aChoicesMod));

        iSettingChoices = false;
    }

    @Override
    /**
     * Gives preferred size based on text width.
     */
    public Dimension getPreferredSize() {
        InitFM();
        int lMaxWidth = 0;
        int lStringWidth;
        // Null entries are skipped here. The width comes only from the localized strings, not from
        // the model values.
        for( int i = 0; i < iChoicesLoc.length; i++) {
            if( iChoicesLoc[i] != null) {
                lStringWidth = sFM.stringWidth(iChoicesLoc[i]);
                if( lStringWidth > lMaxWidth)
                    lMaxWidth = lStringWidth;
            }
        }
        Dimension lDim = super.getPreferredSize();
        // A fixed 30 pixels beyond the widest text. For example, a widest string of 120 gives 150.
        // The height ignores the superclass value: font height plus 5.
        lDim.width = lMaxWidth + 30;
        lDim.height = sFM.getHeight() + 5;
        return lDim;
    }

    /**
     * Finds the index of the string.
     * @param iString string to find
     * @return index of the string in combo, <code>-1</code> if not found.
     */
    public int findString(String iString) {
        // Case-insensitive, and the first match wins. Both iString and every iChoicesLoc entry
        // must be non-null here.
        String lString = iString.toLowerCase();
        for( int i = 0; i < iChoicesLoc.length; i++) {
            if( lString.equals( iChoicesLoc[i].toLowerCase())) { // ignore case
                return( i);
            }
        }
        return( -1);

    }

    class CBL implements ActionListener {
        public void actionPerformed( ActionEvent e) {
            JComboBox lCombo = (JComboBox)( e.getSource());
            Object lObjSelected = lCombo.getSelectedItem();
            // Nothing is selected, for example with an empty model, so the option is left
            // untouched.
            if (lObjSelected == null)
            	return;
            int lIndex = lCombo.getSelectedIndex();
            // Assume string type
            String lStringSelected = (String) lObjSelected;
            lStringSelected = lStringSelected.trim();
            // Check for localized selection
            if (iTranslator != null) {
                // Typed text is translated before the lookup, so it can match a localized entry.
                lStringSelected = iTranslator.translate( lStringSelected);
                lObjSelected = lStringSelected;
            }
            // The index found in the localized list selects the model item at the same position.
            // This maps display text back to its model value.
            lIndex = findString( lStringSelected);
            // If nothing matches, the trimmed, possibly translated, text itself is written as the
            // option value.
            if( lIndex >= 0 && lIndex < iChoicesLoc.length) {
                lCombo.setSelectedIndex(lIndex);
                lObjSelected = lCombo.getSelectedItem();
            }
            // Delivers the model option value rather than the localized string value.
            if (!iSettingChoices)
            	iModel.setOption(iOptionName, lObjSelected);
        }
    }


    class CBE  extends BasicComboBoxEditor {

        CBE() {
        }

        /**
         * setItem sets an Item in the receiver.  Translates localized
         * combo choices.
         * @param anObject String or model value to set.
         */
        public void setItem( Object anObject) {
            // A known model value is shown as its localized text. Anything else is shown as
            // translated or raw text.
            int lIndex = iChoicesMod.indexOf(anObject);
            if( lIndex >= 0 && lIndex < iChoicesLoc.length) {
                //if Choices selected
                super.setItem(iChoicesLoc[lIndex]);
            } else{
                // See if text needs tranlation
                if( iTranslator != null && anObject instanceof String) {
                    // See if entered text can get translated.
                    String lStringObj = (String)anObject;
                    lStringObj = iTranslator.translate( lStringObj);
                    super.setItem(lStringObj);
                } else
                    // Set entered text as is.
                    super.setItem( anObject);
            }
        }
    }


    class CBR  extends JLabel implements ListCellRenderer {

        private JSeparator iSep;

        public CBR() {
            super();
            // Without opacity, the background colors set below would not be painted.
            setOpaque(true);
            setBorder( new EmptyBorder (1, 1, 1, 1));
            iSep = new JSeparator( JSeparator.HORIZONTAL);
        }

        /**
         * Renders selected choice.
         */
        public Component getListCellRendererComponent(
                                          JList  list,
                                          Object value,
                                          int    index,
                                          boolean  isSelected,
                                          boolean  cellHasFocus) {
            if( isSelected) {
                setBackground( list.getSelectionBackground());
                setForeground( list.getSelectionForeground());
            } else {
                setBackground( list.getBackground());
                setForeground( list.getForeground());
            }
            setFont( list.getFont());
            // A non-negative index is a popup row and maps straight into iChoicesLoc. Index -1 is
            // the combo's own display area, so the value is looked up in iChoicesMod instead.
            if( index >= 0 && index < iChoicesLoc.length) {
                setText( iChoicesLoc[index]);
            } else {
                if( value != null) {
                    int lIndex = iChoicesMod.indexOf(value);
                    if( lIndex >= 0 && lIndex < iChoicesLoc.length) {
                        setText( iChoicesLoc[lIndex]);
                    } else {
                        // Values without a localized entry render blank rather than as their raw
                        // form.
                        setText("");
                    }
                } else {
                    setText("");
                }
            }
            return this;
        }

    } // End CBR


    /**
     * Static: computed once from the font of the first combo asking for its preferred size, then
     * shared by every instance.
     */
    static private FontMetrics sFM;

    private void InitFM() {
        if( sFM == null)
            sFM = getFontMetrics( getFont());
    }

    /**
     * Updates display of this component. To be called if external model is modified.
     * Default implementation simply sets the correct selected index from option received.
     * Original option value is changed by translation to allow for different option type
     * and it's display. Subclasses should <strong>override</strong> this method if they
     * use different types of option and display strings. Keep in mind that hardcoded
     * ChoicesLoc will be displayed anyway as long as you can find a match in
     * <code>iTranslator.translate(option)</code>.
     */
    public void update() {
        Object option = iModel.getOption(iOptionName);

        // If the value is not a choice, the selection is left as it was. The editor below still
        // shows the value's text.
        int index =  iChoicesMod.indexOf(option);

        // Position
        if( index >= 0 && index < getItemCount()) {
            setSelectedIndex( index);
        }

        // This always runs, so values outside the choices still appear, translated by CBE when a
        // translator is set.
        getEditor().setItem(option);
    }
}
