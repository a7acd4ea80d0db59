/*
 * A Swing test panel that connects to a merge queue service on a host, lists image sets and merge
 * queues, filters a merge queue's images by grouping-key values, and submits a one-image XML job
 * for a chosen device and drum. The Connect handler gets a service from the factory, attaches the
 * two event handlers and calls update(), which fills the image-set table, the image-source combo
 * and the grouping-key labels. Choosing an image source starts using that queue and then refills
 * the grouping-key combos, the image list, the device combo and the drum combo, in that order. The
 * shared mUpdating flag makes the combo action handlers ignore events raised while code is
 * refilling combos. Previews are fetched by a SwingWorker into a map that the list renderer reads,
 * and service events refresh only the views they affect.
 */
package com.dorviza.dfs.aeclient.test;

import com.dorviza.dfs.aeclient.MQ_IEventListener;
import com.dorviza.dfs.aeclient.MQ_IService;
import com.dorviza.dfs.aeclient.MQ_IStateEventListener;
import com.dorviza.dfs.aeclient.MQ_TEvent;
import com.dorviza.dfs.aeclient.MQ_TServiceFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * GUI test application to verify all the functionality of the merge queue
 * client to the Automation Engine.
 */
public class MQ_TTestPanel extends JPanel {	
	/**
	 * Size of the label and combo arrays; update() and getSelectedGrouping() index these arrays by
	 * grouping-key position, so the service is expected to report at most nine grouping keys.
	 */
	private final int MAX_GROUPING_KEY_COUNT = 9;
	private JTextField mHostField;
	private JButton mConnectButton;
	private JButton mSaveCuttingSpecButton;
	private JButton mReleaseLocksButton;
	private JTextField mImageSearchField;
	private JTable mImageSetsTable;
	private JButton mLoadImageSetButton;
	private JComboBox mImageSourceCombo;
	private JLabel[] mGroupingKeyLabels;
	private JComboBox[] mGroupingKeyCombos;
	private JList mImageList;
	private JComboBox mDeviceCombo;
	private JComboBox mDrumCombo;
	private JButton mSubmitButton;
	private JLabel mStatusLabel;
	private JFileChooser mFileChooser;
	/**
	 * Null until Connect succeeds; most handlers and update methods return early or clear their
	 * view while it is null.
	 */
	private MQ_IService mMergeQueueService;
	private MQ_IEventListener mMergeQueueEventHandler;
	private MQ_IStateEventListener mMergeQueueStateEventHandler;
	/**
	 * Written only in ImagePreviewsTask.process on the event thread and read by ImageRenderer;
	 * updateImageList clears it together with the list it belongs to.
	 */
	private Hashtable<String, Icon> mImageIdToPreviewIcon; //to connect the preview images with the images of the merge queue
	/**
	 * Not a counter: each update method sets it true and back to false in its own finally, so once
	 * a nested update returns the flag is already false even if an outer method is still running.
	 */
	private boolean mUpdating = false;			//while true, the action handlers ignore the events caused by the updates
	
	/**
	 * Icon to display if an image preview was not generated yet.
	 */
	private static final Icon IMAGE_PREVIEW_PLACEHOLDER_ICON = new ImagePreviewPlaceholderIcon();

	/**
	 * @see #initialize()
	 */
	public MQ_TTestPanel(){
		initialize();
	}

	/**
	 * @param aMergeQueueService An instance of the merge queue service.
	 */
	public void setMergeQueueService(MQ_IService aMergeQueueService){ //setter method
		// Detaching from the old service first keeps events of a replaced service from reaching
		// this panel; the same two handler objects built in initialize() are reused for every
		// service, and passing null only detaches.
		if(mMergeQueueService != null){ //previous service
			mMergeQueueService.removeEventListener(mMergeQueueEventHandler);//merge queue event handlers
			mMergeQueueService.removeMergeQueueStateEventListener(mMergeQueueStateEventHandler);//merge queue state event handlers
		}

		mMergeQueueService = aMergeQueueService;
		
		//for each new merge queue service
		if(mMergeQueueService != null){
			mMergeQueueService.addEventListener(mMergeQueueEventHandler);//for images in AE
			mMergeQueueService.addMergeQueueStateEventListener(mMergeQueueStateEventHandler);//for merge queue state change
		}
	}
	
	/**
	 * Reads the data from the merge queue service and updates the panel.
	 */
	public void update() throws Exception{
		// Before Connect there is nothing to read, so the labels and combos keep their initial
		// hidden state.
		if(mMergeQueueService == null){
			return;
		}
		updateImageSetsTable(); //populate image sets table
		updateImageSourceCombo(); //populate dropdown
		//now the grouping keys
		
		Vector groupingKeys = mMergeQueueService.getGroupingKeys();
		//shows one label and combo per grouping key, hides the rest
		for(int i = 0; i < MAX_GROUPING_KEY_COUNT; ++i){
			// Key i is bound to row i of the label and combo arrays; with three grouping keys rows
			// 0 to 2 are shown and rows 3 to 8 hidden. Only labels and visibility are set here;
			// the combos get their values in updateGroupingKeyCombos once a merge queue is chosen.
			if(i < groupingKeys.size()){
				Hashtable groupingKey = (Hashtable) groupingKeys.get(i);
				// A key with no "DisplayName" falls back to its "Name", so a key named
				// "Resolution" without a display name gets the label "Resolution:".
				String groupingKeyName = (String) groupingKey.get("DisplayName");
				if(groupingKeyName == null)
				{
					groupingKeyName = (String) groupingKey.get("Name");
				}
				groupingKeyName += ":";
				mGroupingKeyLabels[i].setText(groupingKeyName);
				mGroupingKeyLabels[i].setVisible(true);
				mGroupingKeyCombos[i].setVisible(true);
			} else {
				mGroupingKeyLabels[i].setVisible(false);			//not visible since these grouping keys are not used
				mGroupingKeyCombos[i].setVisible(false);
			}
		}
		
		// Newly shown grouping rows can make the form taller than the window.
		requestResize(); //grows the window if needed
	}
	
	/**
	 * Status line used by the Connect and image-source handlers; ImageSourceActionHandler clears
	 * it with "" on each new selection.
	 */
	public void setStatus(String aStatus){
		mStatusLabel.setText(aStatus);
	}
	
	/**
	 * Shutdown of this panel (should be called when this panel is no longer being used).
	 */
	public void dispose(){
		// Closes the service but keeps the registered listeners and the field as they are.
		if(mMergeQueueService != null){
			mMergeQueueService.close();
		}
	}
	
