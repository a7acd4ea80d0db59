/*
 * Models a sort node in the workflow editor whose behaviour comes from one pluggable Sorter: a
 * name, original-input, MDF or SN variant. toXML stores the sorter's XML as a separate resource
 * through the resource manager and links it from the action element by id. fromXML follows that
 * link, rebuilds the sorter by reflection from its class attribute and loads its settings. After a
 * sorter is set or loaded, the node's output channels are replaced by a copy of the sorter's own,
 * so the sorter's channel rules (OK, plus Error unless relaxed) decide which outputs the node
 * shows.
 */
package com.dorviza.wf.ui.plugin.model;

import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.util.ArrayList;

import org.jdom.Element;

public class WFE_TSort extends WFE_TWFNode {
	
	public static final String NAME_SORTER = "NameSorter"; //$NON-NLS-1$
	public static final String ORIG_INPUT_SORTER = "OrigInputSorter"; //$NON-NLS-1$
	public static final String MDF_SORTER = "MDFSorter"; //$NON-NLS-1$
	public static final String SN_SORTER = "SNSorter"; //$NON-NLS-1$
	/**
	 * Each id equals the simple name of a nested Sorter subclass, which is what createSorter needs
	 * to find the class by name.
	 */
	public static final String[] SORTERS = new String[] { NAME_SORTER, ORIG_INPUT_SORTER, MDF_SORTER, SN_SORTER };
	
	/**
	 * Prepended to getID() when a sorter writes its class attribute and stripped again in fromXML,
	 * so NameSorter is written as AE_TNameSorter and read back as NameSorter.
	 */
	private static final String SORTER_CLASS_NAME_PREFIX = "AE_T"; //$NON-NLS-1$

	
	/**
	 * Defaults to a NameSorter; the node's output channels are synced to it by setSorter or
	 * fromXML.
	 */
	private Sorter iSorter = new NameSorter();
	
	
	public Sorter getSorter() {
		return iSorter;
	}

	public void setSorter(Sorter inSorter) {
		iSorter = inSorter;
		// Passes a fresh list holding the sorter's channels, so the node does not share the
		// sorter's list object.
		setOutputChannels(new ArrayList<>(iSorter.getOutputChannels()));
	}
	
	
	@Override
	public Element toXML(WFE_IResourceManager inResMgr) {
		// The base element must contain an action child, which gets the class attribute and the
		// resource reference below.
		Element node = super.toXML(inResMgr);
		
		// Create resource
		Element resource = new Element("resource"); //$NON-NLS-1$
		resource.addContent(iSorter.toXML(inResMgr));
		// Registers the resource and gets back the id that the action's resourceref holds; fromXML
		// resolves the same id through getResource.
		String resID = inResMgr.addResource(this, resource);
		
		// Reference the resource from the action
		Element procns = node.getChild("action"); //$NON-NLS-1$
		procns.setAttribute("class", "bssort"); //$NON-NLS-1$ //$NON-NLS-2$
		Element resref = new Element("resourceref"); //$NON-NLS-1$
		resref.setText(resID);
		procns.addContent(resref);
		
		return node;
	}

	
	public static Sorter createSorter(String inClassName) {
		Sorter sorter = null;
		
		try {
			// Builds the binary name of a nested class, for example NameSorter gives
			// WFE_TSort$NameSorter, and creates it with its no-argument constructor.
			sorter = (Sorter)Class.forName(WFE_TSort.class.getName() + '$' + inClassName).newInstance();
		} catch (Throwable t) {
			// Any failure, such as an unknown name or a class that is not a Sorter, is printed and
			// leaves the result null.
			t.printStackTrace();
		}
		
		return sorter;
	}
	
	
	@Override
	public void fromXML(Element inNode, WFE_IResourceManager inResMgr) {
		super.fromXML(inNode, inResMgr);

		Element procns = inNode.getChild("action"); //$NON-NLS-1$		
		Element resource = inResMgr.getResource(procns.getChildText("resourceref")); //$NON-NLS-1$
		Element srt = resource.getChild("sorter"); //$NON-NLS-1$
		// Removes the first match of the prefix from the class attribute to get the nested class
		// name.
		iSorter = createSorter(srt.getAttributeValue("class").replaceFirst(SORTER_CLASS_NAME_PREFIX, "")); //$NON-NLS-1$ //$NON-NLS-2$
		// The sorter loads its own settings first; NameSorter and SNSorter rebuild their channels
		// here, before the copy below.
		iSorter.fromXML(srt, inResMgr);

		// Add copy of output channels
		setOutputChannels(new ArrayList<>(iSorter.getOutputChannels()));
	}

	
	@Override
	public String getParamPanelClassName() {
		return "com.dorviza.wf.ui.plugin.param.WFE_TSortParamPanel"; //$NON-NLS-1$
	}

	
	public String getIDBase() {
		return "sort"; //$NON-NLS-1$
	}

	
	/**
	 * Holds the order and keep settings shared by every variant and writes them as children of a
	 * sorter element, which subclasses extend with their own child; as a node itself, each sorter
	 * owns the channel list the outer node copies.
	 */
	public abstract static class Sorter extends WFE_TWFNode {
		private String iOrder = "A"; //$NON-NLS-1$
		private boolean iKeepEnabled = false;
		/**
		 * Written as the text of the keep element, beside its enabled flag.
		 */
		private int iKeepAmount = 1;
		
