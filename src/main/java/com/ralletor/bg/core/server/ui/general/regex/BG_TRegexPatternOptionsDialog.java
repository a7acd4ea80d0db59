/*
 * Lets the user edit a regex token made of one character class and an optional quantifier, such as
 * \d{2,5}?. The constructor parses the token into a minimum, a maximum (-1 for no limit), a lazy
 * flag and, for text classes, non-digit and non-whitespace flags, and shows them as fields and
 * check boxes. getPattern later rebuilds a token from the edited values. Only the text classes (.,
 * \D, \S, [^\d\s]) get the two class check boxes; \d and \s tokens keep their class. A token that
 * does not start with one of the six known classes makes getCharacter throw
 * IllegalArgumentException during construction.
 */
package com.ralletor.bg.core.server.ui.general.regex;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;

import java.awt.Window;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;

/**
 * An options dialog for regular expressions.
 * 
 */
public class BG_TRegexPatternOptionsDialog extends BG_TOptionDialog {
	/**
	 * The token as passed in; getPattern reuses its class when that class is not a text class.
	 */
	private String mPattern;
	
	private BG_TFormattedTextField mMinimum;
	private BG_TFormattedTextField mMaximum;
	private BG_TCheckBox mNonGreedy;
	private BG_TCheckBox mNonDigit;
	private BG_TCheckBox mNonWhitespace;
	
	/**
	 * Creates a new options dialog for regular expressions, using the provided window as owner.
	 * 
	 * @param owner the window that owns the dialog.
	 * @param pattern the pattern to modify.
	 */
	public BG_TRegexPatternOptionsDialog(Window owner, String pattern) {
		super(owner);
		
		setModal(true);
		
		setTitle(Loc.translate("regex.title.options"));
		
		if (BG_TSystem.MAC_OS_X) {
			setUndecorated(true);
		}
		
		mPattern = pattern;
		
		// All values are parsed before the widgets are built, because each widget is initialised
		// from them.
		int minimum = getMinimumNumberOfCharacters(pattern);
		int maximum = getMaximumNumberOfCharacters(pattern);
		boolean nonGreedy = isNonGreedy(pattern);
		boolean nonDigit = isNonDigit(pattern);
		boolean nonWhitespace = isNonWhitespace(pattern);
		
		BG_TParameterGroup group = new BG_TParameterGroup(true);
		
		mMinimum = new BG_TFormattedTextField(10);
		mMinimum.setText(String.valueOf(minimum));
		
		mMaximum = new BG_TFormattedTextField(10);
		mMaximum.setPlaceholderText(Loc.translate("regex.placeholder.nomaximum"));
		// A maximum of -1 leaves the field empty, so the no-maximum placeholder shows.
		if (maximum >= 0) {
			mMaximum.setText(String.valueOf(maximum));
		}
		
		mNonGreedy = new BG_TCheckBox(Loc.translate("regex.checkbox.nongreedy"));
		mNonGreedy.setSelected(nonGreedy);
		
		mNonDigit = new BG_TCheckBox(Loc.translate("regex.checkbox.nondigit"));
		mNonDigit.setSelected(nonDigit);
		
		mNonWhitespace = new BG_TCheckBox(Loc.translate("regex.checkbox.nonwhitespace"));
		mNonWhitespace.setSelected(nonWhitespace);
		
		BG_TPageBox box = new BG_TPageBox();
		box.add(new BG_TParameterContainer(group, mMinimum, new JLabel(Loc.translate("regex.label.minimumnumberofcharacters")), 1));
		box.add(new BG_TParameterContainer(group, mMaximum, new JLabel(Loc.translate("regex.label.maximumnumberofcharacters")), 1));
		box.add(new BG_TParameterContainer(group, mNonGreedy));
		if (isText(mPattern)) {
			box.add(BG_TParameterSeparator.createGradientSeparator());
			box.add(new BG_TParameterContainer(group, mNonDigit));
			box.add(new BG_TParameterContainer(group, mNonWhitespace));
		}
		
		setContent(box);
		
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
	}
	
