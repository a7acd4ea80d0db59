/*
 * Sort workflow node that hands its settings to a pluggable Sorter, one nested subclass for each
 * sorter type. toXML puts the sorter's own "sorter" element into a separate resource and stores
 * only the reference in the action element. fromXML reads the sorter's class attribute, removes
 * the "AE_T" prefix, creates the matching nested class by reflection through createSorter, lets
 * the sorter load itself, and then copies its output channels onto the node. Sorters are nodes
 * themselves, so they can hold channels; NameSorter and SNSorter rebuild theirs when their flags
 * change.
 */
package com.dorviza.wf.ui.plugin.model;

import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.util.ArrayList;

import org.jdom.Element;

/**
 * Model for the Sort workflow node.
 * 
 */
public class WFE_TSort extends WFE_TWFNode {

    ///////////
    // Constants
    
    // Sorter types
    public static final String NAME_SORTER = "NameSorter";
    public static final String ORIG_INPUT_SORTER = "OrigInputSorter";
    public static final String MDF_SORTER = "MDFSorter";
    public static final String SN_SORTER = "SNSorter";
    /**
     * Each name is also the simple name of a nested class, and createSorter maps the name to
     * WFE_TSort$<name>, so a constant and its class must stay in step.
     */
    public static final String SORTERS[] = { NAME_SORTER,
                                             ORIG_INPUT_SORTER,
                                             MDF_SORTER,
                                             SN_SORTER };
    
    /**
     * Put in front of getID() in the sorter's class attribute, e.g. "AE_TNameSorter", and removed
     * again in fromXML.
     */
    private static final String SORTER_CLASS_NAME_PREFIX = "AE_T";
    
    ///////////
    // Properties
    
    private Sorter iSorter = new NameSorter();
    
    ///////////
    // Constructors
    
    public WFE_TSort() {
        // This does not copy the default sorter's channels; that happens only in setSorter and
        // fromXML.
        super();
    }
    
    ///////////
    // Property accessors
    
    public Sorter getSorter() {
        return iSorter;
    }

    public void setSorter(Sorter iSorter) {
        this.iSorter = iSorter;
        // The channels are copied into a fresh list, so later flag changes that rebuild the
        // sorter's channels reach the node only when setSorter is called again.
        setOutputChannels(new ArrayList<WFE_TOutputChannel>(iSorter.getOutputChannels()));
    }
    
    ///////////
    // Methods defined by superclasses
    
    public Element toXML(WFE_IResourceManager iResMgr) {
        Element nodeElem = super.toXML(iResMgr);
        
        Element resourceElem = new Element("resource");
        
        // The sorter element is the only child of the resource, and fromXML looks it up by the
        // name "sorter".
        resourceElem.addContent(iSorter.toXML(iResMgr));
        
        String resourceRef = iResMgr.addResource(this, resourceElem);
        
        Element actionElem = nodeElem.getChild("action");
        actionElem.setAttribute("class", "bssort");
        
        Element resourceRefElem = new Element("resourceref");
        resourceRefElem.setText(resourceRef);
        
        actionElem.addContent(resourceRefElem);
        
        return nodeElem;
    }