		protected Sorter() {}

		@Override
		public abstract String getID();
		
		
		public String getOrder() {
			return iOrder;
		}
		
		public void setOrder(String inOrder) {
			iOrder = inOrder;
		}
		
		public boolean isKeepEnabled() {
			return iKeepEnabled;
		}

		public void setKeepEnabled(boolean inKeepEnabled) {
			iKeepEnabled = inKeepEnabled;
		}
		
		public int getKeepAmount() {
			return iKeepAmount;
		}
		
		public void setKeepAmount(int iKeepAmount) {
			this.iKeepAmount = iKeepAmount;
		}

		
		@Override
		public Element toXML(WFE_IResourceManager inResMgr) {
			Element sorter = new Element("sorter"); //$NON-NLS-1$
			// This attribute is what WFE_TSort.fromXML reads back to choose the subclass.
			sorter.setAttribute("class", SORTER_CLASS_NAME_PREFIX + getID()); //$NON-NLS-1$
			
			Element order = new Element("order"); //$NON-NLS-1$
			order.setText(iOrder);
			sorter.addContent(order);
			
			Element keep = new Element("keep"); //$NON-NLS-1$
			// Booleans are stored as 1 or 0; on reading, anything other than 1 counts as false.
			keep.setAttribute("enabled", iKeepEnabled? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
			keep.setText(String.valueOf(iKeepAmount));
			sorter.addContent(keep);
			
			return sorter;
		}

		@Override
		public void fromXML(Element inNode, WFE_IResourceManager inResMgr) {
			iOrder = inNode.getChildText("order"); //$NON-NLS-1$

			Element keep = inNode.getChild("keep"); //$NON-NLS-1$
			// An absent keep element leaves the current keep settings untouched; a present one
			// needs numeric text, or parseInt throws NumberFormatException.
			if (keep != null) {
				iKeepEnabled = "1".equals(keep.getAttributeValue("enabled")); //$NON-NLS-1$ //$NON-NLS-2$
				iKeepAmount = Integer.parseInt(keep.getText());
			}
		}
	}
	
	
	/**
	 * WFE_TSort.NameSorter
	 */
	
	public static class NameSorter extends Sorter {
		public static final String[] REGEXP_SAMPLES = new String[] {
			"(.*)", //$NON-NLS-1$
			".*?([0-9]+)" //$NON-NLS-1$
		};

		/**
		 * Starts as the first sample pattern.
		 */
		private String iRegexp = REGEXP_SAMPLES[0];
		private boolean iRegexpEnabled = false;
		private boolean iRegexpNumeric = false;
		private boolean iRegexpRelaxed = false;
		
		@Override
		public String getID() {
			return NAME_SORTER;
		}


