package com.ralletor.bg.core.io.pitstoptask.client;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Allow to select a list of action.
 */
@SuppressWarnings("serial")
public class PitStopTask_TActionsList extends JPanel
{
	/**
	 * Created last in the constructor, because it is handed this panel.
	 */
	private Publishable iPublishable;
	
	protected String iOptionsKey;
	protected TGF_IOptions iOptionsModel;

	protected DefaultListModel iListModel;

	protected ActionListener iBrowseButtonListener;
	protected ActionListener iActionsButtonListener;
	protected ActionsDataListener iActionsDataListener;
	protected ActionsSelectionListener iActionsSelectionListener;
	
	/**
	 * May be null; the Add button then takes the PitStop root from the config server.
	 */
	protected BG_TURL iFolder;
	// The list
	protected JList iList;

	protected JButton iAdd;
	protected JButton iRemove;	
	protected JButton iMoveUp;
	protected JButton iMoveDown;

	/**
	 * Initialize component with specific options model
	 * @param aOptionsModel options model
	 * @param aOptionsKey option name in the already provided model
	 */
	public PitStopTask_TActionsList(TGF_IOptions aOptionsModel, String aOptionsKey, BG_TURL aFolder)
		{
		super();
		iFolder = aFolder;
		iOptionsKey = aOptionsKey;
		iOptionsModel = aOptionsModel;

		iBrowseButtonListener = new BrowseButtonListener();
		iActionsButtonListener = new ActionsButtonListener();
		iActionsDataListener = new ActionsDataListener();
		iActionsSelectionListener = new ActionsSelectionListener();


		// Create list
		iList = new JList();
		iListModel = new DefaultListModel();
		iList.setModel(iListModel);
		iList.setCellRenderer(new MyListCellRenderer());

		// Create buttons
		iAdd = new JButton();
		iAdd.setText(Loc.translate("PitStopTask.Preflight.btnAddAction.text"));

		iRemove = new JButton();
		iRemove.setText(Loc.translate("PitStopTask.Preflight.btnRemoveAction.text"));
		iMoveUp = new JButton();
		iMoveUp.setText(Loc.translate("PitStopTask.Preflight.btnMoveUp.text"));
		iMoveDown = new JButton();
		iMoveDown.setText(Loc.translate("PitStopTask.Preflight.btnMoveDown.text"));
		
		// Create layout
      	this.setLayout(new GridBagLayout());

		// Add scroll pane / list
       	GridBagConstraints lGridBagConstraints = new GridBagConstraints();
      	lGridBagConstraints.gridx = 0;
      	lGridBagConstraints.gridy = 0;
      	lGridBagConstraints.fill = GridBagConstraints.BOTH;
      	lGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      	// Only the list has weight, so it takes all extra space and the buttons keep their
      	// preferred width.
      	lGridBagConstraints.weightx = 0.5;
      	lGridBagConstraints.weighty = 0.5;
      	// Spans the four rows that hold the four buttons in column 1.
      	lGridBagConstraints.gridheight = 4;
		
		JScrollPane scrollpane = new JScrollPane(iList);
		scrollpane.setMinimumSize(new Dimension(300, 100));
		this.add(scrollpane, lGridBagConstraints);
		
		// Add Add button
       	GridBagConstraints iAddButtonConstraints = new GridBagConstraints();
      	iAddButtonConstraints.gridx = 1;
      	iAddButtonConstraints.gridy = 0;
      	iAddButtonConstraints.fill = GridBagConstraints.HORIZONTAL;
      	iAddButtonConstraints.anchor = GridBagConstraints.BASELINE;
      	iAddButtonConstraints.insets = new Insets(0, 6, 0, 0);
		this.add(iAdd, iAddButtonConstraints);
		
		// Add Remove button
       	GridBagConstraints iRemoveButtonConstraints = new GridBagConstraints();
       	iRemoveButtonConstraints.gridx = 1;
       	iRemoveButtonConstraints.gridy = 1;
       	iRemoveButtonConstraints.fill = GridBagConstraints.HORIZONTAL;
       	iRemoveButtonConstraints.anchor = GridBagConstraints.BASELINE;
       	iRemoveButtonConstraints.insets = new Insets(0, 6, 0, 0);
		this.add(iRemove, iRemoveButtonConstraints);
		
		// Add iMoveUp button
       	GridBagConstraints iMoveUpButtonConstraints = new GridBagConstraints();
       	iMoveUpButtonConstraints.gridx = 1;
       	iMoveUpButtonConstraints.gridy = 2;
       	iMoveUpButtonConstraints.fill = GridBagConstraints.HORIZONTAL;
       	iMoveUpButtonConstraints.anchor = GridBagConstraints.BASELINE;
       	iMoveUpButtonConstraints.insets = new Insets(0, 6, 0, 0);
		this.add(iMoveUp, iMoveUpButtonConstraints);

		// Add iMoveDown button
       	GridBagConstraints iMoveDownButtonConstraints = new GridBagConstraints();
       	iMoveDownButtonConstraints.gridx = 1;
       	iMoveDownButtonConstraints.gridy = 3;
       	iMoveDownButtonConstraints.fill = GridBagConstraints.HORIZONTAL;
       	iMoveDownButtonConstraints.anchor = GridBagConstraints.BASELINE;
       	iMoveDownButtonConstraints.insets = new Insets(0, 6, 0, 0);
		this.add(iMoveDown, iMoveDownButtonConstraints);

		iPublishable = new Publishable(this);
		// Nothing is selected yet, so Remove, Move Up and Move Down start disabled.
		UpdateActionListButtons(-1);
        }
	
