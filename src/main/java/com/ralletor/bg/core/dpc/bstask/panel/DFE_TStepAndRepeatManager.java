/*
 * Computes step-and-repeat layout values (repeat area ranges, repeat counts, cell size, margins
 * and total area) from an options model, optional ticket parameters and input file properties.
 * Every option read goes through a pair of helpers that return the model value, or the ticket
 * value when the model holds the "<dfe:FromDFETicket/>" marker or "task:stepAndRepeatSource"
 * selects the ticket. Validator range queries go through a nested proxy that caches results per
 * argument set for the lifetime of the manager. A non-empty template name switches the area and
 * margin methods from computed values to template properties fetched from a provider and cached
 * per name. The setters for ticket parameters, input properties and workflow type must be called
 * before the queries that depend on them, otherwise those queries return null.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.dpc.bstask.validation.PrintJobValidator;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IFinishingMark;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRTemplate;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This Class implements a central place where the step and repeat values are computed
 * from the current option settings. All computations are done locally.
 */
class DFE_TStepAndRepeatManager
{
    /**
     * Source of all option values and of the "OneUps" and "grids" records; held for the lifetime
     * of the manager and returned as is by getMainOptionsModel.
     */
    private DFE_TOptionsModel           iModel;
    /**
     * Stays null until setDFETicketParameters is called; while null, every ticket branch in the
     * option helpers is skipped.
     */
    private Map<String, Object>         iDFETicketParameters = null;
    /**
     * Properties of the single input read by getCurrentCellSize through getDouble: "HSize",
     * "VSize" and the four margin keys, each counted only when stored as a Double.
     */
    private Hashtable<String, Object>   iInputProperties     = null;
    /**
     * Per-file properties indexed by the input file indexes stored in the "OneUps" records; only
     * getOneUpTrimBoxSizes reads it.
     */
    private Vector<Hashtable<String, Object> > iMultipleInputProperties;
    /**
     * Wraps the real validator so that repeated range queries with equal arguments reuse the first
     * answer; its caches are never cleared.
     */
    private PrintJobValidatorProxy      iPrintJobValidator;
    /**
     * Used only when it also implements DFE_IDevCapsProvider2, for template properties and
     * finishing marks; any other provider makes those lookups return null.
     */
    private DFE_IDevCapsProvider        iProvider;
    /**
     * Maps a template name to its DFE_ISnRTemplate, or to a plain Object placeholder when the
     * provider had none, which is why the value type is Object.
     */
    private HashMap<String, Object>     iTemplateName2Properties;
    /**
     * Finishing mark lists cached per key of the form "<stepAndRepeatActive>,<workflowType>",
     * filled lazily by getFinishingMark.
     */
    private HashMap<String, Collection<? extends DFE_IFinishingMark>> iFinishingMarks;
    /**
     * Stays null until setDFEWorkflowType is called; while null, getFinishingMark returns null and
     * preset margins 3 and 4 resolve to null.
     */
    private String                      iWorkflowType        = null;

    /**
     * The validator is wrapped at construction, so each manager instance owns its own proxy cache
     * and never shares it with others.
     */
    DFE_TStepAndRepeatManager(DFE_TOptionsModel pModel, PrintJobValidator pPrintJobValidator, DFE_IDevCapsProvider pProvider)
    {
        iModel = pModel;
        iPrintJobValidator = new PrintJobValidatorProxy(pPrintJobValidator);
        iProvider = pProvider;
        
        iTemplateName2Properties = new HashMap<String, Object>();
        iFinishingMarks = new HashMap<String, Collection<? extends DFE_IFinishingMark> >();
    }

    // Set/get methods:
    void setDFETicketParameters(Map<String,Object> pDFETicketParameters)
    {
        // Assignment keeps the caller's map by reference, so later changes to it are seen by
        // subsequent computations; convertDFETicketParameter may also rewrite nested containers
        // inside it.
        iDFETicketParameters = pDFETicketParameters;
    }

    void setInputProperties(Hashtable<String, Object> pInputProperties)
    {
        // Passing null makes getCurrentCellSize return null, which in turn makes the repeat counts
        // and repeat area methods return null.
        iInputProperties = pInputProperties;
    }

    void setMultipleInputProperties(Vector<Hashtable<String, Object> > pMultipleInputProperties)
    {
        // Passing null makes getOneUpTrimBoxSizes return an array of four nulls.
        iMultipleInputProperties = pMultipleInputProperties;
    }

    // Repeat/cell number related methods:
    Double[] getMinMaxRepeatAreaWidth()
    {
        // Returns {min, max} for the current substrate, or null when the substrate option does not
        // resolve to a String; the validator is queried once per substrate id thanks to the proxy.
        Double[]    lMinMaxRepeatAreaWidth = null;
        String      lSubstrate = getNonStepAndRepeatOption("substrate", String.class);
        
        if(lSubstrate != null)
        {
            double[]    lResult = iPrintJobValidator.getMinMaxRepeatWidth(lSubstrate);
            lMinMaxRepeatAreaWidth = new Double[] { lResult[0], lResult[1] };
        }
        return lMinMaxRepeatAreaWidth;
    }

    Double[] getMinMaxRepeatAreaLength()
    {
        // The length range does not depend on the substrate, so the proxy caches a single array;
        // the result is boxed into a new Double[] on every call.
        double[] lMinMaxRepeatAreaLength = iPrintJobValidator.getMinMaxRepeatLength();
        return new Double[] { lMinMaxRepeatAreaLength[0], lMinMaxRepeatAreaLength[1] };
    }

    Integer[] getMinMaxHorizontalRepeats()
    {
        // Collects all inputs the validator needs; any input that cannot be resolved ends the
        // method with null rather than passing a partial set to the validator.
        Double[]    lRepeatAreaWidthRange = getMinMaxRepeatAreaWidth();
        Integer[]   lMinMaxH;
        
        if(lRepeatAreaWidthRange == null)
        {
            return null;
        }
        
        Double      lRepeatAreaWidth = null;
        
        String lWidthSelection = (String) getStepAndRepeatOption("repeatAreaWidthSelection");
        // "maximum" takes the upper bound of the substrate width range and "custom" the user's
        // width; any other selection leaves the width null and the method returns null.
        if("maximum".equals(lWidthSelection))
        {
            lRepeatAreaWidth = lRepeatAreaWidthRange[1];
        }
        else if("custom".equals(lWidthSelection))
        {
            lRepeatAreaWidth = getStepAndRepeatOption("repeatAreaWidth", Double.class);
        }
        
        if(lRepeatAreaWidth == null)
        {
            return null;
        }
        
        // The gap is read twice: once as a Double for the validator and once below as the raw
        // String that getMargin needs to derive gap-based margins.
        Double      lGapHorizontal = getStepAndRepeatOption("gapHorizontal", Double.class);
        
        if(lGapHorizontal == null)
        {
            return null;
        }
        
        String      lGap = (String) getStepAndRepeatOption("gapHorizontal");
        Double      lMargin3;
        Double      lMargin4;
        
        String      lMargin3Selection = (String) getStepAndRepeatOption("margin3Selection");
        // A "preset" selection delegates to getMargin3, which uses the template or finishing mark;
        // otherwise getMargin parses the text, e.g. selection "gap width/2" with gap "4" gives
        // 2.0.
        if("preset".equals(lMargin3Selection))
        {
            lMargin3 = getMargin3();
        }
        else
        {
            lMargin3 = getMargin( lMargin3Selection, (String) getStepAndRepeatOption("margin3Value"), lGap );
        }
        
        if(lMargin3 == null)
        {
            return null;
        }
        
        String      lMargin4Selection = (String) getStepAndRepeatOption("margin4Selection");
        if("preset".equals(lMargin4Selection))
        {
            lMargin4 = getMargin4();
        }
        else
        {
            lMargin4 = getMargin( lMargin4Selection, (String) getStepAndRepeatOption("margin4Value"), lGap );
        }
        
        if(lMargin4 == null)
        {
            return null;
        }
        
        // The cell width passed on is the width after the orientation swap in getCurrentCellSize,
        // so a 90 or 270 degree cell contributes its original height here.
        double[]    lCell = getCurrentCellSize();
        
        if(lCell == null)
        {
            return null;
        }
        
        String      lSubstrate = getNonStepAndRepeatOption("substrate", String.class);
        
        if(lSubstrate == null)
        {
            return null;
        }
        
        Double      lRIPHorizontalScaling = getNonStepAndRepeatOption("ripHorizontalScaling", Double.class);
        
        if(lRIPHorizontalScaling == null)
        {
            return null;
        }
        
        // The lower bound of the substrate width range is passed as the minimum and the selected
        // width as the maximum; the proxy caches the answer keyed on all eight arguments.
        int[]       lMinMaxHorizontal = iPrintJobValidator.getMinMaxHorizontalRepeats( 
                        lRepeatAreaWidthRange[0],
                        lRepeatAreaWidth,
                        lGapHorizontal,
                        lMargin3,
                        lMargin4,
                        lCell[0],
                        lSubstrate,
                        lRIPHorizontalScaling );
        // Only the first two elements of the validator result are used, as {min, max} repeat
        // counts.
        lMinMaxH = new Integer[] { lMinMaxHorizontal[0], lMinMaxHorizontal[1] };
        
        return lMinMaxH;
    }

