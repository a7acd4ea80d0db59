/*
 * Edits a CSV-path smart name definition, a map whose "P1" string packs eight options, each with
 * an enabled flag. stringToModel unpacks P1 into two option models: mModel holds the string values
 * and mEnabledModel holds a Boolean per key. modelToString packs them back for getDefinition. The
 * widgets are bound to mModel by option name, and update() pushes model values and enabled flags
 * into them. OptionChangeHandler keeps dependent options consistent, refreshes the preview pane
 * and fires a "definition" property change; the select-field button loads an example file into a
 * floating preview whose line and field picks are written back into the model.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_TTextFileReader;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCSVPathGeneratorPane;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
* Panel for editing a smartname of the type ECMapper CSVPath
*/
public class PL_TSNCSVPathPanel extends PL_TSNPanel
{
	/**
	 * 5 * 1024^2 = 5,242,880 bytes. It is checked against the file server's reported size before
	 * an example file is read, and divided by 1024^2 again (giving 5) for the error text.
	 */
	private static final long MAXIMUM_FILE_SIZE = 5 * (long)Math.pow(1024,2); //5MB

	/**
	 * Separator between "<flag><key>=<value>" entries in P1. String.split takes it as a regex, but
	 * it has no special characters, so it splits literally.
	 */
	private static final String STRING_SEPARATOR = "&@&";

	/**
	 * Option values as strings under the keys url, line, field, separator, ignorenewlines,
	 * ignorelines, encoding and quotechar; the widgets read and write it directly.
	 */
	private PL_TSNOptionsModel mModel;

	/**
	 * Boolean per option key, taken from each P1 entry's leading flag character; update() treats a
	 * missing key as enabled.
	 */
	private PL_TSNOptionsModel mEnabledModel;

	private SN_TModel mTemplateModel;

	/**
	 * Detached during setDefinition so that loading a definition does not run the change logic or
	 * fire definition events.
	 */
	private OptionChangeHandler mOptionChangeHandler;

	/**
	 * Used by getExampleURL to resolve templates in the url option; stays null until setTemplate
	 * is called.
	 */
	private T_TName mTName;

	/**
	 * Created lazily by getLogProxy and cancelled and cleared in removeNotify, so a later call
	 * opens a new connection.
	 */
	private Log_TProxy mLogProxy;

	private TGC_TComboBox mFieldSeparator;

	private TGC_TComboBox mQuoteCharacter;

	private TGC_TFormattedTextField mLine;

	private TGC_TFormattedTextField mField;

	private TGC_TComboBox mEncoding;

	private TGC_TCheckBox mIgnoreLineBreaks;

	private TGC_TCheckBox mFirstLineContainsFieldNames;

	private TGC_TTemplateTextField mCSVSource;

	private BG_TCSVPathGeneratorPane mCSVPathGeneratorPane;

	/**
	 * The last floating preview dialog; while it is visible, the button brings it to the front
	 * instead of opening another.
	 */
	private BG_TOptionDialog mActiveCSVPathGeneratorDialog;


	private EditCSVPathHandler mEditCSVPathHandler;
	
	/**
	 * Taken from the incoming definition and returned unchanged by getDefinition; it is null when
	 * the definition had none.
	 */
	private Hashtable<String, Object> iFormattingOptions;

	/**
	* Constructs a smart name panel.
	*/
	public PL_TSNCSVPathPanel()
	{
		// initialize must run first, because update() reads the widgets it creates.
		initialize();

		update();

		// The listener is attached only after the initial population, so the defaults do not
		// trigger change handling.
		mOptionChangeHandler = new OptionChangeHandler();

		mModel.addOptionChangeListener(mOptionChangeHandler);
	}

	public void removeNotify()
	{
		// Drops the log proxy connection when the panel leaves its container; getLogProxy
		// reconnects on demand.
		super.removeNotify();

		if (mLogProxy != null)
		{
			mLogProxy.CancelConnection();

			mLogProxy = null;
		}
	}

	/**
	* Sets the template name associated with the smart name that this panel
	* edits.
	*/
	public void setTemplate(T_TName inTName)
	{
		mTName = inTName;
		
		mTemplateModel.SetTName(inTName, true);
	}

