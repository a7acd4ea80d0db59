/*
 * Builds a Swing tab that shows the artwork properties of one file and exports them as XML. The
 * constructor lays out every row once; SetData stores the data source and Fill reads its info
 * Hashtable into the value labels. Fill then shows or hides groups of rows depending on whether
 * the file is a digital film (a numeric "DFVersion" entry), an image type, or anything else.
 * SetUnit, SetResolution and setDistanceFractionDigits pass display settings through the
 * UnitListener list to the number labels, which keep their raw values and redraw their text.
 * getInfoAsElement reads the labels back, so it reflects whatever the last Fill displayed and
 * should follow SetData.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Most rows pair a caption label holding translated text with a value label that Fill sets; each
 * pair is shown or hidden together by the Show methods.
 */
public class FI_TArtwork extends FI_ITab
{
    public static int F_RSP = 512;

    /**
     * Captions of the first block. ShowPart1_NoDF shows them except in the digital-film case.
     */
    JLabel ilnrofpages;
    JLabel ilColorProfile;
    JLabel ilreaderspread;
    JLabel iltrapped;
    JLabel ilscreenregnodf;

    /**
     * Value labels of the first block. The reader-spread label's own visibility also decides
     * whether its caption is shown and whether it is exported.
     */
    JLabel iLColorProfile;
    JLabel iLNrOfPages;
    JLabel iLReaderspread;
    JLabel iLTrapped;
    JLabel iLScreenRegNoDF;

    /**
     * Sizes are held in the IOB_cMM unit and converted for display to the unit most recently
     * passed to SetUnit.
     */
    UnitLabel iLVSize;
    UnitLabel iLHSize;
    /**
     * Resolutions are held in the IOB_cMM unit and redrawn when SetResolution is called.
     */
    ResolutionLabel iLVRes;
    ResolutionLabel iLHRes;

    /**
     * Visibility of these resolution rows, set by ShowPart2_DFAndIT, also decides whether Fill
     * reads resolution values at all.
     */
    JLabel ilvres;
    JLabel ilhres;

    /**
     * Media box rows appear only for files that are neither digital film nor an image type; Fill
     * derives them from size plus margins.
     */
    JLabel ilmediaboxw;
    JLabel ilmediaboxh;
    UnitLabel iLMediaBoxW;
    UnitLabel iLMediaBoxH;

    /**
     * Margin captions; the value labels follow and are filled only in the non-film, non-image
     * branch of Fill.
     */
    JLabel iltopmargin;
    JLabel ilbottommargin;
    JLabel illeftmargin;
    JLabel ilrightmargin;
    UnitLabel iLTopMargin;
    UnitLabel iLBottomMargin;
    UnitLabel iLLeftMargin;
    UnitLabel iLRightMargin;

    /**
     * Shrink rows are used by both digital film and ordinary files; only image types hide them.
     */
    ShrinkLabel iLVShrink;
    JLabel ilvshrink;
    ShrinkLabel iLHShrink;
    JLabel ilhshrink;

    /**
     * One label per ink, rebuilt by GetDigitalFilmInfo. When there are no inks it holds a single
     * blank label, so index 0 always exists once a film has been filled.
     */
    JLabel[] iLSeparations;
    JLabel ilseparation;
    /**
     * Vertical box holding the ink labels. It is emptied and refilled on each digital-film fill.
     */
    private JPanel iSeparationsPanel;
    /**
     * Holds the orientation icon. The single-space text gives the label a line height before any
     * icon is set.
     */
    JLabel iLTransformation;
    JLabel iltransformation;
    JLabel iLColCorCurve;
    JLabel ilcolcorcurve;
    JLabel iLScreenReg;
    JLabel ilscreenreg;
    JLabel ilvscale;
    ScaleLabel iLVScale;
    JLabel ilhscale;
    ScaleLabel iLHScale;

    /**
     * Read-only, word-wrapped area for the document description or annotation.
     */
    JTextArea iLDocInfo;

    /**
     * Separators between blocks, toggled together with the rows they divide.
     */
    JSeparator iSeparator_Part1;
    JSeparator iSeparator_NoDF_NoIT;
    JSeparator iSeparator_NoDF_NoIT2;
    JSeparator iSeparator_Part3;


    /**
     * Ink colour components parallel to iLSeparations, each expected in 0 to 1, or -1 when the ink
     * has no value. getInfoAsElement reads index 0.
     */
    float[] iR, iG, iB;

    /**
     * Data source set by SetData. Fill and GetDigitalFilmInfo both read its info Hashtable.
     */
    FI_IData iData;
    /**
     * Outer panel returned by getPanel; it wraps the grid in a scroll pane.
     */
    JPanel iPanel;

    /**
     * Orientation icons are loaded once for the class. getTransformationIconName compares against
     * these exact instances, so the label must be given these objects unchanged.
     */
    private static final BG_TImageIcon sITransform_pos_0 =
            BG_TImageIcon.LoadImageFor("film_pos_0");
    private static final BG_TImageIcon sITransform_neg_0 =
            BG_TImageIcon.LoadImageFor("film_neg_0");

    /**
     * Indexes 0 to 3 load the 0, 90, 180 and 270 images, and indexes 4 to 7 load their mirrored
     * forms. The neg variant is chosen when "Reverse" is true.
     */
    private static final BG_TImageIcon sITransform_pos_1 =
            BG_TImageIcon.LoadImageFor("film_pos_90");
    private static final BG_TImageIcon sITransform_neg_1 =
            BG_TImageIcon.LoadImageFor("film_neg_90");

    private static final BG_TImageIcon sITransform_pos_2 =
            BG_TImageIcon.LoadImageFor("film_pos_180");
    private static final BG_TImageIcon sITransform_neg_2 =
            BG_TImageIcon.LoadImageFor("film_neg_180");

    private static final BG_TImageIcon sITransform_pos_3 =
            BG_TImageIcon.LoadImageFor("film_pos_270");
    private static final BG_TImageIcon sITransform_neg_3 =
            BG_TImageIcon.LoadImageFor("film_neg_270");

    private static final BG_TImageIcon sITransform_pos_4 =
            BG_TImageIcon.LoadImageFor("film_pos_0_mirror");
    private static final BG_TImageIcon sITransform_neg_4 =
            BG_TImageIcon.LoadImageFor("film_neg_0_mirror");
    private static final BG_TImageIcon sITransform_pos_5 =
            BG_TImageIcon.LoadImageFor("film_pos_90_mirror");
    private static final BG_TImageIcon sITransform_neg_5 =
            BG_TImageIcon.LoadImageFor("film_neg_90_mirror");
    private static final BG_TImageIcon sITransform_pos_6 =
            BG_TImageIcon.LoadImageFor("film_pos_180_mirror");
    private static final BG_TImageIcon sITransform_neg_6 =
            BG_TImageIcon.LoadImageFor("film_neg_180_mirror");
    private static final BG_TImageIcon sITransform_pos_7 =
            BG_TImageIcon.LoadImageFor("film_pos_270_mirror");
    private static final BG_TImageIcon sITransform_neg_7 =
            BG_TImageIcon.LoadImageFor("film_neg_270_mirror");

    /**
     * Every number label adds itself here from its constructor, so the fire methods reach all of
     * them in construction order. Only additions appear in this class.
     */
    Vector iListeners = new Vector(10);

    /**
     * All components exist as soon as construction ends, so SetData can be called right away.
     */
    public FI_TArtwork()
    {
        Build();
    }

    public void BGFree()
    {
    }

    /**
     * Returns what Fill returns: true when at least one artwork property was found. It is false
     * straight away for a type-0 file.
     */
    public boolean SetData(FI_IData aData)
    {
        iData = aData;
        return Fill();
    }

    public String getName()
    {
        return Loc.translate("fi.name.ARTWORK");
    }