    Integer[] getMinMaxVerticalRepeats()
    {
        // Mirrors getMinMaxHorizontalRepeats for the length axis, using margins 1 and 2, the
        // vertical gap, the cell height and the vertical RIP scaling.
        Double[]    lRepeatAreaLengthRange = getMinMaxRepeatAreaLength();
        Integer[]   lMinMaxV;
        
        if(lRepeatAreaLengthRange == null)
        {
            return null;
        }
        
        Double      lRepeatAreaLength = null;
        
        String lLengthSelection = (String) getStepAndRepeatOption("repeatAreaLengthSelection");
        if("maximum".equals(lLengthSelection))
        {
            lRepeatAreaLength = lRepeatAreaLengthRange[1];
        }
        else if("custom".equals(lLengthSelection))
        {
            lRepeatAreaLength = getStepAndRepeatOption("repeatAreaLength", Double.class);
        }
        
        if(lRepeatAreaLength == null)
        {
            return null;
        }
        
        Double      lGapVertical = getStepAndRepeatOption("gapVertical", Double.class);
        
        if(lGapVertical == null)
        {
            return null;
        }
        
        String      lGap = (String) getStepAndRepeatOption("gapVertical");
        // Margins 1 and 2 go straight to getMargin with no "preset" branch, so only "custom" and
        // the gap-based selections produce a value here; any other selection yields null and ends
        // the method.
        Double      lMargin1 = getMargin( (String) getStepAndRepeatOption("margin1Selection"), (String) getStepAndRepeatOption("margin1Value"), lGap );
        
        if(lMargin1 == null)
        {
            return null;
        }
        
        Double      lMargin2 = getMargin( (String) getStepAndRepeatOption("margin2Selection"), (String) getStepAndRepeatOption("margin2Value"), lGap );
        
        if(lMargin2 == null)
        {
            return null;
        }
        
        double[]    lCell = getCurrentCellSize();
        
        if(lCell == null)
        {
            return null;
        }
        
        String      lSubstrate = getNonStepAndRepeatOption("substrate", String.class);
        
        if(lSubstrate == null)
        {
            return null;
        }
        
        Double      lRIPVerticalScaling = getNonStepAndRepeatOption("ripVerticalScaling", Double.class);
        
        if(lRIPVerticalScaling == null)
        {
            return null;
        }
        
        // The cell height lCell[1] is passed, again after any orientation swap.
        int[]       lMinMaxVertical = iPrintJobValidator.getMinMaxVerticalRepeats( 
                                        lRepeatAreaLengthRange[0], 
                                        lRepeatAreaLength,
                                        lGapVertical,
                                        lMargin1,
                                        lMargin2,
                                        lCell[1],
                                        lSubstrate,
                                        lRIPVerticalScaling );
        lMinMaxV = new Integer[] { lMinMaxVertical[0], lMinMaxVertical[1] };
        
        return lMinMaxV;
    }

    /**
     * Starts from HSize and VSize of the input; a missing, non-Double or negative size yields
     * null, as does a null input property table.
     */
    double[] getCurrentCellSize()
    {
        if(iInputProperties == null)
        {
            return null;
        }
        
        double  lH = getDouble(iInputProperties, "HSize", -1);
        double  lV = getDouble(iInputProperties, "VSize", -1);
        
        if(lH < 0 || lV < 0)
        {
            return null;
        }
        
        double  lCellH = lH;
        double  lCellV = lV;
        
        // A null "repeatCellTrimBox" yields null; true uses the bare sizes, false adds the input's
        // margins around the cell.
        Boolean     lRepeatCellTrimBox = (Boolean) getStepAndRepeatOption("repeatCellTrimBox");
        if(lRepeatCellTrimBox == null)
        {
            return null;
        }
        
        if(!lRepeatCellTrimBox.booleanValue())
        {
            double      lLeftMargin = getDouble(iInputProperties, "LeftMargin", -1);
            double      lRightMargin = getDouble(iInputProperties, "RightMargin", -1);
            double      lTopMargin = getDouble(iInputProperties, "TopMargin", -1);
            double      lBottomMargin = getDouble(iInputProperties, "BottomMargin", -1);
            
            // Only positive margins are added; a missing margin reads as -1 and zero adds nothing.
            // Example: HSize 100, VSize 50, left 3, right 3, top 2, bottom absent gives 106 by 52.
            if(lLeftMargin > 0)
            {
                lCellH += lLeftMargin;
            }
            if(lRightMargin > 0)
            {
                lCellH += lRightMargin;
            }
            if(lTopMargin > 0)
            {
                lCellV += lTopMargin;
            }
            if(lBottomMargin > 0)
            {
                lCellV += lBottomMargin;
            }
        }
        
        String      lOrientation = (String) getStepAndRepeatOption("repeatCellOrientation");
        // A quarter turn swaps the axes, so the 106 by 52 cell above becomes 52 by 106; any
        // orientation other than "0", "90", "180" or "270", including null, yields null.
        if( "90".equals(lOrientation) || "270".equals(lOrientation) )
        {
            double  lTemp = lCellH;
            lCellH = lCellV;
            lCellV = lTemp;
        }
        else if( !"0".equals(lOrientation) && !"180".equals(lOrientation) )
        {
            return null;
        }
        
        return new double[] { lCellH, lCellV };
    }