    public static Sorter createSorter(String iSorterTypeName) {
        Sorter result = null;
        try {
            // Nested classes use '$' in their binary name, e.g.
            // "com.dorviza.wf.ui.plugin.model.WFE_TSort$SNSorter".
            String className = WFE_TSort.class.getName()+"$"+iSorterTypeName;
            // This needs a public no-argument constructor. Any Throwable, including an unknown
            // type name, is printed, and null is returned.
            result = (Sorter)(Class.forName(className)).newInstance();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    public void fromXML(Element iElement, WFE_IResourceManager iResMgr) {
        super.fromXML(iElement, iResMgr);
        
        Element actionElem = iElement.getChild("action");
        
        String resourceref = actionElem.getChildText("resourceref");
        Element resourceElem = iResMgr.getResource(resourceref);
        Element sorterElem = resourceElem.getChild("sorter");
        String sorterClass = sorterElem.getAttributeValue("class");
        // replaceFirst takes a regex, but the prefix has no special characters, so "AE_TMDFSorter"
        // becomes "MDFSorter".
        String sorterType = sorterClass.replaceFirst(SORTER_CLASS_NAME_PREFIX, "");
        iSorter = createSorter(sorterType);
        // The sorter reads its own settings, and NameSorter and SNSorter rebuild their channels
        // there, before the next line copies those channels onto the node.
        iSorter.fromXML(sorterElem, iResMgr);
        setOutputChannels(new ArrayList<WFE_TOutputChannel>(iSorter.getOutputChannels()));
    }

    public String getParamPanelClassName() {
        return "com.dorviza.wf.ui.plugin.param.WFE_TSortParamPanel";
    }

    public String getIDBase() {
        return "sort";
    }

    ///////////
    // Inner types
    
    public abstract static class Sorter extends WFE_TWFNode {

        /**
         * Written under "order" with default "A"; it is read back without a fallback, so it
         * becomes null when that child is missing.
         */
        private String iOrder = "A";
        private boolean iKeepEnabled = false;
        /**
         * Written as decimal text and read with Integer.parseInt, so text that is not a number
         * makes loading throw NumberFormatException.
         */
        private int iKeepAmount = 1;
        
        protected Sorter() {
            super();
        }
        
        /**
         * Must return the SORTERS constant that matches the subclass's simple name, since it
         * becomes the class attribute that fromXML turns back into a class.
         */
        public abstract String getID();
        
        public String getOrder() {
            return iOrder;
        }

        public void setOrder(String iOrder) {
            this.iOrder = iOrder;
        }

        public boolean isKeepEnabled() {
            return iKeepEnabled;
        }

        public void setKeepEnabled(boolean iKeepEnabled) {
            this.iKeepEnabled = iKeepEnabled;
        }

        public int getKeepAmount() {
            return iKeepAmount;
        }

        public void setKeepAmount(int iKeepAmount) {
            this.iKeepAmount = iKeepAmount;
        }

        public Element toXML(WFE_IResourceManager iResMgr) {
            Element sorterElem = new Element("sorter");
            sorterElem.setAttribute("class", SORTER_CLASS_NAME_PREFIX+getID());
            
            // Order
            Element orderElem = new Element("order");
            orderElem.setText(iOrder);
            sorterElem.addContent(orderElem);
            
            // Keep
            Element keepElem = new Element("keep");
            // Flags are stored as "1" or "0", and on reading any value other than "1" counts as
            // false.
            keepElem.setAttribute("enabled", iKeepEnabled?"1":"0");
            keepElem.setText(String.valueOf(iKeepAmount));
            sorterElem.addContent(keepElem);
            
            return sorterElem;
        }
        
        public void fromXML(Element iSorterElem, WFE_IResourceManager iResMgr) {
            iOrder = iSorterElem.getChildText("order");
            Element keepElem = iSorterElem.getChild("keep");
            // The keep element is optional; when it is missing, both keep fields keep their
            // current values, which are the defaults on a sorter just made by createSorter.
            if (keepElem != null) {
                iKeepEnabled = "1".equals(keepElem.getAttributeValue("enabled"));
                iKeepAmount = Integer.parseInt(keepElem.getText());
            }
        }
    }
    
    public static class NameSorter extends Sorter {
        
        /**
         * These are example patterns; the first one is the regexp a new NameSorter starts with.
         */
        public static final String[] REGEXP_SAMPLES = new String[] {
            "(.*)",
            ".*?([0-9]+)"
        };
        
        private String iRegexp = REGEXP_SAMPLES[0];
        private boolean iRegexpEnabled = false;
        private boolean iRegexpNumeric = false;
        private boolean iRegexpRelaxed = false;
        
        public String getID() {
            return NAME_SORTER;
        }
        
        public Element toXML(WFE_IResourceManager iResMgr) {
            Element sorterElem = super.toXML(iResMgr);
            
            Element regexpElem = new Element("regexp");
            regexpElem.setAttribute("enabled", iRegexpEnabled?"1":"0");
            regexpElem.setAttribute("numeric", iRegexpNumeric?"1":"0");
            regexpElem.setAttribute("relaxed", iRegexpRelaxed?"1":"0");
            regexpElem.setText(iRegexp);
            sorterElem.addContent(regexpElem);
            
            return sorterElem;
        }
        
        public void fromXML(Element iSorterElem, WFE_IResourceManager iResMgr) {
            super.fromXML(iSorterElem, iResMgr);
            
            Element regexpElem = iSorterElem.getChild("regexp");
            // Unlike keep, the regexp child is read without a null check, so a NameSorter element
            // has to contain one.
            iRegexpEnabled = "1".equals(regexpElem.getAttributeValue("enabled"));
            iRegexpNumeric = "1".equals(regexpElem.getAttributeValue("numeric"));
            iRegexpRelaxed = "1".equals(regexpElem.getAttributeValue("relaxed"));
            iRegexp = regexpElem.getText();
            
            // The channels are rebuilt after all the flags are loaded, so the Error channel
            // matches the state just read.
            updateOutputChannels();
        }
    
        public String getRegexp() {
            return iRegexp;
        }
    
        public void setRegexp(String iRegexp) {
            // The regexp text and the numeric flag do not change the channels, so their setters do
            // not rebuild them; only the enabled and relaxed setters do.
            this.iRegexp = iRegexp;
        }
    
        public boolean isRegexpEnabled() {
            return iRegexpEnabled;
        }
    
        public void setRegexpEnabled(boolean iRegexpEnabled) {
            this.iRegexpEnabled = iRegexpEnabled;
            updateOutputChannels();
        }
    
        public boolean isRegexpNumeric() {
            return iRegexpNumeric;
        }
    
        public void setRegexpNumeric(boolean iRegexpNumeric) {
            this.iRegexpNumeric = iRegexpNumeric;
        }
    
        public boolean isRegexpRelaxed() {
            return iRegexpRelaxed;
        }
    
        public void setRegexpRelaxed(boolean iRegexpRelaxed) {
            this.iRegexpRelaxed = iRegexpRelaxed;
            updateOutputChannels();
        }
        
        /**
         * Rebuilt from scratch each time: for example, enabled and not relaxed gives OK plus
         * Error, while relaxed or disabled gives OK only.
         */
        private void updateOutputChannels() {
            clearOutputChannels();
            WFE_TOutputChannel outOK = new WFE_TOutputChannel();
            outOK.setID("OK");
            // The channel names are left empty here, unlike the translated names other nodes give
            // their channels.
            outOK.setName("");
            addOutputChannel(outOK);
            // Add Error output channel when the regexp is enabled and not relaxed:
            if (iRegexpEnabled && !iRegexpRelaxed) {
                WFE_TOutputChannel outError = new WFE_TOutputChannel();
                outError.setID("Error");
                outError.setName("");
                outError.setType(WFE_TChannel.Type.ERROR);
                addOutputChannel(outError);
            }
        }
    
    }
    
    public static class OrigInputSorter extends Sorter {
        
        public OrigInputSorter() {
            super();
        }
        
        public String getID() {
            return ORIG_INPUT_SORTER;
        }
        
    }
    
    public static class MDFSorter extends Sorter {
        
        public MDFSorter() {
            super();
        }

        public String getID() {
            return MDF_SORTER;
        }
        
    }

    public static class SNSorter extends Sorter {
        
        /**
         * Has no default, so it stays null until set or loaded.
         */
        private String iSNName;
        private boolean iSNNumeric = false;
        private boolean iSNRelaxed = false;
        
        public SNSorter() {
            super();
        }

        public String getID() {
            return SN_SORTER;
        }
        
        public Element toXML(WFE_IResourceManager iResMgr) {
            Element sorterElem = super.toXML(iResMgr);
            
            Element snElem = new Element("sn");
            snElem.setAttribute("numeric", iSNNumeric?"1":"0");
            snElem.setAttribute("relaxed", iSNRelaxed?"1":"0");
            snElem.setText(iSNName);
            sorterElem.addContent(snElem);
            
            return sorterElem;
        }
        
        public void fromXML(Element iSorterElem, WFE_IResourceManager iResMgr) {
            super.fromXML(iSorterElem, iResMgr);

            Element snElem = iSorterElem.getChild("sn");
            iSNNumeric = "1".equals(snElem.getAttributeValue("numeric"));
            iSNRelaxed = "1".equals(snElem.getAttributeValue("relaxed"));
            String snValue = snElem.getText();
            // Brings the name into tag form: "Foo" becomes "<Foo/>", and a value that already
            // starts with "<" is kept as is.
            if (!snValue.startsWith("<")) {
                snValue = "<"+snValue+"/>";
            }
                
            iSNName = snValue;
            
            // Rebuilt after loading so the Error channel matches the relaxed flag that was read.
            updateOutputChannels();
        }
    
        public String getSNName() {
            return iSNName;
        }
    
        public void setSNName(String iSNName) {
            this.iSNName = iSNName;
        }
    
        public boolean isSNNumeric() {
            return iSNNumeric;
        }
    
        public void setSNNumeric(boolean iSNNumeric) {
            this.iSNNumeric = iSNNumeric;
        }
    
        public boolean isSNRelaxed() {
            return iSNRelaxed;
        }
    
        public void setSNRelaxed(boolean iSNRelaxed) {
            this.iSNRelaxed = iSNRelaxed;
            updateOutputChannels();
        }
    
        /**
         * OK is always present and Error is present whenever relaxed is false. A new SNSorter gets
         * these channels only when fromXML or setSNRelaxed runs.
         */
        private void updateOutputChannels() {
            clearOutputChannels();
            WFE_TOutputChannel outOK = new WFE_TOutputChannel();
            outOK.setID("OK");
            outOK.setName("");
            addOutputChannel(outOK);
            // Add Error output channel unless the SN sorting is relaxed:
            if (!iSNRelaxed) {
                WFE_TOutputChannel outError = new WFE_TOutputChannel();
                outError.setID("Error");
                outError.setName("");
                outError.setType(WFE_TChannel.Type.ERROR);
                addOutputChannel(outError);
            }
        }
    
    }
    
}
