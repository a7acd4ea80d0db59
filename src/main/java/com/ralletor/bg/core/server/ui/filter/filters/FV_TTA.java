/*
 * Swing panel that edits a task-name filter held by an FV_TTAModel. Build lays out a master
 * checkbox, one CheckBox per name from the model's GetSelectionData, and select/deselect buttons,
 * all wired to one AL listener. Refresh copies the model's list into the ticks, and Save writes
 * the ticks back. Task boxes and buttons are enabled only while the master checkbox is ticked.
 * Build must run before Refresh, Save, SetEditable or Rebuild, since these use the components it
 * creates. The static helpers read task names straight from the config server and touch no panel
 * state.
 */
package com.ralletor.bg.core.server.ui.filter.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_IFilterPanel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class FV_TTA extends FE_IFilterPanel
{
	private JCheckBox iCBFilter;
	private CheckBox[] iCBTasks;
	private BG_TScrollablePanel iPTaskList;
	private JButton iBDeSelectAll;
	private JButton iBSelectAll;
	private JLabel iLTask;

	private AL iAL = null;

/**
 * The names of the task types: the task instances of the config server (Tasks/Instances), sorted;
 * none when the config server cannot be reached.
 */
public static String[] getTaskNames()
{
	try
	{
		// Names come back sorted by raw key, unlike FV_TTAModel.GetSelectionData, which sorts by
		// translated name. A null key list or any exception yields an empty array.
		com.ralletor.bg.core.server.bgtypes.BG_TList keys = com.ralletor.bg.core.server.gen.Finder.Finder.getConfigServer().KeysAt("Tasks/Instances");
		Vector<String> names = new Vector<String>();
		if (keys != null)
		{
			for (Object key : keys)
				names.add(String.valueOf(key));
		}
		java.util.Collections.sort(names);
		return names.toArray(new String[names.size()]);
	}
	catch (Exception e)
	{
		e.printStackTrace();
		return new String[0];
	}
}

/**
 * @return the name of the task type as the task boxes show it
 */
public static String translateTaskName(String name)
{
	return Loc.translate(name);
}

/**
 * @return the task names of getTaskNames, translated
 */
public static String[] getLocalizedTaskNames()
{
	// Entry i is the translation of entry i of getTaskNames, so the order follows the untranslated
	// names.
	String[] names = getTaskNames();
	String[] localized = new String[names.length];
	for (int i = 0; i < names.length; i++)
		localized[i] = translateTaskName(names[i]);
	return localized;
}

public FV_TTA(FE_TFilterModel model)
{
	this(model,"filter");
}
public FV_TTA(FE_TFilterModel model, String name)
{
	super(model,name);
}
public void Build()
{
	setOpaque(false);

	iAL = new AL();

	// The label is a key formatted with the inherited iLocFormat and then translated.
	iCBFilter = new JCheckBox(Loc.translate(iLocFormat.format(new Object[]{"checkbox.alltasks"})));
	iCBFilter.setOpaque(false);
	
 	iLTask = new JLabel(Loc.translate(iLocFormat.format(new Object[]{"label.onlytasksby"}))); 
 	
	iCBFilter.addActionListener(iAL);
	iCBFilter.setSelected(false);
	

	iBSelectAll = new JButton(Loc.translate("filter.button.selectall"));
	iBDeSelectAll = new JButton(Loc.translate("filter.button.deselectall"));

	JPanel pToolbar = new JPanel();
	pToolbar.setOpaque(false);
	pToolbar.setLayout(new GridBagLayout());
	GridBagConstraints gc = new GridBagConstraints();
	gc.gridx = 0;
	gc.gridy = 0;
	gc.weightx = 1;
	gc.fill = gc.HORIZONTAL;
	gc.insets.bottom = 5;
	pToolbar.add(iBSelectAll,gc);
	gc.gridy++;
	gc.insets.bottom = 0;
	pToolbar.add(iBDeSelectAll,gc);
	gc.gridy++;
	gc.weighty = 1;
	pToolbar.add(Box.createVerticalGlue(),gc);
	iBSelectAll.addActionListener(iAL);
	iBDeSelectAll.addActionListener(iAL);

	buildTaskList();
	BG_TScrollPane pTaskListScroll = new BG_TScrollPane(iPTaskList);
	
	JPanel pNorth = new JPanel(new BorderLayout());
	pNorth.setOpaque(false);
	pNorth.add(iCBFilter,BorderLayout.NORTH);
	pNorth.add(new JSeparator(),BorderLayout.CENTER);

	JPanel pTasks = new JPanel(new BorderLayout(2,2));
	pTasks.setOpaque(false);
	pTasks.add(iLTask,BorderLayout.NORTH);
	pTasks.add(pTaskListScroll, BorderLayout.CENTER);
	pTasks.add(pToolbar, BorderLayout.EAST);
	
	add(pNorth,BorderLayout.NORTH);
	add(pTasks,BorderLayout.CENTER);

	SetFiltering(false);
}
public void Rebuild()
{
	// The new checkboxes start unticked; Refresh restores the ticks from the model.
	buildTaskList();
	iPTaskList.revalidate();
	iPTaskList.repaint();
}
public void Refresh()
{
	try
	{
		// A non-null list ticks the master box and every box whose raw task name is in the list. A
		// null list, which the model also returns for an empty one, unticks everything. A filter
		// that is not a Vector ends in the catch below.
		Vector list = (Vector)iModel.GetFilter();
		if (list != null)
		{
			iCBFilter.setSelected(true);
			SetFiltering(true);
			for (int i = 0; i < iCBTasks.length; i++)
			{
				if (list.contains(iCBTasks[i].GetName()))
					iCBTasks[i].setSelected(true);
				else
					iCBTasks[i].setSelected(false);
			}
		}
		else
		{
			iCBFilter.setSelected(false);
			SetFiltering(false);
			for (int i = 0; i < iCBTasks.length; i++)
				iCBTasks[i].setSelected(false);
		}
	}catch(Exception e)
	{
		e.printStackTrace();
		Msg.error(this,Loc.translate("filter.error.wrongtype",GetName()));
		
		iCBFilter.setSelected(false);
		SetFiltering(false);
	}

}
public void Save() throws FE_ECouldNotSave
{
	// An unticked master box clears the whole filter through SetFilter(null), which fires a filter
	// change. Otherwise each box adds or removes its name in the model's list in place, with no
	// change event. If no box is ticked the list ends up empty, GetFilter then reports null, and
	// the next Refresh shows the master box unticked.
	if (!iCBFilter.isSelected())
	{
		try
		{
			((FV_TTAModel)iModel).SetFilter(null);
		}catch(Exception e)
		{
			throw new FE_ECouldNotSave(e.toString() ,GetName());
		}
	}else
	{
		for (int i = 0; i < iCBTasks.length; i++)
		{
			if (iCBTasks[i].isSelected())
				((FV_TTAModel)iModel).AddTask(iCBTasks[i].GetName());
			else
				((FV_TTAModel)iModel).RemoveTask(iCBTasks[i].GetName());
		}
	}
}
public void SetEditable(boolean editable)
{
	iCBFilter.setEnabled(editable);

	// The task boxes stay disabled unless the panel is editable and the master box is ticked.
	SetFiltering(editable && iCBFilter.isSelected());
}
/**
 * Only enables or disables the controls; the ticks are left as they are.
 */
private void SetFiltering(boolean flag)
{
	for (int i = 0; i < iCBTasks.length; i++)
		iCBTasks[i].setEnabled(flag);

	iBSelectAll.setEnabled(flag);
	iBDeSelectAll.setEnabled(flag);
	iLTask.setEnabled(flag);
}

private void buildTaskList()
{
	// On a rebuild the existing panel is emptied and reused, so the scroll pane made in Build
	// keeps showing it. Sizing from a sample CheckBox happens only once.
	if (iPTaskList != null)
		iPTaskList.removeAll();
	else
	{
		iPTaskList = new BG_TScrollablePanel();
		iPTaskList.setLayout(new GridBagLayout());
		
		Dimension pref = new CheckBox("some dummy text").getPreferredSize();
		//Scroll one entry per unit.
		iPTaskList.setVerticalUnitIncrement(pref.height);
		
		//Show ten entries in the viewport.
		iPTaskList.setPreferredScrollableViewportHeight(10*pref.height);
	}

	// The cast needs a model whose GetSelectionData returns String[], as FV_TTAModel does.
	String[] taskList = (String[])iModel.GetSelectionData();

	int num = taskList.length;
	iCBTasks = new CheckBox[num];
	for (int i = 0; i < num; i++)
		iCBTasks[i] = new CheckBox(taskList[i]);

	GridBagConstraints gc = new GridBagConstraints();
	gc.gridx = 0;
	gc.gridy = 0;
	gc.weightx = 1;
	gc.fill = gc.HORIZONTAL;
	gc.anchor = gc.NORTHWEST;
	iPTaskList.setBackground(Color.white);
	for (int i = 0; i < iCBTasks.length; i++)
	{
		// gridy is incremented before each add, so the first box sits in row 1.
		gc.gridy++;
		iPTaskList.add(iCBTasks[i],gc);
	}
	gc.weighty = 1;
	iPTaskList.add(Box.createVerticalGlue(), gc);
}
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// Nested Classes
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
private class AL implements ActionListener
{
	/**
	 * Select all and deselect all flip only the boxes whose state differs. Unticking the master
	 * box first clears every task tick and then disables the boxes, so no hidden ticks remain.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == iBSelectAll)
		{
			for (int i=0;i<iCBTasks.length;i++)
				if (!iCBTasks[i].isSelected())
					iCBTasks[i].setSelected(true);
		}else if (src == iBDeSelectAll)
		{
			for (int i=0;i<iCBTasks.length;i++)
				if (iCBTasks[i].isSelected())
					iCBTasks[i].setSelected(false);
		}else if (src == iCBFilter)
		{
			boolean flag = iCBFilter.isSelected();
			if (!flag)
			{
				for (int i=0;i<iCBTasks.length;i++)
					if (iCBTasks[i].isSelected())
						iCBTasks[i].setSelected(false);
			}
			SetFiltering(flag);
		}
	}
}
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// Nested Classes
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
private class CheckBox extends JCheckBox
{
	/**
	 * Raw task name kept for the model while the label shows its translation; Save and Refresh
	 * compare only raw names.
	 */
	private String iTaskName;
	CheckBox(String name)
	{
		super(Loc.translate(name));
		setOpaque(true);
		setBackground(Color.white);
		iTaskName = name;
		setBorder(new CompoundBorder(new EmptyBorder(0,5,0,5),getBorder()));
	}

	String GetName()
	{
		return iTaskName;
	}
}
}
