package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

/**
 * Panel for the CIP3 plate, press and paper sizes and offsets. It combines the use-from-file
 * checkbox, the editing control and a visualizer. Control focus events highlight the matching box
 * parameter.
 */
public class CIP3_SizesAndOffsetsPanel extends JPanel implements CIP3_SizesAndOffsetsControl.FocusListenerInterface
{
    private static final long serialVersionUID = 1L;

    private CIP3_OptionsModel iModel;
    private SN_TModel iSNModel;
    private CIP3_SizesAndOffsetsControl iSizesAndOffsetsControl;
    private CIP3_SizesAndOffsetsVisualizer iSizesAndOffsetsVisualizer;

    TGC_TTemplateCheckBox  iUseFromFile;

    protected TGC_TParameterContainer  iUseFromFileContainer;
    private boolean iInitialized = false;
    /**
     * Prefix for this panel's localization keys.
     */
    private static String sLocBase = "ie.sizesAndOffsets.label.";
    
    /**
     * Listens to every model option change and dispatches on its name. The use-from-file state is
     * read before dispatch because the custom-flag handlers need it.
     */
    private class UseFromFileListener implements TGF_IOptionChangeListener
    {
        @Override
        public void optionChange(TGF_TOptionChangeEvent aEvent)
        {
            boolean lIsUseFromFileOn = false;

            Object lUseFromfileValueObj = iModel.getOption("UseSizesAndOffsetsFromFile");

            if(lUseFromfileValueObj != null)
            {
                String lUseFromFileValueStr = (String) lUseFromfileValueObj;
                lIsUseFromFileOn = lUseFromFileValueStr != null && lUseFromFileValueStr.equalsIgnoreCase("true");
            }

            String optionName = aEvent.getOptionName();

            if(optionName.equals("UseSizesAndOffsetsFromFile"))
            {
                updateSizeAndOffsetsValues();
            }
            else if(optionName.equals("PageBox") || optionName.equals("VDistortion") || optionName.equals("HDistortion") || optionName.equals("Rotate"))
            {
                updateFileSizes();
            }
            else if(optionName.equals("UseCustomCIP3PlateSizesAndOffsets"))
            {
                processUseCustomFieldChangeEvent(lIsUseFromFileOn,"UseCustomCIP3PlateSizesAndOffsets", "CIP3PlateWidth", "CIP3PlateHeight", "CIP3PlateVOffset", "CIP3PlateHOffset");
                // The visualizer box follows the custom flag. This cast assumes the flag is stored
                // as a Boolean, unlike the string-valued use-from-file option.
                Boolean lIsEnable = (Boolean) iModel.getOption(optionName);
                iSizesAndOffsetsVisualizer.setBoxEnabled(CIP3_SizesAndOffsetsVisualizer.Box.kPlate, lIsEnable);
            }
            else if(optionName.equals("UseCustomCIP3PaperSizesAndOffsets"))
            {
                processUseCustomFieldChangeEvent(lIsUseFromFileOn, "UseCustomCIP3PaperSizesAndOffsets", "CIP3PaperWidth", "CIP3PaperHeight", "CIP3PaperVOffset", "CIP3PaperHOffset");
                Boolean lIsEnable = (Boolean) iModel.getOption(optionName);
                iSizesAndOffsetsVisualizer.setBoxEnabled(CIP3_SizesAndOffsetsVisualizer.Box.kPaper, lIsEnable);
            }
            else if(optionName.equals("UseCustomCIP3PressSizesAndOffsets"))
            {
                processUseCustomFieldChangeEvent(lIsUseFromFileOn, "UseCustomCIP3PressSizesAndOffsets", "CIP3PressWidth", "CIP3PressHeight", "CIP3PressVOffset", "CIP3PressHOffset");
                Boolean lIsEnable = (Boolean) iModel.getOption(optionName);
                iSizesAndOffsetsVisualizer.setBoxEnabled(CIP3_SizesAndOffsetsVisualizer.Box.kPress, lIsEnable);
            }
        }

    }

