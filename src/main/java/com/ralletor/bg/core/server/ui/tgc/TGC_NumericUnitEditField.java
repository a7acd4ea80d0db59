/*
 * Edits one numeric option of a TGF_IOptions model. The value is shown in a display unit and
 * stored in a base unit. The constructor checks that the given units belong to a single known unit
 * set, builds the title label, the number field and either a unit combo or a fixed unit label, and
 * then applies the user's preferences. Typing converts the shown value to the base unit and saves
 * it through NumEditChangeListener, while update() reads the model and converts back for display.
 * An empty field is kept as negative infinity and stored as INFINITY_VALUE. The nested Publishable
 * and Editor expose the field as a public parameter. BGFree has to be called to unregister the
 * preference listener.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TGC_NumericUnitEditField extends BG_TParameterBox implements BG_IFreeable {

	// swingcontrols
	protected JLabel				iLabelTitle		= null;
	/**
	 * Holds the value and its bounds in the current display unit, never in the base unit.
	 */
	protected BG_TNumericTextField	iNumEdit		= null;
	/**
	 * Created only when selection is allowed and there is more than one unit; otherwise
	 * iLabelUnits is created, so exactly one of the two is non-null.
	 */
	protected JComboBox			iComboBoxUnits	= null;
	protected JLabel				iLabelUnits		= null;

	protected int					iHGap			= 5;

	/**
	 * The option named iOptionName holds the base-unit value, and the option named iOptionName +
	 * "unit" holds the unit picked in the combo.
	 */
	protected TGF_IOptions			iModel			= null;
	protected String				iOptionName		= null;

	/**
	 * Display unit used when there is no combo, and the fallback when the preferred unit is not
	 * one of iUnits.
	 */
	protected String				iPrefUnit		= null;
	/**
	 * Order matters: the first entry becomes the base unit when none is given, and it sizes the
	 * unit label at first.
	 */
	protected String[]				iUnits			= null;
	/**
	 * Unit in which iValue, iMin and iMax are kept and in which the model value is stored.
	 */
	protected String				iBaseUnit		= null;
	/**
	 * Name of the single unit set, a key of UNIT_SETS, chosen by checkUnits; it selects the
	 * conversion rule in convertValue.
	 */
	protected String				iUnitSet		= null;

	/**
	 * Model value in the base unit; Double.NEGATIVE_INFINITY stands for an empty field.
	 */
	protected Number				iValue			= 0d;
	/**
	 * Bounds in the base unit; initValues seeds them from the number field's own defaults.
	 */
	protected Number				iMax			= 0d;
	protected Number				iMin			= 0d;

	/**
	 * May be a String, an Icon, a JLabel or any object whose toString is shown as the title.
	 */
	protected Object iTitle;
	protected boolean iCanSelect;
	protected Publishable iPublishable;

	public static final String	UNITSET_NAME_DIMENSION	= "dimension";
	public static final String	UNITSET_NAME_RESOLUTION	= "resolution";
	public static final String	UNITSET_NAME_RULING		= "ruling";
	public static final String	UNITSET_NAME_RELATIVE	= "relative";
	public static final String	UNITSET_NAME_MEMORY		= "memory";
	public static final String  UNITSET_NAME_ANGLE      = "angle";

	public static final String	UNIT_MM					= "mm";				// mm.
	public static final String	UNIT_CM					= "cm";				// cm.
	public static final String	UNIT_MIL				= "mil";			// mil.
	public static final String	UNIT_INCH				= "inch";			// inch.
	public static final String	UNIT_POINT				= "point";			// point.
	// 1 mm = 72/25.4 = 2.83464 point.

	// resolution units. (without unit set dimension)
	public static final String	UNIT_PPI				= "ppi";			// points per inch.
	public static final String	UNIT_PPMM				= "ppmm";			// points per mm.
	public static final String	UNIT_PPCM				= "ppcm";			// points per cm.

	// ruling units.
	public static final String	UNIT_LPI				= "lpi";			// line per inch.
	public static final String	UNIT_LPMM				= "lpmm";			// line per mm.
	public static final String	UNIT_LPCM				= "lpcm";			// line per cm.

	// relative units.
	public static final String	UNIT_PERCENT			= "percent";		// 99 %
	public static final String	UNIT_PERCENT_ONE		= "percent_one";	// 0.99

	// memory units.
	public static final String	UNIT_MB					= "mb";				// megabyte

	// angle units.
	public static final String  UNIT_DEGREE             = "degree";        // degree
	public static final String  UNIT_RADIAN             = "radian";        // radian

	public static final String[]	UNITSET_DIMENSION	= PL_TPreferenceModel.UNITSET_DIMENSION;
	public static final String[]	UNITSET_RESOLUTION	= PL_TPreferenceModel.UNITSET_RESOLUTION;
	public static final String[]	UNITSET_RULING		= PL_TPreferenceModel.UNITSET_RULING;
	public static final String[]	UNITSET_RELATIVE	= new String[] {UNIT_PERCENT, UNIT_PERCENT_ONE};
	public static final String[]	UNITSET_MEMORY		= new String[] {UNIT_MB};
	public static final String[]    UNITSET_ANGLE       = new String[] { UNIT_DEGREE, UNIT_RADIAN };

	/**
	 * Maps each set name to its unit array; lookups iterate it in Hashtable order, which is
	 * unspecified. The static block also registers the "tgc" localization database used by
	 * getLocalizedUnit.
	 */
	private static final Hashtable<String,String[]> UNIT_SETS = new Hashtable<String,String[]>();
	static {
		Loc.addDatabase("tgc");
		UNIT_SETS.put(UNITSET_NAME_DIMENSION, UNITSET_DIMENSION);
		UNIT_SETS.put(UNITSET_NAME_RESOLUTION, UNITSET_RESOLUTION);
		UNIT_SETS.put(UNITSET_NAME_RULING, UNITSET_RULING);
		UNIT_SETS.put(UNITSET_NAME_RELATIVE, UNITSET_RELATIVE);
		UNIT_SETS.put(UNITSET_NAME_MEMORY, UNITSET_MEMORY);
		UNIT_SETS.put(UNITSET_NAME_ANGLE, UNITSET_ANGLE);
	}

	/**
	 * Stored in the model instead of an infinite double, and read back as negative infinity by
	 * loadValue.
	 */
	public static final String INFINITY_VALUE = "-INF";

	protected PreferenceListener iPreferenceListener = null;


	public TGC_NumericUnitEditField(TGF_IOptions aModel, String aOptionName, Object aTitle, String[] aUnits) {
		this(aModel, aOptionName, aTitle, aUnits, null);
	}

	/**
	 * Uses no unit combo and listens to preference changes.
	 */
	public TGC_NumericUnitEditField(TGF_IOptions aModel, String aOptionName, Object aTitle, String[] aUnits, String aBaseUnit) {
		this(aModel, aOptionName, aTitle, aUnits, aBaseUnit, false, true);
	}

	/**
	 * Order is required: checkUnits sets iUnitSet and iBaseUnit, which initialize, initValues and
	 * resetPreferences rely on. Invalid units throw a RuntimeException before any control is
	 * built.
	 */
	public TGC_NumericUnitEditField(TGF_IOptions aModel, String aOptionName, Object aTitle, String[] aUnits, String aBaseUnit, boolean aCanSelect, boolean aListenToPreferences) {
		setOpaque(false);

	    iModel = aModel;
		iOptionName = aOptionName;
		iUnits = aUnits;
		iBaseUnit = aBaseUnit;
		iTitle = aTitle;
		iCanSelect = aCanSelect;

		checkUnits();
		// The title label is built only for a non-null title, and the combo only if selection is
		// allowed and more than one unit exists.
		initialize(aTitle!=null, aCanSelect && iUnits.length>1);
		initValues(aTitle);
		// The model is detached while the initial display is built, so nothing is stored before update.
		iModel = null;
		resetPreferences();
		iModel = aModel;
		if (aListenToPreferences) {
			iPreferenceListener = new PreferenceListener();
			PL_TPreferenceModel.getInstance().addPreferenceListener(iPreferenceListener);
		}
		iPublishable = createPublishable();
		// A display name is derived from the title text. For example " Width: " becomes "Width".
		// Icon titles and empty results leave the publishable's name unset.
		if (iTitle != null) {
			String s = null;
			if (iTitle instanceof String) {
				s = (String) iTitle;
			} else if (iTitle instanceof JLabel) {
				s = ((JLabel) iTitle).getText();
			}
			if (s != null) {
				s = s.trim();
				if (s.endsWith(":")) {
					s = s.substring(0, s.length() - 1);
					s = s.trim();
				}
				if (s.length() > 0) {
					iPublishable.setDisplayName(s);
				}
			}
		}
	}

	protected Publishable createPublishable() {
		return new Publishable(this);
	}

	/**
	 * Once this runs iPublishable is null, so the delegating accessors below must not be called
	 * afterwards.
	 */
	public void BGFree() {
		if (iPublishable != null) {
			iPublishable.deactivate(false);
			iPublishable = null;
		}
		if (iPreferenceListener != null) {
			PL_TPreferenceModel.getInstance().removePreferenceListener(iPreferenceListener);
		}
	}

	public boolean getAllowPublicParameterSupport() {
		return iPublishable.getAllowPublicParameterSupport();
	}

	public String getDisplayName() {
		return iPublishable.getDisplayName();
	}

	public void setAllowPublicParameterSupport(boolean aAllow) {
		iPublishable.setAllowPublicParameterSupport(aAllow);
	}

	public void setDisplayName(String aDisplayName) {
		iPublishable.setDisplayName(aDisplayName);
	}

	/**
	 * Sizes the field from the DIST_PREC preference; for example 2 digits gives 5 columns. The
	 * minimum size is pinned to the preferred size so the field does not shrink in a tight layout.
	 */
	private void initialize(boolean aHasTitle, boolean aHasUnitCombo) {
		int lDigits = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),"DIST_PREC")).intValue();

		setGap(iHGap);

		// label editfield.
		if(aHasTitle) {
		    iLabelTitle = new JLabel();
		    add(iLabelTitle,"None");
		}

		// numeric editfield.
		iNumEdit = new BG_TNumericTextField();
		iNumEdit.setColumns(lDigits + 3);
		// Allowing empty text lets the user clear the value, which the change listener turns into
		// negative infinity.
		iNumEdit.setAllowEmpty(true);
		iNumEdit.setMinimumSize(iNumEdit.getPreferredSize());
		iNumEdit.addChangeListener(new NumEditChangeListener());

		add(iNumEdit,"Horizontal");

		// combobox.
		if(aHasUnitCombo) {
		    iComboBoxUnits = new JComboBox();
		    for(String lUnit:iUnits) {
		    	iComboBoxUnits.addItem(lUnit);
		    }
		    // Wraps the combo's default renderer instead of replacing it.
		    iComboBoxUnits.setRenderer(new PL_TPreferenceModel.UnitComboRenderer(iComboBoxUnits.getRenderer()));
		    iComboBoxUnits.addActionListener(new ComboActionListener());

		    add(iComboBoxUnits, "None");
		}
		else {
		    iLabelUnits = new JLabel();
		    add(iLabelUnits, "None");
		}
	}

	/**
	 * Sets the title content and fixes the unit label's width to the widest localized unit, so
	 * switching units does not resize the layout.
	 */
	private void initValues(Object aTitle) {
		if (iLabelTitle != null) {
			if (aTitle instanceof Icon) {
				iLabelTitle.setIcon((Icon) aTitle);
			} else if (aTitle instanceof JLabel) {
				iLabelTitle.setIcon(((JLabel) aTitle).getIcon());
				iLabelTitle.setText(((JLabel) aTitle).getText());
				iLabelTitle.setHorizontalTextPosition(((JLabel) aTitle).getHorizontalTextPosition());
			} else {
				iLabelTitle.setText(aTitle.toString());
			}
		}

        // determine the size of the units label, but only if there is no combo.
        if ((iUnits.length > 0) && (iLabelUnits != null)) {

            // use the first unit as placeholder.
            iLabelUnits.setText(getLocalizedUnit(iUnits[0]));

            // getGraphics returns null while the label is not displayable, so the frames are
            // searched from last to first for a usable Graphics. If none is found, the label's own
            // font metrics are used.
            Graphics lGr = iLabelUnits.getGraphics();
            if (lGr == null) {
                Frame[] lFrames = Frame.getFrames();
                for (int lIdx = lFrames.length - 1; lIdx >= 0; lIdx--) {
                    lGr = lFrames[lIdx].getGraphics();
                    if (lGr != null) {
                        break;
                    }
                }
            }
            // The borrowed Graphics' font is saved so it can be restored after measuring with the
            // standard label font.
            Font lOrigFont = (lGr != null) ? lGr.getFont() : null;

            // create a standard document font.
            Font lLabelFont = UIManager.getFont("Label.font");
            if (lGr != null) {
                lGr.setFont(lLabelFont);
            }
            FontMetrics lMe = (lGr != null) ? lGr.getFontMetrics() : iLabelUnits.getFontMetrics(lLabelFont);

            // determine max size of a unit.
            Dimension lLabelSize = new Dimension(0, lMe.getHeight());
            for(String lUnit:iUnits) {
                int lWidth = lMe.stringWidth(getLocalizedUnit(lUnit));
                lLabelSize.width = Math.max(lLabelSize.width, lWidth);
            }
            iLabelUnits.setPreferredSize(lLabelSize);
            if (lGr != null) {
                lGr.setFont(lOrigFont);
            }
        }

        // The bounds are taken from the field as they are, before any unit conversion has
        // happened.
        iMax = iNumEdit.getMax();
        iMin = iNumEdit.getMin();
	}

	/**
	 * Returns the set stored for the name, first creating and storing an empty one if it is
	 * absent.
	 */
	private static HashSet<String> getUnitSet(TreeMap<String,HashSet<String>> aUnitSets, String aUnitSetName) {
		HashSet<String> unitSet = aUnitSets.get(aUnitSetName);
		if (unitSet == null) {
			unitSet = new HashSet<String>();
			aUnitSets.put(aUnitSetName, unitSet);
		}
		return unitSet;
	}

	/**
	 * Returns whether the unit belongs to the named set and records it in aUnitSets when it does,
	 * so callers can count how many distinct sets were hit.
	 */
	private static synchronized boolean isInSet(TreeMap<String,HashSet<String>> aUnitSets, String aUnit, String aUnitSetName) {
		if (!UNIT_SETS.containsKey(aUnitSetName)) {
			return false;
		}
		String[] unitSetArray = UNIT_SETS.get(aUnitSetName);
		for (String unit : unitSetArray) {
			if (aUnit.equals(unit)) {
				getUnitSet(aUnitSets, aUnitSetName).add(aUnit);
				return true;
			}
		}
		return false;
	}

	/**
	 * Plain membership test using equals; aUnit must not be null.
	 */
	private static boolean isInSet(String[] aUnitSetArray, String aUnit) {
		for (String unit : aUnitSetArray) {
			if (aUnit.equals(unit)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rejects a null or empty array. Unknown units are logged and ignored, but all known units
	 * must fall into one set: {"mm","ppi"} hits two sets and throws. A given base unit must appear
	 * in iUnits, otherwise the first entry is used.
	 */
	private void checkUnits() {
		if ((iUnits == null) || (iUnits.length == 0)) {
			throw new RuntimeException("The units have to be entered.");
		}

		TreeMap<String,HashSet<String>> unitSets = new TreeMap<String,HashSet<String>>();
		for (String unit : iUnits) {
			boolean isKnown = false;
			for (String unitSetName : UNIT_SETS.keySet()) {
				if (isInSet(unitSets, unit, unitSetName)) {
					isKnown = true;
					break;
				}
			}
			if (!isKnown) {
				System.err.println("Unit '" + unit + "' is unknown. It will be ignored.");
			}
		}

		if (unitSets.size() == 0) {
			throw new RuntimeException("The units have to be entered.");
		}
		// Assigned before the size check, so the field holds a set name even when the next line
		// throws.
		iUnitSet = unitSets.keySet().iterator().next();
		if (unitSets.size() != 1) {
			throw new RuntimeException("The units have to be part of only one set.");
		}

		if (iBaseUnit == null) {
			iBaseUnit = iUnits[0];
		}
		else {
			boolean isKnown = false;
			for (String unit : iUnits) {
				if (iBaseUnit.equals(unit)) {
					isKnown = true;
					break;
				}
			}
			if (!isKnown) {
				throw new RuntimeException("Base unit is not part of the unit set.");
			}
		}
	}

	/**
	 * Same validation as checkUnits without touching instance state; returns the single set name.
	 */
	public static String getUnitSetName(String[] aUnits) {
		if ((aUnits == null) || (aUnits.length == 0)) {
			throw new RuntimeException("The units have to be entered.");
		}

		TreeMap<String,HashSet<String>> unitSets = new TreeMap<String,HashSet<String>>();
		for (String unit : aUnits) {
			boolean isKnown = false;
			for (String unitSetName : UNIT_SETS.keySet()) {
				if (isInSet(unitSets, unit, unitSetName)) {
					isKnown = true;
					break;
				}
			}
			if (!isKnown) {
				System.err.println("Unit '" + unit + "' is unknown. It will be ignored.");
			}
		}

		if (unitSets.size() == 0) {
			throw new RuntimeException("The units have to be entered.");
		}
		String unitSet = unitSets.keySet().iterator().next();
		if (unitSets.size() != 1) {
			throw new RuntimeException("The units have to be part of only one set.");
		}

		return unitSet;
	}

	/**
	 * Dimension, resolution and ruling read the user's preference. Relative, memory and angle have
	 * fixed defaults. Any other name gives null, and aUnitSet must not be null.
	 */
	public static String getPreferredUnit(String aUnitSet) {
		PL_TPreferenceModel lModel = PL_TPreferenceModel.getInstance();
		String preferredUnit=null;
		if (aUnitSet.equals(UNITSET_NAME_DIMENSION)) {
			preferredUnit=(String) lModel.GetPreference(UserInfo.Who(),"DIST_UNIT");
		} else if (aUnitSet.equals(UNITSET_NAME_RESOLUTION)) {
			preferredUnit=(String) lModel.GetPreference(UserInfo.Who(),"RESOLUTION_UNIT");
		} else if (aUnitSet.equals(UNITSET_NAME_RULING)) {
			preferredUnit=(String) lModel.GetPreference(UserInfo.Who(),"RULING_UNIT");
		} else if (aUnitSet.equals(UNITSET_NAME_RELATIVE)) {
			preferredUnit=UNIT_PERCENT;
		} else if (aUnitSet.equals(UNITSET_NAME_MEMORY)) {
			preferredUnit=UNIT_MB;
		} else if (aUnitSet.equals(UNITSET_NAME_ANGLE)) {
		    preferredUnit=UNIT_DEGREE;
		} else {
			preferredUnit=null;
		}
		return preferredUnit;
	}

	public int getHGap() {
		return iHGap;
	}

	public void setHGap(int aPixels) {
		iHGap = aPixels;
		setGap(iHGap);
	}

	/**
	 * Converts a base-unit value to the unit currently shown: the combo selection if there is a
	 * combo, else iPrefUnit. For example, with base percent_one and display percent, 0.25 becomes
	 * 25.
	 */
	protected Number getDisplayValue(Number aModelValue) {
		return convertValue(aModelValue.doubleValue(), iBaseUnit, iComboBoxUnits != null ? (String) iComboBoxUnits.getSelectedItem() : iPrefUnit);
	}

	/**
	 * Reverse of getDisplayValue. A null input maps to negative infinity, the empty marker.
	 */
	protected Number getModelValue(Number aValue) {
		if(aValue == null) {
			return Double.NEGATIVE_INFINITY;
		}
	    return convertValue(aValue.doubleValue(), iComboBoxUnits != null ? (String) iComboBoxUnits.getSelectedItem() : iPrefUnit, iBaseUnit);
	}

	/**
	 * Infinite values are written as INFINITY_VALUE. Nothing is written while iModel is null, and
	 * exceptions from the model are printed, not rethrown.
	 */
	protected void saveValue() {
		try {
			if (iModel != null) {
				iModel.setOption(iOptionName, Double.isInfinite(iValue.doubleValue()) ? INFINITY_VALUE : iValue);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing option or INFINITY_VALUE gives negative infinity; any other stored object must be
	 * a Number, or the cast throws.
	 */
	protected void loadValue() {
		Object value = null;
		if (iModel != null) {
			value = iModel.getOption(iOptionName);
		}
		iValue = ((value == null) || INFINITY_VALUE.equals(value)) ? Double.NEGATIVE_INFINITY : (Number) value;
	}

	/**
	 * Shows an infinite or null value as empty text and saves to the model right away.
	 */
	public void setValue(Number aValue) {
		iValue = (aValue == null) ? Double.NEGATIVE_INFINITY : aValue;
		if (Double.isInfinite(iValue.doubleValue())) {
			iNumEdit.setText("");
		}
		else {
			// Convert to preferred unit.
			iNumEdit.setValue(getDisplayValue(iValue));
		}
		saveValue();
	}

	public Number getValue() {
		return iValue;
	}

	/**
	 * A null bound becomes 0. The base value is kept, and the converted value goes to the field.
	 */
	public void setMax(Number aMax) {
		iMax = (aMax == null) ? 0d : aMax;
		// Convert to preferred unit.
		iNumEdit.setMax(getDisplayValue(iMax));
	}

	public Number getMax() {
		return iMax;
	}

	public void setMin(Number aMin) {
		iMin = (aMin == null) ? 0d : aMin;
		// Convert to preferred unit.
		iNumEdit.setMin(getDisplayValue(iMin));
	}

	public Number getMin() {
		return iMin;
	}

	public BG_TNumericTextField getEditorComponent() {
		return iNumEdit;
	}

	/**
	 * Package-private so Editor.launch can push pending text through the change listener into the
	 * model.
	 */
	void commitEdit() {
		iNumEdit.commitEdit();
	}

	/**
	 * Re-expresses the bounds and the value in the current display unit, for example after a unit
	 * or preference change. The bounds are set before the value, and the final commit pushes the
	 * shown text through the field.
	 */
	private void refreshValues() {
		// Convert to preferred unit.
		iNumEdit.setMax(getDisplayValue(iMax));
		iNumEdit.setMin(getDisplayValue(iMin));
		if (Double.isInfinite(iValue.doubleValue())) {
			iNumEdit.setText("");
		}
		else {
			// Convert to preferred unit.
			iNumEdit.setValue(getDisplayValue(iValue));
		}
		iNumEdit.commitEdit();
	}

	/**
	 * Changing the combo selection notifies ComboActionListener, which also stores the unit choice
	 * in the model when a model is attached.
	 */
	private void refreshUnits() {
		if (iLabelUnits != null) {
			iLabelUnits.setText(getLocalizedUnit(iPrefUnit));
		}
		if (iComboBoxUnits != null) {
			iComboBoxUnits.setSelectedItem(iPrefUnit);
		}
		refreshValues();
	}

	/**
	 * Making the field non-editable as well as disabled keeps it from accepting input.
	 */
	public void setEnabled(boolean aEnabled) {
	    super.setEnabled(aEnabled);
		if (iLabelTitle != null) {
			iLabelTitle.setEnabled(aEnabled);
		}
		iNumEdit.setEditable(aEnabled);
		iNumEdit.setEnabled(aEnabled);
		setEnabledUnits(aEnabled);
	}

	public void setEnabledUnits(boolean aEnabled) {
		if (iComboBoxUnits != null) {
			iComboBoxUnits.setEnabled(aEnabled);
		}
		if (iLabelUnits != null) {
			iLabelUnits.setEnabled(aEnabled);
		}
	}

	/**
	 * The minimum size follows the preferred size so layouts cannot shrink the box below it.
	 */
	public void setPreferredSize(Dimension aPreferredSize) {
		super.setPreferredSize(aPreferredSize);
		setMinimumSize(aPreferredSize);
	}

	public void setPreferredEditWidth(int aWidth) {
		Dimension preferredSize = iNumEdit.getPreferredSize();
		iNumEdit.setPreferredSize(new Dimension(aWidth, preferredSize.height));
		iNumEdit.setMinimumSize(iNumEdit.getPreferredSize());
	}

	public Dimension getPreferredEditSize() {
		return iNumEdit.getPreferredSize();
	}

	public int getUnitWidth() {
		if (iLabelUnits != null) {
			return iLabelUnits.getPreferredSize().width;
		}
		else {
			return iComboBoxUnits.getPreferredSize().width;
		}
	}

	public void setPreferredUnitWidth(int aWidth) {
		if (iLabelUnits != null) {
			Dimension preferredSize = iLabelUnits.getPreferredSize();
			iLabelUnits.setPreferredSize(new Dimension(aWidth, preferredSize.height));
		}
		else {
			Dimension preferredSize = iComboBoxUnits.getPreferredSize();
			iComboBoxUnits.setPreferredSize(new Dimension(aWidth, preferredSize.height));
		}
	}

	/**
	 * Computed as what remains after the edit, unit and two gaps. For example, a width of 200 with
	 * an edit of 80, units of 30 and a gap of 5 gives 200 - 80 - 30 - 10 = 80.
	 */
	public int getTitleWidth() {
		if (iLabelTitle == null) {
			return 0;
		}
		return getPreferredSize().width - getPreferredEditSize().width - getUnitWidth() - 2 * getHGap();
	}

	/**
	 * Picks the preference unit for the set. If this field does not offer it, the previous
	 * iPrefUnit is kept, or the base unit on first call. For example, units {mm, inch} with a
	 * preferred point stay in mm. The format then gets DIST_PREC optional decimals: 2 gives
	 * "###,###,###,##0.##".
	 */
	private synchronized void resetPreferences() {
		PL_TPreferenceModel lModel = PL_TPreferenceModel.getInstance();

		String prefUnit=iPrefUnit;
		iPrefUnit=getPreferredUnit(iUnitSet);
		if (!isInSet(iUnits, iPrefUnit)) {
			iPrefUnit = (prefUnit != null) ? prefUnit : iBaseUnit;
		}

		int lDigits = ((Integer) lModel.GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
		// build the number format.
		StringBuffer lStrBuf = new StringBuffer("###,###,###,##0.");
		for (int lIdx = 0; lIdx < lDigits; lIdx++) {
			lStrBuf.append("#");
		}
		iNumEdit.setFormat(new DecimalFormat(lStrBuf.toString()));

		refreshUnits();
	}

	/**
	 * Looks up the key "tgc.units." plus the unit in the database registered in the static block.
	 */
	public static String getLocalizedUnit(String aUnit) {
		return Loc.translate("tgc.units." + aUnit);
	}

	public double convertValue(double aValue, String aFrom, String aTo) {
		return convertValue(iUnitSet, aValue, aFrom, aTo);
	}

	/**
	 * Dimension, resolution and ruling are delegated to UTL_TUnits. Relative converts by 100
	 * between percent and percent_one, so 50 percent becomes 0.5. Memory and angle units, and
	 * equal from/to pairs in the relative set, return the value unchanged.
	 */
	public static double convertValue(String aUnitSet, double aValue, String aFrom, String aTo) {
		if (aUnitSet.equals(UNITSET_NAME_DIMENSION) || aUnitSet.equals(UNITSET_NAME_RESOLUTION) || aUnitSet.equals(UNITSET_NAME_RULING)) {
            return UTL_TUnits.convertValue(aValue, aFrom, aTo);
		} else if (aUnitSet.equals(UNITSET_NAME_RELATIVE)) {
			if (UNIT_PERCENT.equals(aFrom) && UNIT_PERCENT_ONE.equals(aTo)) {
				return aValue / 100;
			}
			else if (UNIT_PERCENT_ONE.equals(aFrom) && UNIT_PERCENT.equals(aTo)) {
				return aValue * 100;
			}
		}
		return aValue;
	}

	/**
	 * Reloads the value from the model. A unit stored under iOptionName + "unit" is honoured only
	 * when a combo exists; without one, iPrefUnit is kept and shown. The display is then rebuilt
	 * in that unit.
	 */
	public void update() {
		loadValue();
		String unit = (iModel != null) ? (String) iModel.getOption(iOptionName + "unit") : null;
		if((unit==null) || (iComboBoxUnits==null)) {
		    unit=iPrefUnit;
		}
		if (iComboBoxUnits != null) {
			iComboBoxUnits.setSelectedItem(unit);
		}
		else {
			iPrefUnit = unit;
		}
		if (iLabelUnits != null) {
			iLabelUnits.setText(getLocalizedUnit(unit));
		}

		refreshValues();
	}

	/**
	 * Throws when the field was built without a combo, because the units are then fixed.
	 */
	public void addComboActionListener(ActionListener aListener) {
		if (iComboBoxUnits == null) {
			throw new NullPointerException("Units cannot be modified. The unit combo box is not set.");
		}
		iComboBoxUnits.addActionListener(aListener);
	}

	public void removeComboActionListener(ActionListener aListener) {
		if (iComboBoxUnits == null) {
			throw new NullPointerException("Units cannot be modified. The unit combo box is not set.");
		}
		iComboBoxUnits.removeActionListener(aListener);
	}

	public void addEditChangeListener(ChangeListener aListener) {
		iNumEdit.addChangeListener(aListener);
	}

	public void removeEditChangeListener(ChangeListener aListener) {
		iNumEdit.removeChangeListener(aListener);
	}

	/**
	 * Empty text clears the value to negative infinity. Otherwise the displayed number is
	 * converted to the base unit before it is saved, so the model never holds display-unit values.
	 */
	private class NumEditChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent aEvent) {
			String text = iNumEdit.getText();
			if((text==null) || text.equals("")) {
				iValue = Double.NEGATIVE_INFINITY;
			} else {
				iValue = (Number) iNumEdit.getValue();
				iValue = getModelValue(iValue);
			}

			saveValue();
		}
	}

	/**
	 * Stores the chosen unit and redisplays the unchanged base value in it. For example, a stored
	 * 0.5 shows as 50 once percent is picked over percent_one.
	 */
	private class ComboActionListener implements ActionListener {
		public void actionPerformed(ActionEvent aEvent) {
			try {
				if (iModel != null) {
					String unit = (String) iComboBoxUnits.getSelectedItem();
					iModel.setOption(iOptionName + "unit", unit);
				}
				refreshValues();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

    }

    /**
     * Reacts to any preference change by recomputing the unit and the number format.
     */
    private class PreferenceListener implements PL_IPreferenceListener {
        public void preferenceChanged(String aPreference, Object aOldValue, Object aNewValue) {
        	resetPreferences();
        }
    }

	/**
	 * Builds a copy with the same title, units and base unit, but without a unit combo, that
	 * listens to preferences only if this field does. Subclasses must override it, otherwise the
	 * class check throws.
	 */
	protected TGC_NumericUnitEditField createEditorComponent(TGF_IOptions aModel, String aOptionName) {
		if(!getClass().equals(TGC_NumericUnitEditField.class)) {
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for "
																									+ getClass().getSimpleName());
		}
		return new TGC_NumericUnitEditField(aModel, aOptionName, iTitle, iUnits, iBaseUnit, false, iPreferenceListener != null);
	}

	/**
	 * Maps the ticket unit enum to this class's unit name; constants with no case give null.
	 */
	public static String getUnit(AT_TUnitType aUnitType) {
		String unit = null;
		AT_TUnitType.Unit currentUnit = aUnitType.getUnit();
		switch (currentUnit) {
			case CM:
				unit = UNIT_CM;
				break;
			case DEG:
				unit = UNIT_DEGREE;
				break;
			case Fraction:
				unit = UNIT_PERCENT_ONE;
				break;
			case INCH:
				unit = UNIT_INCH;
				break;
			case LPCM:
				unit = UNIT_LPCM;
				break;
			case LPI:
				unit = UNIT_LPI;
				break;
			case LPMM:
				unit = UNIT_LPMM;
				break;
			case MIL:
				unit = UNIT_MIL;
				break;
			case MM:
				unit = UNIT_MM;
				break;
			case MegaByte:
				unit = UNIT_MB;
				break;
			case POINT:
				unit = UNIT_POINT;
				break;
			case PPCM:
				unit = UNIT_PPCM;
				break;
			case PPI:
				unit = UNIT_PPI;
				break;
			case PPMM:
				unit = UNIT_PPMM;
				break;
			case Percent:
				unit = UNIT_PERCENT;
				break;
			case RAD:
				unit = UNIT_RADIAN;
				break;
			default:
				break;
		}
		return unit;
	}

	protected AT_TUnitType getUnitType(String aUnit) {
		return fromUnit(aUnit);
	}

	/**
	 * Only units found in some set are mapped. The first sets' units are compared with the enum
	 * constant's toString ignoring case, and the rest with this class's constants. Unknown units
	 * give null.
	 */
	static AT_TUnitType fromUnit(String aUnit) {
		for (Enumeration<String> e = UNIT_SETS.keys(); e.hasMoreElements();) {
			String unitSetName = e.nextElement();
			if (isInSet(UNIT_SETS.get(unitSetName), aUnit)) {
				AT_TUnitType.Unit unit = null;
				if (AT_TUnitType.Unit.MM.toString().equalsIgnoreCase(aUnit)) {
					unit = AT_TUnitType.Unit.MM;
				}
				else if (AT_TUnitType.Unit.CM.toString().equalsIgnoreCase(aUnit)) {
					unit = AT_TUnitType.Unit.CM;
				}
				else if (AT_TUnitType.Unit.MIL.toString().equalsIgnoreCase(aUnit)) {
					unit = AT_TUnitType.Unit.MIL;
				}
				else if (AT_TUnitType.Unit.INCH.toString().equalsIgnoreCase(aUnit)) {
					unit = AT_TUnitType.Unit.INCH;
				}
				else if (AT_TUnitType.Unit.POINT.toString().equalsIgnoreCase(aUnit)) {
					unit = AT_TUnitType.Unit.POINT;
				}
				else if (AT_TUnitType.Unit.PPI.toString().equalsIgnoreCase(aUnit)) {
					unit = AT_TUnitType.Unit.PPI;
				}
				else if (AT_TUnitType.Unit.PPMM.toString().equalsIgnoreCase(aUnit)) {
					unit = AT_TUnitType.Unit.PPMM;
				}
				else if (AT_TUnitType.Unit.PPCM.toString().equalsIgnoreCase(aUnit)) {
					unit = AT_TUnitType.Unit.PPCM;
				}
				else if (AT_TUnitType.Unit.LPI.toString().equalsIgnoreCase(aUnit)) {
					unit = AT_TUnitType.Unit.LPI;
				}
				else if (AT_TUnitType.Unit.LPMM.toString().equalsIgnoreCase(aUnit)) {
					unit = AT_TUnitType.Unit.LPMM;
				}
				else if (AT_TUnitType.Unit.LPCM.toString().equalsIgnoreCase(aUnit)) {
					unit = AT_TUnitType.Unit.LPCM;
				}
				else if(UNIT_DEGREE.equals(aUnit)) {
				    unit = AT_TUnitType.Unit.DEG;
				}
				else if(UNIT_RADIAN.equals(aUnit)) {
				    unit = AT_TUnitType.Unit.RAD;
				}
				else if (UNIT_PERCENT.equals(aUnit)) {
					unit = AT_TUnitType.Unit.Percent;
				}
				else if (UNIT_PERCENT_ONE.equals(aUnit)) {
					unit = AT_TUnitType.Unit.Fraction;
				}
				else if (UNIT_MB.equals(aUnit)) {
					unit = AT_TUnitType.Unit.MegaByte;
				}
				return new AT_TUnitType(unit);
			}
		}
		return null;
	}

	/**
	 * Returns the first set containing the unit, in Hashtable order, or null if none does.
	 */
	static String[] getUnitSet(String aUnit) {
		for (String[] unitSetArray : UNIT_SETS.values()) {
			if (isInSet(unitSetArray, aUnit)) {
				return unitSetArray;
			}
		}
		return null;
	}

	protected static class Publishable extends TGFS_TAbstractPublishable {

		protected Publishable(TGC_NumericUnitEditField aComponent) {
			super(aComponent);
		}

		/**
		 * The listener is also added to the combo's child components, so clicks on its inner
		 * parts, not only its outer border, reach it. Removal below detaches them in reverse
		 * order.
		 */
		protected void addPublicParameterMouseListener(MouseListener aListener) {
			super.addPublicParameterMouseListener(aListener);
			TGC_NumericUnitEditField component = (TGC_NumericUnitEditField) getComponent();
			if (component.iLabelTitle != null) {
				component.iLabelTitle.addMouseListener(aListener);
			}
			if (component.iNumEdit != null) {
				component.iNumEdit.addMouseListener(aListener);
			}
			if (component.iComboBoxUnits != null) {
				component.iComboBoxUnits.addMouseListener(aListener);
				Component[] components = component.iComboBoxUnits.getComponents();
				for (Component c : components) {
					c.addMouseListener(aListener);
				}
			}
			if (component.iLabelUnits != null) {
				component.iLabelUnits.addMouseListener(aListener);
			}
		}

		protected void removePublicParameterMouseListener(MouseListener aListener) {
			TGC_NumericUnitEditField component = (TGC_NumericUnitEditField) getComponent();
			if (component.iLabelTitle != null) {
				component.iLabelTitle.removeMouseListener(aListener);
			}
			if (component.iNumEdit != null) {
				component.iNumEdit.removeMouseListener(aListener);
			}
			if (component.iComboBoxUnits != null) {
				Component[] components = component.iComboBoxUnits.getComponents();
				for (Component c : components) {
					c.removeMouseListener(aListener);
				}
				component.iComboBoxUnits.removeMouseListener(aListener);
			}
			if (component.iLabelUnits != null) {
				component.iLabelUnits.removeMouseListener(aListener);
			}
			super.removePublicParameterMouseListener(aListener);
		}

		private TGC_NumericUnitEditField getNF() {
			return (TGC_NumericUnitEditField) getComponent();
		}

		/**
		 * The type info is derived from the base unit, because published values are stored in that
		 * unit.
		 */
		protected AT_ITypeInfo createTypeInfo() {
			TGC_NumericUnitEditField numericUnitEditField = getNF();
			return numericUnitEditField.getUnitType(numericUnitEditField.iBaseUnit);
		}

		public String getOptionName() {
			return getNF().iOptionName;
		}

		/**
		 * Null while the field has no model attached.
		 */
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			return (getNF().iModel == null) ? null : getNF().iModel.getPublicParametersModel();
		}

		/**
		 * The editor works on a TGF_TSimpleOptionsModel seeded with this field's current option,
		 * so edits there do not reach this field's model directly. Bounds are copied before
		 * update() loads the value; iModel must be non-null here.
		 */
		protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
			TGF_IOptions options = new TGF_TSimpleOptionsModel();
			options.setOption(getOptionName(), getNF().iModel.getOption(getOptionName()));
			TGC_NumericUnitEditField editor = getNF().createEditorComponent(options, getOptionName());
			editor.setMin(getNF().getMin());
			editor.setMax(getNF().getMax());
			editor.update();
			return new Editor(editor);
		}
	}

	protected static class Editor extends TGFS_TAbstractPublishableEditor {
		protected Editor(TGC_NumericUnitEditField aComponent) {
			super(aComponent);
		}

		/**
		 * Commits pending text first so the change listener stores it. The result is the model
		 * option: a Number, or INFINITY_VALUE when empty.
		 */
		protected Object launch() {
			TGC_NumericUnitEditField editor = (TGC_NumericUnitEditField) getEditorComponent();
			editor.commitEdit();
			Object value = editor.iModel.getOption(editor.iOptionName);
			return value;
		}

		/**
		 * A null option leaves the editor's model as it is; the editor then reloads and
		 * redisplays.
		 */
		protected void update(Object aOption) {
			TGC_NumericUnitEditField editor = (TGC_NumericUnitEditField) getEditorComponent();
			if (aOption != null) {
				editor.iModel.setOption(editor.iOptionName, aOption);
			}
			editor.update();
		}
	}
}
