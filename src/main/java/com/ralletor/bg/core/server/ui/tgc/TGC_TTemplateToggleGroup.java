/*
 * Shows one option of an options model as a row of mutually exclusive toggle buttons, one per
 * fixed value, followed by a smart name button and an underlined edit link that both open a smart
 * name dialog. update() reads the option and selects the matching value button, or the smart name
 * button when the value is a string holding templates, or else the first button. Clicking a value
 * button writes its value to the model. The dialog writes the chosen smart name's model string, or
 * restores the old value on cancel. A Publishable helper exposes the option as a public parameter
 * and edits it through a second instance of this class over a one-option copy of the model; BGFree
 * deactivates that helper.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToggleButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterValueAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TEditSmartNameAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * A component allowing a regular selection selection along with a smart name template
 */
public class TGC_TTemplateToggleGroup extends JPanel implements BG_IFreeable, BG_IInsetable {

	private TGF_IOptions iModel;
	private String iOption;
	/**
	 * iIcons, and iToolTips when it is not null, are read by the same index as iValues, so they
	 * need at least iValues.length entries; iCaptions is paired with iValues only in getTypeInfo.
	 */
	private Object[] iValues;
	private Icon[] iIcons;
	private String[] iCaptions;
	private String[] iToolTips;
	/**
	 * Per-button flags kept apart from iEnabled, so a button is enabled only when both are true
	 * and re-enabling the whole group does not undo a single button's disabling.
	 */
	private boolean[] iButtonEnabled;
	private boolean iEnabled;
	private SN_TModel iSNModel;

	private SN_ISmartNameEditor iSNEditor;
	private Publishable iPublishable;
	private JToggleButton iButtons[];
	private JToggleButton iSmartnameButton;
	private HyperlinkLabel iHyperlinkLabel;

	public TGC_TTemplateToggleGroup(TGF_IOptions aModel, String aOption, Object[] aValues, Icon[] aIcons, String[] aButtonCaptions, SN_TModel aSNModel) {
		this(aModel,aOption, aValues, aIcons, aButtonCaptions, null,  aSNModel);
	}
	
