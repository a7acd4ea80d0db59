/*
 * Shows a table of network diagnostic tests for one host and runs them on a background thread
 * while the table updates live. initializeTests builds the tests from a network test suite for the
 * host given to setHost, and executeTests resets every row and starts a Worker. The Worker runs
 * the tests one by one and posts busy flags and results back to the Swing thread, where
 * TestsTableModel updates the matching row's TestModel. The status column shows an animated
 * throbber for busy rows, kept moving by RepaintHandler, and a coloured icon once a result
 * arrives.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.diagnostics;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_IRepaintListener;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TRepaintEvent;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TThrobber;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.clienttests.DI_TNetworkTestSuite;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class PL_TDiagnosticsPanel extends JPanel
{
	/**
	 * Registers the localization databases when the class loads, before any instance is built, so
	 * the action constructors and column headers can translate their labels.
	 */
	static
	{
		Loc.addDatabase("diagnostics");
		Loc.addDatabase("sharedtests");
		Loc.addDatabase("clienttests");
	}

	private String			iHost;
	/**
	 * Field initializers run in declaration order, so the model exists before the table is built
	 * around it.
	 */
	private TestsTableModel	iTableModel	= new TestsTableModel();
	private TestsTable		iTable		= new TestsTable(iTableModel);
	/**
	 * Tests from the last initializeTests call, run again by each executeTests.
	 */
	private DI_ITest[]		iTests;

	// -----------------------------------------------------------------------
	// actions
	// -----------------------------------------------------------------------

	private HelpAction			iHelpAction;
	private CheckAgainAction	iCheckAgainAction;
	private SpeedTestAction		iSpeedTestAction;

	// -----------------------------------------------------------------------
	// constructor
	// -----------------------------------------------------------------------

	public PL_TDiagnosticsPanel()
	{
		JScrollPane scrollPane = new BG_TScrollPane(iTable);

		iHelpAction = new HelpAction();
		iCheckAgainAction = new CheckAgainAction();
		iSpeedTestAction = new SpeedTestAction();

		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
	}

	// -----------------------------------------------------------------------
	// public
	// -----------------------------------------------------------------------

	public void setHost(String inHost)
	{
		// Must be called before initializeTests, which hands this host to the test suite.
		iHost = inHost;
	}

	public Action getHelpAction()
	{
		return iHelpAction;
	}

	public Action getCheckAgainAction()
	{
		return iCheckAgainAction;
	}

	public Action getSpeedTestAction()
	{
		return iSpeedTestAction;
	}

	/**
	 * Builds the test list and shows it with no results yet; the name column is sized here because
	 * its width depends on the translated names now in the model.
	 */
	public void initializeTests()
	{
		DI_TNetworkTestSuite suite = new DI_TNetworkTestSuite();
		suite.setHost(iHost);
		DI_ITest[] tests = suite.getTests();
		iTableModel.setTests(tests);
		iTable.updateNameColumnWidth();
		iTests = tests;
	}

	/**
	 * Needs initializeTests to have run first, since iTests is null until then; fresh TestModels
	 * replace the rows, which drops earlier results before the Worker refills them.
	 */
	public void executeTests()
	{
		iTableModel.setTests(iTests);
		new Worker(iTests).execute();
	}

	/**
	 * Stops the status renderer's throbber.
	 */
	public void dispose()
	{
		iTable.dispose();
	}

	// -----------------------------------------------------------------------
	// private
	// -----------------------------------------------------------------------

	private static String translate(DI_TLocalizedString inString)
	{
		// Nested localized strings among the arguments are translated first, recursively, so Loc
		// only receives plain values.
		Object[] arguments = inString.getArguments();
		if (arguments != null)
		{
			// Works on a copy so that replacing arguments never writes into the array the
			// localized string returned.
			arguments = arguments.clone();
			for (int i = 0; i < arguments.length; i++)
			{
				Object a = arguments[i];
				if (a instanceof DI_TLocalizedString)
				{
					DI_TLocalizedString str = (DI_TLocalizedString) a;
					arguments[i] = translate(str);
				}
			}
		}
		return Loc.translate(inString.getLookupName(), arguments);
	}

	// -----------------------------------------------------------------------
	// actions
	// -----------------------------------------------------------------------

	private class CheckAgainAction extends AbstractAction
	{
		public CheckAgainAction()
		{
			super(Loc.translate("diagnostics.button.CHECK_AGAIN"));
		}

		/**
		 * Runs the whole suite again with fresh rows.
		 */
		public void actionPerformed(ActionEvent inEvent)
		{
			executeTests();
		}
	}

	private class SpeedTestAction extends AbstractAction
	{
		public SpeedTestAction()
		{
			super(Loc.translate("diagnostics.button.SPEED_TEST"));
		}

		public void actionPerformed(ActionEvent inEvent)
		{
			// The dialog is parented to whatever window holds this panel, and it tests the same
			// host as the table.
			Window window = SwingUtilities.getWindowAncestor(PL_TDiagnosticsPanel.this);
			PL_TSpeedTestDialog.show(window, iHost);
		}
	}

	private class HelpAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent inEvent)
		{
			BG_THelpManager.getInstance().openContextHelp("pilot.diagnostics");
		}
	}

	// -----------------------------------------------------------------------
	// TestModel
	// -----------------------------------------------------------------------

	private static class TestModel
	{
		/**
		 * One row: the test, its latest result (null until one arrives) and whether it is running.
		 */
		private DI_ITest	mTest;
		private DI_IResult	mResult;
		private boolean		mBusy;

		public TestModel(DI_ITest inTest)
		{
			mTest = inTest;
			mBusy = false;
		}

		public DI_ITest getTest()
		{
			return mTest;
		}

		public DI_IResult getResult()
		{
			return mResult;
		}

		public String getName()
		{
			return translate(mTest.getLocalizedName());
		}

		/**
		 * Shows "--" while no result exists, and an empty string when the result has no details.
		 */
		public String getDetails()
		{
			if (mResult == null)
				return "--";

			String details = "";
			DI_TLocalizedString resultDetails = mResult.getDetails();
			if (resultDetails != null)
			{
				details += translate(resultDetails);
			}
			return details;
		}

		/**
		 * A non-null result ends the busy state; a null result leaves the busy flag as it was.
		 */
		public void setResult(DI_IResult inValue)
		{
			mResult = inValue;
			if (mResult != null)
			{
				mBusy = false;
			}
		}

		public void setBusy(boolean inValue)
		{
			mBusy = inValue;
		}

		public boolean isBusy()
		{
			return mBusy;
		}
	}

	// -----------------------------------------------------------------------
	// TestsTableModel
	// -----------------------------------------------------------------------

	private class TestsTableModel extends AbstractTableModel
	{
		/**
		 * Row order matches the order of the test array last passed to setTests.
		 */
		private ArrayList<TestModel> mTests = new ArrayList<>();

		public TestsTableModel()
		{
		}

		/**
		 * Replaces all rows and fires a full data change, which also clears any running or
		 * finished state shown.
		 */
		public void setTests(DI_ITest[] inTests)
		{
			mTests.clear();
			for (DI_ITest i : inTests)
			{
				mTests.add(new TestModel(i));
			}
			fireTableDataChanged();
		}

		/**
		 * Updates one row and repaints only that row.
		 */
		public void setBusy(DI_ITest inTest, boolean inBusy)
		{
			int index = indexOf(inTest);
			if (index == -1)
				return;
			TestModel testModel = mTests.get(index);
			testModel.setBusy(inBusy);
			fireTableRowsUpdated(index, index);
		}

		public void setResult(DI_ITest inTest, DI_IResult inResult)
		{
			int index = indexOf(inTest);
			if (index == -1)
				return;
			TestModel testModel = mTests.get(index);
			testModel.setResult(inResult);
			fireTableRowsUpdated(index, index);
		}

		@Override
		public int getRowCount()
		{
			return mTests.size();
		}

		@Override
		public int getColumnCount()
		{
			return 1;
		}

		@Override
		public Object getValueAt(int inRowIndex, int inColumnIndex)
		{
			// Each of the table's three columns gets the whole TestModel, whatever the column
			// index; the renderers pick what to show.
			return (this.mTests.get(inRowIndex));
		}

		private int indexOf(DI_ITest inTest)
		{
			// A null test gives -1, so setBusy and setResult do nothing.
			if (inTest == null)
				return -1;
			for (int i = 0; i < mTests.size(); i++)
			{
				TestModel testModel = mTests.get(i);
				DI_ITest test = testModel.getTest();
				// Rows are matched by the test's class, not by identity, so the first row whose
				// test has the same class is picked.
				if (test.getClass().equals(inTest.getClass()))
					return i;
			}
			return 0;
		}
	}

	// -----------------------------------------------------------------------
	// TestsTable
	// -----------------------------------------------------------------------

	private class TestsTable extends BG_TListTable<TestModel>
	{
		private TestStatusRenderer mTestStatusRenderer;

		public TestsTable(TestsTableModel inModel)
		{
			super(inModel);

			// Three view columns, status, name and details, all reading the same TestModel.
			setColumnCount(3);
			getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			TableColumnModel columnModel = getColumnModel();
			TableColumn tc;
			String string;

			mTestStatusRenderer = new TestStatusRenderer();
			tc = columnModel.getColumn(0);
			tc.setCellRenderer(mTestStatusRenderer);
			string = Loc.translate("diagnostics.header.STATUS");
			tc.setHeaderValue(string);
			// Only the status column sorts, ranking rows by result severity.
			setSortable(0, true);
			setComparator(0, new TestStatusComparator());
			// Fixes the status column to its preferred width so it neither grows nor shrinks.
			int width = getPreferredColumnWidth(0);
			tc.setPreferredWidth(width);
			tc.setMinWidth(width);
			tc.setMaxWidth(width);

			tc = columnModel.getColumn(1);
			tc.setCellRenderer(new BG_TTextTableRenderer<TestModel>(new NameFormatter()));
			string = Loc.translate("diagnostics.header.NAME");
			tc.setHeaderValue(string);
			tc.setPreferredWidth(getPreferredColumnWidth(0));
			setSortable(1, false);

			DetailsRenderer detailsRenderer = new DetailsRenderer();
			tc = columnModel.getColumn(2);
			tc.setCellRenderer(detailsRenderer);
			string = Loc.translate("diagnostics.header.DETAILS");
			tc.setHeaderValue(string);
			tc.setPreferredWidth(getPreferredColumnWidth(0));
			setSortable(2, false);

			// Asks the details renderer for its null-value layout, which is a four-row text area,
			// so every row is tall enough for four lines of details.
			Component component = detailsRenderer.getTableCellRendererComponent(this, null, false, false, 0, 0);
			Dimension size = component.getPreferredSize();
			setRowHeight(size.height);
		}

		/**
		 * Sets the name column's preferred and maximum width to fit the current names; call after
		 * the model holds tests.
		 */
		public void updateNameColumnWidth()
		{
			int w1 = getPreferredColumnWidth(1);
			TableColumn tc = columnModel.getColumn(1);
			tc.setPreferredWidth(w1);
			tc.setMaxWidth(w1);
		}

		/**
		 * Repaints the status cell of each busy row so the shared throbber's next frame appears in
		 * every running row.
		 */
		public void repaintBusyIndicators()
		{
			TableModel m = getModel();
			for (int i = 0; i < m.getRowCount(); i++)
			{
				TestModel tm = (TestModel) m.getValueAt(i, 0);
				if (tm.isBusy())
				{
					repaint(getCellRect(i, 0, true));
				}
			}
		}

		public void dispose()
		{
			mTestStatusRenderer.dispose();
		}
	}

	// -----------------------------------------------------------------------
	// RepaintHandler
	// -----------------------------------------------------------------------

	private class RepaintHandler implements BG_IRepaintListener
	{
		/**
		 * Called when the throbber repaints, which happens as it animates.
		 */
		public void componentRepainting(BG_TRepaintEvent inEvent)
		{
			if (iTable != null)
			{
				iTable.repaintBusyIndicators();
			}
		}
	}

	// -----------------------------------------------------------------------
	// NameFormatter
	// -----------------------------------------------------------------------

	private class NameFormatter implements BG_IFormatter<TestModel>
	{
		public String getString(TestModel inTestModel)
		{
			return inTestModel.getName();
		}
	}

	// -----------------------------------------------------------------------
	// DetailsFormatter
	// -----------------------------------------------------------------------

	private class DetailsFormatter implements BG_IFormatter<TestModel>
	{
		public String getString(TestModel inTestModel)
		{
			return inTestModel.getDetails();
		}
	}

	// -----------------------------------------------------------------------
	// DetailsRenderer
	// -----------------------------------------------------------------------

	private class DetailsRenderer implements TableCellRenderer
	{
		private DetailsFormatter	mFormatter	= new DetailsFormatter();
		private JPanel				mPanel;
		private JTextArea			mTextArea	= new BG_TInfoTextArea("");

		public DetailsRenderer()
		{
			mTextArea.setOpaque(false);
			mPanel = new JPanel();
			mPanel.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			mPanel.add(mTextArea, gbc);
		}

		public Component getTableCellRendererComponent(JTable inTable, Object inObject, boolean inIsSelected, boolean inHasFocus,
			int inRow, int inColumn)
		{
			// On macOS the font is derived at 11 points from the text area's own font; elsewhere
			// it follows the table font.
			final boolean OCEAN = BG_TSystem.MAC_OS_X;
			if (OCEAN)
			{
				mTextArea.setFont(mTextArea.getFont().deriveFont(11f));
			}
			else
			{
				mTextArea.setFont(inTable.getFont());
			}

			// The null case only serves row height measurement in the TestsTable constructor.
			if (inObject == null)
			{
				mTextArea.setRows(4);
				return mPanel;
			}
			// Zero rows lets the text area size itself from the details text rather than a fixed
			// row count.
			mTextArea.setRows(0);

			String value = "";
			if (inObject != null)
			{
				value = mFormatter.getString((TestModel) inObject);
			}

			mTextArea.setText(value);

			if (inIsSelected)
			{
				Boolean paintInActive = null;
				// With the client property set to true and the table not active, the inactive
				// selection colours are used; otherwise the table's own selection colours.
				paintInActive = (Boolean) inTable.getClientProperty("paintInactiveSelectionBackground");
				if (paintInActive != null && paintInActive == true && !BG_TFocusColor.isActive(inTable))
				{
					mPanel.setBackground(BG_TFocusColor.getInactiveSelectionBackground());
					mTextArea.setForeground(BG_TFocusColor.getInactiveSelectionForeground());
				}
				else
				{
					mTextArea.setForeground(inTable.getSelectionForeground());
					mPanel.setBackground(inTable.getSelectionBackground());
				}
			}
			else
			{
				mTextArea.setForeground(inTable.getForeground());
				mPanel.setBackground(inTable.getBackground());
			}
			mPanel.setBorder(BG_TDefaultTableCellRenderer.DEFAULT_BORDER);
			mPanel.setEnabled(inTable.isEnabled());

			return mPanel;
		}
	}

	// -----------------------------------------------------------------------
	// TestStatusComparator
	// -----------------------------------------------------------------------

	private class TestStatusComparator implements Comparator<TestModel>
	{
		/**
		 * Ascending order puts the most severe first: ERROR vs OK gives 0 - 4 = -4, so the error
		 * row sorts ahead.
		 */
		public int compare(TestModel inM1, TestModel inM2)
		{
			int idx1 = indexOf(inM1.getResult());
			int idx2 = indexOf(inM2.getResult());
			return idx1 - idx2;
		}

		private int indexOf(DI_IResult inResult)
		{
			// Rows with no result rank 50, after every status.
			if (inResult == null)
				return 50;
			else
				return indexOf(inResult.getStatus());
		}

		/**
		 * Ranks: ERROR 0, WARNING 1, WARNING_INFO 2, UNKNOWN 3, SKIPPED and OK both 4, so those
		 * two sort as equals.
		 */
		private int indexOf(DI_IResult.Status inStatus)
		{
			if (DI_IResult.Status.ERROR.equals(inStatus))
				return 0;
			if (DI_IResult.Status.WARNING.equals(inStatus))
				return 1;
			if (DI_IResult.Status.WARNING_INFO.equals(inStatus))
				return 2;
			if (DI_IResult.Status.UNKNOWN.equals(inStatus))
				return 3;
			if (DI_IResult.Status.SKIPPED.equals(inStatus))
				return 4;
			if (DI_IResult.Status.OK.equals(inStatus))
				return 4;
			// Any other status ends sorting with a RuntimeException.
			throw new RuntimeException("unknown status: " + inStatus);
		}
	}

	// -----------------------------------------------------------------------
	// TestStatusRenderer
	// -----------------------------------------------------------------------

	private class TestStatusRenderer implements TableCellRenderer
	{
		private TestStatusIconProvider	mIconProvider;
		private JLabel					mLabel;
		private BG_TThrobber			mThrobber;
		private JPanel					mBusyIndicator;
		private RepaintHandler			mRepaintHandler;

		public TestStatusRenderer()
		{
			mIconProvider = new TestStatusIconProvider();
			mLabel = new JLabel();
			mLabel.setHorizontalAlignment(SwingConstants.CENTER);
			mLabel.setOpaque(true);

			mRepaintHandler = new RepaintHandler();
			mThrobber = new BG_TThrobber();
			mThrobber.setCellRendererComponent(true);
			mThrobber.addRepaintListener(mRepaintHandler);

			mBusyIndicator = new JPanel();
			mBusyIndicator.setOpaque(true);
			mBusyIndicator.setLayout(new BoxLayout(mBusyIndicator, BoxLayout.LINE_AXIS));
			mBusyIndicator.add(Box.createHorizontalGlue());
			mBusyIndicator.add(mThrobber);
			mBusyIndicator.add(Box.createHorizontalGlue());
		}

		public Component getTableCellRendererComponent(JTable inTable, Object inObject, boolean inIsSelected, boolean inHasFocus,
			int inRow, int inColumn)
		{
			// Non-TestModel values get the label as left from its previous use.
			if (!(inObject instanceof TestModel))
				return mLabel;

			TestModel value = (TestModel) inObject;

			Component cell;
			// A result takes priority over the busy flag; with neither, the label is shown with no
			// icon.
			if (value.getResult() != null)
			{
				mLabel.setIcon(mIconProvider.getIcon(value));
				cell = mLabel;
			}
			else if (value.isBusy())
			{
				cell = mBusyIndicator;
			}
			else
			{
				mLabel.setIcon(null);
				cell = mLabel;
			}

			// Colours go on whichever component was chosen, the label or the busy panel.
			if (inIsSelected)
			{
				Boolean paintInActive = null;
				paintInActive = (Boolean) inTable.getClientProperty("paintInactiveSelectionBackground");
				if (paintInActive != null && paintInActive == true && !BG_TFocusColor.isActive(inTable))
				{
					cell.setBackground(BG_TFocusColor.getInactiveSelectionBackground());
					cell.setForeground(BG_TFocusColor.getInactiveSelectionForeground());
				}
				else
				{
					cell.setForeground(inTable.getSelectionForeground());
					cell.setBackground(inTable.getSelectionBackground());
				}
			}
			else
			{
				cell.setForeground(inTable.getForeground());
				cell.setBackground(inTable.getBackground());
			}

			return cell;
		}

		public void dispose()
		{
			mThrobber.dispose();
		}
	}

	// -----------------------------------------------------------------------
	// TestStatusIconProvider
	// -----------------------------------------------------------------------

	private static class TestStatusIconProvider implements BG_IIconProvider<TestModel>
	{
		private Icon	mGrey	= new BG_TImageIcon("circle_gray");
		private Icon	mGreen	= new BG_TImageIcon("circle_green");
		private Icon	mRed	= new BG_TImageIcon("circle_red");
		private Icon	mOrange	= new BG_TImageIcon("circle_orange");

		public TestStatusIconProvider()
		{
		}

		/**
		 * ERROR gives red, OK and WARNING_INFO green, WARNING orange; no result, UNKNOWN, SKIPPED
		 * and any other status give grey.
		 */
		public Icon getIcon(TestModel inTestModel)
		{
			DI_IResult r = inTestModel.getResult();
			if (r == null)
			{
				return mGrey;
			}
			else if (DI_IResult.Status.ERROR.equals(r.getStatus()))
			{
				return mRed;
			}
			else if (DI_IResult.Status.OK.equals(r.getStatus()))
			{
				return mGreen;
			}
			else if (DI_IResult.Status.WARNING_INFO.equals(r.getStatus()))
			{
				return mGreen;
			}
			else if (DI_IResult.Status.WARNING.equals(r.getStatus()))
			{
				return mOrange;
			}
			return mGrey;
		}

		public Icon getPrototypeIcon()
		{
			return mGrey;
		}
	}

	// -----------------------------------------------------------------------
	// Worker
	// -----------------------------------------------------------------------

	private class Worker extends SwingWorker<String, Object>
	{
		private DI_ITest[] mTests;

		public Worker(DI_ITest[] inTests)
		{
			this.mTests = inTests;
		}

		@Override
		protected String doInBackground() throws Exception
		{
			// Runs on the worker thread; tests run one after another in array order, and the
			// result string is unused.
			for (DI_ITest t : mTests)
			{
				try
				{
					// Model changes are posted to the Swing event thread through invokeLater, so
					// they happen in the same order as posted.
					setBusyLater(t, true);
					DI_IResult r = t.execute();
					setResultLater(t, r);
				}
				catch (Throwable ex)
				{
					// A throwing test is printed and skipped with no result posted, and the loop
					// moves on to the next test.
					ex.printStackTrace();
				}
			}
			return null;
		}

		private void setBusyLater(final DI_ITest inTest, final boolean inBusy)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					iTableModel.setBusy(inTest, inBusy);
				}
			});
		}

		private void setResultLater(final DI_ITest inTest, final DI_IResult inResult)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					iTableModel.setResult(inTest, inResult);
				}
			});
		}
	}
}