    public JPanel getPanel()
    {
        return iPanel;
    }

    /**
     * Only UnitLabel reacts; the other listener kinds ignore unit changes.
     */
    public void SetUnit(int aUnit)
    {
        fireUnitChanged(aUnit);
    }

    /**
     * Only ResolutionLabel reacts; the argument is used as an index into the per-pixel unit name
     * table.
     */
    public void SetResolution(int aUnit)
    {
        fireResolutionChanged(aUnit);
    }

    /**
     * All four label kinds react. ShrinkLabel and ScaleLabel also cap their own percentage
     * formats.
     */
    public void setDistanceFractionDigits(int aFractionDigits)
    {
        fireDistanceFractionDigitsChanged(aFractionDigits);
    }

    /**
     * Walks the Vector with an Enumeration and casts each entry, so it may hold only UnitListener
     * objects.
     */
    private void fireUnitChanged(int aUnit)
    {
        Enumeration elements = iListeners.elements();
        while (elements.hasMoreElements())
        {
            UnitListener unitListener = (UnitListener)elements.nextElement();
            unitListener.UnitChanged(aUnit);
        }
    }

    private void fireResolutionChanged(int aUnit)
    {
        Enumeration elements = iListeners.elements();
        while (elements.hasMoreElements())
        {
            UnitListener unitListener = (UnitListener)elements.nextElement();
            unitListener.ResolutionChanged(aUnit);
        }
    }

    private void fireDistanceFractionDigitsChanged(int aFractionDigits)
    {
        Enumeration elements = iListeners.elements();
        while (elements.hasMoreElements())
        {
            UnitListener unitListener = (UnitListener)elements.nextElement();
            unitListener.distanceFractionDigitsChanged(aFractionDigits);
        }
    }

    /**
     * Called from the inner label constructors while Build runs. Registration order therefore
     * follows the order in which Build creates the labels.
     */
    private void addUnitListener(UnitListener aUnitListener)
    {
        iListeners.add(aUnitListener);
    }

