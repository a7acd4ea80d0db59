package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * <p>
 * The TGF_TApplication class describes a task: its category, name, accepted and produced ticket types,
 * options panel class and icons.
 */
public class TGF_TApplication {
	/**
	 * Placeholder tool tip handed out by getToolTip, so callers never receive null.
	 */
	private static final String sBlank = " ";
	private String iLocCategory;
	private String iLocTaskName;
	private String iToolTip;

	/**
	 * Task Category
	 */
	protected String iCategory;
	/**
	 * Task Name
	 */
	protected String iTaskName;
	/**
	 * Full name of OptionsPanel Class
	 */
	protected String iOptionPanelClassName;
	/**
	 * List of the tickets type accepted by this task
	 */
	protected String iInputTypes[];
	/**
	 * List of the ticket type output by this task
	 */
	protected String iOutputTypes[];
	
	private String iIconName;
	private BG_TImageIcon iIcon;
	private BG_TImageIcon iSmallIcon;
	private Icon iChainIcon;
	private Icon iSmallChainIcon;
	
	private BG_TTree iTemplateInfo;
	private boolean iVisible;
  
	private boolean iRelaunchable;
	private boolean iReportGenerator;
	private boolean iClassic;
	
	private BG_TTree iDeprecated;
	private BG_TTree iSoonOutdated;
	private BG_TTree iOutdated;
	
	private Hashtable<String, String> iVarSets;
	private String[] iWorkflowParameters;
  
	/**
	 * @param aCat Category name
	 * @param aAction Name of the action
	 * @param aInputs List of the ticket type accepted by this task
	 * @param aOutputs List of the ticket type output by this task
	 * @param aOptionPanel Full name of OptionsPanel Class
	 * @param aVisible visibility of the action
	 */
	TGF_TApplication(String aCat, String aAction, String aInputs[], String aOutputs[], String aOptionPanel, boolean aVisible) {
		iCategory = aCat;
		iTaskName = aAction;
		iInputTypes = aInputs;
		iOutputTypes = aOutputs;
		iOptionPanelClassName = aOptionPanel;
		iVisible = aVisible;
	}
  
	public boolean GetVisible() {
		return iVisible;
	}

	public String getCategory() {
		return iCategory;
	}
  

	void setCategory(String aCategory) {
		iCategory = aCategory;
		// Drops the cached translation so the next getLocalizedCategory call translates the new
		// category.
		iLocCategory = null;
	}

	/**
	 * Return the localized category of the action
	 * 
	 * @return Category name
	 */
	public String getLocalizedCategory() {
		if (iLocCategory == null) {
			// Tries the "taskgroups." key first. When Loc hands back the key unchanged, no
			// translation exists and the bare category is translated instead. For example "Print"
			// tries "taskgroups.Print", then "Print".
			String key = "taskgroups." + iCategory;
			String translated = Loc.translate(key);
			if (key.equals(translated)) {
				translated = Loc.translate(iCategory);
			}
			iLocCategory = translated;
		}
		return iLocCategory;
	}

	public String getTaskName() {
		return iTaskName;
	}
 

	void setTaskName(String aTaskName) {
		iTaskName = aTaskName;
		// Drops the cached translation so the next getLocalizedTaskName call translates the new
		// name.
		iLocTaskName = null;
	}

	/**
	 * Return the localized name of the action
	 * 
	 * @return Action (short) name
	 */
	public String getLocalizedTaskName() {
		if (iLocTaskName == null) {
			iLocTaskName = TGFS_TTicket.translateTaskName(iTaskName);
		}
		return iLocTaskName;
	}

	/**
	 * Return the tool tip of the action, never null
	 * 
	 * @return Tool tip
	 */
	public String getToolTip() {
		if(iToolTip == null) {
			iToolTip = sBlank;
		}
		return iToolTip;
	}

	public boolean IsDeprecated() {
		// Any tree set here marks the task deprecated; the tree's content is not inspected.
		return iDeprecated != null;
	}
	
	public BG_TTree GetDeprecated() {
		return iDeprecated;
	}
	
	void SetDeprecated(BG_TTree aDeprecated) {
		iDeprecated = aDeprecated;
	}

	public boolean IsSoonOutdated() {
		return iSoonOutdated != null;
	}
	
	public BG_TTree GetSoonOutdated() {
		return iSoonOutdated;
	}
	
	void SetSoonOutdated(BG_TTree aSoonOutdated) {
		iSoonOutdated = aSoonOutdated;
	}