	/**
	 * Remove and the move buttons are left alone because their state follows the selection.
	 */
	public void setEnabled(boolean aEnabled)
		{
		super.setEnabled(aEnabled);
		iList.setEnabled(aEnabled);
		iAdd.setEnabled(aEnabled);
		}

	// Setup user actions
	public void addNotify()
		{
		// Listeners are attached only while the panel is displayed, so update() calls made before
		// that do not write back through launch().
		super.addNotify();
		iList.addListSelectionListener(iActionsSelectionListener);		
		iListModel.addListDataListener(iActionsDataListener);		
		iAdd.addActionListener(iBrowseButtonListener);
		iRemove.addActionListener(iActionsButtonListener);
		iMoveUp.addActionListener(iActionsButtonListener);
		iMoveDown.addActionListener(iActionsButtonListener);
		}

	// Release user actions
	public void removeNotify()
		{
		// Detached again so a hidden panel no longer writes to the options model.
		super.removeNotify();
		iList.removeListSelectionListener(iActionsSelectionListener);		
		iListModel.removeListDataListener(iActionsDataListener);		
		iAdd.removeActionListener(iBrowseButtonListener);
		iRemove.removeActionListener(iActionsButtonListener);
		iMoveUp.removeActionListener(iActionsButtonListener);
		iMoveDown.removeActionListener(iActionsButtonListener);
		}

	/**
	 * Clear the action list.
	 */
	public void clear()
		{
		iListModel.clear();
		}

	/**
	 * Get the option name
	 */
	public String getOptionName()
		{
		return iOptionsKey;
		}

	/**
	 * Get the options model
	 * @return the allocate options model
	 */
	public TGF_IOptions getOptionsModel()
		{
		return iOptionsModel;
		}

	public BG_TURL getFolder() {
		return iFolder;
	}
	
	public void setFolder(BG_TURL aFolder) {
		iFolder = aFolder;
		// Reloads the list from the options model after the folder change.
		update();
	}

	/**
	 * Return true is public parameter support
	 * @return true if option is added to public parameter model
	 */
	public boolean getAllowPublicParameterSupport()
		{
		return iPublishable.getAllowPublicParameterSupport();
		}

	public String getDisplayName()
		{
		return iPublishable.getDisplayName();
		}

	/**
	 * Set if this option is publishable. In the later case it will be added
	 * (or removed) to the model public parameter list
	 * @param aAllowPublicParameterSupport
	 * true if this option is publishable
	 */
	public void setAllowPublicParameterSupport(boolean aAllowPublicParameterSupport)
		{
		iPublishable.setAllowPublicParameterSupport(aAllowPublicParameterSupport);
		}

	/**
	 * Set the user name that is display in the public parameter panel when this
	 * option is publishable
	 * @param text
	 */
	public void setDisplayName(String text)
		{
		iPublishable.setDisplayName(text);
		}

	/**
	 * Update the list from its value into the options model.<br><br>
	 */
	public void update()
		{
		// The option is read before clear(), which may fire the data listener and store an empty
		// list.
		Object o = iOptionsModel.getOption(iOptionsKey);
		BG_TList list = null;
		// A single URL becomes a one-item list; null or any other type gives an empty list.
		if (o instanceof BG_TURL) {
			list = new BG_TList(); 
			list.addElement((BG_TURL)o);
		} else if (o instanceof BG_TList) {
			list = (BG_TList)o;
		} else {
			list = new BG_TList();
		}
		iListModel.clear();
		Enumeration e = list.elements();
		while (e.hasMoreElements())
			{
			BG_TURL s = (BG_TURL)e.nextElement();
			// Appending at size() keeps the stored order.
			iListModel.add(iListModel.size(), s);
			}
		}
	/**
	 * Store the current list of actions into the options model.<br><br>
	 */
	public void launch()
		{
		BG_TList list = new BG_TList();
		Enumeration e = iListModel.elements();
		while (e.hasMoreElements())
			{
			BG_TURL s = (BG_TURL)e.nextElement();
			list.addElement(s);
			}
			 
		// Always stores a BG_TList, even for zero or one action.
		iOptionsModel.setOption(iOptionsKey, list);
		}
	