    /**
    * @param   aCurrentOption
    * @return  Returns a tuple of string in a form of String Array, indicating the first upper emabled "use-values" ancenstor's field 
    *          option String Tag, or null if there is none
    */
    private String[] ihheritDefaultValuesFromFields(String aCurrentOption)
    {
        // The order matters. An option inherits only from the entries before it, so paper looks at
        // press and then plate, press looks at plate, and plate has no ancestor.
        String[] hierarchy = {"UseCustomCIP3PlateSizesAndOffsets", "UseCustomCIP3PressSizesAndOffsets", "UseCustomCIP3PaperSizesAndOffsets"};

        List<String> hierarchyList = Arrays.asList(hierarchy);
        if (!hierarchyList.contains(aCurrentOption))
            return null;

        int index = hierarchyList.indexOf(aCurrentOption);
        String[] result = null;
        // This walks back toward the front of the hierarchy until an enabled ancestor has both
        // width and height set, or until it runs past index 0 and returns null.
        do
        {
            
            index--;
            if (index < 0)
                break;
            String currentOption = hierarchy[index];
            Boolean isEnabled = (Boolean)iModel.getOption(hierarchy[index]);
            if (isEnabled != null && isEnabled.booleanValue())
            {
                String optionlabelWVal = "";
                String optionlabelHVal = "";
                // Reference comparison works here because both sides are the same string literals
                // from this class, which Java interns.
                if (currentOption == "UseCustomCIP3PlateSizesAndOffsets") {
                    optionlabelWVal = "CIP3PlateWidth";
                    optionlabelHVal = "CIP3PlateHeight";
                } else if (currentOption == "UseCustomCIP3PressSizesAndOffsets") {
                    optionlabelWVal = "CIP3PressWidth";
                    optionlabelHVal = "CIP3PressHeight";
                } else if (currentOption == "UseCustomCIP3PaperSizesAndOffsets") {
                    optionlabelWVal = "CIP3PaperWidth";
                    optionlabelHVal = "CIP3PaperHeight";
                }
                String optionlabelWResult = "";
                String optionlabelHResult = "";
                if (!StringUtils.isEmpty((String)iModel.getOption(optionlabelWVal))) {
                    optionlabelWResult = optionlabelWVal;
                }
                if (!StringUtils.isEmpty((String)iModel.getOption(optionlabelHVal))) {
                    optionlabelHResult = optionlabelHVal;
                }
                // An ancestor is taken only if both its width and height are non-empty. Otherwise
                // the search moves further up.
                if (!StringUtils.isEmpty(optionlabelWResult) && !StringUtils.isEmpty(optionlabelHResult)) {
                    result = new String[2];
                    result[0] = optionlabelWResult;
                    result[1] = optionlabelHResult;
                }
            
            }
        } while (result == null);
        return result;
    }


    /**
     * This fills only empty width or height fields, so values the user typed are kept. Defaults
     * come from the nearest enabled ancestor, or else from the file size.
     */
    private void processUseCustomFieldChangeEvent(boolean iIsUseFromFileOn, String iUseCustomParam, String iWidthParam, String iHeightParam, String iOffsetVParam, String iOffsetHParam)
    {
        Object objValue = iModel.getOption(iUseCustomParam);
        // A missing flag counts as off, so nothing is filled and the fields are made read-only.
        Boolean lCustomField = objValue != null ? (Boolean) objValue : false;

        //Only set default values to empty fields if useFromFileCheck is off or this is a CIP3 press field
        if(lCustomField && (!iIsUseFromFileOn || iUseCustomParam.equalsIgnoreCase("UseCustomCIP3PressSizesAndOffsets")))
        {
            // These hold option names, not values. The value is read from the model only when a
            // field is actually empty.
            String lWidthOptionToValue = "CIP3FileWidth";
            String lHeightOptionToValue = "CIP3FileHeight";
            String[] inEnabledAncestors = ihheritDefaultValuesFromFields(iUseCustomParam);
            if (inEnabledAncestors != null) {
                lWidthOptionToValue = inEnabledAncestors[0];
                lHeightOptionToValue = inEnabledAncestors[1];
            }
            String lWidth = (String) iModel.getOption(iWidthParam);
            if(StringUtils.isEmpty(lWidth))
            {
                //Set default values to empty elements:
                Object lvalue = iModel.getOption(lWidthOptionToValue);
                iModel.setOption(iWidthParam, lvalue);
                //Set the default value for the vertical offset:
                iModel.setOption(iOffsetVParam, "0.0");
            }

            String lHeight = (String) iModel.getOption(iHeightParam);
            if(StringUtils.isEmpty(lHeight))
            {
                //Set default values to empty elements:
                Object lvalue = iModel.getOption(lHeightOptionToValue);
                iModel.setOption(iHeightParam, lvalue);
                iModel.setOption(iOffsetHParam, "0.0");
            }
        }
        iSizesAndOffsetsControl.update();
        iSizesAndOffsetsControl.setEditable(lCustomField, iUseCustomParam);
    }


    /**
     * CIP3_SizesAndOffsetsPanel Constructor
     *
     * @param aModel Control model
     */
    public CIP3_SizesAndOffsetsPanel(CIP3_OptionsModel aModel)
    {
        // The listener is registered before the components exist. Events are expected only after
        // construction.
        iModel = aModel;
        UseFromFileListener lUseFromFileListener = new UseFromFileListener();
        iModel.addOptionChangeListener(lUseFromFileListener);
        initializeComponents();
        buildOnPanel();
    }