	public boolean IsOutdated() {
		return iOutdated != null;
	}
	
	public BG_TTree GetOutdated() {
		return iOutdated;
	}
	
	void SetOutdated(BG_TTree aOutdated) {
		iOutdated = aOutdated;
	}
	
	void SetRelaunchable(boolean aRelaunchable) {
		iRelaunchable = aRelaunchable;
	}

	boolean IsRelaunchable() {
		return iRelaunchable;
	}

	/**
	 * A classic task: one kept for the older way of working (the task's "Classic" key); the
	 * workflow editor marks its nodes and the validation lists them.
	 */
	public boolean IsClassic() {
		return iClassic;
	}

	void SetClassic(boolean aClassic) {
		iClassic = aClassic;
	}

	void SetReportGenerator(boolean aReportGenerator) {
		iReportGenerator = aReportGenerator;
	}

	boolean IsReportGenerator() {
		return iReportGenerator;
	}

	/**
	 * Getter for the tasklet name
	 * 
	 * @return Tasklet name
	 */
	String getActionName() {
		return iTaskName;
	}

	/**
	 * Returns the localized tasklet name
	 * 
	 * @return Localized tasklet name
	 */
	String getLocalizedActionName() {
		return getLocalizedTaskName();
	}

	/**
	 * Returns the class name of the tasklet's specific options panel
	 * 
	 * @return Options panel class name
	 */
	String getOptionPanelClassName() {
		return iOptionPanelClassName;
	}

	/**
	 * Sets the class name of the tasklet's specific options panel
	 */
	void setOptionPanelClassName(String aOptionPanelClassName) {
		iOptionPanelClassName = aOptionPanelClassName;
	}

	public String[] getInputTypes() {
		return iInputTypes;
	}
  
	void setInputTypes(String aInputTypes[]) {
		iInputTypes = aInputTypes;
	}
  
	public String[] getOutputTypes() {
		return iOutputTypes;
	}
  
	void setOutputTypes(String aOutputTypes[]) {
		iOutputTypes = aOutputTypes;
	}
  
	public boolean accepts(String aType) {
		// A "*" request matches every task, and a "*" entry among the input types matches every
		// request. aType and iInputTypes must not be null.
		if(aType.equals("*")) {
			return true;
		}
		for (int i = 0; i < iInputTypes.length; i++) {
			if (iInputTypes[i].equals(aType) || iInputTypes[i].equals("*")) {
				return true;
			}
		}
		return false;
	}

	void SetIconName(String aIconName) {
		iIconName = aIconName;
	}
	
	public BG_TImageIcon GetIcon() throws Exception {
		if(iIcon == null) {
			// Nothing is cached when the name is missing, so a later call after SetIconName can
			// still load the icon. Once an icon is cached, a new name has no effect.
			if(iIconName == null) {
				throw new Exception("iIconName null");
			}
			iIcon = new BG_TImageIcon(iIconName);
		}
		return iIcon;
	}

	public BG_TImageIcon GetSmallIcon() throws Exception {
		if(iSmallIcon == null) {
			if(iIconName == null) {
				throw new Exception("iIconName null");
			}
			// The small icon uses the same name plus "_xs", e.g. "print" loads "print_xs".
			iSmallIcon = new BG_TImageIcon(iIconName + "_xs");
		}
		return iSmallIcon;
	}

	public Icon GetChainIcon() {
		if(iChainIcon == null) {
			BG_TImageIcon icon = null;
			// If loading fails the chain icon wraps null, which reports a 0x0 size and paints
			// nothing. That empty icon is cached and never retried.
			try {
				icon = GetIcon();
			} catch (Throwable e) {
			}		
			iChainIcon = new TGF_TIcon(icon);
		}
		return iChainIcon;
	}
	
	public Icon GetSmallChainIcon() {
		if(iSmallChainIcon == null) {
			BG_TImageIcon icon = null;
			try {
				icon = GetSmallIcon();
			} catch (Throwable e) {
				e.printStackTrace();
			}		
			iSmallChainIcon = new TGF_TSmallIcon(icon);
		}
		return iSmallChainIcon;
	}
	
	public BG_TTree GetTemplateInfo() {
		return iTemplateInfo;
	}
	
