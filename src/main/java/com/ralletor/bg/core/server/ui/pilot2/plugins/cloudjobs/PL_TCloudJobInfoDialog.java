/*
 * Shows a modal, read-only dialog describing one cloud job, with tabs for general info, customer,
 * inks, job parameters, barcodes, step-and-repeat parameters and, when extra categories are named,
 * categorization. The text tabs are filled at once from getters on the job while the dialog is
 * built. The four tables start empty with a loading placeholder. A SwingWorker then normalizes the
 * job's inks off the event thread: it converts one legacy colour book, fills in missing RGB
 * previews and fetches book display names. Its done step, back on the event thread, splits the
 * job's inks and parameters among the four table models and clears the placeholders. Each table
 * uses a one-column model whose cells hold whole row objects, and per-column formatters choose
 * what to show.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.cloudjobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TInkWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.siteprefs.printingmethods.AE_TPrintingMethodsMonitor;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TChoiceFormat;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.BG_TTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormatSymbols;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels.PL_TJobParamTable;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TCat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TInkUtilities;
import com.ralletor.bg.pack.lwbrix_addons.barcode.panel.BarCode_TTypes;
import com.ralletor.bg.pack.lwbrix_addons.barcode.panel.Barcode;
import com.dorviza.core.measure.Unit;
import com.dorviza.server.cloud.map.clt.CM_TCloudJob;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class PL_TCloudJobInfoDialog extends BG_TOptionDialog {
  /**
   * The tab builders create these four tables during construction, and RetrieveAllWorker fills
   * them later. The worker's constructor reads all four, so they must exist before it is created.
   */
  private InksTable mInksTable;
  private ParametersTable mParametersTable;
  private StepAndRepeatTable mStepAndRepeatTable;
  private BarcodesTable mBarcodesTable;

  static {
    // Loads the translation databases once, when the class is loaded, so the keys used by the
    // dialog and the barcode table resolve. A failure is only printed, and the dialog still
    // builds, possibly with untranslated text.
    try {
      Loc.addDatabase("jobparams");
      Loc.addDatabase("barcodepanel");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Entry point: builds the dialog, sizes it to its content, centres it on the screen (a null
   * reference component) and shows it. Because the dialog is modal, setVisible blocks until the
   * dialog is closed, while the worker started by the constructor keeps loading.
   */
  public static void showInfo(Window window, CM_TCloudJob job) {
    PL_TCloudJobInfoDialog dialog = new PL_TCloudJobInfoDialog(window, job);
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
  }

  private PL_TCloudJobInfoDialog(Window window, CM_TCloudJob job) {
    super(window);
    setModal(true);
    setTitle(Loc.translate("pilot2.title.jobinfo", job.getDescriptiveName()));
    // Built first because it may return null when no extra category is named. Only a non-null pane
    // gets a tab, and it is added last so the other tabs keep a fixed order.
    JComponent categorizationPane = createCategorizationTabPane(job);
    BG_TTabbedPane tabbedPane = new BG_TTabbedPane();
    tabbedPane.addTab(Loc.translate("pilot2.jobcreation.info.title"), createGeneralInfoTabPane(job));
    tabbedPane.addTab(Loc.translate("pl.name.CUSTOMER"), createCustomerTabPane(job));
    tabbedPane.addTab(Loc.translate("inks.name.inktab"), createInksTabPane(job));
    tabbedPane.addTab(Loc.translate("plp.lab.PARAMS"), createParametersTabPane(job));
    tabbedPane.addTab(Loc.translate("plp.lab.BARCODES"), createBarcodesTabPane(job));
    tabbedPane.addTab(Loc.translate("plp.lab.SRPARAMS"), createStepAndRepeatTabPane(job));
    if (categorizationPane != null) {
      tabbedPane.addTab(Loc.translate("pl.name.CATEG"), categorizationPane);
    }
    setContent(tabbedPane);
    // The yes button is reused as the single button, relabelled as Close and made the default
    // cancel button.
    getYesButton().setVisible(true);
    getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
    setDefaultCancelButton(getYesButton());
    // Started last because the worker's constructor reads the four table fields, which only the
    // tab builders above set.
    new RetrieveAllWorker(job).execute();
  }

  /**
   * Lays out the job's identifiers, description and due date, then, after a separator, the project
   * and category fields. All rows share one parameter group.
   */
  private JComponent createGeneralInfoTabPane(CM_TCloudJob job) {
    BG_TParameterGroup group = new BG_TParameterGroup(true);
    BG_TTextArea descriptionArea = new BG_TTextArea(job.getDescription());
    descriptionArea.setColumns(40);
    descriptionArea.setRows(5);
    descriptionArea.setEditable(false);
    BG_TTextAreaScrollPane descriptionPane = new BG_TTextAreaScrollPane(descriptionArea);
    // Left empty when the job has no due date, so the label shows blank rather than a formatted
    // null.
    String dueDate = "";
    if (job.getDueDate() != null) {
      dueDate = BG_TDateFormats.getPanelInstance().format(job.getDueDate());
    }
    BG_TPageBox box = new BG_TPageBox(4);
    box.setBorder(BG_TBorderFactory.createDefaultTabBorder());
    box.add(new BG_TParameterContainer(group, createValueLabel(job.getDescriptiveName()),
        new JLabel(Loc.translate("pilot2.label.jobname"))));
    box.add(new BG_TParameterContainer(group, createValueLabel(job.getOrderId()),
        new JLabel(Loc.translate("pilot2.label.orderid"))));
    box.add(new BG_TParameterContainer(group, createValueLabel(job.getSubOrderId()),
        new JLabel(Loc.translate("pilot2.label.suborderid"))));
    box.add(new BG_TParameterContainer(group, createValueLabel(job.getLocationCategory()),
        new JLabel(Loc.translate("pilot2.label.locationcategory"))));
    // Negative strut compensates for the box gap and the scroll pane's top border inset
    box.add(Box.createVerticalStrut(-(box.getGap() + descriptionPane.getBorder().getBorderInsets(descriptionPane).top)));
    box.add(new BG_TParameterContainer(group, descriptionPane, new JLabel(Loc.translate("pilot2.label.description")), 1));
    box.add(new BG_TParameterContainer(group, createValueLabel(dueDate), new JLabel(Loc.translate("pilot2.label.due"))));
    box.add(BG_TParameterSeparator.createGradientSeparator());
    box.add(new BG_TParameterContainer(group, createValueLabel(job.getProjectId()),
        new JLabel(Loc.translate("pilot2.label.projectid"))));
    box.add(new BG_TParameterContainer(group, createValueLabel(job.getCategory()),
        new JLabel(Loc.translate("pilot2.label.category"))));
    // The labels for categories 2 and 3 come from configured category names, with fixed fallbacks;
    // see getCategoryLabel.
    box.add(new BG_TParameterContainer(group, createValueLabel(job.getCategory2()),
        new JLabel(getCategoryLabel("Cat2"))));
    box.add(new BG_TParameterContainer(group, createValueLabel(job.getCategory3()),
        new JLabel(getCategoryLabel("Cat3"))));
    return box;
  }

  /**
   * Shows customer identity, customer reference and service representative fields, split into
   * three blocks by separators. Every value comes straight from a job getter.
   */
  private JComponent createCustomerTabPane(CM_TCloudJob job) {
    BG_TParameterGroup group = new BG_TParameterGroup(true);
    BG_TPageBox box = new BG_TPageBox(4);
    box.setBorder(BG_TBorderFactory.createDefaultTabBorder());
    box.add(new BG_TParameterContainer(group, createValueLabel(job.getCustomer()),
        new JLabel(Loc.translate("p.lab.cusid"))));
    box.add(new BG_TParameterContainer(group, createValueLabel(job.getCustomerName()),
        new JLabel(Loc.translate("p.lab.cusnam"))));
    box.add(BG_TParameterSeparator.createGradientSeparator());
    box.add(new BG_TParameterContainer(group, createValueLabel(job.getCustomerRef()),
        new JLabel(Loc.translate("p.lab.custref"))));
    box.add(BG_TParameterSeparator.createGradientSeparator());
    box.add(new BG_TParameterContainer(group, createValueLabel(job.getCSR()),
        new JLabel(Loc.translate("utl.lab.csr"))));
    box.add(new BG_TParameterContainer(group, createValueLabel(job.getCSREMail()),
        new JLabel(Loc.translate("utl.lab.csremail"))));
    return box;
  }

  /**
   * The four table tabs share one layout: the table sits in a scroll pane that fills the bordered
   * page box both ways. Rows arrive later from RetrieveAllWorker.done.
   */
  private JComponent createInksTabPane(CM_TCloudJob job) {
    mInksTable = new InksTable();
    BG_TScrollPane scrollPane = new BG_TScrollPane(mInksTable);
    BG_TPageBox box = new BG_TPageBox();
    box.setBorder(BG_TBorderFactory.createDefaultTabBorder());
    box.add(scrollPane, "Both");
    return box;
  }

  private JComponent createParametersTabPane(CM_TCloudJob job) {
    mParametersTable = new ParametersTable();
    BG_TScrollPane scrollPane = new BG_TScrollPane(mParametersTable);
    BG_TPageBox box = new BG_TPageBox();
    box.setBorder(BG_TBorderFactory.createDefaultTabBorder());
    box.add(scrollPane, "Both");
    return box;
  }

  private JComponent createBarcodesTabPane(CM_TCloudJob job) {
    mBarcodesTable = new BarcodesTable();
    BG_TScrollPane scrollPane = new BG_TScrollPane(mBarcodesTable);
    BG_TPageBox box = new BG_TPageBox();
    box.setBorder(BG_TBorderFactory.createDefaultTabBorder());
    box.add(scrollPane, "Both");
    return box;
  }

  private JComponent createStepAndRepeatTabPane(CM_TCloudJob job) {
    mStepAndRepeatTable = new StepAndRepeatTable();
    BG_TScrollPane scrollPane = new BG_TScrollPane(mStepAndRepeatTable);
    BG_TPageBox box = new BG_TPageBox();
    box.setBorder(BG_TBorderFactory.createDefaultTabBorder());
    box.add(scrollPane, "Both");
    return box;
  }

  /**
   * Pairs each configured extra category name with a job value by position: indexes 0 to 3 read
   * categories 4 to 7. Null names are skipped, so the names {"Press", null, "Paper"} yield rows
   * for categories 4 and 6 only. An index above 3 gets a row with a null value. If nothing was
   * added, the method returns null and the caller omits the tab.
   */
  private JComponent createCategorizationTabPane(CM_TCloudJob job) {
    String[] catNames = PL_TCat.GetExtraCatNames();
    BG_TParameterGroup group = new BG_TParameterGroup(true);
    BG_TPageBox box = new BG_TPageBox(4);
    box.setBorder(BG_TBorderFactory.createDefaultTabBorder());
    for (int i = 0; i < catNames.length; i++) {
      String catName = catNames[i];
      if (catName != null) {
        String value = null;
        switch (i) {
          case 0:
            value = job.getCategory4();
            break;
          case 1:
            value = job.getCategory5();
            break;
          case 2:
            value = job.getCategory6();
            break;
          case 3:
            value = job.getCategory7();
            break;
          default:
            break;
        }
        box.add(new BG_TParameterContainer(group, createValueLabel(value), new JLabel(catName + ":")));
      }
    }
    if (box.getComponentCount() > 0) {
      return box;
    }
    return null;
  }

  /**
   * Uses the configured display name plus a colon when that name is non-empty. Otherwise Cat2 and
   * Cat3 fall back to the translated custom labels. Any other key without a name is returned as
   * found, null or empty.
   */
  private String getCategoryLabel(String category) {
    String categoryName = PL_TCat.getCategoryName(category);
    if (categoryName != null && !categoryName.isEmpty()) {
      categoryName = categoryName + ":";
    } else if ("Cat2".equals(category)) {
      categoryName = Loc.translate("p.lab.custom1");
    } else if ("Cat3".equals(category)) {
      categoryName = Loc.translate("p.lab.custom2");
    }
    return categoryName;
  }

  /**
   * Creates a bold value label; a null text leaves the label blank.
   */
  private static BG_TLabel createValueLabel(String text) {
    BG_TLabel label = BG_TLabel.createValueLabel();
    // The int overload of deriveFont sets the style. A float argument would change the size
    // instead.
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setText(text);
    return label;
  }

  /**
   * Shows one row per ink, and each column is drawn by its own formatter from the same ink wrapper
   * object.
   */
  private static class InksTable extends BG_TListTable<J_TInkWrapper> {
    private static final int COLUMN_INK_NAME = 0;
    private static final int COLUMN_INK_BOOK = 1;
    private static final int COLUMN_RULING = 2;
    private static final int COLUMN_ANGLE = 3;
    private static final int COLUMN_DOT_SHAPE = 4;
    private static final int COLUMN_INK_TYPE = 5;
    private static final int COLUMN_PRINTING_MEHOD = 6;
    private static final int COLUMN_COUNT = 7;

    public InksTable() {
      super(new PL_TCloudJobInfoDialog.InksTable.InksTableModel());
      putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
      // Seven view columns sit over a one-column model. The model returns the ink for every column
      // index, and the renderers below pick the field to show.
      this.setColumnCount(COLUMN_COUNT);
      RulingFormatter rulingFormatter = new RulingFormatter();
      BG_TFormattedTableCellRenderer rulingRenderer = new BG_TFormattedTableCellRenderer(rulingFormatter);
      rulingRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

      AngleFormatter angleFormatter = new AngleFormatter();
      BG_TFormattedTableCellRenderer angleRenderer = new BG_TFormattedTableCellRenderer(angleFormatter);
      angleRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

      DotShapeFormatter dotShapeFormatter = new DotShapeFormatter();
      BG_TFormattedTableCellRenderer dotShapeRenderer = new BG_TFormattedTableCellRenderer(dotShapeFormatter);
      dotShapeRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

      TableColumn nameColumn = this.getColumnModel().getColumn(COLUMN_INK_NAME);
      // Name cells show the colour name next to a colour patch built from the ink's RGB string.
      nameColumn.setCellRenderer(new BG_TFormattedTableCellRenderer((item) -> ((J_TInkWrapper) item).getColorName(), new ColorPatchProvider()));
      nameColumn.setHeaderValue(Loc.translate("tgc.inkpanel.table.name"));

      TableColumn bookColumn = this.getColumnModel().getColumn(COLUMN_INK_BOOK);
      // Until setInkBooks runs, the book column shows the raw book name.
      bookColumn.setCellRenderer(new BG_TFormattedTableCellRenderer((item) -> ((J_TInkWrapper) item).getColorBook()));
      bookColumn.setHeaderValue(Loc.translate("tgc.inkpanel.table.book"));

      TableColumn rulingColumn = this.getColumnModel().getColumn(COLUMN_RULING);
      rulingColumn.setCellRenderer(rulingRenderer);
      rulingColumn.setHeaderValue(Loc.translate("tgc.inkpanel.table.ruling"));

      TableColumn angleColumn = this.getColumnModel().getColumn(COLUMN_ANGLE);
      angleColumn.setCellRenderer(angleRenderer);
      angleColumn.setHeaderValue(Loc.translate("tgc.inkpanel.table.angle"));

      TableColumn dotShapeColumn = this.getColumnModel().getColumn(COLUMN_DOT_SHAPE);
      dotShapeColumn.setCellRenderer(dotShapeRenderer);
      dotShapeColumn.setHeaderValue(Loc.translate("tgc.inkpanel.table.dotshape"));

      TableColumn typeColumn = this.getColumnModel().getColumn(COLUMN_INK_TYPE);
      typeColumn.setCellRenderer(new BG_TFormattedTableCellRenderer((item) -> ((J_TInkWrapper) item).getColorType()));
      typeColumn.setHeaderValue(Loc.translate("tgc.inkpanel.table.type"));

      TableColumn printingMethodColumn = this.getColumnModel().getColumn(COLUMN_PRINTING_MEHOD);
      printingMethodColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(new PrintingMethodFormatter()));
      printingMethodColumn.setHeaderValue(Loc.translate("tgc.inkpanel.table.printingmethod"));

      // Sorting is turned off on each column, so rows stay in the order the worker passed in.
      for (int i = 0; i < this.getModel().getColumnCount(); i++) {
        this.setSortable(i, false);
      }

      // Copying selected rows puts their colour names on the clipboard.
      this.setTransferHandler(new BG_TTableCopyTextTransferHandler((item) -> ((J_TInkWrapper) item).getColorName()));
    }

    /**
     * Called from the worker's done step once book display names were fetched. It replaces the
     * book renderer so the column shows display names instead of internal names.
     */
    public void setInkBooks(Map<String, String> inkBooks) {
      TableColumn bookColumn = this.getColumnModel().getColumn(COLUMN_INK_BOOK);
      bookColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(new InkBookFormatter(inkBooks)));
    }

    /**
     * Must run on the event thread, because the model fires a table event.
     */
    public void setInks(List<J_TInkWrapper> inks) {
      ((InksTableModel) this.getUserModel()).setInks(inks);
    }

    /**
     * Converts the screen ruling, stored in lines per inch, to the user's preferred ruling unit at
     * the user's distance precision. Both preferences are read once, when the formatter is built.
     */
    private static class RulingFormatter implements BG_IFormatter<J_TInkWrapper> {
      private BG_TMeasureFormatAdapter mFormat;

      public RulingFormatter() {
        PL_TPreferenceModel prefs = PL_TPreferenceModel.getInstance();
        // The preference values are cast directly, so DIST_PREC must hold an Integer and
        // RULING_UNIT a String.
        int prec = (Integer) prefs.GetPreference(UserInfo.Who(), "DIST_PREC");
        String unit = (String) prefs.GetPreference(UserInfo.Who(), "RULING_UNIT");
        this.mFormat = new BG_TMeasureFormatAdapter("lpi", unit);
        this.mFormat.setMaximumFractionDigits(prec);
      }

      @Override
      public String getString(J_TInkWrapper item) {
        if (item == null) {
          return "";
        } else {
          double ruling = item.getFrequency();
          // A negative frequency marks an unset ruling and shows as a blank cell.
          if (ruling < 0.0D) {
            return "";
          } else {
            return this.mFormat.format(Double.valueOf(ruling));
          }
        }
      }
    }

    /**
     * Formats the screen angle at the user's distance precision and appends the degree unit
     * symbol. With precision 1, an angle of 22.47 shows as 22.5 plus the symbol, using the default
     * locale's decimal separator.
     */
    private static class AngleFormatter implements BG_IFormatter<J_TInkWrapper> {
      private NumberFormat mFormat;
      private String mSymbol;

      public AngleFormatter() {
        PL_TPreferenceModel prefs = PL_TPreferenceModel.getInstance();
        int prec = (Integer) prefs.GetPreference(UserInfo.Who(), "DIST_PREC");
        this.mFormat = NumberFormat.getInstance();
        this.mFormat.setMaximumFractionDigits(prec);
        this.mSymbol = BG_TUnitFormatSymbols.getInstance().getSymbol(Unit.getDegreeUnit());
      }

      @Override
      public String getString(J_TInkWrapper item) {
        if (item == null) {
          return "";
        } else {
          double angle = item.getAngle();
          // As with ruling, a negative angle means no value and leaves the cell blank.
          if (angle < 0.0D) {
            return "";
          } else {
            return this.mFormat.format(angle) + this.mSymbol;
          }
        }
      }
    }

    /**
     * Shows the spot function name as stored; a null item gives a blank cell.
     */
    private static class DotShapeFormatter implements BG_IFormatter<J_TInkWrapper> {
      public DotShapeFormatter() {
      }

      @Override
      public String getString(J_TInkWrapper item) {
        if (item == null) {
          return "";
        } else {
          return item.getSpotFunction();
        }
      }
    }

    /**
     * Maps an internal book name to its display name: an exact key match first, then the
     * lower-cased name, then the name itself. With a map holding abc to ABC Coated, a book named
     * ABC fails the exact lookup, matches on abc and shows ABC Coated. When the map or the book
     * name is null, the cell value is null.
     */
    private static class InkBookFormatter implements BG_IFormatter<J_TInkWrapper> {
      private Map<String, String> mInkBooks;

      public InkBookFormatter(Map<String, String> inkBooks) {
        this.mInkBooks = inkBooks;
      }

      @Override
      public String getString(J_TInkWrapper item) {
        String inkBookName = item.getColorBook();
        String inkBookDisplayName = null;
        if (this.mInkBooks != null && inkBookName != null) {
          inkBookDisplayName = this.mInkBooks.get(inkBookName);
          if (inkBookDisplayName == null) {
            inkBookDisplayName = this.mInkBooks.get(inkBookName.toLowerCase());
          }

          if (inkBookDisplayName == null) {
            inkBookDisplayName = inkBookName;
          }
        }

        return inkBookDisplayName;
      }
    }

    /**
     * Turns an ink's space-separated RGB string into an 11 by 11 patch and caches one icon per
     * distinct string, null included, so repaints do not parse the string again. The prototype has
     * every component at -1, so it always paints as the unknown cross.
     */
    private static class ColorPatchProvider implements BG_IIconProvider<J_TInkWrapper> {
      private Map<String, Icon> mColorPatches;
      private Icon mPrototypeColorPatch;

      public ColorPatchProvider() {
        this.mColorPatches = new HashMap();
        this.mPrototypeColorPatch = new ColorPatchIcon(new float[]{-1.0F, -1.0F, -1.0F});
      }

      @Override
      public Icon getIcon(J_TInkWrapper item) {
        String colorsRGB = item.getColorsRGB();
        Icon colorPatch = this.mColorPatches.get(colorsRGB);
        if (colorPatch == null) {
          // -1 marks a component as unknown; any component left at -1 makes the patch paint as a
          // red cross.
          float[] rgb = new float[]{-1.0F, -1.0F, -1.0F};
          if (colorsRGB != null && !colorsRGB.equals("")) {
            StringTokenizer st = new StringTokenizer(colorsRGB, " ");

            try {
              // Reads at most three tokens, which later go to Color's float constructor, which
              // expects values from 0 to 1. For example, "0.5 0.25 1" gives {0.5, 0.25, 1}. A bad
              // token stops parsing and leaves the later components at -1, so "0.5 x 1" paints as
              // unknown. Extra tokens are ignored.
              for (int n = 0; st.hasMoreTokens() && n < 3; ++n) {
                rgb[n] = Float.parseFloat(st.nextToken());
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          colorPatch = new ColorPatchIcon(rgb);
          // Cached even when parsing failed, so a bad string is parsed and reported once per
          // provider rather than on every repaint.
          this.mColorPatches.put(colorsRGB, colorPatch);
        }

        return colorPatch;
      }

      @Override
      public Icon getPrototypeIcon() {
        return this.mPrototypeColorPatch;
      }
    }

    /**
     * Translates a stored printing method into its localized name. When no translation exists, the
     * stored value itself is shown.
     */
    private static class PrintingMethodFormatter implements BG_IFormatter<J_TInkWrapper> {
      private BG_TChoiceFormat mFormat;

      public PrintingMethodFormatter() {
      }

      @Override
      public String getString(J_TInkWrapper item) {
        if (item == null) {
          return null;
        } else {
          String printingMethod = item.getPrintingMethod();
          if (printingMethod == null) {
            return null;
          } else {
            // The choice format is built on the first non-null printing method and reused for
            // every later row of this formatter.
            if (this.mFormat == null) {
              try {
                this.mFormat = new BG_TChoiceFormat(TGC_TInkUtilities.getPrintingMethods(), TGC_TInkUtilities.getLocalizedPrintingMethods());
              } catch (Exception e) {
                e.printStackTrace();
              }
            }

            String ret = this.mFormat.format(printingMethod);
            return ret != null ? ret : printingMethod;
          }
        }
      }
    }

    /**
     * Holds the ink list by reference; the table reads its rows straight from that list.
     */
    private static class InksTableModel extends AbstractTableModel {
      private List<J_TInkWrapper> mInks;

      public InksTableModel() {
        this.mInks = new ArrayList();
      }

      /**
       * Replaces the list and reports rows 0 to size-1 as inserted; with three inks, that is rows
       * 0 to 2. An empty list fires no event.
       */
      public void setInks(List<J_TInkWrapper> inks) {
        this.mInks = inks;
        if (!inks.isEmpty()) {
          this.fireTableRowsInserted(0, inks.size() - 1);
        }

      }

      @Override
      public int getRowCount() {
        return this.mInks.size();
      }

      @Override
      public int getColumnCount() {
        // One model column is enough because every cell value is the whole ink; the view's columns
        // format it.
        return 1;
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        return this.mInks.get(rowIndex);
      }
    }
  }

  /**
   * A fixed 11-pixel square that fills with the stored RGB colour or, if any component is
   * negative, draws a red cross.
   */
  private static class ColorPatchIcon implements Icon {
    private int iHeight = 11;
    private int iWidth = 11;
    private float[] iRgb = new float[3];

    public ColorPatchIcon(float[] rgb) {
      // Copies the first three components, so later changes to the caller's array do not alter the
      // icon. The array must hold at least three values.
      for (int i = 0; i < this.iRgb.length; ++i) {
        this.iRgb[i] = rgb[i];
      }

    }

    public int getIconHeight() {
      return this.iHeight;
    }

    public int getIconWidth() {
      return this.iWidth;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
      try {
        if (!isValid(this.iRgb)) {
          this.paintUnknown(c, g, x, y);
        } else {
          // Color's float constructor rejects values outside 0 to 1 with an
          // IllegalArgumentException. The handler below catches and prints it, and the patch is
          // left unpainted.
          g.setColor(new Color(this.iRgb[0], this.iRgb[1], this.iRgb[2]));
          g.fillRect(x, y, this.iWidth, this.iHeight);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

    /**
     * Only a negative component counts as unknown; a value above 1 passes this check and fails in
     * the Color constructor instead.
     */
    private static boolean isValid(float[] rgb) {
      return rgb[0] >= 0.0F && rgb[1] >= 0.0F && rgb[2] >= 0.0F;
    }

    private void paintUnknown(Component c, Graphics g, int x, int y) {
      ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setColor(Color.RED);
      // The diagonals run corner to corner using width-1 and height-1, so the strokes stay inside
      // the 11-pixel box.
      g.drawLine(x, y, x + this.iWidth - 1, y + this.iHeight - 1);
      g.drawLine(x + this.iWidth - 1, y, x, y + this.iHeight - 1);
    }
  }

  /**
   * Lists the job parameters other than barcode and step-and-repeat ones, in scope, name and value
   * columns, using the formatters of PL_TJobParamTable.
   */
  private static class ParametersTable extends BG_TListTable<J_TJobParamWrapper> {
    private static final int COLUMN_SCOPE = 0;
    private static final int COLUMN_PARAMETER_NAME = 1;
    private static final int COLUMN_PARAMETER_VALUE = 2;
    private static final int COLUMN_COUNT = 3;

    public ParametersTable() {
      super(new PL_TCloudJobInfoDialog.ParametersTable.ParametersTableModel());
      this.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
      this.setColumnCount(COLUMN_COUNT);
      PL_TJobParamTable.ScopeFormatter scopeFormatter = new PL_TJobParamTable.ScopeFormatter();
      PL_TJobParamTable.NameFormatter nameFormatter = new PL_TJobParamTable.NameFormatter("jdfsmartname.", " (JDF)");
      PL_TJobParamTable.ValueFormatter valueFormatter = new PL_TJobParamTable.ValueFormatter();

      TableColumn scopeColumn = this.getColumnModel().getColumn(COLUMN_SCOPE);
      scopeColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(scopeFormatter));
      scopeColumn.setHeaderValue(Loc.translate("plp.col.scope"));
      // Sorting by scope breaks ties on the displayed name, so parameters that share a scope are
      // ordered by name.
      BG_TCompoundComparator<J_TJobParamWrapper> scopeCompoundComparator = new BG_TCompoundComparator(new BG_TTextComparator(scopeFormatter), new BG_TTextComparator(nameFormatter));
      this.setComparator(COLUMN_SCOPE, scopeCompoundComparator);

      TableColumn nameColumn = this.getColumnModel().getColumn(COLUMN_PARAMETER_NAME);
      nameColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(nameFormatter));
      nameColumn.setHeaderValue(Loc.translate("plp.col.nam"));
      // Each comparator sorts by the formatted text the cell shows, not by the raw parameter
      // value.
      this.setComparator(COLUMN_PARAMETER_NAME, new BG_TTextComparator(nameFormatter));

      TableColumn valueColumn = this.getColumnModel().getColumn(COLUMN_PARAMETER_VALUE);
      valueColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(valueFormatter));
      valueColumn.setHeaderValue(Loc.translate("plp.col.val"));
      this.setComparator(COLUMN_PARAMETER_VALUE, new BG_TTextComparator(valueFormatter));

      // Copying puts the raw parameter values on the clipboard, not the formatted text.
      this.setTransferHandler(new BG_TTableCopyTextTransferHandler((item) -> {
        return ((J_TJobParamWrapper) item).getValue();
      }));
      this.selectColumnHeader(COLUMN_SCOPE);
    }

    /**
     * Like the other table setters, this fires an insert event and so belongs on the event thread.
     */
    public void setParameters(List<J_TJobParamWrapper> parameters) {
      ((ParametersTableModel) this.getUserModel()).setParameters(parameters);
    }

    private static class ParametersTableModel extends AbstractTableModel {
      private List<J_TJobParamWrapper> mParameters;

      public ParametersTableModel() {
        this.mParameters = new ArrayList();
      }

      /**
       * Follows the same replace-and-insert rule as the ink model: an empty list fires nothing.
       */
      public void setParameters(List<J_TJobParamWrapper> parameters) {
        this.mParameters = parameters;
        if (!parameters.isEmpty()) {
          this.fireTableRowsInserted(0, parameters.size() - 1);
        }

      }

      @Override
      public int getRowCount() {
        return this.mParameters.size();
      }

      @Override
      public int getColumnCount() {
        return 1;
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        return this.mParameters.get(rowIndex);
      }
    }
  }

  /**
   * Shows barcodes converted from barcode job parameters, with type, sub type, code and composite
   * code columns; each column sorts on its displayed text.
   */
  private static class BarcodesTable extends BG_TListTable<Barcode> {
    private static final int COLUMN_COMPOSITE_TYPE = 0;
    private static final int COLUMN_COMPOSITE_SUB_TYPE = 1;
    private static final int COLUMN_CODE = 2;
    private static final int COLUMN_COMPOSITE_CODE = 3;
    private static final int COLUMN_COUNT = 4;

    public BarcodesTable() {
      super(new PL_TCloudJobInfoDialog.BarcodesTable.BarcodesTableModel());
      this.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
      this.setColumnCount(COLUMN_COUNT);
      BG_IFormatter typeFormatter = (item) -> {
        return ((Barcode) item).getType();
      };
      PL_TCloudJobInfoDialog.BarcodesTable.SubTypeFormatter subTypeFormatter = new PL_TCloudJobInfoDialog.BarcodesTable.SubTypeFormatter();
      BG_IFormatter codeFormatter = (item) -> {
        return ((Barcode) item).getCode();
      };
      BG_IFormatter compositeCodeFormatter = (item) -> {
        return ((Barcode) item).getCompositeCode();
      };

      TableColumn compositeTypeColumn = this.getColumnModel().getColumn(COLUMN_COMPOSITE_TYPE);
      compositeTypeColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(typeFormatter));
      compositeTypeColumn.setHeaderValue(Loc.translate("bc.header.Type"));
      this.setComparator(COLUMN_COMPOSITE_TYPE, new BG_TTextComparator(typeFormatter));

      TableColumn compositeSubTypeColumn = this.getColumnModel().getColumn(COLUMN_COMPOSITE_SUB_TYPE);
      compositeSubTypeColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(subTypeFormatter));
      compositeSubTypeColumn.setHeaderValue(Loc.translate("bc.header.SubType"));
      this.setComparator(COLUMN_COMPOSITE_SUB_TYPE, new BG_TTextComparator(subTypeFormatter));

      TableColumn codeColumn = this.getColumnModel().getColumn(COLUMN_CODE);
      codeColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(codeFormatter));
      codeColumn.setHeaderValue(Loc.translate("bc.header.Code"));
      this.setComparator(COLUMN_CODE, new BG_TTextComparator(codeFormatter));

      TableColumn compositeCodeColumn = this.getColumnModel().getColumn(COLUMN_COMPOSITE_CODE);
      compositeCodeColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(compositeCodeFormatter));
      compositeCodeColumn.setHeaderValue(Loc.translate("bc.header.CompositeCode"));
      this.setComparator(COLUMN_COMPOSITE_CODE, new BG_TTextComparator(compositeCodeFormatter));

      // Copying selected rows puts their barcode codes on the clipboard.
      this.setTransferHandler(new BG_TTableCopyTextTransferHandler(codeFormatter));
      this.selectColumnHeader(COLUMN_COMPOSITE_TYPE);
    }

    public void setBarcodes(List<Barcode> barcodes) {
      ((PL_TCloudJobInfoDialog.BarcodesTable.BarcodesTableModel) this.getUserModel()).setBarcodes(barcodes);
    }

    /**
     * A sub type is shown only when both the type and the symbol type are non-empty; it is then
     * turned into its GUI text for that type. Otherwise the cell is blank.
     */
    private static class SubTypeFormatter implements BG_IFormatter<Barcode> {
      public SubTypeFormatter() {
      }

      @Override
      public String getString(Barcode item) {
        String type = item.getType();
        if (type != null && !type.equals("")) {
          String subType = item.getSymbolType();
          return subType != null && !subType.equals("") ? BarCode_TTypes.SymbolTypeToGUIString(type, subType) : "";
        } else {
          return "";
        }
      }
    }

    private static class BarcodesTableModel extends AbstractTableModel {
      private List<Barcode> mBarcodes;

      public BarcodesTableModel() {
        this.mBarcodes = new ArrayList();
      }

      /**
       * Holds the list by reference; an empty list leaves the table empty without firing an event.
       */
      public void setBarcodes(List<Barcode> barcodes) {
        this.mBarcodes = barcodes;
        if (!barcodes.isEmpty()) {
          this.fireTableRowsInserted(0, barcodes.size() - 1);
        }

      }

      @Override
      public int getRowCount() {
        return this.mBarcodes.size();
      }

      @Override
      public int getColumnCount() {
        return 1;
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        return this.mBarcodes.get(rowIndex);
      }
    }
  }

  /**
   * Shows only step-and-repeat parameters as name and value. Names use the steprepeat. prefix with
   * no suffix, and both the values shown and the copied text are the raw values.
   */
  private static class StepAndRepeatTable extends BG_TListTable<J_TJobParamWrapper> {
    private static final int COLUMN_PARAMETER_NAME = 0;
    private static final int COLUMN_PARAMETER_VALUE = 1;
    private static final int COLUMN_COUNT = 2;

    public StepAndRepeatTable() {
      super(new PL_TCloudJobInfoDialog.StepAndRepeatTable.StepAndRepeatTableModel());
      this.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
      this.setColumnCount(COLUMN_COUNT);
      PL_TJobParamTable.NameFormatter nameFormatter = new PL_TJobParamTable.NameFormatter("steprepeat.", null);
      BG_IFormatter valueFormatter = (item) -> {
        return ((J_TJobParamWrapper) item).getValue();
      };

      TableColumn nameColumn = this.getColumnModel().getColumn(COLUMN_PARAMETER_NAME);
      nameColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(nameFormatter));
      nameColumn.setHeaderValue(Loc.translate("plp.col.nam"));
      this.setComparator(COLUMN_PARAMETER_NAME, new BG_TTextComparator(nameFormatter));

      TableColumn valueColumn = this.getColumnModel().getColumn(COLUMN_PARAMETER_VALUE);
      valueColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(valueFormatter));
      valueColumn.setHeaderValue(Loc.translate("plp.col.val"));
      this.setComparator(COLUMN_PARAMETER_VALUE, new BG_TTextComparator(valueFormatter));

      this.setTransferHandler(new BG_TTableCopyTextTransferHandler(valueFormatter));
      this.selectColumnHeader(COLUMN_PARAMETER_NAME);
    }

    public void setParameters(List<J_TJobParamWrapper> parameters) {
      ((PL_TCloudJobInfoDialog.StepAndRepeatTable.StepAndRepeatTableModel) this.getUserModel()).setParameters(parameters);
    }

    /**
     * Mirrors the parameters model: one column, with the whole wrapper in each cell.
     */
    private static class StepAndRepeatTableModel extends AbstractTableModel {
      private List<J_TJobParamWrapper> mParameters;

      public StepAndRepeatTableModel() {
        this.mParameters = new ArrayList();
      }

      public void setParameters(List<J_TJobParamWrapper> parameters) {
        this.mParameters = parameters;
        if (!parameters.isEmpty()) {
          this.fireTableRowsInserted(0, parameters.size() - 1);
        }

      }

      @Override
      public int getRowCount() {
        return this.mParameters.size();
      }

      @Override
      public int getColumnCount() {
        return 1;
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        return this.mParameters.get(rowIndex);
      }
    }
  }

  /**
   * Loads and normalizes the job's inks in the background, then fills all four tables in done. The
   * enclosing dialog's table fields must be set before this worker is created.
   */
  private class RetrieveAllWorker extends SwingWorker<Void, Void> {
    private CM_TCloudJob mJob;
    private Map<String, String> mInkBooks;

    public RetrieveAllWorker(CM_TCloudJob job) {
      this.mJob = job;
      String msg = Loc.translate("applications.placeholder.LOADING");
      // The loading placeholder and the throbber are shown at once on the creating thread. Both
      // are cleared in done whatever happens.
      PL_TCloudJobInfoDialog.this.mInksTable.setPlaceholderText(msg);
      PL_TCloudJobInfoDialog.this.mParametersTable.setPlaceholderText(msg);
      PL_TCloudJobInfoDialog.this.mStepAndRepeatTable.setPlaceholderText(msg);
      PL_TCloudJobInfoDialog.this.mBarcodesTable.setPlaceholderText(msg);
      PL_TCloudJobInfoDialog.this.getThrobber().setVisible(true);
    }

    @Override
    protected Void doInBackground() throws Exception {
      try
      {
        JP_TSys.Initialize(Finder.getConfigServer());

        BG_IResourceContainer resources = BG_TResourceContainer.getInstance();
        List<J_TInkWrapper> inks = null;
        AE_TPrintingMethodsMonitor ppmonitor = AE_TPrintingMethodsMonitor.getRegisteredInstance(resources);
        ppmonitor.getCustomPrintingMethods();
        inks = this.mJob.getJobInks();
        if (inks != null) {
          Iterator inkIterator = inks.iterator();

          while(inkIterator.hasNext()) {
            J_TInkWrapper ink = (J_TInkWrapper)inkIterator.next();
            // Book conversion runs over every ink before any RGB lookup, because
            // updateInkRgbColors looks up colours in the book that the conversion may have
            // replaced.
            this.convertOldPantoneBook(ink);
          }

          inkIterator = inks.iterator();

          while(inkIterator.hasNext()) {
            J_TInkWrapper ink = (J_TInkWrapper)inkIterator.next();
            this.updateInkRgbColors(ink);
          }

          // Book display names are fetched only if at least one ink names a book. Otherwise
          // mInkBooks stays null and done leaves the book renderer unchanged.
          boolean colorBookFound = false;
          Iterator bookIterator = inks.iterator();

          while(bookIterator.hasNext()) {
            J_TInkWrapper ink = (J_TInkWrapper)bookIterator.next();
            if (ink.getColorBook() != null) {
              colorBookFound = true;
            }
          }

          if (colorBookFound) {
            this.fetchColorBooks();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return null;
    }

    @Override
    protected void done() {
      try {
        List inks;
        if (this.mInkBooks != null) {
          PL_TCloudJobInfoDialog.this.mInksTable.setInkBooks(this.mInkBooks);
        }

        final List jobInks = this.mJob.getJobInks();
        if (jobInks != null) {
          // The inks are copied so that removing rows does not change the job's own list.
          inks = new ArrayList(jobInks);
        }
        else  {
          inks = new ArrayList<J_TInkWrapper>();
        }

        // Inks named All are left out of the table; updateInkRgbColors skips them too.
        inks.removeIf(new Predicate<J_TInkWrapper>() {
          public boolean test(J_TInkWrapper item) {
            return "All".equals(item.getColorName());
          }
        });
        PL_TCloudJobInfoDialog.this.mInksTable.setInks(inks);

        final List jobParameters = this.mJob.getJobParameters();
        List parameters;
        if (jobParameters != null) {
          parameters = new ArrayList(jobParameters);
          // The general parameters table drops barcode and step-and-repeat parameters, which get
          // their own tabs. A parameter flagged as both is dropped here but appears in both of
          // those tabs.
          parameters.removeIf(new Predicate<J_TJobParamWrapper>() {
            public boolean test(J_TJobParamWrapper item) {
              return item.isBarCode() || item.isStepRepeat();
            }
          });
        }
        else  {
          parameters = new ArrayList<J_TJobParamWrapper>();
        }

        PL_TCloudJobInfoDialog.this.mParametersTable.setParameters(parameters);

        List stepRepeatParameters;
        if (jobParameters != null) {
          stepRepeatParameters = new ArrayList(jobParameters);
          // Keeps only step-and-repeat parameters, the opposite of the filter above for that flag.
          stepRepeatParameters.removeIf(new Predicate<J_TJobParamWrapper>() {
            public boolean test(J_TJobParamWrapper item) {
              return !item.isStepRepeat();
            }
          });
        }
        else {
          stepRepeatParameters = new ArrayList<J_TJobParamWrapper>();
        }
        PL_TCloudJobInfoDialog.this.mStepAndRepeatTable.setParameters(stepRepeatParameters);

        List<Barcode> barcodes = new ArrayList();
        if (jobParameters != null) {
          Iterator paramIterator = jobParameters.iterator();

          // Each barcode parameter becomes one Barcode row, in parameter order.
          while(paramIterator.hasNext()) {
            J_TJobParamWrapper param = (J_TJobParamWrapper)paramIterator.next();
            if (param.isBarCode()) {
              barcodes.add(Barcode.JobParam2Barcode(param));
            }
          }
        }

        PL_TCloudJobInfoDialog.this.mBarcodesTable.setBarcodes(barcodes);
      } finally {
        PL_TCloudJobInfoDialog.this.mInksTable.setPlaceholderText(null);
        PL_TCloudJobInfoDialog.this.mParametersTable.setPlaceholderText(null);
        PL_TCloudJobInfoDialog.this.mStepAndRepeatTable.setPlaceholderText(null);
        PL_TCloudJobInfoDialog.this.mBarcodesTable.setPlaceholderText(null);
        PL_TCloudJobInfoDialog.this.getThrobber().setVisible(false);
      }

    }

    /**
     * Moves inks from the legacy book named by the literal checked here to the fixed book
     * pms1000c. It asks the CMS server for the GUI name of the same entry and stores it as the
     * colour name, keeping the book entry itself. Inks without an entry are left untouched, and a
     * failed lookup leaves the ink as it was.
     */
    private void convertOldPantoneBook(J_TInkWrapper ink) {
      String book = ink.getColorBook();
      String entry = ink.getColorBookEntry();
      if ("PANTONE".equals(book) && entry != null) {
        try {
          String newBook = "pms1000c";
          String newEntry = Finder.getCMSServer().TIDB_BGNameToGUINameOfInk(newBook, entry);
          ink.setColorBook(newBook);
          ink.setColorName(newEntry);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    }

    /**
     * Fills in an RGB preview only for inks that have none. It looks up the book entry or, failing
     * that, the colour name within the ink's book, and it skips inks named All.
     */
    private void updateInkRgbColors(J_TInkWrapper ink) {
      String rgb = ink.getColorsRGB();
      if (rgb == null || rgb.equals("")) {
        String inkName = ink.getColorBookEntry();
        String inkBookName = ink.getColorBook();
        if (inkName == null) {
          inkName = ink.getColorName();
        }

        if (inkName != null && !"All".equals(inkName)) {
          try {
            // The result is used only when exactly three components come back. Anything else
            // leaves the RGB string empty, and the patch then shows as unknown.
            Vector<Double> rgbRes = Finder.getCMSServer().GetPreviewForInk(inkName, inkBookName, "calibrator");
            if (rgbRes.size() == 3) {
              StringBuilder sb = new StringBuilder();
              Iterator iterator = rgbRes.iterator();

              while(iterator.hasNext()) {
                double d = (Double)iterator.next();
                // Each component is rounded to four decimals and joined with spaces, the format
                // ColorPatchProvider parses. For example, 0.123456, 0.5 and 1.0 give "0.1235 0.5
                // 1.0".
                sb.append(Math.round(d * 10000.0) / 10000.0);
                if (iterator.hasNext()) {
                  sb.append(" ");
                }
              }

              ink.setColorsRGB(sb.toString());
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

      }
    }

    /**
     * Builds the map from internal book names to display names out of two parallel lists: the i-th
     * internal name maps to the i-th display name. On failure, the exception is printed and the
     * book column keeps whatever names the map holds.
     */
    private void fetchColorBooks() {
      try {
        Hashtable hash = Finder.getCMSServer().GetListOfBooksEx();
        Vector bgNames = (Vector)hash.get("BGNames");
        Vector guiNames = (Vector)hash.get("GUINames");
        this.mInkBooks = new HashMap(bgNames.size());

        for(int i = 0; i < bgNames.size(); ++i) {
          String bgName = (String)bgNames.get(i);
          String guiName = (String)guiNames.get(i);
          this.mInkBooks.put(bgName, guiName);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }
}