    /**
     * Lays everything out in one GridBagLayout of four columns: caption, value, second caption,
     * second value. A single constraints object and its Insets are changed in place for each add,
     * so every group resets insets, fill, gridwidth and weightx before use.
     */
    private void Build()
    {
        JPanel lRight = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        // This Insets object is shared by every add and its fields are edited directly, so a stale
        // left or top inset carries into the next row unless it is reset.
        gc.insets = new Insets(0, 0, 0, 0);
        gc.anchor = GridBagConstraints.NORTHWEST;

        // Part 1 : colorprofile, pages, readerspread, istrapped, screenreg (no df)
        {
            ilColorProfile = new JLabel(Loc.translate("fi.lab.doccolorprof"));
            ilnrofpages = new JLabel(Loc.translate("fi.lab.pages"));
            ilreaderspread = new JLabel(Loc.translate("fi.lab.readerspread"));
            iltrapped = new JLabel(Loc.translate("fi.lab.trapped"));
            ilscreenregnodf = new JLabel(Loc.translate("fi.lab.screenregistration"));

            iLNrOfPages = BG_TLabel.createValueLabel();
            iLReaderspread = BG_TLabel.createValueLabel();
            iLTrapped = BG_TLabel.createValueLabel();
            iLColorProfile = BG_TLabel.createValueLabel();
            iLScreenRegNoDF = BG_TLabel.createValueLabel();

            // The first row gets no top inset and later rows get 6, giving equal spacing below the
            // first caption.
            gc.gridy = 0;
            gc.gridx = 0;
            gc.weightx = 0;
            lRight.add(ilColorProfile, gc);
            gc.insets.top = 6;
            gc.gridy++;
            lRight.add(ilnrofpages, gc);
            gc.gridy++;
            lRight.add(ilreaderspread, gc);
            gc.gridy++;
            lRight.add(iltrapped, gc);
            gc.gridy++;
            lRight.add(ilscreenregnodf, gc);

            // Value labels of the first block start again at row 0 in column 1. They span three
            // columns because this block has no second caption column.
            gc.insets.top = 0;
            gc.gridy = 0;
            gc.gridx++;
            gc.insets.left = 6;
            gc.gridwidth = 3;
            lRight.add(iLColorProfile, gc);
            gc.insets.top = 6;
            gc.gridy++;
            lRight.add(iLNrOfPages, gc);
            gc.gridy++;
            lRight.add(iLReaderspread, gc);
            gc.gridy++;
            lRight.add(iLTrapped, gc);
            gc.gridy++;
            lRight.add(iLScreenRegNoDF, gc);
            // Width goes back to 1 before the separator code sets its own width.
            gc.gridwidth = 1;

            // separator part1
            gc.weightx = 0;
            // Separators span all four columns with horizontal fill, so they stretch across the
            // panel.
            iSeparator_Part1 = new JSeparator();
            gc.gridy++;
            gc.gridx = 0;
            gc.gridwidth = 4;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.insets.left = 0;
            lRight.add(iSeparator_Part1, gc);

            // Fill and width are restored so that the next single-cell components are not
            // stretched.
            gc.fill = GridBagConstraints.NONE;
            gc.gridwidth = 1;
        }

        // Part 2
        {
            JLabel ilvsize = new JLabel(Loc.translate("fi.lab.vsize"));
            JLabel ilhsize = new JLabel(Loc.translate("fi.lab.hsize"));
            iLVSize = new UnitLabel();
            iLHSize = new UnitLabel();

            // A size row: caption at column 0, value at column 1, the second caption at column 2
            // with a wider left gap of 20, and its value at column 3.
            gc.gridy++;
            gc.weightx = 0;
            gc.insets.left = 0;
            lRight.add(ilvsize, gc);
            gc.insets.left = 6;
            gc.gridx++;
            lRight.add(iLVSize, gc);
            gc.weightx = 0;
            gc.gridx++;
            gc.insets.left = 20;
            lRight.add(ilhsize, gc);
            gc.insets.left = 6;
            gc.gridx++;
            // Only the last column gets horizontal weight, so extra width goes there and the first
            // three columns stay packed to the left.
            gc.weightx = 1;
            lRight.add(iLHSize, gc);

            iLVRes = new ResolutionLabel();
            iLHRes = new ResolutionLabel();

            ilvres = new JLabel(Loc.translate("fi.lab.vres"));
            ilhres = new JLabel(Loc.translate("fi.lab.hres"));

            // The resolution row repeats the size-row pattern. gridx goes back to 0 because the
            // previous row ended at column 3.
            gc.gridy++;
            gc.fill = GridBagConstraints.NONE;
            gc.gridwidth = 1;
            gc.gridx = 0;
            gc.weightx = 0;
            gc.insets.left = 0;
            lRight.add(ilvres, gc);
            gc.insets.left = 6;
            gc.gridx++;
            lRight.add(iLVRes, gc);
            gc.weightx = 0;
            gc.gridx++;
            gc.insets.left = 20;
            lRight.add(ilhres, gc);
            gc.insets.left = 6;
            gc.gridx++;
            gc.weightx = 1;
            lRight.add(iLHRes, gc);

            // separator part2
            gc.gridy++;
            gc.gridx = 0;
            gc.gridwidth = 4;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.insets.left = 0;
            lRight.add(new JSeparator(), gc);
            gc.fill = GridBagConstraints.NONE;
        }

        // Part 3, only for non-df and non-imagetype
        {
            // Media box height takes the left pair and width the right pair, the same order in
            // which getInfoAsElement writes them.
            ilmediaboxw = new JLabel(Loc.translate("fi.lab.mediaboxw"));
            ilmediaboxh = new JLabel(Loc.translate("fi.lab.mediaboxh"));
            iLMediaBoxW = new UnitLabel();
            iLMediaBoxH = new UnitLabel();

            gc.gridy++;
            gc.gridx = 0;
            gc.fill = GridBagConstraints.NONE;
            gc.gridwidth = 1;
            gc.weightx = 0;
            lRight.add(ilmediaboxh, gc);
            gc.insets.left = 6;
            gc.gridx++;
            lRight.add(iLMediaBoxH, gc);
            gc.weightx = 0;
            gc.gridx++;
            gc.insets.left = 20;
            lRight.add(ilmediaboxw, gc);
            gc.insets.left = 6;
            gc.gridx++;
            gc.weightx = 1;
            lRight.add(iLMediaBoxW, gc);

            iSeparator_NoDF_NoIT2 = new JSeparator();
            gc.insets.left = 0;
            gc.gridy++;
            gc.gridx = 0;
            gc.gridwidth = 4;
            gc.fill = GridBagConstraints.HORIZONTAL;
            lRight.add(iSeparator_NoDF_NoIT2, gc);
            gc.fill = GridBagConstraints.NONE;

            // Margins form two rows: top and left first, then bottom and right.
            iltopmargin = new JLabel(Loc.translate("fi.lab.tmargin"));
            ilbottommargin = new JLabel(Loc.translate("fi.lab.bmargin"));
            illeftmargin = new JLabel(Loc.translate("fi.lab.lmargin"));
            ilrightmargin = new JLabel(Loc.translate("fi.lab.rmargin"));

            iLTopMargin = new UnitLabel();
            iLLeftMargin = new UnitLabel();
            iLRightMargin = new UnitLabel();
            iLBottomMargin = new UnitLabel();

            gc.gridy++;
            gc.gridx = 0;
            gc.fill = GridBagConstraints.NONE;
            gc.gridwidth = 1;
            gc.weightx = 0;
            lRight.add(iltopmargin, gc);
            gc.insets.left = 6;
            gc.gridx++;
            lRight.add(iLTopMargin, gc);
            gc.weightx = 0;
            gc.gridx++;
            gc.insets.left = 20;
            lRight.add(illeftmargin, gc);
            gc.insets.left = 6;
            gc.gridx++;
            gc.weightx = 1;
            lRight.add(iLLeftMargin, gc);

            gc.gridy++;
            gc.gridx = 0;
            gc.weightx = 0;
            gc.insets.left = 0;
            lRight.add(ilbottommargin, gc);
            gc.insets.left = 6;
            gc.gridx++;
            lRight.add(iLBottomMargin, gc);
            gc.gridx++;
            gc.weightx = 0;
            gc.insets.left = 20;
            lRight.add(ilrightmargin, gc);
            gc.insets.left = 6;
            gc.gridx++;
            gc.weightx = 1;
            lRight.add(iLRightMargin, gc);

            // separator part3
            iSeparator_NoDF_NoIT = new JSeparator();
            gc.insets.left = 0;
            gc.gridy++;
            gc.gridx = 0;
            gc.gridwidth = 4;
            gc.fill = GridBagConstraints.HORIZONTAL;
            lRight.add(iSeparator_NoDF_NoIT, gc);
            gc.fill = GridBagConstraints.NONE;

            // only for df
            ilseparation = new JLabel(Loc.translate("fi.lab.separation"));
            iltransformation = new JLabel(Loc.translate("fi.lab.transformation"));
            iLTransformation = new JLabel(" ");
            ilcolcorcurve = new JLabel(Loc.translate("fi.lab.colorcorrectioncurve"));
            iLColCorCurve = new JLabel(" ");
            ilscreenreg = new JLabel(Loc.translate("fi.lab.screenregistration"));
            iLScreenReg = new JLabel(" ");

            // A transparent vertical box lets a variable number of ink rows sit in one grid cell.
            iSeparationsPanel = new JPanel();
            iSeparationsPanel.setOpaque(false);
            iSeparationsPanel.setLayout(new BoxLayout(iSeparationsPanel, BoxLayout.PAGE_AXIS));

            gc.gridy++;
            gc.fill = GridBagConstraints.NONE;
            gc.gridwidth = 1;
            gc.weightx = 0;
            lRight.add(ilseparation, gc);
            gc.insets.left = 6;
            gc.gridx++;
            lRight.add(iSeparationsPanel, gc);
            gc.weightx = 0;
            gc.gridx++;
            gc.insets.left = 20;
            lRight.add(iltransformation, gc);
            gc.insets.left = 6;
            gc.gridx++;
            // The transformation icon spans this row and the colour-correction row below it, so a
            // tall icon does not push the next row down.
            gc.gridheight = 2;
            gc.weightx = 1;
            lRight.add(iLTransformation, gc);

            // Height goes back to 1 so that the rows below take single cells.
            gc.insets.left = 0;
            gc.weightx = 0;
            gc.gridheight = 1;
            gc.gridy++;
            gc.gridx = 0;
            lRight.add(ilcolcorcurve, gc);
            gc.insets.left = 6;
            gc.gridx++;
            lRight.add(iLColCorCurve, gc);

            gc.weightx = 0;
            gc.insets.left = 0;
            gc.gridheight = 1;
            gc.gridy++;
            gc.gridx = 0;
            lRight.add(ilscreenreg, gc);
            gc.insets.left = 6;
            gc.gridx++;
            lRight.add(iLScreenReg, gc);

            // Shrink rows. Fill writes VScale and HScale here for any file, and GetDigitalFilmInfo
            // later replaces them with VDist and HDist for films.
            ilvshrink = new JLabel(Loc.translate("fi.lab.vshrink"));
            ilhshrink = new JLabel(Loc.translate("fi.lab.hshrink"));
            iLHShrink = new ShrinkLabel();
            iLVShrink = new ShrinkLabel();

            gc.gridy++;
            gc.gridx = 0;
            gc.insets.left = 0;
            gc.weightx = 0;
            lRight.add(ilvshrink, gc);
            gc.insets.left = 6;
            gc.gridx++;
            lRight.add(iLVShrink, gc);
            gc.weightx = 0;
            gc.gridx++;
            gc.insets.left = 20;
            lRight.add(ilhshrink, gc);
            gc.insets.left = 6;
            gc.gridx++;
            gc.weightx = 1;
            lRight.add(iLHShrink, gc);

            // Scale rows are shown only for digital film, with values from the DFDimension table.
            ilvscale = new JLabel(Loc.translate("fi.lab.vscale"));
            ilhscale = new JLabel(Loc.translate("fi.lab.hscale"));
            iLHScale = new ScaleLabel();
            iLVScale = new ScaleLabel();

            gc.gridy++;
            gc.gridx = 0;
            gc.insets.left = 0;
            gc.weightx = 0;
            lRight.add(ilvscale, gc);
            gc.insets.left = 6;
            gc.gridx++;
            lRight.add(iLVScale, gc);
            gc.weightx = 0;
            gc.gridx++;
            gc.insets.left = 20;
            lRight.add(ilhscale, gc);
            gc.insets.left = 6;
            gc.gridx++;
            gc.weightx = 1;
            lRight.add(iLHScale, gc);

            // separator part3
            iSeparator_Part3 = new JSeparator();
            gc.insets.left = 0;
            gc.gridy++;
            gc.gridx = 0;
            gc.gridwidth = 4;
            gc.fill = GridBagConstraints.HORIZONTAL;
            lRight.add(iSeparator_Part3, gc);
            gc.fill = GridBagConstraints.NONE;
        }

        {
            // annotation
            JLabel ilannotation = new JLabel(Loc.translate("fi.lab.ANNOTATION"));
            iLDocInfo = new JTextArea();
            iLDocInfo.setLineWrap(true);
            iLDocInfo.setWrapStyleWord(true);
            iLDocInfo.setBackground(iLTopMargin.getBackground());
            iLDocInfo.setForeground(iLTopMargin.getForeground());
            iLDocInfo.setFont(iLTopMargin.getFont());
            iLDocInfo.setEditable(false);
            iLDocInfo.setBorder(null);

            // Removing the scroll pane border keeps the area flush with the labels.
            JScrollPane jpinfo = new JScrollPane(iLDocInfo);
            jpinfo.setBorder(null);

            gc.gridy++;
            gc.gridwidth = 1;
            gc.gridx = 0;
            gc.weightx = 0;
            lRight.add(ilannotation, gc);
            gc.insets.left = 6;
            gc.gridx++;
            gc.gridwidth = 3;
            lRight.add(jpinfo, gc);
        }

        // this panel is here to really push up the contents:
        gc.weighty = 1;
        gc.gridy++;
        gc.fill = GridBagConstraints.BOTH;
        JPanel lPanelFiller = new JPanel();
        lRight.add(lPanelFiller, gc);
        lRight.setBorder(new EmptyBorder(8, 8, 8, 8));

        {
            // The grid scrolls inside iPanel when the tab is smaller than its contents.
            iPanel = new JPanel();
            iPanel.setLayout(new BorderLayout());
            JScrollPane lsp = new JScrollPane(lRight);
            iPanel.add(lsp);
        }
    }