	private void UpdateActionListButtons(int aSelectedIndex) {
	    // -1 means no selection; Move Up needs an item above and Move Down an item below.
	    iMoveUp.setEnabled(aSelectedIndex > 0);
	    iMoveDown.setEnabled((aSelectedIndex >= 0) && (aSelectedIndex < (iListModel.size() - 1)));
	    iRemove.setEnabled(aSelectedIndex >= 0);
	}
	
	private static class Publishable extends TGFS_TAbstractPublishable
		{
		public Publishable(PitStopTask_TActionsList aComponent)
			{
			super(aComponent);
			}

		protected AT_ITypeInfo createTypeInfo()
			{
			// Published type is a list of URLs whose names end in ".eal".
			return new AT_TListType(new AT_TURLType(".*\\.(eal)$"));
			}

		public String getOptionName()
			{
			return ((PitStopTask_TActionsList)getComponent()).getOptionName();
			}

		public TGFS_TPublicParametersModel getPublicParametersModel()
			{
			PitStopTask_TActionsList component = (PitStopTask_TActionsList)getComponent();
			// Without an options model there is no public parameters model, so null is returned.
			return component.getOptionsModel() == null ? null : component.getOptionsModel().getPublicParametersModel();
			}

		protected TGFS_TAbstractPublishableEditor getPublishableEditor()
			{
			PitStopTask_TActionsList component = (PitStopTask_TActionsList)getComponent();
			// The editor works on its own simple options model with the same key and folder, so
			// edits reach this panel only through the value Editor.launch returns.
			PitStopTask_TActionsList editor = new PitStopTask_TActionsList(new TGF_TSimpleOptionsModel(), component.getOptionName(), component.getFolder());
			return new Editor(editor);
			}
		}

	private static class Editor extends TGFS_TAbstractPublishableEditor
		{
		public Editor(PitStopTask_TActionsList aEditorComponent)
			{
			super(aEditorComponent);
			}

		protected Object launch()
			{
			PitStopTask_TActionsList editorComponent = (PitStopTask_TActionsList)getEditorComponent();
			editorComponent.launch();
			// Returns the list that launch() has just stored under the key.
			return editorComponent.getOptionsModel().getOption(editorComponent.getOptionName());
			}

		protected void update(Object aOption)
			{
			PitStopTask_TActionsList editorComponent = (PitStopTask_TActionsList)getEditorComponent();
			
			// The value is stored first so that update() reads it back into the list.
			editorComponent.getOptionsModel().setOption(editorComponent.getOptionName(), aOption);
			editorComponent.update();
			}
		}
	
	/**
	 * If an action is added or remove then update the options model  
	 **/
	private class ActionsDataListener implements ListDataListener {
		/**
		 * Sent after the indexed adjacent elements are added
		 */
		public void intervalAdded(ListDataEvent aEvent) {
			// Every change writes the whole list back, so while attached the option mirrors the
			// list.
			launch();
		}

		/**
		 * Sent after the indexed adjacent elements are removed
		 */
		public void intervalRemoved(ListDataEvent aEvent) {
			launch();
		}

		/**
		 * Sent when the contents of the list has changed in a way that's too complex to characterize with one of the other methods.
		 */
		public void contentsChanged(ListDataEvent e) {
			launch();
		}		
	}

