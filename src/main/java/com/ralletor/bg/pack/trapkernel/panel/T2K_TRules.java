/*
 * Serves the ordered list of trapping rules to a Swing list. Element 0 is the default rule built
 * from the scan options model, and the elements after it are individual rules. update rebuilds the
 * list from the model's options and their "rules" vector. The edit methods change the list and
 * fire list events. updateModel writes the default rule's values and the individual rules back
 * into the model's options. The move methods keep the default rule at index 0.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;

public class T2K_TRules extends AbstractListModel
{
    /**
     *
     * @uml.property   name="iModel"
     */
    T2K_TScanOptionsModel iModel;
    /**
     *
     * @uml.property   name="iRules"
     */
    Vector iRules = null;

    public T2K_TRules(T2K_TScanOptionsModel aModel)
    {
        iModel = aModel;
    }

    /**
     * Getter of the property <tt>RuleVector</tt>
     * @return  Returns the iRules.
     * @uml.property  name="iRules"
     */
    public Vector getRuleVector()
    {
        return iRules;
    }

    /**
     * Drops every rule and rebuilds the list from the model. A "rules" entry that is missing or
     * BG_TAnyNull leaves only the default rule. The fired interval covers the whole new list.
     */
    public void update()
    {
        InitRules();
        if (iModel != null)
        {
            Vector lRulesHashTable = null;
            Hashtable lGlobalRules = iModel.getOptions();
            Object lRules = lGlobalRules.get("rules");
            if (lRules != null && !(lRules instanceof BG_TAnyNull))
            {
                lRulesHashTable = (Vector)lRules;
            }
            createRules(lRulesHashTable, lGlobalRules);
        }
        fireIntervalAdded(this,0,iRules.size()-1);
    }

    private void createRules(Vector aRulesHashTable, Hashtable aGlobalRules)
    {
        if (aRulesHashTable == null)
            return;

        for (int i = 0; i < aRulesHashTable.size(); i++)
        {
            // Null entries are skipped. Every other entry becomes a rule whose missing options
            // come from the global options.
            Hashtable lRuleHash = (Hashtable) aRulesHashTable.elementAt(i);
            if (lRuleHash == null)
                continue;
            T2K_TRule lRule = new T2K_TRule(lRuleHash, aGlobalRules);
            iRules.addElement(lRule);
        }
    }

    /**
     * The default rule's values go straight into the global table, and the rules from index 1 on
     * become a vector of hashtables under "rules". "rules" is set to BG_TAnyNull first, so a list
     * holding only the default rule leaves that marker.
     */
    public void updateModel()
    {
        if (iModel == null)
            return;

        Hashtable lGlobalRules = iModel.getOptions();
        // Clear list of individual rules
        lGlobalRules.put("rules",BG_TAnyNull.sInstance);
        // Save new option values
        if (iRules != null)
        {
            //---- Modify default rule
            getDefaultRule().getOptions(lGlobalRules);

            //---- Create individual rules
            int lNumberOfRules = getSize();
            if (lNumberOfRules <= 1)
                return;

            Vector lInserRuleInstance = new Vector();
            for (int i = 1; i < lNumberOfRules; i++)
            {
                T2K_TRule lRule = getRule(i);
                Hashtable lRuleOptions = new Hashtable();
                lRule.getOptions(lRuleOptions);
                // colorpair options are stored in the colorPair hashtable
                Hashtable lColorPairOptions = (Hashtable)UTL_TObjectCopier.Copy(lRule.getColorPair());
                lColorPairOptions.put("leftColorString",lRule.getLeftColorString());
                lColorPairOptions.put("rightColorString",lRule.getRightColorString());
                lRuleOptions.put("colorPair",lColorPairOptions);
                lInserRuleInstance.addElement(lRuleOptions);
            }
            lGlobalRules.put("rules",lInserRuleInstance);
        }
    }

    /**
     * Returns the length of the list.
     */
    @Override
    public int getSize()
    {
        if (iRules ==  null)
            return 0;

        return (iRules.size());
    }

    /**
     * Returns the value at the specified index.
     */
    @Override
    public Object getElementAt(int index)
    {
        // An index at or past the end gives null. A negative index reaches Vector.elementAt, which
        // throws.
        if (iRules == null)
            return null;
        if (index >= iRules.size())
            return null;

        return iRules.elementAt(index);
    }

    /* Get rule at index (0 based)
     */
    public T2K_TRule getRule(int aIndex)
    {
        return (T2K_TRule)getElementAt(aIndex);
    }

    public T2K_TRule getDefaultRule()
    {
        return (T2K_TRule)getElementAt(0);
    }

    public void removeRule(int aIndex)
    {
        if (iRules == null)
            return ;

        if (aIndex >= iRules.size())
            return ;

        iRules.removeElementAt(aIndex);
        fireIntervalRemoved(this,aIndex,aIndex);
    }

    /**
     * The new rule copies the default rule's options, gets the wildcard color pair and is not
     * added to the list; pass it to addRule. Returns null before update has filled the list.
     */
    public T2K_TRule newRule()
    {
        T2K_TRule lDefaultRule = getDefaultRule();
        if (lDefaultRule == null)
            return null;

        T2K_TRule lNewRule = new T2K_TRule(lDefaultRule, false);
        return lNewRule;
    }

    /**
     * Inserts right after the selected row, or appends when aSelectedIndex is negative, and
     * returns the new row. Example: a selection of 2 puts the rule at 3 and shifts the old rows
     * from 3 on down by one. Returns -1 before update has run.
     */
    public int addRule(T2K_TRule aRule, int aSelectedIndex)
    {
        if (iRules == null)
            return -1;

        if (aSelectedIndex >= 0)
        {
            iRules.insertElementAt(aRule,aSelectedIndex+1);
            fireIntervalAdded(this,aSelectedIndex+1,aSelectedIndex+1);
            return aSelectedIndex+1;
        }
        iRules.addElement(aRule);
        fireIntervalAdded(this,iRules.size()-1,iRules.size()-1);
        return iRules.size()-1;
    }

    public void fireRuleChanged(int aChangedIndex)
    {
        fireContentsChanged(this,aChangedIndex,aChangedIndex);
    }

    public int moveUp(int aIndex)
    {
        if (aIndex<=1)
        {
            // default rule cannot be moved
            // and no rule can be moved above it
            return aIndex;
        }
        //Swap aIndex and aIndex-1
        Object lRule = iRules.elementAt(aIndex);
        iRules.setElementAt(iRules.elementAt(aIndex-1),aIndex);
        iRules.setElementAt(lRule,aIndex-1);
        // Example: moveUp(3) swaps rows 3 and 2, reports rows 2 through the end as changed, and
        // returns 2.
        fireContentsChanged(this,aIndex-1,iRules.size()-1);
        return aIndex-1;
    }

    public int moveDown(int aIndex)
    {
        if (aIndex<=0 || aIndex>=iRules.size()-1)
        {
            // default rule cannot be moved
            // last rule cannot be moved further down
            return aIndex;
        }
        //Swap aIndex and aIndex+1
        Object lRule = iRules.elementAt(aIndex);
        iRules.setElementAt(iRules.elementAt(aIndex+1),aIndex);
        iRules.setElementAt(lRule,aIndex+1);
        fireContentsChanged(this,aIndex,iRules.size()-1);
        return aIndex+1;
    }

    /**
     * Clears the existing vector rather than replacing it, so a Vector obtained earlier from
     * getRuleVector keeps showing the live list. The default rule reads its options from iModel.
     */
    private void InitRules()
    {
        if (iRules == null)
        {
            iRules = new Vector();
        }
        iRules.removeAllElements();
        T2K_TRule lNewRule = new T2K_TRule(iModel, true);
        iRules.addElement(lNewRule);
    }
}