    /**
     * Constructs all the components that goes on this panel
     */
    private void initializeComponents()
    {

        TGC_TParameterGroup lCategory = new TGC_TParameterGroup(true);
        iSNModel = new SN_TModel();

        // Use from file checkbox
        iUseFromFile = new TGC_TTemplateCheckBox(iModel,
                                                 "UseSizesAndOffsetsFromFile", Loc.translate(sLocBase + "useFromFile"), iSNModel);
        iUseFromFileContainer = new TGC_TParameterContainer(lCategory,iUseFromFile,"",true);

        // CIP3 Sizes & Offsets Control
        iSizesAndOffsetsControl = new CIP3_SizesAndOffsetsControl(iModel, iSNModel);

        // The focus callbacks below drive the visualizer highlights.
        iSizesAndOffsetsControl.setFocusListener(this);

        // CIP3 Sizes & Offsets Visualizer
        iSizesAndOffsetsVisualizer = new CIP3_SizesAndOffsetsVisualizer();
    }

    /**
     * put all GUI components on this panel
     */
    private void buildOnPanel()
    {
        // Build on main panel
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        // Components stack top to bottom in the order they are added.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(iUseFromFileContainer);
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(iSizesAndOffsetsControl);
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(iSizesAndOffsetsVisualizer);
    }

    /**
     * Clear the width/height/horizontal offset
     * and vertical offset values for Plate and Paper.
     */
    private void setDefaultSizeAndOffsets()
    {
        // Only plate and paper are cleared. Press values survive so that hand-entered press
        // settings remain while use-from-file is on.
        iModel.setOption("CIP3PlateWidth", null);
        iModel.setOption("CIP3PlateHeight", null);
        iModel.setOption("CIP3PlateHOffset", null);
        iModel.setOption("CIP3PlateVOffset", null);
        iModel.setOption("CIP3PaperWidth", null);
        iModel.setOption("CIP3PaperHeight", null);
        iModel.setOption("CIP3PaperHOffset", null);
        iModel.setOption("CIP3PaperVOffset", null);
    }

    /**
     * Obtains the input file size (taking in count it's transformed size)
     * and set them on the FileWidth and FileHeight for sizesAndOffsets Options.
     */
    private void updateFileSizes()
    {
        // Obtain transformed Job size (taking in count the transformation) 
        double[] lJobSizes = iModel.getTransformedJobSizes();
        // A null job size clears the file width and height, so later defaults copied from them are
        // also null.
        if(lJobSizes != null)
        {
            iModel.setOption("CIP3FileWidth", Double.toString(lJobSizes[0]));
            iModel.setOption("CIP3FileHeight", Double.toString(lJobSizes[1]));
        }
        else
        {
            iModel.setOption("CIP3FileWidth", null);
            iModel.setOption("CIP3FileHeight", null);
        }
        iSizesAndOffsetsControl.update();
    }

    /**
     * Get the Plate and Sheet values, embedded on a File Sheet Surface Info, reading the sheetInfo vector and 
     * get the first value of the hashtable.
     * If one of the values doesn't exist, return 0.0 for that value.
     * @return An array with format:
     * {Plate Width, Plate Height, Plate origin X, Plate origin Y, 
     *  Sheet Width, Sheet Height, Sheet origin X, Sheet origin Y }
     */
    private double[] getSizesAndOffsetsFromFileInfo(Vector<Hashtable> aSheetInfoVector)
    {
        double[] lRes = new double[8]; //Indexes: 0 => PlateSizeX, 1 => PlateSizeY, 2 => PlateOrgX, 3 => PlateOrgY, 4 => SheetSizeX, 5 => SheetSizeY, 6 => SheetOrgX, 7 => SheetOrgY
        Arrays.fill(lRes, 0.0); //Default initialized
        // A null or empty vector returns all zeros.
        if(aSheetInfoVector != null && aSheetInfoVector.size() > 0)
        {
            Hashtable lSheetInfo = aSheetInfoVector.get(0);
            //PlateSizeX:
            if(lSheetInfo.get("PlateSizeX") != null)
            {
                lRes[0] = (Double) lSheetInfo.get("PlateSizeX");
            }
            //PlateSizeY
            if(lSheetInfo.get("PlateSizeY") != null)
            {
                lRes[1] = (Double) lSheetInfo.get("PlateSizeY");
            }
            //PlateOriginX
            if(lSheetInfo.get("PlateOrgX") != null)
            {
                lRes[2] = (Double) lSheetInfo.get("PlateOrgX");
            }
            //PlateOriginY
            if(lSheetInfo.get("PlateOrgY") != null)
            {
                lRes[3] = (Double) lSheetInfo.get("PlateOrgY");
            }
            //SheetSizeX:
            if(lSheetInfo.get("SheetSizeX") != null)
            {
                lRes[4] = (Double) lSheetInfo.get("SheetSizeX");
            }
            //SheetSizeY
            if(lSheetInfo.get("SheetSizeY") != null)
            {
                lRes[5] = (Double) lSheetInfo.get("SheetSizeY");
            }
            //SheetOriginX
            if(lSheetInfo.get("SheetOrgX") != null)
            {
                lRes[6] = (Double) lSheetInfo.get("SheetOrgX");
            }
            //SheetOriginY
            if(lSheetInfo.get("SheetOrgY") != null)
            {
                lRes[7] = (Double) lSheetInfo.get("SheetOrgY");
            }
        }
        return lRes;
    }