	/**
	 * Change the buttons state following list selection changes
	 **/
	private class ActionsSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent aEvent) {
			// Skips intermediate events while the selection is still being dragged.
			if (!aEvent.getValueIsAdjusting()) {
				UpdateActionListButtons(iList.getSelectedIndex());
	    	}
		}
	}
	
	private class ActionsButtonListener implements java.awt.event.ActionListener
		{
		/**
		 * Called by action listener to remove or move the selected action.
		 * @param aEvent
		 * the context the action takes place.
		 */
		public void actionPerformed(java.awt.event.ActionEvent aEvent)
			{
			// -1 when nothing is selected, in which case every button does nothing.
			int selectedIndex = iList.getSelectedIndex();
			
			if (selectedIndex >= 0 ) {
				if (aEvent.getSource() == iRemove) {
					iListModel.remove(selectedIndex);
				} else if (aEvent.getSource() == iMoveUp) {
			        if (selectedIndex > 0) {
			            // Copy is inserted above and the original, shifted to selectedIndex + 1,
			            // is removed; with [A,B,C,D] and index 2 this gives [A,C,B,C,D], then
			            // [A,C,B,D]. Each step fires launch().
			            iListModel.add(selectedIndex - 1, iListModel.get(selectedIndex));
			            iListModel.remove(selectedIndex + 1);
			            iList.setSelectedValue(iListModel.get(selectedIndex - 1), true);
			        }
				} else if (aEvent.getSource() == iMoveDown) {
			        // The last item cannot move down.
			        if (selectedIndex < iListModel.size() - 1) {
			            // Inserting at selectedIndex + 2 puts the copy after the next item, and
			            // may equal size(), which appends; with [A,B,C] and index 0 this gives
			            // [A,B,A,C], then [B,A,C].
			            iListModel.add(selectedIndex + 2, iListModel.get(selectedIndex));
			            iListModel.remove(selectedIndex);
			            iList.setSelectedValue(iListModel.get(selectedIndex + 1), true);
			        }
				}
			}
			}
		}

	private class BrowseButtonListener implements java.awt.event.ActionListener
		{

	    private GenChooser iChooser = null;

	    private GenChooser getChooser(BG_TURL folder) throws Exception
	    {
	        // The chooser is built once; later calls ignore the folder argument.
	        if(iChooser == null)
	        {
	            // use the given folder as chooser root, if possible
	            try
	            {
	                // A null folder or any failure while setting up the folder chooser falls back
	                // to a plain file chooser.
	                if (folder != null)
	                {
	                    iChooser = new GenChooser(new ProfileMgr(folder, "PitStop Root"));
	                    iChooser.setCurrentDirectory(new FileResource(folder,false));
	                }
	            }
	            catch (Exception exception)
	            {
	                // fall back to the default file chooser below
	            }

	            if (iChooser == null) {
	                iChooser = new GenChooser(new FileResourceMgr());
	            }
	        }

	        return iChooser;
	    }
		
		/**
		 * Called by action listener.
		 * @param aEvent
		 * the context the action takes place.
		 */
		public void actionPerformed(java.awt.event.ActionEvent aEvent)
			{
			try {
				// Add button
				if (aEvent.getSource() == iAdd) {
				    BG_TURL filePath = iFolder;
				    
				    if( filePath == null )
				    {
				        CFS_TProxy configServer = Finder.getConfigServer();
				        
				        try
				        {
				            filePath = (BG_TURL)configServer.Get("Resources/Tasks/PitStop/RootDir");
				        }
				        catch(Exception exception)
				        {
				            filePath = new BG_TURL("file://" +
				                    configServer.GetHost() +
				                    "/PitStop");
				            System.out.println("Default root folder = " +
				                    filePath.toString());
				        }
				    } 
				    
				    GenChooser chooser = getChooser(filePath);
				    // 0: the user approved the selection
					if (0 == chooser.showDialog(
							BGUtilities.WindowForComponent((Component)aEvent.getSource()), Loc.translate("PitStopTask.Preflight.selectAction.title"))) 
					{
						IResource r = chooser.getSelectedFile();
						
						try {
							BG_TURL path = BG_TURL.FromString2(r.getLocalizedPath());
							
							// The chosen path is appended at the end of the list.
							iListModel.add(iListModel.size(), path);
							// The chosen path becomes the folder that getFolder() returns and that
							// later editors start from.
							iFolder = path;
							launch();
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
				System.out.println("errror");
				e.printStackTrace();
			}
		
			}
		}
	
	private class MyListCellRenderer extends DefaultListCellRenderer {
		/**
		 * Return a component that has been configured to display the specified value.
		 * That component's paint method is then called to "render" the cell.
		 * @param list
		 * @param value
		 * @param index
		 * @param isSelected
		 * @param cellHasFocus
		 */
		public Component getListCellRendererComponent(JList list,
				Object value,
				int index,                                                  
				boolean isSelected,
				boolean cellHasFocus) {
			
			Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			BG_TURL url;
			// Items that are not BG_TURL keep the default text rendering.
			if (value instanceof BG_TURL && component instanceof JLabel) {
				url = (BG_TURL)value;
				((JLabel)(component)).setText(url.toString2());
			} else {
				System.out.println("MyListCellRenderer - Unexpected list item = " + value.getClass().getName());
			}
			
			return component;
		}
	}
}
