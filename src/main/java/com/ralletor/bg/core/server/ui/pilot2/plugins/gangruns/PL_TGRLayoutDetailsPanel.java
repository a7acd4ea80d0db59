/*
 * Shows the details of one gang-run layout and of the job picked in its table. setSelectedLayout
 * takes a Hashtable whose "Sheet" entry holds the due date, copy count, optional used length,
 * constraints and a "Jobs" vector of placements, each with an Id and a QuantityPlaced. It fills
 * the summary labels and reloads mGraphics with an id filter. When exactly one row is selected
 * there, JobListSelectionHandler passes the job to setSelectedJob, which fills the lower section
 * and the preview. mLayoutInfo is shared by the summary, the selected-job code and the cell
 * renderer, so a layout must be set before rows are rendered or picked.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TFileIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TURILabel;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.core.measure.Unit;
import com.dorviza.server.snd.clt.SD_IIF;
import com.dorviza.server.snd.clt.SD_TJob;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class PL_TGRLayoutDetailsPanel extends BG_TDetailsPane
{
	/**
	 * Layout last passed to setSelectedLayout; null keeps the whole panel hidden.
	 * getPlacedQuantity and updateJobInfo read it without a null check.
	 */
	private Hashtable<String, Object> mLayoutInfo;
	/**
	 * Ids passed to setJobs, used by the renderer to highlight matching rows; null turns
	 * highlighting off.
	 */
	private HashSet<String> mJobIds;

	/**
	 * Outer box holding the summary, a separator and the selected-job section; visible only while
	 * a layout is set.
	 */
	private BG_TPageBox mContainer;
	/**
	 * Shown only while the table selection resolves to exactly one job.
	 */
	private BG_TPageBox mSelectedJobContainer;

	private DateFormat mDateFormat;
	private JLabel mQueue;
	private JLabel mSize;
	private JLabel mCopies;
	private JLabel mWaste;
	private JLabel mLength;
	private JLabel mDueDate;
	private JLabel mGrouping;
	private JLabel mJobCount;
	private PL_TGRJobsTable mGraphics;

	private PL_TGRFilePreviewPanel mPreviewPanel;
	private JLabel mFileName;
	private BG_TURILabel mFilePath;
	private JLabel mCustomerId;
	private JLabel mSubmitDate;
	private JLabel mJobDueDate;
	private JLabel mQuantity;
	private JLabel mRemainingQuantity;
	private JLabel mSubstrateSize;
	private JLabel mPlacedQuantity;
	private JLabel mResultingQuantity;

	/**
	 * Kept as a field so the length row can be hidden when the sheet has no UsedLength entry.
	 */
	private BG_TParameterContainer mLengthContainer;
	
	/**
	 * Converts millimetre values into the display unit; setPreferredDistanceUnit replaces the
	 * whole object.
	 */
	private BG_TMeasureFormatAdapter iDistanceFormat;

	/**
	 * Builds every label and container once; both the outer and the selected-job containers start
	 * hidden until data arrives.
	 */
	public PL_TGRLayoutDetailsPanel()
	{
		mDateFormat = BG_TDateFormats.getPanelInstance();

		mQueue = BG_TDetailsPane.createValueComponent("");
		mSize = BG_TDetailsPane.createValueComponent("");
		mCopies = BG_TDetailsPane.createValueComponent("");
		mWaste = BG_TDetailsPane.createValueComponent("");
		mLength = BG_TDetailsPane.createValueComponent("");
		mDueDate = BG_TDetailsPane.createValueComponent("");
		mGrouping = BG_TDetailsPane.createValueComponent("");
		mJobCount = BG_TDetailsPane.createValueComponent("");

		mGraphics = new PL_TGRJobsTable();
		// The cast needs the resource container singleton to implement PL_TProxyProvider, or
		// construction throws ClassCastException.
		mGraphics.setProxyProvider((PL_TProxyProvider) BG_TResourceContainer.getInstance());
		mGraphics.setBackground(getBackground());

		// remove all columns and add a single column showing the placed jobs
		while (mGraphics.getColumnModel().getColumnCount() > 0)
		{
			TableColumn column = mGraphics.getColumnModel().getColumn(0);
			mGraphics.getColumnModel().removeColumn(column);
		}
		// The new column reads model index 2, and selectColumnHeader uses the same index; every
		// cell in it is drawn by PlacedJobTableCellRenderer.
		TableColumn column = new TableColumn(2);
		column.setCellRenderer(new PlacedJobTableCellRenderer());
		mGraphics.addColumn(column);
		mGraphics.selectColumnHeader(2);

		mPreviewPanel = new PL_TGRFilePreviewPanel();
		mPreviewPanel.setOpaque(true);
		mPreviewPanel.setBackground(Color.white);

		mFileName = BG_TDetailsPane.createValueComponent("");
		mFilePath = BG_TDetailsPane.createURIValueComponent();
		mCustomerId = BG_TDetailsPane.createValueComponent("");
		mSubmitDate = BG_TDetailsPane.createValueComponent("");
		mJobDueDate = BG_TDetailsPane.createValueComponent("");
		mQuantity = BG_TDetailsPane.createValueComponent("");
		mRemainingQuantity = BG_TDetailsPane.createValueComponent("");
		mSubstrateSize = BG_TDetailsPane.createValueComponent("");
		mPlacedQuantity = BG_TDetailsPane.createValueComponent("");
		mResultingQuantity = BG_TDetailsPane.createValueComponent("");

		// One group instance is passed to every parameter row in both the summary box and the
		// selected-job box.
		BG_TParameterGroup group = new BG_TParameterGroup(true);

		mLengthContainer = new BG_TParameterContainer(group, mLength, createLabel(Loc.translate("gangruns.label.length")));		
		BG_TPageBox box = new BG_TPageBox();
		box.setBorder(new EmptyBorder(5, 5, 5, 5));
		box.add(new BG_TParameterContainer(group, mQueue, createLabel(Loc.translate("gangruns.label.queue"))));
		box.add(new BG_TParameterContainer(group, mSize, createLabel(Loc.translate("gangruns.label.size"))));
		box.add(new BG_TParameterContainer(group, mCopies, createLabel(Loc.translate("gangruns.label.copies"))));
		box.add(new BG_TParameterContainer(group, mWaste, createLabel(Loc.translate("gangruns.label.waste"))));
		box.add(mLengthContainer);
		box.add(new BG_TParameterContainer(group, mDueDate, createLabel(Loc.translate("gangruns.label.duedate"))));
		box.add(Box.createVerticalStrut(10));
		box.add(new BG_TParameterContainer(group, mGrouping, createLabel(Loc.translate("gangruns.label.grouping"))));
		box.add(Box.createVerticalStrut(13));
		box.add(new BG_TParameterContainer(group, mJobCount, createLabel(Loc.translate("gangruns.label.contains"))));
		box.add(new BG_TParameterContainer(group, mGraphics, createLabel(Loc.translate("gangruns.label.graphics")), 1));

		mSelectedJobContainer = new BG_TPageBox();
		mSelectedJobContainer.setBorder(new EmptyBorder(5, 5, 5, 5));
		mSelectedJobContainer.add(mPreviewPanel);
		mSelectedJobContainer.add(Box.createVerticalStrut(13));
		mSelectedJobContainer.add(new BG_TParameterContainer(group, mFileName, createLabel(Loc.translate("gangruns.label.filename"))));
		mSelectedJobContainer.add(new BG_TParameterContainer(group, mFilePath, createLabel(Loc.translate("gangruns.label.filepath"))));
		mSelectedJobContainer.add(new BG_TParameterContainer(group, mCustomerId, createLabel(Loc.translate("gangruns.label.customerid"))));
		mSelectedJobContainer.add(new BG_TParameterContainer(group, mSubmitDate, createLabel(Loc.translate("gangruns.label.submitdate"))));
		mSelectedJobContainer.add(new BG_TParameterContainer(group, mJobDueDate, createLabel(Loc.translate("gangruns.label.duedate"))));
		mSelectedJobContainer.add(new BG_TParameterContainer(group, mQuantity, createLabel(Loc.translate("gangruns.label.quantity"))));
		mSelectedJobContainer.add(new BG_TParameterContainer(group, mRemainingQuantity, createLabel(Loc.translate("gangruns.label.remainingquantity"))));
		mSelectedJobContainer.add(new BG_TParameterContainer(group, mSubstrateSize, createLabel(Loc.translate("gangruns.label.substratesize"))));
		mSelectedJobContainer.add(Box.createVerticalStrut(13));
		mSelectedJobContainer.add(new BG_TParameterContainer(group, mPlacedQuantity, createLabel(Loc.translate("gangruns.label.placedquantity"))));
		mSelectedJobContainer.add(new BG_TParameterContainer(group, mResultingQuantity, createLabel(Loc.translate("gangruns.label.resultingquantity"))));
		// Hidden until the selection handler reports a single job.
		mSelectedJobContainer.setVisible(false);

		mContainer = new BG_TPageBox();
		mContainer.add(box);
		mContainer.add(createSeparator());
		mContainer.add(mSelectedJobContainer);
		mContainer.setVisible(false);

		setLayout(new BorderLayout());
		add(mContainer, BorderLayout.CENTER);
		
		// Default format before any unit is set: millimetres in and out, never below zero, no
		// forced fraction digits.
		iDistanceFormat = new BG_TMeasureFormatAdapter("mm", "mm");
		iDistanceFormat.setMinimumValue(0.0d);
		iDistanceFormat.setMinimumFractionDigits(0);
				
		// Registered last, after every label the handler writes to exists.
		mGraphics.getSelectionModel().addListSelectionListener(new JobListSelectionHandler());
	}
	
	/**
	 * Builds a fresh adapter, so a precision set earlier is not carried over; call this before
	 * setPreferredDistancePrecision. The current layout is then redrawn; with no layout the panel
	 * just stays hidden.
	 */
	public void setPreferredDistanceUnit(Unit pUnit)
	{
		iDistanceFormat = new BG_TMeasureFormatAdapter(Unit.getMillimeterUnit(), pUnit);
		setSelectedLayout(mLayoutInfo);
	}
	
	/**
	 * Changes the existing adapter in place and redraws the current layout so the length text uses
	 * the new precision.
	 */
	public void setPreferredDistancePrecision(int pPrecision)
	{
		iDistanceFormat.setMaximumFractionDigits(pPrecision);
		setSelectedLayout(mLayoutInfo);
	}

	/**
	 * Stores the layout and, when it is non-null, refreshes the summary and the job table. Sheet,
	 * Jobs, Constraints, Quantity and Waste must be present; a missing one throws
	 * NullPointerException before any label is updated.
	 */
	public void setSelectedLayout(Hashtable<String, Object> layoutInfo)
	{
		mLayoutInfo = layoutInfo;
		if (layoutInfo != null)
		{
			DecimalFormat wasteFormat = new DecimalFormat();
			String substrate = (String) layoutInfo.get("Substrate");
			Number waste = (Number) layoutInfo.get("Waste");
			String queue = (String) layoutInfo.get("Substrate");
			String size = (String) layoutInfo.get("SubstrateSize");

			Hashtable sheet = (Hashtable) layoutInfo.get("Sheet");
			Date dueDate = (Date) sheet.get("DueDate");
			// Number of sheet copies; intValue drops any fraction.
			String copies = String.valueOf(((Number) sheet.get("Quantity")).intValue());
			Number usedLength = null;
			// UsedLength is optional; without it the length row is hidden below.
			if (sheet.containsKey("UsedLength"))
			{
				usedLength = (Number) sheet.get("UsedLength");
			}

			Vector jobs = (Vector) sheet.get("Jobs");
			// Collects the placement ids for the table filter. For example, three placements with
			// ids a, b and c give the condition "in (a, b, c)" on the first entry of
			// SD_IIF.sSnDJobsCols.
			String[] ids = new String[jobs.size()];
			for (int i = 0; i < jobs.size(); i++)
			{
				Hashtable placement = (Hashtable) jobs.get(i);
				ids[i] = (String) placement.get("Id");
			}
			DB_TFilter idFilter = new DB_TFilter(SD_IIF.sSnDJobsCols[0], " in ", ids);
			DB_TFilterSet filter = new DB_TFilterSet();
			filter.Add(idFilter);

			Hashtable constraints = (Hashtable) sheet.get("Constraints");
			StringBuilder grouping = new StringBuilder();
			// Joins the non-blank constraint values with ", ", in Hashtable iteration order rather
			// than insertion order. Blankness is tested on the trimmed text, but the untrimmed
			// value is appended; values "A", "  " and "B" give "A, B".
			for (Object constraint : constraints.values())
			{
				String groupName = ((String) constraint).trim();
				if (!groupName.isEmpty())
				{
					if (grouping.length() > 0)
					{
						grouping.append(", ");
					}
					grouping.append(constraint);
				}
			}
			String groupingText = grouping.toString();
			if (groupingText.isEmpty())
			{
				// "--" is the placeholder this panel shows for every absent value.
				groupingText = "--";
			}

			mQueue.setText(queue);
			mSize.setText(size);
			mCopies.setText(copies);
			// Waste is a fraction: 0.125 becomes 12.5 and displays as "12.5%", using the default
			// locale's DecimalFormat.
			mWaste.setText(wasteFormat.format(waste.doubleValue() * 100) + "%");
			// UsedLength is fed to the adapter as a millimetre value.
			mLength.setText(usedLength != null ? iDistanceFormat.format(Double.valueOf(usedLength.doubleValue())) : "--");
			mLengthContainer.setVisible(usedLength != null);
			mDueDate.setText(dueDate != null ? mDateFormat.format(dueDate) : "--");
			mGrouping.setText(groupingText);
			// Exactly one job uses the singular sentence; zero or several use the counted form.
			if (jobs.size() == 1)
			{
				mJobCount.setText(Loc.translate("gangruns.sentence.onegraphic"));
			}
			else
			{
				mJobCount.setText(Loc.translate("gangruns.sentence.numberofgraphics", jobs.size()));
			}

			// Sets the substrate and clears the suspended flag before refreshing with the id
			// filter, which loads the rows the renderer draws.
			mGraphics.setSubstrate(substrate);
			mGraphics.setSuspended(false);
			mGraphics.refresh(filter);
		}

		mContainer.setVisible(mLayoutInfo != null);
	}

	/**
	 * Replaces the highlight id set; duplicate ids collapse, and null disables highlighting. Rows
	 * that were already drawn are not repainted here.
	 */
	public void setJobs(Vector<SD_TJob> jobs)
	{
		if (jobs == null)
		{
			mJobIds = null;
		}
		else
		{
			mJobIds = new HashSet<String>(jobs.size());
			for (SD_TJob job : jobs)
			{
				String id = job.getId();
				mJobIds.add(id);
			}
		}
	}

	/**
	 * A null job cancels any pending preview; the section's visibility follows whether a job is
	 * given.
	 */
	private void setSelectedJob(SD_TJob job)
	{
		if (job != null)
		{
			updateJobInfo(job);
		}
		else
		{
			mPreviewPanel.cancel();
		}
		mSelectedJobContainer.setVisible(job != null);
	}

	/**
	 * Scans the current layout's placements in order and returns QuantityPlaced of the first with
	 * a matching Id, or -1 when none matches.
	 */
	private int getPlacedQuantity(String jobId)
	{
		Vector jobs = (Vector) ((Hashtable) mLayoutInfo.get("Sheet")).get("Jobs");
		for (int i = 0; i < jobs.size(); i++)
		{
			Hashtable placement = (Hashtable) jobs.get(i);
			if (jobId.equals((String) placement.get("Id")))
			{
				return ((Number) placement.get("QuantityPlaced")).intValue();
			}
		}
		return -1;
	}

	/**
	 * Fills the selected-job labels. For example, a job quantity of 500, remaining 400, 4 placed
	 * per sheet and 50 sheet copies give placed "200 (4 x 50 copies)" and resulting 400 - 200 =
	 * 200. A quantity of -1 shows the maximum-fill text, and a remaining quantity of -1 leaves
	 * both remaining and resulting blank.
	 */
	private void updateJobInfo(SD_TJob selectedJob)
	{
		// number of copies of the sheet
		int gangRunQuantity = ((Number) ((Hashtable) mLayoutInfo.get("Sheet")).get("Quantity")).intValue();
		int quantity = selectedJob.getQuantity();
		int jobPlacedQuantity = getPlacedQuantity(selectedJob.getId());
		int remainingQuantity = selectedJob.getQuantityRemaining();
		String substratesize = selectedJob.getSubstrateSize();

		if (substratesize == null || substratesize.isEmpty())
		{
			substratesize = Loc.translate("gangruns.substratesize.any");
		}

		String quantityText = quantity == -1 ? Loc.translate("gangruns.job.quantity.maximumfill") : String.valueOf(quantity);
		String remainingText = remainingQuantity == -1 ? "" : String.valueOf(remainingQuantity);
		String placedText = String.valueOf(jobPlacedQuantity * gangRunQuantity);
		if (gangRunQuantity > 1)
		{
			placedText += " (" + jobPlacedQuantity + " x " + gangRunQuantity + " copies)";
		}
		String resultingText = remainingQuantity == -1 ? "" : String.valueOf(remainingQuantity - jobPlacedQuantity * gangRunQuantity);

		try
		{
			// Cancels the previous preview before starting the new one. Any exception while
			// building the URL or requesting the preview is printed, and the labels below are
			// still filled; a null page number also ends up here.
			mPreviewPanel.cancel();
			BG_TURL url = new BG_TURL(selectedJob.getFolder(), selectedJob.getFileName());
			mPreviewPanel.updatePreviewIcon(url, selectedJob.getPageNr().shortValue());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		mFileName.setText(selectedJob.getFileName());
		// The label shows the folder's toString2 text, while the clickable URI uses its toString
		// form.
		mFilePath.setText(selectedJob.getFolder() != null ? selectedJob.getFolder().toString2() : "--");
		mFilePath.setURI(selectedJob.getFolder() != null ? selectedJob.getFolder().toString() : null);
		// A null or whitespace-only customer id shows "--".
		mCustomerId.setText(selectedJob.getCustomerId() != null && !selectedJob.getCustomerId().trim().isEmpty() ? selectedJob.getCustomerId() : "--");
		mSubmitDate.setText(selectedJob.getSubmitDate() != null ? mDateFormat.format(selectedJob.getSubmitDate()) : "--");
		mJobDueDate.setText(selectedJob.getDueDate() != null ? mDateFormat.format(selectedJob.getDueDate()) : "--");
		mQuantity.setText(quantityText);
		mRemainingQuantity.setText(String.valueOf(remainingText));
		mSubstrateSize.setText(substratesize);
		mPlacedQuantity.setText(placedText);
		mResultingQuantity.setText(String.valueOf(resultingText));

	}

	/**
	 * Draws each placed-job cell: a file-name label with a file-type icon, an optional page info
	 * label and a quantity badge, all inside one container. The same component instances are
	 * reused for every cell, so each call rebuilds the container's children.
	 */
	private class PlacedJobTableCellRenderer extends BG_TDefaultTableCellRenderer
	{
		private Color iHighlightColor;
		private BG_TDefaultTableCellRenderer iFileNameRenderer;
		private JLabel iPageInfoLabel;
		private BadgeRenderer iBadgeRenderer;
		private JLabel iBadgeLabel;
		private JPanel iBadgeContainer;
		private JPanel iRendererContainer;

		public PlacedJobTableCellRenderer()
		{
			iFileNameRenderer = new BG_TDefaultTableCellRenderer();
			iFileNameRenderer.setMinimumSize(new Dimension(24, 0)); // for icon
			iPageInfoLabel = new JLabel();
			iBadgeRenderer = new BadgeRenderer();
			iBadgeLabel = new JLabel();
			iBadgeContainer = new BG_TParameterBox();
			iRendererContainer = new BG_TParameterBox();
			iRendererContainer.setOpaque(true);
		}

		/**
		 * The super call sets this renderer's colours first; the container copies that background
		 * so the selection colour covers the whole cell.
		 */
		public java.awt.Component getTableCellRendererComponent(javax.swing.JTable table, java.lang.Object value, boolean isSelected, boolean hasFocus,
				int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			iRendererContainer.setBackground(getBackground());

			if (value != null)
			{
				BG_TTableModel model = (BG_TTableModel) ((PL_TGRJobsTable) table).getModel();
				// The value is only checked for null; the job itself comes from the model's cache
				// at this row index.
				SD_TJob job = (SD_TJob) model.getObjectInCacheAt(row);

				if (job != null)
				{
					String fileName = job.getFileName();
					String extension = getFileNameExtension(fileName);
					Short actualPage = job.getPageNr();
					Short pageCount = job.getPageCount();
					// The badge number is the per-sheet placed count from the current layout, or
					// -1 if the job is not in it.
					Integer quantityToPlace = getPlacedQuantity(job.getId());

					JLabel fileNameLabel = (JLabel) iFileNameRenderer.getTableCellRendererComponent(table, fileName, isSelected, hasFocus, row, column);
					fileNameLabel.setIcon(BG_TFileIconProvider.getIcon(extension));

					// Page info appears only for documents with more than one page; its grey
					// switches to the selection foreground when the row is selected in a focused
					// table.
					if (pageCount > 1)
					{
						iPageInfoLabel.setText("(" + Loc.translate("gangruns.job.pagexofx", actualPage.toString(), pageCount.toString()) + ")");
						iPageInfoLabel.setFont(iPageInfoLabel.getFont().deriveFont(11f));
						iPageInfoLabel.setForeground(isSelected && BG_TFocusColor.isActive(table) ? UIManager.getColor("Table.selectionForeground") : new Color(
								135, 135, 135));
					}

					// On macOS the count is a painted BadgeRenderer pill, and with the Windows 7
					// look and feel it is a plain "(n)" label; in any other case the badge
					// container is left as it is.
					if (BG_TSystem.MAC_OS_X)
					{
						iBadgeContainer.removeAll();
						if (pageCount > 1)
						{
							iBadgeContainer.add(iPageInfoLabel);
							iBadgeContainer.add(Box.createHorizontalStrut(7));
						}
						iBadgeContainer.add(iBadgeRenderer.getTableCellRendererComponent(table, quantityToPlace, isSelected, hasFocus, row, column));
						iBadgeContainer.add(Box.createHorizontalStrut(5));
					}
					else if (BG_TSystem.useWindows7LookAndFeel())
					{
						iBadgeLabel.setText("(" + quantityToPlace.toString() + ")");
						iBadgeLabel.setForeground(isSelected && BG_TFocusColor.isActive(table) ? UIManager.getColor("Table.selectionForeground") : BG_TFocusColor
								.getInactiveSelectionForeground());

						iBadgeContainer.removeAll();
						iBadgeContainer.add(Box.createHorizontalStrut(2));
						if (pageCount > 1)
						{
							iBadgeContainer.add(iPageInfoLabel);
							iBadgeContainer.add(Box.createHorizontalStrut(2));
						}
						iBadgeContainer.add(iBadgeLabel);
						iBadgeContainer.add(Box.createHorizontalStrut(7));
					}
					iRendererContainer.removeAll();

					// Jobs in mJobIds are tinted only when not selected, so selected rows keep the
					// normal selection colour. The file-name label is made non-opaque so the
					// container's tint shows through it.
					if (mJobIds != null)
					{
						String jobId = job.getId();
						if (mJobIds.contains(jobId) && !isSelected)
						{
							// match
							fileNameLabel.setOpaque(false);
							iRendererContainer.setBackground(getHighlightColor(table));
						}
					}

					iRendererContainer.add(fileNameLabel, "Horizontal");
					iRendererContainer.add(iBadgeContainer, "None");
					iRendererContainer.invalidate();

					// A tooltip with the full file name is set only when the content is wider than
					// the column; for example, a preferred width of 320 against a 250-pixel column
					// gets one.
					if (iRendererContainer.getPreferredSize().width > table.getColumnModel().getColumn(column).getWidth()
							&& (fileName != null && fileName.length() > 0))
					{
						iRendererContainer.setToolTipText(fileName);
					}
					else
					{
						iRendererContainer.setToolTipText(null);
					}
				}
			}
			else
			{
				// no value: render a placeholder row with the badge showing '1'
				JLabel fileNameLabel = (JLabel) iFileNameRenderer.getTableCellRendererComponent(table, "abc", isSelected, hasFocus, row, column);
				fileNameLabel.setIcon(BG_TFileIconProvider.getIcon("pdf"));

				// The same platform split as above, with a fixed count of one and no page info.
				if (BG_TSystem.MAC_OS_X)
				{
					iBadgeContainer.removeAll();
					iBadgeContainer.add(iBadgeRenderer.getTableCellRendererComponent(table, "1", isSelected, hasFocus, row, column));
					iBadgeContainer.add(Box.createHorizontalStrut(5));
				}
				else if (BG_TSystem.useWindows7LookAndFeel())
				{
					iBadgeLabel.setText("(1)");
					iBadgeLabel.setForeground(isSelected && BG_TFocusColor.isActive(table) ? UIManager.getColor("Table.selectionForeground") : BG_TFocusColor
							.getInactiveSelectionForeground());
					iBadgeContainer.removeAll();
					iBadgeContainer.add(Box.createHorizontalStrut(2));
					iBadgeContainer.add(iBadgeLabel);
					iBadgeContainer.add(Box.createHorizontalStrut(7));
				}

				iRendererContainer.removeAll();
				iRendererContainer.add(fileNameLabel, "Horizontal");
				iRendererContainer.add(iBadgeContainer, "None");
				iRendererContainer.invalidate();
			}

			return iRendererContainer;
		}

		/**
		 * Computed once from the first table passed in and then reused: the selection background
		 * with its alpha divided by four, so alpha 255 becomes 63.
		 */
		private Color getHighlightColor(JTable mJobsTable)
		{
			if (iHighlightColor == null)
			{
				iHighlightColor = mJobsTable.getSelectionBackground();
				iHighlightColor = new Color(iHighlightColor.getRed(), iHighlightColor.getGreen(), iHighlightColor.getBlue(), iHighlightColor.getAlpha() / 4);
			}
			return iHighlightColor;
		}

		/**
		 * Returns the text after the last dot: "report.v2.pdf" gives "pdf", while "README" and
		 * "name." both give "".
		 */
		private String getFileNameExtension(String pFileName)
		{
			int dotIndex = pFileName.lastIndexOf(".");
			return (dotIndex >= 0) ? pFileName.substring(dotIndex + 1, pFileName.length()) : "";
		}

		/**
		 * A label that paints its text inside a filled rounded rectangle. Its minimum and maximum
		 * sizes equal its preferred size, so layouts cannot stretch or squeeze it.
		 */
		private class BadgeRenderer extends JLabel implements TableCellRenderer
		{
			private final Color ACTIVE_BADGE_COLOR = new Color(130, 138, 150);
			private final Color INACTIVE_BADGE_COLOR = new Color(130, 138, 150);
			private final Color SELECTED_BADGE_COLOR = Color.WHITE;

			private Color iBadgeColor = INACTIVE_BADGE_COLOR;
			private Color iTextColor = Color.WHITE;
			private Composite iTextComposite;

			public BadgeRenderer()
			{
				super();
				setOpaque(false);
				setFont(new Font("Helvetica", Font.BOLD, 11));
				setBorder(new EmptyBorder(1, 3, 2, 4));
			}

			public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pIsFocused, int pRow, int pColumn)
			{
				// When the row is selected in a focused table, the pill is white and the text is
				// drawn with DstOut, which punches it out of the pill. Otherwise the pill is grey
				// and the text is drawn white over it.
				if (pIsSelected && BG_TFocusColor.isActive(pTable))
				{
					iBadgeColor = SELECTED_BADGE_COLOR;
					iTextComposite = AlphaComposite.DstOut;
				}
				else
				{
					if (BG_TFocusColor.isActive(pTable))
					{
						iBadgeColor = INACTIVE_BADGE_COLOR;
					}
					else
					{
						iBadgeColor = ACTIVE_BADGE_COLOR;
					}
					iTextComposite = AlphaComposite.SrcOver;
				}
				// Callers here pass either an Integer count or the string "1".
				setText(pValue.toString());
				return this;
			}

			@Override
			public Dimension getMinimumSize()
			{
				return getPreferredSize();
			}

			@Override
			public Dimension getPreferredSize()
			{
				Dimension originalSize = super.getPreferredSize();
				// Width is raised to at least 17 pixels: a preferred width of 12 becomes 17, while
				// 25 stays 25.
				originalSize.width = Math.max(17, originalSize.width);
				return originalSize;
			}

			@Override
			public Dimension getMaximumSize()
			{
				return getPreferredSize();
			}

			@Override
			public int getBaseline(int width, int height)
			{
				// Reports a baseline two pixels below the plain label's.
				return super.getBaseline(width, height) + 2;
			}

			/**
			 * Paints into an off-screen ARGB image first, so the DstOut text clears pill pixels
			 * only inside that image and not the cell background already drawn; the image is then
			 * copied onto g.
			 */
			@Override
			protected void paintComponent(Graphics g)
			{
				int width = getWidth();
				int height = getHeight();
				BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2D = bufferedImage.createGraphics();
				g2D.setFont(getFont());
				g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				g2D.setColor(iBadgeColor);
				float borderRadius = 8f;
				RoundRectangle2D roundRectangle2D;
				// The rectangle's origin offset depends on QUARTZ_RENDERING: half a pixel when it
				// is set, one pixel otherwise.
				if (BG_TSystem.QUARTZ_RENDERING)
				{
					roundRectangle2D = new RoundRectangle2D.Float(0.5f, 0.5f, width - 1, height - 1, borderRadius, borderRadius);
				}
				else
				{
					roundRectangle2D = new RoundRectangle2D.Float(1f, 1f, width - 1, height - 1, borderRadius, borderRadius);
				}
				g2D.fill(roundRectangle2D);

				g2D.setColor(iTextColor);
				g2D.setComposite(iTextComposite);

				Rectangle visualBounds2D = g2D.getFont().createGlyphVector(g2D.getFontRenderContext(), getText()).getVisualBounds().getBounds();
				// Centres horizontally by string width and vertically by the glyphs' visual
				// bounds. For example, height 16, bounds height 8 and bounds y -8 give 0.5 + 8 - 4
				// + 8 = 12.5.
				float xText = 0.5f + (width / 2.0f - g2D.getFontMetrics().stringWidth(getText()) / 2.0f);
				float yText = 0.5f + (height / 2.0f - visualBounds2D.height / 2.0f - visualBounds2D.y);
				g2D.drawString(getText(), xText, yText);
				g.drawImage(bufferedImage, 0, 0, null);

				// Disposed only after the image has been drawn onto the component.
				g2D.dispose();
			}
		}
	}
	
	/**
	 * Reacts to selection changes in the jobs table once adjusting has finished. Only one selected
	 * row whose getSelectedJobs result is an SD_TJob array of length one yields a job; every other
	 * case passes null, which hides the selected-job section.
	 */
	private class JobListSelectionHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent pEvent)
		{
			if (!pEvent.getValueIsAdjusting())
			{
				SD_TJob selectedJob = null;
				if (mGraphics.getSelectedRowCount() == 1)
				{
					Object selectedJobs = mGraphics.getSelectedJobs(false);
					if (selectedJobs instanceof SD_TJob[])
					{
						SD_TJob[] jobs = (SD_TJob[]) selectedJobs;
						if (jobs.length == 1)
						{
							selectedJob = jobs[0];
						}
					}
				}

				setSelectedJob(selectedJob);
			}
		}
		
	}
}
