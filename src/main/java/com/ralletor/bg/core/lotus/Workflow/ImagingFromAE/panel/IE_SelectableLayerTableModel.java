/*
 * Keeps a Boolean "Selected" flag on each layer hashtable, shows it as an editable first column,
 * and keeps it in step with the options model's "LayerSelectionCriteria" predicate. When layers
 * are loaded, the "LayerSelection" option picks the source of the flags: "FromFile" copies each
 * layer's "Printable" value, and any other value evaluates the stored predicate on each layer.
 * User changes (one row or all rows) set flags by processing step and pass them on to group rows.
 * Then updateOption rebuilds the predicate from the selected steps, and updateRows refreshes the
 * table. The iDefaultSelection field, set on each load, decides whether updateOption stores a
 * predicate or null.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class IE_SelectableLayerTableModel extends IE_LayerTableModel {

	private static final long serialVersionUID = 1L;
	/**
	 * Key for the selection flag in both the layer hashtables and the converted data rows.
	 */
	public static String sSelected = "Selected";
	/**
	 * True while the flags follow "Printable"; in that state updateOption stores null as the
	 * criteria instead of building a predicate.
	 */
	private boolean iDefaultSelection = true;

	public IE_SelectableLayerTableModel(IE_OptionsModel aModel) {
		super(aModel);
	}

	@Override
	public void setLayers(Vector<Hashtable<String, Object>> aLayers) {
		super.setLayers(aLayers);
		// Used when the option is missing or is not a String, so a null option leads to the
		// default selection.
		String layerSelection = "FromFile";
		Object o = iModel.getOption("LayerSelection");
		if (o instanceof String) {
			layerSelection = (String) o;
		}

		if (layerSelection.equalsIgnoreCase("FromFile")) {
			iDefaultSelection = true;
			setDefaultSelection();
		} else {
			iDefaultSelection = false;

			BG_TPredicateEvaluator predEval = new BG_TPredicateEvaluator();
			BG_IPredicate selectionPredicates = (BG_IPredicate) iModel.getOption("LayerSelectionCriteria");
			// If the stored predicate cannot be evaluated, the flags are left as they were and no
			// refresh happens here, although iDefaultSelection is already false.
			if (predEval.canEvaluate(selectionPredicates)) {
				BG_IDictionary dictionary = iModel.getLayersDictionary();
				for (Hashtable<String, Object> layer : iLayers) {
					// Only the flags are set from the predicate; updateOption is not called, so
					// the stored criteria stay as they were loaded.
					boolean value = predEval.evaluate(layer, selectionPredicates, dictionary);
					layer.put(sSelected, value);
				}
				updateRows();
			}
		}
	}

	@Override
	public HashMap<String, DataEntry> convertLayerToDataRow(Hashtable<String, Object> aLayer) {
		HashMap<String, DataEntry> dataRow = super.convertLayerToDataRow(aLayer);
		// A layer with no Boolean flag is shown as selected.
		Boolean selected = Boolean.TRUE;
		Object o = aLayer.get(sSelected);
		if (o instanceof Boolean) {
			selected = (Boolean)o;
		}
		DataEntry de = new DataEntry(selected, selected);
		dataRow.put(sSelected, de);
		return dataRow;
	}

	/**
	 * Only layers with a non-null processing step are checked; for those, a missing or non-Boolean
	 * flag throws on the cast or unboxing and counts as not selected. An empty layer list gives
	 * true.
	 */
	public boolean allSelected() {
        for (Hashtable<String, Object> layer : iLayers) {
            String pStep = getProcessingStep(layer);
            if (pStep != null) {
                try {
                    boolean selection = (Boolean) layer.get(sSelected);
                    if (!selection) {
                        return false;
                    }
                }
                catch (Exception e) {
                    return false;
                }
            }
        }
        return true;
    }

	/**
	 * Sets the flag on every layer, including group rows, and then rebuilds the criteria and
	 * refreshes the rows.
	 */
	public void selectAll(boolean aSetSelected) {
		for (Hashtable<String, Object> layer : iLayers) {
			layer.put(sSelected, aSetSelected);
		}
		updateOption();
		updateRows();
	}

	/**
	 * Takes the Boolean in column 0 of the row and the row's TYPE value as the processing step,
	 * then applies that flag to every layer with the same step and to any related group.
	 */
	public void setSelection(int aRowIndex)
	{
		Object o = getValueAt(aRowIndex, 0);
		if (o instanceof Boolean)
		{
			Boolean selection = (Boolean) o;
			String procStep = (String) getDataValue(aRowIndex, LayerTableHeader.TYPE.toString());
			setSelection(procStep, selection);
			updateOption();
			updateRows();

		}
	}

    /**
     * A layer whose "Printable" is missing or not a Boolean throws on the cast; it is then marked
     * both not printable and not selected.
     */
    public void setDefaultSelection()
    {
        for (Hashtable<String, Object> layer : iLayers) {
        	try {
        		boolean printable = (Boolean) layer.get("Printable");
        		layer.put(sSelected, printable);
        	} catch (Exception e) {
        		layer.put("Printable", Boolean.FALSE);
        		layer.put(sSelected, Boolean.FALSE);
        	}
        }
        updateOption();
        updateRows();
    }

    @Override
	public boolean isCellEditable(int aRow, int aColumn)
	{
		boolean retval = false;
		if (aColumn == 0) {
			retval = true; // allow selection checkbox to be changed
		}
		return retval;
	}

    @Override
	public Class<?> getColumnClass(int columnIndex)
	{
		// Boolean.class makes the table draw column 0 as a checkbox; the class of column 1 comes
		// from the value in the first row.
		if (columnIndex == 0)
		{
			return Boolean.class;
		}
		else if (columnIndex == 1)
		{
			return getValueAt(0, columnIndex).getClass();
		}
		return super.getColumnClass(columnIndex);
	}

	 /**
	  * Example: with the steps "Cyan" and "Die Cut" selected, values becomes Cyan;"Die Cut", and
	  * the criteria become an AND wrapping an AND around one PROCESSING_STEP IS comparison. With
	  * no steps selected, the stored predicate matches only an empty PROCESSING_STEP.
	  */
	 private void updateOption()
	    {
	        BG_TCompoundPredicate predicate = null;
	        if (!iDefaultSelection) {
	            Vector<String> procSteps = getSelectedProcessingSteps();
	            Vector<BG_IPredicate> predicateConditions = new Vector<BG_IPredicate>();
	            String values = "";
	            for (int i = 0; i < procSteps.size(); i++)
	            {
	                if (i != 0)
	                    values += ";";
	                String s = procSteps.elementAt(i);
	                // The semicolon separates values, so a step that contains a space or a
	                // semicolon is put in quotes.
	                if (s.contains(" ") || s.contains(";"))
	                    s = "\"" + s + "\"";
	                values += s;
	            }

	            if (!values.isEmpty()) {
	                BG_TComparisonPredicate predicateProcSteps = new BG_TComparisonPredicate("PROCESSING_STEP", new BG_TStringRule(BG_TStringRule.Operator.IS, values));
	                predicateConditions.add(predicateProcSteps);
	            }

	            if (predicateConditions.size() > 0)
	            {
	                BG_IPredicate[] conditions = predicateConditions.toArray(new BG_IPredicate[predicateConditions.size()]);
	                predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] { new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, conditions) });
	            }
	            else
	            {
	                // no valid processing step selected... so select nothing
	                predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] { new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, new BG_IPredicate[] { new BG_TComparisonPredicate("PROCESSING_STEP", new BG_TStringRule(BG_TStringRule.Operator.EMPTY, ""))})});
		        }
	        }
	        iModel.setOption("LayerSelectionCriteria", predicate);
	    }

    /**
     * Collects the non-empty steps of selected layers in layer order and keeps duplicates, so two
     * selected "Cyan" layers give "Cyan" twice. A layer with a missing or non-Boolean flag is
     * skipped through the empty catch.
     */
    private Vector<String> getSelectedProcessingSteps()
    {
        Vector<String> procSteps = new Vector<String>();
        for (Hashtable<String, Object> layer : iLayers)
        {
            try {
                boolean selection = (Boolean) layer.get(sSelected);
                if (selection) {
                    String p = getProcessingStep(layer);
                    if (!StringUtils.isEmpty(p)) {
                        procSteps.add(p);
                    }
                }
            } catch (Exception e) {
            }
        }
        return procSteps;
    }

    /**
     * Three passes: layers whose step equals procStep exactly (case-sensitive); then, if procStep
     * is itself a group, every member of that group and the group row; then, for each group that
     * lists procStep as a subtype, the group row is recomputed. procStep must not be null, because
     * equals is called on it.
     */
    private void setSelection(String procStep, boolean selection)
    {
        for (Hashtable<String, Object> layer : iLayers) {
            if (procStep.equals(getProcessingStep(layer))) {
                layer.put(sSelected, selection);
            }
        }

        if (iProcessingStepGroups.contains(procStep)) {
            setSelectionOfLayersInGroup(procStep, selection);
        }

        for (String g : iProcessingStepGroups) {
            List<String> subTypes = Arrays.asList(iProcessingStepTypes.get(g));
            if (subTypes.contains(procStep)) {
                setGroupSelection(g, selection);
            }
        }
    }

    /**
     * Members are the layers whose "ProcStepsGroup" matches the name, ignoring case. In both
     * branches the group row ends up true only when every member is checked. For example, with
     * aSelection false and members {true, false}, both allAreSame and allAreChecked are false, so
     * the group is unchecked. With no members, the group takes aSelection.
     */
    private void setGroupSelection(String aGroupName, boolean aSelection)
    {
        boolean allAreSame = true;
        boolean allAreChecked = true;
        for (Hashtable<String, Object> layer : iLayers) {
            if (StringUtils.equalsIgnoreCase((String) layer.get("ProcStepsGroup"), aGroupName)) {
                boolean value = (Boolean) layer.get(sSelected);
                if (!value) allAreChecked = false;
                if (value != aSelection)
                {
                    allAreSame = false;
                }
            }
        }
        Hashtable<String, Object> group = getLayer(aGroupName);
        if (group != null) {
	        if (allAreSame) {
	            group.put(sSelected, aSelection);
	        } else {
	        	group.remove(sSelected);
	            group.put(sSelected, allAreChecked);
	        }
        }
    }

    /**
     * Matches members by "ProcStepsGroup" and the group row itself by "Name", both ignoring case.
     */
    private void setSelectionOfLayersInGroup(String aGroupName, boolean aSelection)
    {
        for (Hashtable<String, Object> layer : iLayers) {
            if (StringUtils.equalsIgnoreCase((String) layer.get("ProcStepsGroup"), aGroupName)
                    || StringUtils.equalsIgnoreCase((String) layer.get("Name"),aGroupName)  ) {
                layer.put(sSelected, aSelection);
            }
        }
    }
}
