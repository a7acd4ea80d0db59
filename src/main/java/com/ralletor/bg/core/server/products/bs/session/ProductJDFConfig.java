/*
 * Holds the settings for JDF product creation: four update rules, two lists of attribute-to-XPath
 * expressions, an enable flag, a strict page-data flag and a group of URL-creation settings. A new
 * instance starts from fixed defaults, and the constructor then overrides them with whatever it
 * finds under a DOM settings element. updateXML writes every value back under a target element,
 * updating existing child elements in place and creating missing ones. The DOM helpers at the end
 * are shared by the read and write paths, and the copy constructor gives the copy its own
 * expression pairs.
 */
package com.ralletor.bg.core.server.products.bs.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Configuration settings related to JDF product creation.
 */
public class ProductJDFConfig implements Serializable
{
	// Static attributes
	private static Logger sLogger = Logger.getLogger(ProductJDFConfig.class);
	private static final long serialVersionUID = 1L;
	
	/*
	 * Elements read from and written to the settings root:
	 * 
	 *     <UpdateExpressions>
	 *         <ProductExpressions>
	 *             one child per attribute: tag name = attribute, text = XPath expression
	 *         </ProductExpressions>
	 *         <PartExpressions>
	 *             one child per attribute: tag name = attribute, text = XPath expression
	 *         </PartExpressions>
	 *     </UpdateExpressions>
	 * 	   <Enabled/>
	 * 	   <StrictPageDataMapping/>
	 *     <ProductPartURLCreation>
	 * 	       <URLCreationEnabled/>
	 * 	       <Folder/>
	 * 	       <File/>
	 * 	       <ApplyDataZoneStructureEnabled/>
	 * 	       <Template/>
	 *     </ProductPartURLCreation>
	 *     <UpdateRules>
	 *         <ProductRule/>
	 *         <PartRule/>
	 *         <StatusRule/>
	 *         <PartListRule/>
	 *     </UpdateRules>
	 */
	private static final String sUpdateExpressions = "UpdateExpressions";
	/**
	 * These names serve both to look elements up when reading and to create them when writing, so
	 * changing one changes the stored format in both directions.
	 */
	private static final String sProductExpressions = "ProductExpressions";
	private static final String sPartExpressions = "PartExpressions";
	private static final String sUpdateRules = "UpdateRules";
	private static final String sProductRule = "ProductRule";
	private static final String sPartRule = "PartRule";
	private static final String sStatusRule = "StatusRule";
	private static final String sPartListRule = "PartListRule";
	private static final String sProductPartURLCreation = "ProductPartURLCreation";
	private static final String sURLCreationEnabled = "URLCreationEnabled";
	private static final String sFolder = "Folder";
	private static final String sFile = "File";
	private static final String sApplyDataZoneStructureEnabled = "ApplyDataZoneStructureEnabled";
	private static final String sTemplate = "Template";
	private static final String sEnabled = "Enabled";
	private static final String sStrictPageDataMapping = "StrictPageDataMapping";


	/**
	 * Each constant's name is written as element text and parsed back with valueOf, which is
	 * case-sensitive. Renaming a constant makes previously stored values fail to parse, and
	 * reading then keeps the default.
	 */
	public enum ProductRule {Update, DoNotUpdate};
	public enum PartRule {Update, DoNotUpdate};
	public enum StatusRule {Update, DoNotUpdate};
	public enum PartListRule {Synchronize, AddNewParts};

	/**
	 * One stored expression: the attribute is the child element's tag name and the XPath is its
	 * text. Value equality lets List.equals compare the expression lists of two configs element by
	 * element.
	 */
	public static class NameXPathPair implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private String iAttribute;
		private String iXPath;

		public NameXPathPair(String name, String xpath)
		{
			iAttribute = name;
			iXPath = xpath;
		}

		public String getAttribute()
		{
			return iAttribute;
		}

		public String getXPath()
		{
			return iXPath;
		}


		public void setAttribute(String attribute)
		{
			this.iAttribute = attribute;
		}

		public void setXPath(String xpath)
		{
			iXPath = xpath;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((iAttribute == null) ? 0 : iAttribute.hashCode());
			result = prime * result + ((iXPath == null) ? 0 : iXPath.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			NameXPathPair other = (NameXPathPair) obj;
			if (iAttribute == null) {
				if (other.iAttribute != null)
					return false;
			} else if (!iAttribute.equals(other.iAttribute))
				return false;
			if (iXPath == null) {
				if (other.iXPath != null)
					return false;
			} else if (!iXPath.equals(other.iXPath))
				return false;
			return true;
		}
		}

