/*
 * Shows one merge-queue layout proposal, held as nested Hashtables, with a table of press plates
 * below it and the details of a single press plate picked in that table. Callers push data in
 * through the public setters (layout, press plates, previews, cut data, highlighted ids, formats).
 * Each setter stores its value and, if a layout or image is currently shown, redraws that section
 * through updateLayoutInfo or updateImageInfo. Picking exactly one table row goes through
 * JobListSelectionHandler to setSelectedImage, which fills and shows the lower section and enables
 * the popup actions. init must supply the frame context before those actions run, since they read
 * mContext.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TMQImageCutDataWrapper;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.def.FI_TData;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDataProvider;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDelegate;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TDimensionFormat;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.dorviza.core.measure.Unit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class PL_TMQLayoutDetailsPanel extends BG_TDetailsPane {

	private PL_TFrameContext mContext;

	/**
	 * Ids of images the renderer tints in the table; null means no row is tinted. Rebuilt by
	 * setHighlightedImages.
	 */
	private HashSet<String> mPressPlateIds;

	/**
	 * Layout map expected to hold "Proposal" and "Constraints" sub-maps; while null the whole
	 * panel content stays hidden.
	 */
	private Hashtable<String, Object> mSelectedLayout;

	/**
	 * The same vector handed to the table model; updateLayoutInfo also reads it to build the
	 * customers line.
	 */
	private Vector<MQ_TQEntryWrapper> mAllPressPlates;

	/**
	 * Changed only through setSelectedImage; non-null exactly while one table row is selected.
	 */
	private MQ_TQEntryWrapper mSelectedImage;

	/**
	 * Cut data keyed by image id, looked up for the selected image only.
	 */
	private Hashtable<String, PL_TMQImageCutDataWrapper> mCutDatas;

	private BG_TPageBox mContainer;

	/**
	 * Lower section for the selected image; visible only while mSelectedImage is non-null.
	 */
	private BG_TPageBox mSelectedImageContainer;

	private SimpleDateFormat mDateFormat;

	private Format mResolutionFormat;

	private BG_TDimensionFormat mDimensionFormat;

	private Format mAngleFormat;

	private DecimalFormat mWasteFormat;

	private DecimalFormat mBeamsFormat;

	private JLabel mDevice;

	private JLabel mPlateType;

	private JLabel mDrum;

	private JLabel mResolution;

	private JLabel mPlateBounds;

	private JLabel mCustomers;

	private JLabel mPlateDueDate;

	private JLabel mCuttingFlow;

	private JLabel mWaste;

	private JLabel mBeams;

	private JLabel mGrouping;

	private JLabel mTestStrip;

	private JLabel mJobCount;

	private ImagesTableModel mImagesTableModel;

	private BG_TListTable<MQ_TQEntryWrapper> mImagesTable;

	/**
	 * Preview images keyed by image id, looked up for the selected image only.
	 */
	private Hashtable<String, Image> mPreviewImages;

	private PL_TMQImagePreviewPanel mPreviewPanel;

	private JLabel mFileName;

	private JLabel mFilePath;

	private JLabel mSize;

	private JLabel mInk;

	private JLabel mCustomerId;

	private JLabel mSubmitDate;

	private JLabel mDueDate;

	private JLabel mRotated;

	private GoToFileAction mGoToFileAction;

	private FileInfoAction mFileInfoAction;

	/**
	 * Builds the formats, value labels, press plate table and both sections; everything starts
	 * hidden or disabled until data and a selection arrive.
	 */
	public PL_TMQLayoutDetailsPanel() {
		mDateFormat = new SimpleDateFormat();
		mResolutionFormat = new BG_TMeasureFormatAdapter(Unit.getPixelsPerInchUnit(), Unit.getPixelsPerInchUnit());
		mDimensionFormat = new BG_TDimensionFormat();
		mAngleFormat = new BG_TMeasureFormatAdapter(Unit.getDegreeUnit(), Unit.getDegreeUnit());
		mWasteFormat = new DecimalFormat();
		// Waste keeps at most one fraction digit, so a waste of 12.345 prints as "12.3".
		mWasteFormat.setMaximumFractionDigits(1);
		mBeamsFormat = new DecimalFormat();
		mBeamsFormat.setMaximumFractionDigits(2);
		mGoToFileAction = new GoToFileAction();
		// Both actions need a selected image, so they start disabled and setSelectedImage toggles
		// them.
		mGoToFileAction.setEnabled(false);
		mFileInfoAction = new FileInfoAction();
		mFileInfoAction.setEnabled(false);
		mDevice = BG_TDetailsPane.createValueComponent("");
		mPlateType = BG_TDetailsPane.createValueComponent("");
		mDrum = BG_TDetailsPane.createValueComponent("");
		mResolution = BG_TDetailsPane.createValueComponent("");
		mPlateBounds = BG_TDetailsPane.createValueComponent("");
		mCustomers = BG_TDetailsPane.createValueComponent("");
		mPlateDueDate = BG_TDetailsPane.createValueComponent("");
		mCuttingFlow = BG_TDetailsPane.createValueComponent("");
		mWaste = BG_TDetailsPane.createValueComponent("");
		mBeams = BG_TDetailsPane.createValueComponent("");
		mGrouping = BG_TDetailsPane.createValueComponent("");
		mTestStrip = BG_TDetailsPane.createValueComponent("");
		mJobCount = BG_TDetailsPane.createValueComponent("");
		mImagesTableModel = new ImagesTableModel();
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(mGoToFileAction);
		popupMenu.add(mFileInfoAction);
		mImagesTable = new BG_TListTable<MQ_TQEntryWrapper>(mImagesTableModel);
		mImagesTable.setBackground(getBackground());
		mImagesTable.setColumnCount(1);
		// Test strips are left out of the table, which matches the job count in updateLayoutInfo,
		// where test strips are not counted.
		mImagesTable.setFilter(new NoTestStripsFilter());
		mImagesTable.setComparator(0, new ImageFileNameComparator());
		mImagesTable.setComponentPopupMenu(popupMenu);
		mImagesTable.getColumnModel().getColumn(0).setCellRenderer(new PlacedImageTableCellRenderer());
		mImagesTable.selectColumnHeader(0);
		mPreviewPanel = new PL_TMQImagePreviewPanel();
		mPreviewPanel.setOpaque(false);
		mPreviewPanel.setMaximumWidth(Integer.MAX_VALUE);
		mPreviewPanel.setMaximumHeight(128);
		BG_TParameterBox previewBox = new BG_TParameterBox();
		// The 128-pixel struts on both sides match the preview panel's maximum height of 128.
		previewBox.add(Box.createVerticalStrut(128));
		previewBox.add(mPreviewPanel, "None");
		previewBox.add(Box.createVerticalStrut(128));
		mFileName = BG_TDetailsPane.createValueComponent("");
		mFilePath = BG_TDetailsPane.createValueComponent("");
		mSize = BG_TDetailsPane.createValueComponent("");
		mInk = BG_TDetailsPane.createValueComponent("");
		mCustomerId = BG_TDetailsPane.createValueComponent("");
		mSubmitDate = BG_TDetailsPane.createValueComponent("");
		mDueDate = BG_TDetailsPane.createValueComponent("");
		mRotated = BG_TDetailsPane.createValueComponent("");

		// One labelGroup is passed to every parameter container in both sections.
		BG_TParameterGroup labelGroup = new BG_TParameterGroup(true);
		BG_TPageBox content = new BG_TPageBox();
		content.setBorder(new EmptyBorder(5, 5, 5, 5));
		content.add(new BG_TParameterContainer(labelGroup, mDevice, this
				.createLabel(Loc.translate("mergequeues.label.DEVICE"))));
		content.add(new BG_TParameterContainer(labelGroup, mPlateType, this
				.createLabel(Loc.translate("mergequeues.label.PLATE_TYPE"))));
		content.add(new BG_TParameterContainer(labelGroup, mDrum, this
				.createLabel(Loc.translate("mergequeues.label.DRUM_NAME"))));
		content.add(new BG_TParameterContainer(labelGroup, mResolution, this
				.createLabel(Loc.translate("mergequeues.label.RESOLUTION"))));
		content.add(new BG_TParameterContainer(labelGroup, mPlateBounds, this
				.createLabel(Loc.translate("mergequeues.label.SIZE"))));
		content.add(new BG_TParameterContainer(labelGroup, mCustomers, this
				.createLabel(Loc.translate("mergequeues.label.CUSTOMERS"))));
		content.add(new BG_TParameterContainer(labelGroup, mPlateDueDate, this
				.createLabel(Loc.translate("mergequeues.label.DUE_DATE"))));
		content.add(new BG_TParameterContainer(labelGroup, mCuttingFlow, this
				.createLabel(Loc.translate("mergequeues.label.CUTTING_FLOW"))));
		content.add(new BG_TParameterContainer(labelGroup, mWaste, this
				.createLabel(Loc.translate("mergequeues.label.WASTE"))));
		content.add(new BG_TParameterContainer(labelGroup, mBeams, this
				.createLabel(Loc.translate("mergequeues.label.BEAMS"))));
		content.add(Box.createVerticalStrut(10));
		content.add(new BG_TParameterContainer(labelGroup, mGrouping, this
				.createLabel(Loc.translate("mergequeues.label.GROUPING"))));
		content.add(Box.createVerticalStrut(10));
		content.add(new BG_TParameterContainer(labelGroup, mTestStrip, this
				.createLabel(Loc.translate("mergequeues.label.TEST_STRIP"))));
		content.add(Box.createVerticalStrut(13));
		content.add(new BG_TParameterContainer(labelGroup, mJobCount, this
				.createLabel(Loc.translate("mergequeues.label.CONTAINS"))));
		content.add(new BG_TParameterContainer(labelGroup, mImagesTable, this
				.createLabel(Loc.translate("mergequeues.label.PRESS_PLATES")), 1));

		mSelectedImageContainer = new BG_TPageBox();
		mSelectedImageContainer.setBorder(new EmptyBorder(5, 5, 5, 5));
		mSelectedImageContainer.add(previewBox);
		mSelectedImageContainer.add(Box.createVerticalStrut(13));
		mSelectedImageContainer.add(new BG_TParameterContainer(labelGroup, mFileName, this
				.createLabel(Loc.translate("mergequeues.label.FILE_NAME"))));
		mSelectedImageContainer.add(new BG_TParameterContainer(labelGroup, mFilePath, this
				.createLabel(Loc.translate("mergequeues.label.FILE_PATH"))));
		mSelectedImageContainer.add(new BG_TParameterContainer(labelGroup, mSize, this
				.createLabel(Loc.translate("mergequeues.label.SIZE"))));
		mSelectedImageContainer.add(new BG_TParameterContainer(labelGroup, mInk, this
				.createLabel(Loc.translate("mergequeues.label.INK"))));
		mSelectedImageContainer.add(new BG_TParameterContainer(labelGroup, mCustomerId, this
				.createLabel(Loc.translate("mergequeues.label.CUSTOMER_NAME"))));
		mSelectedImageContainer.add(new BG_TParameterContainer(labelGroup, mSubmitDate, this
				.createLabel(Loc.translate("mergequeues.label.SUBMIT_DATE"))));
		mSelectedImageContainer.add(new BG_TParameterContainer(labelGroup, mDueDate, this
				.createLabel(Loc.translate("mergequeues.label.DUE_DATE"))));
		mSelectedImageContainer.add(new BG_TParameterContainer(labelGroup, mRotated, this
				.createLabel(Loc.translate("mergequeues.label.ROTATED"))));
		mSelectedImageContainer.setVisible(false);

		mContainer = new BG_TPageBox();
		mContainer.add(content);
		mContainer.add(this.createSeparator());
		mContainer.add(mSelectedImageContainer);
		// Hidden until setLayoutProposal receives a non-null layout.
		mContainer.setVisible(false);
		this.setLayout(new BorderLayout());
		this.add(mContainer, BorderLayout.CENTER);
		// Every finished selection change in the table ends in setSelectedImage.
		mImagesTable.getSelectionModel().addListSelectionListener(new JobListSelectionHandler());
	}

	/**
	 * Must run before the popup actions are used; they and getCMSProxy dereference mContext.
	 */
	public void init(PL_TFrameContext context) {
		mContext = context;
	}

	/**
	 * On null the container is hidden, but the labels keep their previous text until the next
	 * non-null layout.
	 */
	public void setLayoutProposal(Hashtable<String, Object> layout) {
		mSelectedLayout = layout;
		if (mSelectedLayout != null)
			this.updateLayoutInfo(mSelectedLayout);
		mContainer.setVisible(mSelectedLayout != null);
	}

	public Hashtable<String, Object> getLayoutProposal() {
		return mSelectedLayout;
	}

	/**
	 * The layout section is redrawn first so its customers line uses the new list, then the table
	 * model takes the same vector.
	 */
	public void setPressPlates(Vector<MQ_TQEntryWrapper> imageList) {
		mAllPressPlates = imageList;
		if (mSelectedLayout != null)
			this.updateLayoutInfo(mSelectedLayout);
		mImagesTableModel.setPressPlates(mAllPressPlates);
	}

	/**
	 * Only the selected image's preview is redrawn; other previews are read when their image gets
	 * selected.
	 */
	public void setPreviewImages(Hashtable<String, Image> previewImages) {
		mPreviewImages = previewImages;
		if (mSelectedImage != null)
			this.updateImageInfo(mSelectedImage);
	}

	/**
	 * Like the previews, only the cut lines of the currently selected image are refreshed.
	 */
	public void setCutDatas(Hashtable<String, PL_TMQImageCutDataWrapper> cutDatas) {
		mCutDatas = cutDatas;
		if (mSelectedImage != null)
			this.updateImageInfo(mSelectedImage);
	}

	/**
	 * Copies just the ids into a fresh set; null turns highlighting off. The renderer reads this
	 * set each time it paints a cell.
	 */
	public void setHighlightedImages(Vector<MQ_TQEntryWrapper> imageList) {
		if (imageList == null) {
			mPressPlateIds = null;
		} else {
			mPressPlateIds = new HashSet<String>(imageList.size());
			for (MQ_TQEntryWrapper image : imageList) {
				String imageId = image.getId();
				mPressPlateIds.add(imageId);
			}
		}
	}

	/**
	 * Resolution appears only in the layout section, so only that section is redrawn.
	 */
	public void setResolutionFormat(Format resolutionFormat) {
		mResolutionFormat = resolutionFormat;
		if (mSelectedLayout != null)
			this.updateLayoutInfo(mSelectedLayout);
	}

	/**
	 * Both sections show sizes, so each one that is currently populated is redrawn.
	 */
	public void setDimensionFormat(BG_TDimensionFormat dimensionFormat) {
		mDimensionFormat = dimensionFormat;
		if (mSelectedLayout != null)
			this.updateLayoutInfo(mSelectedLayout);
		if (mSelectedImage != null)
			this.updateImageInfo(mSelectedImage);
	}

	/**
	 * With null the lower section is hidden and both actions are disabled; its labels keep the old
	 * text.
	 */
	private void setSelectedImage(MQ_TQEntryWrapper image) {
		mSelectedImage = image;
		if (mSelectedImage != null)
			this.updateImageInfo(mSelectedImage);
		mGoToFileAction.setEnabled(mSelectedImage != null);
		mFileInfoAction.setEnabled(mSelectedImage != null);
		mSelectedImageContainer.setVisible(mSelectedImage != null);
	}

	/**
	 * Returns null both when nothing is selected and when getFile throws; the exception is only
	 * printed.
	 */
	private BG_TURL getSelectedFile() {
		if (mSelectedImage == null)
			return null;
		try {
			return mSelectedImage.getFile();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Requires "Proposal", "Constraints", "PositionedImages", "FillRate" and the plate bounds to
	 * be present, since they are dereferenced or unboxed without null checks; a missing one throws
	 * NullPointerException.
	 */
	private void updateLayoutInfo(Hashtable<String, Object> layout) {
		Hashtable<String, Object> proposal = (Hashtable<String, Object>) layout.get("Proposal");
		Hashtable<String, Object> constraints = (Hashtable<String, Object>) layout.get("Constraints");
		String device = (String) proposal.get("Device");
		String plateType = (String) constraints.get("PlateType");
		String drum = (String) proposal.get("Drum");
		Date dueDate = (Date) proposal.get("Due");
		String cutWorkFlow = (String) constraints.get("CutWF");
		if (cutWorkFlow == null)
			cutWorkFlow = "--";
		Number width = (Number) proposal.get("PlateBoundsWidth");
		Number height = (Number) proposal.get("PlateBoundsHeight");
		// Waste is the unfilled share of the plate: a FillRate of 87.5 gives 12.5, shown as
		// "12.5%".
		double waste = 100.0 - ((Number) proposal.get("FillRate")).doubleValue();
		Number beams = (Number) proposal.get("AvgProdBeams");
		Vector<Hashtable<String, Object>> images = (Vector<Hashtable<String, Object>>) proposal.get("PositionedImages");
		StringBuilder testStrips = new StringBuilder();
		// job counts positioned images that are not test strips, while the file names of test
		// strips are joined with ", ".
		int job = 0;
		String[] imageIds = new String[images.size()];
		for (int i = 0; i < images.size(); i++) {
			Hashtable<String, Object> imageData = images.get(i);
			String imageId = (String) imageData.get("ID");
			// Every positioned image needs a Boolean "TestStrip" entry; a missing one fails on
			// unboxing.
			if ((Boolean) imageData.get("TestStrip")) {
				if (testStrips.length() > 0)
					testStrips.append(", ");
				testStrips.append((String) imageData.get("FileName"));
			} else {
				job++;
			}
			imageIds[i] = imageId;
		}
		StringBuilder grouping = new StringBuilder();
		// Joins every non-blank constraint value, so each value must be a String. For the values
		// "A", " ", "B" the result is "A, B", in the Hashtable's own iteration order.
		for (String s : (Collection<String>) (Collection<?>) constraints.values()) {
			if (s.trim().isEmpty())
				continue;
			if (grouping.length() > 0)
				grouping.append(", ");
			grouping.append(s);
		}
		String group = grouping.toString();
		if (group.isEmpty())
			group = "--";
		String customers = "--";
		// Customers come from every press plate given to setPressPlates, not from the positioned
		// images. Distinct non-empty names are sorted case-insensitively: "beta", "Alpha", "beta"
		// gives "Alpha, beta". Duplicates are removed case-sensitively, so "Acme" and "acme" both
		// stay.
		if (mAllPressPlates != null) {
			Set<String> set = new HashSet<String>();
			for (MQ_TQEntryWrapper press : mAllPressPlates) {
				String customer = press.getCustomerName();
				if (customer == null || customer.isEmpty())
					continue;
				set.add(customer);
			}
			if (!set.isEmpty()) {
				List<String> list = new ArrayList<String>(set);
				Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
				StringBuilder sb = new StringBuilder();
				for (String customer : list) {
					if (sb.length() != 0)
						sb.append(", ");
					sb.append(customer);
				}
				customers = sb.toString();
			}

		}
		String resolution = "--";
		Object resolutionObject = constraints.get("Resolution");
		// Resolution is shown only when stored as a String; a non-numeric string makes
		// Double.valueOf throw NumberFormatException.
		if (resolutionObject instanceof String) {
			Double resolutionValue = Double.valueOf((String) resolutionObject);
			resolution = mResolutionFormat.format(resolutionValue);
		}
		mDevice.setText(device);
		mPlateType.setText(plateType);
		mDrum.setText(drum);
		mResolution.setText(resolution);
		mPlateBounds.setText(mDimensionFormat.format(width.doubleValue(), height.doubleValue()));
		mCustomers.setText(customers);
		mPlateDueDate.setText(dueDate != null ? mDateFormat.format(dueDate) : "--");
		mCuttingFlow.setText(cutWorkFlow);
		mWaste.setText(mWasteFormat.format(waste) + "%");
		mBeams.setText(beams == null ? "--" : mBeamsFormat.format(beams));
		mGrouping.setText(group);
		String tsStr = testStrips.toString();
		if (tsStr.isEmpty())
			tsStr = "--";
		mTestStrip.setText(tsStr);
		// Exactly one job takes the singular sentence; any other count, 0 included, is passed into
		// the plural sentence.
		if (job == 1)
			mJobCount.setText(Loc.translate("mergequeues.sentence.ONE_PRESS_PLATE"));
		else
			mJobCount.setText(Loc.translate("mergequeues.sentence.NUMBER_OF_PRESS_PLATES", job));
	}

	/**
	 * Fills the lower section. The preview and cut data are looked up by image id, and an id with
	 * no entry hands null to the preview panel. Exceptions from the preview are printed and do not
	 * stop the label updates.
	 */
	private void updateImageInfo(MQ_TQEntryWrapper image) {
		try {
			if (mPreviewImages != null) {
				Image previewImage = mPreviewImages.get(image.getId());
				mPreviewPanel.setPreviewImage(previewImage);
			}
			if (mCutDatas != null) {
				mPreviewPanel.setCutData(mCutDatas.get(image.getId()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String rotated = "--";
		// The rotation comes from the current layout's positioned images; -1 means the id was not
		// found there, and the label then shows "--".
		if (mSelectedImage != null) {
			int rotation = this.getRotation(mSelectedLayout, image.getId());
			if (rotation != -1)
				rotated = mAngleFormat.format(rotation);
		}
		mFileName.setText(image.getFileName());
		mFilePath.setText(image.getFolder() != null ? image.getFolder().toString2() : "--");
		mSize.setText(mDimensionFormat.format(image.getSizeH(), image.getSizeV()));
		mInk.setText(image.getInk());
		mCustomerId.setText(image.getCustomerId() != null && !image.getCustomerId().trim().isEmpty() ? image
				.getCustomerId() : "--");
		mSubmitDate.setText(image.getSubmitDate() != null ? mDateFormat.format(image.getSubmitDate()) : "--");
		mDueDate.setText(image.getDueDate() != null ? mDateFormat.format(image.getDueDate()) : "--");
		mRotated.setText(rotated);
	}

	/**
	 * Scans PositionedImages linearly and returns the "Rotate" value of the first entry whose ID
	 * matches, or -1 when none does.
	 */
	private int getRotation(Hashtable<String, Object> layout, String id) {
		Hashtable<?, ?> proposal = (Hashtable<?, ?>) layout.get("Proposal");
		Vector<Hashtable<?, ?>> images = (Vector<Hashtable<?, ?>>) proposal.get("PositionedImages");
		for (Hashtable<?, ?> image : images) {
			String imageId = (String) image.get("ID");
			if (imageId.equals(id))
				return ((Number) image.get("Rotate")).intValue();
		}
		return -1;
	}

	/**
	 * Throws when the proxy lookup fails; FileInfoAction catches and prints the exception.
	 */
	private CMS_TProxy getCMSProxy() throws Exception {
		return mContext.GetProxyProvider().getResource(CMS_TProxy.class);
	}

	/**
	 * A single-column model whose cells are the wrapper objects themselves; the renderer turns
	 * them into file names.
	 */
	private class ImagesTableModel extends AbstractTableModel {

		private Vector<MQ_TQEntryWrapper> mImages;

		public ImagesTableModel() {
			mImages = new Vector<MQ_TQEntryWrapper>();
		}

		/**
		 * A null list becomes an empty vector, so getRowCount never meets null.
		 */
		public void setPressPlates(Vector<MQ_TQEntryWrapper> imageList) {
			mImages = imageList;
			if (mImages == null)
				mImages = new Vector<MQ_TQEntryWrapper>();
			this.fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return mImages.size();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return mImages.get(rowIndex);
		}

	}

	/**
	 * Renders each row as its file name, tints highlighted rows and adds a tooltip only when the
	 * name is clipped.
	 */
	private class PlacedImageTableCellRenderer extends BG_TDefaultTableCellRenderer {

		private Color mHighlightColor;

		public PlacedImageTableCellRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null) {
				MQ_TQEntryWrapper jobData = (MQ_TQEntryWrapper) value;
				if (jobData != null) {
					String jobName = jobData.getFileName();
					if (mPressPlateIds != null) {
						String jobId = jobData.getId();
						// Selected rows keep the normal selection colour; the tint applies only to
						// unselected highlighted rows.
						if (mPressPlateIds.contains(jobId) && !isSelected)
							this.setBackground(this.getHighlightColor(table));
					}
					// The tooltip appears only when the text is wider than the column, for example
					// a name needing 240 px in a 180 px column.
					int width = this.getPreferredSize().width;
					if (width > table.getColumnModel().getColumn(column).getWidth() && jobName != null
							&& jobName.length() > 0)
						this.setToolTipText(jobName);
					else
						this.setToolTipText(null);
					this.setText(jobName);
				}
			} else {
				// A null cell shows a single space.
				this.setText(" ");
			}
			return this;
		}

		/**
		 * Takes the table's selection background at a quarter of its alpha, so an alpha of 255
		 * becomes 63 by integer division. It is computed once and cached from the first table
		 * painted.
		 */
		private Color getHighlightColor(JTable table) {
			if (mHighlightColor == null) {
				mHighlightColor = table.getSelectionBackground();
				mHighlightColor = new Color(mHighlightColor.getRed(), mHighlightColor.getGreen(), mHighlightColor
						.getBlue(), mHighlightColor.getAlpha() / 4);
			}
			return mHighlightColor;
		}

	}

	/**
	 * Waits until the selection stops adjusting. Exactly one selected row picks that row's image;
	 * zero or several rows pass null, which hides the details.
	 */
	private class JobListSelectionHandler implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
				MQ_TQEntryWrapper selectedImage = null;
				int[] rows = mImagesTable.getSelectedRows();
				if (rows.length == 1) {
					int row = rows[0];
					selectedImage = (MQ_TQEntryWrapper) mImagesTable.getModel().getValueAt(row, 0);
				}
				PL_TMQLayoutDetailsPanel.this.setSelectedImage(selectedImage);
			}
		}

	}

	/**
	 * Sends the selected file to the frame's task monitor consumer; a null file is ignored and any
	 * exception is printed.
	 */
	private class GoToFileAction extends AbstractAction {

		public GoToFileAction() {
			this.putValue(Action.NAME, Loc.translate("p.m.GoToFil"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				BG_TURL file = PL_TMQLayoutDetailsPanel.this.getSelectedFile();
				if (file != null)
					mContext.GetTaskMonitorEventConsumer().GoToFile(file);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

	}

	/**
	 * Opens the file info dialog for the selected file, built from the file server, CMS and config
	 * server proxies of the context.
	 */
	private class FileInfoAction extends AbstractAction {

		public FileInfoAction() {
			this.putValue(Action.NAME, Loc.translate("tgf.toolbar.info"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			BG_TURL url = PL_TMQLayoutDetailsPanel.this.getSelectedFile();
			if (url != null)
				this.requestFileInfo(url);
		}

		private void requestFileInfo(BG_TURL file) {
			try {
				// get a proxy to the fileserver
				FS_TProxy fileServerProxy = mContext.GetProxyProvider().GetFileServerProxy();
				// Any failure in fetching a proxy or showing the dialog lands in the catch below
				// and is only printed.
				CMS_TProxy cmsProxy = PL_TMQLayoutDetailsPanel.this.getCMSProxy();
				CFS_TProxy configProxy = mContext.GetProxyProvider().GetConfigServerProxy();

				FS_TFileInfoDataProvider provider = new FS_TFileInfoDataProvider(fileServerProxy, cmsProxy);
				FS_TFileInfoDelegate delegate = new FS_TFileInfoDelegate(configProxy);

				FI_TData data = new FI_TData(file, provider);

				// show the window
				FI_TDialog.ShowInfo(PL_TMQLayoutDetailsPanel.this, data, delegate, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Orders rows by file name, ignoring case; it assumes every file name is non-null.
	 */
	private static class ImageFileNameComparator implements Comparator<MQ_TQEntryWrapper> {

		@Override
		public int compare(MQ_TQEntryWrapper o1, MQ_TQEntryWrapper o2) {
			return o1.getFileName().compareToIgnoreCase(o2.getFileName());
		}

	}

	/**
	 * Keeps only entries that are not test strips, so the table lists press plates alone.
	 */
	private static class NoTestStripsFilter implements BG_IFilter<MQ_TQEntryWrapper> {

		@Override
		public boolean include(MQ_TQEntryWrapper item) {
			return !item.isTestStrip();
		}

	}

}