    double[] getCurrentRepeatArea()
    {
        // With a template selected the area is the template's own width and height; no repeat
        // counts or gaps are involved, and an unknown template gives null.
        if(isTemplateSelected() )
        {
            DFE_ISnRTemplate    lProperties = getTemplateProperties(getTemplateName());
            
            if(lProperties != null)
            {
                return new double[] { lProperties.getWidth(), lProperties.getHeight() };
            }
            return null;
        }
        
        double[]    lCell = getCurrentCellSize();
        
        if(lCell == null)
        {
            return null;
        }
        
        // The min/max query runs even for a "custom" count, so a custom count also needs every
        // validator input to be resolvable or the area is null.
        Integer[]   lMinMaxHorizontals = getMinMaxHorizontalRepeats();
        
        if(lMinMaxHorizontals == null)
        {
            return null;
        }
        
        Integer     lHorizontalRepeats = null;
        
        String      lHorizontalSelection = (String) getStepAndRepeatOption("repeatHorizontalSelection");
        // "maximum" uses the largest count the validator allows, "custom" the user's count; any
        // other selection yields null.
        if("maximum".equals(lHorizontalSelection))
        {
            lHorizontalRepeats = lMinMaxHorizontals[1];
        }
        else if("custom".equals(lHorizontalSelection))
        {
            lHorizontalRepeats = getStepAndRepeatOption("repeatHorizontal", Integer.class);
        }
        
        if(lHorizontalRepeats == null)
        {
            return null;
        }
        
        Double  lGapHorizontal = getStepAndRepeatOption("gapHorizontal", Double.class);
        
        if(lGapHorizontal == null)
        {
            return null;
        }
        
        
        Integer[]   lMinMaxVerticals = getMinMaxVerticalRepeats();
        
        if(lMinMaxVerticals == null)
        {
            return null;
        }
        
        Integer     lVerticalRepeats = null;
        
        String      lVerticalSelection = (String) getStepAndRepeatOption("repeatVerticalSelection");
        if("maximum".equals(lVerticalSelection))
        {
            lVerticalRepeats = lMinMaxVerticals[1];
        }
        else if("custom".equals(lVerticalSelection))
        {
            lVerticalRepeats = getStepAndRepeatOption("repeatVertical", Integer.class);
        }
        
        if(lVerticalRepeats == null)
        {
            return null;
        }
        
        Double  lGapVertical = getStepAndRepeatOption("gapVertical", Double.class);
        
        if(lGapVertical == null)
        {
            return null;
        }
        
        // Area per axis is cells times count plus gaps between cells; e.g. cell 106, 3 repeats,
        // gap 5 gives 318 + 10 = 328. Math.max keeps a zero count from subtracting a gap.
        return new double[] { lCell[0] * lHorizontalRepeats.intValue() + lGapHorizontal * Math.max(0, lHorizontalRepeats.intValue() - 1),
                                lCell[1] * lVerticalRepeats.intValue() + lGapVertical * Math.max(0, lVerticalRepeats.intValue() - 1) };
    }

    double[] getActualRepeatArea()
    {
        // Adds margins 3 and 4 to the width and margins 1 and 2 to the length; with a 328 area and
        // margins 10 and 10 the width is 348. Any null part makes the whole result null.
        double[]    lCurrentRepeatArea = getCurrentRepeatArea();
        Double      lMargin1 = getMargin1();
        Double      lMargin2 = getMargin2();
        Double      lMargin3 = getMargin3();
        Double      lMargin4 = getMargin4();
        
        if(lCurrentRepeatArea == null || lMargin1 == null || lMargin2 == null || lMargin3 == null || lMargin4 == null)
        {
            return null;
        }
        
        return new double[] { lCurrentRepeatArea[0] + lMargin3.doubleValue() + lMargin4.doubleValue(),
                                lCurrentRepeatArea[1] + lMargin1.doubleValue() + lMargin2.doubleValue() };
    }

    Boolean isStepAndRepeatActive()
    {
        // Null when the option is unset or when the step-and-repeat source is neither "custom" nor
        // the ticket marker.
        return (Boolean) getStepAndRepeatOption("stepAndRepeatActive");
    }

    String getTemplateName()
    {
        return (String) getStepAndRepeatOption("stepAndRepeatTemplateName");
    }

    boolean isTemplateSelected()
    {
        // A non-empty name puts every template-aware method into template mode, even when the
        // provider has no properties for that name.
        String      lTemplateName = getTemplateName();
        
        return lTemplateName != null && !lTemplateName.isEmpty();
    }

    boolean isDuplex()
    {
        // Only an exact Boolean.TRUE counts; null or any other value reads as simplex.
        return Boolean.TRUE.equals( iModel.getOption("Duplex") );
    }

    @SuppressWarnings("unchecked")
    Vector<Hashtable<String,Object> > getOneUpFronts()
    {
        // Builds a fresh vector on each call with one record per "OneUps" entry, holding the front
        // file index and its formatted name; empty when there are no one-ups.
        Vector<Hashtable<String,Object> >   lOneUpFronts = new Vector<Hashtable<String,Object> >();
        DFE_TFilesTabPanel.InputFileIndexFormatter lInputFileIndexFormatter = new DFE_TFilesTabPanel.InputFileIndexFormatter(iModel);
        Vector<Hashtable<String,Object> >   lOneUps = (Vector<Hashtable<String,Object> >) iModel.getOption("OneUps");
        
        if(lOneUps != null)
        {
            for(int i = 0; i < lOneUps.size(); ++i)
            {
                Hashtable<String,Object>    lOneUp = lOneUps.get(i);
                Hashtable<String,Object>    lOneUpFront = new Hashtable<String,Object>();
                lOneUpFront.put("InputFileIndex", lOneUp.get("InputFileIndex"));
                lOneUpFront.put("FileName", lInputFileIndexFormatter.getString( lOneUp.get("InputFileIndex") ));
                lOneUpFronts.add(lOneUpFront);
            }
        }
        
        return lOneUpFronts;
    }

    @SuppressWarnings("unchecked")
    Vector<Hashtable<String,Object> > getOneUpBacks()
    {
        // Produces exactly one record per "OneUps" entry, so positions line up with getOneUpFronts
        // even when a one-up has no back.
        Vector<Hashtable<String,Object> >   lOneUpBacks = new Vector<Hashtable<String,Object> >();
        DFE_TFilesTabPanel.InputFileIndexFormatter lInputFileIndexFormatter = new DFE_TFilesTabPanel.InputFileIndexFormatter(iModel);
        Vector<Hashtable<String,Object> >   lOneUps = (Vector<Hashtable<String,Object> >) iModel.getOption("OneUps");
        
        if(lOneUps != null)
        {
            for(int i = 0; i < lOneUps.size(); ++i)
            {
                Hashtable<String,Object>    lOneUp = lOneUps.get(i);
                Hashtable<String,Object>    lOneUpBack = new Hashtable<String,Object>();
                Number                      lInputFileIndex2 = (Number) lOneUp.get("InputFileIndex2");

                // A missing or negative back index is stored as no index at all, and the file name
                // becomes the translated "none" choice.
                if(lInputFileIndex2 != null && lInputFileIndex2.intValue() >= 0)
                {
                    lOneUpBack.put("InputFileIndex2", lInputFileIndex2);
                    lOneUpBack.put("FileName", lInputFileIndexFormatter.getString(lInputFileIndex2));
                }
                else
                {
                    lOneUpBack.put("FileName", Loc.translate("dfetaskpanel.choice.none"));
                }
                lOneUpBacks.add(lOneUpBack);
            }
        }
        
        return lOneUpBacks;
    }

