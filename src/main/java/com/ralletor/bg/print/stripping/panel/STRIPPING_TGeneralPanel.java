package com.ralletor.bg.print.stripping.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.print.impose.tgc.IMP_TGroup;

import java.awt.BorderLayout;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;

/**
 * Implementation of a panel with general stripping processing steps information
 */
public class STRIPPING_TGeneralPanel extends IMP_TGroup {
	
	protected STRIPPING_TOptionsModel iModel;
	protected JLabel iInstructions;
	protected JSpinner iStrippingNodes; //spinner combobox with process steps info
	protected SpinnerNumberModel iSpinnerModel; //model of the spinner combo box
	protected JLabel iDescription; //label with the process node information

	/**
	 * Constructor.
	 * Sets the model, labels and user interface layout.
	 * @param aModel STRIPPING_TOptionsModel. The options model.
	 */
	public STRIPPING_TGeneralPanel(STRIPPING_TOptionsModel aModel) {
		// Initialize properties from parameters
		iModel = aModel;
		// Initialize Labels and images
		iInstructions = new JLabel(Loc.translate("stripping.caption.StrippingTicket"));
		// Starts at 1 within 0..2, step 1. Value 0 means all parts; update resets the maximum to
		// the node count.
		iSpinnerModel = new SpinnerNumberModel(1,0,2,1);
		iStrippingNodes = new PartSpinner(iSpinnerModel);
		iStrippingNodes.addChangeListener(new SpinnerListener());
		iDescription = new JLabel("   test    ");

		layoutOnPanel();
	}

	/**
	 * Layout the panel.
	 */
	void layoutOnPanel(){
		setLayout(new BorderLayout(6,6));
		
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BorderLayout(6,6));
		labelPanel.add(BorderLayout.WEST,iInstructions);
		labelPanel.add(BorderLayout.CENTER,iStrippingNodes);
		
		JPanel northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout());
		northPanel.add(BorderLayout.WEST, labelPanel);
		northPanel.add(BorderLayout.CENTER,new JLabel(""));

		add(BorderLayout.NORTH,northPanel);

		add(BorderLayout.CENTER,iDescription);

	}

	/**
	 * Update the used widgets.
	 */
	public void update() {
		Vector processNodes = iModel.getStrippingNodes();
		System.out.println("Nodes="+processNodes);
		int nodes = processNodes.size();
		int index = iModel.getCurrentStrippingNodeIndex();

		iSpinnerModel.setMaximum(nodes);
		// The spinner is one-based and the model index zero-based, e.g. index 0 shows 1. setValue
		// fires only on a real change, so the nested update from the listener stops here.
		iSpinnerModel.setValue(index+1); // external index: starts with 1, internal index: starts with 0
		
		Hashtable generalInfo = iModel.getGeneralInfo();
		if(generalInfo==null) {
			iDescription.setText("");
		} else {
			iDescription.setText((String) generalInfo.get(STRIPPING_TOptionsModel.sDescriptiveNameKey));
		}

	}

	public void launch(){
	}	

	//------------------ inner classes -------------------//

	// ChangeListener for the Spinner
	class SpinnerListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			System.out.println("SpinnerListener:stateChanged");
			System.out.println("value="+((Number)iSpinnerModel.getValue()).intValue());
			// Spinner value 0 (all parts) becomes index -1, for which getGeneralInfo returns null
			// and the description is cleared.
			iModel.setCurrentStrippingNodeIndex(((Number)iSpinnerModel.getValue()).intValue()-1); // external index: starts with 1, internal index: starts with 0
			update();
		}
	}

	/**
	 * Editor for the part spinner
	 */
	class PartEditor extends JSpinner.NumberEditor {

		public PartEditor(JSpinner spinner) {
			super(spinner);
			JFormattedTextField tf = getTextField();
			SpinnerNumberModel model = (SpinnerNumberModel)spinner.getModel();
			PartFormatter formatter = new PartFormatter(model);
			tf.setFormatterFactory(new DefaultFormatterFactory(formatter));
			tf.setHorizontalAlignment(JTextField.CENTER);
			try {
				// The field width fits the longer of the minimum text (the all-parts wording) and
				// the maximum text.
				String minString = formatter.valueToString(model.getMinimum());
				String maxString = formatter.valueToString(model.getMaximum());
				tf.setColumns(Math.max(minString.length(), maxString.length()));
			} catch (ParseException e) {
				// If we can't parse the min or max value, don't bother with setting
				// the number of columns to match.
			}
		}

		/**
		 * This class is responsible to set/get values to/from the spinner editor
		 * (the editable text field)
		 */
		class PartFormatter extends JFormattedTextField.AbstractFormatter {

			private SpinnerNumberModel iModel;

			private static final String sOneOfManyParts = "stripping.partx.of.totalparts";
			private static final String sAllParts = "stripping.all.parts";

			public PartFormatter(SpinnerNumberModel	model) {
				iModel = model;
			}

			/**
			 * From AbstractFormatter class
			 * Returns a String representation of the passed in value
			 * to be placed in the JFormattedTextField for editing.
			 */
			public String valueToString(Object value) throws ParseException {
				System.out.println("valueToString "+value);
				if (value == null) {
					return "";
				}
				int n = ((Number)value).intValue();
				// Zero or less shows the all-parts text; otherwise the value and the current
				// maximum fill the translated text, e.g. 2 and 5.
				if(n<=0){
					return Loc.translate(sAllParts);
				}
				return Loc.translate(sOneOfManyParts,value,iModel.getMaximum());
			}

			/**
			 * From AbstractFormatter class
			 * Returns the object to use as the value of the
			 * JFormattedTextField. This is passed the String value in the
			 * JFormattedTextField and should return a non-null value.
			 */
			public Object stringToValue(String text) throws ParseException {
				System.out.println("stringToValue "+text);
				// The string is either 'All Parts' or 'One of many Parts'
				// Check whether we find the 'All Parts' string
				if(text.equals(Loc.translate(sAllParts))){
					return 0;
				}
				// We have the 'One of many Parts' string
				// First check whether we have an integer
				try{
					return Integer.valueOf(text);
				}catch(NumberFormatException nfe){ // We must have the string
					StringTokenizer tokenizer = new StringTokenizer(text);
					if(tokenizer.hasMoreTokens()){
						String firstToken = tokenizer.nextToken();
						try{
							return Integer.valueOf(firstToken);
						}catch(NumberFormatException nfe2){
							// Unparsable text comes back unchanged as a String, not a Number.
							return text;
						}
					} return text;
				}
			}
		}
	}

	class PartSpinner extends JSpinner {

		public PartSpinner(SpinnerNumberModel model) {
			super(model);
		}

		/**
		 * JSpinner calls this during construction, so every PartSpinner uses PartEditor and its
		 * formatter.
		 */
		protected JComponent createEditor(SpinnerModel model) {
			return new PartEditor(this);
		}

	}

}