    /**
     * The reader-spread pair stays visible only when aShow is true and Fill has already made its
     * value label visible. A file without reader-spread data keeps it hidden even when the block
     * is shown.
     */
    private void ShowPart1_NoDF(boolean aShow)
    {
        ilreaderspread.setVisible(aShow && iLReaderspread.isVisible());
        iLReaderspread.setVisible(aShow && iLReaderspread.isVisible());
        ilColorProfile.setVisible(aShow);
        iLColorProfile.setVisible(aShow);
        ilnrofpages.setVisible(aShow);
        iLNrOfPages.setVisible(aShow);
        iSeparator_Part1.setVisible(aShow);
        ilscreenregnodf.setVisible(aShow);
        iLScreenRegNoDF.setVisible(aShow);
    }

    /**
     * These rows are shown for digital film and image types. Their visibility later decides
     * whether Fill reads resolution and whether it is exported.
     */
    private void ShowPart2_DFAndIT(boolean aShow)
    {
        iLVRes.setVisible(aShow);
        iLHRes.setVisible(aShow);
        ilvres.setVisible(aShow);
        ilhres.setVisible(aShow);
    }


    /**
     * Media box and margin rows, shown only for files that are neither digital film nor image
     * types.
     */
    private void ShowPart3_NoDF_NoIT(boolean aShow)
    {
        iLMediaBoxW.setVisible(aShow);
        iLMediaBoxH.setVisible(aShow);
        ilmediaboxw.setVisible(aShow);
        ilmediaboxh.setVisible(aShow);
        iLTopMargin.setVisible(aShow);
        iltopmargin.setVisible(aShow);
        iLBottomMargin.setVisible(aShow);
        ilbottommargin.setVisible(aShow);
        iLLeftMargin.setVisible(aShow);
        illeftmargin.setVisible(aShow);
        iLRightMargin.setVisible(aShow);
        ilrightmargin.setVisible(aShow);
    }

    /**
     * Shrink rows, hidden only for image types.
     */
    private void ShowPart3_NoIT(boolean aShow)
    {
        iLVShrink.setVisible(aShow);
        ilvshrink.setVisible(aShow);
        iLHShrink.setVisible(aShow);
        ilhshrink.setVisible(aShow);
    }

    /**
     * Separation, transformation, colour correction, film screen registration and scale rows,
     * shown only for digital film.
     */
    private void ShowPart3_DF(boolean aShow)
    {
        ilseparation.setVisible(aShow);
        iSeparationsPanel.setVisible(aShow);
        iLTransformation.setVisible(aShow);
        iltransformation.setVisible(aShow);
        iLColCorCurve.setVisible(aShow);
        ilcolcorcurve.setVisible(aShow);
        iLScreenReg.setVisible(aShow);
        ilscreenreg.setVisible(aShow);

        ilvscale.setVisible(aShow);
        ilhscale.setVisible(aShow);
        iLVScale.setVisible(aShow);
        iLHScale.setVisible(aShow);
    }

    /**
     * Both separators around the media box and margin block follow that block's visibility.
     */
    private void ShowSeparator_NoDF_NoIT(boolean aShow)
    {
        iSeparator_NoDF_NoIT.setVisible(aShow);
        iSeparator_NoDF_NoIT2.setVisible(aShow);
    }

    private void ShowSeparator_Part3(boolean aShow)
    {
        iSeparator_Part3.setVisible(aShow);
    }