    @SuppressWarnings("unchecked")
    Number getOneUpIndex(int pIndex)
    {
        // Returns the one-up index for grid position pIndex, growing the "grids" records when
        // pIndex lies past their end.
        Vector<Hashtable<String,Object> >   lOneUpsGrid = (Vector<Hashtable<String,Object> >) iModel.getOption("grids");
        
        if(lOneUpsGrid == null)
        {
            // When the model has no grids, a local vector is used; this method does not put it
            // into the model.
            lOneUpsGrid = new Vector<Hashtable<String,Object> >();
        }
        
        if(pIndex >= lOneUpsGrid.size() )
        {
            // Example: an empty grid and pIndex 1 need 2 new records, each cloned from a seed
            // whose "oneUpIndex" is -1.
            int     lNrToCreate = pIndex - lOneUpsGrid.size() + 1;
            Hashtable<String,Object>    lPreviousData;

            if(lOneUpsGrid.size() > 0)
            {
                lPreviousData = lOneUpsGrid.get( lOneUpsGrid.size() - 1);
            }
            else
            {
                lPreviousData = new Hashtable<String,Object>();
                lPreviousData.put("oneUpIndex", Integer.valueOf(-1));
            }
            
            // Choices come from the one-up provider of the options panel; each new record picks
            // from them by position.
            Vector<?> lValues = new DFE_TStepAndRepeatOptionsPanel.OneUpProvider(iModel).getChoices(true);
            
            for(int i = 0; i < lNrToCreate; ++i)
            {
                // Hashtable.clone is shallow, so keys and values are shared with the previous
                // record; only "oneUpIndex" is replaced.
                Hashtable<String,Object>    lNewRecord = (Hashtable<String,Object>)lPreviousData.clone();
                lOneUpsGrid.add(lNewRecord);
                // The position is the grid size after the add, capped at the last choice; with 3
                // choices and an empty grid, the two new records get choices 1 and 2.
                lNewRecord.put("oneUpIndex", lValues.get(Math.min(lOneUpsGrid.size(), lValues.size() - 1)));
            }
        }
        
        Hashtable<String,Object>    lData = lOneUpsGrid.get(pIndex);
        return (Number) lData.get("oneUpIndex");
    }
    
    @SuppressWarnings("unchecked")
    Double[] getOneUpTrimBoxSizes(int pIndex)
    {
        // Result layout is {front width, front height, back width, back height}; each slot stays
        // null when its size is unknown.
        Double[]                            lResult = new Double[4];
        
        if(iMultipleInputProperties == null)
        {
            return lResult;
        }

        Vector<Hashtable<String,Object> >   lOneUps = (Vector<Hashtable<String,Object> >) iModel.getOption("OneUps");
        
        if(lOneUps == null || pIndex < 0 || pIndex >= lOneUps.size())
        {
            return lResult;
        }
        
        Hashtable<String,Object>            lOneUp = lOneUps.get(pIndex);
        // Each "OneUps" record must carry a numeric "InputFileIndex"; an index outside the
        // per-file property list leaves the front slots null.
        int                                 lFileIndex = ((Number) lOneUp.get("InputFileIndex")).intValue();
        
        if(lFileIndex >= 0 && lFileIndex < iMultipleInputProperties.size())
        {
            double  lHSize = getDouble(iMultipleInputProperties.get(lFileIndex), "HSize", -1);
            double  lVSize = getDouble(iMultipleInputProperties.get(lFileIndex), "VSize", -1);
            if(lHSize >= 0)
            {
                lResult[0] = Double.valueOf(lHSize);
            }
            if(lVSize >= 0)
            {
                lResult[1] = Double.valueOf(lVSize);
            }
        }
        
        Number                              lFileIndex2 = (Number) lOneUp.get("InputFileIndex2");

        // The back file is optional; a missing, negative or out-of-range "InputFileIndex2" leaves
        // slots 2 and 3 null.
        if(lFileIndex2 != null && lFileIndex2.intValue() >= 0 && lFileIndex2.intValue() < iMultipleInputProperties.size())
        {
            double  lHSize = getDouble(iMultipleInputProperties.get(lFileIndex2.intValue()), "HSize", -1);
            double  lVSize = getDouble(iMultipleInputProperties.get(lFileIndex2.intValue()), "VSize", -1);
            if(lHSize >= 0)
            {
                lResult[2] = Double.valueOf(lHSize);
            }
            if(lVSize >= 0)
            {
                lResult[3] = Double.valueOf(lVSize);
            }
        }
        
        return lResult;
    }

    DFE_ISnRTemplate getTemplateProperties(String pTemplateName)
    {
        // Returns the template's geometry, or null for a provider without DFE_IDevCapsProvider2, a
        // null or empty name, or a name for which SmartName.ContainsTemplates is true.
        DFE_ISnRTemplate    lResult = null;
        
        if( !(iProvider instanceof DFE_IDevCapsProvider2) || 
            pTemplateName == null || 
            pTemplateName.isEmpty() || 
            SmartName.ContainsTemplates(pTemplateName))
        {
            return lResult;
        }
        
        // A cached placeholder is neither null nor a DFE_ISnRTemplate, so it falls through both
        // branches below and null is returned without asking the provider again.
        Object              lResultObject = iTemplateName2Properties.get(pTemplateName);
        
        if(lResultObject == null)
        {
            // First time this is requested, so go and ask the infrastructure:
            lResult = ((DFE_IDevCapsProvider2)iProvider).getSnRTemplateProperties(pTemplateName);
            if(lResult == null)
            {
                iTemplateName2Properties.put( pTemplateName, new Object() );    // Insert a bogus object so that it will not be asked again the next time ...
            }
            else
            {
                iTemplateName2Properties.put(pTemplateName, lResult);
            }
        }
        else if(lResultObject instanceof DFE_ISnRTemplate)
        {
            lResult = (DFE_ISnRTemplate) lResultObject;
        }
        
        return lResult;
    }
    
    Double getAvailableRepeatAreaWidth(boolean pScaled)
    {
        // The available width is the user's or maximum repeat width, optionally widened by the
        // amount the RIP scaling takes off the maximal cell run.
        Double      lAvailableRepeatAreaWidth = null;
        
        // In template mode the upper bound of the substrate width range is returned and pScaled is
        // ignored.
        if(isTemplateSelected())
        {
            Double[]    lRange = getMinMaxRepeatAreaWidth();
            
            if(lRange != null)
            {
                lAvailableRepeatAreaWidth = lRange[1];
            }
            return lAvailableRepeatAreaWidth;
        }
        
        String      lWidthSelection = (String) getStepAndRepeatOption("repeatAreaWidthSelection");
        if("maximum".equals(lWidthSelection))
        {
            Double[]    lRangeX = getMinMaxRepeatAreaWidth();
            if(lRangeX != null)
            {
                lAvailableRepeatAreaWidth = lRangeX[1];
            }
        }
        else if("custom".equals(lWidthSelection))
        {
            lAvailableRepeatAreaWidth = getStepAndRepeatOption("repeatAreaWidth", Double.class);
        }
        
        // Scaling adds xTot minus scale times xTot, where xTot is the width of the maximal count
        // of cells and gaps; missing scaling, cell, counts or gap make the result null.
        if(lAvailableRepeatAreaWidth != null && pScaled)
        {
            Double      lRIPHorizontalScaling = getNonStepAndRepeatOption("ripHorizontalScaling", Double.class);
            
            if(lRIPHorizontalScaling == null)
            {
                return null;
            }
            
            double[]    lCell = getCurrentCellSize();
            
            if(lCell == null)
            {
                return null;
            }
            
            Integer[]   lMinMaxHorizontals = getMinMaxHorizontalRepeats();
            
            if(lMinMaxHorizontals == null)
            {
                return null;
            }
            
            Double      lGapHorizontal = getStepAndRepeatOption("gapHorizontal", Double.class);
            
            if(lGapHorizontal == null)
            {
                return null;
            }
            
            // Example: cell 100, 4 repeats, gap 5 gives 415; with scaling 0.98 and available width
            // 500 the result is 500 + 415 - 406.7 = 508.3.
            double      lXTotClean = lCell[0] * lMinMaxHorizontals[1].intValue() + lGapHorizontal * Math.max(0, lMinMaxHorizontals[1].intValue() - 1);
            
            lAvailableRepeatAreaWidth = new Double( lAvailableRepeatAreaWidth.doubleValue() + ( lXTotClean - lRIPHorizontalScaling * lXTotClean ) );
        }
        
        return lAvailableRepeatAreaWidth;
    }
    
