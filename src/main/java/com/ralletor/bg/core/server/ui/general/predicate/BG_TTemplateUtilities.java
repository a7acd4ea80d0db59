/*
 * Static lookup that turns an attribute path into the chain of relationships it depends on, taken
 * from a flat array in which each relationship names a child and possibly a parent.
 * getRelationships finds a relationship for each path prefix and then follows the parent links
 * upward, using the linear search in getRelationship for every step.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import java.util.ArrayList;
import java.util.List;

public class BG_TTemplateUtilities 
{
    private BG_TTemplateUtilities()
    {
    }

    /**
     * Returns an array of parent relationships for qualifying the attribute. The relationship include those used in the
     * qualifying parts, but also those used for the qualifying parts.
     */
    static BG_TRelationship[] getRelationships(String attribute, BG_TRelationship[] relationships)
    {
        // A null relationship array gives null, as does any input that matches nothing, so an
        // empty array is never returned.
        if (relationships == null)
        {
            return null;
        }

        List<BG_TRelationship> result = new ArrayList<>();
        int lastDotIndex = attribute.lastIndexOf('.');

        // This branch runs only when the attribute has a dot after index 0. For "A.B.C", the
        // prefixes "A.B" and then "A" are looked up; each match is inserted at the front with its
        // parent chain in front of it, so ancestors come first. Nothing is de-duplicated, so a
        // relationship can appear more than once.
        if (lastDotIndex > 0) // The order of the CollectorSelector example is: CollectorSelector.Select.Collector
        {
            while (lastDotIndex != -1)
            {
                String child = attribute.substring(0, lastDotIndex);
                BG_TRelationship relationship = getRelationship(child, relationships);
                if (relationship != null)
                {
                    result.add(0, relationship);

                    String parent = relationship.getParent();
                    BG_TRelationship parentRel = null;
                    
                    if (parent != null)
                    {
                        parentRel = getRelationship(parent, relationships);
                        while (parentRel != null)
                        {
                            result.add(0, parentRel);
                            parent = parentRel.getParent();
                            if (parent != null)
                            {
                                parentRel = getRelationship(parent, relationships);
                            }
                            else
                            {
                                parentRel = null;
                            }
                        }
                    }
                }

                // Traverse backwards over all dots until the first occurrence
                // e.g. check for attribute 'Printer.Device.Device.MachineTime'
                lastDotIndex = attribute.lastIndexOf('.', lastDotIndex - 1);
            }
        }
        else // Add Relation using the @ value to construct the relation ship. E.g PlanningState@DefinedPlanningState.Name
        {
            // Used when there is no dot after index 0: the attribute must split on '@' into
            // exactly two parts, and the part after '@' is looked up as a child, so "X@Y" looks up
            // "Y".
            String[] split = attribute.split("@");
            if(split.length == 2)
            {
                String child = split[1];
                BG_TRelationship relationship = getRelationship(child, relationships);
                if (relationship != null)
                {
                    result.add(relationship);
                }
            }
        }

        if (result.isEmpty())
        {
            return null;
        }
        else
        {
            BG_TRelationship[] relationshipsArray = new BG_TRelationship[result.size()];
            result.toArray(relationshipsArray);
            return relationshipsArray;
        }
    }

    /**
     * Returns the first relationship whose child equals the given name, or null if none does.
     */
    private static BG_TRelationship getRelationship(String child, BG_TRelationship[] relationships)
    {
        for (BG_TRelationship relationship : relationships)
        {
            if (child.equals(relationship.getChild()))
            {
                return relationship;
            }
        }
        return null;
    }
}