    /**
     * Builds an "artwork" element from the label texts, so values appear as displayed: translated
     * words and numbers formatted in the current unit. Optional groups are written only when a key
     * value label is visible, which mirrors the branch Fill last took.
     */
    public Element getInfoAsElement(Document aDoc)
    {
        Element lElem = aDoc.createElement("artwork");

        // Colour profile, pages and trapped are always written, even when their rows are hidden.
        appendTextElement(aDoc,lElem, "colorprofile", iLColorProfile.getText());
        appendTextElement(aDoc,lElem, "pages", iLNrOfPages.getText());
        if (iLReaderspread.isVisible())
        {
            appendTextElement(aDoc,lElem, "readerspread", iLReaderspread.getText());
        }
        appendTextElement(aDoc,lElem, "istrapped", iLTrapped.getText());
        if (iLScreenRegNoDF.isVisible())
        {
            appendTextElement(aDoc,lElem, "screenregnodf", iLScreenRegNoDF.getText());
        }

        {
            // size
            Element lElemSize = aDoc.createElement("size");
            appendTextElement(aDoc,lElemSize, "vsize", iLVSize.getText());
            appendTextElement(aDoc,lElemSize, "hsize", iLHSize.getText());
            lElem.appendChild(lElemSize);

            // mediaboxsize
            if (iLMediaBoxH.isVisible())
            {
                Element lElemMediaBoxSize = aDoc.createElement("mediaboxsize");
                appendTextElement(aDoc,lElemMediaBoxSize, "h", iLMediaBoxH.getText());
                appendTextElement(aDoc,lElemMediaBoxSize, "w", iLMediaBoxW.getText());
                lElem.appendChild(lElemMediaBoxSize);
            }
            // resolution
            if (iLVRes.isVisible())
            {
                Element lElemMediaBoxSize = aDoc.createElement("resolution");
                appendTextElement(aDoc,lElemMediaBoxSize, "v", iLVRes.getText());
                appendTextElement(aDoc,lElemMediaBoxSize, "h", iLHRes.getText());
                lElem.appendChild(lElemMediaBoxSize);
            }
            // margins
            if (iLTopMargin.isVisible())
            {
                Element lElemMediaBoxSize = aDoc.createElement("margins");
                appendTextElement(aDoc,lElemMediaBoxSize, "tmargin", iLTopMargin.getText());
                appendTextElement(aDoc,lElemMediaBoxSize, "bmargin", iLBottomMargin.getText());
                appendTextElement(aDoc,lElemMediaBoxSize, "lmargin", iLLeftMargin.getText());
                appendTextElement(aDoc,lElemMediaBoxSize, "rmargin", iLRightMargin.getText());
                lElem.appendChild(lElemMediaBoxSize);
            }
            // shrink
            if (iLVShrink.isVisible())
            {
                Element lElemMediaBoxSize = aDoc.createElement("shrink");
                appendTextElement(aDoc,lElemMediaBoxSize, "v", iLVShrink.getText());
                appendTextElement(aDoc,lElemMediaBoxSize, "h", iLHShrink.getText());
                lElem.appendChild(lElemMediaBoxSize);
            }
            // scale
            if (iLVScale.isVisible())
            {
                Element lElemMediaBoxSize = aDoc.createElement("scale");
                appendTextElement(aDoc,lElemMediaBoxSize, "v", iLVScale.getText());
                appendTextElement(aDoc,lElemMediaBoxSize, "h", iLHScale.getText());
                lElem.appendChild(lElemMediaBoxSize);
            }
            // digitalfilminfo
            if (iLScreenReg.isVisible())
            {
                Element lElemMediaBoxSize = aDoc.createElement("digfilminfo");
                appendTextElement(aDoc, lElemMediaBoxSize, "colcorcurve", iLColCorCurve.getText());
                appendTextElement(aDoc, lElemMediaBoxSize, "screenreg", iLScreenReg.getText());

                try
                {
                    // The orientation icon is drawn into an SVG document with Batik and written as
                    // a file in the user's home directory. Only the canonical path of that file
                    // goes into the XML; any failure is printed and the element is skipped.
                    Icon transformationIcon = iLTransformation.getIcon();
                    if (transformationIcon instanceof ImageIcon)
                    {
                        Image im = ((ImageIcon) transformationIcon).getImage();
                        if (im != null)
                        {
                            // Get a DOMImplementation.
                            DOMImplementation domImpl =
                                    GenericDOMImplementation.getDOMImplementation();

                            // Create an instance of org.w3c.dom.Document.
                            Document document = domImpl.createDocument(null,"svg",null);

                            // Create an instance of the SVG Generator.
                            SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
                            // The SVG canvas matches the icon's pixel size, so the drawn image
                            // fills it exactly.
                            svgGenerator.setSVGCanvasSize(
                                    new Dimension(transformationIcon.getIconWidth(),transformationIcon.getIconHeight()));
                            // Draw the onscreen image on svgGenerator
                            svgGenerator.drawImage(im, null, null);

                            File f = null;
                            String lFileName = "";
                            try
                            {
                                String lDir = System.getProperty("user.home");
                                // The name depends on the icon, so each orientation gets its own
                                // file, for example "temp_fileinfo_film_neg_90.svg"; an unknown
                                // icon gives "temp_fileinfo_transformation.svg".
                                lFileName = "temp_fileinfo_" + getTransformationIconName(transformationIcon) + ".svg";

                                f = new File(lDir,lFileName);
                                // The file is marked to be deleted when the JVM exits, so the
                                // written path is valid only for the life of this process.
                                f.deleteOnExit();
                                FileOutputStream fos = new FileOutputStream(f);
                                Writer osw = new OutputStreamWriter(fos, "UTF-8");
                                // The second argument false asks Batik to write styling as
                                // attributes rather than CSS.
                                svgGenerator.stream(osw, false);
                                osw.close();
                            }
                            catch (Throwable e)
                            {
                                e.printStackTrace();
                                f = null;
                            }
                            if (f != null)
                            {
                                // transformation filename
                                appendTextElement(aDoc,lElemMediaBoxSize,"transformation",f.getCanonicalPath());
                            }
                        }
                    }
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }

                {
                    // separation
                    Element lElemSep = aDoc.createElement("separation");

                    {
                        StringBuffer lBuf = new StringBuffer(20);
                        lBuf.append("rgb(").
                                append((int) (255F * iR[0])).append(",").
                                append((int) (255F * iG[0])).append(",").
                                append((int) (255F * iB[0])).append(")");
                        appendTextElement(aDoc,lElemSep,"rgb", lBuf.toString());
                    }

                    appendTextElement(aDoc,lElemSep,"name", iLSeparations[0].getText());
                    lElemMediaBoxSize.appendChild(lElemSep);
                }
                lElem.appendChild(lElemMediaBoxSize);
            }
        }

        // The description text is written last and may be empty.
        appendTextElement(aDoc,lElem, "docinfo", iLDocInfo.getText());

        return lElem;
    }

    /**
     * Creates a child element holding one text node. aDoc must be the document that owns aParent.
     */
    private void appendTextElement(Document aDoc,
                                   Element aParent, String aElemName, String aText)
    {
        Element lElem = aDoc.createElement(aElemName);
        lElem.appendChild(aDoc.createTextNode(aText));
        aParent.appendChild(lElem);
    }


