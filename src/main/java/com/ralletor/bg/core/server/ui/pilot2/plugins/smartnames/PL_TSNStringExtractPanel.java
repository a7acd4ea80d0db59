/*
 * A Swing panel that edits a smart-name definition that extracts part of a template string in one
 * of three ways: by start position and length, by separator and element number, or by regular
 * expression. Every control is bound by option key to one shared PL_TSNOptionsModel. setDefinition
 * loads a definition map into that model, and getDefinition builds one back from it, turning the
 * one-based positions shown in the spinners into the zero-based numbers stored in the map. The
 * type combo box stores "StrType" and switches the matching card of a CardLayout, and update
 * pushes the model values into all controls. After construction, each option change fires a
 * "definition" property change, except while setDefinition has the listener detached.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.regex.BG_TRegexBuilderDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSpinner;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class PL_TSNStringExtractPanel extends PL_TSNPanel
{
	/**
	 * The type numbers start at 1, so the combo box index plus one gives the type, and the decimal
	 * string of the type is the name of its card.
	 */
	private static final int TYPE_STRING_EXTRACT = 1;
	private static final int TYPE_SEPARATION_CHARACTER = 2;
	private static final int TYPE_REGEX = 3;
	
	/**
	 * Holds every edited value under the keys "String", "separator", "elemnr", "from", "length",
	 * "regex" and "StrType", and is the single source that getDefinition reads.
	 */
	private PL_TSNOptionsModel iModel;
	private SN_TModel iTemplateModel;
	private OptionChangeHandler iOptionChangeHandler = new OptionChangeHandler();
	
	private TGC_TTemplateTextField iInput;
	private BG_TComboBox<String> iStringExtractType;
	private CardLayout iStringExtractCardLayout;
	private JPanel iStringExtractCardPanel;
	private TGC_TSpinner iFrom;
	private TGC_TSpinner iLength;
	private SeparationCharacterCombobox iSeparationCharacter;
	private TGC_TSpinner iStringPart;
	private TGC_TTextField iRegularExpression;
	/**
	 * Taken as-is from the loaded definition and handed back unchanged by getDefinition, so this
	 * panel keeps formatting settings it does not edit.
	 */
	private Hashtable<String, Object> iFormattingOptions;
	
	public PL_TSNStringExtractPanel()
	{
		// The defaults select position extraction from the first character with a length of 999.
		// "from" and "elemnr" are one-based here, as the spinners show them.
		iModel = new PL_TSNOptionsModel();
		iModel.setOption("String", "");
		iModel.setOption("separator", "_");
		iModel.setOption("elemnr", 1);
		iModel.setOption("from", 1);
		iModel.setOption("length", 999);
		iModel.setOption("regex", "(.*)");
		iModel.setOption("StrType", 1);
		// Starts with an empty T_TName until setTemplate supplies the real one, which EditAction
		// then uses to resolve the input text.
		iTemplateModel = new SN_TModel(new T_TName());
		TGC_TParameterGroup group = new TGC_TParameterGroup(true);
		
		iInput = new TGC_TTemplateTextField(iModel, "String", iTemplateModel, false);
		iInput.AllowURLAlways();
		// These characters cannot be typed into the source string.
		char[] disabledCharacters = {'?', '\"', '\n', '\t' };
		iInput.DefineIllegalCharacters(disabledCharacters);
		
		iStringExtractType = new BG_TComboBox<String>();
		iStringExtractType.addItem(Loc.translate("smartnames.choice.startfromcharacter"));
		iStringExtractType.addItem(Loc.translate("smartnames.choice.useseparationcharacter"));
		iStringExtractType.addItem(Loc.translate("smartnames.choice.useregularexpression"));
		iStringExtractType.addActionListener(new StringExtractTypeHandler());
		
		iFrom = new TGC_TSpinner(iModel, "from");
		// Each spinner accepts values from 1 to 9999 in steps of 1, so the position, length and
		// element number can never be zero in the UI.
		iFrom.setModel(new SpinnerNumberModel(1, 1, 9999, 1));
		iFrom.setHorizontalAlignment(SwingConstants.TRAILING);
		
		iLength = new TGC_TSpinner(iModel, "length");
		iLength.setModel(new SpinnerNumberModel(1, 1, 9999, 1));
		iLength.setHorizontalAlignment(SwingConstants.TRAILING);
		
		iSeparationCharacter = new SeparationCharacterCombobox(iModel, "separator");
		
		iStringPart = new TGC_TSpinner(iModel, "elemnr");
		iStringPart.setModel(new SpinnerNumberModel(1, 1, 9999, 1));
		iStringPart.setHorizontalAlignment(SwingConstants.TRAILING);
		
		JButton button = new JButton(new EditAction());
		button.setUI(new BG_TTextFieldButtonUI());
		iRegularExpression = new TGC_TTextField(iModel, "regex");
		BG_TTextFieldPane regex = new BG_TTextFieldPane(iRegularExpression);
		regex.addButton(button);
		TGC_TTemplateTextFieldContainer input = new TGC_TTemplateTextFieldContainer(iInput);
		
		JPanel startCharacterPanel = new JPanel();
		startCharacterPanel.setLayout(new BoxLayout(startCharacterPanel, BoxLayout.PAGE_AXIS));
		startCharacterPanel.add(new TGC_TParameterContainer(group, iFrom, Loc.translate("smartnames.label.startfromcharacter")));
		startCharacterPanel.add(new TGC_TParameterContainer(group, iLength, Loc.translate("smartnames.label.numberofcharacters")));
		
		JPanel separationCharacterPanel = new JPanel();
		separationCharacterPanel.setOpaque(false);
		separationCharacterPanel.setLayout(new BoxLayout(separationCharacterPanel, BoxLayout.PAGE_AXIS));
		separationCharacterPanel.add(new TGC_TParameterContainer(group, iSeparationCharacter, Loc.translate("smartnames.label.separationcharacter")));
		separationCharacterPanel.add(new TGC_TParameterContainer(group, iStringPart, Loc.translate("smartnames.label.stringpart")));
		
		JPanel regexPanel = new JPanel();
		regexPanel.setOpaque(false);
		regexPanel.setLayout(new BoxLayout(regexPanel, BoxLayout.PAGE_AXIS));
		regexPanel.add(new TGC_TParameterContainer(group, regex, Loc.translate("smartnames.label.regularexpression"), true));
		
		iStringExtractCardLayout = new CardLayout();
		iStringExtractCardPanel = new JPanel(iStringExtractCardLayout);
		iStringExtractCardPanel.setOpaque(false);
		// The cards are registered under the type numbers as strings, so update and
		// StringExtractTypeHandler can show a card with Integer.toString(type).
		iStringExtractCardPanel.add(startCharacterPanel, Integer.toString(TYPE_STRING_EXTRACT));
		iStringExtractCardPanel.add(separationCharacterPanel, Integer.toString(TYPE_SEPARATION_CHARACTER));
		iStringExtractCardPanel.add(regexPanel, Integer.toString(TYPE_REGEX));
		
		JPanel pnlOptions = new JPanel();
		pnlOptions.setOpaque(false);
		pnlOptions.setLayout(new BoxLayout(pnlOptions, BoxLayout.PAGE_AXIS));
		pnlOptions.add(new TGC_TParameterContainer(group, iStringExtractType, Loc.translate("smartnames.label.extractpart")));
		pnlOptions.add(iStringExtractCardPanel);
		
		// All four controls are sized to the widest preferred width so they line up in the
		// parameter group. The spinners get one pixel less than the separator combo.
		int preferredWidth = getMaximumComponentWidth(iFrom, iLength, iSeparationCharacter, iStringPart);
		iFrom.setPreferredSize(new Dimension(preferredWidth - 1, iFrom.getPreferredSize().height));
		iLength.setPreferredSize(new Dimension(preferredWidth - 1, iLength.getPreferredSize().height));
		iSeparationCharacter.setPreferredSize(new Dimension(preferredWidth, iSeparationCharacter.getPreferredSize().height));
		iStringPart.setPreferredSize(new Dimension(preferredWidth - 1, iStringPart.getPreferredSize().height));
		
		setLayout(new BorderLayout(0, 8));
		setBorder(new CompoundBorder(BorderFactory.createTitledBorder(""), new EmptyBorder(5, 5, 10, 5)));
		add(new BG_TTitledContainer(Loc.translate("smartnames.label.extractpartof"), input), BorderLayout.CENTER);
		add(pnlOptions, BorderLayout.PAGE_END);
		
		
		// The listener is attached only after the defaults and the first update, so building the
		// panel fires no definition events.
		update();
		iModel.addOptionChangeListener(iOptionChangeHandler);
	}

	@Override
	public void setTemplate(T_TName value)
	{		
		// Replaces the name used to resolve the input template, for example in EditAction before
		// the regex dialog opens.
		iTemplateModel.SetTName(value, true);
	}

	@Override
	public void setSmartNameEditor(SN_ISmartNameEditor editor)
	{
		// association between template textfields and the SNEditor
		iInput.setSmartNameEditor(editor);
	}

	@Override
	public void setDefinition(Map<String, Object> definition)
	{
		// The listener is detached so the many setOption calls below do not each fire a definition
		// event; it is attached again at the end.
		iModel.removeOptionChangeListener(iOptionChangeHandler);
		
		// If the key is absent this yields null, and getDefinition then leaves the formatting
		// options out.
		iFormattingOptions = (Hashtable<String, Object>) definition.get("FormattingOptions");
		
		// The key that is present decides the type, and "Extract" is checked before "RegEx" and
		// "Elem". If none of them is present, "String", "StrType" and the other options keep their
		// current values.
		if (definition.containsKey("Extract"))
		{
			iModel.setOption("String", definition.get("Value"));
			String extractValue = (String) definition.get("Extract");
			// "Extract" holds "from,length" with a zero-based start. For example, "4,3" shows from
			// 5 and length 3. A missing comma or a non-number part throws, and the catch then sets
			// from 0 and length 999.
			int index = extractValue.indexOf(",");
			try
			{
				Integer from = Integer.valueOf(extractValue.substring(0, index));
				iModel.setOption("from", from.intValue() + 1);
				Integer length = Integer.valueOf(extractValue.substring(index + 1, extractValue.length()));
				iModel.setOption("length", length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				iModel.setOption("from", 0);
				iModel.setOption("length", 999);
			}
			
			iModel.setOption("StrType", TYPE_STRING_EXTRACT);
		}
		else if (definition.containsKey("RegEx"))
		{
			iModel.setOption("String", definition.get("Value"));
			String regex = (String) definition.get("RegEx");
			iModel.setOption("regex", regex);
			iModel.setOption("StrType", TYPE_REGEX);
		}
		else if (definition.containsKey("Elem"))
		{
			iModel.setOption("String", definition.get("Value"));
			String elem = (String) definition.get("Elem");
			// "Elem" holds "separator,index" with a zero-based index. For example, "_,2" gives
			// separator "_" and element 3. For ",,2" the first comma is at 0 and the next
			// character is also a comma, so the index moves to 1 and the separator becomes ",".
			int index = elem.indexOf(",");
			// the separator itself may be a comma
			if (index == 0 && elem.substring(1, 2).equals(","))
				index = 1;
			iModel.setOption("separator", elem.substring(0, index));
			try
			{
				Integer string_part = Integer.valueOf(elem.substring(index + 1, elem.length()));
				iModel.setOption("elemnr", string_part.intValue() + 1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				iModel.setOption("elemnr", 1);
			}
			
			iModel.setOption("StrType", TYPE_SEPARATION_CHARACTER);
		}
		
		update();
		iModel.addOptionChangeListener(iOptionChangeHandler);
	}

	@Override
	public Hashtable<String, Object> getDefinition(boolean withGUIDs)
	{
		// Only the entry for the current StrType is written, as the reverse of setDefinition.
		// "Type" is always "Name" and "Value" is the raw template string.
		Hashtable<String, Object> definition = new Hashtable<String, Object>();
		definition.put("Type", "Name");
		definition.put("Value", iModel.getOption("String"));
		Integer type = (Integer)iModel.getOption("StrType");
		// Each branch subtracts one from the one-based spinner values. For example, separator ";"
		// with element 3 gives ";,2", and from 5 with length 3 gives "4,3".
		if (type == TYPE_SEPARATION_CHARACTER)
		{
			int value = ((Integer)iModel.getOption("elemnr")).intValue() - 1;
			definition.put("Elem", (String)iModel.getOption("separator") + "," + value);
		}
		else if (type == TYPE_STRING_EXTRACT)
		{
			definition.put("Extract", 
					((Integer)iModel.getOption("from")).intValue() - 1 + "," +
					((Integer)iModel.getOption("length")).toString());
		}
		else if (type == TYPE_REGEX)
		{
			definition.put("RegEx", (String)iModel.getOption("regex"));
		}
		
		if (iFormattingOptions != null)
			definition.put("FormattingOptions", iFormattingOptions);
		
		return definition;
	}

	private void update()
	{
		// A missing StrType falls back to position extraction. The combo box index is the type
		// minus one.
		Integer type = iModel.getOption("StrType") != null ? (Integer)iModel.getOption("StrType") : TYPE_STRING_EXTRACT;
		iStringExtractType.setSelectedIndex(type - 1);
		iInput.update();
		iSeparationCharacter.update();
		iStringPart.update();
		iFrom.update();
		iLength.update();
		iRegularExpression.update();
		
		iStringExtractCardLayout.show(iStringExtractCardPanel, Integer.toString(type));
	}

	/**
	 * Returns the largest preferred width among the components, or 0 when none are given.
	 */
	private int getMaximumComponentWidth(JComponent... components)
	{
		int maximumPreferredWidth = 0;
		
		for (int i = 0; i < components.length; i++)
		{
			int preferredWidth = components[i].getPreferredSize().width;
			
			if (preferredWidth > maximumPreferredWidth)
				maximumPreferredWidth = preferredWidth;
		}
		
		return maximumPreferredWidth;
	}
	
	/**
	 * An editable, auto-completing separator combo box with six presets. The values and display
	 * names are parallel lists matched by index, so space and tab appear under localized names.
	 * Both lists are built on first use and shared by every instance.
	 */
	private static class SeparationCharacterCombobox extends TGC_TComboBox
	{
		private static Vector<String> sSeparationCharacters;
		private static String[] sSeparationCharacterNames;

		public SeparationCharacterCombobox(TGF_IOptions options, String optionName)
		{
			super(options, optionName, getSeparationCharacters(), getSeparationCharacterNames());
			setEditable(true);
			setLocalizedEditor(true);
			setAutoCompleteAllowed(true);
		}
		
		private static Vector<String> getSeparationCharacters()
		{
			if (sSeparationCharacters == null)
			{
				sSeparationCharacters = new Vector<String>();
				sSeparationCharacters.add("_");
				sSeparationCharacters.add(",");
				sSeparationCharacters.add(";");
				sSeparationCharacters.add("~");
				sSeparationCharacters.add(" ");
				sSeparationCharacters.add("\t");
			}
			return sSeparationCharacters;
		}
		
		private static String[] getSeparationCharacterNames()
		{
			if (sSeparationCharacterNames == null)
			{
				// Entry i names value i of getSeparationCharacters, so the two lists must keep the
				// same order and length.
				sSeparationCharacterNames = new String[6];
				sSeparationCharacterNames[0] = "_";
				sSeparationCharacterNames[1] = ",";
				sSeparationCharacterNames[2] = ";";
				sSeparationCharacterNames[3] = "~";
				sSeparationCharacterNames[4] = Loc.translate("smartnames.choice.SPACE");
				sSeparationCharacterNames[5] = Loc.translate("smartnames.choice.TAB");
			}
			return sSeparationCharacterNames;
		}
	}
	
	private class StringExtractTypeHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Maps combo index 0 to 2 onto types 1 to 3. While the listener is attached, storing
			// it also triggers OptionChangeHandler and so a definition event.
			Integer type = iStringExtractType.getSelectedIndex() + 1;
			iModel.setOption("StrType", type);
			
			iStringExtractCardLayout.show(iStringExtractCardPanel, Integer.toString(type));
		}
	}
	
	private class OptionChangeHandler implements TGF_IOptionChangeListener
	{
		@Override
		public void optionChange(TGF_TOptionChangeEvent pOptionChangeEvent)
		{
			// The separator is at most one character. Longer typed text is cut to its first
			// character, e.g. "ab" becomes "a", and the combo is refreshed; an empty text is kept.
			if ("separator".equals(pOptionChangeEvent.getOptionName()))
			{
				String separationCharacter = (String)pOptionChangeEvent.getNewValue();
				if (separationCharacter.length() > 1)
				{
					separationCharacter = separationCharacter.substring(0, 1);
					// Writing the shortened value back goes through the model again, so this
					// handler may run once more with the one-character value, which then passes
					// the length check.
					iModel.setOption("separator", separationCharacter);
					iSeparationCharacter.update();
				}
			}
			// Fires on every option change, including the separator change handled above.
			PL_TSNStringExtractPanel.this.firePropertyChange("definition", null, getDefinition());
		}
	}
	
    /**
     * Opens the regex builder with the resolved input as sample text, and copies the result back
     * only when the dialog is confirmed.
     */
    private class EditAction extends AbstractAction
    {
    	public EditAction()
    	{
    		putValue(Action.NAME, Loc.translate("applications.caption.EDIT"));
    	}
    	
		@Override
		public void actionPerformed(ActionEvent e)
		{
			String rawInputString = iInput.getModelString();
			// The raw string may contain template names, so it is resolved through the current
			// T_TName to show the dialog concrete text. A newline in the result switches the
			// example to multiline.
			String inputString = iTemplateModel.GetTName().Resolve(rawInputString);
			boolean isMultiline = inputString.contains("\n");
			Window parentWindow = SwingUtilities.getWindowAncestor(PL_TSNStringExtractPanel.this);
			BG_TRegexBuilderDialog builder = new BG_TRegexBuilderDialog(parentWindow);
			builder.setMode(BG_TRegexBuilderDialog.Mode.EXTRACT);
			builder.setMultilineExampleSupported(true);
			builder.setMultilineExample(isMultiline);
			builder.setExampleText(inputString);
			builder.setRegex(iRegularExpression.getText());
			builder.setLocationRelativeTo(null);
			builder.setVisible(true);
			
			// Only a YES answer stores the new regex and refreshes the text field. Any other
			// answer leaves the regex as it was.
			if (builder.getOption().equals(BG_TOptionPane.Option.YES))
			{
				String regex = builder.getRegex();
				iModel.setOption("regex", regex);
				iRegularExpression.update();
			}
		}
    }
}