	/**
	 * Both lists start empty and are only appended to when read. Their order is kept on write and
	 * counts in equals.
	 */
	private List<NameXPathPair> iProductExpressions;
	private List<NameXPathPair> iPartExpressions;
	private ProductRule iProductRule;
	private PartRule iPartRule;
	private StatusRule iStatusRule;
	private PartListRule iPartListRule;
	private boolean iEnabled;
	private boolean iStrictPageDataMapping;
	private boolean iURLCreationEnabled;
	private String iFolder;
	private String iFile;
	private boolean iApplyDataZoneStructureEnabled;
	private String iTemplate;

	public ProductJDFConfig()
	{
		// The cast picks the Element overload, so an instance built this way carries only the
		// defaults.
		this((Element) null);
	}

	public ProductJDFConfig (Element appSettingsRoot)
	{
		// Defaults are set first so that any element missing from the settings leaves a defined
		// value. For example, a settings root with no UpdateRules leaves all four rules at Update
		// and AddNewParts.
		iProductExpressions = new ArrayList<NameXPathPair>();
		iPartExpressions = new ArrayList<NameXPathPair>();

		iProductRule = ProductRule.Update;
		iPartRule = PartRule.Update;
		iStatusRule = StatusRule.Update;
		iPartListRule = PartListRule.AddNewParts;
		iEnabled = true;

		iStrictPageDataMapping = false;

		iURLCreationEnabled = false;
		iFolder = "";
		iFile = "";
		iApplyDataZoneStructureEnabled = false;
		iTemplate = "";

		// With a null root nothing is read. Each read method below touches its own fields, and the
		// expression reads append to the empty lists created above.
		if (appSettingsRoot != null)
		{
			readEnabled(appSettingsRoot);
			
			readProductPartCreationRules(appSettingsRoot);
			
			readUpdateRules(appSettingsRoot);
			readUpdateExpressions(appSettingsRoot);
			
			readStrictPageDataMapping(appSettingsRoot);
		}
	}
	
	/**
	 * Expression pairs are rebuilt as new objects, so calling a setter on a pair in the copy
	 * leaves the source unchanged. The other fields are enums, booleans or Strings, which can be
	 * shared directly.
	 */
	public ProductJDFConfig(ProductJDFConfig copyFrom)
	{
		this.iProductExpressions = copyFrom.getProductExpressionsCopy();
		this.iPartExpressions = copyFrom.getPartExpressionsCopy();
		this.iProductRule = copyFrom.getProductRule();
		this.iPartRule = copyFrom.getPartRule();
		this.iStatusRule = copyFrom.getStatusRule();
		this.iPartListRule = copyFrom.getPartListRule();
		this.iEnabled = copyFrom.getEnabled();
		
		this.iURLCreationEnabled = copyFrom.getURLCreationEnabled();
		this.iFolder = copyFrom.getFolder();
		this.iFile = copyFrom.getFile();
		this.iApplyDataZoneStructureEnabled = copyFrom.getApplyDataZoneStructureEnabled();
		this.iTemplate = copyFrom.getTemplate();

		this.iStrictPageDataMapping = copyFrom.getStrictPageDataMapping();
	}

	
	/**
	 * Requires schemaRoot to belong to a document, since new elements and text are created through
	 * its owner document. All four rules must be non-null here, because writeUpdateRules calls
	 * toString on each.
	 */
	public void updateXML(Element schemaRoot)
	{
		writeEnabled(schemaRoot);
		
		writeProductPartCreationRules(schemaRoot);
		
		writeUpdateRules(schemaRoot);
		writeUpdateExpressions(schemaRoot);
		
		writeStrictPageDataMapping(schemaRoot);
	}

	
	/**
	 * Returns the live list, so changes made by the caller change this config and its equals
	 * result.
	 */
	public List<NameXPathPair> getProductExpressions()
	{
		return iProductExpressions;
	}

	private List<NameXPathPair> getProductExpressionsCopy()
	{
		List<NameXPathPair> copy = new ArrayList<ProductJDFConfig.NameXPathPair>(iProductExpressions.size());
		for (NameXPathPair pair : iProductExpressions)
		{
			copy.add(new NameXPathPair(pair.getAttribute(), pair.getXPath()));
		}
		return copy;
	}