    Double getAvailableRepeatAreaLength(boolean pScaled)
    {
        // Length counterpart of getAvailableRepeatAreaWidth, using the repeat length range, the
        // vertical scaling and the cell height.
        Double      lAvailableRepeatAreaLength = null;
        
        if(isTemplateSelected())
        {
            Double[]    lRange = getMinMaxRepeatAreaLength();
            
            if(lRange != null)
            {
                lAvailableRepeatAreaLength = lRange[1];
            }
            return lAvailableRepeatAreaLength;
        }
        
        String      lLengthSelection = (String) getStepAndRepeatOption("repeatAreaLengthSelection");
        if("maximum".equals(lLengthSelection))
        {
            Double[]    lRangeY = getMinMaxRepeatAreaLength();
            
            if(lRangeY != null)
            {
                lAvailableRepeatAreaLength = lRangeY[1];
            }
        }
        else if("custom".equals(lLengthSelection))
        {
            lAvailableRepeatAreaLength = getStepAndRepeatOption("repeatAreaLength", Double.class);
        }
        
        if(lAvailableRepeatAreaLength != null && pScaled)
        {
            Double      lRIPVerticalScaling = getNonStepAndRepeatOption("ripVerticalScaling", Double.class);
            
            if(lRIPVerticalScaling == null)
            {
                return null;
            }
            
            double[]    lCell = getCurrentCellSize();
            
            if(lCell == null)
            {
                return null;
            }
            
            Integer[]   lMinMaxVerticals = getMinMaxVerticalRepeats();
            
            if(lMinMaxVerticals == null)
            {
                return null;
            }
            
            Double      lGapVertical = getStepAndRepeatOption("gapVertical", Double.class);
            
            if(lGapVertical == null)
            {
                return null;
            }
            
            // Example: cell 52, 5 repeats, gap 2 gives 268; with scaling 1.01 and length 300 the
            // result is 300 + 268 - 270.68 = 297.32, so scaling above 1 shrinks it.
            double      lYTotClean = lCell[1] * lMinMaxVerticals[1].intValue() + lGapVertical * Math.max(0, lMinMaxVerticals[1].intValue() - 1);

            lAvailableRepeatAreaLength = new Double( lAvailableRepeatAreaLength.doubleValue() + ( lYTotClean - lRIPVerticalScaling * lYTotClean ) );
        }
        
        return lAvailableRepeatAreaLength;
    }
    
    Integer getRepeatHorizontal()
    {
        // Resolves the horizontal count the same way as getCurrentRepeatArea but returns it alone;
        // an unknown selection or failed range query gives null.
        Integer     lRepeatHorizontal = null;

        String      lHorizontalSelection = (String) getStepAndRepeatOption("repeatHorizontalSelection");
        if("maximum".equals(lHorizontalSelection))
        {
            Integer[]   lMinMaxHorizontals = getMinMaxHorizontalRepeats();
            
            if(lMinMaxHorizontals != null)
            {
                lRepeatHorizontal = lMinMaxHorizontals[1];
            }
        }
        else if("custom".equals(lHorizontalSelection))
        {
            lRepeatHorizontal = getStepAndRepeatOption("repeatHorizontal", Integer.class);
        }
        return lRepeatHorizontal;
    }
    
    Integer getRepeatVertical()
    {
        // Vertical counterpart of getRepeatHorizontal.
        Integer     lRepeatVertical = null;

        String      lVerticalSelection = (String) getStepAndRepeatOption("repeatVerticalSelection");
        if("maximum".equals(lVerticalSelection))
        {
            Integer[]   lMinMaxVerticals = getMinMaxVerticalRepeats();
            
            if(lMinMaxVerticals != null)
            {
                lRepeatVertical = lMinMaxVerticals[1];
            }
        }
        else if("custom".equals(lVerticalSelection))
        {
            lRepeatVertical = getStepAndRepeatOption("repeatVertical", Integer.class);
        }
        return lRepeatVertical;
    }
    
    Double getMargin1()
    {
        // In template mode the margin is the template's top margin plus the "margin1Value" offset;
        // an unknown template yields null.
        if(isTemplateSelected())
        {
            DFE_ISnRTemplate    lProperties = getTemplateProperties(getTemplateName());
            
            if(lProperties != null)
            {
                // Passing "custom" makes getMargin parse the value text directly; the empty gap is
                // never read. A missing or unparseable value counts as 0, so top 5 and value "2.5"
                // give 7.5.
                Double      lMargin1 = getMargin( "custom", (String) getNonStepAndRepeatOption("margin1Value"), "" );
                if(lMargin1 == null)
                {
                    lMargin1 = Double.valueOf(0);
                }
                lMargin1 = Double.valueOf( lProperties.getTopMargin() + lMargin1.doubleValue() );
                return lMargin1;
            }
            return null;
        }
        
        // Outside template mode the selection and value come from the non-step-and-repeat helper,
        // while the gap text follows the step-and-repeat source.
        return getMargin( (String) getNonStepAndRepeatOption("margin1Selection"), (String) getNonStepAndRepeatOption("margin1Value"), (String) getStepAndRepeatOption("gapVertical") );
    }
    
    Double getMargin2()
    {
        // Same as getMargin1 but based on the template's bottom margin and "margin2Value".
        if(isTemplateSelected())
        {
            DFE_ISnRTemplate    lProperties = getTemplateProperties(getTemplateName());
            
            if(lProperties != null)
            {
                Double      lMargin2 = getMargin( "custom", (String) getNonStepAndRepeatOption("margin2Value"), "" );
                if(lMargin2 == null)
                {
                    lMargin2 = Double.valueOf(0);
                }
                lMargin2 = Double.valueOf( lProperties.getBottomMargin() + lMargin2.doubleValue() );
                return lMargin2;
            }
            return null;
        }
        
        return getMargin( (String) getNonStepAndRepeatOption("margin2Selection"), (String) getNonStepAndRepeatOption("margin2Value"), (String) getStepAndRepeatOption("gapVertical") );
    }
    
    Double getMargin3()
    {
        // Same template logic as getMargin1, based on the template's left margin and
        // "margin3Value".
        if(isTemplateSelected())
        {
            DFE_ISnRTemplate    lProperties = getTemplateProperties(getTemplateName());
            
            if(lProperties != null)
            {
                Double      lMargin3 = getMargin( "custom", (String) getNonStepAndRepeatOption("margin3Value"), "" );
                if(lMargin3 == null)
                {
                    lMargin3 = Double.valueOf(0);
                }
                lMargin3 = Double.valueOf( lProperties.getLeftMargin() + lMargin3.doubleValue() );
                return lMargin3;
            }
            return null;
        }

        String      lSelection = (String) getNonStepAndRepeatOption("margin3Selection");
        
        // Unlike margins 1 and 2, a "preset" selection takes the left margin of the selected
        // finishing mark; a templated mark name or no matching mark gives null.
        if("preset".equals(lSelection))
        {
            Object      lFinishingMark = getFinishingMark();
            
            if(lFinishingMark instanceof DFE_IFinishingMark)
            {
                return ((DFE_IFinishingMark)lFinishingMark).getLeftMargin();
            }
            return null;
        }
        
        return getMargin( lSelection, (String) getNonStepAndRepeatOption("margin3Value"), (String) getStepAndRepeatOption("gapHorizontal") );
    }
    
