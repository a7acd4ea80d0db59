/*
 * Wraps one parameter of a workflow step so it can be published as a parameter of the enclosing
 * model. A non-negative index selects one option of a multi-option parameter. A negative index
 * means the whole parameter, and single-value lookups then use option 0. createPublicParameter
 * builds the published copy and passes option names and predicate attributes through the model's
 * getUniqueParameterName. Display names set here override those of the wrapped parameter. The
 * table editor and renderer are built lazily by constructing a UI class through reflection and
 * seeding it with the parameter's current value.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TParameterNotFoundException;
import com.ralletor.bg.core.server.ticket.AT_TParameterPathParser;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IPredicateConverter;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TPredicateConverter;

import java.util.List;
import java.util.Vector;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

class TGFS_TSWFTPublishable
    implements TGFS_IPublishable {

    private final TGFS_TPublicParametersModel iParameterModel;

    private final AT_TPublicParameter iParameter;

    /** In dependency injection style,
     *  the link to the application is using this interface
     */
    private final TGFS_ISimpleUIServiceProvider iProvider;

    /**
     * Position of the wrapped option in the parameter's option list, or negative to wrap every
     * option.
     */
    private final int iParameterIndex;

    private final TGFS_TPublicParameterHelper iPublicParameterHelper;

    /**
     * Created on first request by createEditor; editor and renderer are separate instances, each
     * over its own UI object.
     */
    private TGFS_TAbstractPublishableEditor iEditor;
    private TGFS_TAbstractPublishableEditor iRenderer;

    /**
     * Null until a display name is set; while null, the wrapped parameter's display names are
     * used.
     */
    private Vector<String> iDisplayNames = null;

    private final String iDeviceName;

    private final BG_TFileInfo[] iInputs;

    public TGFS_TSWFTPublishable(
        AT_TPublicParameter aParameter,
        TGFS_TPublicParametersModel aParameterModel,
        int aParameterIndex,
        TGFS_ISimpleUIServiceProvider aProvider,
        TGFS_TPublicParameterHelper aPublicParameterHelper,
        String aDeviceName,
        BG_TFileInfo[] aInputs
        ) {

        iParameter = aParameter;

        iParameterModel = aParameterModel;
        iParameterIndex = aParameterIndex;

        iProvider = aProvider;
        iPublicParameterHelper = aPublicParameterHelper;

        iDeviceName = aDeviceName;
        iInputs = aInputs;
    }

    /**
     * A non-negative index gives a one-option parameter. Its option name is the unique name of the
     * selected option, and its type comes from the restricted values at that index or from
     * getTypeInfo. A negative index gives a deep copy of the whole parameter with every option
     * name made unique, display-name overrides applied, and one popup type per option when
     * restricted values exist.
     */
    public AT_TPublicParameter createPublicParameter() {
        if (this.iParameterIndex >= 0) {
            int sz = 1;
            Vector<String>optionNames = new Vector<String>(sz);
            String uniqueParameterName = getPublicParametersModel().getUniqueParameterName(getOptionName());
            optionNames.add(uniqueParameterName);

            AT_ITypeInfo type;
            final Vector<AT_TRestrictedValue> restrictedValues;
            restrictedValues = iParameter.getRestrictedValues();

            // Popup labels are the value names and popup entries are each value's element at
            // iParameterIndex; with values A and B and index 2, the popup lists A and B mapped to
            // their element 2. The cast requires those elements to be strings.
            if (restrictedValues != null && !restrictedValues.isEmpty()) {
                Vector<String> popupOptions = new Vector<String>(restrictedValues.size());
                Vector<String> popupValues = new Vector<String>(restrictedValues.size());
                for(AT_TRestrictedValue value: restrictedValues) {
                    popupOptions.add(value.getName());
                    popupValues.add((String) value.getValues().elementAt(iParameterIndex));
                }
                type = new AT_TPopupType(popupOptions, popupValues);
            } else {
                type = getTypeInfo();
            }

            Vector<AT_ITypeInfo> typeInfos = new Vector<AT_ITypeInfo>(sz);
            typeInfos.add(type);

            AT_TPublicParameter newParameter = new AT_TPublicParameter();
            newParameter.setDisplayName(getDisplayName());
            newParameter.setUserDisplayName(iParameter.getUserDisplayName());
            newParameter.setOptionNames(optionNames);
            newParameter.setTypeInfos(typeInfos);
            newParameter.setVisibleIfPredicate(iParameter.getVisibleIfPredicate());
            newParameter.setEnabledIfPredicate(iParameter.getEnabledIfPredicate());

            // Each rule's attribute goes through the same getUniqueParameterName mapping as the
            // option names, so the visibility and enabling predicates keep matching the renamed
            // options.
            if (newParameter.getVisibleIfPredicate() != null
                    || newParameter.getEnabledIfPredicate() != null) {

                BG_TPredicateConverter converter = new BG_TPredicateConverter();
                converter.setConverter(BG_IRule.class, new PredicateAttributeConverter(this.getPublicParametersModel()));
                newParameter.setVisibleIfPredicate(converter.convert(newParameter.getVisibleIfPredicate()));
                newParameter.setEnabledIfPredicate(converter.convert(newParameter.getEnabledIfPredicate()));
            }

            return newParameter;

        } else {

            Vector<String> optionNames = new Vector<String>();
            for (String optionName : iParameter.getOptionNames()) {
                String uniqueParameterName = getPublicParametersModel().getUniqueParameterName(optionName);
                optionNames.add(uniqueParameterName);
            }

            // Working on a deep copy keeps the renamed options and replaced display names off the
            // wrapped parameter.
            AT_TPublicParameter newParameter = (AT_TPublicParameter) UTL_TObjectCopier.Copy(iParameter);

            newParameter.setOptionNames(optionNames);

            // Overrides replace entries position by position, and null entries are skipped; the
            // copy's display-name list must be at least as long as iDisplayNames, or Vector.set
            // throws.
            if(iDisplayNames != null) {
                // The loop body is the following if statement.
                for(int i = 0; i < iDisplayNames.size(); i++)

                if(iDisplayNames.get(i) != null) {
                    newParameter.getDisplayNames().set(i, iDisplayNames.get(i));
                }
            }

            Vector<AT_TRestrictedValue> restrictedValues = newParameter.getRestrictedValues();
            if(restrictedValues != null && !restrictedValues.isEmpty()) {
                // Builds one popup per option: for option i the popup entries are element i of
                // each restricted value, and this list replaces the copied type infos.
                Vector<AT_ITypeInfo> typeInfos = new Vector<AT_ITypeInfo>(optionNames.size());
                for(int i = 0; i < optionNames.size(); i++) {
                    Vector<String> popupOptions = new Vector<String>(restrictedValues.size());
                    Vector<String> popupValues = new Vector<String>(restrictedValues.size());
                    for(AT_TRestrictedValue value: restrictedValues) {
                        popupOptions.add(value.getName());
                        popupValues.add((String) value.getValues().elementAt(i));
                    }
                    typeInfos.add(new AT_TPopupType(popupOptions, popupValues));
                }
                newParameter.setTypeInfos(typeInfos);
            }

            if (newParameter.getVisibleIfPredicate() != null
                    || newParameter.getEnabledIfPredicate() != null) {

                BG_TPredicateConverter converter = new BG_TPredicateConverter();
                converter.setConverter(BG_IRule.class, new PredicateAttributeConverter(this.getPublicParametersModel()));
                newParameter.setVisibleIfPredicate(converter.convert(newParameter.getVisibleIfPredicate()));
                newParameter.setEnabledIfPredicate(converter.convert(newParameter.getEnabledIfPredicate()));
            }

            return newParameter;
        }
    }

    // Read method

    public boolean getAllowPublicParameterSupport() {
        //a swft parameter can always be a public parameter
        return true;
    }

    /**
     * A non-null override in slot 0 wins. Otherwise it uses the wrapped parameter's display name
     * at the option index (0 when negative), or the option name when the display-name list is too
     * short. With index 3 and two display names, option name 3 is returned.
     */
    public String getDisplayName() {
        if(this.iDisplayNames != null) {
            if(!this.iDisplayNames.isEmpty()) {
                if(this.iDisplayNames.get(0) != null) {
                    return this.iDisplayNames.get(0);
                }
            }
        }

        int idx = iParameterIndex ;
        if (iParameterIndex < 0) {
            idx = 0 ;
        }

        String displayName;
        if (iParameter.getDisplayNames().size() > idx) {
            displayName = iParameter.getDisplayNames().elementAt(idx);
        } else {
            displayName = iParameter.getOptionNames().elementAt(idx);
        }
        return displayName;
    }

    /**
     * A negative index uses the first option name.
     */
    public String getOptionName() {
        String optionName;
        if (iParameterIndex < 0) {
            optionName = iParameter.getOptionNames().firstElement();
        } else {
            optionName = iParameter.getOptionNames().elementAt(iParameterIndex);
        }
        return optionName;
    }

    public TableCellEditor getPublicParamEditor() {
        if(iEditor == null) {
            iEditor = createEditor();
        }

        return iEditor;
    }

    public TableCellRenderer getPublicParamRenderer() {
        if(iRenderer == null) {
            iRenderer = createEditor();
        }

        return iRenderer;
    }

    public TGFS_TPublicParametersModel getPublicParametersModel() {
        return iParameterModel;
    }

    // Write method

    public void setAllowPublicParameterSupport(boolean aAllowPublicParameterSupport) {
        // do nothing
    }

    /**
     * Only slot 0 is written, so later entries from setDisplayNames are kept.
     */
    public void setDisplayName(String aDisplayName) {
        if(this.iDisplayNames == null) {
            this.iDisplayNames = new Vector<String>();
        }

        if(this.iDisplayNames.isEmpty()) {
            this.iDisplayNames.add(aDisplayName);
        } else {
            this.iDisplayNames.set(0, aDisplayName);
        }
    }

    /**
     * Returns the list itself, so changes made by the caller affect this object's overrides or,
     * while none exist, the wrapped parameter's names.
     */
    public List<String> getDisplayNames() {
        if(iDisplayNames == null) {
            return iParameter.getDisplayNames();
        }

        return iDisplayNames;
    }

    /**
     * Creates the override list on first use; afterwards it clears the list and fills it with the
     * given names.
     */
    public void setDisplayNames(List<String> aNewDisplayNames) {
        if(iDisplayNames == null) {
            iDisplayNames = new Vector<String>();
        } else {
            iDisplayNames.clear();
        }

        iDisplayNames.addAll(aNewDisplayNames);
    }

    /**
     * No type infos give an implicit simple type; otherwise it uses the entry at the option index,
     * or the first entry when the index is negative.
     */
    public AT_ITypeInfo getTypeInfo() {
        AT_ITypeInfo typeInfo = null;
        Vector<AT_ITypeInfo> typeInfos = iParameter.getTypeInfos();
        if (typeInfos == null || typeInfos.isEmpty()) {
            typeInfo = new AT_TSimpleType(AT_TSimpleType.Type.Implicit);
        } else {
            if (iParameterIndex < 0) {
                typeInfo = typeInfos.firstElement();
            } else {
                typeInfo = typeInfos.elementAt(iParameterIndex);
            }
        }

        return typeInfo;
    }

    /**
     * Type info is taken at the option index, but restricted values replace it with a popup built
     * the same way as in createPublicParameter. Returns null when the UI cannot be created, has no
     * component, or throws while being seeded; such exceptions are printed.
     */
    private TGFS_TAbstractPublishableEditor createEditor() {
        TGFS_TAbstractPublishableEditor editor = null;

        int idx = iParameterIndex;
        if (iParameterIndex < 0) {
            idx = 0;
        }

        AT_ITypeInfo typeInfo = null;
        final Vector<AT_ITypeInfo> typeInfos;
        typeInfos = iParameter.getTypeInfos();
        if (typeInfos != null && !typeInfos.isEmpty()) {
            typeInfo = typeInfos.elementAt(idx);
        }

        final Vector<AT_TRestrictedValue> restrictedValues;
        restrictedValues = iParameter.getRestrictedValues();
        if (!restrictedValues.isEmpty()) {
            Vector<String> popupOptions = new Vector<String>(restrictedValues.size());
            Vector<String> popupValues = new Vector<String>(restrictedValues.size());
            for(AT_TRestrictedValue value: restrictedValues) {
                popupOptions.add(value.getName());
                popupValues.add((String) value.getValues().elementAt(idx));
            }
            typeInfo = new AT_TPopupType(popupOptions, popupValues);
        }

        TGFS_ISimpleUI simpleUI;
        simpleUI = getSimpleUI(getDisplayName(), typeInfo, iDeviceName, iInputs);

        if (simpleUI != null && simpleUI.getUI() != null) {
            try {
                Object value;
                // The UI is seeded with the current value before it is wrapped, so the editor
                // opens showing that value.
                value = getParameterValue(iParameter);
                simpleUI.update(value);

                editor = new Editor(simpleUI);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return editor;
    }

    /**
     * With restricted values, the value is the name of the entry at the parameter's default index;
     * with values A and B and default 1, that is B. Otherwise the helper looks it up under the
     * unique name of the first option.
     */
    private Object getParameterValue(AT_TPublicParameter aParameter)
        throws AT_TParameterPathParser.ParameterPathSyntaxException,
            AT_TParameterNotFoundException {

        Object parameterValue = null;

        final List<AT_TRestrictedValue> restrictedValues;
        restrictedValues = aParameter.getRestrictedValues();
        if(restrictedValues.size() > 0) {
            parameterValue = restrictedValues.get(aParameter.getDefault()).getName();

        } else {
            String optionName;
            optionName = aParameter.getOptionNames().firstElement();

            String uniqueParameterName;
            uniqueParameterName = getPublicParametersModel().getUniqueParameterName(optionName);

            parameterValue = iPublicParameterHelper.getParameterValue(uniqueParameterName);
        }

        return parameterValue;
    }

    private TGFS_ISimpleUI getSimpleUI(String aParameterName, AT_ITypeInfo aParameterTypeInfo,
                    String aDeviceName, BG_TFileInfo[] aInput) {

        TGFS_ISimpleUI simpleUI = null;

        // The class is loaded by name at run time, and its constructor must take exactly these
        // five parameter types. Any failure in loading or construction is printed and null is
        // returned.
        try {
            // use the Class-API for the UI and the servicebroker,
            // to create the simpleUI with constructor arguments (this.iProvider)

            simpleUI = (TGFS_ISimpleUI) Class.forName("com.ralletor.bg.core.server.ui.tgc.TGC_TSimpleUI")
                                            .getConstructor(String.class, AT_ITypeInfo.class, TGFS_ISimpleUIServiceProvider.class, String.class, BG_TFileInfo[].class)
                                            .newInstance(getDisplayName(), aParameterTypeInfo, iProvider, aDeviceName, aInput);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return simpleUI;
    }

    /**
     * Registered for BG_IRule, it casts each predicate it receives to BG_TComparisonPredicate and
     * returns the result of withAttribute with the model's unique name for the attribute.
     */
    private static class PredicateAttributeConverter implements BG_IPredicateConverter {

        private TGFS_TPublicParametersModel mModel;

        public PredicateAttributeConverter(TGFS_TPublicParametersModel aModel) {
            mModel = aModel;
        }

        public BG_IPredicate convert(BG_IPredicate aPredicate) {
            final BG_TComparisonPredicate tgfPredicate;
            tgfPredicate = (BG_TComparisonPredicate)aPredicate;

            String attribute = tgfPredicate.getAttribute();
            attribute = mModel.getUniqueParameterName(attribute);

            BG_IPredicate automationPredicate;
            automationPredicate = tgfPredicate.withAttribute(attribute);

            return automationPredicate;
        }
    }

    /**
     * Hands the simple UI's component to the base editor and passes launch and update straight to
     * the simple UI.
     */
    private static class Editor extends TGFS_TAbstractPublishableEditor {

        private TGFS_ISimpleUI iSimpleUI;

        public Editor(TGFS_ISimpleUI aSimpleUI) {
            super(aSimpleUI.getUI());
            iSimpleUI = aSimpleUI;
        }

        protected Object launch() {
            return iSimpleUI.launch();
        }

        protected void update(Object aObject) {
            iSimpleUI.update(aObject);
        }
    }
}