    /**
     * Get the current value of the UseSizesAndOffsetsFromFile option.
     * @return true if is on or false if is off.
     */
    private boolean isUseFromFileOptionOn()
    {
        boolean lIsUseFromFileOn = false;

        Object lUseFromfileValueObj = iModel.getOption("UseSizesAndOffsetsFromFile");

        if(lUseFromfileValueObj != null)
        {
            // This option is stored as the string "true" or "false", not as a Boolean. Any value
            // other than "true" (case-insensitive) counts as off.
            String lUseFromFileValueStr = (String) lUseFromfileValueObj;
            lIsUseFromFileOn = lUseFromFileValueStr != null && lUseFromFileValueStr.equalsIgnoreCase("true");
        }

        return lIsUseFromFileOn;
    }


    /**
     * Update the Plate/press/Paper's width/height/hoffset and voffset values.
     */
    public void updateSizeAndOffsetsValues()
    {
        // get current state of UseFromFileOn checkbox
        boolean lIsUseFromFileOn = isUseFromFileOptionOn();
        // The visualizer is shown only while values are entered by hand.
        iSizesAndOffsetsVisualizer.setVisible(!lIsUseFromFileOn);

        // get SurfaceInfo stored in document
        Vector<Hashtable> sheetInfo = iModel.getSurfaceInfo(0);

        // get input size
        double[] lJobSizes = null;
        // File sizes are refreshed, and file values applied, only when there is exactly one chain
        // input. With zero or several inputs, the stored values are left as they are.
        if(iModel.getChainInputs().length == 1)
        {
            //Update FileWidth/FileHeight:
            lJobSizes = iModel.getTransformedJobSizes();
            if(lJobSizes != null)
            {
                iModel.setOption("CIP3FileWidth", Double.toString(lJobSizes[0]));
                iModel.setOption("CIP3FileHeight", Double.toString(lJobSizes[1]));
            }
            else
            {
                iModel.setOption("CIP3FileWidth", null);
                iModel.setOption("CIP3FileHeight", null);
            }


            if (lJobSizes != null && lIsUseFromFileOn)
            {
                // reset all plate and paper values
                setDefaultSizeAndOffsets();

                // if SAO exist (i.e. areSheetInfoSameSize is true) and UseFromFile option is ON:

                if(sheetInfo != null && sheetInfo.size() > 0)
                {
                    // yup, sheetInfo exist. get info
                    double[] lSizesAndOffsetValues = getSizesAndOffsetsFromFileInfo(sheetInfo);
                    Double lPlateSizeX  = lSizesAndOffsetValues[0];
                    Double lPlateSizeY  = lSizesAndOffsetValues[1];
                    Double lPlateOrgX   = lSizesAndOffsetValues[2];
                    Double lPlateOrgY   = lSizesAndOffsetValues[3];
                    Double lSheetSizeX  = lSizesAndOffsetValues[4];
                    Double lSheetSizeY  = lSizesAndOffsetValues[5];
                    Double lSheetOrgX   = lSizesAndOffsetValues[6];
                    Double lSheetOrgY   = lSizesAndOffsetValues[7];

                    // If the sheets differ by more than 1e-8 in any value, nothing is written, and
                    // plate and paper stay cleared from the reset above.
                    if(areSheetInfoSameSize(sheetInfo))
                    {
                        // yup, all sheets have the same info, so use values from first element
                        Hashtable lSheet = sheetInfo.get(0);

                        // sanity check: if either info is missing all info is invalid
                        if(lSheet.get("PlateSizeX")!=null&&lSheet.get("PlateSizeY")!=null&&lSheet.get("PlateOrgX") != null&&lSheet.get("PlateOrgY") != null &&
                           lSheet.get("SheetSizeX")!=null&&lSheet.get("SheetSizeY")!=null&&lSheet.get("SheetOrgX") != null&&lSheet.get("SheetOrgY") != null)
                        {
                            iModel.setOption("CIP3PlateWidth", Double.toString(lPlateSizeX));
                            iModel.setOption("CIP3PlateHeight", Double.toString(lPlateSizeY));

                            // plate offsets are set to zero
                            iModel.setOption("CIP3PlateHOffset", "0.0");
                            iModel.setOption("CIP3PlateVOffset", "0.0");

                            // compute Paper info
                            double lPaperHOffset = -(lSheetOrgX-lPlateOrgX);
                            // Paper offsets are relative to the plate. The vertical one is the gap
                            // between the sheet top and the plate top, negated. Example:
                            // PlateSizeY 1000, SheetSizeY 700, SheetOrgY 50, PlateOrgY 0 gives
                            // -(1000 - 750) = -250. Horizontally, SheetOrgX 10 and PlateOrgX 0
                            // give -10.
                            double lPaperVOffset = -(lPlateSizeY-(lSheetSizeY+(lSheetOrgY-lPlateOrgY)));

                            iModel.setOption("CIP3PaperWidth", Double.toString(lSheetSizeX));
                            iModel.setOption("CIP3PaperHeight", Double.toString(lSheetSizeY));
                            iModel.setOption("CIP3PaperHOffset", Double.toString(lPaperHOffset));
                            iModel.setOption("CIP3PaperVOffset", Double.toString(lPaperVOffset));
                        }
                    }

                }


            }
        }


        // Use-from-file forces plate and paper custom values on and locks all fields and
        // checkboxes. Only press is processed further so that its empty fields still get defaults.
        if (lIsUseFromFileOn)
        {
            // turn on custom Plate and Paper values:
            iModel.setOption("UseCustomCIP3PlateSizesAndOffsets", true);
            iModel.setOption("UseCustomCIP3PaperSizesAndOffsets", true);
            // disable all offsets and width/height
            iSizesAndOffsetsControl.setEditable(false);
            // make disabled-enabled checkbox disabled
            iSizesAndOffsetsControl.setCheckboxesEnabled(false);
            processUseCustomFieldChangeEvent(lIsUseFromFileOn, "UseCustomCIP3PressSizesAndOffsets", "CIP3PressWidth", "CIP3PressHeight", "CIP3PressVOffset", "CIP3PressHOffset");

            Boolean lValue = (Boolean) iModel.getOption("UseCustomCIP3PressSizesAndOffsets");
            if (lValue != null) {
                iSizesAndOffsetsVisualizer.setBoxEnabled(CIP3_SizesAndOffsetsVisualizer.Box.kPress, lValue);
            } else {
                iSizesAndOffsetsVisualizer.setBoxEnabled(CIP3_SizesAndOffsetsVisualizer.Box.kPress, false);
            }
        }
        else
        {
            // this block is executed, when UseFromFile option is OFF
            iSizesAndOffsetsControl.setCheckboxesEnabled(true);

            Object lValue = iModel.getOption("UseCustomCIP3PaperSizesAndOffsets");
            if(lValue == null)
            {
                iModel.setOption("UseCustomCIP3PaperSizesAndOffsets", false);
                iSizesAndOffsetsControl.setEditable(false, "UseCustomCIP3PaperSizesAndOffsets");
            }
            else
            {
                // With no sheet info and no stored paper values, the custom flag is turned back
                // off, so an empty paper box is never left enabled.
                if (sheetInfo == null &&
                    iModel.getOption("CIP3PaperWidth") == null &&
                    iModel.getOption("CIP3PaperHeight") == null &&
                    iModel.getOption("CIP3PaperVOffset") == null &&
                    iModel.getOption("CIP3PaperHOffset") == null)
                {
                    lValue = false;
                    iModel.setOption("UseCustomCIP3PaperSizesAndOffsets", false);
                }
                iSizesAndOffsetsControl.setEditable((boolean) lValue, "UseCustomCIP3PaperSizesAndOffsets");

            }

            lValue = iModel.getOption("UseCustomCIP3PlateSizesAndOffsets");
            if(lValue == null)
            {
                iModel.setOption("UseCustomCIP3PlateSizesAndOffsets", false);
                iSizesAndOffsetsControl.setEditable(false, "UseCustomCIP3PlateSizesAndOffsets");
            }
            else
            {
                // This applies the same reset to the plate as is done for paper above.
                if (sheetInfo == null &&
                    iModel.getOption("CIP3PlateWidth") == null &&
                    iModel.getOption("CIP3PlateHeight") == null &&
                    iModel.getOption("CIP3PlateVOffset") == null &&
                    iModel.getOption("CIP3PlateHOffset") == null)
                {
                    lValue = false;
                    iModel.setOption("UseCustomCIP3PlateSizesAndOffsets", false);
                }
                iSizesAndOffsetsControl.setEditable((boolean) lValue, "UseCustomCIP3PlateSizesAndOffsets");
            }

            // Press has no reset when empty, because it has no file-derived values to fall back
            // on.
            lValue = iModel.getOption("UseCustomCIP3PressSizesAndOffsets");
            if(lValue == null)
            {
                iModel.setOption("UseCustomCIP3PressSizesAndOffsets", false);
                iSizesAndOffsetsControl.setEditable(false, "UseCustomCIP3PressSizesAndOffsets");
            }
            else
            {
                iSizesAndOffsetsControl.setEditable((boolean) lValue, "UseCustomCIP3PressSizesAndOffsets");

            }
        }

        // update UI (show new values)
        iSizesAndOffsetsControl.update();
    }