	private void initialize(){
		setLayout(new BorderLayout());
		mImageIdToPreviewIcon = new Hashtable<String, Icon>();
		
		//the first item in the dropdown is left empty (Working Folder)
		Vector imageSourceChoices = new Vector();
		// Index 0 holds "" for the Working Folder; because "" is not a Hashtable, every update
		// method treats it as "no merge queue" and clears its view.
		imageSourceChoices.add("");
		
		//Instantiating the individual components of the merge queue client test app
		mHostField = new JTextField(15); //char number, big enough to fit IP adress
		mHostField.setText("localhost");
		mConnectButton = new JButton("Connect");
		mSaveCuttingSpecButton = new JButton("Save Cutting Specification");
		mReleaseLocksButton = new JButton("Release MQ Locks");
		mImageSearchField = new JTextField(20);
		// Every column of this model returns the whole image-set Hashtable, so the renderers set
		// on columns 0 to 4 below decide what is shown and must stay in the order of COLUMN_NAMES.
		mImageSetsTable = new JTable(new ImageSetsTableModel());
		mImageSetsTable.setFillsViewportHeight(true);  //table completely filled with white color if there is no data
		// The visible table height is exactly six rows: with a row height of 16 pixels the
		// viewport is 96 pixels tall, while the width stays at the table's default.
		mImageSetsTable.setPreferredScrollableViewportSize(new Dimension(
				mImageSetsTable.getPreferredScrollableViewportSize().width,
				mImageSetsTable.getRowHeight() * 6));
		mImageSetsTable.getColumnModel().getColumn(0).setCellRenderer(new NumberOfImagesRenderer()); //custom renderers to visualise the data
		mImageSetsTable.getColumnModel().getColumn(1).setCellRenderer(new CombinedAreaRenderer());
		mImageSetsTable.getColumnModel().getColumn(2).setCellRenderer(new DueDateRenderer());
		mImageSetsTable.getColumnModel().getColumn(2).setPreferredWidth(150);
		mImageSetsTable.getColumnModel().getColumn(3).setCellRenderer(new GroupingRenderer());
		mImageSetsTable.getColumnModel().getColumn(3).setPreferredWidth(200);
		mImageSetsTable.getColumnModel().getColumn(4).setCellRenderer(new FileNamesRenderer());
		mImageSetsTable.getColumnModel().getColumn(4).setPreferredWidth(200);
		// Without grid lines, the one-pixel vertical spacing leaves a thin gap between rows.
		mImageSetsTable.setShowGrid(false);
		mImageSetsTable.setIntercellSpacing(new Dimension(0, 1));
		JScrollPane imageSetsScrollPane = new JScrollPane(mImageSetsTable);
		mLoadImageSetButton = new JButton("Load Image Set");
		mImageSourceCombo = new GridBagComboBox(imageSourceChoices); //class defined at the end of this class
		// Wraps the combo's own renderer so look-and-feel colours and borders are kept while name
		// and count are drawn as separate labels.
		mImageSourceCombo.setRenderer(new ImageSourceRenderer(mImageSourceCombo.getRenderer()));
		mImageSourceCombo.setSelectedIndex(0);
		mGroupingKeyLabels = new JLabel[MAX_GROUPING_KEY_COUNT];
		mGroupingKeyCombos = new JComboBox[MAX_GROUPING_KEY_COUNT];
		// All nine rows are created hidden up front; update() later shows only as many rows as the
		// service has grouping keys.
		for(int i = 0; i < MAX_GROUPING_KEY_COUNT; ++i){
			mGroupingKeyLabels[i] = new JLabel();
			mGroupingKeyLabels[i].setVisible(false);
			mGroupingKeyCombos[i] = new GridBagComboBox();
			mGroupingKeyCombos[i].setVisible(false);
		}
		mImageList = new JList(new DefaultListModel());
		// Wrapping the list's default renderer keeps its selection colours and only adds the
		// preview icon and the special backgrounds.
		mImageList.setCellRenderer(new ImageRenderer(mImageList.getCellRenderer()));
		JScrollPane imageListScrollPane = new JScrollPane(mImageList);
		mDeviceCombo = new GridBagComboBox();
		// Devices are Hashtables, so without this renderer the combo would show their toString
		// form.
		mDeviceCombo.setRenderer(new DeviceRenderer(mDeviceCombo.getRenderer()));
		mDrumCombo = new GridBagComboBox();
		mSubmitButton = new JButton("Submit");
		mStatusLabel = new JLabel(" "); //non-empty text so that the label gets the height of a text line
		mFileChooser = new JFileChooser();
		
		// The form is a GridBagLayout with labels right-aligned on the baseline in the first
		// column and items after them; a constraint with gridwidth REMAINDER ends the current row.
		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.anchor = GridBagConstraints.BASELINE_TRAILING;
		labelConstraints.insets.top = 5;
		
		GridBagConstraints itemConstraints = new GridBagConstraints();
		//for all columns
		itemConstraints.gridwidth = GridBagConstraints.REMAINDER;
		itemConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
		itemConstraints.insets.top = 5;
		itemConstraints.insets.left = 5;
		
		// Not REMAINDER, so the host field shares its row with the three buttons and takes the
		// spare width through weightx.
		GridBagConstraints halfItemConstraints = new GridBagConstraints();
		halfItemConstraints.weightx = 1; //takes the available horizontal space
		halfItemConstraints.fill = GridBagConstraints.HORIZONTAL; //fills in the whole horizontal width of its cell
		halfItemConstraints.insets.top = 5;
		halfItemConstraints.insets.left = 5;
		halfItemConstraints.anchor = GridBagConstraints.BASELINE;
		
		GridBagConstraints buttonConstraints = new GridBagConstraints();
		buttonConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
		buttonConstraints.insets.top = 5;
		buttonConstraints.insets.left = 5;
		
		// Cloned so that the stretch and row-ending settings do not change halfItemConstraints,
		// which the host field still uses.
		GridBagConstraints bottomStretchConstraints = (GridBagConstraints) halfItemConstraints.clone();
		bottomStretchConstraints.gridwidth = GridBagConstraints.REMAINDER;
		bottomStretchConstraints.weighty = 1; //takes the available vertical space
		bottomStretchConstraints.fill = GridBagConstraints.BOTH; //fills its cell horizontally and vertically
		
		// Used for components that sit alone on their row but should hug the right edge, such as
		// the search field and the Load and Submit buttons.
		GridBagConstraints buttonPositioningConstraints = (GridBagConstraints) itemConstraints.clone();
		buttonPositioningConstraints.anchor = GridBagConstraints.BASELINE_TRAILING;
		
		// Separators span the whole row with extra space above them to mark sections.
		GridBagConstraints sectionDividerConstraints = new GridBagConstraints();
		sectionDividerConstraints.weightx = 1;
		sectionDividerConstraints.fill = GridBagConstraints.HORIZONTAL;
		sectionDividerConstraints.gridwidth = GridBagConstraints.REMAINDER;
		sectionDividerConstraints.insets.top = 10;
		sectionDividerConstraints.insets.bottom =5;
		
		GridBagConstraints halfStretchConstraints = (GridBagConstraints) halfItemConstraints.clone();
		halfStretchConstraints.gridwidth = GridBagConstraints.REMAINDER;
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(20, 10, 10, 10));
		
		// Declared here and reused as the loop counter for the grouping rows below.
		int i=0;
		//start adding all the individual elements
		panel.add(new JLabel("Automation Engine Server:"), labelConstraints);
		// The first row holds the host field and the three buttons; the Release button's REMAINDER
		// constraint closes the row.
		panel.add(mHostField, halfItemConstraints);
		panel.add(mConnectButton, buttonConstraints);
		panel.add(mSaveCuttingSpecButton, buttonConstraints);
		panel.add(mReleaseLocksButton, itemConstraints);
		panel.add(new JSeparator(), sectionDividerConstraints);
		// The search field sits on its own row, right-aligned above the image-set table it
		// filters.
		panel.add(mImageSearchField, buttonPositioningConstraints);
		panel.add(new JLabel("Image Sets:"), labelConstraints);
		panel.add(imageSetsScrollPane, halfStretchConstraints); //fill all available horizontal space
		panel.add(mLoadImageSetButton, buttonPositioningConstraints);
		panel.add(new JSeparator(), sectionDividerConstraints);
		// GridBagLayout keeps its own copy of the constraints given to add(), so changing the
		// anchors here affects only the "Images From" row; they are set back to baseline anchors
		// right after it.
		labelConstraints.anchor = GridBagConstraints.LINE_END;
		itemConstraints.anchor = GridBagConstraints.LINE_START;
		panel.add(new JLabel("Images From:"), labelConstraints);
		panel.add(mImageSourceCombo, itemConstraints);
		labelConstraints.anchor = GridBagConstraints.BASELINE_TRAILING;
		itemConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
		
		// Adding the pairs in index order places grouping key i on the i-th grouping row of the
		// form.
		for(i = 0; i < MAX_GROUPING_KEY_COUNT; ++i){
			panel.add(mGroupingKeyLabels[i], labelConstraints);
			panel.add(mGroupingKeyCombos[i], itemConstraints);
		}
		panel.add(new JLabel("Images:"), labelConstraints);
		// The image list is the only component with weighty, so extra window height goes to it.
		panel.add(imageListScrollPane, bottomStretchConstraints);
		panel.add(new JLabel("Device:"), labelConstraints);  
		panel.add(mDeviceCombo, itemConstraints);
		panel.add(new JLabel("Drum:"), labelConstraints);
		panel.add(mDrumCombo, itemConstraints);
		panel.add(new JLabel(""), labelConstraints); //empty label so that the submit button goes in the item column
		panel.add(mSubmitButton, buttonPositioningConstraints);
		
		JPanel statusPanel = new JPanel(new BorderLayout());
		statusPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		statusPanel.add(mStatusLabel, BorderLayout.CENTER);
		
		add(panel, BorderLayout.CENTER);
		add(statusPanel, BorderLayout.PAGE_END);
		
		// Each control gets its own handler; the combo handlers first check mUpdating so
		// programmatic refills do not trigger them.
		mConnectButton.addActionListener(new ConnectActionHandler());
		mSaveCuttingSpecButton.addActionListener(new SaveCuttingSpecActionHandler());
		mReleaseLocksButton.addActionListener(new ReleaseMQLocksActionHandler());
		mLoadImageSetButton.addActionListener(new LoadImageSetActionHandler());
		mImageSourceCombo.addActionListener(new ImageSourceActionHandler());
		mSubmitButton.addActionListener(new SubmitActionHandler());
		GroupingKeyActionHandler groupingKeyActionHandler = new GroupingKeyActionHandler();
		for(JComboBox combo : mGroupingKeyCombos){ //one shared handler for all grouping key combos
			combo.addActionListener(groupingKeyActionHandler);
		}
		mDeviceCombo.addActionListener(new DeviceActionHandler());
		
		// Created once and attached to whichever service setMergeQueueService receives.
		mMergeQueueEventHandler = new MergeQueueEventHandler();
		mMergeQueueStateEventHandler = new MergeQueueStateEventHandler();
		// Each edit of the search text re-queries the image sets with the whole current text.
		mImageSearchField.getDocument().addDocumentListener(new ImageSearchFieldDocumentHandler());
		
