/*
 * A Swing combo box that edits one named option whose value is a ticket name. setTaskName fills
 * the list from a ticket selection model for a single task, update moves the option's value into
 * the combo's selection, and launch writes the selected ticket back into the options model. A
 * nested publishable helper offers the choices as a popup type for public parameters. It also
 * builds a separate editor combo over a one-option copy of the model, and that editor calls launch
 * and update on the copy. BGFree releases the ticket selection model and clears the reference.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketSelectionModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public class TGC_TTicketCombo extends JComboBox implements BG_IFreeable {
    private TGF_IOptions iModel;
    private String iOption;
    private String iTaskName;
    private TGFS_TTicketSelectionModel iTicModel;
    private Publishable iPublishable;


    public TGC_TTicketCombo(TGF_IOptions aModel, String aOption)
    {
        iModel = aModel;
        iOption = aOption;

        iTicModel = new TGFS_TTicketSelectionModel(false, true);
        // Items are drawn by ticket name and icon through the static TCBModel helpers rather than
        // by their toString.
        setRenderer(new TicketNameRenderer());
        iPublishable = new Publishable(this);
    }


    public void BGFree()
    {
        if (iTicModel != null)
            iTicModel.BGFree();

        iTicModel = null;
    }


    public TGF_IOptions getOptionsModel()
    {
        return iModel;
    }

    public String getOptionName() {
        return iOption;
    }

    public String getTaskName()
    {
        return iTaskName;
    }

    public boolean getAllowPublicParameterSupport()
    {
        return iPublishable.getAllowPublicParameterSupport();
    }

    public String getDisplayName()
    {
        return iPublishable.getDisplayName();
    }

    public void setAllowPublicParameterSupport(boolean aValue)
    {
        iPublishable.setAllowPublicParameterSupport(aValue);
    }

    public void setDisplayName(String aValue)
    {
        iPublishable.setDisplayName(aValue);
    }


    public void setTaskName(String aTask)
    {
        iTaskName = aTask;

        // The combo's model is replaced on every call, so any earlier selection is lost until
        // update runs again.
        setModel(CreateTicComboModel(aTask, iTicModel));
    }


    public void update()
    {
        // The option value must be a String or null, otherwise this cast throws
        // ClassCastException.
        String ticket = (String) iModel.getOption(iOption);
        ComboBoxModel combomodel = getModel();

        // Only a TCBModel can select by ticket name; the empty fallback model from
        // CreateTicComboModel is skipped, so nothing is selected then.
        if ((combomodel!=null) &&
                (combomodel instanceof TGFS_TTicketSelectionModel.TCBModel))
        {
            ((TGFS_TTicketSelectionModel.TCBModel)combomodel).setSelectedTicket(ticket);
        }
    }


    public void launch()
    {
        // Requires a TCBModel from setTaskName; if the empty DefaultComboBoxModel fallback is
        // installed instead, this cast throws ClassCastException.
        TGFS_TTicketSelectionModel.TCBModel model =
                (TGFS_TTicketSelectionModel.TCBModel) getModel();

        String ticket = model.getSelectedTicket();
        iModel.setOption(iOption, ticket);
    }


    protected TGC_TTicketCombo createEditorComponent(TGF_IOptions aModel)
    {
        // The copy is built as the base class, so a subclass must override this or it would get a
        // plain combo without its own behaviour.
        if (!getClass().equals(TGC_TTicketCombo.class))
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());

        TGC_TTicketCombo result = new TGC_TTicketCombo(
                aModel, getOptionName());

        // Only the option name and task are carried over; the display name and public-parameter
        // flag start at their defaults in the copy.
        result.setTaskName(getTaskName());


        return result;
    }


    private static ComboBoxModel CreateTicComboModel(String aTask,
                                                     TGFS_TTicketSelectionModel aModel)
    {
        DefaultComboBoxModel result = null;

        Vector tasks = new Vector(4); // a default size
        // The selection model is told about exactly one available task; 4 is only the initial
        // capacity.
        tasks.addElement(aTask);

        try
        {
            aModel.AvailableActionsChanged(tasks);
            result = aModel.GenerateComboBoxModel();
        }
        catch (Throwable t)
        {
            // Any failure is printed and swallowed, including the NullPointerException that occurs
            // when BGFree has already cleared the model.
            t.printStackTrace();
        }

        if (result==null)
        {
            // The combo therefore always receives a non-null model, even if it is empty.
            result = new DefaultComboBoxModel(); // At least we
            // have an empty instance.
        }

        return result;
    }


    private static class TicketNameRenderer extends JLabel implements ListCellRenderer
    {
        public TicketNameRenderer()
        {
            setOpaque(true);
            setBorder(new EmptyBorder(1, 2, 1, 1));
        }


        public Component getListCellRendererComponent(javax.swing.JList aList, Object aValue, int aIndex,  boolean aIsSelected, boolean aCellHasFocus)
        {
            // Colours follow the list's selection state, so the one label instance renders each
            // cell in turn.
            if (aIsSelected)
            {
                setBackground(aList.getSelectionBackground());
                setForeground(aList.getSelectionForeground());
            }
            else
            {
                setBackground(aList.getBackground());
                setForeground(aList.getForeground());
            }

            setFont(aList.getFont());

            setText(TGFS_TTicketSelectionModel.TCBModel.getTicketName(aValue));
            setIcon(TGFS_TTicketSelectionModel.TCBModel.getIcon(aValue));


            return this;
        }

    } // TicketNameRenderer - class



    private static class Publishable extends TGFS_TAbstractPublishable
    {

        public Publishable(TGC_TTicketCombo aParent)
        {
            super(aParent);
        }



        /**
         * Builds two parallel lists by index: the short ticket name for display and the full
         * ticket name as the stored value. For example, item 2 gives names[2] and values[2] from
         * the same element. A model that is not a TCBModel yields an empty popup.
         */
        protected AT_ITypeInfo createTypeInfo()
        {
            // iterate over the component and generate the type info.
            Vector names = new Vector();
            Vector values = new Vector();

            ComboBoxModel model = ((TGC_TTicketCombo) getComponent()).getModel();

            if ((model!=null) &&
                    (model instanceof TGFS_TTicketSelectionModel.TCBModel))
            {
                TGFS_TTicketSelectionModel.TCBModel cbmodel = (TGFS_TTicketSelectionModel.TCBModel) model;

                Object item;
                int i;

                for(i=0;i<cbmodel.getSize();i++)
                {
                    item = cbmodel.getElementAt(i);

                    names.add(TGFS_TTicketSelectionModel.TCBModel.getTicketName(item));
                    values.add(TGFS_TTicketSelectionModel.TCBModel.getFullTicketName(item));
                }

            }



            return new AT_TPopupType(names, values);
        }


        public String getOptionName()
        {
            return ((TGC_TTicketCombo) getComponent()).getOptionName();
        }


        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            TGC_TTicketCombo combo = (TGC_TTicketCombo) getComponent();

            // A null options model gives a null public-parameters model instead of an exception.
            return
                    (combo.getOptionsModel()==null) ? null :
                            combo.getOptionsModel().getPublicParametersModel();
        }


        protected void addPublicParameterMouseListener(MouseListener aListener)
        {
            // A JComboBox's child components receive mouse events themselves, so the listener is
            // also added to each child or clicks on them would be missed.
            super.addPublicParameterMouseListener(aListener);

            // add the mousegame also to any embedded thing!
            Component[] subs = getComponent().getComponents();

            int i;
            for(i=0;i<subs.length;i++)
            {
                subs[i].addMouseListener(aListener);
            }
        }


        protected void removePublicParameterMouseListener(MouseListener aListener)
        {
            // remove the mousegame also from any embedded thing!
            Component[] subs = getComponent().getComponents();

            int i;
            for(i=0;i<subs.length;i++)
            {
                subs[i].removeMouseListener(aListener);
            }

            // Removal mirrors the add in reverse order, with the children first and the component
            // last.
            super.removePublicParameterMouseListener(aListener);
        }




        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            TGC_TTicketCombo combo = (TGC_TTicketCombo) getComponent();

            // The editor works on a fresh model that holds only this option's current value, so
            // editing does not write into the combo's own options model. Unlike
            // getPublicParametersModel, this requires a non-null options model.
            TGF_IOptions model = new TGF_TSimpleOptionsModel();

            model.setOption(combo.getOptionName(),
                    combo.getOptionsModel().getOption(combo.getOptionName()));

            combo = combo.createEditorComponent(model);

            // Selects the copied value in the new combo, because setTaskName alone leaves it
            // unselected.
            combo.update();

            return new Editor(combo);
        }


    }// TicketCombo.Publishable - class



    private static class Editor extends TGFS_TAbstractPublishableEditor
    {
        public Editor(TGC_TTicketCombo aParent)
        {
            super(aParent);
        }


        protected Object launch()
        {
            TGC_TTicketCombo combo = (TGC_TTicketCombo) getEditorComponent();

            combo.launch();

            // launch has just stored the selection in the copy model, so reading it back returns
            // that ticket name or null.
            return combo.getOptionsModel().getOption(combo.getOptionName());
        }


        protected void update(Object aOption)
        {
            TGC_TTicketCombo combo =
                    (TGC_TTicketCombo) getEditorComponent();

            // The value is stored first so that update can read it from the model and select the
            // matching ticket.
            combo.getOptionsModel().setOption(combo.getOptionName(),
                    aOption);

            combo.update();

            System.out.println("selected index="+combo.getSelectedIndex());
        }



    }

} // TGC_TTicketCombo - class
