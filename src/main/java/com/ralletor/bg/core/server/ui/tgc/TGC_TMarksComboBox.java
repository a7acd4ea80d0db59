/*
 * Wraps a TGC_TMarksBasicComboBox in a parameter box, makes it editable and replaces its editor
 * with a smart-names text field (MarkCellEditor) and a button that share one SN_TModel.
 * Public-parameter support moves from the inner box to this outer component's Publishable, whose
 * type info is also marked smart. List caching, selection and refresh are left to the inner box;
 * update() also hands the options model's templates to the SN model on its first call. A popup
 * menu item copies the stored option value to the clipboard, and BGFree() tears down the
 * publishable, completer and button.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TRPCType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxCompleter;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxEditor;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class TGC_TMarksComboBox extends TGC_TParameterBox implements BG_IFreeable 
{
	private SN_TModel iSNModel;
	private SN_TButton iSNButton;
	private TGC_TMarksBasicComboBox iCmb;
	private MarkCellEditor iEditor;
	private BG_TComboBoxCompleter<?> iComboBoxCompleter;
	private Publishable iPublishable;
	/**
	 * Set by the first update(), so the templates are handed to the SN model only once and later
	 * updates only reselect.
	 */
	private boolean iInitialized = false;
	
	public TGC_TMarksComboBox(TGC_IMarksOptionsModel pOptionsModel) 
	{
		this("GMF", pOptionsModel);
	}
	
	public TGC_TMarksComboBox(String pOptionKey, TGC_IMarksOptionsModel pOptionsModel) 
	{
		super();
		setOpaque(false); // do not paint myself
		iSNModel = new SN_TModel();
		iSNModel.SetURLAllowed(false); // no TURL for marks smarty
		// Build() has to run before the lines below, because they use the inner box and editor it
		// creates.
		Build(pOptionKey, pOptionsModel);
		iPublishable = new Publishable(this);
		iPublishable.setDisplayName(TGC_TMarksBasicComboBox.CaptionForLabel());
		// Changes of the editor's "popup" property are passed to the public-parameter handler.
		iEditor.addPropertyChangeListener("popup", new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable));
		// The copy item reads from the options model and key given to this constructor.
		iEditor.AddPopupMenuItem(new JMenuItem(new CopyParameterValueAction(pOptionsModel, pOptionKey)), true);
	}

	public String getOptionName() 
	{
		return iCmb.getOptionName();
	}

	public TGC_IMarksOptionsModel getMarksOptionsModel() 
	{
		return iCmb.getMarksOptionsModel();
	}
	
	public boolean getAllowPublicParameterSupport()
	{
		return iPublishable.getAllowPublicParameterSupport();
	}

	public String getDisplayName()
	{
		return iPublishable.getDisplayName();
	}
	
	public void setAllowPublicParameterSupport(boolean pAllowPublicParameterSupport)
	{
		iPublishable.setAllowPublicParameterSupport(pAllowPublicParameterSupport);
	}

	public void setDisplayName(String pDisplayName)
	{
		iPublishable.setDisplayName(pDisplayName);
	}

	@Deprecated
	public void SetJID(java.lang.String jid)
	{
	}
	
    public void update() {
    	if (!iInitialized)
    	{
    		// Templates are taken from the options model at first update rather than in the
    		// constructor.
    		iSNModel.SetTName(getMarksOptionsModel().getMarksTemplates());
    		iInitialized = true;
    	}
		iCmb.update();
	}
    
    public String CaptionForLabel()
	{
		return TGC_TMarksBasicComboBox.CaptionForLabel();
	}

	public void BGFree()
	{
		// make sure that the combo box completer is disposed
		try
		{
			// Any exception part-way through stops the remaining steps; it is printed and not
			// passed on.
			if (iPublishable != null)
			{
				iPublishable.deactivate(false);
				iPublishable = null;
			}
			iComboBoxCompleter.dispose();
			iComboBoxCompleter = null;
			iSNModel = null;
			iSNButton.BGFree();
			iSNButton = null;
			iEditor = null;
			iCmb =  null;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	public void Refresh() 
	{
		iCmb.Refresh();
	}
	
	public boolean containsObject(Object aCGM) 
	{
		return iCmb.containsObject(aCGM);
	}
	
	public void setEnabled(boolean pEnabled)
	{
		// The panel's own setEnabled does not reach the inner box, so it is forwarded.
		super.setEnabled(pEnabled);
		iCmb.setEnabled(pEnabled);
	}

	protected TGC_TMarksComboBox createEditorComponent(TGC_IMarksOptionsModel pOptionsModel, String pOptionsKey)
	{
		// Same rule as in the inner box: subclasses must override this so the editor copy is of
		// their own class.
		if (!getClass().equals(TGC_TMarksComboBox.class))
		{
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
		}
		return new TGC_TMarksComboBox(pOptionsKey, pOptionsModel);
	}
	
	// build UI hierarchy and (better nice) layout 
	//----------------------------------------------------------------------
	
	private void Build(String pOptionKey, TGC_IMarksOptionsModel pOptionsModel) 
	{
		// create basic combobox as content
		iCmb = new TGC_TMarksBasicComboBox(pOptionKey, pOptionsModel);
		// Editable is needed so update() in the inner box keeps typed names that are not in the
		// list instead of clearing them.
		iCmb.setEditable(true);
		iCmb.setAllowPublicParameterSupport(false); // the smarty handles public parameter now
		
		// create button + editor and assign editor (mapping names)
		iSNButton = new SN_TButton(iSNModel, false);
		iEditor = new MarkCellEditor(iSNModel);
		// The inner box's own F5 binding applies only while the combo itself has focus, and focus
		// sits in this editor field, so F5 is bound here as well.
		iEditor.registerKeyboardAction(new MarksActionHandler(), KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), JComponent.WHEN_FOCUSED);
		// Links the smart-names button to the text field; both share iSNModel.
		iSNButton.RegisterTextField(iEditor);
		iCmb.setEditor(iEditor);
		// The completer is attached after the custom editor is in place.
		iComboBoxCompleter = new BG_TComboBoxCompleter<Object>(iCmb);
		
		add(iCmb);
	}
	
    // identical action handler to refresh/recall the contents ...
	//-----------------------------------------------------------------------
	
	private class MarksActionHandler implements ActionListener 
	{
		public void actionPerformed(ActionEvent e) 
		{
			iCmb.Refresh();
		}
	}

	/**
	 * Lets the smart-names text field act as the combo's editor; the combo gets the field's scroll
	 * pane as its component.
	 */
	private static class MarkCellEditor extends SN_TTextField implements ComboBoxEditor
	{
		private JScrollPane iScroll; // this is what ComboBox accept as a component

		 public MarkCellEditor(SN_TModel pModel) 
		 {
			super(pModel, true);
			// On systems other than macOS the look-and-feel text field margin is used as an empty
			// border.
			if (!BG_TUtils.RunningOnMacX())  setBorder(new EmptyBorder((Insets)UIManager.get("TextField.margin")));

			// scroll pane as component and cursor up/down as no-operation
			iScroll = GetScrollPane();
			
			// Up and down keys, keypad ones included, are remapped to "nop" in both the scroll
			// pane's ancestor map and the field's focused map, replacing whatever those maps bound
			// them to.
			InputMap inputMap = iScroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "nop");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), "nop");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "nop");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), "nop");
			
			inputMap = getInputMap(JComponent.WHEN_FOCUSED);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "nop");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), "nop");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "nop");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), "nop");
			
			// When the scroll pane's enabled state changes, for example through the combo, that
			// state is passed on to the text field inside it.
			iScroll.addPropertyChangeListener("enabled", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if ("enabled".equals(evt.getPropertyName()) && evt.getNewValue() instanceof Boolean) {
						setEnabled((Boolean) evt.getNewValue());
					}
				}
			});
		}
		
		public Component getEditorComponent() 
		{
			return iScroll;
		}
		
		public Object getItem() 
		{
			return getModelString();
		}
		
		public void setItem(Object pItem) 
		{
			// A null item shows as an empty field.
			if (pItem == null) pItem = "";
			setText(pItem.toString());
			// Scrolling back to the start is deferred to the event queue so it runs after the new
			// text has been laid out.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					iScroll.getViewport().setViewPosition(new Point(0, 0));
				}
			});
		}
		
		public void selectAll() 
		{
			// called when mouse selects an item ...
			// do not prepare here
		}
		
		public void addActionListener(ActionListener l) 
		{
			// we don't intend to trigger any kind of events
		}
		
		public void removeActionListener(ActionListener l) 
		{
			// ... here as well
		}
	}

	private static class Publishable extends TGFS_TAbstractPublishable
	{
		public Publishable(TGC_TMarksComboBox pComponent)
		{
			super(pComponent);
		}

		protected void addPublicParameterMouseListener(MouseListener pMouseListener)
		{
			// The listener is placed on the inner combo, each of its direct children and the
			// smart-names button, so a click on any of them reaches it.
			super.addPublicParameterMouseListener(pMouseListener);
			TGC_TMarksComboBox lComboBoxCompleter = (TGC_TMarksComboBox) getComponent();
			// add listener to the combobox, its children and the button
			lComboBoxCompleter.iCmb.addMouseListener(pMouseListener);				
			for (Component lComponent: lComboBoxCompleter.iCmb.getComponents())
			{
				lComponent.addMouseListener(pMouseListener);				
			}
			lComboBoxCompleter.iSNButton.addMouseListener(pMouseListener);				
		}
		
		protected void removePublicParameterMouseListener(MouseListener pMouseListener)
		{
			// remove listener from all components
			TGC_TMarksComboBox lComboBoxCompleter = (TGC_TMarksComboBox) getComponent();
			for (Component lComponent: lComboBoxCompleter.iCmb.getComponents())
			{
				lComponent.removeMouseListener(pMouseListener);				
			}
			// Removal mirrors addPublicParameterMouseListener(), ending with the base class.
			lComboBoxCompleter.iCmb.removeMouseListener(pMouseListener);				
			lComboBoxCompleter.iSNButton.removeMouseListener(pMouseListener);
			super.removePublicParameterMouseListener(pMouseListener);
		}
		
		
		@Override
		protected AT_ITypeInfo createTypeInfo()
		{
    		AT_TRPCType type = new AT_TRPCType("MarksServer", "List");
    		type.setAddNone(true);		
    		// Unlike the inner box's type info, this one is marked smart.
    		type.setSmart(true);
			return type;
		}

		@Override
		public String getOptionName()
		{
			return ((TGC_TMarksComboBox) getComponent()).getOptionName();
		}

		@Override
		public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			TGC_TMarksComboBox lPublishableComponent = (TGC_TMarksComboBox) getComponent();
			
			if (lPublishableComponent.getMarksOptionsModel() == null) return null;
			else return lPublishableComponent.getMarksOptionsModel().getPublicParametersModel();
		}
		
		@Override
		protected TGFS_TAbstractPublishableEditor getPublishableEditor()
		{
			final TGC_TMarksComboBox lPublishableEditorComponent = (TGC_TMarksComboBox) getComponent();
			// The editor copy works on a detached MarksModel holding the current option, so edits
			// do not reach the original options model.
			TGC_IMarksOptionsModel lOptionsModel = new TGC_TMarksBasicComboBox.MarksModel(lPublishableEditorComponent.getMarksOptionsModel().getMarksTemplates());
			lOptionsModel.setMarksOption(getOptionName(), lPublishableEditorComponent.getMarksOptionsModel().getMarksOption(getOptionName()));
			TGC_TMarksComboBox editorComponent = lPublishableEditorComponent.createEditorComponent(lOptionsModel, getOptionName());
			// The first update() also hands the templates to the copy's SN model.
			editorComponent.update();
			return new Editor(editorComponent);
		}
	}

	private static class Editor extends TGFS_TAbstractPublishableEditor
	{
		public Editor(final TGC_TMarksComboBox pMarksComboBox)
		{
			super(pMarksComboBox);
		}

		@Override
		protected Object launch()
		{
			TGC_TMarksComboBox lPublishableComponent = (TGC_TMarksComboBox) getEditorComponent();
			// Reads the current value from the editor copy's options model.
			return lPublishableComponent.getMarksOptionsModel().getMarksOption(lPublishableComponent.getOptionName());
		}

		@Override
		protected void update(Object pValue)
		{
			TGC_TMarksComboBox lPublishableComponent = (TGC_TMarksComboBox) getEditorComponent();
			if (pValue == null)
			{
				// store an empty value instead of removing the option
				pValue = "";
			}
			lPublishableComponent.getMarksOptionsModel().setMarksOption(lPublishableComponent.getOptionName(), pValue);
			// Reselects after storing; "" is the first list entry, so an empty value selects it.
			lPublishableComponent.update();
		}
	}

	private static class CopyParameterValueAction extends AbstractAction
	{
		private TGC_IMarksOptionsModel mModel;
		private String mOption;
		
		public CopyParameterValueAction(TGC_IMarksOptionsModel pModel, String pOption)
		{
			mModel = pModel;
			mOption = pOption;
			putValue(Action.NAME, Loc.translate("tgf.mi.copyparametervalue"));
		}
		
		public void actionPerformed(ActionEvent pEvent)
		{
			Clipboard lClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Object lValue = mModel.getMarksOption(mOption);
			// Only String values are copied; BG_TAnyNull, BG_TURL or a missing option leave the
			// clipboard unchanged.
			if (lValue instanceof String)
			{
				lClipboard.setContents(new StringSelection((String) lValue), null);
			}
		}
		
	}
}
