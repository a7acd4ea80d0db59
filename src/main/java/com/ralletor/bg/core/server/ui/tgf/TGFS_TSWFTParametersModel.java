/*
 * Holds the ordered, mutable list of parameters that the list table model reads straight from
 * getParameters. Nothing in this class fires table events when the list changes.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.util.ArrayList;
import java.util.List;

public class TGFS_TSWFTParametersModel {

    private ArrayList<TGFS_TSWFTParameter> iParameters = new ArrayList<TGFS_TSWFTParameter>();

    public TGFS_TSWFTParametersModel() {
    }

    /////////////////////////////
    // Parameter add and remove

    public void addParameter(TGFS_TSWFTParameter aParameter) {
        iParameters.add(aParameter);
    }

    public void addParameters(List<TGFS_TSWFTParameter> aParameters) {
        // Appends in the given list's order; duplicates are kept.
        iParameters.addAll(aParameters);
    }

    public void replaceParameter(TGFS_TSWFTParameter aParameter, TGFS_TSWFTParameter aOtherParameter) {
        // aParameter must be in the list. Otherwise indexOf returns -1 and ArrayList.set throws
        // IndexOutOfBoundsException.
        int index = iParameters.indexOf(aParameter);
        iParameters.set(index, aOtherParameter);
    }

    public void removeParameter(TGFS_TSWFTParameter aParameter) {
        // Removes only the first element equal to aParameter; when none matches, the list is
        // unchanged.
        iParameters.remove(aParameter);
    }

    public TGFS_TSWFTParameter getParameter(int aIndex) {
        return iParameters.get(aIndex);
    }

    /////////////////////
    // Parameter access

    public TGFS_TSWFTParameter getCorrespondingParameter(TGFS_TSWFTParameter aParameter) {
        TGFS_TSWFTParameter correspondingParameter = null;

        for (TGFS_TSWFTParameter parameter : iParameters) {
            if (parameter.equals(aParameter)) {
                correspondingParameter = parameter;
                break;
            }
        }

        return correspondingParameter;
    }

    public ArrayList<TGFS_TSWFTParameter> getParametersByName(String aParameterName) {
        ArrayList<TGFS_TSWFTParameter> parameters = new ArrayList<TGFS_TSWFTParameter>();

        for (TGFS_TSWFTParameter parameter : iParameters) {
            // Uses an exact, case-sensitive name match and returns an empty list when nothing
            // matches.
            if (parameter.getName().equals(aParameterName)) {
                parameters.add(parameter);
            }
        }

        return parameters;
    }

    public ArrayList<TGFS_TSWFTParameter> getParameters() {
        // Returns the live list itself, so any change made through it changes this model and what
        // the table shows.
        return iParameters;
    }
}