		@Override
		public Element toXML(WFE_IResourceManager inResMgr) {
			Element sorter = super.toXML(inResMgr);
			
			Element regexp = new Element("regexp"); //$NON-NLS-1$
			regexp.setAttribute("enabled", iRegexpEnabled? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
			regexp.setAttribute("numeric", iRegexpNumeric? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
			regexp.setAttribute("relaxed", iRegexpRelaxed? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
			regexp.setText(iRegexp);
			sorter.addContent(regexp);
			
			return sorter;
		}

		
		@Override
		public void fromXML(Element inNode, WFE_IResourceManager inResMgr) {
			super.fromXML(inNode, inResMgr);

			Element regexp = inNode.getChild("regexp"); //$NON-NLS-1$
			// Unlike keep, the regexp element must be present, because its attributes are read
			// without a null check.
			iRegexpEnabled = "1".equals(regexp.getAttributeValue("enabled")); //$NON-NLS-1$ //$NON-NLS-2$
			iRegexpNumeric = "1".equals(regexp.getAttributeValue("numeric")); //$NON-NLS-1$ //$NON-NLS-2$
			iRegexpRelaxed = "1".equals(regexp.getAttributeValue("relaxed")); //$NON-NLS-1$ //$NON-NLS-2$
			iRegexp = regexp.getText();
			// Rebuilds the channels from the loaded flags; setRegexp and setRegexpNumeric don't,
			// as neither affects the channel set.
			updateOutputChannels();
		}


		public String getRegexp() {
			return iRegexp;
		}

		public void setRegexp(String inRegexp) {
			iRegexp = inRegexp;
		}

		public boolean isRegexpEnabled() {
			return iRegexpEnabled;
		}

		public void setRegexpEnabled(boolean inRegexpEnabled) {
			iRegexpEnabled = inRegexpEnabled;
			updateOutputChannels();
		}

		public boolean isRegexpNumeric() {
			return iRegexpNumeric;
		}

		public void setRegexpNumeric(boolean inRegexpNumeric) {
			iRegexpNumeric = inRegexpNumeric;
		}

		public boolean isRegexpRelaxed() {
			return iRegexpRelaxed;
		}

		public void setRegexpRelaxed(boolean inRegexpRelaxed) {
			iRegexpRelaxed = inRegexpRelaxed;
			updateOutputChannels();
		}


		private void updateOutputChannels() {
			clearOutputChannels();
			
			WFE_TOutputChannel ok = new WFE_TOutputChannel();
			ok.setID("OK"); //$NON-NLS-1$
			ok.setName(""); //$NON-NLS-1$
			addOutputChannel(ok);
			
			// Enabled true with relaxed false gives OK and Error; any other combination gives OK
			// alone.
			if (iRegexpEnabled && !iRegexpRelaxed) {
				WFE_TOutputChannel error = new WFE_TOutputChannel();
				error.setID("Error"); //$NON-NLS-1$
				error.setName(""); //$NON-NLS-1$
				error.setType(WFE_TChannel.Type.ERROR);
				addOutputChannel(error);
			}
		}
	}
	
	
	/**
	 * WFE_TSort.OrigInputSorter
	 */
	
	public static class OrigInputSorter extends Sorter {
		@Override
		public String getID() {
			return ORIG_INPUT_SORTER;
		}
	}

	
	/**
	 * WFE_TSort.MDFSorter
	 */
	
	public static class MDFSorter extends Sorter {
		@Override
		public String getID() {
			return MDF_SORTER;
		}
	}

	
	/**
	 * WFE_TSort.SNSorter
	 */
	
	public static class SNSorter extends Sorter {
		/**
		 * Has no default, so toXML writes whatever was set; after fromXML it always starts with
		 * '<'.
		 */
		private String iSNName;
		private boolean iSNNumeric = false;
		private boolean iSNRelaxed = false;
		
		@Override
		public String getID() {
			return SN_SORTER;
		}


		@Override
		public Element toXML(WFE_IResourceManager inResMgr) {
			Element sorter = super.toXML(inResMgr);
			
			Element sn = new Element("sn"); //$NON-NLS-1$
			sn.setAttribute("numeric", iSNNumeric? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
			sn.setAttribute("relaxed", iSNRelaxed? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
			sn.setText(iSNName);
			sorter.addContent(sn);
			
			return sorter;
		}

		
		@Override
		public void fromXML(Element inNode, WFE_IResourceManager inResMgr) {
			super.fromXML(inNode, inResMgr);

			Element sn = inNode.getChild("sn"); //$NON-NLS-1$
			iSNNumeric = "1".equals(sn.getAttributeValue("numeric")); //$NON-NLS-1$ //$NON-NLS-2$
			iSNRelaxed = "1".equals(sn.getAttributeValue("relaxed")); //$NON-NLS-1$ //$NON-NLS-2$
			String snName = sn.getText();
			// Wraps a bare name in an empty-element tag, so Foo becomes <Foo/>, while text already
			// starting with '<' is kept as is.
			if (!snName.startsWith("<")) //$NON-NLS-1$
				snName = '<' + snName + "/>"; //$NON-NLS-1$
			iSNName = snName;
			updateOutputChannels();
		}


		public String getSNName() {
			return iSNName;
		}

		public void setSNName(String inSNName) {
			iSNName = inSNName;
		}

		public boolean isSNNumeric() {
			return iSNNumeric;
		}

		public void setSNNumeric(boolean inSNNumeric) {
			iSNNumeric = inSNNumeric;
		}

		public boolean isSNRelaxed() {
			return iSNRelaxed;
		}
		
		public void setSNRelaxed(boolean inSNRelaxed) {
			iSNRelaxed = inSNRelaxed;
			updateOutputChannels();
		}

		
		private void updateOutputChannels() {
			clearOutputChannels();
			
			WFE_TOutputChannel ok = new WFE_TOutputChannel();
			ok.setID("OK"); //$NON-NLS-1$
			ok.setName(""); //$NON-NLS-1$
			addOutputChannel(ok);
			
			// Unlike NameSorter, the Error channel depends on the relaxed flag alone and is added
			// whenever it is false.
			if (!iSNRelaxed) {
				WFE_TOutputChannel error = new WFE_TOutputChannel();
				error.setID("Error"); //$NON-NLS-1$
				error.setName(""); //$NON-NLS-1$
				error.setType(WFE_TChannel.Type.ERROR);
				addOutputChannel(error);
			}
		}
	}
}