    /**
     * Fills the labels from the info Hashtable and returns whether any artwork property was found.
     * Missing numbers use -1, which the number labels show as empty text. The final visibility
     * branch depends on the film and image checks.
     */
    private boolean Fill()
    {
        boolean lHaveInfo = false;

        Hashtable lInfo = (Hashtable)iData.getInfo();

        // The "Info" entry may be a BG_TFileInfo or a Hashtable with a numeric "Type". Type 0
        // means there is nothing to show; with no Info entry, filling continues.
        Object lInfoObj = lInfo.get("Info");
        // files of type 0 have no artwork info
        boolean lSkip = false;
        if (lInfoObj instanceof BG_TFileInfo)
        {
            BG_TFileInfo lFileInfo = (BG_TFileInfo)lInfoObj;
            if (lFileInfo.GetType() == 0)
            {
                lSkip = true;
            }
        }
        else if (lInfoObj instanceof Hashtable)
        {
            Hashtable lHashInfo = (Hashtable)lInfoObj;
            if (((Number)lHashInfo.get("Type")).byteValue() == 0)
            {
                lSkip = true;
            }
        }

        // Returning here leaves every label exactly as the previous fill left it.
        if (lSkip)
            return false;

        // trapped
        if (lInfo.containsKey("IsTrapped") && (lInfo.get("IsTrapped") instanceof Boolean))
        {
            boolean lBool = ((Boolean)lInfo.get("IsTrapped")).booleanValue();
            iLTrapped.setText(lBool ? Loc.translate("fi.lab.yes") : Loc.translate("fi.lab.no"));
        }
        else
        {
            iLTrapped.setText(Loc.translate("fi.unknown"));
        }

        // true shows "reset" and false shows "continuous"; anything else stays unknown.
        // GetDigitalFilmInfo writes a yes/no form of the same key to another label.
        String lScreenFreq = Loc.translate("fi.unknown");
        if (lInfo.containsKey("ScreenReg"))
        {
            Object lObj = lInfo.get("ScreenReg");
            if (lObj instanceof Boolean)
            {
                boolean lReg = ((Boolean)lObj).booleanValue();
                if (lReg)
                {
                    lScreenFreq = Loc.translate("fi.lab.reset");
                }
                else
                {
                    lScreenFreq = Loc.translate("fi.lab.continuous");
                }
            }
        }
        iLScreenRegNoDF.setText(lScreenFreq);
        // readerspread
        Boolean lBool = null;
        if (iData instanceof FI_TData)
        {
            FI_TData lData = (FI_TData)iData;
            lBool = lData.readersSpread();
        }
        if (lBool != null)
        {
            lHaveInfo = true;
            iLReaderspread.setText(Loc.translate(lBool.booleanValue() ? "fi.lab.yes" : "fi.lab.no"));
            iLReaderspread.setVisible(true);
            ilreaderspread.setVisible(true);
        }
        else
        {
            iLReaderspread.setVisible(false);
            ilreaderspread.setVisible(false);
        }

        // colorprofile
        String lCProf = "-";
        if (lInfo.get("ColorSpace") instanceof Hashtable)
        {
            Hashtable lColorSpace = (Hashtable)lInfo.get("ColorSpace");
            String lLoc = (String)(lColorSpace.get("Location"));
            if (lLoc != null && !lLoc.equalsIgnoreCase("Untagged"))
            {
                String lCProfDescr = (String)(lColorSpace.get("Description"));
                if (lCProfDescr != null && lCProfDescr.length() > 0)
                {
                    lCProf = lCProfDescr;
                }
                else
                {
                    lCProfDescr = (String)(lColorSpace.get("Name"));
                    if (lCProfDescr != null && lCProfDescr.length() > 0)
                    {
                        lCProf = lCProfDescr;
                    }
                }
            }
            lHaveInfo = true;
        }
        iLColorProfile.setText(lCProf);

        // Document.Description comes first and the top-level Annotation string is the fallback,
        // also when a Document table has no Description. A null result clears the text area.
        String lDocInfo = null;
        if (lInfo.containsKey("Document") && (lInfo.get("Document") instanceof Hashtable))
        {
            Hashtable lDocInfoH = (Hashtable)lInfo.get("Document");
            if (lDocInfoH.containsKey("Description"))
            {
                lDocInfo = (String)(lDocInfoH.get("Description"));
            }
            lHaveInfo = true;
        }
        if ((lDocInfo == null) &&
                lInfo.containsKey("Annotation") && (lInfo.get("Annotation") instanceof String))
        {
            lDocInfo = (String)(lInfo.get("Annotation"));
            lHaveInfo = true;
        }
        iLDocInfo.setText(lDocInfo);

        // default if no info
        double lVSize = getDouble(lInfo, "VSize", -1);
        if (lVSize != -1)
        {
            lHaveInfo = true;
        }

        iLVSize.setValue(lVSize);

        double lHSize = getDouble(lInfo, "HSize", -1);
        if (lHSize != -1)
        {
            lHaveInfo = true;
        }
        iLHSize.setValue(lHSize);

        // A numeric "DFVersion" alone marks the file as digital film and selects the first
        // visibility branch.
        boolean lIsDigitalFilm = false;
        if (lInfo.containsKey("DFVersion") && lInfo.get("DFVersion") instanceof Number)
        {
            lIsDigitalFilm = true;
        }

        // Counts below 1 give an empty label through the max with 0. Exactly 1 uses the singular
        // key and larger counts the plural, both with the number as argument.
        int lNrOfPages = 0;
        {
            Object lNrPages = lInfo.get("NrPages");
            if (lNrPages instanceof Number)
            {
                lHaveInfo = true;
                lNrOfPages = Math.max(((Number)lNrPages).intValue(),lNrOfPages);
            }
        }
        if (lNrOfPages == 0)
        {
            iLNrOfPages.setText("");
        }
        else
            if (lNrOfPages == 1)
            {
                iLNrOfPages.setText(Loc.translate("fi.lab.nrofpage", String.valueOf(lNrOfPages)));
            }
            else
            {
                iLNrOfPages.setText(Loc.translate("fi.lab.nrofpages", String.valueOf(lNrOfPages)));
            }

        // VScale and HScale go to the shrink labels here; for films GetDigitalFilmInfo then
        // overwrites them with VDist and HDist.
        double lVShrink = getDouble(lInfo, "VScale", -1);
        if (lVShrink != -1)
        {
            lHaveInfo = true;
        }
        iLVShrink.setValue(lVShrink);

        double lHShrink = getDouble(lInfo, "HScale", -1);
        if (lHShrink != -1)
        {
            lHaveInfo = true;
        }
        iLHShrink.setValue(lHShrink);

        // Digital film hides the document block, media box and margins, and shows resolution,
        // shrink and the film rows, then loads the film details.
        if (lIsDigitalFilm)
        {
            lHaveInfo = true;
            //df, so no tab 1
            ShowPart1_NoDF(false);
            ShowPart3_NoDF_NoIT(false);
            ShowSeparator_NoDF_NoIT(false);

            //tab2 yes; tab4 yes
            ShowPart3_DF(true);
            ShowPart2_DFAndIT(true);
            ShowPart3_NoIT(true);

            ShowSeparator_Part3(true);

            GetDigitalFilmInfo((BG_TURL)lInfo.get("URL"));
        }
        else
            if (((FI_TData)iData).IsImageType())
            {
                // tab 1,2 yes , so 3 and 4 no
                lHaveInfo = true;

                ShowPart1_NoDF(true);
                ShowPart3_NoDF_NoIT(false);
                ShowSeparator_NoDF_NoIT(false);
                ShowPart3_DF(false);
                ShowPart2_DFAndIT(true);
                ShowPart3_NoIT(false);

                ShowSeparator_Part3(false);
            }
            else
            {
                // Margins are read only in this branch; each found value marks information as
                // present.
                double lLeftMargin = getDouble(lInfo, "LeftMargin", -1);
                if (lLeftMargin != -1)
                {
                    lHaveInfo = true;
                }
                iLLeftMargin.setValue(lLeftMargin);

                double lRightMargin = getDouble(lInfo, "RightMargin", -1);
                if (lRightMargin != -1)
                {
                    lHaveInfo = true;
                }
                iLRightMargin.setValue(lRightMargin);

                double lTopMargin = getDouble(lInfo, "TopMargin", -1);
                if (lTopMargin != -1)
                {
                    lHaveInfo = true;
                }
                iLTopMargin.setValue(lTopMargin);

                double lBottomMargin = getDouble(lInfo, "BottomMargin", -1);
                if (lBottomMargin != -1)
                {
                    lHaveInfo = true;
                }
                iLBottomMargin.setValue(lBottomMargin);

                // The media box width is the size plus whichever margins are known. For example,
                // HSize 210 with left 5 and right missing gives 215.
                if (lHSize != -1)
                {
                    double lMediaBoxW = lHSize;
                    if (lLeftMargin != -1)
                        lMediaBoxW += lLeftMargin;
                    if (lRightMargin != -1)
                        lMediaBoxW += lRightMargin;
                    iLMediaBoxW.setValue(lMediaBoxW);
                }
                // Same rule vertically: VSize plus known top and bottom margins.
                if (lVSize != -1)
                {
                    double lMediaBoxH = lVSize;
                    if (lTopMargin != -1)
                        lMediaBoxH += lTopMargin;
                    if (lBottomMargin != -1)
                        lMediaBoxH += lBottomMargin;
                    iLMediaBoxH.setValue(lMediaBoxH);
                }

                ShowPart1_NoDF(true);
                ShowPart3_NoDF_NoIT(true);
                ShowSeparator_NoDF_NoIT(true);
                ShowPart3_DF(false);
                ShowPart2_DFAndIT(false);
                ShowPart3_NoIT(true);

                ShowSeparator_Part3(true);
            }

        // Resolution is read only when its rows were just made visible. The values are converted
        // from the unit named in "IOB.$MeasurementUnits" to IOB_cMM, the unit ResolutionLabel
        // expects.
        if (iLVRes.isVisible())
        {
            double lVRes = getDouble(lInfo, "IOB.VResolution", -1);
            double lHRes = getDouble(lInfo, "IOB.HResolution", -1);
            String lMU = (String)lInfo.get("IOB.$MeasurementUnits");
            // No conversion is needed when the stored unit is already IOB_cMM; a unit name that is
            // not in IOB_TMUnits also leaves the values unconverted.
            if (!lMU.equals(FI_IData.IOB_TMUnits[FI_IData.IOB_cMM]))
            {
                int lFrom = -1;
                for (int i = 0; i < FI_IData.NrOfUnits; i++)
                {
                    if (lMU.equals(FI_IData.IOB_TMUnits[i]))
                    {
                        lFrom = i;
                        break;
                    }
                }
                if (lFrom != -1)
                {
                    if (lVRes != -1)
                    {
                        lHaveInfo = true;
                        lVRes = FI_IData.IOB_Res2Res(lVRes, lFrom, FI_IData.IOB_cMM);
                    }
                    if (lHRes != -1)
                    {
                        lHaveInfo = true;
                        lHRes = FI_IData.IOB_Res2Res(lHRes, lFrom, FI_IData.IOB_cMM);
                    }
                }
            }
            iLHRes.setValue(lHRes);
            iLVRes.setValue(lVRes);
        }

        return lHaveInfo;
    }