    /**
     * Update all elements on the CIP3 (Sizes & Offsets) Panel
     */
    public void update()
    {
        // Template names are pushed into the smart-name model only on the first update.
        if(!iInitialized)
        {
            iSNModel.SetTName(iModel.getTemplateNames());
            iInitialized = true;
        }

        // The option is seeded as the string "false" so the checkbox and isUseFromFileOptionOn
        // always find a value.
        if(iModel.getOption("UseSizesAndOffsetsFromFile") == null)
        {
            iModel.setOption("UseSizesAndOffsetsFromFile", "false");
        }
        //Update the use from file checkbox.
        iUseFromFile.update();

        // Values must be settled before the visualizer reads the custom flags. The flags may have
        // been defaulted or forced during the value update.
        updateSizeAndOffsetsValues();
        UpdateSizesAndOffsetsVisualizer();
    }

    private void UpdateSizesAndOffsetsVisualizer() {
        iSizesAndOffsetsVisualizer.setBoxEnabled(CIP3_SizesAndOffsetsVisualizer.Box.kFile, true);


        Boolean lValue = (Boolean) iModel.getOption("UseCustomCIP3PaperSizesAndOffsets");
        if (lValue != null) {
            iSizesAndOffsetsVisualizer.setBoxEnabled(CIP3_SizesAndOffsetsVisualizer.Box.kPaper, lValue);
        } else {
            iSizesAndOffsetsVisualizer.setBoxEnabled(CIP3_SizesAndOffsetsVisualizer.Box.kPaper, false);
        }

        lValue = (Boolean) iModel.getOption("UseCustomCIP3PressSizesAndOffsets");
        if (lValue != null) {
            iSizesAndOffsetsVisualizer.setBoxEnabled(CIP3_SizesAndOffsetsVisualizer.Box.kPress, lValue);
        } else {
            iSizesAndOffsetsVisualizer.setBoxEnabled(CIP3_SizesAndOffsetsVisualizer.Box.kPress, false);
        }

        lValue = (Boolean) iModel.getOption("UseCustomCIP3PlateSizesAndOffsets");
        if (lValue != null) {
            iSizesAndOffsetsVisualizer.setBoxEnabled(CIP3_SizesAndOffsetsVisualizer.Box.kPlate, lValue);
        } else {
            iSizesAndOffsetsVisualizer.setBoxEnabled(CIP3_SizesAndOffsetsVisualizer.Box.kPlate, false);
        }
    }
    /**
     * Validate if all elements of the surfaceInfo vector (given on the parameter) has the
     * same size, for the PlateSizeX, PlateSizeY, PlateOrgX, PlateOrgY, SheetSizeX, SheetSizeY, SheetOrgX, SheetOrgY
     * @param aSheetInfoVector A sheetInfo Vector (from document)
     * @return return true of all the elements of the Vector has the same size or false otherwise.
     */
    private boolean areSheetInfoSameSize(Vector<Hashtable> aSheetInfoVector)
    {
        boolean lIsSameSize = true;
        Hashtable lSheetInfo0 = aSheetInfoVector.get(0);
        //Initialize the Plate and sheet data values with 0 to compare them later:
        Double lPlateSizeX  = Double.valueOf(0.0);
        Double lPlateSizeY  = Double.valueOf(0.0);
        Double lPlateOrgX   = Double.valueOf(0.0);
        Double lPlateOrgY   = Double.valueOf(0.0);
        Double lSheetSizeX  = Double.valueOf(0.0);
        Double lSheetSizeY  = Double.valueOf(0.0);
        Double lSheetOrgX   = Double.valueOf(0.0);
        Double lSheetOrgY   = Double.valueOf(0.0);

        //Obtain the Plate and sheet data (size and offset) values from the first index of the SheetInfo Vector
        //1st check if the values aren't null, if they are, then, default the value to 0.0;
        if(lSheetInfo0.get("PlateSizeX") != null)
        {
            lPlateSizeX = (Double) lSheetInfo0.get("PlateSizeX");
        }
        if(lSheetInfo0.get("PlateSizeY") != null)
        {
            lPlateSizeY = (Double) lSheetInfo0.get("PlateSizeY");
        }
        if(lSheetInfo0.get("PlateOrgX") != null)
        {
            lPlateOrgX = (Double) lSheetInfo0.get("PlateOrgX");
        }
        if(lSheetInfo0.get("PlateOrgY") != null)
        {
            lPlateOrgY = (Double) lSheetInfo0.get("PlateOrgY");
        }
        if(lSheetInfo0.get("SheetSizeX") != null)
        {
            lSheetSizeX = (Double) lSheetInfo0.get("SheetSizeX");
        }
        if(lSheetInfo0.get("SheetSizeY") != null)
        {
            lSheetSizeY = (Double) lSheetInfo0.get("SheetSizeY");
        }
        if(lSheetInfo0.get("SheetOrgX") != null)
        {
            lSheetOrgX = (Double) lSheetInfo0.get("SheetOrgX");
        }
        if(lSheetInfo0.get("SheetOrgY") != null)
        {
            lSheetOrgY = (Double) lSheetInfo0.get("SheetOrgY");
        }
        //Iterate over all the elements of the vector, and check if they has the same size and offset of Plate and sheet.
        Hashtable lTmp = null;
        for(int i = 1; i < aSheetInfoVector.size(); i++)
        {
            lTmp = aSheetInfoVector.get(i);

            //Compare the PlateSizeX
            lIsSameSize = compareSizeOrOffsetValue(lPlateSizeX, lTmp, "PlateSizeX");
            if(!lIsSameSize)
            {
                break;
            }

            //Compare the PlateSizeY
            lIsSameSize = compareSizeOrOffsetValue(lPlateSizeY, lTmp, "PlateSizeY");
            if(!lIsSameSize)
            {
                break;
            }

            //Compare the PlateOrgX
            lIsSameSize = compareSizeOrOffsetValue(lPlateOrgX, lTmp, "PlateOrgX");
            if(!lIsSameSize)
            {
                break;
            }

            //Compare the PlateOrgY
            lIsSameSize = compareSizeOrOffsetValue(lPlateOrgY, lTmp, "PlateOrgY");
            if(!lIsSameSize)
            {
                break;
            }

            //Compare the SheetSizeX
            lIsSameSize = compareSizeOrOffsetValue(lSheetSizeX, lTmp, "SheetSizeX");
            if(!lIsSameSize)
            {
                break;
            }

            //Compare the SheetSizeY
            lIsSameSize = compareSizeOrOffsetValue(lSheetSizeY, lTmp, "SheetSizeY");
            if(!lIsSameSize)
            {
                break;
            }

            //Compare the SheetOrgX
            lIsSameSize = compareSizeOrOffsetValue(lSheetOrgX, lTmp, "SheetOrgX");
            if(!lIsSameSize)
            {
                break;
            }

            //Compare the SheetOrgY
            lIsSameSize = compareSizeOrOffsetValue(lSheetOrgY, lTmp, "SheetOrgY");
            if(!lIsSameSize)
            {
                break;
            }
        }
        return lIsSameSize;
    }

