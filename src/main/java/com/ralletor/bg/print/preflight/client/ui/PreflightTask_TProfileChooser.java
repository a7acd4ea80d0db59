/*
 * Shows a row with an editable combo box of profile files and a browse button, and stores the
 * chosen file as a BG_TURL option under a fixed key in an options model. update() fills the combo
 * by walking the folder in iFolder recursively, then selects whatever value the options model
 * already holds. Picking an item, pressing Enter in the editor, or approving the browse dialog
 * calls launch(), which writes the selection back to the model. The action listeners are attached
 * only in addNotify and removed in removeNotify. The nested Publishable and Editor let the panel
 * act as a public parameter limited to .ppp and .kfp URLs.
 */
package com.ralletor.bg.print.preflight.client.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class PreflightTask_TProfileChooser extends JPanel 
{	
	/**
	 * Adapter that the display-name and public-parameter getters and setters delegate to.
	 */
	private Publishable iPublishable;
	protected String iOptionsKey;
	protected String iButtonName;
	protected TGF_IOptions iOptionsModel;
	protected JComboBox iCombo;
	protected JButton iButton;
	protected DefaultComboBoxModel iComboModel;
	/**
	 * Root folder scanned by update() and used as the browse dialog's file system view; when null
	 * the combo is left empty.
	 */
	protected BG_TURL iFolder;
	/**
	 * Listeners are kept as fields so the same instances can be detached in update() and
	 * removeNotify().
	 */
	protected ActionListener iComboListener;
	protected ActionListener iBrowseListener;

	PreflightTask_TProfileChooser(TGF_IOptions aOptions,
			String aOptionsKey, String aButtonName, BG_TURL aFolder)
	{
		super();
		iFolder = aFolder;
		iOptionsKey = aOptionsKey;
		iButtonName = aButtonName;
		iOptionsModel = aOptions;

		iComboListener = new ComboListener();
		iBrowseListener = new BrowseListener();
		
		iCombo = new JComboBox();
		iComboModel = new DefaultComboBoxModel();
		iCombo.setModel(iComboModel);
        // Items are BG_TURL objects, so a custom editor turns typed text into a BG_TURL and the
        // renderer shows each URL through toString2().
        iCombo.setEditable(true);
        iCombo.setEditor(new MyComboEditor());
        iCombo.setRenderer(new MyListCellRenderer());

		iButton = new JButton();
		iButton.setText(iButtonName);

		setLayout(new GridBagLayout());
		GridBagConstraints lConstraints = new GridBagConstraints();
		lConstraints.gridx = 0;
		lConstraints.gridy = 0;
		lConstraints.fill = GridBagConstraints.HORIZONTAL;
		lConstraints.anchor = GridBagConstraints.NORTHWEST;
		lConstraints.insets = new Insets(0, 0, 0, 6);
		// Only the combo gets horizontal weight, so it takes all extra width while the button
		// keeps its preferred size.
		lConstraints.weightx = 0.5;
		
		add(iCombo, lConstraints);

		GridBagConstraints lButtonConstraints = new GridBagConstraints();
		lButtonConstraints.gridx = 1;
		lButtonConstraints.gridy = 0;
		lButtonConstraints.fill = GridBagConstraints.HORIZONTAL;
		lButtonConstraints.anchor = GridBagConstraints.NORTHWEST;
		lButtonConstraints.insets = new Insets(0, 6, 0, 0);

		add(iButton, lButtonConstraints);

		iPublishable = new Publishable(this);
	}

	/**
	 * A container's enabled state does not reach its children, so the combo and button are set
	 * explicitly.
	 */
	public void setEnabled(boolean aEnabled)
	{
		super.setEnabled(aEnabled);
		iCombo.setEnabled(aEnabled);
		iButton.setEnabled(aEnabled);
	}

	public void setButtonSize(int aButtonWidth, int aButtonHeight)
	{
		// Keeps the button's current position and changes only its size.
		iButton.setBounds(iButton.getX(), iButton.getY(), aButtonWidth, aButtonHeight);
	}

	public void addNotify()
	{
		super.addNotify();
		iCombo.addActionListener(iComboListener);
		iButton.addActionListener(iBrowseListener);
	}

	public void removeNotify()
	{
		super.removeNotify();
		iCombo.removeActionListener(iComboListener);
		iButton.removeActionListener(iBrowseListener);
	}

	public String getOptionName()
	{
		return iOptionsKey;
	}

	public TGF_IOptions getOptionsModel()
	{
		return iOptionsModel;
	}

	public String getButtonName()
	{ 
		return iButtonName;
	}

	public BG_TURL getFolder()
	{ 
		return iFolder;
	}

	/**
	 * Changing the folder rescans it at once, so the combo list always matches the current folder.
	 */
	public void setFolder(
			BG_TURL aFolder
			)
	{ 
		iFolder = aFolder;
		update();
	}

	public boolean getAllowPublicParameterSupport()
	{
		return iPublishable.getAllowPublicParameterSupport();
	}

	public String getDisplayName()
	{ 
		return iPublishable.getDisplayName();
	}

	public void setAllowPublicParameterSupport(boolean aAllowPublicParameterSupport)
	{
		iPublishable.setAllowPublicParameterSupport(aAllowPublicParameterSupport);
	}

	public void setDisplayName(String aDisplayName)
	{ 
		iPublishable.setDisplayName(aDisplayName);
	}

	/**
	 * Writes the current selection to the options model under iOptionsKey; a null selection leaves
	 * the stored option unchanged.
	 */
	public void launch()
	{
		Object comboItem = iCombo.getSelectedItem();
		if (comboItem != null)
		{
			System.out.println("PreflightTask_TProfileChooser.launch = " + comboItem.toString());
			iOptionsModel.setOption(iOptionsKey, (BG_TURL) comboItem);
		}
	}

	public void update()
	{
		// Refilling the model and calling setSelectedItem fire action events; with the listener
		// detached they cannot call launch() and overwrite the stored option with an intermediate
		// selection.
		iCombo.removeActionListener(iComboListener);
		try
		{
			iComboModel.removeAllElements();
			if (iFolder != null)
			{
				ProfileMgr cmgr = new ProfileMgr(iFolder, "");
				getFolderContent(iComboModel, cmgr, iFolder);
			}
			iCombo.configureEditor(iCombo.getEditor(), new BG_TURL("file:///"));
		}
		catch (Exception e)
		{
		}
		// Runs even if the folder scan threw, so the stored option is still shown.
		BG_TURL curVal = (BG_TURL) (iOptionsModel.getOption(iOptionsKey));
		iCombo.setSelectedItem(curVal);
		if (curVal != null)
		{
			// A null value is skipped because MyComboEditor ignores non-URL items, which leaves
			// the editor blank from the earlier clear.
			iCombo.getEditor().setItem(curVal);
		}
		iCombo.addActionListener(iComboListener);
	}

	/**
	 * Depth-first walk: files are appended in the order getResources returns them and directories
	 * are descended into, so nested profiles end up in one flat list. A null or empty result adds
	 * nothing.
	 */
	private void getFolderContent(DefaultComboBoxModel aModel, IResourceMgr aManager, BG_TURL aFileRes) throws Exception
	{
		IResource[] resArr = aManager.getResources(new FileResource(aFileRes, false, true),true);
		if (resArr != null && resArr.length > 0)
		{
			for (int i = 0; i < resArr.length; i++)
			{
				BG_TURL newFileRes =  new BG_TURL(resArr[i].getPath());

				if (!resArr[i].isDirectory())
				{
					aModel.addElement(newFileRes);
				}
				else
				{
					getFolderContent(aModel, aManager, newFileRes); //recursive
				}
			}	
		}
	}

	/**
	 * Fires on selection changes and on Enter in the editor, and each time stores the selection.
	 */
	private class ComboListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			launch();
		}
	}

	private class BrowseListener implements ActionListener
	{
		/**
		 * Created on the first click and reused afterwards.
		 */
		private GenChooser iChooser;

		private GenChooser getChooser() throws Exception
		{
			if (iChooser == null)
			{
			   iChooser = new GenChooser(new FileResourceMgr());
			}
			return iChooser;
		}


		public void actionPerformed(ActionEvent e)
		{

			try
			{
				// A fresh ProfileMgr is built on every click, so a folder changed through
				// setFolder is picked up.
				ProfileMgr originalMgr = new ProfileMgr(iFolder, "");
				GenChooser chooser = getChooser();

				if (e.getSource() == iButton)
				{
					chooser.setFileSystemView(originalMgr); 
					BG_TURL iFile = (BG_TURL)iCombo.getSelectedItem();
					if (iFile != null)
					{
						// Preselects the current combo entry so the dialog opens on it.
						chooser.setSelectedFile(new FileResource(iFile));
					}

					int returnVal = chooser.showDialog(null, Loc.translate("preflight.PreflightPanel.selectProfile.title"));
					if(returnVal == JFileChooser.APPROVE_OPTION)
					{
						IResource selectedFile = chooser.getSelectedFile(); 
						BG_TURL fileURL=null;
						try
						{
							fileURL = BG_TURL.FromString2(selectedFile.getLocalizedPath());  
							// setSelectedItem already triggers ComboListener while it is attached,
							// so launch() can store the same value twice.
							iCombo.setSelectedItem(fileURL); 
							launch();
						}
						catch(Exception ef)
						{
						}
					}
				}
			}
			catch (Exception ef)
			{
				System.out.println("errror");
				ef.printStackTrace();
			}
		}
	}

	private class MyComboEditor extends BasicComboBoxEditor
	{
		private BG_TURL oldValue;

        public MyComboEditor() 
        {
            super();
            if (BG_TUtils.RunningOnMacX())
            {
                // On Mac OS X the default editor field is replaced by a plain JTextField.
                editor = new JTextField();
            }
        }

        public Object getItem() 
        {
			Object newValue = super.getItem();
			try
			{
				BG_TURL bgpath = null;
				if (newValue.toString().length() > 0)
				{
					bgpath = BG_TURL.FromString2(((String) newValue));
				}
				else
				{
					bgpath =  new BG_TURL("file:///");
				}
				oldValue = bgpath ;
			}
			catch (Exception ef)
			{
				System.out.println("error during getItem");
				ef.printStackTrace();
			}

			return oldValue;
	    }
        
		/**
		 * Only BG_TURL items are shown; anything else, null included, leaves the field's text
		 * unchanged.
		 */
		public void setItem(Object anObject) 
		{
			if (anObject instanceof BG_TURL)
			{
				oldValue = (BG_TURL) anObject;
				String ret = oldValue.toString2();
				if (ret.equals("file:///"))
				{
					super.setItem("");
				}
				else
				{
					super.setItem(ret);
				}
			}
		}
	}

	/**
	 * Shows each URL in the drop-down list in the same toString2() form the editor uses.
	 */
	private class MyListCellRenderer extends DefaultListCellRenderer 
	{

        public Component getListCellRendererComponent(
           JList list, Object value, int index, boolean isSelected, boolean hasFocus) 
        {
           Component ret = super.getListCellRendererComponent( list, value, index, isSelected, hasFocus );
           if (value instanceof BG_TURL && ret instanceof JLabel)
           {
        	   BG_TURL bgpath = (BG_TURL) value;
        	   ((JLabel) ret).setText(bgpath.toString2());
           }
           return ret;
        }
     }


	private static class Publishable extends TGFS_TAbstractPublishable 
	{
		public Publishable(
				PreflightTask_TProfileChooser aComponent
		)
		{
			super(aComponent);
		}

		protected AT_ITypeInfo createTypeInfo()
		{
			// Accepts only URLs ending in .ppp or .kfp, matched case-sensitively: "x/b.kfp"
			// matches, "x/b.KFP" does not.
			return new AT_TURLType(".*\\.(ppp|kfp)$");
		}

		public String getOptionName()
		{
			PreflightTask_TProfileChooser lComponent = (PreflightTask_TProfileChooser) getComponent();
			return lComponent.getOptionName();
		}

		public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			PreflightTask_TProfileChooser lComponent = 
				(PreflightTask_TProfileChooser) getComponent();
			// With no options model there is no public parameters model, and null is returned.
			return (lComponent.getOptionsModel() == null) ?
					null : 
						lComponent.getOptionsModel().getPublicParametersModel();
		}

		/**
		 * The editor gets its own panel with the same key, button label and folder but a new
		 * TGF_TSimpleOptionsModel, so editing does not write into the original component's
		 * options.
		 */
		protected TGFS_TAbstractPublishableEditor getPublishableEditor()
		{
			PreflightTask_TProfileChooser lComponent = 
				(PreflightTask_TProfileChooser) getComponent();

			PreflightTask_TProfileChooser lPanel = new PreflightTask_TProfileChooser(new TGF_TSimpleOptionsModel(), 
					lComponent.getOptionName(), 
					lComponent.getButtonName(),
					lComponent.getFolder()
			);
			return new Editor(lPanel);

		}
	}

	private static class Editor extends TGFS_TAbstractPublishableEditor
	{

		public Editor(
				PreflightTask_TProfileChooser aComponent)
		{
			super(aComponent);
		}

		/**
		 * Stores the editor panel's selection in its private model and returns that stored value.
		 */
		protected Object launch()
		{
			PreflightTask_TProfileChooser lPanel = (PreflightTask_TProfileChooser) getEditorComponent();
			lPanel.launch();
			return lPanel.getOptionsModel().getOption(lPanel.getOptionName());
		}

		protected void update(Object aValue)
		{
			PreflightTask_TProfileChooser lPanel = (PreflightTask_TProfileChooser) getEditorComponent();
			// Stores the value first so the update() call below selects it in the refilled combo.
			lPanel.getOptionsModel().setOption(lPanel.getOptionName(), aValue);
			lPanel.update();
		}
	}
}