    /**
     * Only a Double is accepted. A Float, an Integer, null or a missing key all return aDefault.
     */
    private static double getDouble(Hashtable aInfo, String aKey, double aDefault)
    {
        Object lObj = aInfo.get(aKey);
        if (!(lObj instanceof Double))
        {
            return aDefault;
        }
        else
        {
            return ((Double)lObj).doubleValue();
        }
    }

    /**
     * Reads the film-specific DFDimension table, the ink list and screen registration into the
     * film rows, and sets iLSeparations and the colour arrays that getInfoAsElement uses.
     */
    private void GetDigitalFilmInfo(BG_TURL aURL)
    {
        Hashtable lInfo = (Hashtable)iData.getInfo();
        if (lInfo.get("DFDimension") instanceof Hashtable)
        {
            Hashtable lDfDim = (Hashtable)lInfo.get("DFDimension");
            // The scan-line direction must be a Short, and a Boolean "Reverse" entry is then
            // needed too. Values outside 0 to 7 leave the icon unchanged.
            if (lDfDim.containsKey("ScanlineDir") && lDfDim.get("ScanlineDir") instanceof Short)
            {
                int lScanLineDir = ((Short)lDfDim.get("ScanlineDir")).intValue();
                boolean lReverse = ((Boolean)lDfDim.get("Reverse")).booleanValue();
                switch (lScanLineDir)
                {
                    case 0:
                        iLTransformation.setIcon(lReverse ? sITransform_neg_0 : sITransform_pos_0);
                        break;
                    case 1:
                        iLTransformation.setIcon(lReverse ? sITransform_neg_1 : sITransform_pos_1);
                        break;
                    case 2:
                        iLTransformation.setIcon(lReverse ? sITransform_neg_2 : sITransform_pos_2);
                        break;
                    case 3:
                        iLTransformation.setIcon(lReverse ? sITransform_neg_3 : sITransform_pos_3);
                        break;
                    case 4:
                        iLTransformation.setIcon(lReverse ? sITransform_neg_4 : sITransform_pos_4);
                        break;
                    case 5:
                        iLTransformation.setIcon(lReverse ? sITransform_neg_5 : sITransform_pos_5);
                        break;
                    case 6:
                        iLTransformation.setIcon(lReverse ? sITransform_neg_6 : sITransform_pos_6);
                        break;
                    case 7:
                        iLTransformation.setIcon(lReverse ? sITransform_neg_7 : sITransform_pos_7);
                        break;
                }
            }
            // Scale and shrink come from DFDimension here, replacing the top-level values Fill
            // wrote to the shrink labels.
            double lVscale = getDouble(lDfDim, "VScale", -1);
            iLVScale.setValue(lVscale);

            double lHscale = getDouble(lDfDim, "HScale", -1);
            iLHScale.setValue(lHscale);

            double lVshrink = getDouble(lDfDim, "VDist", -1);
            iLVShrink.setValue(lVshrink);

            double lHshrink = getDouble(lDfDim, "HDist", -1);
            iLHShrink.setValue(lHshrink);


            // The translated "unknown" text is shown unless ColCorrCurves holds a String.
            String lCC = Loc.translate("fi.lab.colorcorrectionunknown");
            if (lDfDim.containsKey("ColCorrCurves") && lDfDim.get("ColCorrCurves") instanceof String)
            {
                lCC = (String)lDfDim.get("ColCorrCurves");
            }
            iLColCorCurve.setText(lCC);
        }
        // The panel is emptied and the caption reset to singular before rebuilding; more than one
        // ink switches it to plural.
        iSeparationsPanel.removeAll();

        iLSeparations = null;
        ilseparation.setText(Loc.translate("fi.lab.separation"));
        if (lInfo.get("Inks") instanceof Vector)
        {
            Vector lInks = (Vector)lInfo.get("Inks");
            if (lInks.size() > 1)
            {
                ilseparation.setText(Loc.translate("fi.lab.separations"));
            }
            iLSeparations = new JLabel[lInks.size()];
            iR = new float[lInks.size()];
            iG = new float[lInks.size()];
            iB = new float[lInks.size()];


            for (int i = 0; i < lInks.size(); i++)
            {
                // Each ink is a Hashtable whose Type and Color strings give a translated name
                // through iData. R, G and B read as -1 when absent.
                Hashtable lInk = (Hashtable)lInks.elementAt(i);
                Icon lIcon = null;
                String lInkTypeUntrans = (String)lInk.get("Type");
                String lInkColor = (String)lInk.get("Color");
                String lInkType = iData.translateInkName(lInkTypeUntrans, lInkColor);

                iR[i] = (float)FI_IData.getDouble(lInk, "R", -1);
                iG[i] = (float)FI_IData.getDouble(lInk, "G", -1);
                iB[i] = (float)FI_IData.getDouble(lInk, "B", -1);

                // A colour swatch is used only when all three components exist; otherwise a 20 by
                // 20 empty icon keeps the names aligned.
                if ((iR[i] != -1 && iG[i] != -1 && iB[i] != -1))
                {
                    lIcon = new RGBIcon(iR[i], iG[i], iB[i]);
                }
                else
                {
                    lIcon = new BG_TImageIcon.EmptyIcon(20, 20);
                }

                iLSeparations[i] = new JLabel();
                iLSeparations[i].setIcon(lIcon);
                iLSeparations[i].setText(lInkType);

                iSeparationsPanel.add(iLSeparations[i]);
                // A 1 by 1 rigid area adds a pixel of spacing after each ink row.
                iSeparationsPanel.add(Box.createRigidArea(new Dimension(1,1)));
            }
        }
        // With no inks, a single blank label and -1 colours keep index 0 valid for
        // getInfoAsElement.
        if ((iLSeparations == null) || (iLSeparations.length == 0))
        {
            iR = new float[1];
            iG = new float[1];
            iB = new float[1];

            iR[0] = iG[0] = iB[0] = -1;

            iLSeparations = new JLabel[1];
            iLSeparations[0] = new JLabel(" ");
        }
        // Film screen registration shows yes or no, and no when the key is missing or not a
        // Boolean.
        boolean lScreenReg = false;
        if (lInfo.containsKey("ScreenReg") && (lInfo.get("ScreenReg") instanceof Boolean))
        {
            lScreenReg = ((Boolean)lInfo.get("ScreenReg")).booleanValue();
        }
        iLScreenReg.setText(Loc.translate(lScreenReg ? "fi.lab.yes" : "fi.lab.no"));
    }


    /**
     * Holds a resolution in the IOB_cMM unit and displays it converted to the unit chosen by
     * SetResolution. A negative value, such as the -1 for missing data, shows empty text.
     */
    class ResolutionLabel extends JLabel implements UnitListener
    {
        double iValue;
        int iUnit = FI_IData.IOB_cMM;
        /**
         * -1 means no limit on fraction digits, so the locale's default number format applies.
         */
        int iFractionDigits = -1;

        ResolutionLabel()
        {
            FI_TArtwork.this.addUnitListener(this);
        }

        void setValue(double aValue)
        {
            iValue = aValue;
            updateText();
        }

        /**
         * Distance unit changes do not affect resolutions.
         */
        public void UnitChanged(int aUnit)
        {
        }

        public void ResolutionChanged(int aResolution)
        {
            iUnit = aResolution;
            updateText();
        }

        public void distanceFractionDigitsChanged(int aFractionDigits)
        {
            iFractionDigits = aFractionDigits;
            updateText();
        }

        private void updateText()
        {
            if (iValue >= 0)
            {
                // A new format is created on every update, so the digit limit is applied fresh
                // from the current field.
                NumberFormat lFmt = DecimalFormat.getInstance();
                if (iFractionDigits >= 0)
                {
                    lFmt.setMaximumFractionDigits(iFractionDigits);
                }
                // The converted value is followed by a space and the per-pixel unit name at the
                // same index.
                setText(lFmt.format(FI_TData.IOB_Res2Res(iValue,FI_IData.IOB_cMM, iUnit)) + " " +
                        FI_TData.IOB_TLocMUnitsPerPix[iUnit]);
            }
            else
            {
                setText("");
            }
        }
    }

