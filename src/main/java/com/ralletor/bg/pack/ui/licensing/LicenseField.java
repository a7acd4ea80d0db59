package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.MultiField;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.Component;

import javax.swing.Box;

/**
* A {@link MultiField}-based text field for use in applications that are to be authorized
* with license keys.
 * @see MultiField
 */
@SuppressWarnings("serial")
public class LicenseField extends MultiField
{
	/// Sound object that plays a warning sound if characters other than letters, digits, hyphens and whitespace are entered.
	private Sound computerSaysNo = Sound.inputDisallowed();
	/**
	 * Five boxes of six characters, 30 characters in all.
	 */
	private static final int BOXES = 5;
	private static final int CHARS_PER_BOX = 6;

	public LicenseField()
	{
		super(BOXES, CHARS_PER_BOX, makeComponentFactory());
		setTextFilter(new TextFilter() {
			public String filter(String in)
			{
				// Silently delete all the hyphens and whitespace.
				String stripped = in.replaceAll("-|\\s", "");
				// Delete anything else that is not alphanumeric; replaceAll returns the same instance
				// when nothing was removed, so a new instance means disallowed input.
				String out = stripped.replaceAll("[^a-zA-Z0-9]","");
				// This is a reference comparison. The sound plays only when something other than
				// hyphens or whitespace was dropped.
				if (out != stripped && computerSaysNo != null)
					computerSaysNo.play();
				return out;
			}
		});
	}

	private static MultiField.ComponentFactory makeComponentFactory()
	{
		// For macOSVersion 10.5 or above, a null factory leaves MultiField's default separators.
		// Otherwise every gap gets a 5-pixel strut.
		if (PlatformUtils.macOSVersion >= 10.5)
			return null; // use the default separators

		// separate the boxes with a fixed gap
		return new MultiField.ComponentFactory () {
			// boxIndex is ignored, so every gap is the same.
			public Component create(int boxIndex)
			{
				return Box.createHorizontalStrut(5);
			}
		};
	}
}
