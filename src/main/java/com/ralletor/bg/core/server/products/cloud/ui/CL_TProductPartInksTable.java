/*
 * Shows the inks of a product part in a seven-column Swing table and prepares the data for it. The
 * static convertInks turns server PartInk records into J_TInkWrapper rows in three passes: it
 * copies the fields, renames old PANTONE book entries, and fetches missing RGB preview colors from
 * the CMS server, then drops the "All" ink. fetchColorBooks builds a map from internal book names
 * to display names. setInks and setInkBooks take these results. The model hands each whole wrapper
 * to every cell, and each column's renderer or formatter picks out and formats one field of it.
 */
package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TInkWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.bs.entity.PartInk;
import com.ralletor.bg.core.server.siteprefs.printingmethods.AE_TPrintingMethodsMonitor;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TChoiceFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormatSymbols;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TInkUtilities;
import com.dorviza.core.measure.Unit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class CL_TProductPartInksTable extends BG_TListTable<J_TInkWrapper>
{
  /**
   * View column indexes used by the constructor to fetch each TableColumn; COLUMN_COUNT (7) is
   * passed to setColumnCount so indexes 0 to 6 exist.
   */
  private static final int COLUMN_INK_NAME = 0;
  private static final int COLUMN_INK_BOOK = 1;
  private static final int COLUMN_RULING = 2;
  private static final int COLUMN_ANGLE = 3;
  private static final int COLUMN_DOT_SHAPE = 4;
  private static final int COLUMN_INK_TYPE = 5;
  private static final int COLUMN_PRINTING_MEHOD = 6;
  private static final int COLUMN_COUNT = 7;

  /**
   * Any exception at this level, including one from the printing-methods monitor lookup, is
   * rethrown wrapped in a RuntimeException. Failures inside the PANTONE rename or the RGB lookup
   * are caught per ink and only printed, so those inks keep their original values.
   */
  public static List<J_TInkWrapper> convertInks(List<PartInk> iInksFromServer)
  {
    try
    {

      AE_TPrintingMethodsMonitor printingMethodsMonitor =
          AE_TPrintingMethodsMonitor.getRegisteredInstance(BG_TResourceContainer.getInstance());
      printingMethodsMonitor.getCustomPrintingMethods(); //result is not used

      // first we create a J_TInkWrapper for each ink
      List<J_TInkWrapper> inkWrappers = new ArrayList<>(iInksFromServer.size());
      // Each PartInk yields one wrapper in the same order, so rows follow the server order.
      for (PartInk inkFromServer : iInksFromServer)
      {
        inkWrappers.add(getInkWrapper(inkFromServer));
      }

      // then we convert the old pantone to pms1000c:
      for (J_TInkWrapper inkWrapper : inkWrappers)
      {
        // Runs before the RGB pass so that the preview lookup uses the renamed book.
        convertOldPantoneBook(inkWrapper);
      }

      // then we add the RGB color for each ink:
      for (J_TInkWrapper inkWrapper : inkWrappers)
      {
        updateInkRgbColors(inkWrapper);
      }

      //remove the "all" ink:
      inkWrappers.removeIf(inkWrapper -> "All".equals(inkWrapper.getColorName()));
      // Only rows whose color name equals "All" are gone here; a wrapper renamed by the PANTONE
      // pass is judged by its new name.
      return inkWrappers;
    }
    catch (Exception exce)
    {
      throw new RuntimeException(exce);
    }
  }

  /**
   * Returns null when no wrapper names a color book, which skips the server call. Otherwise it
   * pairs the "BGNames" and "GUINames" lists index by index, e.g. BGNames[2] maps to GUINames[2].
   * A missing list, or a GUINames list shorter than BGNames, throws, and the exception comes back
   * wrapped in a RuntimeException. A duplicate internal name keeps the last display name.
   */
  public static Map<String,String> fetchColorBooks(List<J_TInkWrapper> inkWrappers)
  {
    if (!hasColorBooks(inkWrappers))
      return null;

    try
    {
      // get the color books from the server
      Map<String,List<String>> booksMap = (Map) Finder.getCMSServer().GetListOfBooksEx();
      List<String> firstList = booksMap.get("BGNames");  //First list is THE internal name
      List<String> secondList = booksMap.get("GUINames");//Second one is the translation

      Map<String, String> ret = new HashMap<>(firstList.size());
      for (int i = 0; i < firstList.size(); i++)
        ret.put(firstList.get(i), secondList.get(i));

      return ret;
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Only a wrapper whose book is exactly "PANTONE" and that has a book entry is changed. Its book
   * becomes "pms1000c" and its color name becomes the GUI name the CMS server gives for that
   * entry. The server call runs before both setters, so if it throws the wrapper keeps its old
   * book and name. The book entry itself is never changed.
   */
  private static void convertOldPantoneBook(J_TInkWrapper inkWrapper)
  {
    String colorBook = inkWrapper.getColorBook();
    String colorBookEntry = inkWrapper.getColorBookEntry();

    if ("PANTONE".equals(colorBook) && colorBookEntry != null)
    {
      try
      {
        String pms1000c = "pms1000c";
        String gui = Finder.getCMSServer().TIDB_BGNameToGUINameOfInk(pms1000c,colorBookEntry);
        inkWrapper.setColorBook(pms1000c);
        inkWrapper.setColorName(gui);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Leaves a wrapper untouched when it already has a non-empty RGB string, when it has neither a
   * book entry nor a color name, or when its name is "All". Otherwise it asks the CMS server for a
   * preview color of the entry (or name) in its book and stores the result only when exactly three
   * components come back. A failing call is printed and the RGB stays as it was.
   */
  private static void updateInkRgbColors(J_TInkWrapper inkWrapper)
  {
    String colorsRGB = inkWrapper.getColorsRGB();
    if (colorsRGB != null && !colorsRGB.equals(""))
      return;

    String name = inkWrapper.getColorBookEntry();
    String book = inkWrapper.getColorBook();

    // fall back to the color name if there is no color book entry
    if (name == null)
      name = inkWrapper.getColorName();

    if (name == null || "All".equals(name))
      return;

    // get the preview color of the ink from the CMS server:
    try
    {
      List<Double> rgb3Components = Finder.getCMSServer().GetPreviewForInk(name, book, "calibrator");
      if (rgb3Components.size() == 3)
      {
        //set the RGB color:
        StringBuilder sb = new StringBuilder();
        Iterator<Double> iter = rgb3Components.iterator();
        while (iter.hasNext())
        {
          double component = iter.next();
          // Rounds to four decimals: 0.123456 becomes round(1234.56) = 1235, then 0.1235. Three
          // components give a string such as "0.1235 0.5 1.0", the space-separated form that
          // ColorPatchProvider parses.
          double rounded = Math.round(component * 10000.0) / 10000.0;
          sb.append(rounded);
          if (iter.hasNext())
            sb.append(" ");
        }
        inkWrapper.setColorsRGB(sb.toString());
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Copies the server fields one to one, and the part ink's id becomes the separation name. Angle
   * and frequency are set only when the server has them, so a missing value keeps whatever default
   * the wrapper starts with.
   */
  private static J_TInkWrapper getInkWrapper(PartInk iFromServer)
  {
    J_TInkWrapper ii = new J_TInkWrapper();

    if (iFromServer.getAngle() != null)
      ii.setAngle(iFromServer.getAngle());

    ii.setColorBook(iFromServer.getColorBook());
    ii.setColorBookEntry(iFromServer.getColorBookEntry());
    ii.setColorName(iFromServer.getColorName());
    ii.setColorsCMYK(iFromServer.getColorsCMYK());
    ii.setColorsRGB(iFromServer.getColorsRGB());
    ii.setColorType(iFromServer.getColorType());

    if (iFromServer.getFrequency() != null)
      ii.setFrequency(iFromServer.getFrequency());

    ii.setPrintingMethod(iFromServer.getPrintingMethod());
    ii.setScreeningFamily(iFromServer.getScreeningFamily());
    ii.setScreeningType(iFromServer.getScreeningType());
    ii.setSepName(iFromServer.getId());
    ii.setSpotFunction(iFromServer.getSpotFunction());

    return ii;
  }

  /**
   * True as soon as one wrapper has a non-null book; an empty list gives false.
   */
  private static boolean hasColorBooks(List<J_TInkWrapper> inkWrappers)
  {
    boolean hasColorBooks = false;
    for (J_TInkWrapper inkWrapper : inkWrappers)
    {
      if (inkWrapper.getColorBook() != null)
      {
        hasColorBooks = true;
        break;
      }
    }

    return hasColorBooks;
  }

  /**
   * Sets up the seven columns with their renderers and translated headers, turns off sorting on
   * every model column, and makes copy to the clipboard use the color name.
   */
  public CL_TProductPartInksTable()
  {
    // The model gives each row's whole wrapper for any column, so every renderer below receives a
    // J_TInkWrapper and formats its own field.
    super(new InksTableModel());

    // Enable the effect that inactive selection is painted with a
    // different color than active selection.
    this.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

    // Set the number of columns
    setColumnCount(COLUMN_COUNT);

    // Prepare the cell renderers used for more than one
    // column to avoid creating more renderer than needed
    BG_TFormattedTableCellRenderer numberFormatTableCellRenderer = new BG_TFormattedTableCellRenderer(
        new RulingFormatter());

    numberFormatTableCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

    BG_TFormattedTableCellRenderer angleFormatTableCellRenderer = new BG_TFormattedTableCellRenderer(
        new AngleFormatter());

    angleFormatTableCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

    BG_TFormattedTableCellRenderer shapeFormatTableCellRenderer = new BG_TFormattedTableCellRenderer(
        new DotShapeFormatter());

    shapeFormatTableCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

    // Build the columns
    // Set a name to the ink
    TableColumn aColumn = getColumnModel().getColumn(COLUMN_INK_NAME);
    // The name cell shows the color name next to a patch icon built from the wrapper's RGB string.
    aColumn.setCellRenderer(new BG_TFormattedTableCellRenderer<J_TInkWrapper>(
        J_TInkWrapper::getColorName, new ColorPatchProvider()));
    aColumn.setHeaderValue(Loc.translate("tgc.inkpanel.table.name"));

    // Set the color book of the ink
    aColumn = getColumnModel().getColumn(COLUMN_INK_BOOK);
    // Shows the raw book name until setInkBooks replaces this renderer with one that shows display
    // names.
    aColumn.setCellRenderer(new BG_TFormattedTableCellRenderer<J_TInkWrapper>(
        J_TInkWrapper::getColorBook));
    aColumn.setHeaderValue(Loc.translate("tgc.inkpanel.table.book"));

    // Set the ruling of the ink
    aColumn = getColumnModel().getColumn(COLUMN_RULING);
    aColumn.setCellRenderer(numberFormatTableCellRenderer);
    aColumn.setHeaderValue(Loc.translate("tgc.inkpanel.table.ruling"));

    // Set the angle of the ink
    aColumn = getColumnModel().getColumn(COLUMN_ANGLE);
    aColumn.setCellRenderer(angleFormatTableCellRenderer);
    aColumn.setHeaderValue(Loc.translate("tgc.inkpanel.table.angle"));

    // Set the shape of the ink
    aColumn = getColumnModel().getColumn(COLUMN_DOT_SHAPE);
    aColumn.setCellRenderer(shapeFormatTableCellRenderer);
    aColumn.setHeaderValue(Loc.translate("tgc.inkpanel.table.dotshape"));

    // Set the type of the ink
    aColumn = getColumnModel().getColumn(COLUMN_INK_TYPE);
    aColumn.setCellRenderer(new BG_TFormattedTableCellRenderer<J_TInkWrapper>(
        J_TInkWrapper::getColorType));
    aColumn.setHeaderValue(Loc.translate("tgc.inkpanel.table.type"));

    // Set the printing method of the ink
    aColumn = getColumnModel().getColumn(COLUMN_PRINTING_MEHOD);
    aColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(
        new PrintingMethodFormatter()));
    aColumn.setHeaderValue(Loc.translate("tgc.inkpanel.table.printingmethod"));

    //none of the columns sortable:
    for (int index = 0; index < getModel().getColumnCount(); index++)
    {
      setSortable(index, false);
    }

    //set the copy to clipboard
    setTransferHandler(new BG_TTableCopyTextTransferHandler<J_TInkWrapper>(J_TInkWrapper::getColorName));
  }

  /**
   * Replaces the book column renderer so cells show the display name from the given map, such as
   * the one fetchColorBooks returns. With a null map the formatter returns null for every book
   * cell.
   */
  public void setInkBooks(Map<String,String> ioInkBooks)
  {
    TableColumn column = getColumnModel().getColumn(COLUMN_INK_BOOK);
    column.setCellRenderer(new BG_TFormattedTableCellRenderer(
        new InkBookFormatter(ioInkBooks)));
  }

  /**
   * Hands the list to the model, which keeps that same list object and fires a data change; a null
   * list throws NullPointerException.
   */
  public void setInks(List<J_TInkWrapper> ioInks)
  {
    ((InksTableModel) getUserModel()).setInks(ioInks);
  }

  /**
   * Provides the color patch icon of the name table column
   */
  private static class ColorPatchProvider
      implements BG_IIconProvider<J_TInkWrapper>
  {
    /**
     * Cache of patch icons keyed by the RGB string, including a null key for inks with no RGB, so
     * inks sharing a color share one icon; entries are never removed.
     */
    private Map<String,Icon> mColorPatches = new HashMap<>();
    /**
     * With all components at -1 the prototype is an invalid patch, drawn as a red cross, with the
     * same 11 by 11 size as every patch.
     */
    private Icon mPrototypeColorPatch =
        new ColorPatchIcon(new float[]
        {
            -1, -1, -1
        });

    @Override
    public Icon getIcon(J_TInkWrapper enhancedInkInfo)
    {
      String rgbString = enhancedInkInfo.getColorsRGB();
      //check if we have created this patch already
      Icon c = mColorPatches.get(rgbString);
      if (c == null)
      {
        // A value of -1 marks a component as unknown; any component left at -1 makes
        // ColorPatchIcon draw the red cross instead of a color.
        float[] rgb = new float[]
        {
            -1, -1, -1
        };

        //parse the RGB color value if the ink has one
        if (rgbString != null && !rgbString.equals(""))
        {
          //the RGB contains float values separated by spaces...
          StringTokenizer stringTokenizer = new StringTokenizer(rgbString, " ");

          //and at most three of them are read
          try
          {
            int idx = 0;
            // Tokens after the third are ignored. Given "0.2 0.4", rgb ends as {0.2, 0.4, -1} and
            // the patch is drawn as unknown. A bad token stops parsing and leaves the remaining
            // components at -1.
            while (stringTokenizer.hasMoreTokens() && idx < 3)
            {
              rgb[idx++] = Float.parseFloat(stringTokenizer.nextToken());
            }
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }

        // Invalid patches are cached as well, so a string that fails to parse is parsed only once.
        c = new ColorPatchIcon(rgb);

        //save it for reuse by others
        mColorPatches.put(rgbString, c);
      }

      return c;
    }

    @Override
    public Icon getPrototypeIcon()
    {
      return mPrototypeColorPatch;
    }
  }

  /**
   * Provides a human readable name for the ColorBook
   */
  private static class InkBookFormatter implements BG_IFormatter<J_TInkWrapper>
  {
    private Map<String,String> mInkBooks;

    public InkBookFormatter(Map<String,String> ioInkBooks)
    {
      mInkBooks = ioInkBooks;
    }

    /**
     * Looks up the book name as it is, then lowercased, then falls back to the raw name. For
     * example, if "PMS1000C" is missing from the map but "pms1000c" is present, that entry's
     * display name is used. Returns null when the map or the wrapper's book is null.
     */
    @Override
    public String getString(J_TInkWrapper ii)
    {
      String ret = null;
      String inkBook = ii.getColorBook();

      if (mInkBooks != null && inkBook != null)
      {
        ret = mInkBooks.get(inkBook);
        if (ret == null)
          ret = mInkBooks.get(inkBook.toLowerCase());
        if (ret == null)
          ret = inkBook;
      }

      return ret;
    }
  }

  /**
   * An 11 by 11 icon that is filled with the stored RGB color, or shows a red cross when any
   * component is negative.
   */
  private static class ColorPatchIcon implements Icon
  {
    private int iHeight = 11;
    private int iWidth = 11;
    private float[] iRgb = new float[3];

    public ColorPatchIcon(float[] rgb)
    {
      // Copies the first three values, so later changes to the caller's array do not affect the
      // icon; the array must hold at least three values.
      System.arraycopy(rgb, 0, iRgb, 0, iRgb.length);
    }

    public int getIconHeight()
    {
      return iHeight;
    }

    public int getIconWidth()
    {
      return iWidth;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
      try
      {
        //check if there's a valid RGB color for this ink
        if (isValid(iRgb))
        {
          // Color's float constructor needs each component in the range 0 to 1. A larger value
          // throws, the catch prints it, and nothing is drawn for this cell.
          g.setColor(new Color(iRgb[0], iRgb[1], iRgb[2]));
          g.fillRect(x, y, iWidth, iHeight);
        }
        else
        {
          //it's no valid RGB color
          paintUnknown(c, g, x, y);
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    /**
     * Valid means all three components are zero or more; the upper bound is not checked here.
     */
    private static boolean isValid(float[] rgb)
    {
      return (rgb[0] >= 0) && (rgb[1] >= 0) && (rgb[2] >= 0);
    }

    private void paintUnknown(Component c, Graphics g, int x, int y)
    {
      Graphics2D g2 = (Graphics2D) g;
      // Antialiasing smooths the two diagonals; the cast requires the Graphics to be a Graphics2D.
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      g.setColor(Color.RED);
      // The -1 keeps the diagonals inside the 11-pixel square, so they end at x + 10 and y + 10.
      g.drawLine(x, y, x + iWidth - 1, y + iHeight - 1);
      g.drawLine(x + iWidth - 1, y, x, y + iHeight - 1);
    }
  }

  private static class RulingFormatter
      implements BG_IFormatter<J_TInkWrapper>
  {
    private BG_TMeasureFormatAdapter mFormat;

    /**
     * Reads the current user's distance precision and ruling unit preferences once, so later
     * preference changes do not affect a formatter that already exists.
     */
    public RulingFormatter()
    {
      PL_TPreferenceModel preferenceModel = PL_TPreferenceModel.getInstance();
      int distPrec = (Integer) preferenceModel.GetPreference(UserInfo.Who(),
          "DIST_PREC");
      String unitDefString = (String) preferenceModel.GetPreference(UserInfo.Who(),
          "RULING_UNIT");

      mFormat = new BG_TMeasureFormatAdapter("lpi", unitDefString);
      mFormat.setMaximumFractionDigits(distPrec);
    }

    @Override
    public String getString(J_TInkWrapper ii)
    {
      //we can only display something if there is a valid ink info
      if (ii == null)
        return "";

      // A ruling below zero counts as unset and gives an empty cell; zero is still formatted.
      double ruling = ii.getFrequency();

      //if the ruling wasn't set properly return an empty string
      if (ruling < 0)
        return "";

      return mFormat.format(ruling);
    }
  }

  private static class AngleFormatter
      implements BG_IFormatter<J_TInkWrapper>
  {
    private NumberFormat mFormat;
    private String mSymbol;

    /**
     * Uses the default-locale number format with at most DIST_PREC fraction digits and appends the
     * degree symbol. With DIST_PREC 2, an angle of 45.678 shows as "45.68" followed by the symbol.
     */
    public AngleFormatter()
    {
      int distPrec = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
          "DIST_PREC");

      mFormat = NumberFormat.getInstance();
      mFormat.setMaximumFractionDigits(distPrec);
      mSymbol = BG_TUnitFormatSymbols.getInstance().getSymbol(Unit.getDegreeUnit());
    }

    @Override
    public String getString(J_TInkWrapper ii)
    {
      //we need a valid ink info to display something
      if (ii == null)
        return "";

      // Negative angles count as unset and give an empty cell.
      double angle = ii.getAngle();

      //if the angle wasn't set properly return an empty string
      if (angle < 0)
        return "";

      return mFormat.format(angle) + mSymbol;
    }
  }

  private static class DotShapeFormatter
      implements BG_IFormatter<J_TInkWrapper>
  {
    @Override
    public String getString(J_TInkWrapper ii)
    {
      //no valid ink info means no displayable string
      if (ii == null)
        return "";

      return ii.getSpotFunction();
    }
  }

  private static class PrintingMethodFormatter
      implements BG_IFormatter<J_TInkWrapper>
  {
    /**
     * Created on first use. If creation fails it stays null, and the next call tries again.
     */
    private BG_TChoiceFormat mFormat;

    @Override
    public String getString(J_TInkWrapper inkInfo)
    {
      //no valid ink info means no displayable string
      if (inkInfo == null)
        return null;

      String printingMethod = inkInfo.getPrintingMethod();
      if (printingMethod == null)
        return null;

      //the first time around we setup the format
      if (mFormat == null)
      {
        try
        {
          mFormat = new BG_TChoiceFormat(TGC_TInkUtilities.getPrintingMethods(),
              TGC_TInkUtilities.getLocalizedPrintingMethods());
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }

      // Maps the internal method name to its localized text. When the format is missing or returns
      // null, the raw method name is shown.
      String methodString = mFormat != null ? mFormat.format(printingMethod) : null;

      //let's return something that makes sense
      if (methodString == null)
        methodString = printingMethod;

      return methodString;
    }
  }

  /**
   * Holds the rows as one list. Every cell value is the row's whole wrapper, whatever the column
   * index; the table's seven view columns are set separately by setColumnCount.
   */
  private static class InksTableModel extends AbstractTableModel
  {
    private List<J_TInkWrapper> mInks = new ArrayList<>();

    public InksTableModel()
    {
    }

    public void setInks(List<J_TInkWrapper> ioInks)
    {
      // Keeps the caller's list object itself; a null list throws before the old rows are
      // replaced.
      mInks = Objects.requireNonNull(ioInks);
      fireTableDataChanged();
    }

    @Override
    public int getRowCount()
    {
      return mInks.size();
    }

    @Override
    public int getColumnCount()
    {
      return 1;
    }

    @Override
    public Object getValueAt(int iRowIndex, int iColumnIndex)
    {
      return mInks.get(iRowIndex);
    }
  }
}
