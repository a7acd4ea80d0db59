package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGFS_IPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterMouseListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Component;
import java.text.Format;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class TGC_TLabel extends JLabel {
	
	
	/**
	 * Removes colon and trims whitespace on display name.
	 * @param aTopName the display name string to clean up
	 * @return the cleaned-up string
	 */
	public static String getDisplayNameFromLabelText(String aTopName) {
		// Only one trailing colon is removed, e.g. "  Name : " gives "Name" and "a::" gives "a:".
		// Null stays null.
		String topName = aTopName; 
		if (topName != null) {
			topName = topName.trim();
			if (topName.endsWith(":")){
				topName = topName.substring(0, topName.length() - 1).trim();
			}
		}
		return topName;
	}
	
	private String iDisplayName;
	
	/**
	 * the option the label text is taken from
	 */
	private TGF_IOptions iOptions = null;
	private String iOptionName = null;
	
	private Format iFormat = null;
	
	
	public TGC_TLabel() {
		super();
	}

	public TGC_TLabel(Icon image, int horizontalAlignment) {
		super(image, horizontalAlignment);
	}

	public TGC_TLabel(Icon image) {
		super(image);
	}

	public TGC_TLabel(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
	}

	public TGC_TLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
	}

	public TGC_TLabel(String text) {
		super(text);
	}

	/**
	 * This constructor leaves the text empty until update() is called.
	 */
	public TGC_TLabel(TGF_IOptions options, String optionName, Format format) {
		iOptions = options;
		iOptionName = optionName;
		iFormat = format;
	}

	/**
	 * Text comes from the option. With no option source, or a null value, the text is empty. A set
	 * format takes precedence over toString().
	 */
	public void update() {
		Object value = null;
		if (iOptions != null && iOptionName != null) {
			value = iOptions.getOption(iOptionName);
		}
		if (value == null) {
			setText("");
		} else if (iFormat != null) {
			TGC_TLabel.this.setText(iFormat.format(value));
		} else {
			setText(value.toString());
		}
	}
	
	/**
	 * Re-renders immediately with the new format.
	 */
	public void setFormat(Format aFormat){
		iFormat = aFormat;
		update();
	}
	
	/**
	 * Set the property display name which is always shown in UI and used by PP publishable properties.
	 * <p>
	 * If display name is not set, the label caption can be used to determine its value. The caption is transformed
	 * to a display name using {@link #getDisplayNameFromLabelText(String)}
	 * </p>
	 * 
	 * @param aDisplayName
	 */
	public void setDisplayName(String aDisplayName) {
		iDisplayName = aDisplayName;
	}
	
	/**
	 * @return the display name for this label.
	 * 		This may be <code>null</code>, in which case the label caption is used.
	 * 
	 * @see #setDisplayName(String) 
	 * @see #setLabelFor(Component) 
	 */
	public String getDisplayName() {
		return iDisplayName;
	}
	
	private String getDisplayNameFromCaption() {
		String caption = getText();
		return getDisplayNameFromLabelText(caption);
	}
	
	/**
	 * In addition to the regular behavior, if the <code>component</code> is publishable, it's display name is set from the 
	 * label display name, and a public parameter mouse listener is added to this label.
	 */
	public void setLabelFor(Component aComponent) {
		// The superclass is called first, so normal labelFor behavior holds for every component.
		super.setLabelFor(aComponent);
		if (aComponent != null) {
			if (aComponent instanceof TGFS_IPublishable) {
				// An explicit display name wins over the caption. A null or empty name is not
				// passed on, but the mouse listener is still added.
				String displayName = getDisplayName() != null ? getDisplayName() : getDisplayNameFromCaption(); 
				TGFS_IPublishable publishable = (TGFS_IPublishable) aComponent;	
				if (displayName != null && displayName.length() > 0) {
					publishable.setDisplayName(displayName);
				}
				addPublicParameterMouseListener(publishable);
			} else if (aComponent instanceof JComponent) {
				// A plain JComponent can carry its publishable in the "Publishable" client
				// property. A non-null value must be a TGFS_IPublishable, or the cast throws.
				Object property = ((JComponent)aComponent).getClientProperty("Publishable");
				
				if (property != null) {
					TGFS_IPublishable publishable = (TGFS_IPublishable) property;
					String displayName = getDisplayName() != null ? getDisplayName() : getDisplayNameFromCaption(); 
					if (displayName != null && displayName.length() > 0) {
						publishable.setDisplayName(displayName);
					}
					addPublicParameterMouseListener(publishable);
				}
			}
		}
	}

	private void addPublicParameterMouseListener(TGFS_IPublishable aPublishable) {
		if (aPublishable != null) {
			// Every call adds a new listener.
			addMouseListener(new TGFS_TPublicParameterMouseListener(aPublishable));
		}
	}
}
