/*
 * Validates the grids parameter, a list of per-grid parameter tables, against a step-and-repeat
 * template and the device's own grid tables. validate first makes the list match the template's
 * grid count: it fills in oneUpIndex values, pads with copies and trims extra entries. It then
 * validates each grid into a fresh table. A grid's oneUpIndex comes from the ticket, after
 * optional variable resolution, or else from the matching device grid. When that one-up uses an
 * input file of type MULTIPDF, MULTIPDFSC or VDT, the nested FillingOptionsValidator also checks
 * the filling parameters.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRTemplate;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

public class GridsValidator extends ParameterValidator<Vector<Hashtable<String, Object>>>
{
    /**
     * Null means no template: one grid per page, with every oneUpIndex forced to 0.
     */
    private final DFE_ISnRTemplate iSnRTemplate;
    /**
     * Resolves variable values; when null, unresolved strings are skipped rather than validated.
     */
    private final Resolver iDelegateResolver;
    private final JDFSupport iJDFSupport;
    private final List<PrintJobValidator.InputFile> iInputFiles;
    /**
     * Device grid tables, matched to ticket grids by index. They supply fallback values and the
     * padding for an empty ticket list.
     */
    private final Vector<Hashtable<String, Object>> iDFEGrids;
    /**
     * One-up settings. Their count bounds oneUpIndex, and each entry points to input files by
     * index into iInputFiles.
     */
    private final Vector<Hashtable<String, Object>> iOneUps;

    public GridsValidator(DFE_ISnRTemplate pSnRTemplate, Resolver pDelegateResolver, JDFSupport pJDFSupport, List<PrintJobValidator.InputFile> pInputFiles, Vector<Hashtable<String, Object>> pDFEGrids, Vector<Hashtable<String, Object>> pOneUps)
    {
        super("grids");
        iSnRTemplate = pSnRTemplate;
        iDelegateResolver = pDelegateResolver;
        iJDFSupport = pJDFSupport;
        iInputFiles = pInputFiles;
        iDFEGrids = pDFEGrids;
        iOneUps = pOneUps;
    }

    /**
     * A value is a variable when it is a string that T_TName reports as not fully resolved; values
     * of other types never are. Without a delegate resolver, a variable is left out: nothing is
     * validated or stored, and null is returned. Otherwise a variable is first resolved against
     * the device grid and grid index, and the validated result is written into pGrid under the
     * validator's name.
     */
    private Object resolveAndValidate(final ParameterValidator oValidator, Object oValue, Map<String, Object> pGrid, Map<String, Object> pDFEGrid, int gridIndex) throws Resolver.ResolveException, ValidationException
    {
        Object oRetrun = null;
        final boolean isVariable = oValue instanceof String ? !T_TName.IsFullyResolved((String) oValue) : false;
        if (iDelegateResolver != null || !isVariable)
        {
            final String sParameterName = oValidator.getParameterName();

            if (isVariable)
            {
                oValue = new ParameterResolver(iDelegateResolver, pDFEGrid, iJDFSupport).resolve(sParameterName, (String) oValue, gridIndex);
            }

            oRetrun = oValidator.validate(oValue);
            pGrid.put(sParameterName, oRetrun);
        }

        return oRetrun;
    }

    /**
     * The ticket value is used whenever the key is present, even if it resolves to nothing. Only
     * an absent key falls back to the device grid value, which is returned unvalidated and not
     * written into pGrid.
     */
    private Object validateGridOneUpIndex(Map<String, Object> pGrid, ParameterValidator pValidator, Map<String, Object> pGridParameters, Map<String, Object> pDfeGridInfo, int gridIndex) throws ValidationException, Resolver.ResolveException
    {
        Object oValue = null;
        final String name = pValidator.getParameterName();
        if (pGridParameters.containsKey(name))
        {
            oValue = resolveAndValidate(pValidator, pGridParameters.get(pValidator.getParameterName()), pGrid, pDfeGridInfo, gridIndex); 
        }
        else
        {
            oValue = pDfeGridInfo.get(name);
        }
        return oValue;
    }

    /**
     *
     * @param pGrid grid Info values
     * @param pGridParameters validated grid Info parameters
     * @param pDfeGridInfo dfe grid Info parameters
     * @param gridIndex index of the grid being validated
     * @return Grid info value extracted from parameter
     * @throws ValidationException
     * @throws Resolver.ResolveException
     */
    private Hashtable<String, Object> validateGrid(Hashtable<String, Object> pGrid, Hashtable<String, Object> pGridParameters, final Hashtable<String, Object> pDfeGridInfo, final int gridIndex)
        throws ValidationException, Resolver.ResolveException
    {
        // The validator gets bounds -1 and iOneUps.size()-1. A negative result from either source
        // is turned into null just below.
        Integer oneUpIndex = (Integer)validateGridOneUpIndex(pGrid, new RangedIntegerValidator("oneUpIndex", -1, (iOneUps.size()-1)), pGridParameters, pDfeGridInfo, gridIndex);
        if (oneUpIndex != null && oneUpIndex < 0)
        {
            oneUpIndex = null;
        }

        // Without a template there is a single one-up slot, so 0 overrides any ticket or device
        // value.
        if (iSnRTemplate == null)
        {
            oneUpIndex = 0;
        }

        // Hashtable cannot hold null, so no index is expressed by removing the key. This also
        // drops a value that resolveAndValidate wrote.
        if (oneUpIndex == null)
        {
            pGrid.remove("oneUpIndex");
        }
        else
        {
            pGrid.put("oneUpIndex", oneUpIndex);
        }

        // oneUpIndex conditioned parameters
        if (oneUpIndex != null)
        {
            // The selected one-up names two input file indexes into iInputFiles; a missing or
            // negative index means no file in that slot.
            final Hashtable<String, Object> oneUpSettings = iOneUps.get(oneUpIndex);
            Integer inputFileIndex;
            PrintJobValidator.InputFile inputFile;
            PrintJobValidator.FileType ift;
            PrintJobValidator.FileType ift2;

            inputFileIndex = (Integer) oneUpSettings.get(PrintJobValidator.sInputFileIndex);
            inputFile = inputFileIndex == null || inputFileIndex < 0 ? null : iInputFiles.get(inputFileIndex);
            ift = inputFile == null ? null : inputFile.getFileType();

            inputFileIndex = (Integer) oneUpSettings.get(PrintJobValidator.sInputFileIndex2);
            inputFile = inputFileIndex == null || inputFileIndex < 0 ? null : iInputFiles.get(inputFileIndex);
            ift2 = inputFile == null ? null : inputFile.getFileType();

            // Filling options are checked when either file has one of these types, and the results
            // go into the same pGrid. Example: a first index pointing at a VDT file triggers the
            // check even if the second index is -1.
            if (PrintJobValidator.FileType.MULTIPDF.equals(ift) || PrintJobValidator.FileType.MULTIPDFSC.equals(ift) || PrintJobValidator.FileType.VDT.equals(ift) || PrintJobValidator.FileType.MULTIPDF.equals(ift2) || PrintJobValidator.FileType.MULTIPDFSC.equals(ift2) || PrintJobValidator.FileType.VDT.equals(ift2))
            {
                new FillingOptionsValidator(iDelegateResolver, iJDFSupport, pGridParameters, pDfeGridInfo, gridIndex).validate(pGrid);
            }
        }
        return pGrid;
    }

    /**
     * Walks backward from pFrom, clamped to the last index, and returns the first non-null entry.
     * pDefault covers a null list, a negative start, an empty list or a list of nulls. Example:
     * with size 2 and pFrom 5 the walk starts at index 1; if that entry is null, index 0 is tried.
     */
    private Map<String, Object> getNonNullValue(List<? extends Map<String, Object>> pGrids, int pFrom, Map<String, Object> pDefault)
    {
        Map<String, Object> oReturn = null;
        if (pGrids != null && pFrom >= 0)
        {
            int i = pFrom >= pGrids.size() ? pGrids.size() - 1 : pFrom;
            oReturn = null;
            while (i >= 0 && oReturn == null)
                oReturn = (Map<String, Object>) pGrids.get(i--);
        }

        return oReturn == null ? pDefault : oReturn;
    }

    /**
     * Find the next unassigned OneUpIndex.
     * @param pGrids grids whose one up indexes are already assigned
     * @return the first unused one up index, or a string one up index found in the grids
     */
    private Object findNextUnusedOneUp(Vector<Hashtable<String, Object>> pGrids)
    {
        // Collects the assigned non-negative integer indexes; null and negative entries count as
        // unassigned.
        SortedSet<Object> sUsedGrids = new TreeSet<Object>();

        for (final Map<String, Object> grid : pGrids)
        {
            final Object oneUpIndex = grid.get("oneUpIndex");
            // A string index is returned unchanged, so while any grid holds one, every call
            // returns the first such string.
            if (oneUpIndex instanceof String)
            {
                return oneUpIndex;
            }

            // Any other non-Integer value throws ClassCastException here.
            Integer value = (Integer)oneUpIndex;
            if (value != null && value >= 0)
            {
                sUsedGrids.add(value);
            }
        }

        Integer vReturn = null;
        // The lowest free one-up wins. Example: three one-ups with 0 and 2 in use give 1.
        for (int i = 0; i < iOneUps.size(); ++i)
        {
            if (!sUsedGrids.contains(i))
            {
               vReturn = i;
               break;
            }
        }

        // When every one-up is taken, an empty list gets 0; otherwise the last grid's own index is
        // repeated, which is null if that grid is unassigned.
        if (vReturn == null)
        {
            if (pGrids.isEmpty())
            {
                vReturn = 0;
            }
            else
            {
                vReturn = (Integer) pGrids.elementAt(pGrids.size() - 1).get("oneUpIndex");
            }
        }

        return vReturn;
    }

    /**
     * Add a default assignation for one up index if all grid of a plate have undefined one up index
     * @param pGrids grids to complete
     */
    private void addDefaultOneUpAssignment(Vector<Hashtable<String, Object>> pGrids)
    {
        // Ensure at least one grid has one up index
        boolean noOneUpIndexAssigned = true;
        for (final Map<String, Object> grid : pGrids)
        {
            if (grid.get("oneUpIndex") != null)
            {
                noOneUpIndexAssigned = false;
                break;
            }
        }

        // Runs only when no grid has an index at all; a list with even one assigned grid is left
        // as it is.
        if (noOneUpIndexAssigned)
        {
            for (final Map<String, Object> grid : pGrids)
            {
                if (grid.get("oneUpIndex") == null)
                {
                    // Recomputed for each grid, so indexes just given count as used. Example:
                    // three empty grids with two one-ups get 0, then 1, then nothing, because the
                    // full case reads the third grid's own null index.
                    final Object oneUpIndex = findNextUnusedOneUp(pGrids);
                    if (oneUpIndex != null)
                    {
                        grid.put("oneUpIndex", oneUpIndex);
                    }
                }
            }
        }
    }

    /**
     * Works on the given list in place, so the caller's vector and its tables are changed. Null
     * inputs become empty lists.
     */
    private Vector<Hashtable<String, Object>> matchNumberOfTemplateGrids(Vector<Hashtable<String, Object>> pGrids, Vector<Hashtable<String, Object>> pDFEGrids)
    {
        if (pDFEGrids == null)
        {
            pDFEGrids = new Vector<Hashtable<String, Object>>(0);
        }

        if (pGrids == null)
        {
           pGrids = new Vector<Hashtable<String, Object>>();
        }

        // The target size is the template's grid count, or 1 without a template.
        final int nGridsPerPage = iSnRTemplate == null ? 1 : iSnRTemplate.getGrids().size();
        // Default indexes are assigned before padding, so padded grids see them as used.
        addDefaultOneUpAssignment(pGrids);

        int i;
        Hashtable<String, Object> empty = new Hashtable<String, Object>();
        for (i = pGrids.size(); i < nGridsPerPage; ++i)
        {
            // Padding copies the last non-null existing grid. Only when none exist does it fall
            // back to the device grid at the same index, or to an empty table.
            Hashtable<String, Object> grid = (Hashtable<String, Object>) getNonNullValue(pGrids, i, i < pDFEGrids.size() ? pDFEGrids.elementAt(i) : empty);
            if (grid != null)
            {
                // Later changes go to the object UTL_TObjectCopier.Copy returns, not to the source
                // grid.
                grid = (Hashtable<String, Object>) UTL_TObjectCopier.Copy(grid);
                // Each added grid takes the next free one-up. Example: a three-grid template, one
                // ticket grid with index 0 and three one-ups give indexes 0, 1 and 2.
                Object oneUpIndex = findNextUnusedOneUp(pGrids);
                if (oneUpIndex == null)
                {
                    grid.remove("oneUpIndex");
                }
                else
                {
                    grid.put("oneUpIndex", oneUpIndex);
                }
                pGrids.add(grid);
            }
        }

        final int j = pGrids.size();
        // Grids beyond the template count are removed from the end. Example: five grids and a
        // two-grid template keep the first two.
        for (i = nGridsPerPage; i < j; ++i)
        {
            pGrids.remove(pGrids.size() - 1);
        }

        return pGrids;
    }

    @Override
    public Vector<Hashtable<String, Object>> validate(Object pParameter) throws ValidationException, Resolver.ResolveException
    {
        Vector<Hashtable<String, Object>> vGrids;
        try
        {
            // The cast checks only that the value is a Vector, not its element types. A null
            // parameter passes and becomes an empty list, which is then padded.
            vGrids = (Vector<Hashtable<String, Object>>) pParameter;
        }
        catch (ClassCastException cce)
        {
            throw new ValidationException.InvalidParameterException(pParameter, "grids", cce);
        }

        vGrids = matchNumberOfTemplateGrids(vGrids, iDFEGrids);
        Vector<Hashtable<String, Object>> result = new Vector<Hashtable<String, Object>>(vGrids.size());
        for (int i = 0; i < vGrids.size(); ++i)
        {
            // Each grid is validated into a fresh table with its own ticket values and the device
            // grid at the same index, or the nearest earlier non-null one. The output holds only
            // the keys written during validation.
            Hashtable<String, Object> validatedGrid = validateGrid(new Hashtable<String, Object>(), vGrids.elementAt(i), (Hashtable)getNonNullValue(iDFEGrids, i, new Hashtable<String, Object>()), i);
            result.add(validatedGrid);
        }

        return result;
    }

    /**
     * Checks the filling parameters of one grid. Each value either comes from the ticket grid,
     * where it is resolved, validated and written to the destination, or is read from the device
     * grid without validation or writing.
     */
    private static class FillingOptionsValidator
    {
        private final Resolver iDelegateResolver;
        private final JDFSupport iJDFSupport;
        private final Map<String, Object> iTicketParameters;
        private final Map<String, Object> iDFEParameters;
        private final int iGridIndex;

        public FillingOptionsValidator(Resolver pDelegateResolver, JDFSupport pJDFSupport, Map<String, Object> pTicketParameters, Map<String, Object> pDFEParameters, int gridIndex)
        {
            iDelegateResolver = pDelegateResolver;
            iJDFSupport = pJDFSupport;
            iTicketParameters = pTicketParameters;
            iDFEParameters = pDFEParameters;
            iGridIndex = gridIndex;
        }

        private Object resolveAndValidate(final ParameterValidator oValidator, Object oValue, Map<String, Object> pDestinationObject) throws Resolver.ResolveException, ValidationException
        {
            Object oRetrun = null;
            // Same variable rule as the outer resolveAndValidate, using the grid index fixed at
            // construction.
            final boolean isVariable = oValue instanceof String ? !T_TName.IsFullyResolved((String) oValue) : false;
            if (iDelegateResolver != null || !isVariable)
            {
                final String sParameterName = oValidator.getParameterName();

                if (isVariable)
                {
                    oValue = new ParameterResolver(iDelegateResolver, iDFEParameters, iJDFSupport).resolve(sParameterName, (String) oValue, iGridIndex);
                }

                oRetrun = oValidator.validate(oValue);
                pDestinationObject.put(sParameterName, oRetrun);
            }

            return oRetrun;
        }

        private Object validateParameter(Map<String, Object> pDestination, ParameterValidator pValidator) throws ValidationException, Resolver.ResolveException
        {
            Object oValue = null;
            final String name = pValidator.getParameterName();
            // Presence of the key decides the source. A ticket variable that cannot be resolved
            // for lack of a resolver yields null, not the device value.
            if (iTicketParameters.containsKey(name))
            {
                oValue = resolveAndValidate(pValidator, iTicketParameters.get(pValidator.getParameterName()), pDestination);
            }
            else
            {
                oValue = iDFEParameters.get(name);
            }
            return oValue;
        }

        private Object validateGridFillStartDirection(Map<String, Object> pDestination) throws ValidationException, Resolver.ResolveException
        {
            String[] vAllowedValues = {"row", "column"};
            return validateParameter(pDestination, new AllowedValuesValidator<String>("fillingStartDirection", Arrays.asList(vAllowedValues)));
        }

        private Object validateGridFillStartPoint(Map<String, Object> pDestination) throws ValidationException, Resolver.ResolveException
        {
            String[] vAllowedValues = {"topLeft", "topRight", "bottomLeft", "bottomRight"};
            return validateParameter(pDestination, new AllowedValuesValidator<String>("fillingStartPoint", Arrays.asList(vAllowedValues)));
        }

        private Object validateGridFillingMode(Map<String, Object> pDestination) throws ValidationException, Resolver.ResolveException
        {
            final String[] vAllowedValues = {"job", "block"};
            return validateParameter(pDestination, new AllowedValuesValidator<String>("fillingMode", Arrays.asList(vAllowedValues)));
        }

        private Object validateGridFillingGapsActivated(Map<String, Object> pDestination) throws ValidationException, Resolver.ResolveException
        {
            return validateParameter(pDestination, new BooleanValidator("fillingGapsActivated"));
        }

        private Object validateGridFillingBlockUnit(Map<String, Object> pDestination) throws ValidationException, Resolver.ResolveException
        {
            final String[] vAllowedValues = {"job", "row", "sheet", "feet", "meter"};
            return validateParameter(pDestination, new AllowedValuesValidator<String>("fillingBlockUnit", Arrays.asList(vAllowedValues)));
        }

        private Object validateGridFillingBlockSize(Map<String, Object> pDestination) throws ValidationException, Resolver.ResolveException
        {
            return validateParameter(pDestination, new DoubleValidator("fillingBlockSize"));
        }

        private Object validateGridFillingGapUnit(Map<String, Object> pDestination) throws ValidationException, Resolver.ResolveException
        {
            final String[] vAllowedValues = {"row", "sheet", "feet", "meter"};
            return validateParameter(pDestination, new AllowedValuesValidator<String>("fillingGapUnit", Arrays.asList(vAllowedValues)));
        }

        private Object validateGridFillingGapSize(Map<String, Object> pDestination) throws ValidationException, Resolver.ResolveException
        {
            return validateParameter(pDestination, new DoubleValidator("fillingGapSize"));
        }

        /**
         * The order matters because later checks depend on returned values: the block unit decides
         * whether gap settings are looked at, and gapsActivated decides whether gap unit and size
         * are. Example: unit "row" with no gapsActivated checks gap unit and size, while "job"
         * skips all gap settings.
         */
        public Map<String, Object> validate(Map<String, Object> pDestination) throws ValidationException, Resolver.ResolveException
        {
            validateGridFillStartDirection(pDestination);
            validateGridFillStartPoint(pDestination);
            validateGridFillingMode(pDestination);
            final String fillBlockUnit = (String) validateGridFillingBlockUnit(pDestination);
            // Block size is checked for every unit, including "job".
            validateGridFillingBlockSize(pDestination);
            // A null block unit is not "job", so the gap settings are examined in that case too.
            if (!"job".equals(fillBlockUnit))
            {
                final Boolean gapsActivated = (Boolean) validateGridFillingGapsActivated(pDestination);
                // A missing flag counts as activated.
                if (gapsActivated == null || gapsActivated.booleanValue())
                {
                    validateGridFillingGapUnit(pDestination);
                    validateGridFillingGapSize(pDestination);
                }
            }
            return pDestination;
        }
    }
}