	/**
	* Sets the smart name editor that edits the smart name associated with this panel.
	*/
	public void setSmartNameEditor(SN_ISmartNameEditor inEditor)
	{
		mCSVSource.setSmartNameEditor(inEditor);
	}

	/**
	* Sets the definition of the smartname to be edited in this panel.
	*/
	public void setDefinition(Map<String, Object> inDefinition)
	{
		// Read before the server/method check, so the formatting options are kept even for a
		// definition that is otherwise ignored.
		iFormattingOptions = (Hashtable<String, Object>)inDefinition.get("FormattingOptions");
		
		String server = (String)inDefinition.get("Server");

		String method = (String)inDefinition.get("Method");

		// A definition for any other server or method leaves the current model state as it is.
		if
		(
			false == "ECMapper".equals(server) ||
			false == "CSVPath".equals(method)
		)
		{
			return;
		}

		try
		{
			// Without this, each setOption inside stringToModel would run the handler. That could
			// rewrite line or ignorelines mid-load and fire partial definitions. The finally block
			// reattaches the listener even if parsing throws. A null P1 loads the defaults.
			mModel.removeOptionChangeListener(mOptionChangeHandler);

			stringToModel((String)inDefinition.get("P1"));

			update();
		}
		finally
		{
			mModel.addOptionChangeListener(mOptionChangeHandler);
		}
	}

	/**
	* Gets the definition of the smartname resulting from the changes
	* made in this panel.
	*/
	public Hashtable<String, Object> getDefinition(boolean inSerialize)
	{
		// P1 is always rebuilt from the two models, so it reflects the current widget state rather
		// than the definition that was loaded.
		Hashtable result = new Hashtable();

		result.put("Type", "Name");

		result.put("Host", "<masterserver/>");

		result.put("Server", "ECMapper");

		result.put("Method", "CSVPath");

		result.put("P1", modelToString());
		
		if (null != iFormattingOptions)
		{
			result.put("FormattingOptions", iFormattingOptions);
		}
		
		return result;
	}