		//Minimum sizes from preferred sizes (min dimensions when the window is resized smaller)
		imageListScrollPane.setMinimumSize(imageListScrollPane.getPreferredSize()); 
		// GridBagLayout falls back to minimum sizes when the container is smaller than the
		// preferred layout; pinning the minimum to the preferred size keeps these components from
		// collapsing.
		imageSetsScrollPane.setMinimumSize(imageSetsScrollPane.getPreferredSize());
		mImageSearchField.setMinimumSize(mImageSearchField.getPreferredSize());
	}
	
	private void requestResize(){
		// Has no effect until the panel has been put into a window.
		Window ancestorWindow = SwingUtilities.getWindowAncestor(this);
		if(ancestorWindow != null){
			Dimension preferredSize = ancestorWindow.getPreferredSize(); // request that window resizes itself as necessary 
			Dimension currentSize = ancestorWindow.getSize();
			// The window only grows and keeps its width: at 800 by 500 with a preferred height of
			// 620 it becomes 800 by 620, while a preferred height of 500 or less changes nothing.
			if(preferredSize.height > currentSize.height){
				ancestorWindow.setSize(currentSize.width, preferredSize.height);
			}
		}
	}
	
	/**
	 * Builds a map from each grouping key's "Name" (not its display name) to the value selected in
	 * the combo at the same index; combos with no selection are left out, so with no merge queue
	 * chosen the map is empty.
	 */
	private Hashtable<String, Object> getSelectedGrouping() throws Exception{  // return current selection
		Vector groupingKeys = mMergeQueueService.getGroupingKeys();
		Hashtable<String, Object> grouping = new Hashtable<String, Object>(groupingKeys.size());
		for(int i = 0; i < groupingKeys.size(); ++i){
			//Takes the available grouping keys to create new Hashtable
			Hashtable groupingKey = (Hashtable) groupingKeys.get(i);
			if(mGroupingKeyCombos[i].getSelectedItem() != null){
				grouping.put((String) groupingKey.get("Name"), mGroupingKeyCombos[i].getSelectedItem());
			} 
		}
		
		return grouping;
	}
	
	private void updateImageSourceCombo() throws Exception{
		try{
			// Blocks ImageSourceActionHandler while removeAllItems and addItem change the combo's
			// selection.
			mUpdating = true;
			// Captured before clearing so the finally below can put the selection back.
			Object selectedImageSource = mImageSourceCombo.getSelectedItem(); //currently selected item in combo before the items get deleted
			try{
				mImageSourceCombo.removeAllItems();
				mImageSourceCombo.addItem("");
				// Returning here still runs both finally blocks, so the selection is restored and
				// the flag reset.
				if(mMergeQueueService == null){
					return;
				}
				for(Object mergeQueue : mMergeQueueService.listMergeQueues()){
					mImageSourceCombo.addItem(mergeQueue);
				}
			} finally{
				int selectedIndex = -1;
				// A merge queue is found again by its "Name" in the new list rather than by
				// identity; if that queue is no longer listed, or nothing was selected, the index
				// is -1 and the combo ends up with no selection without any handler running.
				if("".equals(selectedImageSource)){  //the working folder was selected before
					selectedIndex = 0; 
				} else if(selectedImageSource instanceof Hashtable){
					selectedIndex = indexOfMergeQueue((String) ((Hashtable) selectedImageSource).get("Name")); //where did entry go
				}
				
				mImageSourceCombo.setSelectedIndex(selectedIndex);
			}
		} finally{
			mUpdating = false;
		}
	}
	
	/**
	 * If aSelectedImageSource is currently active, then keep the selected items
	 * of the grouping key combos. Else, select the first item from each combo.
	 */
	private void updateGroupingKeyCombos(Object aSelectedImageSource) throws Exception{
		try{
			mUpdating = true;
			// Saved before clearing so each combo can keep its value if the new queue still offers
			// it.
			Object[] selectedItems = new Object[MAX_GROUPING_KEY_COUNT];
			for(int i = 0; i < MAX_GROUPING_KEY_COUNT; ++i){
				selectedItems[i] = mGroupingKeyCombos[i].getSelectedItem();
			}
			
			try{
				for(int i = 0; i < MAX_GROUPING_KEY_COUNT; ++i){				
					mGroupingKeyCombos[i].removeAllItems();
				}
				
				// Early returns still go through the finally blocks; the combos then stay empty.
				if(mMergeQueueService == null){
					return;
				}
				
				// The Working Folder entry "" or no selection leaves every grouping combo empty.
				if(!(aSelectedImageSource instanceof Hashtable)){
					return;
				}
				String selectedMq = (String) ((Hashtable) aSelectedImageSource).get("Name");
				Vector groupingKeys = mMergeQueueService.getGroupingKeys(); //information of the grouping keys
				
				Hashtable groupingKeyValues = mMergeQueueService.getGroupingKeyValues(selectedMq); //values of the grouping keys in the selected merge queue
				for(int i = 0; i < groupingKeys.size(); ++i){
					// Values are looked up by the key's "Name"; a key with no values in this queue
					// keeps an empty combo while later keys are still filled.
					Vector groupingKeyValueSet = (Vector) groupingKeyValues.get(((Hashtable) groupingKeys.get(i)).get("Name"));
					if(groupingKeyValueSet == null)
					{
						continue;
					}
					for(Object groupingKeyValue : groupingKeyValueSet){
						mGroupingKeyCombos[i].addItem(groupingKeyValue);
					}
				}
			} finally{
				for(int i = 0; i < MAX_GROUPING_KEY_COUNT; ++i){
					// A previous value still offered is re-selected; otherwise the first value
					// stays selected, so a combo that showed "A" and now holds "B" and "C" ends on
					// "B". Empty combos stay without a selection.
					mGroupingKeyCombos[i].setSelectedItem(selectedItems[i]);
					if(mGroupingKeyCombos[i].getSelectedIndex() == -1 && mGroupingKeyCombos[i].getItemCount() > 0){ //make sure one of the items is selected
						mGroupingKeyCombos[i].setSelectedIndex(0);
					}
				}
			}
		} finally{
			mUpdating = false;
		}
	}
	
	/**
	 * Clears the list and the preview map, then for a merge queue loads its images filtered by the
	 * current grouping selection and starts a preview task; with no service or the Working Folder
	 * the list stays empty.
	 */
	private void updateImageList(Object aSelectedImageSource) throws Exception{
		try{
			mUpdating = true;
			((DefaultListModel) mImageList.getModel()).clear();
			mImageIdToPreviewIcon.clear(); //old previews belong to the old images
			
			if(mMergeQueueService == null){
				return;
			}
			
			if(aSelectedImageSource instanceof Hashtable){
				String selectedMq = (String) ((Hashtable) aSelectedImageSource).get("Name");
				// Reads the grouping combos, which is why ImageSourceActionHandler refills them
				// before calling this method.
				Hashtable<String, Object> grouping = getSelectedGrouping();  //current selection of grouping keys
				Vector mergeQueueImages = mMergeQueueService.getMergeQueueImages(selectedMq, grouping);
				
				for(Object mergeQueueImage : mergeQueueImages){
					((DefaultListModel) mImageList.getModel()).addElement(mergeQueueImage);
				}

				// A new task is started for each reload; until its previews arrive the renderer
				// shows the placeholder icon.
				new ImagePreviewsTask(mergeQueueImages).execute();
			}
		} finally{
			mUpdating = false;
		}
	}
	
	/**
	 * Empties the table model, fetches the image sets matching the search text and sorts them by
	 * image count before firing a full data change.
	 */
	private void updateImageSetsTable() throws Exception{
		try{
			mUpdating = true;
			((ImageSetsTableModel) mImageSetsTable.getModel()).setImageSets(null);
			if(mMergeQueueService == null){
				return;
			}
			
			Vector imageSets = mMergeQueueService.getImageSets(null, mImageSearchField.getText()); //get the image sets from AE, filtered by the search text
			
			// Sorts in descending order of "C-Count": for counts 3 and 7 the comparator returns 7
			// - 3 = 4, so the set with 7 images comes first. Each set must carry a Number under
			// that key.
			Collections.sort(imageSets, new Comparator<Hashtable<String, Object>>(){
				//sort the image sets by image count, descending order
				public int compare(Hashtable<String, Object> aImageSet1, Hashtable<String, Object> aImageSet2){
					Number imageCount1 = (Number) aImageSet1.get("C-Count");
					Number imageCount2 = (Number) aImageSet2.get("C-Count");
					return imageCount2.intValue() - imageCount1.intValue();
				}
			});
			
			((ImageSetsTableModel) mImageSetsTable.getModel()).setImageSets(imageSets);
			((ImageSetsTableModel) mImageSetsTable.getModel()).fireTableDataChanged();
		} finally{
			mUpdating = false;
		}
	}
	
	/**
	 * Fills the device combo for the chosen merge queue and prints the properties of the device
	 * that ends up selected.
	 */
	private void updateDeviceCombo(Object aSelectedImageSource) throws Exception{
		try{
			mUpdating = true;
			List<?> devices;
			// No service or no merge queue gives an empty list, which clears the combo through
			// updateCombo.
			if((mMergeQueueService == null)||!(aSelectedImageSource instanceof Hashtable)){
				devices = Collections.emptyList();
			} else{
				String selectedMq = (String) ((Hashtable) aSelectedImageSource).get("Name");
				devices = mMergeQueueService.listDevices(selectedMq);
			}
			
			updateCombo(mDeviceCombo, devices);
			// Nothing is printed when the combo has no device.
			printDeviceProperties((Hashtable) mDeviceCombo.getSelectedItem());
		} finally{
			mUpdating = false;
		}
	}
	
	/**
	 * Fills the drum combo for the given queue and device; it stays empty without a service,
	 * without a merge queue, for a device with no "ID", or for a TIFF device.
	 */
	private void updateDrumCombo(Object aSelectedImageSource, Hashtable<?, ?> aSelectedDevice) throws Exception{
		try{
			mUpdating = true;
			List<?> drums;
			String selectedDevice = getDeviceId(aSelectedDevice);
			if((mMergeQueueService == null)||!(aSelectedImageSource instanceof Hashtable)||(selectedDevice == null)){
				drums = Collections.emptyList();
			} else{
				String selectedMq = (String) ((Hashtable) aSelectedImageSource).get("Name");
				if(isTiffDevice(aSelectedDevice)){   //TIFF devices have no drums
					drums = Collections.emptyList();
				} else{
					drums = mMergeQueueService.listDrums(selectedMq, selectedDevice);
				}
			}
			
			updateCombo(mDrumCombo, drums);
		} finally{
			mUpdating = false;
		}
	}
	
	/**
	 * Null-safe; a device counts as TIFF only when its "Category" equals "TIFF" exactly.
	 */
	private static boolean isTiffDevice(Hashtable<?, ?> aDevice){
		if(aDevice == null){
			return false;
		}
		return "TIFF".equals(aDevice.get("Category"));
	}

	/**
	 * Replaces the combo's items and keeps the previous selection when it is among the new items,
	 * otherwise making sure the first item is selected; callers set mUpdating first because these
	 * changes fire the combo's action events.
	 */
	private static void updateCombo(JComboBox aCombo, List<?> aItems){
		Object selectedItem = aCombo.getSelectedItem(); //remembers the selected one, and tries to select it again
		try{
			aCombo.removeAllItems();
			Iterator<?> itemIterator = aItems.iterator();
			while(itemIterator.hasNext()){
				aCombo.addItem(itemIterator.next());
			}
		} finally{
			// Runs even if filling fails, so the combo never keeps a stale selection index.
			aCombo.setSelectedItem(selectedItem);
			if((aCombo.getSelectedIndex() == -1)&&(aCombo.getItemCount() > 0)){
				aCombo.setSelectedIndex(0);
			}
		}
	}
	
	/**
	 * A null device gives a null ID, which the drum update and Submit treat as "no device".
	 */
	private static String getDeviceId(Hashtable<?, ?> aDevice){
		String deviceId = null;
		if(aDevice != null){
			deviceId = (String) aDevice.get("ID");
		}
		return deviceId;
	}

