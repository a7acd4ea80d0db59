/*
 * Shows a Swing tab of general file facts (location, size, type, content, dates, creator, owner,
 * metadata date, SmartID) and can export them as an XML element. The constructor builds the label
 * grid once through build(); each SetData call stores the data source, and fill() rewrites the
 * value labels from the info Hashtable it returns. getInfoAsElement reads back whatever text the
 * labels hold at that moment, so it mirrors the last successful fill. Two actions, kept in
 * iActions by command string, drive the buttons: one asks the data provider for a SmartID and
 * feeds the reply through recallSmartID, the other opens a viewer URL that fill derives from XMP
 * media-management data. BGFree clears the action table that fill and both actions look up.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_THyperlinkButton;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSizeFormatter;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The file info tab panel to show 'General' information
 */
@SuppressWarnings("serial")
public class FI_TGeneral extends FI_ITab
	{
	static
		{
		// Registered at class load, so the database is in place before any instance is built or
		// translated.
		Loc.addDatabase("applications");
		}

	/**
	 * Key under which the open-viewer action stores its computed URL; fill writes it and
	 * TAction.actionPerformed reads it back.
	 */
	private static final String sCloudViewerURL = "URL";
	/**
	 * Command strings that key iActions and that TAction.actionPerformed compares against, so each
	 * must be distinct.
	 */
	private static final String sAcCalcSmartID = "+";
	private static final String sAcOpenCloudViewer = "-";

	public static int IOB_cDPT = 0;
	public static int IOB_cMM = 1;
	public static int IOB_cInch = 2;
	public static int IOB_cInchOriginal = 3;
	public static int IOB_cUnknownSubtype = 0;
	public static int IOB_cCT = 1;
	public static int IOB_cLP = 2;
	public static int IOB_cLW = 3;
	public static int IOB_cHC = 4;
	public static int IOB_cFP = 5;
	/**
	 * Indexed directly by the IOB.#ChannelEncoding value; its 17 entries cover encodings 0 through
	 * 16.
	 */
	public static String[] IOB_TChannelEnc = new String[] { "fi.channel.unknown",
			"fi.channel.bitmap",
			"fi.channel.bitmap",
			"fi.channel.rgb.indexed",
			"fi.channel.cmyk.indexed",
			"fi.channel.multi.indexed",
			"fi.channel.monochrome",
			"fi.channel.monochrome",
			"fi.channel.monochrome",
			"fi.channel.multi",
			"fi.channel.rgb",
			"fi.channel.cmyk",
			"fi.channel.lab",
			"fi.channel.ycbcr",
			"fi.channel.hsv",
			"fi.channel.multi",
	"fi.channel.multi" };
	/**
	 * Indexed by IOB.#ImageSubtype; positions line up with IOB_cUnknownSubtype through IOB_cFP (0
	 * to 5).
	 */
	public static String[] IOB_TImageSubtype = new String[] { "fi.content.unknown", "fi.content.ct",
			"fi.content.lp",
			"fi.content.lw",
			"fi.content.hc",
			"fi.content.fp" };

	/**
	 * Set by SetData; fill and the SmartID action both read their info from it.
	 */
	private FI_IData iData;
	private JPanel iPanel = new JPanel();
	/**
	 * Maps each action command to its action, filled by build through registerAction.
	 */
	private Hashtable<String, Action> iActions;

	// lables for infos
	private JLabel iLURL;
	private JLabel iLSize;
	private JLabel iLType;
	private JLabel iLContent;
	private JLabel iLCreated;
	private JLabel iLModified;
	private JLabel iLCreator;
	private JLabel iLSmartID;
	private JLabel iLMetaMod;
	private JLabel iLOwner;
	/**
	 * Hidden by fill whenever no viewer URL can be derived from the current info.
	 */
	private BG_THyperlinkButton iBtnCloudViewerURL;


	public FI_TGeneral()
		{
		// Must exist before build runs, because build registers both actions into it.
		iActions = new Hashtable<String, Action>(5);

		build();
		}

	@Override
	public Element getInfoAsElement(Document doc)
		{
		// One child per value label in a fixed order; each text is the formatted, localized
		// display text, so values are empty or placeholders until a fill succeeds.
		Element general = doc.createElement("general");

		appendTextElement(doc, general, "url", iLURL.getText());
		appendTextElement(doc, general, "size", iLSize.getText());
		appendTextElement(doc, general, "type", iLType.getText());
		appendTextElement(doc, general, "content", iLContent.getText());
		appendTextElement(doc, general, "created", iLCreated.getText());
		appendTextElement(doc, general, "modified", iLModified.getText());
		appendTextElement(doc, general, "creator", iLCreator.getText());
		appendTextElement(doc, general, "owner", iLOwner.getText());
		appendTextElement(doc, general, "metamod", iLMetaMod.getText());
		appendTextElement(doc, general, "smartid", iLSmartID.getText());

		return general;
		}

	@Override
	public boolean SetData(FI_IData data)
		{
		// When fill returns false early (empty info or no URL), no label is touched and the
		// previous file's values stay on screen.
		this.iData = data;
		return fill();
		}

	@Override
	public String getName()
		{
		return Loc.translate("fi.name.GENERAL");
		}

	@Override
	public JPanel getPanel()
		{
		return iPanel;
		}

	/**
	 * Units have no effect on this tab.
	 */
	@Override
	public void SetUnit(int aUnit)
		{
		}

	public void BGFree()
		{
		iActions = null;
		}

	private void registerAction(Action anAction)
		{
		// The key is the command TAction put under ACTION_COMMAND_KEY, which is what getAction
		// later looks up.
		iActions.put((String) anAction.getValue(Action.ACTION_COMMAND_KEY), anAction);
		}

	private Action getAction(String aCommand)
		{
		return iActions.get(aCommand);
		}

	// builds static infobar
	private void build()
		{
		JLabel lURL = new JLabel(Loc.translate("fi.lab.URL"));
		JLabel lSize = new JLabel(Loc.translate("fi.lab.SIZE"));
		JLabel lType = new JLabel(Loc.translate("fi.lab.TYPE"));
		JLabel lContent = new JLabel(Loc.translate("fi.lab.CONTENT"));

		JLabel lCreated = new JLabel(Loc.translate("fi.lab.CREATED"));
		JLabel lModified = new JLabel(Loc.translate("fi.lab.MODIFIED"));
		JLabel lAuthor = new JLabel(Loc.translate("fi.lab.CREATOR"));
		JLabel lOwner = new JLabel(Loc.translate("fi.lab.OWNER"));

		JLabel lMetaM = new JLabel(Loc.translate("fi.lab.METAMOD"));
		JLabel lSmartID = new JLabel(Loc.translate("fi.lab.SMARTID"));
		JLabel lXMPMM = new JLabel(Loc.translate("fi.lab.XMPMM"));

		// The button shares this action, so enabling or disabling the action in recallSmartID also
		// enables or disables the button.
		Action lAc = new TAction(Loc.translate("fi.ac.calc"), sAcCalcSmartID, null, null);
		registerAction(lAc);
		BG_TButton lBtn = new BG_TButton(lAc);

		lAc = new TAction(Loc.translate("fi.lab.CLOUDVIEWER"), sAcOpenCloudViewer, null, null);
		registerAction(lAc);
		iBtnCloudViewerURL = new BG_THyperlinkButton(lAc);

		// readable infos
		iLURL = BG_TLabel.createValueLabel();
		iLSize = BG_TLabel.createValueLabel();
		iLType = BG_TLabel.createValueLabel();
		iLContent = BG_TLabel.createValueLabel();
		iLCreated = BG_TLabel.createValueLabel();
		iLModified = BG_TLabel.createValueLabel();
		iLCreator = BG_TLabel.createValueLabel();
		iLOwner = BG_TLabel.createValueLabel();
		iLMetaMod = BG_TLabel.createValueLabel();
		iLSmartID = BG_TLabel.createValueLabel();
		// Blank text gives the SmartID label a width before any value arrives, keeping the calc
		// button beside it from sitting flush.
		iLSmartID.setText("              ");

		// contents
		JPanel lContent1 = new JPanel(new GridBagLayout());

		// Layout runs in two passes: first captions in column 0 with full-width separators at rows
		// 4, 9 and 12, then values in columns 1 and 2 on the same row numbers.
		GridBagConstraints lCon = new GridBagConstraints();

		int lI = 0;

		// gridx is left at its default, so each caption lands at the start of its row.
		lCon.insets = new Insets(5, 5, 0, 5);
		lCon.anchor = GridBagConstraints.NORTHWEST;
		lContent1.add(lURL, lCon);
		lCon.gridy = ++lI;
		lContent1.add(lSize, lCon);
		lCon.gridy = ++lI;
		lContent1.add(lType, lCon);
		lCon.gridy = ++lI;
		lContent1.add(lContent, lCon);
		lCon.gridy = ++lI; // 4
		lCon.gridwidth = 3;
		lCon.fill = GridBagConstraints.HORIZONTAL;
		lContent1.add(new JSeparator(), lCon);
		lCon.gridy = ++lI; // 5
		lCon.gridwidth = 1;
		lCon.fill = GridBagConstraints.NONE;
		lContent1.add(lCreated, lCon);
		lCon.gridy = ++lI;
		lContent1.add(lModified, lCon);
		lCon.gridy = ++lI;
		lContent1.add(lAuthor, lCon);
		lCon.gridy = ++lI;
		lContent1.add(lOwner, lCon);
		lCon.gridy = ++lI; // 9
		lCon.gridwidth = 3;
		lCon.fill = GridBagConstraints.HORIZONTAL;
		lContent1.add(new JSeparator(), lCon);
		lCon.gridy = ++lI; // 10
		lCon.gridwidth = 1;
		lCon.fill = GridBagConstraints.NONE;
		lContent1.add(lMetaM, lCon);
		lCon.gridy = ++lI;
		lContent1.add(lSmartID, lCon);
		lCon.gridy = ++lI; // 12
		lCon.gridwidth = 3;
		lCon.fill = GridBagConstraints.HORIZONTAL;
		lContent1.add(new JSeparator(), lCon);
		lCon.gridy = ++lI; // 13
		lCon.gridwidth = 1;
		// Only this last row takes extra vertical space, which keeps all earlier rows packed at
		// the top.
		lCon.weighty = 1;
		lCon.fill = GridBagConstraints.NONE;
		lContent1.add(lXMPMM, lCon);

		// Second pass restarts the row counter so each value lines up with its caption.
		lI = 0;

		lCon.weighty = 0;
		lCon.gridx = 1;
		lCon.gridy = lI;
		lCon.gridwidth = 2;
		lCon.weightx = 1;
		lCon.fill = GridBagConstraints.NONE;
		lContent1.add(iLURL, lCon);
		lCon.gridy = ++lI;
		lContent1.add(iLSize, lCon);
		lCon.gridy = ++lI;
		lContent1.add(iLType, lCon);
		lCon.gridy = ++lI;
		lContent1.add(iLContent, lCon);
		// Row 4 holds a separator, so it is skipped without placing a value.
		++lI; // 4
		lCon.gridy = ++lI;
		lContent1.add(iLCreated, lCon);
		lCon.gridy = ++lI;
		lContent1.add(iLModified, lCon);
		lCon.gridy = ++lI;
		lContent1.add(iLCreator, lCon);
		lCon.gridy = ++lI;
		lContent1.add(iLOwner, lCon);
		++lI; // 9
		lCon.gridy = ++lI;
		lContent1.add(iLMetaMod, lCon);
		lCon.gridy = ++lI;
		// The SmartID value spans one column here so the calc button can share row 11 in column 2.
		lCon.gridwidth = 1;
		lCon.weightx = 0;
		lCon.fill = GridBagConstraints.NONE;
		lCon.anchor = GridBagConstraints.NORTHWEST;
		lContent1.add(iLSmartID, lCon);
		lCon.weightx = 1;
		++lCon.gridx; // 2
		lContent1.add(lBtn, lCon);
		// Row 13 is the XMP caption row; the viewer link sits beside it.
		lCon.gridy = lI = 13;
		lCon.gridx = 1;
		lCon.weighty = 1;
		lCon.gridwidth = 2;
		lContent1.add(iBtnCloudViewerURL, lCon);
		// add scrollpane
		JScrollPane lScr = new JScrollPane(lContent1);

		// set layout
		iPanel.setLayout(new BorderLayout());
		iPanel.add(lScr);
		}

	private boolean fill()
		{
		// the all in one function
		// first basic vars incl file info
		Hashtable lAll = (Hashtable) iData.getInfo();

		if (lAll.isEmpty()) { return false; }

		// URL Label
		BG_TURL lURL = (BG_TURL) lAll.get("URL");
		if (lURL == null) { return false; }

		iLURL.setText(lURL.toString2(false));

		// Popup items are replaced on every fill so the copy actions hold the current URL rather
		// than an earlier file's.
		JPopupMenu lPopup = iLURL.getComponentPopupMenu();
		lPopup.removeAll();

		lPopup.add(new CopyTextAction(iLURL.getText()));
		lPopup.add(new CopyLinkAction(lURL));

		BG_TFileInfo lFile = null;
		Hashtable lFileInfo = null;

		// File Info, either as object or as hashtable
		Object lObj = lAll.get("Info");
		if (lObj instanceof BG_TFileInfo)
			{
			lFile = (BG_TFileInfo) lObj;
			}
		else if (lObj instanceof Hashtable)
			{
			lFileInfo = (Hashtable) lObj;
			}

		// Type
		String lType = "";
		String lVersion = "";
		String lTemplateType = "";
		String lS = "";
		String lTypeName = ""; // displayed type text

		// File Format
		if (lAll.get("Type") instanceof String)
			{
			lType = (String) lAll.get("Type");

			// A translation equal to its key is treated as missing, so the raw type string is
			// shown instead.
			lS = "applications.filetypes." + lType;
			String lSLoc = Loc.translate(lS);
			if (lS.equals(lSLoc))
				lTypeName = lType; // use raw entry
			else
				lTypeName = lSLoc; // use localized version
			}

		// Format Variant
		if (lAll.get("TypeVariant") instanceof String)
			{
			lVersion = (String) lAll.get("TypeVariant");
			if (lVersion != null && !lVersion.equals(""))
				{
				lS = "applications.filetypes." + lType + ".variant." + lVersion;
				String lSLoc = Loc.translate(lS);
				if (!lS.equals(lSLoc))
					lVersion = lSLoc; // use localized version

				// The digit test runs on the possibly translated text: variant "1.3" becomes " ("
				// + translated fi.type.version + "1.3)", while "Basic" becomes " (Basic)".
				lVersion = (lVersion.length() > 0 ? " ("
						+ ((lVersion.charAt(0) >= '0' && lVersion.charAt(0) <= '9') ? Loc.translate("fi.type.version")
								: "") + lVersion + ")" : "");
				lTypeName += lVersion;
				}
			}

		// PDF version scope
		Object lInfo = lAll.get("PDFN");

		if (lInfo instanceof Hashtable)
			{
			Object lvers = ((Hashtable) lInfo).get("Version");

			// figure out version
			if (lvers instanceof Number)
				{
				int lVersion2 = ((Number) lvers).intValue();

				String lSTypeVersion = null;
				// For example 99 adds nothing, 150 adds the 100-199 scope text and 230 adds the
				// 200-and-up text, each in parentheses after the type name.
				if (lVersion2 < 100)
					{
					// <100 isn't displayed at all
					lSTypeVersion = null;
					}
				else if (lVersion2 <= 199) // 100-199
					{
					lSTypeVersion = Loc.translate("fi.scope.vers100199");
					}
				else if (lVersion2 >= 200) // 200-up
					{
					lSTypeVersion = Loc.translate("fi.scope.vers200");
					}

				if (lSTypeVersion != null) lTypeName += " (" + lSTypeVersion + ")";
				}
			}

		// Template type
		if (lAll.get("TemplateType") instanceof String)
			{
			lTemplateType = (String) lAll.get("TemplateType");
			if (lTemplateType != null && !lTemplateType.equals(""))
				{
				lS = "applications.templatetype." + lTemplateType;
				String lSLoc = Loc.translate(lS);
				if (!lS.equals(lSLoc))
					lTemplateType = lSLoc; // use localized version

				// Appended after any variant and PDF scope, so the type text reads type, variant,
				// scope, template in that order.
				lTemplateType = (lTemplateType.length() > 0 ? " (" + lTemplateType + ")" : "");
				lTypeName += lTemplateType;
				}
			}

		iLType.setText(lTypeName);

		// size
		if (lFile != null && lFile.GetType() == 0)
			{
			// display nothing if the url points to a folder
			iLSize.setText("");
			}
		else if (lFileInfo != null && ((Number) lFileInfo.get("Type")).byteValue() == 0)
			{
			// display nothing if the url points to a folder in FTP
			iLSize.setText("");
			}
		else
			{
			// A fetched IOB file size wins over the file-info size; a BG_TAnyNull value counts as
			// not fetched. If neither source exists for a non-production file, the label keeps its
			// previous text.
			Object lImageInfoSize = lAll.get("IOB.FileSize");
			// size block
			if (lImageInfoSize != null && !(lImageInfoSize instanceof BG_TAnyNull))
				{
				// IOB info was fetched!
				Double lFileSize = (Double) lImageInfoSize;

				iLSize.setText(formatSize(lFileSize.doubleValue()));
				}
			else
				{
				if (!iData.IsProductionFile())
					{
					if (lFile != null)
						{
						iLSize.setText(formatSize(lFile.GetSize()));
						}
					else if (lFileInfo != null)
						{
						// new way
						double lSize = ((Number) lFileInfo.get("Size")).doubleValue();
						iLSize.setText(formatSize(lSize));
						}
					}
				else
					{
					// still empty, for production files
					iLSize.setText("");
					}
				}
			}

		// times

		if (lAll.containsKey("Document") && lAll.get("Document") instanceof Hashtable)
			{
			Hashtable lDoc = (Hashtable) lAll.get("Document");

			if (lDoc.containsKey("CreateD"))
				{
				// Full date with long time in the default locale.
				iLCreated.setText(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG).format(
						(Date) lDoc.get("CreateD")));
				}

			if (lDoc.containsKey("ModifyD"))
				{
				iLModified.setText(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG).format(
						(Date) lDoc.get("ModifyD")));
				}

			if (lDoc.containsKey("Creator"))
				{
				iLCreator.setText((String) lDoc.get("Creator"));
				}
			else
				{
				lObj = lAll.get("Creator");
				if (lObj instanceof String)
					{
					iLCreator.setText((String) lObj);
					}
				}

			if (lDoc.containsKey("MetadataD"))
				{
				iLMetaMod.setText(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG).format(
						(Date) lDoc.get("MetadataD")));
				}
			}
		else
			{
			// Without a Document record, dates come from the file info, and the metadata-date
			// label is left as it was.
			lObj = lAll.get("Creator");
			if (lObj instanceof String)
				{
				iLCreator.setText((String) lObj);
				}

			if (lFile != null)
				{
				iLCreated.setText(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG).format(
						lFile.GetCreationTime()));
				iLModified.setText(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG).format(
						lFile.GetModificationTime()));
				}
			else if (lFileInfo != null)
				{
				Date lCreated = (Date) lFileInfo.get("CreationTime");
				Date lModified = (Date) lFileInfo.get("ModificationTime");

				iLCreated.setText(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG).format(lCreated));
				iLModified.setText(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG).format(lModified));
				}
			else
				{
				iLCreated.setText("");
				iLModified.setText("");
				}

			} // else - all information located directly in record

		// smartid
		recallSmartID(lAll);

		// no owner info for production files
		if (!iData.IsProductionFile())
			{
			if (lFile != null)
				{
				iLOwner.setText(lFile.GetOwner().GetUserId());
				iLOwner.setToolTipText(lFile.GetOwner().GetUserId() + "@" + lFile.GetOwner().GetDomain());
				}
			else if (lFileInfo != null)
				{
				String lUserId = (String) lFileInfo.get("OwnerId");
				String lDomain = (String) lFileInfo.get("OwnerDomain");

				iLOwner.setText(lUserId);
				iLOwner.setToolTipText(lUserId + "@" + lDomain);
				} // else
			}

		// content
		int lImageSubtype = getInt(lAll, "IOB.#ImageSubtype", -1);
		int lChannelEncoding = getInt(lAll, "IOB.#ChannelEncoding", -1);

		// channel config

		if (lImageSubtype == IOB_cFP)
			{
			iLContent.setText(Loc.translate("fi.content.fp"));
			}
		else if (lImageSubtype == IOB_cLW)
			{
			iLContent.setText(Loc.translate("fi.content.lw"));
			}
		else if (lType.equalsIgnoreCase("DCS"))
			{
			iLContent.setText(Loc.translate("fi.content.master"));
			}
		else
			{
			// channel plus image subtype
			if (lChannelEncoding > 8 && lImageSubtype > IOB_cUnknownSubtype)
				{
				iLContent.setText(Loc.translate(IOB_TChannelEnc[lChannelEncoding]) + " "
						+ Loc.translate(IOB_TImageSubtype[lImageSubtype]));

				}
			else
				{
				// only channel
				if (lChannelEncoding > IOB_cUnknownSubtype)
					{
					iLContent.setText(Loc.translate(IOB_TChannelEnc[lChannelEncoding]));
					}
				else if (lImageSubtype > IOB_cUnknownSubtype)
					{
					iLContent.setText(Loc.translate(IOB_TImageSubtype[lImageSubtype]));
					}
				else
					{
					iLContent.setText("");
					}
				}
			} // not fine print

		// XMP media management target, used for the cloud viewer URL
		String lXMPMMManageTo = null;
		// ManageTo names the managed location that the viewer URL is built from.
		if (lAll.get("XMPMM") instanceof Hashtable)
			{
			Hashtable lXMPMM = (Hashtable) lAll.get("XMPMM");
			lXMPMMManageTo = (String) lXMPMM.get("ManageTo");
			}

		String lViewerUrl = null;
		if (lXMPMMManageTo != null && !lXMPMMManageTo.isEmpty() && lXMPMMManageTo.startsWith("eskocloud://"))
			{
			getAction(sAcOpenCloudViewer).setEnabled(true);

			String[] lParts = lXMPMMManageTo.split("/");
			if (lParts.length >= 4)
				{
				// lParts[2] is the host, lParts[3] the first path element
				lViewerUrl = "https://approve." + lParts[2] + "/viewer/" + lParts[3];
				}
			}

		if (lViewerUrl != null)
			{
			// The click handler reads the URL back from the action under this key.
			getAction(sAcOpenCloudViewer).putValue(sCloudViewerURL, lViewerUrl);

			iBtnCloudViewerURL.setVisible(true);
			}
		else
			{
			getAction(sAcOpenCloudViewer).setEnabled(false);
			iBtnCloudViewerURL.setVisible(false);
			}

		return true;
		}


	/**
	 * Loads SmartID *NO* CALC HERE!
	 */
	@SuppressWarnings("unchecked")
	private void recallSmartID(Hashtable<String, Object> aInfo)
		{
		// Used both by fill and by the calc reply; a missing or non-String value leaves the label
		// and the action state unchanged.
		if (aInfo.containsKey("SmartIDStr") && aInfo.get("SmartIDStr") instanceof String)
			{
			String lStrSmartID = (String) aInfo.get("SmartIDStr");
			iLSmartID.setText(lStrSmartID);
			getAction(sAcCalcSmartID).setEnabled(lStrSmartID == null);
			}
		}

	/**
	 * Format a file size
	 */
	private String formatSize(double aSize)
		{
		// The fraction is truncated; digits are grouped by the default locale, followed by the
		// translated byte unit, and the formatter text is added in parentheses only from 1024 up,
		// so 512 shows just the byte count.
		long lSize = (long) aSize;
		BG_TSizeFormatter lSizeFormatter = new BG_TSizeFormatter();
		String lNiceSize = lSizeFormatter.getString(Long.valueOf(lSize));
		String lBytes = NumberFormat.getInstance().format(lSize);
		lBytes += " " + Loc.translate("measure.plural.B");

		if (aSize >= 1024) lBytes += " (" + lNiceSize + ")";

		return lBytes;
		}

	/**
	 * Helper function to append to a parent element.
	 */
	private void appendTextElement(Document doc, Element parent, String name, String text)
		{
		Element child = doc.createElement(name);
		// The text node holds the label's text as-is; the DOM serializer handles escaping.
		child.appendChild(doc.createTextNode(text));
		parent.appendChild(child);
		}

	/**
	 * Copies the display text captured when fill built the popup.
	 */
	private class CopyTextAction extends AbstractAction
		{
		private String mText;

		public CopyTextAction(String text)
			{
			super(Loc.translate("applications.menuitem.COPY"));

			mText = text;
			}


		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e)
			{
			String lTextToCopy = mText.toString();
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(lTextToCopy), null);
			}

		}

	/**
	 * Copies BG_TURL.toString(), which can differ from the toString2(false) text shown in the
	 * label.
	 */
	private class CopyLinkAction extends AbstractAction
		{
		private BG_TURL mUrl;

		public CopyLinkAction(BG_TURL url)
			{
			super(Loc.translate("applications.menuitem.COPY_LINK"));

			mUrl = url;
			}

		@Override
		public void actionPerformed(ActionEvent e)
			{
			String lTextToCopy = mUrl.toString();
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(lTextToCopy), null);
			}
		}

	/**
	 * Missing or non-Number values yield the default; numbers are truncated by intValue, so 2.9
	 * gives 2.
	 */
	private static int getInt(Hashtable<String, Object> aHT, String aKey, int aDefault)
		{
		int lRetValue;
		Object lValue = aHT.get(aKey);
		if (lValue instanceof Number)
			{
			lRetValue = ((Number) lValue).intValue();
			}
		else
			lRetValue = aDefault;
		return lRetValue;
		}

	/**
	 * One class serves both buttons; actionPerformed dispatches on the command string set in the
	 * constructor.
	 */
	private class TAction extends AbstractAction
		{
		public TAction(String aName, String aActionCode, Icon aIcon, String aTooltip)
			{
			super(aName);

			putValue(Action.ACTION_COMMAND_KEY, aActionCode);

			if (aTooltip != null)
				{
				putValue(Action.SHORT_DESCRIPTION, aTooltip);
				}

			if (aIcon != null)
				{
				putValue(Action.SMALL_ICON, aIcon);
				}
			}



		@Override
		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent e)
			{
			// Swing buttons report the action's ACTION_COMMAND_KEY value here, which is how the
			// two commands are told apart.
			String lCommand = e.getActionCommand();
			if (sAcCalcSmartID.equals(lCommand))
				{
				// calculate now the smartid
				Hashtable<String, Object> lAll = (Hashtable<String, Object>) iData.getInfo();
				if (lAll != null)
					{
					BG_TURL lURL = (BG_TURL) lAll.get("URL");

					if (lURL != null)
						{
						String lName = "SmartIDStr";

						Hashtable<String, Object> lOptions = new Hashtable<String, Object>(1);
						lOptions.put(lName, new BG_TUInt32(36L));

						try
							{
							Hashtable<String, Object> lRet = iDataProvider.queryFile(lURL.ToURI(), lOptions);
							// The reply goes through the same recallSmartID as fill, so a String
							// result updates the label and the action state.
							recallSmartID(lRet);
							}
						catch (Exception ex)
							{
							// Failures are only printed; the label keeps its placeholder or
							// previous value.
							ex.printStackTrace();
							}
						}
					}
				}
			else if (sAcOpenCloudViewer.equals(lCommand))
				{
				// URL stored by the last fill that could derive one.
				String lURL = (String) getAction(sAcOpenCloudViewer).getValue(sCloudViewerURL);
				System.out.println("Opening: " + lURL);
				try
					{
					BGUtilities.OpenURL(lURL);
					}
				catch (IOException e1)
					{
					e1.printStackTrace();
					}
				}
			}

		}

	}