	public TGC_TTemplateToggleGroup(TGF_IOptions aModel,String aOption, Object[] aValues, Icon[] aIcons, String[] aButtonCaptions, String[] aButtonToolTips, SN_TModel aSNModel) {
		iModel = aModel;
		iOption= aOption;
		iValues = aValues;
		iIcons = aIcons;
		iCaptions = aButtonCaptions;
		iToolTips = aButtonToolTips;
		iSNModel = aSNModel;
		iEnabled = true;
		
		iPublishable = new Publishable(this);
		setOpaque(false);
		
		// Create the smart name button. On OS X it is the last segmented button
		iSmartnameButton  = new BG_TToggleButton(BG_TImageIcon.LoadImageFor("smartname_button_template"));
		iSmartnameButton.setOpaque(false);
		iSmartnameButton.setFocusable(false);
		iSmartnameButton.setInheritsPopupMenu(true);
		if(BG_TSystem.MAC_OS_X) {
			iSmartnameButton.putClientProperty("JButton.buttonType", "segmented");
			iSmartnameButton.putClientProperty("JButton.segmentPosition", "last");
		} else {
			// The margin is first zeroed so the preferred size read on the next line measures the
			// button without any margin.
			iSmartnameButton.setMargin(new Insets(0,0,0,0));
			// Pads the button so its height matches a text field's; e.g. a text field height of 24
			// and a bare button of 14 give (24-14+1)/2 = 5 on every side, the +1 rounding an odd
			// difference up.
			final int margin = (new JTextField().getPreferredSize().height - iSmartnameButton.getPreferredSize().height + 1) /2;
			iSmartnameButton.setMargin(new Insets(margin, margin, margin, margin));
		}

		// Create ordinary toggle buttons
		iButtons = new JToggleButton[iValues.length];
		iButtonEnabled = new boolean[iValues.length];
		Arrays.fill(iButtonEnabled, true);
		for(int i=0; i < iButtons.length; ++i) {
			JToggleButton tb = new BG_TToggleButton(iIcons[i]);
			tb.setInheritsPopupMenu(true);
			tb.setFocusPainted(false);
			tb.setOpaque(false);
			tb.setFocusable(false);
			if (iToolTips != null) {
				tb.setToolTipText(iToolTips[i]);
			}
			if(BG_TSystem.MAC_OS_X) {
				tb.putClientProperty("JButton.buttonType", "segmented");
				if (i == 0) {
					tb.putClientProperty("JButton.segmentPosition", "first");
				} else {
					tb.putClientProperty("JButton.segmentPosition", "middle");
				}
			} else {
				// Non-Mac value buttons reuse the smart name button's computed margin so every
				// button in the row gets the same height.
				tb.setMargin(iSmartnameButton.getMargin());
			}
			iButtons[i] = tb;
		}

		// Create the tool bar and put the buttons in it
		JToolBar tb = new JToolBar();
		tb.setInheritsPopupMenu(true);
		tb.setOpaque(false);
		tb.setFloatable(false);
		tb.setRollover(true);
		tb.setFocusable(false);
		tb.setBorder(BorderFactory.createEmptyBorder());
		for(int i=0; i < iButtons.length; ++i) {
			tb.add(iButtons[i]);
		}
		tb.add(iSmartnameButton);
		if(BG_TSystem.MAC_OS_X) {
			tb.setBorder(BorderFactory.createEmptyBorder(-2,-2,-2,0));
		}

		iHyperlinkLabel = new HyperlinkLabel(Loc.translate("tgc.hyperlink.edit"));
		
		// One group holds the value buttons and the smart name button, so selecting any of them
		// deselects the rest.
		ButtonGroup group = new ButtonGroup();
		ToggleButtonActionHandler abh = new ToggleButtonActionHandler();
		for(int i=0; i< iButtons.length; ++i) {
			JToggleButton button = iButtons[i];
			group.add(button);
			button.addActionListener(abh);
		}
		group.add(iSmartnameButton);
		iSmartnameButton.addActionListener(new SmartNameButtonActionHandler());

		addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable));
		setComponentPopupMenu(new ComponentPopupMenu());

		// Finish the layout.
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		add(tb);
		add(Box.createHorizontalStrut(10));
		add(iHyperlinkLabel);
		add(Box.createHorizontalGlue());

		// The editor set here is what the popup menu's edit action uses; without one that action
		// is left out.
		setSmartNameEditor(SN_TDlg.getDefaultEditor());
	}

	public void setDisplayName(String aDisplayName) {
		iPublishable.setDisplayName(aDisplayName);
	}

	public void setIconAt(Icon aIcon, int aIndex) {
		iButtons[aIndex].setIcon(aIcon);
	}
	
	/**
	 * The stored flag is combined with the group's enabled state, so disabling a button while the
	 * group is disabled still holds after the group is re-enabled.
	 */
	public void setButtonEnabled(boolean aEnabled, int aIndex) {
		iButtonEnabled[aIndex] = aEnabled;
		iButtons[aIndex].setEnabled(iEnabled && aEnabled);
	}
	
	public void setHyperlinkVisible(boolean aVisible) {
		iHyperlinkLabel.setVisible(aVisible);
	}
	
	/**
	 * The smart name button and the link follow only the group flag, because they have no
	 * per-button flag.
	 */
	@Override
	public void setEnabled(boolean aEnabled) {
		iEnabled = aEnabled;
		for(int i=0; i < iButtons.length; ++i) {
			iButtons[i].setEnabled(iEnabled && iButtonEnabled[i]);
		}
		iSmartnameButton.setEnabled(iEnabled);
		iHyperlinkLabel.setEnabled(iEnabled);
	}

	public Insets getInsetableMarginInsets() {
		if(BG_TSystem.MAC_OS_X) {
			return new Insets(0,3,0,0);
		} else {
			return null;
		}
	}
	
	/**
	 * Trace: with values {"A","B"} and option "B", button 1 is selected; a template string not
	 * among the values selects the smart name button; null, a plain string or any other unmatched
	 * value falls back to button 0, so iValues must not be empty. setSelected fires no action
	 * event, so this does not write back to the model.
	 */
	public void update() {
		final Object value = iModel.getOption(iOption);
		int valueIndex = -1;
		for(int i=0; i < iValues.length; ++i) {
			if(iValues[i].equals(value)) {
				valueIndex = i;
				break;
			}
		}
		String stringValue = null;
		if(valueIndex == -1 && value instanceof String) {
			stringValue = (String) value;
			// A string without templates is treated as unmatched and falls through to the first
			// button.
			if(!SmartName.ContainsTemplates(stringValue)) {
				stringValue = null;
			}
	    }
		if(valueIndex >= 0) {
			iButtons[valueIndex].setSelected(true);
		} else if(stringValue != null) {
			iSmartnameButton.setSelected(true);
		} else {
			iButtons[0].setSelected(true);
		}
		if(stringValue != null) {
			SmartName sn = getSmartNameOf(stringValue);
			String text=stringValue;
			if(sn != null) {
				// The tooltip shows the matched smart name's GUI text, or the raw model string
				// when no known smart name matches it.
				text = sn.getGUIString();
			}
			iSmartnameButton.setToolTipText(text);
		} else {
			iSmartnameButton.setToolTipText(null);
		}
	}

	public void BGFree() {
		if(iPublishable != null) {
			// Nulling the helper afterwards makes any later call to BGFree do nothing.
			iPublishable.deactivate(false);
			iPublishable = null;
		}
	}

	private void setSmartNameEditor(SN_ISmartNameEditor aEditor) {
		iSNEditor = aEditor;
	}
	
	private String getOptionName() {
		return iOption;
	}
	
	private TGF_IOptions getOptionsModel() {
		return iModel;
	}
	
	/**
	 * Describes the option as a popup type pairing each caption with its value, marked smart so
	 * template strings are also allowed.
	 */
	private AT_ITypeInfo getTypeInfo() {
		Vector<String> vCaptions = new Vector<String>(Arrays.asList(iCaptions));
		Vector<Object> vOptions = new Vector<Object>(Arrays.asList(iValues));
		AT_TPopupType type = new AT_TPopupType(vCaptions, vOptions);
		type.setSmart(true);
		return type;
	}

    private void openSNFrame() {
        // Kept so that a cancelled dialog leaves the option as it was.
        Object oldValue = iModel.getOption(iOption);
        Window ancestorWnd = SwingUtilities.getWindowAncestor(this);
        
        SN_TDlg d = new SN_TDlg(ancestorWnd, true, iSNModel);
        d.setLocationRelativeTo(null);
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        d.setTitle(Loc.translate("tgc.title.selectsmartname"));
        d.getYesButton().setText(Loc.translate("applications.caption.SELECT"));

        // Preselects the current smart name in the dialog's model when the option already holds a
        // known template.
        if(oldValue instanceof String && SmartName.ContainsTemplates( (String)oldValue )) {
        	SmartName sn = getSmartNameOf((String) oldValue);
        	if(sn != null) {
        		iSNModel.SelectSN(sn);
        	}
        }
        
        d.setVisible(true);

        // The result is read once setVisible returns. The closing update() also resets the buttons
        // after a cancel, since the group had already moved the selection to the smart name button
        // when it was clicked.
        if (d.getOption().equals(BG_TOptionPane.Option.YES)) {
        	String smartNameAsString = d.getSmartName().getModelString();
        	iModel.setOption(iOption, smartNameAsString);
        } else {
        	iModel.setOption(iOption, oldValue);
        }
        update();
    }

    /**
     * Matches by model string ignoring case, skips null entries, and returns the first match or
     * null.
     */
    private SmartName getSmartNameOf(String aStringValue) {
		final Vector<SmartName> smartNames = iSNModel.GetSmartNames();
    	for(SmartName sn : smartNames) {
    		if(sn != null && aStringValue.equalsIgnoreCase(sn.getModelString())) {
    			return sn;
    		}
    	}
    	return null;
    }
	
	/**
	 * Writes the value of the selected value button and clears the smart name tooltip. When only
	 * the smart name button is selected, nothing is written here, because that button has its own
	 * handler.
	 */
	private class ToggleButtonActionHandler implements ActionListener {
		public void actionPerformed(ActionEvent aE) {
			int selected =-1;
			for(int i=0; i<iButtons.length; ++i) {
				if(iButtons[i].isSelected()) {
					selected = i;
					break;
				}
			}
			if(selected >= 0) {
				iModel.setOption(iOption, iValues[selected]);
				iSmartnameButton.setToolTipText(null);
			}
		}
	}

	private class SmartNameButtonActionHandler implements ActionListener {
		public void actionPerformed(ActionEvent aE) {
			openSNFrame();
		}
	}
	
	private class ComponentPopupMenu extends JPopupMenu {
		public void show(Component aInvoker, int aX, int aY) {
			// The menu is rebuilt each time it is shown, so the edit action appears only while the
			// option currently holds a smart name and an editor is set.
			removeAll();

			// If this component handles a smart name template, add an action for editing it
			if(iSNEditor != null && TGFS_TEditSmartNameAction.isSmartNameValue(iModel, getOptionName())) {
				Window ancestorWnd = SwingUtilities.getWindowAncestor(TGC_TTemplateToggleGroup.this);
				add(new TGFS_TEditSmartNameAction(ancestorWnd, iModel, getOptionName(), iSNModel, iSNEditor));
				addSeparator();
			}

			add(new TGFS_TCopyParameterValueAction(iModel, getOptionName()));

			super.show(aInvoker, aX, aY);
		}
	}

	
	/**
	 * The underline comes from HTML markup; mText keeps the plain text so a disabled link can drop
	 * the underline.
	 */
	private class HyperlinkLabel extends TGC_TLabel {
		
		private String mText;
		
		public HyperlinkLabel(String aText) {
			super("<html><u>" + aText + "</u></html>");
			mText = aText;
			setForeground(Color.BLUE);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			addMouseListener(new MouseHandler());
		}
		
		@Override 
		public Dimension getMaximumSize() {
			// Capping the maximum size at the preferred size stops BoxLayout from stretching the
			// label, leaving the spare width to the trailing glue.
			return getPreferredSize();
		}
		
		@Override
		public void setEnabled(boolean aEnabled) {
			if(!aEnabled) {
				setText(mText);
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				
			} else {
				setText("<html><u>" + mText + "</u></html>");
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			super.setEnabled(aEnabled);
		}
		
		private class MouseHandler extends MouseAdapter {
			
			/**
			 * Set by a press on the enabled label and cleared on every release, so the dialog
			 * opens only when press and release both land on the label.
			 */
			private boolean mArmed=false;
			
	        public void mousePressed(MouseEvent e) {
	            if(HyperlinkLabel.this.isEnabled()) {
	            	mArmed=true;
	            }
	        }
	        
	        public void mouseReleased(MouseEvent e) {
	            // A left-button release outside the label, or one not preceded by a press while
	            // enabled, does not open the dialog.
	            if(mArmed && HyperlinkLabel.this.contains(e.getPoint()) && e.getButton() == MouseEvent.BUTTON1) {
	        		TGC_TTemplateToggleGroup.this.openSNFrame();
	            }
	            mArmed=false;
	        }
	        
	        
		        public void mouseEntered(MouseEvent e) {
		            if(HyperlinkLabel.this.isEnabled()) {
		                HyperlinkLabel.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));    
		            }
		        }
		    
	         
		        public void mouseExited(MouseEvent e) {
		            if(HyperlinkLabel.this.isEnabled()) {
		                HyperlinkLabel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));                
		            }
		        }
		    }
		
	    }


	private static class PublishableEditor extends TGFS_TAbstractPublishableEditor {

		public PublishableEditor(TGC_TTemplateToggleGroup aEditorComponent) {
			super(aEditorComponent);
		}

		/**
		 * Returns the editor's current value; the editor component writes to its own model, so
		 * this reads that model.
		 */
		protected Object launch() {
			TGC_TTemplateToggleGroup tgc = (TGC_TTemplateToggleGroup) getEditorComponent();
			return tgc.getOptionsModel().getOption(tgc.getOptionName()); 
		}
		
		protected void update(Object aValue) {
			TGC_TTemplateToggleGroup tgc = (TGC_TTemplateToggleGroup) getEditorComponent();
			tgc.getOptionsModel().setOption(tgc.getOptionName(), aValue);
			tgc.update();
		}
	}

	private static class Publishable extends TGFS_TAbstractPublishable {
		
		public Publishable(TGC_TTemplateToggleGroup aComponent) {
			// Fixed construction flags passed to the base publishable.
			super(aComponent, true, false);
		}
		
		protected AT_ITypeInfo createTypeInfo() {
			return ((TGC_TTemplateToggleGroup)getComponent()).getTypeInfo();
		}
		
		public String getOptionName() {
			return ((TGC_TTemplateToggleGroup)getComponent()).getOptionName();
		}
		
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			TGC_TTemplateToggleGroup tc = (TGC_TTemplateToggleGroup) getComponent();
			// Returns null when the component has no options model.
			return (tc.getOptionsModel() == null ? null : tc.getOptionsModel().getPublicParametersModel());
		}

		/**
		 * Copies the current value into a fresh single-option model, so the editor component works
		 * on its own model. It shares this component's value, icon, caption and tooltip arrays and
		 * its smart name model.
		 */
		protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
			TGC_TTemplateToggleGroup tc = (TGC_TTemplateToggleGroup) getComponent();
			TGF_TSimpleOptionsModel model = new TGF_TSimpleOptionsModel();
			model.setOption(getOptionName(), tc.getOptionsModel().getOption(getOptionName()));
			TGC_TTemplateToggleGroup editorComponent = new TGC_TTemplateToggleGroup(model, getOptionName(), tc.iValues, tc.iIcons, tc.iCaptions, tc.iToolTips, tc.iSNModel);
			return new PublishableEditor(editorComponent);
		}
	}
}
