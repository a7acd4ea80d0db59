package com.ralletor.bg.core.server.products.bs.ui.filter;

/**
 * Holds the job criteria in the base class table under the five keys below. The linked state is
 * stored as an EJobLinked ordinal.
 */
public class BSFilterJobModel extends BSFilterModel
{
    public static final String FILTER_NAME = "BSFilterJob";

    /**
     * Setters here and BSFilterJob.hashToProductFilter use these same keys, so the two must stay
     * in step.
     */
    public static final String FILTER_JOB_ID = "JobId";
    public static final String FILTER_JOB_NAME = "JobName";
    public static final String FILTER_ORDER_ID = "JobOrderId";
    public static final String FILTER_SUBORDER_ID = "JobSubOrderId";
    /**
     * Any reordering of EJobLinked changes the meaning of stored ordinals and the order of the
     * combo box items.
     */
    public static final String FILTER_LINKED = "JobLinked";

    /**
     * Enumeration that groups the different states of the job linked combo box
     */
    public static enum EJobLinked
    {
        /**
         * All products, independent of job linked state
         */
        ALL,
        /**
         * Only products whose job link is not local
         */
        GLOBAL,
        /**
         * Only unlinked products
         */
        UNLINKED,
        /**
         * Only linked products
         */
        LINKED,
        /**
         * Only products whose job link is local
         */
        JOB
    }


    /**
     * Constructor
     */
    public BSFilterJobModel()
    {
        super(FILTER_NAME);
    }

    /**
     * Each check runs only while the previous ones passed. The first failing check decides the
     * result.
     */
    @Override
    public boolean IsValueFiltered(Object aObject)
    {
        boolean aHasPassed = true;
        if (aHasPassed)
        {
            aHasPassed = checkFilterIntegerValue(BSFilterJobModel.FILTER_LINKED, -1);
        }
        if (aHasPassed)
        {
            // Tests the stored job id against the fixed value "". For example, a stored "abc"
            // gives "".indexOf("abc") == -1, so the check fails.
            aHasPassed = checkFilterStringValue(BSFilterJobModel.FILTER_JOB_ID, "");
        }
        if (aHasPassed)
        {
            aHasPassed = checkFilterStringValue(BSFilterJobModel.FILTER_JOB_NAME, "");
        }
        if (aHasPassed)
        {
            aHasPassed = checkFilterStringValue(BSFilterJobModel.FILTER_ORDER_ID, "");
        }
        if (aHasPassed)
        {
            aHasPassed = checkFilterStringValue(BSFilterJobModel.FILTER_SUBORDER_ID, "");
        }
        return aHasPassed;
    }

    /**
     * Sets the value that specifies the JID as part of the filter.
     * 
     * @param aJobId The job id value that this filter must contain.
     */
    public void setJobId(String aJobId)
    {
        // Null or "" removes the key instead of storing an empty value.
        setFilterStringValue(FILTER_JOB_ID, aJobId);
    }

    /**
     * Sets the value that specifies the job name as part of the filter.
     * 
     * @param aJobName The value that the job name must contain for it to be selected
     */
    public void setJobName(String aJobName)
    {
        setFilterStringValue(FILTER_JOB_NAME, aJobName);
    }

    /**
     * Sets the value that specifies the order id as part of the filter.
     * 
     * @param aOrderId The order id value that this filter must contain.
     */
    public void setOrderId(String aOrderId)
    {
        setFilterStringValue(FILTER_ORDER_ID, aOrderId);
    }

    /**
     * Sets the value that specifies the sub-order id as part of the filter.
     * 
     * @param aSubOrderId The sub-order id value that this filter must contain.
     */
    public void setSubOrderId(String aSubOrderId)
    {
        setFilterStringValue(FILTER_SUBORDER_ID, aSubOrderId);
    }

    /**
     * Sets the value that specifies how the filter must handle job linked products, either unlinked, globallly linked, locally linked or all
     * products
     * 
     * @param aLinked The state indicating which mode must be used.
     */
    public void setLinked(EJobLinked aLinked)
    {
        // Stores the ordinal, for example 3 for LINKED. A null state throws.
        setFilterIntegerValue(FILTER_LINKED, aLinked.ordinal());
    }

    /**
     * Returns the job id value that this filter uses.
     * 
     * @return The job id value that this filter must contain.
     */
    public String getJobId()
    {
        // Returns "" when no job id is set.
        return getFilterStringValue(FILTER_JOB_ID);
    }

    /**
     * Returns the name of the job that must be part of the selected job's name.
     * 
     * @return The value that the selected job's name must contain.
     */
    public String getJobName()
    {
        return getFilterStringValue(FILTER_JOB_NAME);
    }

    /**
     * Returns the order id that this filter uses.
     * 
     * @return The order id value that this filter must contain.
     */
    public String getOrderId()
    {
        return getFilterStringValue(FILTER_ORDER_ID);
    }

    /**
     * Returns the sub-order id that this filter uses.
     * 
     * @return The sub-order id value that this filter must contain.
     */
    public String getSubOrderId()
    {
        return getFilterStringValue(FILTER_SUBORDER_ID);
    }

    /**
     * Returns the value of the combo box that specifies what types of products (linked or unlinked) must be included in the filtered list
     * 
     * @return The value saying which type of products need to be included
     */
    public EJobLinked getLinked()
    {
        // An unset key yields 0, which maps to ALL. A stored value outside the ordinal range
        // throws.
        return EJobLinked.values()[getFilterIntegerValue(FILTER_LINKED)];
    }
}