	/**
	* Initializes the smart name panel.
	*/
	private void initialize()
	{
		mModel = new PL_TSNOptionsModel();

		mEnabledModel = new PL_TSNOptionsModel();

		// Loads the default string into both models before any widget binds to them, so every
		// widget finds a value.
		stringToModel(null);

		mTemplateModel = new SN_TModel(new T_TName());

		// The values and their translated titles are parallel arrays and must stay in the same
		// order; an editable box lets the user type other separators.
		Vector separators = new Vector(Arrays.asList(new String[]{",", ";", "~", "\t"}));

		String[] separatorTitles = new String[]
		{
			Loc.translate("smartnames.choice.COMMA"),
			Loc.translate("smartnames.choice.SEMICOLON"),
			Loc.translate("smartnames.choice.TILDE"),
			Loc.translate("smartnames.choice.TAB")
		};

		mFieldSeparator = new TGC_TComboBox(mModel, "separator", separators, separatorTitles);

		mFieldSeparator.setEditable(true);

		mFieldSeparator.setLocalizedEditor(true);

		mFieldSeparator.setAutoCompleteAllowed(true);

		// The empty string stands for "no quote character".
		Vector quotes = new Vector(Arrays.asList(new String[]{"", "\"", "'"}));

		String[] quoteCharTitles = new String[]
		{
			Loc.translate("smartnames.choice.NONE"),
			Loc.translate("smartnames.choice.DOUBLE_QUOTE"),
			Loc.translate("smartnames.choice.SINGLE_QUOTE")
		};

		mQuoteCharacter = new TGC_TComboBox(mModel, "quotechar", quotes, quoteCharTitles);

		mQuoteCharacter.setEditable(true);

		mQuoteCharacter.setLocalizedEditor(true);

		mQuoteCharacter.setAutoCompleteAllowed(true);

		mLine = new TGC_TFormattedTextField(mModel, "line");

		mLine.setColumns(4);

		mLine.setHorizontalAlignment(SwingConstants.TRAILING);

		// Keeps line and field as decimal strings of at least 1; see LineFieldFormat.
		mLine.setFormat(new LineFieldFormat());

		mField = new TGC_TFormattedTextField(mModel, "field");

		mField.setColumns(4);

		mField.setHorizontalAlignment(SwingConstants.TRAILING);

		mField.setFormat(new LineFieldFormat());

		// An empty encoding means the default; when it is used, it is replaced by the log proxy's
		// defaultCharset.
		Vector encodings = new Vector(Arrays.asList(
			new String[]{"", "UTF-8", "UTF-16", "UTF-16BE", "UTF-16LE", "ISO-8859-1", "US-ASCII", "MacRoman", "windows-1252"}));

		String[] encodingTitles = new String[]
		{
			Loc.translate("smartnames.choice.default"),
			Loc.translate("smartnames.choice.utf8"),
			Loc.translate("smartnames.choice.utf16"),
			Loc.translate("smartnames.choice.utf16be"),
			Loc.translate("smartnames.choice.utf16le"),
			Loc.translate("smartnames.choice.isolatin1"),
			Loc.translate("smartnames.choice.usascii"),
			Loc.translate("smartnames.choice.macroman"),
			Loc.translate("smartnames.choice.windowslatin1")
		};

		mEncoding = new TGC_TComboBox(mModel, "encoding", encodings, encodingTitles);

		mEncoding.setEditable(true);

		mEncoding.setLocalizedEditor(true);

		mEncoding.setAutoCompleteAllowed(true);

		mIgnoreLineBreaks = new TGC_TCheckBox
		(
			mModel, Loc.translate("smartnames.chb.IGNORE_LINE_BREAKS"), "ignorenewlines"
		);

		// The check box stores "0"/"1" strings, matching the form used in P1 and tested by the
		// handler.
		mIgnoreLineBreaks.setUseStringValues(new String[]{"0", "1"});

		mFirstLineContainsFieldNames = new TGC_TCheckBox
		(
			mModel, Loc.translate("smartnames.chb.IGNORE_FIRST_LINE"), "ignorelines"
		);

		mFirstLineContainsFieldNames.setUseStringValues(new String[]{"0", "1"});

		mCSVSource = new TGC_TTemplateTextField(mModel, "url", mTemplateModel);

		mCSVSource.AllowURLAlways();

		// The button's listener is also the object that loads example documents for the preview
		// pane.
		JButton selectFieldButton = new BG_TButton(Loc.translate("smartnames.btn.SELECT_FIELD"));

		mEditCSVPathHandler = new EditCSVPathHandler();

		selectFieldButton.addActionListener(mEditCSVPathHandler);

		BG_TLineBox selectFieldBox = new BG_TLineBox();

		selectFieldBox.add(new JLabel(Loc.translate("applications.label.EXTRACT_FROM_FIELD") + " "));

		selectFieldBox.add(mField, "None");

		selectFieldBox.add(new JLabel(" " + Loc.translate("applications.label.ON_LINE") + " "));

		selectFieldBox.add(mLine, "None");

		selectFieldBox.add(Box.createHorizontalStrut(10));

		selectFieldBox.add(selectFieldButton);

		BG_TParameterGroup group = new BG_TParameterGroup(true);

		BG_TPageBox pageBox = new BG_TPageBox();

		pageBox.add
		(
			new BG_TParameterContainer
			(
				group, mCSVSource.getScrollPane(),
				new JLabel(Loc.translate("smartnames.label.CSV_SOURCE")),
				BoxLayout.Y_AXIS
			)
		);

		pageBox.add(new BG_TParameterContainer(group, mEncoding, new JLabel(Loc.translate("smartnames.label.TEXT_ENCODING"))));

		pageBox.add(new BG_TParameterContainer(group, mFieldSeparator, new JLabel(Loc.translate("smartnames.label.FIELD_SEPARATOR"))));

		pageBox.add(new BG_TParameterContainer(group, mQuoteCharacter, new JLabel(Loc.translate("smartnames.label.QUOTE_CHAR"))));

		pageBox.add(new BG_TParameterContainer(group, mIgnoreLineBreaks));

		pageBox.add(new BG_TParameterContainer(group, mFirstLineContainsFieldNames));

		pageBox.add(BG_TParameterSeparator.createGradientSeparator());

		pageBox.add(selectFieldBox);

		setLayout(new BorderLayout());

		setOpaque(false);

		setBorder
		(
			new CompoundBorder
			(
				BorderFactory.createTitledBorder(""),
				new EmptyBorder(20,20,20,20)
			)
		);

		add(BorderLayout.PAGE_START, pageBox);

		//Give the combo boxes the same width
		int max = Math.max
		(
			Math.max
			(
				mFieldSeparator.getPreferredSize().width,
				mQuoteCharacter.getPreferredSize().width
			),
			mEncoding.getPreferredSize().width
		);

		mFieldSeparator.setPreferredSize
		(
			new Dimension(max, mFieldSeparator.getPreferredSize().height)
		);

		mQuoteCharacter.setPreferredSize
		(
			new Dimension(max, mQuoteCharacter.getPreferredSize().height)
		);

		mEncoding.setPreferredSize
		(
			new Dimension(max, mEncoding.getPreferredSize().height)
		);

		mCSVPathGeneratorPane = new BG_TCSVPathGeneratorPane();

		// Clicks in the preview pane come back as "selectedLine"/"selectedField" numbers. Only
		// positive values are written into mModel as strings, which runs OptionChangeHandler; the
		// text field is then refreshed to show them.
		mCSVPathGeneratorPane.addPropertyChangeListener
		(
			new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent inEvent)
				{
					if ("selectedLine".equals(inEvent.getPropertyName()))
					{
						int line = ((Number)inEvent.getNewValue()).intValue();

						if (line > 0)
						{
							mModel.setOption("line", line+"");

							mLine.update();
						}
					}
					else if ("selectedField".equals(inEvent.getPropertyName()))
					{
						int field = ((Number)inEvent.getNewValue()).intValue();

						if (field > 0)
						{
							mModel.setOption("field", field+"");

							mField.update();
						}
					}
				}
			}
		);
	}

	/**
	* Updates the panel for the current smartname.
	*/
	private void update()
	{
		// Values are pushed first, then each widget is enabled unless its flag in mEnabledModel is
		// explicitly false.
		mFieldSeparator.update();

		mQuoteCharacter.update();

		mLine.update();

		mField.update();

		mEncoding.update();

		mIgnoreLineBreaks.update();

		mFirstLineContainsFieldNames.update();

		mCSVSource.update();


		mFieldSeparator.setEnabled
		(
			null == mEnabledModel.getOption("separator") ||
			((Boolean)mEnabledModel.getOption("separator")).booleanValue()
		);

		mQuoteCharacter.setEnabled
		(
			null == mEnabledModel.getOption("quotechar") ||
			((Boolean)mEnabledModel.getOption("quotechar")).booleanValue()
		);

		mLine.setEnabled
		(
			null == mEnabledModel.getOption("line") ||
			((Boolean)mEnabledModel.getOption("line")).booleanValue()
		);

		mField.setEnabled
		(
			null == mEnabledModel.getOption("field") ||
			((Boolean)mEnabledModel.getOption("field")).booleanValue()
		);

		mEncoding.setEnabled
		(
			null == mEnabledModel.getOption("encoding") ||
			((Boolean)mEnabledModel.getOption("encoding")).booleanValue()
		);

		mIgnoreLineBreaks.setEnabled
		(
			null == mEnabledModel.getOption("ignorenewlines") ||
			((Boolean)mEnabledModel.getOption("ignorenewlines")).booleanValue()
		);

		mFirstLineContainsFieldNames.setEnabled
		(
			null == mEnabledModel.getOption("ignorelines") ||
			((Boolean)mEnabledModel.getOption("ignorelines")).booleanValue()
		);

		mCSVSource.setEnabled
		(
			null == mEnabledModel.getOption("url") ||
			((Boolean)mEnabledModel.getOption("url")).booleanValue()
		);
	}

	/*
	* Updates the csv path generator pane that shows an example file that
	* will give the user an idea what values his choices will match.
	*/
	private void updateCSVPathGeneratorPane() throws Exception
	{
		// The example document text may be null when the url cannot be resolved or the file cannot
		// be loaded.
		updateCSVPathGeneratorPane(mEditCSVPathHandler.getExampleDocument());
	}
	
	/*
	* @param inSource The source of the example document. This may be a String containing the
	*									document itself, or a java.io.File in which there is example document.
	*/
	private void updateCSVPathGeneratorPane(final Object inSource) throws Exception
	{
			String encoding = (String)mModel.getOption("encoding");

			// The encoding rule matches getExampleDocument: empty means the log proxy's default
			// charset.
			if (encoding.isEmpty())
			{
				encoding = getLogProxy().defaultCharset();
			}

			String separator = (String)mModel.getOption("separator");

			String quoteCharacter = (String)mModel.getOption("quotechar");

			boolean ignoreLineBreaks = "1".equals(mModel.getOption("ignorenewlines"));

			boolean firstLineContainsFieldnames = "1".equals(mModel.getOption("ignorelines"));

			int line = (ignoreLineBreaks)?1:Integer.parseInt((String)mModel.getOption("line"));

			int field = Integer.parseInt((String)mModel.getOption("field"));

			// The CSV content is set before the selection, so the line and field indexes apply to
			// the new content.
			mCSVPathGeneratorPane.setCSV
			(
				inSource, encoding, separator, quoteCharacter, ignoreLineBreaks, firstLineContainsFieldnames
			);

			mCSVPathGeneratorPane.setSelectedLine(line);

			mCSVPathGeneratorPane.setSelectedField(field);
	}

	private String getDefaultString()
	{
		// All defaults start enabled ('1'): url "<filespec/>", line and field 1, a comma
		// separator, and an empty encoding and quote character. Unlike modelToString, there is no
		// trailing separator.
		StringBuffer result = new StringBuffer();

		result.append("1url=<filespec/>");

		result.append(STRING_SEPARATOR);

		result.append("1line=1");

		result.append(STRING_SEPARATOR);

		result.append("1field=1");

		result.append(STRING_SEPARATOR);

		result.append("1separator=,");

		result.append(STRING_SEPARATOR);

		result.append("1ignorenewlines=0");

		result.append(STRING_SEPARATOR);

		result.append("1ignorelines=0");

		result.append(STRING_SEPARATOR);

		result.append("1encoding=");

		result.append(STRING_SEPARATOR);

		result.append("1quotechar=");

		return result.toString();
	}

	private void stringToModel(String inDefinition)
	{
		if (null == inDefinition)
		{
			inDefinition = getDefaultString();
		}

		String[] fields = inDefinition.split(STRING_SEPARATOR);

		for (int ii = 0; ii < fields.length; ++ii)
		{
			int index = fields[ii].indexOf('=');

			// Entries without '=', or with '=' first, are skipped. E.g. "0line=3" gives enabled
			// FALSE, key "line" and value "3". Any flag other than '0' counts as enabled. split
			// drops trailing empty pieces, so the separator modelToString leaves at the end adds
			// no entry.
			if (index > 0 && index < fields[ii].length())
			{
				char enabled = fields[ii].charAt(0);

				String key = fields[ii].substring(1, index);

				String value = fields[ii].substring(index + 1);

				mEnabledModel.setOption(key, (enabled == '0')?Boolean.FALSE:Boolean.TRUE);

				mModel.setOption(key, value);
			}
		}
	}

	private String modelToString()
	{
		StringBuffer result = new StringBuffer();

		// This fixed key order fixes the order of entries in P1.
		String[] keys = new String[]
		{
			"url", "line", "field", "separator", "ignorenewlines",
			"ignorelines", "encoding", "quotechar"
		};

		for (int ii = 0; ii < keys.length; ++ii)
		{
			String value = (String)mModel.getOption(keys[ii]);

			if (null == value)
			{
				value = "";
			}

			// A missing flag is written as "0" (disabled), whereas update() treats a missing flag
			// as enabled.
			Boolean enabled = (Boolean)mEnabledModel.getOption(keys[ii]);

			if (null == enabled)
			{
				enabled = Boolean.FALSE;
			}

			result.append((enabled.booleanValue()?"1":"0"));

			result.append(keys[ii]);

			result.append("=");

			result.append(value);

			result.append(STRING_SEPARATOR);
		}

		return result.toString();
	}

	/**
	* Gets the log proxy that this panel uses to extract the 'use file encoding'
	* encoding.
	*/
	private Log_TProxy getLogProxy() throws Exception
	{
		// Connects on first use to the host Finder reports; a construction failure propagates to
		// the caller.
		if (null == mLogProxy)
		{
			mLogProxy = new Log_TProxy(Finder.getHost());
		}

		return mLogProxy;
	}

	/**
	 * The models hold line and field as strings. format turns such a string into an Integer for
	 * the delegate, so input must be a decimal integer string. parseObject returns a string,
	 * falling back to the minimum ("1") when the text does not parse.
	 */
	private static class LineFieldFormat extends Format
	{
		private BG_TDecimalRangeFormat mDelegate;

		public LineFieldFormat()
		{
			mDelegate = new BG_TDecimalRangeFormat();

			mDelegate.setMinimumValue(1);

			mDelegate.setParseIntegerOnly(true);
		}

		public StringBuffer format
		(
			Object inObject, StringBuffer inToAppendTo, FieldPosition inPos
		)
		{
			Integer intValue = Integer.valueOf((String)inObject);

			return mDelegate.format(intValue, inToAppendTo, inPos);
		}

		public Object parseObject(String inSource, ParsePosition inPos)
		{
			Object result = mDelegate.parseObject(inSource, inPos);

			return (null == result)?
				mDelegate.getMinimumValue().toString():result.toString();
		}
	}

	/**
	* Keeps the csv path generator pane up to date if something changes in the
	* options.
	*/
	private class OptionChangeHandler implements TGF_IOptionChangeListener
	{
		/**
		 * Re-entrancy guard. The handler's own setOption calls (line, ignorelines) raise nested
		 * events, which return at once; the outer branch then refreshes the pane with every
		 * current option.
		 */
		private boolean mHandlingOptionChange = false;

		public void optionChange(TGF_TOptionChangeEvent inEvent)
		{
			if (mHandlingOptionChange)
			{
				return;
			}
			try
			{
				mHandlingOptionChange = true;

				// Turning ignorenewlines to "1" pins line to 1 and clears ignorelines. Those two
				// options are enabled only when the new value is exactly "0", and update() applies
				// the flags to the widgets.
				if ("ignorenewlines".equals(inEvent.getOptionName()))
				{
					if ("1".equals(inEvent.getNewValue()))
					{
						mModel.setOption("line", String.valueOf(1));

						mModel.setOption("ignorelines", String.valueOf(0));
					}

					mEnabledModel.setOption("line", "0".equals(inEvent.getNewValue()));

					mEnabledModel.setOption("ignorelines", "0".equals(inEvent.getNewValue()));

					update();
				}

				// A url change reloads the example document from the new source. The format
				// options below reuse the source the pane already holds.
				if ("url".equals(inEvent.getOptionName()))
				{
					try
					{
						updateCSVPathGeneratorPane();
					}
					catch (Exception ee)
					{
						ee.printStackTrace();
					}
				}
				else if
				(
					"separator".equals(inEvent.getOptionName()) ||
					"quotechar".equals(inEvent.getOptionName()) ||
					"ignorenewlines".equals(inEvent.getOptionName()) ||
					"ignorelines".equals(inEvent.getOptionName())
				)
				{
					try
					{
						updateCSVPathGeneratorPane(mCSVPathGeneratorPane.getCSVSource());
					}
					catch (Exception ee)
					{
						ee.printStackTrace();
					}
				}
				else if ("encoding".equals(inEvent.getOptionName()))
				{
					try
					{
						// A String source is text decoded with the old encoding, so it is read
						// again from the example url. A File source is handed back for the pane to
						// decode. Any other source, including null, is not refreshed.
						if (mCSVPathGeneratorPane.getCSVSource() instanceof String)
						{
							updateCSVPathGeneratorPane();
						}
						else if (mCSVPathGeneratorPane.getCSVSource() instanceof File)
						{
							updateCSVPathGeneratorPane(mCSVPathGeneratorPane.getCSVSource());
						}
					}
					catch (Exception ee)
					{
						ee.printStackTrace();
					}
				}
				else if ("line".equals(inEvent.getOptionName()))
				{
					int line =
					(
						"1".equals(mModel.getOption("ignorenewlines"))
					)
					?
						1
					:
						Integer.parseInt((String)mModel.getOption("line"));

					mCSVPathGeneratorPane.setSelectedLine(line);
				}
				else if ("field".equals(inEvent.getOptionName()))
				{
					int field = Integer.parseInt((String)mModel.getOption("field"));

					mCSVPathGeneratorPane.setSelectedField(field);
				}

				// Every handled change, whatever its option, announces a freshly built definition.
				firePropertyChange("definition", null, getDefinition());
			}
			finally
			{
				// Resetting in finally keeps an exception from leaving the handler muted for good.
				mHandlingOptionChange = false;
			}
		}
	}

	private class EditCSVPathHandler implements ActionListener
	{

		public void actionPerformed(ActionEvent inEvent)
		{
			// Only one preview dialog is shown at a time.
			if
			(
				null != mActiveCSVPathGeneratorDialog &&
				mActiveCSVPathGeneratorDialog.isVisible()
			)
			{
				mActiveCSVPathGeneratorDialog.toFront();

				return;
			}

			Window parent = SwingUtilities.getWindowAncestor(PL_TSNCSVPathPanel.this);

			try
			{
				// The pane is filled with the example document before it is shown; on any
				// exception the stack trace is printed and no dialog opens.
				updateCSVPathGeneratorPane();

				mActiveCSVPathGeneratorDialog = mCSVPathGeneratorPane.showFloater
				(
					parent, Loc.translate("smartnames.title.SELECT_FIELD")
				);
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}
		}

		/**
		 * Returns null, after showing an error where noted, when the url does not resolve, the
		 * file exceeds MAXIMUM_FILE_SIZE (with an error), or reading fails (with an error).
		 */
		private String getExampleDocument()
		{
			BG_TURL exampleDocument = getExampleURL();

			if (null == exampleDocument)
			{
				return null;
			}

			try
			{
				// The size is checked from the file info, before any content is read.
				if (Finder.getFileServer().GetFileInfo(exampleDocument).GetSize() > MAXIMUM_FILE_SIZE)
				{
					Msg.err
					(
						PL_TSNCSVPathPanel.this,
						Loc.translate("smartnames.err.msg.LOAD_FILE", exampleDocument.FileName()),
						Loc.translate("smartnames.err.info.FILE_TOO_BIG", MAXIMUM_FILE_SIZE / Math.pow(1024,2))
					);

					return null;
				}

				// An empty encoding falls back to the log proxy's default charset, as in the
				// preview update.
				String encoding = (String)mModel.getOption("encoding");

				if (encoding.isEmpty())
				{
					encoding = getLogProxy().defaultCharset();
				}

				return NTF_TTextFileReader.readTextFile
				(
					Finder.getHost(), exampleDocument,
					encoding
				);
			}
			catch (Exception ee)
			{
				Msg.err
				(
					PL_TSNCSVPathPanel.this,
					Loc.translate("smartnames.err.msg.LOAD_FILE", exampleDocument.FileName()),
					Loc.translate("smartnames.err.info.LOAD_FILE")
				);

				ee.printStackTrace();

				return null;
			}
		}

		/**
		 * A url without templates is parsed directly. A templated url needs mTName to resolve it;
		 * a missing template name or a null resolution gives null, as does any exception, whose
		 * stack trace is printed.
		 */
		private BG_TURL getExampleURL()
		{
			try
			{
				String template = (String)mModel.getOption("url");

				if (false == SmartName.ContainsTemplates(template))
				{
					return BG_TURL.FromString2(template);
				}

				if (null == mTName)
				{
					return null;
				}

				String url = mTName.Resolve(template);

				if (null == url)
				{
					return null;
				}

				return BG_TURL.FromString2(url);
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}

			return null;
		}
	}
}