	void SetTemplateInfo(BG_TTree aTemplateInfo) {
		// The first tree is stored as given. Later trees add only the children whose names are not
		// present yet, so earlier entries win and the stored tree itself is modified.
		if(iTemplateInfo == null) {
			iTemplateInfo = aTemplateInfo;
		}
		else {
			String c[] = aTemplateInfo.GetChildrenList();
			for(int i = 0; i < c.length; i++) {
				if(iTemplateInfo.GetChild(c[i]) == null) {
					iTemplateInfo.Add(c[i], aTemplateInfo.GetChild(c[i]));
				}
			}
		}
	}

	void ClearTemplateInfo() {
		iTemplateInfo = null;
	}

	void SetVarSet(BG_TTree aApplyOn, String aVarSet) {
		String c[] = aApplyOn.GetChildrenList();
		// The map is created only when there is at least one child, so an empty aApplyOn leaves
		// GetVarSets empty. A later call with the same child name overwrites its var set.
		if((iVarSets == null) && (c.length > 0)) {
			iVarSets = new Hashtable<String, String>();
		}
		for(int i = 0; i < c.length; i++) {
			iVarSets.put(c[i], aVarSet);
		}
	}

	void ClearVarSets() {
		iVarSets = null;
	}
	
	public Map<String, String> GetVarSets() {
		if(iVarSets == null) {
			// Callers get a read-only view in both cases and must go through SetVarSet or
			// ClearVarSets to change it.
			return Collections.emptyMap();
		}
		else
			return Collections.unmodifiableMap(iVarSets);
	}

	void setWorkflowParameters(String[] aWorkflowParameters) {
		iWorkflowParameters = aWorkflowParameters;
	}
	
	String[] getWorkflowParameters() {
		return iWorkflowParameters;
	}

	/**
	 * Task icon with the workflow overlay drawn in its bottom right corner.
	 */
	private static class TGF_TIcon implements Icon {
		private Icon iImg;
		/**
		 * Loaded once and shared by every chain icon.
		 */
		private static BG_TImageIcon sWFIcon;
		
		TGF_TIcon(Icon aImg) {
			iImg = aImg;
			if(sWFIcon == null) sWFIcon = BG_TImageIcon.LoadImageFor("task_workflow");
		}
		
		public int getIconHeight() {
			return iImg != null ? iImg.getIconHeight() : 0;
		}
		
		public int getIconWidth() {
			return iImg != null ? iImg.getIconWidth() : 0;
		}
		
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if(iImg != null) {
				iImg.paintIcon(c, g, x, y);
				
				if(sWFIcon != null) {
					// Aligns the overlay's bottom right corner with the icon's. For a 32x32 icon
					// and a 16x16 overlay at (x, y), the overlay is painted at (x+16, y+16).
					int xx = x + iImg.getIconWidth() - sWFIcon.getIconWidth();
					int yy = y + iImg.getIconHeight() - sWFIcon.getIconHeight();
					sWFIcon.paintIcon(c, g, xx, yy);
				}
			}
		}
	}

	/**
	 * Small task icon with a scaled-down workflow overlay drawn in its bottom right corner.
	 */
	private static class TGF_TSmallIcon implements Icon {
		private Icon iImg;
		private static Icon sWFIcon;
		
		TGF_TSmallIcon(Icon aImg) {
			iImg = aImg;
			if(sWFIcon == null) {
				BG_TImageIcon icon = BG_TImageIcon.LoadImageFor("task_workflow");
				// The overlay is scaled once to 20x18 with bilinear interpolation and shared by
				// every small chain icon.
				BufferedImage image = new BufferedImage(20, 18, BufferedImage.TYPE_INT_ARGB);

				Graphics2D g = image.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(icon.getImage(), 0, 0, image.getWidth(), image.getHeight(), null);
				g.dispose();

				sWFIcon = new ImageIcon(image);
			}
		}
		
		public int getIconHeight() {
			return iImg != null ? iImg.getIconHeight() : 0;
		}
		
		public int getIconWidth() {
			return iImg != null ? iImg.getIconWidth() : 0;
		}
		
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if(iImg != null) {
				iImg.paintIcon(c, g, x, y);
				
				if(sWFIcon != null) {
					// Same corner alignment with the 20x18 overlay: a 24x24 icon puts it at (x+4,
					// y+6).
					int xx = x + iImg.getIconWidth() - sWFIcon.getIconWidth();
					int yy = y + iImg.getIconHeight() - sWFIcon.getIconHeight();
					sWFIcon.paintIcon(c, g, xx, yy);
				}
			}
		}
	}
}
