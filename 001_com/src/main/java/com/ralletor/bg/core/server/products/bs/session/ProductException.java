/*
 * Defines a family of checked product errors that each carry one data payload instead of a
 * message, and converts them to and from BG_EException. throwException packs a ProductException
 * into a BG_EException, with the simple class name as the message and the payload as the data.
 * rethrowIfProductException reverses this by loading the nested class named by that message
 * through reflection. Subclasses with several fields keep them in a Vector at fixed positions, and
 * their getters cast by index, so constructor order and getter indices must stay in step. Every
 * subclass keeps a protected no-argument constructor, which the reflective rebuild calls.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * Parent class for Product-Exceptions
 */
public class ProductException extends Exception {
    /**
     * Payload for the exception: a String, a Vector of fields or a BG_TURL, depending on the
     * subclass; getMessage returns its string form.
     */
    private Object data;

    /**
     * Being private, this constructor can only be reached by the nested subclasses, through their
     * super() calls.
     */
    private ProductException() {
    }

    /**
     * A ProductException becomes a BG_EException whose message is the simple class name (for
     * example "InUse") and whose subclass name is the full binary name; any other exception is
     * handed to BG_EException.ThrowExc. The result is returned, not thrown.
     */
    public static Exception throwException(Exception e) {
        Exception exThrowable = null;
        if (e instanceof ProductException) {
            BG_EException bgexc = new BG_EException();
            bgexc.SetData(((ProductException)e).data);
            // rethrowIfProductException appends this simple name after "$" to find the nested
            // class, so the round trip only works for classes nested directly in ProductException.
            bgexc.SetMessage(e.getClass().getSimpleName());
            bgexc.SetSubClassName(e.getClass().getName());
            // Copying the stack trace makes the converted exception point at where the product
            // error was raised.
            bgexc.setStackTrace(e.getStackTrace());
            exThrowable = bgexc;
        } else exThrowable = BG_EException.ThrowExc(e);

        return exThrowable;
    }