    Double getMargin4()
    {
        // Same template logic as getMargin3, based on the template's right margin and
        // "margin4Value".
        if(isTemplateSelected())
        {
            DFE_ISnRTemplate    lProperties = getTemplateProperties(getTemplateName());
            
            if(lProperties != null)
            {
                Double      lMargin4 = getMargin( "custom", (String) getNonStepAndRepeatOption("margin4Value"), "" );
                if(lMargin4 == null)
                {
                    lMargin4 = Double.valueOf(0);
                }
                lMargin4 = Double.valueOf( lProperties.getRightMargin() + lMargin4.doubleValue() );
                return lMargin4;
            }
            return null;
        }
        
        String      lSelection = (String) getNonStepAndRepeatOption("margin4Selection");
        
        // "preset" takes the right margin of the selected finishing mark, with the same null cases
        // as getMargin3.
        if("preset".equals(lSelection))
        {
            Object      lFinishingMark = getFinishingMark();
            
            if(lFinishingMark instanceof DFE_IFinishingMark)
            {
                return ((DFE_IFinishingMark)lFinishingMark).getRightMargin();
            }
            return null;
        }
        
        return getMargin( lSelection, (String) getNonStepAndRepeatOption("margin4Value"), (String) getStepAndRepeatOption("gapHorizontal") );
    }
    
    DFE_TOptionsModel getMainOptionsModel()
    {
        return iModel;
    }
    
    Object getFinishingMark()
    {
        // Returns the DFE_IFinishingMark whose name equals the "finishingMarks" option, the raw
        // option String when it contains templates, or null otherwise.
        if( !(iProvider instanceof DFE_IDevCapsProvider2) || iWorkflowType == null)
        {
            return null;
        }
        
        String  lFinishingMark = (String) getNonStepAndRepeatOption("finishingMarks");
        
        if(lFinishingMark != null && !lFinishingMark.isEmpty())
        {
            if(SmartName.ContainsTemplates(lFinishingMark))
            {
                return lFinishingMark;
            }

            // An unset active flag is treated as false, so the cache key always starts with "true"
            // or "false".
            Boolean     lStepAndRepeatActive = isStepAndRepeatActive();
            if(lStepAndRepeatActive == null)
            {
                lStepAndRepeatActive = Boolean.FALSE;
            }
            
            // The mark list depends on both the active flag and the workflow type, so both form
            // the cache key and a change to either triggers a new provider query.
            String                                      lKey = lStepAndRepeatActive.toString() + "," + iWorkflowType;
            Collection<? extends DFE_IFinishingMark>    lResult = iFinishingMarks.get(lKey);
            
            if(lResult == null)
            {
                // The provider is asked only on a cache miss; the list it returns is stored and
                // reused for later calls with the same key.
                lResult = ((DFE_IDevCapsProvider2)iProvider).getFinishingMarks(lStepAndRepeatActive.booleanValue(), iWorkflowType);
                iFinishingMarks.put(lKey, lResult);
            }
            
            // The first mark whose name equals the option text wins; no match yields null.
            for(DFE_IFinishingMark finishingMark : lResult)
            {
                if( lFinishingMark.equals(finishingMark.getName()) )
                {
                    return finishingMark;
                }
            }
        }
        return null;
    }
    
    void setDFEWorkflowType(String pWorkflowType)
    {
        iWorkflowType = pWorkflowType;
    }
    
    @SuppressWarnings("unchecked")
    static Object convertDFETicketParameter(Object pValue)
    {
        // Numbers become their toString text, Hashtables and Vectors are converted in place
        // element by element and recursively, and every other value is returned unchanged.
        if(pValue instanceof Number)
        {
            return pValue.toString();
        }

        if(pValue instanceof Hashtable)
        {
            Hashtable<Object, Object>   lHashtable = (Hashtable<Object, Object>) pValue;
            // Values are replaced while iterating a copy of the key set, so the loop does not
            // depend on iterating the table being written to.
            HashSet<Object>             lKeys = new HashSet<Object>( lHashtable.keySet() );

            for(Iterator<Object> ii = lKeys.iterator(); ii.hasNext();)
            {
                Object      lKey = ii.next();
                lHashtable.put( lKey, convertDFETicketParameter( lHashtable.get(lKey) ) );
            }
        }
        else if(pValue instanceof Vector)
        {
            // Example: a Vector holding 1, "a" and a Hashtable with 2.5 ends up holding "1", "a"
            // and a Hashtable with "2.5"; the same Vector object is returned.
            Vector<Object>      lVector = (Vector<Object>) pValue;
            
            for(int i = 0; i < lVector.size(); ++i)
            {
                lVector.setElementAt( convertDFETicketParameter( lVector.get(i) ), i );
            }
        }
        
        return pValue;
    }
    
    private Object getStepAndRepeatOption(String pOptionName)
    {
        Object      lResult = null;
        String      lStepAndRepeatSource = (String) iModel.getOption("task:stepAndRepeatSource");
        
        if("custom".equals(lStepAndRepeatSource))
        {
            lResult = getNonStepAndRepeatOption(pOptionName);
        }
        else if("<dfe:FromDFETicket/>".equals(lStepAndRepeatSource) && iDFETicketParameters != null)
        {
            // Ticket numbers come back as strings here, which is why callers can cast values such
            // as the gap text to String.
            lResult = convertDFETicketParameter( iDFETicketParameters.get(pOptionName) );
        }
        return lResult;
    }
    
    private Object getNonStepAndRepeatOption(String pOptionName)
    {
        // Returns the model value unless it is the ticket marker and ticket parameters are set, in
        // which case the converted ticket value replaces it.
        Object      lOption = iModel.getOption(pOptionName);
        
        if("<dfe:FromDFETicket/>".equals(lOption) && iDFETicketParameters != null)
        {
            lOption = convertDFETicketParameter( iDFETicketParameters.get(pOptionName) );
        }

        return lOption;
    }

    @SuppressWarnings("unchecked")
    <T> T getStepAndRepeatOption(String pOptionName, Class<T> pType)
    {
        T               lResult = null;
        // Typed variant with the same source choice; the ticket value is returned unconverted, and
        // the unchecked cast is only checked where the caller assigns the result.
        String        lStepAndRepeatSource = (String) iModel.getOption("task:stepAndRepeatSource");
        
        if("custom".equals(lStepAndRepeatSource))
        {
            lResult = getNonStepAndRepeatOption(pOptionName, pType);
        }
        else if("<dfe:FromDFETicket/>".equals(lStepAndRepeatSource) && iDFETicketParameters != null)
        {
            lResult = (T) iDFETicketParameters.get(pOptionName);
        }
        return lResult;
    }