//----------------------------------------------------------------------------------------------------
//
//	Debug output methods
//
//----------------------------------------------------------------------------------------------------
	
	private String getHost(){
		// The field text is passed to the factory as typed, without trimming.
		return mHostField.getText();
	}
	
	/**
	 * Debug output for an image set: fetches its images, asks for their information in one call
	 * keyed by "Id", merges each result into the matching image Hashtable and prints the list.
	 * Errors are printed, not passed on.
	 */
	private void printImages(Hashtable<?, ?> aImageSet){
		if(aImageSet == null){
			return;
		}
		System.out.println("Getting images for image set " + aImageSet);
		try{
			Vector images = mMergeQueueService.getMergeQueueImages((Hashtable<String, Object>) aImageSet);
			Vector imageIds = new Vector(images.size());
			for(int i = 0; i < images.size(); ++i){
				Hashtable mergeQueueImage = (Hashtable) images.get(i);
				// Collected first so the information for all images comes from a single service
				// call.
				imageIds.add((String) mergeQueueImage.get("Id"));
			}
			Hashtable imageInfos = mMergeQueueService.getImageInformation(imageIds);
			for(int i = 0; i < images.size(); ++i){
				Hashtable mergeQueueImage = (Hashtable) images.get(i);
				Hashtable imageInfo = (Hashtable) imageInfos.get((String) mergeQueueImage.get("Id"));
				if(imageInfo != null){  //merge the image information into the image
					mergeQueueImage.putAll(imageInfo);
				}
			}
			System.out.println(images);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Debug output of the device's properties, looked up by its "ID"; errors are only printed.
	 */
	private void printDeviceProperties(Hashtable<?, ?> aDevice){
		if(aDevice == null){
			return;
		}
		System.out.println("Getting device properties for " + aDevice.get("Name"));
		
		try{
			String deviceId = getDeviceId(aDevice);
			Hashtable deviceProperties = mMergeQueueService.getDeviceProperties(deviceId);
			System.out.println(deviceProperties);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Debug output: the plate type ID comes from the merge queue's "PlateType" entry and is
	 * resolved for the given device.
	 */
	private void printPlateType(Hashtable<?, ?> aDevice, Object aSelectedImageSource){
		if((aDevice == null)||!(aSelectedImageSource instanceof Hashtable)){
			return;
		}
		String selectedMq = (String) ((Hashtable) aSelectedImageSource).get("Name");
		System.out.println("Getting plate type for " + aDevice.get("Name") + " and " + selectedMq);
		
		try{
			Hashtable mergeQueue = mMergeQueueService.getMergeQueue(selectedMq);
			String plateTypeId = (String) mergeQueue.get("PlateType");
			String deviceId = getDeviceId(aDevice);
			Hashtable plateType = mMergeQueueService.getPlateType(deviceId, plateTypeId);
			System.out.println(plateType);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

//----------------------------------------------------------------------------------------------------
//
//	Addition to read-out files
//
//----------------------------------------------------------------------------------------------------

	// reads all lines of a file
	private static java.util.List<String> readAllLines(File aFile, java.nio.charset.Charset aCharset) throws IOException
	{
		// readLine strips line terminators and an empty file yields an empty list; closing in the
		// finally releases the file even when reading throws.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(aFile), aCharset));
		try
		{
			ArrayList<String> result = new ArrayList<String>();
			String line = null;
			while((line = reader.readLine()) != null)
			{
				result.add(line);
			}
			return result;
		} 
		finally
		{
			reader.close();
		}
	}

//----------------------------------------------------------------------------------------------------
//
//	Inner classes
//
//----------------------------------------------------------------------------------------------------
	
	private class ImageSourceRenderer implements ListCellRenderer  //shows the name and the image count of an image source
	{ 
		/**
		 * The combo's original renderer, which supplies colours, borders and the base label.
		 */
		private ListCellRenderer mDelegate;
		private JLabel mNameLabel;
		private JLabel mCountLabel;
		/**
		 * Returned in place of the delegate's label so the combo gets the preferred size and
		 * baseline defined in DelegateContainer.
		 */
		private DelegateContainer mDelegateContainer;
		
		public ImageSourceRenderer(ListCellRenderer aDelegate)
		{
			mDelegate = aDelegate;
			mNameLabel = new JLabel();
			mCountLabel = new JLabel();
			mDelegateContainer = new DelegateContainer(new BorderLayout());
			mDelegateContainer.setOpaque(false);
		}
		
		/**
		 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
		 */
		public Component getListCellRendererComponent(JList aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus)
		{
			// "" maps to "Working Folder" with no count; any other value that is not a Hashtable
			// leaves both strings empty.
			String imageSourceName = "";
			String imageSourceCount = "";
			
			if("".equals(aValue))
			{imageSourceName = "Working Folder";
									imageSourceCount ="";}
			else if(aValue instanceof Hashtable)
			{imageSourceName = "AE - " + ((Hashtable) aValue).get("Name");
			// While the queue's "Busy" entry is Boolean.TRUE the count is replaced by "(busy)";
			// otherwise {Name "Q1", Count 4} shows "AE - Q1" and "(4)".
			if(Boolean.TRUE.equals(((Hashtable) aValue).get("Busy")))
			{imageSourceCount = "(busy)";}
			else
			{imageSourceCount = "(" + ((Hashtable) aValue).get("Count") + ")";}}
			
			// The delegate is called with the combined text so it applies selection colours and
			// borders for this cell; its text is cleared again below.
			Component delegateComponent = mDelegate.getListCellRendererComponent(aList, imageSourceName + " " + imageSourceCount, aIndex, aIsSelected, aCellHasFocus);
			if(delegateComponent instanceof JLabel)
			{
				// The container, labels and delegate label are reused for every cell, so the
				// children from the previous call are removed first.
				mDelegateContainer.removeAll();
				JLabel superLabel = (JLabel) delegateComponent;
				superLabel.removeAll();
				superLabel.setText(""); //need to reset that, else it overlaps the child labels
				superLabel.setLayout(new BorderLayout());
				
				mNameLabel.setText(imageSourceName);
				// The child labels copy the delegate's foreground and border so they follow the
				// selection state.
				mNameLabel.setForeground(superLabel.getForeground());
				mNameLabel.setBorder(superLabel.getBorder());
				
				mCountLabel.setText(imageSourceCount);
				mCountLabel.setForeground(superLabel.getForeground());
				mCountLabel.setBorder(superLabel.getBorder());
				
				superLabel.add(mNameLabel, BorderLayout.CENTER);
				if(aIndex != -1) //the count is only shown in the dropdown list
				{superLabel.add(mCountLabel, BorderLayout.LINE_END);}
				mDelegateContainer.add(superLabel, BorderLayout.CENTER);
				return mDelegateContainer;
			}
			else
			{
				// A renderer that does not return a JLabel shows name and count as one combined
				// string.
				return delegateComponent;
			}
		}
		
		/**
		 * Panel that sizes itself from the two child labels instead of from its layout.
		 */
		private class DelegateContainer extends JPanel
		{
			public DelegateContainer(LayoutManager aLayout)
			{
				super(aLayout);
			}
			
			public Dimension getPreferredSize()
			{
				Dimension preferredSize = new Dimension();
				// Width is name width plus a 10-pixel gap plus count width, for example 60 + 10 +
				// 25 = 95, even when the count label is not added; height comes from the name
				// label alone.
				preferredSize.width = mNameLabel.getPreferredSize().width + 10 + mCountLabel.getPreferredSize().width;
				preferredSize.height = mNameLabel.getPreferredSize().height;
				return preferredSize;
			}
			
			//takes the baseline of the name label
			public int getBaseline(int aWidth, int aHeight)
			{
				// Lets the closed combo line up with its "Images From:" label and keeps baseline
				// alignment in the dropdown.
				return mNameLabel.getBaseline(aWidth, aHeight);
			}
			
			public Component.BaselineResizeBehavior getBaselineResizeBehavior()
			{
				return mNameLabel.getBaselineResizeBehavior();
			}
		}
	}
	
	
	//-----------------------------------------------------------------------------------------
	// EventHandling stuff
	//-----------------------------------------------------------------------------------------
	private static class ConnectActionHandler implements ActionListener{ //represents connect button
		/**
		 * The handler is static, so it finds the panel by walking up from the clicked button.
		 */
		public void actionPerformed(ActionEvent aActionEvent){
			
			MQ_TTestPanel panel = (MQ_TTestPanel) SwingUtilities.getAncestorOfClass(MQ_TTestPanel.class, (Component) aActionEvent.getSource());
			try{
				MQ_TServiceFactory factory = MQ_TServiceFactory.getInstance(); 	//singleton
				String host = panel.getHost();
				MQ_IService mergeQueueService = factory.getMergeQueueService(host);
				// A version mismatch only shows a warning; the connection continues below.
				Hashtable infoVersion = mergeQueueService.compareVersions();
				if(!"Match".equals(infoVersion.get("Result"))){
					JOptionPane.showMessageDialog(panel, String.format("The version of the client (%1$s build %2$s) does not match the version of the server (%3$s build %4$s).\nPlease install and use a client that is the same version as the server.", infoVersion.get("ClientVersion"), infoVersion.get("ClientBuildNumber"), infoVersion.get("ServerVersion"), infoVersion.get("ServerBuildNumber")), "Version Mismatch", JOptionPane.WARNING_MESSAGE);
				}
			
				// Listeners are attached before update() so events arriving during or after the
				// first fill reach the panel.
				panel.setMergeQueueService(mergeQueueService);
				
				panel.update(); // update the panel
				panel.setStatus("Connected to " + host);
			} catch(Exception exception){
				// Any failure, including from the version check or update(), ends up in the status
				// line.
				panel.setStatus("Failed to connect - " + exception.getMessage());
				exception.printStackTrace();
			}
		}
	}
	
	//Saves the Cutting Specification
	private class SaveCuttingSpecActionHandler implements ActionListener
	{
		/**
		 * Sends a chosen local file to the service as a cutting specification; does nothing before
		 * Connect.
		 */
		public void actionPerformed(ActionEvent aActionEvent)
		{
			if(mMergeQueueService == null){
				return;
			}
			if(mFileChooser.showSaveDialog(MQ_TTestPanel.this) == JFileChooser.APPROVE_OPTION)
			{							
				File file = mFileChooser.getSelectedFile();
				try 
				{
					// The file is read as UTF-8 lines, and only its name, without the directory,
					// goes to the service.
					java.util.List<String> lines = readAllLines(file, java.nio.charset.Charset.forName("UTF-8"));
					mMergeQueueService.saveCuttingSpecification(file.getName(), new Vector<String>(lines));
					JOptionPane.showMessageDialog(MQ_TTestPanel.this,"Cutting specification '" + file.getName() + "' is saved successfully.", "Save Successful", JOptionPane.INFORMATION_MESSAGE);
				}
				catch(Exception e)
				{
					// Failures are only printed; no error dialog is shown.
					e.printStackTrace();
				}
			}
		}
	}

	//Button used to release the merge queue locks
	private class ReleaseMQLocksActionHandler implements ActionListener
	{
		/**
		 * Calls a no-argument method named shutdownFrip2JDFServer on the service by reflection.
		 * getDeclaredMethod searches only the service's own runtime class, not inherited methods,
		 * and setAccessible allows calling it when it is not public. If no such method exists, the
		 * NoSuchMethodException is caught and printed.
		 */
		public void actionPerformed(ActionEvent aActionEvent)
		{			
			if(mMergeQueueService == null)
			{
				return;
			}

			try 
				{											
					Class frip2JDFServiceClass =  mMergeQueueService.getClass();
					Method shutdownServerMethod = frip2JDFServiceClass.getDeclaredMethod("shutdownFrip2JDFServer");
					shutdownServerMethod.setAccessible(true);
					shutdownServerMethod.invoke(mMergeQueueService);
				}
			catch(Exception e)
			{
				e.printStackTrace();
			}							
		}
	}
	
	private class LoadImageSetActionHandler implements ActionListener{
		public void actionPerformed(ActionEvent aActionEvent){
			// -1 when no row is selected, in which case nothing happens.
			int selectedImageSetRowIndex = mImageSetsTable.getSelectedRow();
			if(selectedImageSetRowIndex >= 0)
			{
				// Column 0 returns the whole image-set Hashtable, like every column of this model.
				Hashtable selectedImageSet = (Hashtable) mImageSetsTable.getModel().getValueAt(selectedImageSetRowIndex, 0);
				
				printImages(selectedImageSet);
				
				// -1 when the set's "MQ" queue is not in the combo, which clears the combo's
				// selection.
				int selectedImageSourceIndex = indexOfMergeQueue((String) selectedImageSet.get("MQ")); //merge queue key of the hashtable 
				// The handler runs synchronously, so the queue is started and its grouping combos
				// are filled before the loop below selects the set's values.
				mImageSourceCombo.setSelectedIndex(selectedImageSourceIndex); // triggers the image source action handler
				
				try
				{
					mUpdating = true; //ignores the events coming from the grouping key combos
					Vector groupingKeys = mMergeQueueService.getGroupingKeys();
					for(int c = 0; c < groupingKeys.size(); ++c)
					{
						Hashtable groupingKey = (Hashtable) groupingKeys.get(c);
						// Each combo is set to the set's value under the key's "Name"; a value the
						// combo does not offer leaves its selection unchanged.
						mGroupingKeyCombos[c].setSelectedItem(selectedImageSet.get(groupingKey.get("Name")));
					}
					
					// Reloads the list for the set's grouping; updateImageList resets mUpdating in
					// its own finally before the finally below does.
					updateImageList(mImageSourceCombo.getSelectedItem());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{							
					mUpdating = false;
				}
			}						
		}
	}

	private class ImageSourceActionHandler implements ActionListener
	{		
		
		public void actionPerformed(ActionEvent aActionEvent)
		{
			// Selection changes made by the update methods are ignored here.
			if(mUpdating)
			{return;}
			
			setStatus("");
			if(mMergeQueueService == null)
			{return;}
			
			try 
			{
				// The current queue is released before a new one is started, also when the new
				// choice is the Working Folder; a failure is printed and the switch goes on.
				mMergeQueueService.stopUsingCurrentMergeQueue();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
							
			Object selectedImageSource = mImageSourceCombo.getSelectedItem();
			boolean isUsingMergeQueue = false;
			if(selectedImageSource instanceof Hashtable)
			{
				String mqName = (String) ((Hashtable) selectedImageSource).get("Name");
				try 
				{
					// false means the service refused the queue; the views are then cleared in the
					// else branch below.
					isUsingMergeQueue = mMergeQueueService.startUsingMergeQueue(mqName);
					if(isUsingMergeQueue)
					{
						setStatus("Started using merge queue " + mqName);
					}
					else 
					{
						setStatus("Not allowed to use merge queue " + mqName);
					}						
				}
				catch(Exception e)
				{
					setStatus("Failed to start using merge queue " + mqName + " - " + e.getMessage());
					e.printStackTrace();
				}
			}
			
			try 
			{
				// Order matters: the grouping combos before the image list, which reads them as
				// its filter, and the device combo before the drum combo, which uses the selected
				// device.
				if(isUsingMergeQueue)
				{
					updateGroupingKeyCombos(selectedImageSource);
					updateImageList(selectedImageSource);
					updateDeviceCombo(selectedImageSource);
					updateDrumCombo(selectedImageSource, (Hashtable) mDeviceCombo.getSelectedItem());
					printPlateType((Hashtable) mDeviceCombo.getSelectedItem(), selectedImageSource);
				}
				else 
				{
					// "" fails every instanceof Hashtable check, so each update method clears its
					// view.
					updateGroupingKeyCombos("");
					updateImageList("");
					updateDeviceCombo("");
					updateDrumCombo("", null);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	}
	
	//grouping keys actions defined 
	private class GroupingKeyActionHandler implements ActionListener
	{		
		public void actionPerformed(ActionEvent aActionEvent)
		{
			// Ignores events from updateGroupingKeyCombos and from LoadImageSetActionHandler
			// setting the values.
			if(mUpdating)
				return;
			
			try {
				// Reloads using all grouping combos, not only the one that changed.
				updateImageList(mImageSourceCombo.getSelectedItem());
			  }
			catch(Exception e) {
				e.printStackTrace();
	        }
		}
	}
	
	private class DeviceActionHandler implements ActionListener
	{		
		public void actionPerformed(ActionEvent aActionEvent)
		{
			// Ignores events raised while updateDeviceCombo refills the combo.
			if(mUpdating)
				return;
			
			try {
				// Only the drum combo depends on the device, so the grouping combos and image list
				// are left as they are.
				Hashtable selectedDevice = (Hashtable) mDeviceCombo.getSelectedItem();
				printDeviceProperties(selectedDevice);
				updateDrumCombo(mImageSourceCombo.getSelectedItem(), selectedDevice);
			}
			catch(Exception e) {
				e.printStackTrace();
	        }
		}
	}
	
	//-------------------------------
	
	private class ImageSearchFieldDocumentHandler implements DocumentListener
	{
		public void insertUpdate(DocumentEvent aEvent)
		{						
			update();
		}

		public void removeUpdate(DocumentEvent aEvent)
		{			
			update();
		}

		public void changedUpdate(DocumentEvent aEvent)
		{			
			update();			
		}
		
		/**
		 * All three document callbacks end here, so every insert, removal or attribute change of
		 * the search text re-queries the image sets.
		 */
		private void update()
		{
			try 
			{
				updateImageSetsTable();
			} 
			catch(Exception e) 
			{				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts at index 1 because item 0 is the Working Folder entry "", which is not a Hashtable;
	 * returns -1 when no queue has that "Name". The name must not be null, since equals is called
	 * on it.
	 */
	private int indexOfMergeQueue(String aMergeQueueName){ //returns the index of the merge queue in the drop down
		for(int i = 1; i < mImageSourceCombo.getItemCount(); ++i){
			Hashtable object = (Hashtable) mImageSourceCombo.getItemAt(i);
			if(aMergeQueueName.equals(object.get("Name"))){  // compares what is in the drop down with what we are looking for
				return i;
			}
		}
		
		return -1;
	}
	
	private class ImageRenderer implements ListCellRenderer
	{
		private ListCellRenderer mDelegate;
		
		public ImageRenderer(ListCellRenderer aDelegate)
		{
			mDelegate = aDelegate;
		}
		
		/**
		 * Shows an image's "FileName" with its preview icon and, when unselected, a background for
		 * test stripes or forced-out images.
		 */
		public Component getListCellRendererComponent(JList aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus)
		{
			String fileName = null;
			if(aValue != null)
			{
				fileName = (String) ((Hashtable) aValue).get("FileName");
			}
					
			// The delegate gets only the file name, so it sets text and selection colours; a null
			// value renders with no text.
			Component delegateComponent = mDelegate.getListCellRendererComponent(aList, fileName, aIndex, aIsSelected, aCellHasFocus);
			if((aValue != null)&&(delegateComponent instanceof JLabel))
			{
				Hashtable imageSet = (Hashtable) aValue;
				// Shows the placeholder until ImagePreviewsTask has stored a preview for this
				// "Id".
				Icon previewImage = getPreviewIcon((String) imageSet.get("Id"));
				((JLabel) delegateComponent).setIcon(previewImage);
				
				if(!aIsSelected) //selected cells keep the selection background
				{
					//test stripes and forced out images get their own background color
					if(Boolean.TRUE.equals(imageSet.get("IsTestStripe")))
					{
						// A test stripe is checked first, so an image that is both a test stripe
						// and forced out gets the test-stripe colour.
						delegateComponent.setBackground(new Color(255, 255, 195));
					}
					else if(Boolean.TRUE.equals(imageSet.get("ForceOut")))
					{
						delegateComponent.setBackground(new Color(245, 177, 177));
					}
				}
			}
			
			return delegateComponent;
		}
		
		private Icon getPreviewIcon(String aImageId){
			Icon previewIcon = mImageIdToPreviewIcon.get(aImageId);
			if(previewIcon == null)
			{
				previewIcon = IMAGE_PREVIEW_PLACEHOLDER_ICON;
			}
			return previewIcon; // placeholder if there is no actual preview yet
		}
	}

	/**
	 * Fetches previews for a fixed list of images off the event thread and stores them as
	 * 50-pixel-high icons as each one arrives.
	 */
	private class ImagePreviewsTask extends SwingWorker<Object, Object>
	{
		private Vector<Hashtable<String, Object>> mImages;
		
		public ImagePreviewsTask(Vector<Hashtable<String, Object>> aImages)
		{
			super();
			mImages = aImages;
		}

		/**
		 * Runs on a worker thread and only reads the image list and the service; the map is
		 * written later in process().
		 */
		protected Object doInBackground() throws Exception
		{
			if(mMergeQueueService == null)
			{
				return null;
			}
			
			Vector<String> imageIds = new Vector<String>(mImages.size());
			for(Object image : mImages)
			{
				imageIds.add((String) ((Hashtable) image).get("Id"));
			}
			
			//the observer publishes each preview as it comes in
			return mMergeQueueService.getImagePreviews(imageIds, new ImagePreviewsObserver());
		}
		
		/**
		 * Runs on the event thread with chunks batched by SwingWorker; each chunk carries an Image
		 * under "Preview" and its ID under "ImageId".
		 */
		protected void process(List<Object> aChunks)
		{
			for(Object chunk : aChunks)
			{
				Hashtable previewInfo = (Hashtable) chunk; 
				Image previewImage = (Image) previewInfo.get("Preview");
				// Scales to a height of 50 and keeps the aspect ratio: a 200 by 100 preview gives
				// a width of 200 * (50.0 / 100) = 100, and a 30 by 60 preview gives 25.
				int width = (int) ((previewImage.getWidth(null)) * (50.0 / previewImage.getHeight(null))); //scale the image to a height of 50
				previewImage = previewImage.getScaledInstance(width, 50, Image.SCALE_SMOOTH);
				mImageIdToPreviewIcon.put((String) previewInfo.get("ImageId"), new ImageIcon(previewImage));
			}
			// The list renderer reads the map only when painting, so the repaint makes the new
			// icons appear.
			mImageList.repaint();
		}
		
		/**
		 * getImagePreviews calls this observer once per preview; publish hands each chunk to
		 * process() on the event thread.
		 */
		private class ImagePreviewsObserver implements Observer
		{
			public void update(Observable aObservable, Object aChunk)
			{
				publish(aChunk);
			}
		}
	}
	
	
	/**
	 * Same 50-pixel height as the scaled previews, so list rows keep their height when the
	 * previews arrive.
	 */
	private static class ImagePreviewPlaceholderIcon implements Icon
	{
		public int getIconHeight()
		{
			return 50; //default image preview icon: white box with a black border
		}

		public int getIconWidth()
		{			
			return 50;
		}

		public void paintIcon(Component aComponent, Graphics aGraphics, int aX, int aY)
		{			
			// Draws on a copy of the graphics so the colour changes do not leak to the caller, and
			// disposes it afterwards.
			Graphics2D g = (Graphics2D) aGraphics.create();
			g.setColor(Color.BLACK); // border
			g.fillRect(aX, aY, getIconWidth(), getIconHeight());
			g.setColor(Color.WHITE); // colour of the actual box
			// Filling black and then a white rectangle inset by one pixel leaves a one-pixel black
			// border around a 48 by 48 white area.
			g.fillRect(aX + 1, aY + 1, getIconWidth() - 2, getIconHeight() - 2);
			g.dispose();
		}		
	}
	
	
	//-----------------------------------------------------------------------------
	
	private class SubmitActionHandler implements ActionListener
	{		
		/**
		 * Builds a CDI job XML for the first selected image and submits it; it needs a service, a
		 * device with an "ID", a merge queue, a drum unless the device is TIFF, and a non-blank
		 * job name, and silently returns otherwise.
		 */
		public void actionPerformed(ActionEvent aActionEvent)
		{
			if(mMergeQueueService == null)
			{
				return;
			}
								
			Hashtable selectedDevice = (Hashtable) mDeviceCombo.getSelectedItem();
			String deviceId = getDeviceId(selectedDevice);
			if(deviceId == null)
			{
				return;
			}
			
			Object imageSource = mImageSourceCombo.getSelectedItem();
			if(!(imageSource instanceof Hashtable))
			{
				return;
			}
			
			// TIFF devices have no drums, so their job carries an empty DRUM value.
			String drumId = "";
			if(!isTiffDevice(selectedDevice))
			{
				drumId = (String) mDrumCombo.getSelectedItem();
				if(drumId == null)
				{
					return;
				}
			}
			
			String cdiJobName = JOptionPane.showInputDialog("Please give this CDI job (merged plate) a name.");
			// Cancel returns null and a blank name is refused; the stored name is trimmed.
			if((cdiJobName == null)||cdiJobName.trim().isEmpty())
			{
				return;
			}
			cdiJobName = cdiJobName.trim();
						
			try 
			{				
				String imageSourceName = (String) ((Hashtable) imageSource).get("Name");				
				Hashtable mergeQueue = mMergeQueueService.getMergeQueue(imageSourceName);
				Hashtable<String, Object> selectedGrouping = getSelectedGrouping();
				
				// The document has one Jobinformation root; its children are appended in the order
				// they appear below.
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				Document cdiJob = docBuilder.newDocument();							
				
				Element jobInfo = cdiJob.createElement("Jobinformation");
				cdiJob.appendChild(jobInfo);				
				
				Element selectedPlate = cdiJob.createElement("SELECTEDPLATE");			
				selectedPlate.appendChild(cdiJob.createTextNode(mMergeQueueService.getPlateTypeAsString(deviceId, (String) mergeQueue.get("PlateType"))));				
				jobInfo.appendChild(selectedPlate);
				
				Element drum = cdiJob.createElement("DRUM");
				drum.appendChild(cdiJob.createTextNode(drumId));
				jobInfo.appendChild(drum);
				
				Element outputType = cdiJob.createElement("OUTPUTTYPE");
				// The output type comes from the selected grouping value under "ImgTechn"; without
				// such a selection null is passed on.
				outputType.appendChild(cdiJob.createTextNode(String.valueOf(mMergeQueueService.identifyImagingTechnology((String) selectedGrouping.get("ImgTechn")))));
				jobInfo.appendChild(outputType);
							
				Element xlWorkflow = cdiJob.createElement("XL-Workflow");
				xlWorkflow.appendChild(cdiJob.createTextNode("Disabled"));
				jobInfo.appendChild(xlWorkflow);
				
				// The array must hold at least four values, joined with commas: {0.0, 1.5, 0.0,
				// 1.5} becomes "0.0,1.5,0.0,1.5".
				double[] plateFrames = mMergeQueueService.getPlateFrames(deviceId, drumId);
				Element plateFrame = cdiJob.createElement("PlateFrames");
				plateFrame.appendChild(cdiJob.createTextNode(plateFrames[0] + "," + plateFrames[1] + "," + plateFrames[2] + "," + plateFrames[3]));
				jobInfo.appendChild(plateFrame);
				
				Element partialPlateCc = cdiJob.createElement("PARTIALPLATECC");
				partialPlateCc.appendChild(cdiJob.createTextNode("0"));
				jobInfo.appendChild(partialPlateCc);
				
				Element plateBounds = cdiJob.createElement("PlateBounds");
				Element circumference = cdiJob.createElement("CIRCUMFERENCE");
				// TIFF bounds come from the device's "Properties": width 1000 and height 800 give
				// "1000,800" and a circumference of "800". Other devices use the drum's LENGTH,
				// HEIGHT and CIRC strings.
				if(isTiffDevice(selectedDevice))
				{
					Object width = ((Hashtable) selectedDevice.get("Properties")).get("ImageWidth");
					Object height = ((Hashtable) selectedDevice.get("Properties")).get("ImageHeight");
					plateBounds.appendChild(cdiJob.createTextNode("" + width + "," + height));
					circumference.appendChild(cdiJob.createTextNode(String.valueOf(height)));					
				}
				else
				{
					Hashtable drumInfo = mMergeQueueService.getDrum(deviceId, drumId);
					plateBounds.appendChild(cdiJob.createTextNode((String) drumInfo.get("LENGTH") + "," + (String) drumInfo.get("HEIGHT")));
					circumference.appendChild(cdiJob.createTextNode((String) drumInfo.get("CIRC")));					
				}
				jobInfo.appendChild(plateBounds);
				jobInfo.appendChild(circumference);
				
				Element jobName = cdiJob.createElement("JOBNAME");
				jobName.appendChild(cdiJob.createTextNode(cdiJobName));
				jobInfo.appendChild(jobName);
				
				// Only the first selected image is placed; with no selection the job has no
				// PlateSize and no Image element.
				int selectedImageIndex = mImageList.getSelectedIndex();
				if(selectedImageIndex >= 0)
				{
					Hashtable selectedImage = (Hashtable) mImageList.getModel().getElementAt(selectedImageIndex);
					Element plateSize = cdiJob.createElement("PlateSize");
					plateSize.appendChild(cdiJob.createTextNode("" + selectedImage.get("Width") + "," + selectedImage.get("Height")));
					jobInfo.appendChild(plateSize);
					
					Element image = cdiJob.createElement("Image");
					
					// The image is placed at the origin, unrotated, with a clip covering its full
					// width and height and an all-zero frame.
					Element position = cdiJob.createElement("Position");
					position.appendChild(cdiJob.createTextNode("0.0,0.0"));
					
					Element rotate = cdiJob.createElement("Rotate");
					rotate.appendChild(cdiJob.createTextNode("0"));
					
					Element clip = cdiJob.createElement("Clip");
					clip.appendChild(cdiJob.createTextNode("0.0,0.0," + selectedImage.get("Width") + "," + selectedImage.get("Height")));
					
					Element frame = cdiJob.createElement("Frame");
					frame.appendChild(cdiJob.createTextNode("0.0,0.0,0.0,0.0"));
					
					Element label = cdiJob.createElement("Label");
					label.appendChild(cdiJob.createTextNode(""));
					
					Element filename = cdiJob.createElement("FileName");
					filename.appendChild(cdiJob.createTextNode((String) selectedImage.get("FileName")));
					
					Element folder = cdiJob.createElement("Folder");
					folder.appendChild(cdiJob.createTextNode((String) selectedImage.get("Folder")));
					
					Element id = cdiJob.createElement("MergeQueueEntryID");
					id.appendChild(cdiJob.createTextNode((String) selectedImage.get("Id")));
					
					Element isPositioned = cdiJob.createElement("IsPositioned");
					isPositioned.appendChild(cdiJob.createTextNode("1"));
					
					Element testStripe = cdiJob.createElement("IsTestStripe");
					if(Boolean.TRUE.equals(selectedImage.get("IsTestStripe")))
					{						
						testStripe.appendChild(cdiJob.createTextNode("1"));
					}
					else 
					{
						testStripe.appendChild(cdiJob.createTextNode("0"));
					}
					
					// Children are appended in this order, not in the order they were created, and
					// this is the order written to the XML.
					image.appendChild(filename);
					image.appendChild(folder);
					image.appendChild(id);
					image.appendChild(position);
					image.appendChild(rotate);
					image.appendChild(clip);
					image.appendChild(frame);
					image.appendChild(label);
					image.appendChild(isPositioned);
					image.appendChild(testStripe);					

					jobInfo.appendChild(image);
				}
								
				DOMSource source = new DOMSource(cdiJob);
				StringWriter writer = new StringWriter();
				StreamResult result = new StreamResult(writer);
				// A default transformer serialises the whole document into the string passed to
				// the service.
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.transform(source, result);
				
				// Any exception while building or submitting is only printed; no status or dialog
				// reports it.
				mMergeQueueService.submitMergeResult(imageSourceName, writer.toString(), selectedGrouping, deviceId);
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
			}			
		}						
	}

	//-------------------------------------------EVENT HANDLING-------------------------------------------------------
	
	private class MergeQueueEventHandler implements MQ_IEventListener  // AE notifies about merge queue and image changes
	{

		/**
		 * A new queue only changes the image-source list; the combo's current selection is kept by
		 * Name.
		 */
		public void mergeQueueCreated(MQ_TEvent aEvent)
		{
			try 
			{
				updateImageSourceCombo();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}			
		}
		
		/**
		 * If the deleted queue was selected, updateImageSourceCombo leaves the combo with no
		 * selection without starting the image-source handler.
		 */
		public void mergeQueueDeleted(MQ_TEvent aEvent)
		{
			try 
			{
				updateImageSetsTable();
				updateImageSourceCombo();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		
		/**
		 * Rebuilds the grouping combos and the whole image list, which also starts a new preview
		 * fetch for every remaining image.
		 */
		public void imagesDeleted(MQ_TEvent aEvent)
		{
			try 
			{
				updateImageSetsTable();
				updateImageSourceCombo();
				updateGroupingKeyCombos(mImageSourceCombo.getSelectedItem());
				updateImageList(mImageSourceCombo.getSelectedItem());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}						
		}
		
		/**
		 * Instead of reloading, only the new images that match the selected queue and grouping are
		 * appended, and previews are fetched just for them.
		 */
		public void imagesCreated(MQ_TEvent aEvent)
		{
			System.out.println(aEvent.getImages().size() + " images created");
			try
			{
				updateImageSetsTable();
				updateImageSourceCombo();
				Object selectedImageSource = mImageSourceCombo.getSelectedItem();
				
				updateGroupingKeyCombos(selectedImageSource);
				
				if(selectedImageSource instanceof Hashtable)
				{
					String seletectedMq = (String) ((Hashtable) selectedImageSource).get("Name");
					// The event filters its own images by queue name and grouping, so images for
					// other queues or groupings are not added.
					Vector images = aEvent.getImages(seletectedMq, getSelectedGrouping());
					for(Object image : images)
					{
						((DefaultListModel) mImageList.getModel()).addElement(image);
					}
					
					new ImagePreviewsTask(images).execute();
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}					
		}

	}
	
	/**
	 * Busy and available changes only refresh the image-source combo, so its "(busy)" or count
	 * text is redrawn while the selection is kept by Name.
	 */
	private class	MergeQueueStateEventHandler implements MQ_IStateEventListener
	{		
		public void mergeQueueBusy(MQ_TEvent aEvent)
		{			
			try 
			{				
				updateImageSourceCombo();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}									
		}

		public void mergeQueueAvailable(MQ_TEvent aEvent)
		{			
			try 
			{				
				updateImageSourceCombo();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}	
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	
	
	//display stuff
	//
	private static class NumberOfImagesRenderer implements TableCellRenderer
	{
		public NumberOfImagesRenderer()
		{
			super();	
		}

		/**
		 * All five table renderers reuse the table's shared default String renderer, so each one
		 * sets alignment and border on every call; passing false for focus leaves out the focus
		 * border.
		 */
		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) 
		{
			String numberOfImages = null;
			if(aValue instanceof Hashtable)
			{
				// A "C-Count" of 12 is shown as "12 images", right-aligned.
				numberOfImages = ((Hashtable) aValue).get("C-Count") + " images";
			}
			
			Component defaultComponent = aTable.getDefaultRenderer(String.class).getTableCellRendererComponent(aTable, numberOfImages, aIsSelected, false, aRow, aColumn);
			if(defaultComponent instanceof JLabel)
			{
				((JLabel) defaultComponent).setHorizontalAlignment(JLabel.TRAILING);
				((JLabel) defaultComponent).setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			}
			
			return defaultComponent;
		}	
	}

	
	private static class CombinedAreaRenderer implements TableCellRenderer
	{
		private NumberFormat mFormat;
		
		public CombinedAreaRenderer()
		{
			super();
			// Locale-dependent format with at most two decimals: 3.14159 becomes "3.14 m²" in a
			// locale that uses a decimal point.
			mFormat = DecimalFormat.getInstance();
			mFormat.setMaximumFractionDigits(2);
		}

		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) 
		{
			String combinedArea = null;
			if(aValue instanceof Hashtable)
			{
				combinedArea = mFormat.format(((Hashtable) aValue).get("C-Surface")) + " m\u00B2";
			}
			
			Component defaultComponent = aTable.getDefaultRenderer(String.class).getTableCellRendererComponent(aTable, combinedArea, aIsSelected, false, aRow, aColumn);
			if(defaultComponent instanceof JLabel)
			{
				((JLabel) defaultComponent).setHorizontalAlignment(JLabel.TRAILING);
				((JLabel) defaultComponent).setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			}
			
			return defaultComponent;
		}
	}
	
	/**
	 * Not static because it reads the panel's service to know the grouping keys.
	 */
	private class GroupingRenderer implements TableCellRenderer
	{		
		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) 
		{
			String grouping = null;
			if(aValue instanceof Hashtable)
			{
				StringBuilder groupingBuilder = new StringBuilder();
				groupingBuilder.append(((Hashtable) aValue).get("MQ"));
				Vector groupingKeys = null;
				try 
				{
					// The grouping keys are fetched from the service each time a cell is painted.
					groupingKeys = mMergeQueueService.getGroupingKeys();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(groupingKeys == null)
				{
					groupingKeys = new Vector(0);
				}
				for(Object key:groupingKeys)
				{
					groupingBuilder.append(", ");
					Object groupingValue = ((Hashtable) aValue).get(((Hashtable) key).get("Name"));
					if("".equals(groupingValue))
					{
						groupingValue = "<none>";
					}
					groupingBuilder.append(groupingValue);
					if("Resolution".equals(((Hashtable) key).get("Name")))
					{
						groupingBuilder.append(" dpi");
					}
				}
				grouping = groupingBuilder.toString();
			}
			
			Component defaultComponent = aTable.getDefaultRenderer(String.class).getTableCellRendererComponent(aTable, grouping, aIsSelected, false, aRow, aColumn);
			if(defaultComponent instanceof JLabel)
			{
				((JLabel) defaultComponent).setHorizontalAlignment(JLabel.LEADING);
				((JLabel) defaultComponent).setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			}
			
			return defaultComponent;
		}	
	}
	
	private static class DueDateRenderer implements TableCellRenderer
	{		
		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) 
		{
			String dateString = null;
			if(aValue instanceof Hashtable)
			{
				// "C-Due" must be a Date; it is formatted with the default locale's date-time
				// style, and a missing date shows an empty cell.
				Date dueDate = (Date) ((Hashtable) aValue).get("C-Due");
				if(dueDate != null)
				{
					dateString = DateFormat.getDateTimeInstance().format(dueDate);
				}
				else 
				{
					dateString = "";
				}
			}
			
			Component defaultComponent = aTable.getDefaultRenderer(String.class).getTableCellRendererComponent(aTable, dateString, aIsSelected, false, aRow, aColumn);
			if(defaultComponent instanceof JLabel)
			{
				((JLabel) defaultComponent).setHorizontalAlignment(JLabel.LEADING);
				((JLabel) defaultComponent).setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			}
			
			return defaultComponent;
		}
	}
	
	private static class FileNamesRenderer implements TableCellRenderer
	{		
		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) 
		{
			String fileNamesString = null;
			if(aValue instanceof Hashtable)
			{
				// "C-FileNames" are joined with ", ", so ["a.pdf", "b.pdf"] shows "a.pdf, b.pdf";
				// a missing list gives an empty cell.
				Vector values = (Vector) ((Hashtable) aValue).get("C-FileNames");
				if(values != null)
				{
					StringBuilder nameBuilder = new StringBuilder();
					for(int i = 0; i < values.size(); ++i)
					{
						if(i > 0)
						{
							nameBuilder.append(", ");
						}
						nameBuilder.append(values.get(i));
					}
					fileNamesString = nameBuilder.toString();
				}
				else
				{
					fileNamesString = "";
				}
			}						
			
			Component defaultComponent = aTable.getDefaultRenderer(String.class).getTableCellRendererComponent(aTable, fileNamesString, aIsSelected, false, aRow, aColumn);
			if(defaultComponent instanceof JLabel)
			{
				((JLabel) defaultComponent).setHorizontalAlignment(JLabel.LEADING);
				((JLabel) defaultComponent).setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			}
			
			return defaultComponent;
		}
	}
	
	
	/**
	 * Each row is one image-set Hashtable, and the list is replaced as a whole by setImageSets.
	 */
	private static class ImageSetsTableModel extends AbstractTableModel  
	//every column shows the whole image set; the renderers pick the values to display
	{
		private static final String[] COLUMN_NAMES = new String[]{"Number of Images", "Combined Area", "Due Date", "Grouping", "Images",};
		private Vector<Hashtable<String, Object>> mImageSets;
				
		public String getColumnName(int aColumn)
		{
			return COLUMN_NAMES[aColumn];
		}
		
		public int getColumnCount()
		{
			return COLUMN_NAMES.length;
		}
		
		public int getRowCount()
		{
			if(mImageSets == null)
			{
				return 0;
			}
			else 
			{
				return mImageSets.size();
			}			
		}

		/**
		 * The column index is ignored; callers only ask for rows below getRowCount, which is 0
		 * while the list is null.
		 */
		public Object getValueAt(int aRowIndex, int aColumnIndex)
		{						
			return mImageSets.get(aRowIndex);			
		}

		/**
		 * Fires no event; updateImageSetsTable calls fireTableDataChanged after setting the sorted
		 * list.
		 */
		public void setImageSets(Vector<Hashtable<String, Object>> aImageSets)
		{
			mImageSets = aImageSets;
		}		
	}
	
	//End of display stuff
	
	private static class DeviceRenderer implements ListCellRenderer
	{
		private ListCellRenderer mDelegate;
		
		public DeviceRenderer(ListCellRenderer aDelegate)
		{
			mDelegate = aDelegate;
		}
		
		public Component getListCellRendererComponent(JList aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus)
		{
			Object rendering = aValue;
			if(aValue instanceof Hashtable)
			{
				Hashtable device = (Hashtable) aValue;
				// A device Hashtable is shown as "Name (IP)"; any other value is passed to the
				// delegate unchanged.
				rendering = device.get("Name") + " (" + device.get("IP") + ")";
			}
			
			return mDelegate.getListCellRendererComponent(aList, rendering, aIndex, aIsSelected, aCellHasFocus);
		}
	}
	
	//------------------------------------------------
	
	
	private static class GridBagComboBox extends JComboBox	
	{
		public GridBagComboBox()
		{
			super();			
		}
		
		public GridBagComboBox(Vector aItems)
		{
			super(aItems);
		}

		/**
		 * Reports one pixel more than the standard preferred height.
		 */
		public Dimension getPreferredSize()
		{
			Dimension size = super.getPreferredSize();
			++size.height;
			return size;
		}
		
		/**
		 * GridBagLayout uses minimum sizes when space is short; returning the preferred size keeps
		 * these combos from shrinking.
		 */
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}
	}

}