	/**
	 * Stores the given list itself, so later changes to that list show up in this config.
	 */
	public void setProductExpressions(List<NameXPathPair> productExpressions)
	{
		this.iProductExpressions = productExpressions;
	}

	public List<NameXPathPair> getPartExpressions()
	{
		return iPartExpressions;
	}

	private List<NameXPathPair> getPartExpressionsCopy()
	{
		List<NameXPathPair> copy = new ArrayList<ProductJDFConfig.NameXPathPair>(iPartExpressions.size());
		for (NameXPathPair pair : iPartExpressions)
		{
			copy.add(new NameXPathPair(pair.getAttribute(), pair.getXPath()));
		}
		return copy;
	}

	public void setPartExpressions(List<NameXPathPair> partExpressions)
	{
		this.iPartExpressions = partExpressions;
	}

	public ProductRule getProductRule()
	{
		return iProductRule;
	}

	public void setProductRule(ProductRule productRule)
	{
		this.iProductRule = productRule;
	}

	public PartRule getPartRule()
	{
		return iPartRule;
	}

	public void setPartRule(PartRule partRule)
	{
		this.iPartRule = partRule;
	}

	public StatusRule getStatusRule()
	{
		return iStatusRule;
	}

	public void setStatusRule(StatusRule statusRule)
	{
		this.iStatusRule = statusRule;
	}

	public PartListRule getPartListRule()
	{
		return iPartListRule;
	}

	public void setPartListRule(PartListRule partListRule)
	{
		this.iPartListRule = partListRule;
	}

	public boolean getEnabled()
	{
		return iEnabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.iEnabled = enabled;
	}

	public boolean getStrictPageDataMapping()
	{
		return iStrictPageDataMapping;
	}

	public void setStrictPageDataMapping(boolean strictPageDataMapping)
	{
		this.iStrictPageDataMapping = strictPageDataMapping;
	}

	public boolean getURLCreationEnabled()
	{
		return iURLCreationEnabled;
	}

	public void setURLCreationEnabled(boolean enabled)
	{
		this.iURLCreationEnabled = enabled;
	}

	public String getFolder()
	{
		return iFolder;
	}

	public void setFolder(String folder)
	{
		this.iFolder = folder;
	}
	
	public String getFile()
	{
		return iFile;
	}

	public void setFile(String file)
	{
		this.iFile = file;
	}
	
	public boolean getApplyDataZoneStructureEnabled()
	{
		return iApplyDataZoneStructureEnabled;
	}

	public void setApplyDataZoneStructureEnabled(boolean applyStructureEnabled)
	{
		this.iApplyDataZoneStructureEnabled = applyStructureEnabled;
	}

	public String getTemplate()
	{
		return iTemplate;
	}

	public void setTemplate(String template)
	{
		this.iTemplate = template;
	}