    protected void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return this.data;
    }

    public String getMessage() {
        // Returns "null" when no data was set, and for Vector payloads the Vector's bracketed
        // listing of its elements.
        return String.valueOf(data);
    }

    /**
     * Rebuilds the nested ProductException subclass named by the message of the given
     * exception and throws it; does nothing if no such subclass can be created.
     */
    public static void rethrowIfProductException(BG_EException e) throws ProductException {
        ProductException exception = null;

        try {
            // Builds the binary name of a nested class (message "InUse" gives
            // "...ProductException$InUse") and creates it through its no-argument constructor; a
            // message that names no such class, or names a class that isn't a ProductException,
            // fails here.
            exception = (ProductException)Class.forName(ProductException.class.getName() + "$" + e.GetMessage()).newInstance();
            exception.setData(e.GetData());
            exception.setStackTrace(e.getStackTrace());
        } catch (Exception ignored) {
        }
        // Any failure in lookup, creation or cast is swallowed and leaves exception null, so the
        // method then returns normally without throwing.
        if (exception != null) throw exception;
    }

    /**
     * Copies the array in order into a Vector of the same size, keeping the index positions that
     * the subclass getters rely on.
     */
    private static java.util.Vector vec(Object[] objs) {
        java.util.Vector v = new java.util.Vector(objs.length);
        for (Object o : objs) {
            v.add(o);
        }

        return v;
    }

    /**
     * Like the other subclasses with one String argument, this stores the argument directly as the
     * payload, so getMessage returns it unchanged.
     */
    public static class ProductNotFound extends ProductException {
        public ProductNotFound(String msg) {
            setData(msg);
        }

        protected ProductNotFound() {
            super();
        }
    }

    public static class ProductUsageNotFound extends ProductException {
        public ProductUsageNotFound(String msg) {
            setData(msg);
        }

        protected ProductUsageNotFound() {
            super();
        }
    }

    public static class ProductNameExists extends ProductException {
        public ProductNameExists(String name) {
            setData(name);
        }

        protected ProductNameExists() {
            super();
        }
    }

    public static class PartNameExists extends ProductException {
        public PartNameExists(String name) {
            setData(name);
        }

        protected PartNameExists() {
            super();
        }
    }

    public static class ProdidExists extends ProductException {
        public ProdidExists(String prodid) {
            setData(prodid);
        }

        protected ProdidExists() {
            super();
        }
    }

    public static class InUse extends ProductException {
        public InUse(String name) {
            setData(name);
        }

        protected InUse() {
            super();
        }
    }

    public static class ParameterNameExists extends ProductException {
        public ParameterNameExists(String name) {
            setData(name);
        }

        protected ParameterNameExists() {
            super();
        }
    }

    /**
     * Holds part ID, part name, job ID and job name at indices 0 to 3, which getID, getName,
     * getJID and getJobName read back by those indices.
     */
    public static class Linked extends ProductException {
        public Linked(String partID, String partName, String jID, String jobName) {
            setData(ProductException.vec(new String[] {partID, partName, jID, jobName}));
        }

        protected Linked() {
            super();
        }

        public String getID() {
            return (String)((java.util.Vector)getData()).elementAt(0);
        }

        public String getName() {
            return (String)((java.util.Vector)getData()).elementAt(1);
        }

        public String getJID() {
            return (String)((java.util.Vector)getData()).elementAt(2);
        }

        public String getJobName() {
            return (String)((java.util.Vector)getData()).elementAt(3);
        }
    }

    /**
     * Uses the same four-field layout as Linked, with the same index-based getters.
     */
    public static class NotLinked extends ProductException {
        public NotLinked(String partID, String partName, String jID, String jobName) {
            setData(ProductException.vec(new String[] {partID, partName, jID, jobName}));
        }

        protected NotLinked() {
            super();
        }

        public String getID() {
            return (String)((java.util.Vector)getData()).elementAt(0);
        }

        public String getName() {
            return (String)((java.util.Vector)getData()).elementAt(1);
        }

        public String getJID() {
            return (String)((java.util.Vector)getData()).elementAt(2);
        }

        public String getJobName() {
            return (String)((java.util.Vector)getData()).elementAt(3);
        }
    }

    public static class ProductPartNotFound extends ProductException {
        public ProductPartNotFound(String id) {
            setData(id);
        }

        protected ProductPartNotFound() {
            super();
        }
    }

    public static class PartNotFound extends ProductException {
        public PartNotFound(String id) {
            setData(id);
        }

        protected PartNotFound() {
            super();
        }
    }

    public static class ParameterNotFound extends ProductException {
        public ParameterNotFound(String id) {
            setData(id);
        }

        protected ParameterNotFound() {
            super();
        }
    }

    public static class ExpansionParamsNotFound extends ProductException {
        public ExpansionParamsNotFound(String id) {
            setData(id);
        }

        protected ExpansionParamsNotFound() {
            super();
        }
    }

    public static class InkNotFound extends ProductException {
        public InkNotFound(String id) {
            setData(id);
        }

        protected InkNotFound() {
            super();
        }
    }

    public static class CustomerNotFound extends ProductException {
        public CustomerNotFound(String id) {
            setData(id);
        }

        protected CustomerNotFound() {
            super();
        }
    }

    public static class OrderMaterialNotFound extends ProductException {
        public OrderMaterialNotFound(String id) {
            setData(id);
        }

        protected OrderMaterialNotFound() {
            super();
        }
    }

    /**
     * Holds the part name at index 0 and the job name at index 1; no getters are defined, so only
     * getData or getMessage exposes them.
     */
    public static class IsLocal extends ProductException {
        public IsLocal(String partName, String jobName) {
            setData(ProductException.vec(new String[] {partName, jobName}));
        }

        protected IsLocal() {
            super();
        }
    }

    public static class JobNotFound extends ProductException {
        public JobNotFound(String id) {
            setData(id);
        }

        protected JobNotFound() {
            super();
        }
    }

    public static class IsScattered extends ProductException {
        public IsScattered(String id) {
            setData(id);
        }

        protected IsScattered() {
            super();
        }
    }

    public static class NestedDataZones extends ProductException {
        protected NestedDataZones() {
            super();
        }

        /**
         * The order is containing zone, containing part name, contained zone, contained part name,
         * so the zone getters read indices 0 and 2 and the name getters read 1 and 3.
         */
        public NestedDataZones(BG_TURL dzSuper, String nameSuper, BG_TURL dzSub,
                               String nameSub) {
            setData(ProductException.vec(new Object[] {dzSuper, nameSuper, dzSub, nameSub}));
        }

        public BG_TURL getContainingDataZone() {
            return (BG_TURL)((java.util.Vector)getData()).elementAt(0);
        }

        public BG_TURL getContainedDataZone() {
            return (BG_TURL)((java.util.Vector)getData()).elementAt(2);
        }

        public String getContainingPartName() {
            return (String)((java.util.Vector)getData()).elementAt(1);
        }

        public String getContainedPartName() {
            return (String)((java.util.Vector)getData()).elementAt(3);
        }
    }

    public static class IsInDataZone extends ProductException {
        protected IsInDataZone() {
            super();
        }

        public IsInDataZone(BG_TURL url, BG_TURL dataZoneUrl) {
            setData(ProductException.vec(new BG_TURL[] {url, dataZoneUrl}));
        }

        public BG_TURL getDataZone() {
            return (BG_TURL)((java.util.Vector)getData()).elementAt(0);
        }

        public BG_TURL getUrl() {
            return (BG_TURL)((java.util.Vector)getData()).elementAt(1);
        }
    }

    public static class IsInJob extends ProductException {
        public IsInJob(BG_TURL jobURL, String part1ID, String part1Name, BG_TURL part1URL) {
            setData(ProductException.vec(new Object[] {jobURL, part1ID, part1Name, part1URL}));
        }

        protected IsInJob() {
            super();
        }

        public BG_TURL getPartUrl() {
            return (BG_TURL)((java.util.Vector)getData()).elementAt(0);
        }

        public String getJID() {
            return (String)((java.util.Vector)getData()).elementAt(1);
        }

        public String getJobName() {
            return (String)((java.util.Vector)getData()).elementAt(2);
        }

        public BG_TURL getJobUrl() {
            return (BG_TURL)((java.util.Vector)getData()).elementAt(3);
        }
    }

    public static class NotInJob extends ProductException {
        public NotInJob(BG_TURL partUrl, String part1ID, String part1Name,
                        BG_TURL jobUrl) {
            // A null jobUrl is stored as an empty string at index 3; getJobUrl turns that String
            // back into null.
            setData(ProductException.vec(new Object[] {partUrl, part1ID, part1Name,
                                                       jobUrl == null ? "" : jobUrl}));
        }

        protected NotInJob() {
            super();
        }

        public BG_TURL getPartUrl() {
            return (BG_TURL)((java.util.Vector)getData()).elementAt(0);
        }

        public String getJID() {
            return (String)((java.util.Vector)getData()).elementAt(1);
        }

        public String getJobName() {
            return (String)((java.util.Vector)getData()).elementAt(2);
        }

        public BG_TURL getJobUrl() {
            Object res = ((java.util.Vector)getData()).elementAt(3);

            // Treats both a stored null and the empty-string placeholder as meaning there is no
            // job URL.
            if (res == null || res instanceof String) return null;

            return (BG_TURL)res;
        }
    }

    public static class NotInDataZone extends ProductException {
        public NotInDataZone(BG_TURL erfoldURL, String turl) {
            // The data zone is stored as a BG_TURL at index 0 and the target url as a plain String
            // at index 1, which is why getUrl returns a String.
            setData(ProductException.vec(new Object[] {erfoldURL, turl}));
        }

        protected NotInDataZone() {
            super();
        }

        public BG_TURL getDataZone() {
            return (BG_TURL)((java.util.Vector)getData()).elementAt(0);
        }

        public String getUrl() {
            return (String)((java.util.Vector)getData()).elementAt(1);
        }
    }

    public static class DuplicateUrl extends ProductException {
        public DuplicateUrl(BG_TURL url) {
            // The payload here is the BG_TURL itself, not a Vector, and getURL casts it directly.
            setData(url);
        }

        protected DuplicateUrl() {
            super();
        }

        public BG_TURL getURL() {
            return (BG_TURL)getData();
        }
    }

    public static class ConstraintViolationException extends ProductException {
        public ConstraintViolationException(String constraintClassname, Object invalidValue) {
            // Stores the constraint class name at index 0 and the rejected value at index 1.
            setData(ProductException.vec(new Object[] {constraintClassname, invalidValue}));
        }

        protected ConstraintViolationException() {
            super();
        }

        public String getMessage() {
            // Replaces the payload-based message with "constraint:value"; for example, constraint
            // name C and value 5 give "C:5".
            return getConstraint() + ":" + getInvalidValue();
        }

        public String getConstraint() {
            return (String)((java.util.Vector)getData()).elementAt(0);
        }

        public Object getInvalidValue() {
            return ((java.util.Vector)getData()).elementAt(1);
        }
    }
}