    /**
     * Holds a distance in the IOB_cMM unit and shows it converted with IOB_Size2Size to the unit
     * chosen by SetUnit. Its text can be selected for copying.
     */
    class UnitLabel extends BG_TLabel
            implements FI_TArtwork.UnitListener
    {
        double iValue;
        int iUnit = FI_IData.IOB_cMM;
        int iFractionDigits = -1;

        UnitLabel()
        {
            FI_TArtwork.this.addUnitListener(this);
            setTextSelectable(true);
        }

        void setValue(double aValue)
        {
            iValue = aValue;
            updateText();
        }

        public void ResolutionChanged(int aResolution)
        {
        }

        public void UnitChanged(int aUnit)
        {
            iUnit = aUnit;
            updateText();
        }

        public void distanceFractionDigitsChanged(int aFractionDigits)
        {
            iFractionDigits = aFractionDigits;
            updateText();
        }

        private void updateText()
        {
            if (iValue >= 0)
            {
                NumberFormat lFmt = DecimalFormat.getInstance();
                if (iFractionDigits >= 0)
                {
                    lFmt.setMaximumFractionDigits(iFractionDigits);
                }
                setText(lFmt.format(FI_TData.
                        IOB_Size2Size(iValue,
                        FI_TData.IOB_cMM, iUnit)) +
                        " " + FI_TData.IOB_TLocMUnits[iUnit]);
            }
            else
            {
                // Missing values (-1) show nothing rather than a negative length.
                setText("");
            }
        }
    }

    /**
     * Shows a distortion factor: exactly 1 as "no distortion", 0 as not available, any other
     * non-negative value as a percentage. For example, 0.985 is formatted as "98.50" before
     * translation.
     */
    private class ShrinkLabel extends BG_TLabel implements UnitListener
    {

        private double iVal;
        /**
         * The pattern fixes two fraction digits. A smaller maximum set later also lowers the
         * minimum, so a limit of 1 turns 98.50 into 98.5.
         */
        private DecimalFormat iFmt = new DecimalFormat("###,###,###,##0.00");

        ShrinkLabel()
        {
            FI_TArtwork.this.addUnitListener(this);
            setTextSelectable(true);
        }

        void setValue(double aVal)
        {
            iVal = aVal;
            if (iVal >= 0)
            {
                if (iVal == 1)
                {
                    setText(Loc.translate("fi.dim.nodistortion"));
                }
                else
                    if (iVal == 0)
                    {
                        setText(Loc.translate("fi.dim.notavailable"));
                    }
                    else
                    {
                        setText(Loc.translate("fi.dim.procent", iFmt.format(iVal * 100)));
                    }
            }
            else
            {
                setText(""); // no distortion info
            }
        }

        public void UnitChanged(int aUnit)
        {
        }

        public void ResolutionChanged(int aUnit)
        {
        }

        /**
         * The stored value is redrawn with the new limit; unit and resolution changes do not apply
         * to a ratio.
         */
        public void distanceFractionDigitsChanged(int aFractionDigits)
        {
            iFmt.setMaximumFractionDigits(aFractionDigits);
            setValue(iVal);
        }
    }

    /**
     * Same rules as ShrinkLabel for a scale factor, except that exactly 1 shows the "no scale"
     * text and the text cannot be selected.
     */
    private class ScaleLabel extends JLabel implements UnitListener
    {

        private double iVal;
        private DecimalFormat iFmt = new DecimalFormat("###,###,###,##0.00");

        ScaleLabel()
        {
            FI_TArtwork.this.addUnitListener(this);
        }

        void setValue(double aVal)
        {
            iVal = aVal;
            if (iVal >= 0)
            {
                if (iVal == 1)
                {
                    setText(Loc.translate("fi.dim.noscale"));
                }
                else
                    if (iVal == 0)
                    {
                        setText(Loc.translate("fi.dim.notavailable"));
                    }
                    else
                    {
                        setText(Loc.translate("fi.dim.procent", iFmt.format(iVal * 100)));
                    }
            }
            else
            {
                setText(""); // no scale info
            }
        }

        public void UnitChanged(int aUnit)
        {
        }

        public void ResolutionChanged(int aUnit)
        {
        }

        public void distanceFractionDigitsChanged(int aFractionDigits)
        {
            iFmt.setMaximumFractionDigits(aFractionDigits);
            setValue(iVal);
        }
    }


    /**
     * Every number label receives all three notifications and ignores those that do not apply to
     * its kind of value.
     */
    interface UnitListener
    {
        void UnitChanged(int aUnit);

        void ResolutionChanged(int aUnit);

        void distanceFractionDigitsChanged(int aFractionDigits);
    }

    /**
     * Maps one of the shared orientation icons back to its resource name by identity, for use in
     * the SVG file name. Any other icon yields "transformation".
     */
    private String getTransformationIconName(Icon aIcon)
    {
        String lRes = null;

        if (aIcon == sITransform_pos_0)
        {
            lRes = "film_pos_0";
        }
        else if (aIcon == sITransform_neg_0)
        {
            lRes = "film_neg_0";
        }
        else if (aIcon == sITransform_pos_1)
        {
            lRes = "film_pos_90";
        }
        else if (aIcon == sITransform_neg_1)
        {
            lRes = "film_neg_90";
        }
        else if (aIcon == sITransform_pos_2)
        {
            lRes = "film_pos_180";
        }
        else if (aIcon == sITransform_neg_2)
        {
            lRes = "film_neg_180";
        }
        else if (aIcon == sITransform_pos_3)
        {
            lRes = "film_pos_270";
        }
        else if (aIcon == sITransform_neg_3)
        {
            lRes = "film_neg_270";
        }
        else if (aIcon == sITransform_pos_4)
        {
            lRes = "film_pos_0_mirror";
        }
        else if (aIcon == sITransform_neg_4)
        {
            lRes = "film_neg_0_mirror";
        }
        else if (aIcon == sITransform_pos_5)
        {
            lRes = "film_pos_90_mirror";
        }
        else if (aIcon == sITransform_neg_5)
        {
            lRes = "film_neg_90_mirror";
        }
        else if (aIcon == sITransform_pos_6)
        {
            lRes = "film_pos_180_mirror";
        }
        else if (aIcon == sITransform_neg_6)
        {
            lRes = "film_neg_180_mirror";
        }
        else if (aIcon == sITransform_pos_7)
        {
            lRes = "film_pos_270_mirror";
        }
        else if (aIcon == sITransform_neg_7)
        {
            lRes = "film_neg_270_mirror";
        }
        else
        {
            lRes = "transformation";
        }

        return lRes;
    }

    /**
     * A 13 by 13 square in the given colour, with components expected in 0 to 1.
     */
    public static class RGBIcon implements Icon
    {
        int iHeight = 13;
        int iWidth = 13;
        float iR, iB, iG;

        /**
         * The fields are declared in R, B, G order but are assigned by name, so the colour
         * channels are not swapped.
         */
        public RGBIcon(float aR, float aG, float aB)
        {
            iR = aR;
            iB = aB;
            iG = aG;
        }

        public int getIconHeight()
        {
            return iHeight;
        }

        public int getIconWidth()
        {
            return iWidth;
        }

        public void paintIcon(Component aC, Graphics aGr, int aX, int aY)
        {
            try
            {
                // The float Color constructor throws IllegalArgumentException for a component
                // outside 0 to 1. It is caught and printed, so such an ink paints nothing.
                aGr.setColor(new Color(iR, iG, iB));
                aGr.fillRect(aX, aY, iWidth, iHeight);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
    }
}