	/**
	 * 1231 and 1237 are the values Boolean.hashCode uses for true and false. Every field compared
	 * in equals is mixed in here, which keeps the two consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (iApplyDataZoneStructureEnabled ? 1231 : 1237);
		result = prime * result + (iEnabled ? 1231 : 1237);
		result = prime * result + ((iFile == null) ? 0 : iFile.hashCode());
		result = prime * result + ((iFolder == null) ? 0 : iFolder.hashCode());
		result = prime * result + ((iPartExpressions == null) ? 0 : iPartExpressions.hashCode());
		result = prime * result + ((iPartListRule == null) ? 0 : iPartListRule.hashCode());
		result = prime * result + ((iPartRule == null) ? 0 : iPartRule.hashCode());
		result = prime * result + ((iProductExpressions == null) ? 0 : iProductExpressions.hashCode());
		result = prime * result + ((iProductRule == null) ? 0 : iProductRule.hashCode());
		result = prime * result + ((iStatusRule == null) ? 0 : iStatusRule.hashCode());
		result = prime * result + (iStrictPageDataMapping ? 1231 : 1237);
		result = prime * result + ((iTemplate == null) ? 0 : iTemplate.hashCode());
		result = prime * result + (iURLCreationEnabled ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		// getClass is checked above, so this cast cannot fail.
		ProductJDFConfig other = (ProductJDFConfig) obj;
		
		if (iApplyDataZoneStructureEnabled != other.iApplyDataZoneStructureEnabled)
			return false;
		if (iEnabled != other.iEnabled)
			return false;
		if (iFile == null) {
			if (other.iFile != null)
				return false;
		} else if (!iFile.equals(other.iFile))
			return false;
		if (iFolder == null) {
			if (other.iFolder != null)
				return false;
		} else if (!iFolder.equals(other.iFolder))
			return false;
		if (iPartExpressions == null) {
			if (other.iPartExpressions != null)
				return false;
		} else if (!iPartExpressions.equals(other.iPartExpressions))
			return false;
		if (iPartListRule != other.iPartListRule)
			return false;
		if (iPartRule != other.iPartRule)
			return false;
		if (iProductExpressions == null) {
			if (other.iProductExpressions != null)
				return false;
		} else if (!iProductExpressions.equals(other.iProductExpressions))
			return false;
		if (iProductRule != other.iProductRule)
			return false;
		if (iStatusRule != other.iStatusRule)
			return false;
		if (iStrictPageDataMapping != other.iStrictPageDataMapping)
			return false;
		if (iTemplate == null) {
			if (other.iTemplate != null)
				return false;
		} else if (!iTemplate.equals(other.iTemplate))
			return false;
		if (iURLCreationEnabled != other.iURLCreationEnabled)
			return false;
		return true;
	}

	private void readEnabled(Element appSettingsRoot)
	{
		// Boolean.valueOf yields true only for "true", in any letter case. Text such as "yes"
		// therefore sets the flag to false rather than keeping the default.
		String enabled = GetTextOfChild(appSettingsRoot, sEnabled);
		if (enabled != null)
		{
			iEnabled = Boolean.valueOf(enabled);
		}
	}

	private void writeEnabled(Element schemaRoot)
	{
		getCreateChildTextNode(schemaRoot, sEnabled, Boolean.toString(iEnabled));
	}
	
	private void readStrictPageDataMapping(Element appSettingsRoot)
	{
		String strictPageDataMapping = GetTextOfChild(appSettingsRoot, sStrictPageDataMapping);
		if (strictPageDataMapping != null)
		{
			iStrictPageDataMapping = Boolean.valueOf(strictPageDataMapping);
		}
	}

	private void writeStrictPageDataMapping(Element schemaRoot)
	{
		getCreateChildTextNode(schemaRoot, sStrictPageDataMapping, Boolean.toString(iStrictPageDataMapping));
	}
	
	private void readProductPartCreationRules(Element appSettingsRoot)
	{
		// On the DOM NodeList, item(0) returns null when nothing matched, which is what the null
		// test catches.
		Element root = (Element) appSettingsRoot.getElementsByTagName(sProductPartURLCreation).item(0);
		if (root == null) // Default values apply if nothing configured
			return;
		
		String enabled = GetTextOfChild(root, sURLCreationEnabled);
		if (enabled != null)
		{
			iURLCreationEnabled = Boolean.valueOf(enabled);
		}
		
		String folder = GetTextOfChild(root, sFolder);
		// Unlike the two flags, the string settings are reset to "" when their element is absent,
		// even though the group element exists.
		iFolder = (folder != null) ? folder : "";
		
		String file = GetTextOfChild(root, sFile);
		iFile = (file != null) ? file : "";

		String applyDataZoneStructureEnabled = GetTextOfChild(root, sApplyDataZoneStructureEnabled);
		if (applyDataZoneStructureEnabled != null)
		{
			iApplyDataZoneStructureEnabled = Boolean.valueOf(applyDataZoneStructureEnabled);
		}
		String template = GetTextOfChild(root, sTemplate);
		iTemplate = (template != null) ? template : "";
	}

	private void writeProductPartCreationRules(Element schemaRoot)
	{
		Element root = getCreateChildNode(schemaRoot, sProductPartURLCreation);
		getCreateChildTextNode(root, sURLCreationEnabled, Boolean.toString(iURLCreationEnabled));
		getCreateChildTextNode(root, sFolder, iFolder);
		getCreateChildTextNode(root, sFile, iFile);
		getCreateChildTextNode(root, sApplyDataZoneStructureEnabled, Boolean.toString(iApplyDataZoneStructureEnabled));
		getCreateChildTextNode(root, sTemplate, iTemplate);
	}
	
	private void readUpdateRules(Element appSettingsRoot)
	{
		// The UpdateRules element only decides whether rules are read. Each rule value is then
		// taken from the first element of that name anywhere below the settings root.
		Element root = (Element) appSettingsRoot.getElementsByTagName(sUpdateRules).item(0);
		if (root == null) // Default values apply if nothing configured
			return;

		String productRule = GetTextOfChild(appSettingsRoot, sProductRule);
		if (productRule != null)
		{
			try
			{
				// An unknown name makes valueOf throw IllegalArgumentException, which is logged,
				// and the rule keeps its previous value. For example, "update" fails because the
				// constant is "Update".
				iProductRule = ProductRule.valueOf(productRule);
			}
			catch (Exception e)
			{
				sLogger.error("Invalid value for ProductRule", e);
			}
		}

		String partRule = GetTextOfChild(appSettingsRoot, sPartRule);
		if (partRule != null)
		{
			try
			{
				iPartRule = PartRule.valueOf(partRule);
			}
			catch (Exception e)
			{
				sLogger.error("Invalid value for PartRule", e);
			}
		}

		String statusRule = GetTextOfChild(appSettingsRoot, sStatusRule);
		if (statusRule != null)
		{
			try
			{
				iStatusRule = StatusRule.valueOf(statusRule);
			}
			catch (Exception e)
			{
				sLogger.error("Invalid value for StatusRule", e);
			}
		}

		String partListRule = GetTextOfChild(appSettingsRoot, sPartListRule);
		if (partListRule != null)
		{
			try
			{
				iPartListRule = PartListRule.valueOf(partListRule);
			}
			catch (Exception e)
			{
				sLogger.error("Invalid value for PartListRule", e);
			}
		}
	}

	private void writeUpdateRules(Element schemaRoot)
	{
		Element root = getCreateChildNode(schemaRoot, sUpdateRules);
		getCreateChildTextNode(root, sProductRule, iProductRule.toString());
		getCreateChildTextNode(root, sPartRule, iPartRule.toString());
		getCreateChildTextNode(root, sStatusRule, iStatusRule.toString());
		getCreateChildTextNode(root, sPartListRule, iPartListRule.toString());
	}

	private void readUpdateExpressions(Element appSettingsRoot)
	{
		// If UpdateExpressions is absent, both expression lists stay as they were, which is empty
		// for a newly built instance.
		Element root = (Element) appSettingsRoot.getElementsByTagName(sUpdateExpressions).item(0);
		if (root == null) // Default values apply if nothing configured
			return;

		readProductExpressions(root);
		readPartExpressions(root);
	}

	private void writeUpdateExpressions(Element schemaRoot)
	{
		Element root = getCreateChildNode(schemaRoot, sUpdateExpressions);
		writeProductExpressions(root);
		writePartExpressions(root);
	}

	private void readProductExpressions(Element updateExpressionRoot)
	{
		Element root = (Element) updateExpressionRoot.getElementsByTagName(sProductExpressions).item(0);
		if (root == null) // Default values apply if nothing configured
			return;


		readExpressions(root, iProductExpressions);
	}

	private void writeProductExpressions(Element updateExpressionRoot)
	{
		Element root = getCreateChildNode(updateExpressionRoot, sProductExpressions);
		writeExpressions(root, iProductExpressions);
	}

	private void readPartExpressions(Element updateExpressionRoot)
	{
		Element root = (Element) updateExpressionRoot.getElementsByTagName(sPartExpressions).item(0);
		if (root == null) // Default values apply if nothing configured
			return;


		readExpressions(root, iPartExpressions);
	}

	private void writePartExpressions(Element updateExpressionRoot)
	{
		Element root = getCreateChildNode(updateExpressionRoot, sPartExpressions);
		writeExpressions(root, iPartExpressions);
	}

	/**
	 * Only direct element children are considered; whitespace text between them is skipped because
	 * it is not an Element. A child with no text node of its own, such as an empty <Status/>, adds
	 * no pair.
	 */
	private void readExpressions(Element root, List<NameXPathPair> expressionList)
	{
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
			if (node instanceof Element)
			{
				Element el = (Element) node;
				String tmp = GetElText(el);
				if (tmp != null)
				{
					expressionList.add(new NameXPathPair(el.getTagName(), tmp));
				}
			}
		}

	}

	private void writeExpressions(Element root, List<NameXPathPair> expressionList)
	{
		// Every existing child is removed first, so pairs deleted from the list do not survive in
		// the XML. The next sibling is fetched before removal because a detached node has no
		// siblings.
		Node child = root.getFirstChild();
		while (child != null)
		{
			Node tmp = child;
			child = child.getNextSibling();
			root.removeChild(tmp);
		}

		// getCreateChildTextNode reuses the first element with a matching name. Two pairs with the
		// same attribute therefore end up as one element holding the later XPath: pairs (Size,a)
		// then (Size,b) give a single <Size>b</Size>.
		for (NameXPathPair pair : expressionList)
		{
			getCreateChildTextNode(root, pair.getAttribute(), pair.getXPath());
		}

	}


	
	// Fancy DOM helper functions
	private static String GetTextOfChild(Element root, String childName)
	{
		// Returns null when the child is missing or has no text node. Callers read that null as
		// "not configured".
		return GetElText(GetChildEl(root, childName));
	}

	private static String GetElText(Element el)
	{
		Text t = GetElTextAsEl(el);
		String rc = t != null ? t.getNodeValue() : null;
		return rc;
	}

	/**
	 * getElementsByTagName searches all descendants, not only direct children, so the first match
	 * in document order is returned, even from a nested element.
	 */
	private static Element GetChildEl(Element el, String name)
	{
		Element rc = null;
		NodeList matches = el.getElementsByTagName(name);
		if (matches != null && matches.getLength() > 0)
		{
			rc = (Element) matches.item(0);
		}
		return rc;
	}

	/**
	 * Only nodes of type TEXT_NODE match, and the loop stops at the first one. CDATA sections have
	 * a different node type and are passed over, and the text of any later text nodes is ignored.
	 */
	private static Text GetElTextAsEl(Element el)
	{
		Text txt = null;

		if (el != null)
		{
			Node n = el.getFirstChild();

			while (txt == null && n != null)
			{
				if (n.getNodeType() == Node.TEXT_NODE)
				{
					txt = (Text) n;
				}
				else
				{
					n = n.getNextSibling();
				}
			}
		}

		return txt;
	}

	/**
	 * Returns whether the element changed: a text node is appended if none existed, and otherwise
	 * the first text node is overwritten only when its value differs.
	 */
	private static boolean SetElText(Element el, String value)
	{
		boolean rc = false;
		Text txt = GetElTextAsEl(el);
		if (txt == null)
		{
			AddTextEl(el, value);
			rc = true;
		}
		else
		{
			if (!eq(txt.getNodeValue(), value))
			{
				txt.setNodeValue(value);
				rc = true;
			}
		}
		return rc;
	}

	private static Text AddTextEl(Element el, String value)
	{
		Text txt;

		txt = el.getOwnerDocument().createTextNode(value); // returns org.w3c.dom.Text
		el.appendChild(txt);
		return txt;
	}

	/**
	 * A null value is written as an empty element text. For example, setFolder(null) followed by
	 * updateXML gives <Folder></Folder>, which reads back as "".
	 */
	private static Element getCreateChildTextNode(Element root, String nodeName, String nodeValue)
	{
		// Empty node if value is null.
		String value = (nodeValue != null) ? nodeValue : "";
		
		Element el = GetChildEl(root, nodeName);
		if (el == null)
		{
			el = root.getOwnerDocument().createElement(nodeName);
			el.appendChild(root.getOwnerDocument().createTextNode(value));
			root.appendChild(el);
		}
		else
		{
			// The boolean returned by SetElText is not used here, so writing an unchanged value is
			// harmless.
			SetElText(el, value);
		}
		return el;
	}
	
	/**
	 * Returns the existing element when one is found anywhere below root, so repeated updateXML
	 * calls reuse the same group elements instead of adding duplicates.
	 */
	private static Element getCreateChildNode(Element root, String nodeName)
	{
		Element el = GetChildEl(root, nodeName);
		if (el == null)
		{
			el = root.getOwnerDocument().createElement(nodeName);
			root.appendChild(el);
		}
		return el;
	}

	/**
	 * Null-safe equality: two nulls are equal, and a single null is unequal to any value.
	 */
	private static boolean eq(Object lhs, Object rhs)
	{
		boolean rc = (lhs == null && rhs == null) ||
				(lhs != null && rhs != null && lhs.equals(rhs));
		return rc;
	}
}
