package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;

import java.util.Date;

import javax.swing.JToggleButton;

/**
 * Model class for the TD_TPanel.
 */
public class TD_TPanelModel {

    /** The ToDo item to be displayed / edited */
    private TD_TTodoWrapper mTodo = null;

    /** The Model for the due-checkbox */
    private DueCheckBoxModel mDueCheckBoxModel = null;

    /** The Model for the handling-checkbox */
    private HandlingBoxModel mHandlingBoxModel = null;

    /**
     * Creates a new PanelModel instance.
     */
    public TD_TPanelModel() {
        mDueCheckBoxModel = new DueCheckBoxModel();
        mHandlingBoxModel = new HandlingBoxModel();
    }

    /**
     * Sets the ToDo item to be displayed / edited.
     *
     * @param pToDo
     *            The new ToDo item.
     */
    public void setToDoItem(TD_TTodoWrapper pToDo) {
        // May be null; both checkbox models then report unchecked.
        mTodo = pToDo;
    }

    /**
     * Returns whether this model has a ToDo item set.
     *
     * @return boolean <code>true</code> if it has.
     */
    public boolean hasValidToDo() {
        return mTodo != null;
    }

    /**
     * Returns the model that must be used for the JCheckBox for 'Due:'.
     *
     * @return DueCheckBoxModel The model.
     */
    public DueCheckBoxModel getDueCheckBoxModel() {
        return mDueCheckBoxModel;
    }

    /**
     * This model contains the state of the checkbox 'Due: <date>' and updates
     * the todowrapper accordingly.
     */
    public class DueCheckBoxModel extends JToggleButton.ToggleButtonModel {

        /** Serialisation ID */
        private static final long serialVersionUID = 1L;

        /* (non-Javadoc)
         * @see javax.swing.JToggleButton.ToggleButtonModel#isSelected()
         */
        public boolean isSelected() {
            if (mTodo == null) {
                return false;
            }
            return mTodo.getDueDate() != null;
        }

        /* (non-Javadoc)
         * @see javax.swing.JToggleButton.ToggleButtonModel#setSelected(boolean)
         */
        public void setSelected(boolean b) {
            super.setSelected(b);
            // And set the date on the todo accordingly
            if (b) {
                // Checking sets the due date to now; unchecking clears it, which isSelected then
                // reads back as false.
                mTodo.setDueDate(new Date());
            } else {
                mTodo.setDueDate(null);
            }
        }
    }

    /**
     * Returns the model that must be used for the JCheckBox for 'Handling'.
     *
     * @return HandlingBoxModel The model.
     */
    public HandlingBoxModel getHandlingBoxModel() {
        return mHandlingBoxModel;
    }

    /**
     * This model contains the state of the checkbox &quot;In progress/Ready to
     * be processed&quot; and updates the todowrapper accordingly.
     */
    public class HandlingBoxModel extends JToggleButton.ToggleButtonModel {

        /** Serialisation ID */
        private static final long serialVersionUID = 1L;

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.JToggleButton.ToggleButtonModel#isSelected()
         */
        public boolean isSelected() {
            if (mTodo == null) {
                return false;
            }
            // Only state 1 counts as handling; every other state shows unchecked.
            return mTodo.getState() == 1;
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.JToggleButton.ToggleButtonModel#setSelected(boolean)
         */
        public void setSelected(boolean b) {
            super.setSelected(b);
            // And set the state on the todo accordingly
            if (b) {
                // Writes 1 or 0, the same short values the State filter offers as BUSY and
                // WAITING.
                mTodo.setState((short) 1);
            } else {
                mTodo.setState((short) 0);
            }
        }
    }

}