    /**
     * Compare the specified value to the value stored in the hashtable for the key aKeyToValue. The comparison is done using a precision
     * to the 8th decimal digit.
     * If the value doesn't exist in the hashTable it doesn't compare it and return false.
     * This method should be used to compare if the Plate/Paper/sheet size/offset are the same to the values store in the first Hashtable of the sheetInfoVector.
     * @param aFirstSheetInfoValue Value to be compared.
     * @param aTargetSheetInfo The sheetInfo Hashtable to get the value to compare to.
     * @param aKeyToValue The key related to the value in the hashTable.
     * @return true if the values are within 1e-8 of the same value, or false if the value doesn't exist on the hashtable (the aKeyToValue as key doen't exist on the hashTable),
     *          or either of the 2 values aren't the same.
     */
    private boolean compareSizeOrOffsetValue(Double aFirstSheetInfoValue, Hashtable aTargetSheetInfo, String aKeyToValue)
    {
        boolean lIsSameValue = false;
        double lEpsilonVal  = 0.00000001; //Define an acceptable comparison margin, which is 1e-8
        Double lTmpValue  = Double.valueOf(0.0);
        // An absent key means "not the same", never "equal to zero".
        if(aTargetSheetInfo.get(aKeyToValue) != null)
        {
            lTmpValue = (Double) aTargetSheetInfo.get(aKeyToValue);
            lIsSameValue = Math.abs(lTmpValue - aFirstSheetInfoValue) <= lEpsilonVal;
        }
        return lIsSameValue;
    }