	/**
	 * Empty fields give a minimum of 0 and a maximum of -1 (no limit); non-numeric text makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public String getPattern() {
		int minimum = 0;
		int maximum = -1;
		
		String minimumString = mMinimum.getText();
		if (minimumString != null && !minimumString.isEmpty()) {
			minimum = Integer.parseInt(minimumString);
		}
		
		String maximumString = mMaximum.getText();
		if (maximumString != null && !maximumString.isEmpty()) {
			maximum = Integer.parseInt(maximumString);
		}
		
		String character = getCharacter(mPattern);
		// The two check boxes pick one of the four text classes; for \d and \s tokens the original
		// class is kept.
		if (isText(mPattern)) {
			if (mNonDigit.isSelected()) {
				if (mNonWhitespace.isSelected()) {
					character = "[^\\d\\s]";
				} else {
					character = "\\D";
				}
			} else {
				if (mNonWhitespace.isSelected()) {
					character = "\\S";
				} else {
					character = ".";
				}
			}
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append(character);
		
		// Example: minimum 0, maximum 1 and lazy give .??, while minimum 1 adds nothing and leaves
		// a single character. A maximum of 0, or one below -1, matches no branch and yields the
		// bare character.
		if (maximum == 1) {
			if (minimum == 0) {
				builder.append("?");
				if (mNonGreedy.isSelected()) {
					builder.append("?");
				}
			}
		} else if (maximum > 1) {
			// Example: 2 and 5 give {2,5}, 3 and 3 give {3}, and a trailing ? is added when lazy.
			builder.append("{");
			builder.append(minimum);
			if (minimum != maximum) {
				builder.append(",");
				if (maximum >= 0) {
					builder.append(maximum);
				}
			}
			builder.append("}");
			if (mNonGreedy.isSelected()) {
				builder.append("?");
			}
			
		} else if (maximum == -1) {
			// Unlimited maximum: a minimum of 0 gives *, 1 gives +, and 3 gives {3,}.
			if (minimum == 0) {
				builder.append("*");
			} else if (minimum == 1) {
				builder.append("+");
			} else {
				builder.append("{");
				builder.append(minimum);
				if (minimum != maximum) {
					builder.append(",");
					if (maximum >= 0) {
						builder.append(maximum);
					}
				}
				builder.append("}");
			}
			if (mNonGreedy.isSelected()) {
				builder.append("?");
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * Only the four text classes count; \d and \s return false, which hides the class check boxes.
	 */
	private boolean isText(String pattern) {
		String character = getCharacter(pattern);
		if (!character.equals(".") && !character.equals("\\D") && !character.equals("\\S") && !character.equals("[^\\d\\s]")) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * \S and \s are distinct prefixes, so case matters; the first prefix that matches wins.
	 */
	private String getCharacter(String pattern) {
		if (pattern.startsWith(".")) {
			return ".";
		} else if (pattern.startsWith("\\d")) {
			return "\\d";
		} else if (pattern.startsWith("\\s")) {
			return "\\s";
		} else if (pattern.startsWith("\\S")) {
			return "\\S";
		} else if (pattern.startsWith("[^\\d\\s]")) {
			return "[^\\d\\s]";
		} else if (pattern.startsWith("\\D")) {
			return "\\D";
		} else {
			throw new IllegalArgumentException("I was only expecting text, number or whitespace");
		}
	}
	
	/**
	 * Reads the lower bound from the quantifier: the number after the brace for {2,5} or {2}, 0
	 * for * or ?, and 1 for + or no quantifier. The * and + checks come before ?, so a lazy marker
	 * such as *? is not read as an optional quantifier.
	 */
	private int getMinimumNumberOfCharacters(String pattern) {
		if (pattern.contains("{")) {
			Matcher matcher = Pattern.compile(".*\\{(\\d+),?.*").matcher(pattern);
			if (matcher.find()) {
				return Integer.parseInt(matcher.group(1));
			} else {
				return 0;
			}
		} else if (pattern.contains("*")) {
			return 0;
		} else if (pattern.contains("+")) {
			return 1;
		} else if (pattern.contains("?")) {
			return 0;
		} else {
			return 1;
		}
	}
	
	/**
	 * Upper bound, with -1 meaning no limit: {3} gives 3 through the minimum, {3,} gives -1, {3,5}
	 * gives 5, * and + give -1, and ? or no quantifier give 1.
	 */
	private int getMaximumNumberOfCharacters(String pattern) {
		if (pattern.contains("{")) {
			if (!pattern.contains(",")) {
				return getMinimumNumberOfCharacters(pattern);
			}
			
			Matcher matcher = Pattern.compile(".*\\{\\d+,(\\d*)\\}").matcher(pattern);
			if (matcher.find()) {
				String maximum = matcher.group(1);
				if (maximum == null || maximum.isEmpty()) {
					return -1;
				} else {
					return Integer.parseInt(maximum);
				}
			} else {
				return -1;
			}
		} else if (pattern.contains("*")) {
			return -1;
		} else if (pattern.contains("+")) {
			return -1;
		} else if (pattern.contains("?")) {
			return 1;
		} else {
			return 1;
		}
	}
	
	/**
	 * A trailing ? marks a lazy quantifier, but a lone ? is the optional quantifier itself, so a
	 * ?-quantified token needs ?? to count as lazy.
	 */
	private boolean isNonGreedy(String pattern) {
		if (pattern.contains("{")) {
			return pattern.endsWith("?");
		} else if (pattern.contains("*")) {
			return pattern.endsWith("?");
		} else if (pattern.contains("+")) {
			return pattern.endsWith("?");
		} else if (pattern.contains("?")) {
			return pattern.endsWith("??");
		} else {
			return false;
		}
	}
	
	/**
	 * [^\d\s] counts as both non-digit and non-whitespace, so it selects both check boxes.
	 */
	private boolean isNonDigit(String pattern) {
		String character = getCharacter(pattern);
		return (character.equals("\\D") || character.equals("[^\\d\\s]"));
	}
	
	private boolean isNonWhitespace(String pattern) {
		String character = getCharacter(pattern);
		return (character.equals("\\S") || character.equals("[^\\d\\s]"));
	}
}