    @SuppressWarnings("unchecked")
    private <T> T getNonStepAndRepeatOption(String pOptionName, Class<T> pType)
    {
        T               lResult = null;
        // A null model value returns null; a ticket marker returns the raw ticket value without
        // conversion.
        Object      lOption = iModel.getOption(pOptionName);
        
        if(lOption == null)
        {
            return null;
        }
        
        if("<dfe:FromDFETicket/>".equals(lOption) && iDFETicketParameters != null)
        {
            lResult = (T) iDFETicketParameters.get(pOptionName);
        }
        else if(lOption instanceof String)
        {
            // A String for which SmartName.ContainsTemplates is true is not parsed and gives null.
            if(SmartName.ContainsTemplates((String)lOption ) )
            {
                lResult = null;
            }
            else if( pType == String.class )
            {
                lResult = pType.cast(lOption);
            }
            else
            {
                try
                {
                    // Non-String targets are parsed through their static valueOf(String); e.g.
                    // "2.5" with Double.class gives 2.5. A parse failure arrives wrapped in an
                    // exception, is printed, and leaves null.
                    lResult = (T) pType.getMethod("valueOf", String.class).invoke(null, new Object[] { lOption });
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if ( lOption.getClass().equals( pType ) )
        {
            // A non-String model value is returned only when its class is exactly pType; an
            // Integer asked for as Double gives null.
            lResult = (T)lOption;
        }

        return lResult;
    }

    static Double getMargin(String pSelection, String pValue, String pGap)
    {
        Double  lMargin = null;
        
        try
        {
            if( "custom".equals(pSelection) )
            {
                if(pValue != null && !SmartName.ContainsTemplates(pValue) )
                {
                    lMargin = Double.valueOf(pValue);
                }
            }
            else
            {
                if(pGap != null && !SmartName.ContainsTemplates(pGap) )
                {
                    if("gap height".equals(pSelection) || "gap width".equals(pSelection))
                    {
                        lMargin = Double.valueOf(pGap);
                    }
                    else if("gap height/2".equals(pSelection) || "gap width/2".equals(pSelection) )
                    {
                        // Unparseable text throws inside the try, is printed, and leaves the
                        // margin null.
                        lMargin = new Double( Double.parseDouble(pGap) / 2 );
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return lMargin;
    }

    private static double getDouble(Hashtable<?, ?> pTable, String pKey, double pDefaultValue)
    {
        // Only Double values count; an Integer, String or missing value gives the default, which
        // callers set to -1 to mean absent.
        Object      lValue = pTable.get(pKey);
        
        if(!(lValue instanceof Double) )
        {
            return pDefaultValue;
        }
        
        return ((Double)lValue).doubleValue();
    }

    // Helper classes:
    
    /**
     * Implements an extra layer of caching inside the boundaries of this
     * StepAndRepeatManager, as a call to the real PrintJobValidator may be expensive.
     */
    private static class PrintJobValidatorProxy
    {
        private PrintJobValidator                                   iPrintJobValidator;
        /**
         * Width ranges cached per substrate id; HashMap allows a null id as key.
         */
        private HashMap<String, double[]>                           iMinMaxRepeatWidth = new HashMap<String, double[]>();
        /**
         * The length range takes no arguments, so one array is cached after the first call.
         */
        private double[]                                            iMinMaxRepeatLength = null;
        private HashMap<MinMaxHorizontalRepeatsArgumentWrapper, int[]>    
                                                                    iMinMaxHorizontalRepeats = new HashMap<MinMaxHorizontalRepeatsArgumentWrapper, int[]>();
        private HashMap<MinMaxVerticalRepeatsArgumentWrapper, int[]>    
                                                                    iMinMaxVerticalRepeats = new HashMap<MinMaxVerticalRepeatsArgumentWrapper, int[]>();

        public PrintJobValidatorProxy(PrintJobValidator pPrintJobValidator)
        {
            iPrintJobValidator = pPrintJobValidator;
        }

        public double[] getMinMaxRepeatWidth(String pSubstrateID) // USAGE: values[0] => min, values[1] => max
        {
            // The cached array itself is returned to callers, so they must only read it; writing
            // into it would change every later answer for that substrate.
            double[]    lResult = iMinMaxRepeatWidth.get(pSubstrateID);
            
            if(lResult == null)
            {
                lResult = iPrintJobValidator.getMinMaxRepeatWidth(pSubstrateID);
                iMinMaxRepeatWidth.put(pSubstrateID, lResult);
            }
            return lResult;
        }

        public double[] getMinMaxRepeatLength()
        {
            if(iMinMaxRepeatLength == null)
            {
                iMinMaxRepeatLength = iPrintJobValidator.getMinMaxRepeatLength();
            }
            return iMinMaxRepeatLength;
        }

        public int[] getMinMaxHorizontalRepeats(double pMinRepeatWidth,
                                            double pMaxRepeatWidth,
                                            double pGap,
                                            double pLeftMargin,
                                            double pRightMargin,
                                            double pRepeatCellWidth,
                                            String pSubstrateID,
                                            double pScale)
        {
            // The eight arguments are bundled into a value key; a later call with bit-identical
            // doubles and an equal substrate id returns the cached array.
            MinMaxHorizontalRepeatsArgumentWrapper  lWrapper = new MinMaxHorizontalRepeatsArgumentWrapper(
                    pMinRepeatWidth, pMaxRepeatWidth, pGap, pLeftMargin, pRightMargin, pRepeatCellWidth, pSubstrateID, pScale);
            int[]       lResult = iMinMaxHorizontalRepeats.get(lWrapper);
            
            if(lResult == null)
            {
                lResult = iPrintJobValidator.getMinMaxHorizontalRepeats(pMinRepeatWidth, pMaxRepeatWidth, pGap, pLeftMargin, pRightMargin, pRepeatCellWidth, pSubstrateID, pScale);
                iMinMaxHorizontalRepeats.put(lWrapper, lResult);
            }
            return lResult;
        }

        public int[] getMinMaxVerticalRepeats(double pMinRepeatLength,
                                          double pMaxRepeatLength,
                                          double pGap,
                                          double pTopMargin,
                                          double pBottomMargin,
                                          double pRepeatCellHeight,
                                          String pSubstrateID,
                                          double pScale)
        {
            MinMaxVerticalRepeatsArgumentWrapper    lWrapper = new MinMaxVerticalRepeatsArgumentWrapper(
                    pMinRepeatLength, pMaxRepeatLength, pGap, pTopMargin, pBottomMargin, pRepeatCellHeight, pSubstrateID, pScale);
            // Same caching as the horizontal query, keyed on the vertical argument set.
            int[]       lResult = iMinMaxVerticalRepeats.get(lWrapper);
            
            if(lResult == null)
            {
                lResult = iPrintJobValidator.getMinMaxVerticalRepeats(pMinRepeatLength, pMaxRepeatLength, pGap, pTopMargin, pBottomMargin, pRepeatCellHeight, pSubstrateID, pScale);
                iMinMaxVerticalRepeats.put(lWrapper, lResult);
            }
            return lResult;
        }
        
    }

    /**
     * Immutable-by-use key for the horizontal cache; its fields must not change once stored in the
     * map or the entry can no longer be found.
     */
    private static class MinMaxHorizontalRepeatsArgumentWrapper
    {
        private double iMinRepeatWidth;
        private double iMaxRepeatWidth;
        private double iGap;
        private double iLeftMargin;
        private double iRightMargin;
        private double iRepeatCellWidth;
        private String iSubstrateID;
        private double iScale;

        public MinMaxHorizontalRepeatsArgumentWrapper(
                double pMinRepeatWidth,
                double pMaxRepeatWidth,
                double pGap,
                double pLeftMargin,
                double pRightMargin,
                double pRepeatCellWidth,
                String pSubstrateID,
                double pScale)
        {
            iMinRepeatWidth = pMinRepeatWidth;
            iMaxRepeatWidth = pMaxRepeatWidth;
            iGap = pGap;
            iLeftMargin = pLeftMargin;
            iRightMargin = pRightMargin;
            iRepeatCellWidth = pRepeatCellWidth;
            iSubstrateID = pSubstrateID;
            iScale = pScale;
        }

        @Override
        public int hashCode()
        {
            // Combines each double's 64-bit pattern, folded to 32 bits by XOR of its halves, with
            // the usual multiply-by-31 scheme, so hashing stays consistent with equals.
            int     lResult = 1;
            long    lTemp;
            
            lTemp = Double.doubleToLongBits(iGap);
            lResult = 31 * lResult + (int) (lTemp ^ (lTemp >>> 32));
            lTemp = Double.doubleToLongBits(iLeftMargin);
            lResult = 31 * lResult + (int) (lTemp ^ (lTemp >>> 32));
            lTemp = Double.doubleToLongBits(iMaxRepeatWidth);
            lResult = 31 * lResult + (int) (lTemp ^ (lTemp >>> 32));
            lTemp = Double.doubleToLongBits(iMinRepeatWidth);
            lResult = 31 * lResult + (int) (lTemp ^ (lTemp >>> 32));
            lTemp = Double.doubleToLongBits(iRepeatCellWidth);
            lResult = 31 * lResult + (int) (lTemp ^ (lTemp >>> 32));
            lTemp = Double.doubleToLongBits(iRightMargin);
            lResult = 31 * lResult + (int) (lTemp ^ (lTemp >>> 32));
            lTemp = Double.doubleToLongBits(iScale);
            lResult = 31 * lResult + (int) (lTemp ^ (lTemp >>> 32));
            lResult = 31 * lResult + (iSubstrateID == null ? 0 : iSubstrateID.hashCode());
            return lResult;
        }

        @Override
        public boolean equals(Object obj)
        {
            if(this == obj)
            {
                return true;
            }
            if(obj == null)
            {
                return false;
            }
            if(getClass() != obj.getClass())
            {
                return false;
            }
            
            MinMaxHorizontalRepeatsArgumentWrapper  lOther = (MinMaxHorizontalRepeatsArgumentWrapper) obj;

            // Comparing bit patterns instead of with == makes NaN equal to NaN and 0.0 differ from
            // -0.0, matching the hash.
            if(Double.doubleToLongBits(iGap) != Double.doubleToLongBits(lOther.iGap))
            {
                return false;
            }
            if(Double.doubleToLongBits(iLeftMargin) != Double.doubleToLongBits(lOther.iLeftMargin))
            {
                return false;
            }
            if(Double.doubleToLongBits(iMaxRepeatWidth) != Double.doubleToLongBits(lOther.iMaxRepeatWidth))
            {
                return false;
            }
            if(Double.doubleToLongBits(iMinRepeatWidth) != Double.doubleToLongBits(lOther.iMinRepeatWidth))
            {
                return false;
            }
            if(Double.doubleToLongBits(iRepeatCellWidth) != Double.doubleToLongBits(lOther.iRepeatCellWidth))
            {
                return false;
            }
            if(Double.doubleToLongBits(iRightMargin) != Double.doubleToLongBits(lOther.iRightMargin))
            {
                return false;
            }
            if(Double.doubleToLongBits(iScale) != Double.doubleToLongBits(lOther.iScale))
            {
                return false;
            }
            // Two null substrate ids are equal; null never equals a non-null id.
            if(iSubstrateID == null)
            {
                if(lOther.iSubstrateID != null)
                {
                    return false;
                }
            }
            else if( !iSubstrateID.equals(lOther.iSubstrateID) )
            {
                return false;
            }
            return true;
        }
    }
    

    /**
     * Key for the vertical cache with the same rules as the horizontal wrapper, over the length
     * range, gap, top and bottom margins, cell height, substrate id and scale.
     */
    private static class MinMaxVerticalRepeatsArgumentWrapper
    {
        private double iMinRepeatLength;
        private double iMaxRepeatLength;
        private double iGap;
        private double iTopMargin;
        private double iBottomMargin;
        private double iRepeatCellHeight;
        private String iSubstrateID;
        private double iScale;

        public MinMaxVerticalRepeatsArgumentWrapper(
                double pMinRepeatLength,
                double pMaxRepeatLength,
                double pGap,
                double pTopMargin,
                double pBottomMargin,
                double pRepeatCellHeight,
                String pSubstrateID,
                double pScale)
        {
            iMinRepeatLength = pMinRepeatLength;
            iMaxRepeatLength = pMaxRepeatLength;
            iGap = pGap;
            iTopMargin = pTopMargin;
            iBottomMargin = pBottomMargin;
            iRepeatCellHeight = pRepeatCellHeight;
            iSubstrateID = pSubstrateID;
            iScale = pScale;
        }

        @Override
        public int hashCode()
        {
            // Field order differs from the horizontal wrapper, which is harmless because hashCode
            // and equals here cover the same eight fields.
            int     lResult = 1;
            long    lTemp;
            
            lTemp = Double.doubleToLongBits(iBottomMargin);
            lResult = 31 * lResult + (int) (lTemp ^ (lTemp >>> 32));
            lTemp = Double.doubleToLongBits(iGap);
            lResult = 31 * lResult + (int) (lTemp ^ (lTemp >>> 32));
            lTemp = Double.doubleToLongBits(iMaxRepeatLength);
            lResult = 31 * lResult + (int) (lTemp ^ (lTemp >>> 32));
            lTemp = Double.doubleToLongBits(iMinRepeatLength);
            lResult = 31 * lResult + (int) (lTemp ^ (lTemp >>> 32));
            lTemp = Double.doubleToLongBits(iRepeatCellHeight);
            lResult = 31 * lResult + (int) (lTemp ^ (lTemp >>> 32));
            lTemp = Double.doubleToLongBits(iScale);
            lResult = 31 * lResult + (int) (lTemp ^ (lTemp >>> 32));
            lResult = 31 * lResult + (iSubstrateID == null ? 0 : iSubstrateID.hashCode());
            lTemp = Double.doubleToLongBits(iTopMargin);
            lResult = 31 * lResult + (int) (lTemp ^ (lTemp >>> 32));
            return lResult;
        }

        @Override
        public boolean equals(Object obj)
        {
            if(this == obj)
            {
                return true;
            }
            if(obj == null)
            {
                return false;
            }
            if(getClass() != obj.getClass())
            {
                return false;
            }
            
            MinMaxVerticalRepeatsArgumentWrapper    lOther = (MinMaxVerticalRepeatsArgumentWrapper) obj;

            if(Double.doubleToLongBits(iBottomMargin) != Double.doubleToLongBits(lOther.iBottomMargin))
            {
                return false;
            }
            if(Double.doubleToLongBits(iGap) != Double.doubleToLongBits(lOther.iGap))
            {
                return false;
            }
            if(Double.doubleToLongBits(iMaxRepeatLength) != Double.doubleToLongBits(lOther.iMaxRepeatLength))
            {
                return false;
            }
            if(Double.doubleToLongBits(iMinRepeatLength) != Double.doubleToLongBits(lOther.iMinRepeatLength))
            {
                return false;
            }
            if(Double.doubleToLongBits(iRepeatCellHeight) != Double.doubleToLongBits(lOther.iRepeatCellHeight))
            {
                return false;
            }
            if(Double.doubleToLongBits(iScale) != Double.doubleToLongBits(lOther.iScale))
            {
                return false;
            }
            if(iSubstrateID == null)
            {
                if(lOther.iSubstrateID != null)
                {
                    return false;
                }
            }
            else if( !iSubstrateID.equals(lOther.iSubstrateID) )
            {
                return false;
            }
            // The top margin is checked last but still takes part, so keys differing only in top
            // margin stay distinct.
            if(Double.doubleToLongBits(iTopMargin) != Double.doubleToLongBits(lOther.iTopMargin))
            {
                return false;
            }
            return true;
        }
    }

}