    @Override
    public void onSizesAndOffsetsControlFocusGained(String aOptionName)
    {
        // Names are matched case-insensitively. Names that are not listed, and null, leave the
        // highlights unchanged.
        if (aOptionName != null)
        {
            if (aOptionName.equalsIgnoreCase("CIP3PlateWidth"))
            {
                iSizesAndOffsetsVisualizer.highlight(CIP3_SizesAndOffsetsVisualizer.Box.kPlate, CIP3_SizesAndOffsetsVisualizer.BoxParameter.kWidth);
            }
            else if (aOptionName.equalsIgnoreCase("CIP3PlateHeight"))
            {
                iSizesAndOffsetsVisualizer.highlight(CIP3_SizesAndOffsetsVisualizer.Box.kPlate, CIP3_SizesAndOffsetsVisualizer.BoxParameter.kHeight);
            }
            else if (aOptionName.equalsIgnoreCase("CIP3PlateHOffset"))
            {
                iSizesAndOffsetsVisualizer.highlight(CIP3_SizesAndOffsetsVisualizer.Box.kPlate, CIP3_SizesAndOffsetsVisualizer.BoxParameter.kHOffset);
            }
            else if (aOptionName.equalsIgnoreCase("CIP3PlateVOffset"))
            {
                iSizesAndOffsetsVisualizer.highlight(CIP3_SizesAndOffsetsVisualizer.Box.kPlate, CIP3_SizesAndOffsetsVisualizer.BoxParameter.kVOffset);
            }
            else if (aOptionName.equalsIgnoreCase("CIP3PressWidth"))
            {
                iSizesAndOffsetsVisualizer.highlight(CIP3_SizesAndOffsetsVisualizer.Box.kPress, CIP3_SizesAndOffsetsVisualizer.BoxParameter.kWidth);
            }
            else if (aOptionName.equalsIgnoreCase("CIP3PressHeight"))
            {
                iSizesAndOffsetsVisualizer.highlight(CIP3_SizesAndOffsetsVisualizer.Box.kPress, CIP3_SizesAndOffsetsVisualizer.BoxParameter.kHeight);
            }
            else if (aOptionName.equalsIgnoreCase("CIP3PressHOffset"))
            {
                iSizesAndOffsetsVisualizer.highlight(CIP3_SizesAndOffsetsVisualizer.Box.kPress, CIP3_SizesAndOffsetsVisualizer.BoxParameter.kHOffset);
            }
            else if (aOptionName.equalsIgnoreCase("CIP3PressVOffset"))
            {
                iSizesAndOffsetsVisualizer.highlight(CIP3_SizesAndOffsetsVisualizer.Box.kPress, CIP3_SizesAndOffsetsVisualizer.BoxParameter.kVOffset);
            }
            else if (aOptionName.equalsIgnoreCase("CIP3PaperWidth"))
            {
                iSizesAndOffsetsVisualizer.highlight(CIP3_SizesAndOffsetsVisualizer.Box.kPaper, CIP3_SizesAndOffsetsVisualizer.BoxParameter.kWidth);
            }
            else if (aOptionName.equalsIgnoreCase("CIP3PaperHeight"))
            {
                iSizesAndOffsetsVisualizer.highlight(CIP3_SizesAndOffsetsVisualizer.Box.kPaper, CIP3_SizesAndOffsetsVisualizer.BoxParameter.kHeight);
            }
            else if (aOptionName.equalsIgnoreCase("CIP3PaperHOffset"))
            {
                iSizesAndOffsetsVisualizer.highlight(CIP3_SizesAndOffsetsVisualizer.Box.kPaper, CIP3_SizesAndOffsetsVisualizer.BoxParameter.kHOffset);
            }
            else if (aOptionName.equalsIgnoreCase("CIP3PaperVOffset"))
            {
                iSizesAndOffsetsVisualizer.highlight(CIP3_SizesAndOffsetsVisualizer.Box.kPaper, CIP3_SizesAndOffsetsVisualizer.BoxParameter.kVOffset);
            }
        }
    }

    @Override
    public void onSizesAndOffsetsControlFocusLost(String aOptionName)
    {
        // Any focus loss clears every highlight, whichever field lost focus.
        iSizesAndOffsetsVisualizer.clearHighlights();
    }
}
