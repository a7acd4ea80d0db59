/*
 * Swing options panel for an SQL execution task: a database combo, a statement-kind combo with a
 * row limit, and a template SQL editor, all bound by option name to a WF_TSQLExecOptionsModel.
 * update() reads the flags inclInternDBs, inclEnhAcs and sql_fixed, rebuilds both combos' choices,
 * refreshes every control from the model, then sets visibility and enabled state. launch() passes
 * on to the SQL editor. Because the model fires a property change on every setOption, the PL1
 * listener re-applies the select/import visibility as soon as "stm" changes.
 */
package com.ralletor.bg.core.server.workflowtasks.sqlexec.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class WF_TSQLExecOptionsPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Field initializers run after the super constructor, so getModel() already returns the model
	 * passed to super and iModel is set before Build() uses it.
	 */
	private WF_TSQLExecOptionsModel	iModel	= (WF_TSQLExecOptionsModel) getModel();
	private TGC_TComboBox		iExtDB , iStm;
	private TGC_TTemplateText	iSQL;
	private TGC_TNumericField	iMaxRecs;
	private JLabel			iSQLL, iMaxRecsL;

	static
		{ Loc.addDatabase("workflowtasks"); }

	public
	WF_TSQLExecOptionsPanel()
		{
			super(new WF_TSQLExecOptionsModel());
			Build();
			iModel.addPropertyChangeListener(new PL1());
		}

	private void
	Build()
		{
			iExtDB	= new TGC_TComboBox(iModel, "extdb", new Vector(1), new String[0]);
			iStm	= new TGC_TComboBox(iModel, "stm" , new Vector(1), new String[0]);
			iSQL	= new TGC_TTemplateText(false, iModel, "sql");
			iSQL.setTemplate("sqlexec", true, true);
			iSQL.setIllegalCharacterSet(new char[0]);
			// The row limit allows 1 to 100000 and is six columns wide.
			iMaxRecs = new TGC_TNumericField(iModel, "selectmaxrecs", 6, Integer.class); iMaxRecs.setMin(new Integer(1)); iMaxRecs.setMax(new Integer(100000));
			iMaxRecsL = new JLabel(Loc.translate("se.lab.mxrecs"));

			iSQLL  = new JLabel(Loc.translate("se.lab.script"));
			
			JPanel stmTab = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints(); 
			c.gridx = 0; 
			stmTab.add(iStm, c);
			c.gridx = 2; 
			stmTab.add(iMaxRecs, c);
			c.gridx = 1;
			// The extra 40 pixel left inset is added after iMaxRecs was placed, so only the label
			// in column 1 gets the gap.
			c.insets.left += 40;
			stmTab.add(iMaxRecsL, c);

			
			setLayout(new GridBagLayout());
			GridBagConstraints	z = new GridBagConstraints();
			// Labels in column 0 are right-aligned against their fields, with 10 pixels below each
			// row.
			z.gridx	= 0; z.anchor = GridBagConstraints.NORTHEAST; 
			z.insets.bottom += 10;
			
			z.gridy	= 0; add(new JLabel(Loc.translate("se.lab.extdb")), z);
			z.gridy	= 1; add(new JLabel(Loc.translate("se.lab.stm"	 )), z);
			
			z.gridy	= 2; add(iSQLL, z);
			
			z.anchor = GridBagConstraints.NORTHWEST; 
			z.gridx = 1; z.weightx = 1;
			z.gridy	= 0; add(iExtDB, z);
			z.gridy	= 1; add(stmTab, z);
			
			// Only the SQL editor stretches both ways, so it takes all leftover space.
			z.fill = GridBagConstraints.BOTH; z.weighty = 1.0;
			z.gridy	= 2; add(iSQL, z);
			}

	public void
	update()
		{
			try
				{
					// Boolean.TRUE.equals treats a missing or non-Boolean option as false.
					boolean zInclInternDBs = Boolean.TRUE.equals(iModel.getOption("inclInternDBs"));
					boolean zInclEnhAcs    = Boolean.TRUE.equals(iModel.getOption("inclEnhAcs"));
					boolean zSqlFixed      = Boolean.TRUE.equals(iModel.getOption("sql_fixed"));

					// Choices are rebuilt before the controls' update() calls so the stored value
					// can be matched against the current list.
					RecallComboDB(zInclInternDBs);
					RecallComboAc(zInclEnhAcs, zInclInternDBs, zSqlFixed);

					iExtDB.update();
					iStm.update();
					iSQL.update();
					iMaxRecs.update();

					RecallWhenStmChanged();
					
					// A fixed SQL option locks both the script and the statement kind.
					iSQL.enablePanel(!zSqlFixed);
					iStm.setEnabled(!zSqlFixed);
					}
			catch (Exception zE)
				{ zE.printStackTrace(); } // stderr
			}

	public void
	launch()
		{
			iSQL.launch();
			}

	private void
	RecallComboDB(boolean        aInclInternDBs)
		{
			// Options hold the values stored in "extdb" and labels hold what is shown; externals
			// use their name for both.
			String[]   zExtDBs = iModel.FetchExternalDBs();
			Vector     zOptions= new Vector(zExtDBs.length + 3); // 3 times for 3 possible auto-added internaldbs to access
			String[]   zLabels ;

			for (int i=0 ; i < zExtDBs.length ; i++)
				zOptions.addElement(zExtDBs[i]);

			if (aInclInternDBs) {
				// With 2 external databases, both arrays get 5 entries and the internal ones sit
				// at indices 2, 3 and 4, each label paired with its resource path.
				zLabels = new String[zExtDBs.length + 3]; // 3: nr for each following included database
				System.arraycopy(zExtDBs, 0, zLabels, 0, zExtDBs.length);

				zLabels[zExtDBs.length  ] = "intern.jobs";
				zOptions.addElement("cfsresource:///Servers/ElemServer/Properties/elm.resource.database");
				zLabels[zExtDBs.length+1] = "intern.flexoplates";
				zOptions.addElement("cfsresource:///Servers/Frip2JDF/Properties/fph.resource.database");
				zLabels[zExtDBs.length+2] = "intern.taskhistory";
				zOptions.addElement("cfsresource:///Servers/HistoryServer/Properties/his.resource.database");
				}
			else
				zLabels = zExtDBs;

			iExtDB.SetChoices(zOptions, zLabels);
			}

	private void
	RecallComboAc(boolean   aImportEnabled,
	              boolean   aInternalDBsEnabled,
	              boolean   aSQLFixed)
		{
			// zIndex counts filled labels; the label array always has three slots, so unused
			// trailing slots stay null.
			int     zIndex = 0;
			Vector  zChoices = new Vector(3);
			String[] zLabels = new String[3];

			// "other" is left out only when internal databases are listed and the SQL is not
			// fixed.
			if (aInternalDBsEnabled && !aSQLFixed) ; // ignore the other option in this case.
			else { zChoices.addElement("other"); zLabels[zIndex ++] = Loc.translate("se.lab.other"); }
	
			zChoices.addElement("select"); zLabels[zIndex ++] = Loc.translate("SELECT");
	
			if (aImportEnabled) { zChoices.addElement("import"); zLabels[zIndex ++] = Loc.translate("IMPORT"); }

			iStm.SetChoices(zChoices, zLabels);
			}

	private void
	RecallWhenStmChanged()
		{
			// The row limit applies only to select, and the SQL editor is hidden for import.
			boolean   zIsSelect = "select".equals(iModel.getOption("stm"));
			iMaxRecs.setVisible(zIsSelect);
			iMaxRecsL.setVisible(zIsSelect);
			
			boolean   zIsImport = "import".equals(iModel.getOption("stm"));
			iSQL.setVisible(!zIsImport);
			iSQLL.setVisible(!zIsImport);
			}

	private class
	PL1 implements PropertyChangeListener
	{
		public void
		propertyChange(PropertyChangeEvent  e)
			{
				if (e.getPropertyName().equals("stm"))
					RecallWhenStmChanged();
				}
	}
}
