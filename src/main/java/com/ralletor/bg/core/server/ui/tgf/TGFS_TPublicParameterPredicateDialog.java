/*
 * Builds a modal dialog in which the user sets two optional conditions on public parameters: one
 * for when something is shown and one for when it is enabled. Each condition pairs a checkbox with
 * a predicate editor whose templates come from the given parameter groups. If there are no
 * templates, the dialog shows only a message and a yes button. Callers seed the editors through
 * the two setters before showing the dialog. After yes(), they read the getters, which return null
 * for any condition whose checkbox is cleared. The window height is pinned to its content and
 * recomputed whenever a predicate or the message changes.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBorderScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.borders.BG_TEmptyBorder;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TPredicateConverter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

class TGFS_TPublicParameterPredicateDialog extends BG_TOptionDialog
{

    /**
     * The empty-template branch leaves every editor, checkbox and message field null. setMessage,
     * both setters and yes() test for null before use, so they do nothing in that case.
     */
    public TGFS_TPublicParameterPredicateDialog(Window owner, List<AT_TPublicParameterGroup> publicParameters)
    {
        super(owner);

        setModal(true);
        setTitle(Loc.translate("tgf.title.ConditionalAvailability"));
        setHeightForWidth(true);

        // The length of this array alone decides which of the two layouts is built.
        BG_TTemplate[] fields = TGFS_TPredicateUtilities.getTemplates(publicParameters);

        if (fields.length == 0)
        {
            JLabel label = new JLabel(Loc.translate("tgf.message.NoPublicParametersAsCondition"));
            setContent(label);
            // In the empty case only the yes button is shown; the cancel button stays hidden.
            getYesButton().setVisible(true);
        }
        else
        {
            // Built from the first template only. It is the placeholder both editors show whenever
            // their condition is switched off.
            mDefaultPredicate = getDefaultPredicate(fields[0]);

            mUseVisibleIfPredicate = new BG_TCheckBox(Loc.translate("tgf.checkbox.ShowWhenCriteriaAreMet"));
            mVisibleIfPredicateEditor = new BG_TPredicateEditor();
            mVisibleIfPredicateEditor.setAutoValidateWindow(false);
            mVisibleIfPredicateEditor.setBorder(createDefaultPredicateEditorBorder());
            mVisibleIfPredicateEditor.setTopRowBorderPainted(false);
            // Disallowing an empty predicate means an editor always holds at least one row, so
            // getPredicate in yes() has something to return.
            mVisibleIfPredicateEditor.setAllowEmpty(false);
            mVisibleIfPredicateEditor.setTemplates(fields);
            mVisibleIfPredicateEditor.setPredicate(mDefaultPredicate);
            mVisibleIfPredicateEditor.setVerticalUnitIncrement(mVisibleIfPredicateEditor.getRowHeight());
            // Editors start disabled to match their unchecked checkboxes. The setters or the
            // checkbox handler enable them later.
            mVisibleIfPredicateEditor.setEnabled(false);

            mUseEnabledIfPredicate = new BG_TCheckBox(Loc.translate("tgf.checkbox.EnableWhenCriteriaAreMet"));
            mEnabledIfPredicateEditor = new BG_TPredicateEditor();
            mEnabledIfPredicateEditor.setAutoValidateWindow(false);
            mEnabledIfPredicateEditor.setBorder(createDefaultPredicateEditorBorder());
            mEnabledIfPredicateEditor.setTopRowBorderPainted(false);
            mEnabledIfPredicateEditor.setAllowEmpty(false);
            mEnabledIfPredicateEditor.setTemplates(fields);
            mEnabledIfPredicateEditor.setPredicate(mDefaultPredicate);
            mEnabledIfPredicateEditor.setVerticalUnitIncrement(mEnabledIfPredicateEditor.getRowHeight());
            mEnabledIfPredicateEditor.setEnabled(false);

            // One group object is shared by all four containers below.
            BG_TParameterGroup group = new BG_TParameterGroup(true);

            mMessage = new BG_TInfoTextArea();

            mMessageContainer = new BG_TPageBox();
            mMessageContainer.add(mMessage);
            mMessageContainer.add(BG_TParameterSeparator.createGradientSeparator());

            // Hidden until setMessage receives non-empty text.
            mMessageContainer.setVisible(false);

            BG_TScrollablePanel panel = new BG_TScrollablePanel();
            panel.setOpaque(false);
            panel.setLayout(new BG_TPageBoxLayout());
            panel.add(mMessageContainer);
            panel.add(new BG_TParameterContainer(group, mUseVisibleIfPredicate), "Horizontal");
            panel.add(new BG_TParameterContainer(group, mVisibleIfPredicateEditor, null,
                    2), "Horizontal");
            panel.add(Box.createVerticalStrut(23));
            panel.add(new BG_TParameterContainer(group, mUseEnabledIfPredicate), "Horizontal");
            panel.add(new BG_TParameterContainer(group, mEnabledIfPredicateEditor, null,
                    2), "Horizontal");
            // The default content padding sits on the scrolled panel itself, which is why the
            // dialog's own content insets are set to zero below.
            panel.setBorder(new BG_TEmptyBorder(BG_TOptionDialog.getDefaultContentInsets()));

            BG_TBottomBorderScrollPane scrollPane = new BG_TBottomBorderScrollPane(panel);
            scrollPane.setBottomContentBorder(BG_TBorderFactory.createDefaultBottomContentBorder());

            setContentInsets(new Insets(0, 0, 0, 0));
            setContent(scrollPane);

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);

            // One action handler serves both checkboxes and tells them apart by event source. The
            // property handler reacts only to the "predicate" property of either editor.
            EnablePredicateHandler enablePredicateHandler = new EnablePredicateHandler();
            PredicateChangeHandler predicateChangeHandler = new PredicateChangeHandler();

            mUseVisibleIfPredicate.addActionListener(enablePredicateHandler);
            mUseEnabledIfPredicate.addActionListener(enablePredicateHandler);
            mVisibleIfPredicateEditor.addPropertyChangeListener("predicate", predicateChangeHandler);
            mEnabledIfPredicateEditor.addPropertyChangeListener("predicate", predicateChangeHandler);
        }

        // Set width to 600 pixels, and layout to get height.
        setMinimumSize(new Dimension(600, 200));
        // The pack runs with a 600-pixel minimum width, so the height it yields is the height of
        // the content laid out at that width.
        BG_TSwingUtilities.packScrollableWindowRelativeTo(this, owner);
        Dimension size = getSize();

        // Make height non-resizable on the screen.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
        // Minimum and maximum height are both set to the packed height, so the user can widen the
        // window but not change its height. adjustHeight later moves both limits together.
        setMinimumSize(new Dimension(600, size.height));
    }

    /**
     * Null or empty text hides the message container, and any other text shows it. The height is
     * then refitted because the container's visibility changes the preferred height.
     */
    public void setMessage(String message)
    {
        if (mMessage != null)
        {
            mMessage.setText(message);
            mMessageContainer.setVisible(message != null && !message.isEmpty());
            adjustHeight();
        }
    }

    /**
     * The incoming predicate is converted against this editor's templates first. If either the
     * input or the conversion result is null, the condition is switched off and the editor shows
     * the default predicate. Otherwise the checkbox is checked and the editor is enabled with the
     * converted predicate.
     */
    public void setVisibleIfPredicate(BG_IPredicate predicate)
    {
        if (mVisibleIfPredicateEditor != null)
        {
            BG_IPredicate newPredicate = normalize(predicate, mVisibleIfPredicateEditor.getTemplates());

            if (newPredicate == null)
            {
                newPredicate = mDefaultPredicate;
                mUseVisibleIfPredicate.setSelected(false);
                mVisibleIfPredicateEditor.setEnabled(false);
            }
            else
            {
                mUseVisibleIfPredicate.setSelected(true);
                mVisibleIfPredicateEditor.setEnabled(true);
            }
            mVisibleIfPredicateEditor.setPredicate(newPredicate);
        }
    }

    /**
     * Holds the value captured by the last yes(). It is null before yes(), in the empty-template
     * case, or when the checkbox was cleared at that time.
     */
    public BG_IPredicate getVisibleIfPredicate()
    {
        return mVisibleIfPredicate;
    }

    public void setEnabledIfPredicate(BG_IPredicate predicate)
    {
        if (mEnabledIfPredicateEditor != null)
        {
            BG_IPredicate newPredicate = normalize(predicate, mEnabledIfPredicateEditor.getTemplates());

            if (newPredicate == null)
            {
                newPredicate = mDefaultPredicate;
                mUseEnabledIfPredicate.setSelected(false);
                mEnabledIfPredicateEditor.setEnabled(false);
            }
            else
            {
                mUseEnabledIfPredicate.setSelected(true);
                mEnabledIfPredicateEditor.setEnabled(true);
            }
            mEnabledIfPredicateEditor.setPredicate(newPredicate);
        }
    }

    public BG_IPredicate getEnabledIfPredicate()
    {
        return mEnabledIfPredicate;
    }

    /**
     * Both editors are created together, so testing either one is enough to know the full layout
     * exists.
     */
    @Override
    public void yes()
    {

        if (mVisibleIfPredicateEditor != null || mEnabledIfPredicateEditor != null)
        {
            // Commits pending edits in the window first, so getPredicate returns what the user
            // last typed rather than an earlier value.
            BG_TSwingUtilities.commitWindow(this);

            mVisibleIfPredicate = mVisibleIfPredicateEditor.getPredicate();
            mEnabledIfPredicate = mEnabledIfPredicateEditor.getPredicate();

            // An unchecked condition yields null even though its editor still holds the default
            // predicate.
            if (!mUseVisibleIfPredicate.isSelected())
            {
                mVisibleIfPredicate = null;
            }
            if (!mUseEnabledIfPredicate.isSelected())
            {
                mEnabledIfPredicate = null;
            }
        }
        // Called last, so the results are in place before the base dialog finishes its yes
        // handling.
        super.yes();
    }

    /**
     * Refits the window height to the preferred height, capped at four fifths of the screen bounds
     * height. For example, a preferred height of 1000 on a 1080-pixel screen becomes min(864,
     * 1000) = 864. Minimum and maximum are moved to the new height, and the current width is kept.
     * The layout is validated whether or not the height changed.
     */
    private void adjustHeight()
    {
        Dimension preferredSize = getPreferredSize();
        Dimension size = getSize();

        if (size.height != preferredSize.height)
        {
            GraphicsConfiguration graphicsConfig = getGraphicsConfiguration();

            if (graphicsConfig != null)
            {
                preferredSize.height = Math.min(graphicsConfig.getBounds().height * 4 / 5, preferredSize.height);
            }
            setMinimumSize(new Dimension(600, preferredSize.height));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredSize.height));
            setSize(new Dimension(size.width, preferredSize.height));
            validate();
        }
        else
        {
            validate();
        }
    }

    /**
     * Builds an AND that wraps an inner AND, which wraps one comparison. The comparison uses the
     * first template's attribute and a default rule created for that template's rule class.
     */
    private static BG_IPredicate getDefaultPredicate(BG_TTemplate firstField)
    {
        BG_IRule rule = BG_IRule.createDefaultRule(firstField.getRuleClass());
        BG_TComparisonPredicate editPredicate = new BG_TComparisonPredicate(firstField.getAttribute(), rule);

        BG_TCompoundPredicate innerPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
                new BG_IPredicate[]
                { editPredicate });

        return new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]
        { innerPredicate });
    }

    /**
     * A null input returns null without conversion. Otherwise each BG_IRule is run through a
     * cleanup converter built from the templates. The result can still be null, and the setters
     * treat that as no condition.
     */
    private static BG_IPredicate normalize(BG_IPredicate predicate, BG_TTemplate[] templates)
    {
        BG_IPredicate normalized = null;

        if (predicate != null)
        {
            BG_TPredicateConverter converter = new BG_TPredicateConverter();
            converter.setConverter(BG_IRule.class, new TGFS_TCleanupPredicateConverter(templates));
            normalized = converter.convert(predicate);
        }
        return normalized;
    }

    /**
     * On macOS this is a 1-pixel light gray line border. Elsewhere it is the look-and-feel scroll
     * pane border with 2 pixels of empty space added above and below.
     */
    private static Border createDefaultPredicateEditorBorder()
    {
        AbstractBorder finalBorder;
        if (BG_TSystem.MAC_OS_X)
        {
            finalBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(190, 190, 190));
        }
        else
        {
            finalBorder = new CompoundBorder(UIManager.getBorder("ScrollPane.border"), new EmptyBorder(2, 0, 2, 0));
        }
        return finalBorder;
    }

    /**
     * Clearing a checkbox resets its editor to the default predicate, which discards the user's
     * edits. The editor's enabled state always follows the checkbox.
     */
    private class EnablePredicateHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            if (source == mUseVisibleIfPredicate)
            {
                if (!mUseVisibleIfPredicate.isSelected())
                {
                    mVisibleIfPredicateEditor.setPredicate(mDefaultPredicate);
                }
                mVisibleIfPredicateEditor.setEnabled(mUseVisibleIfPredicate.isSelected());
            }
            else if (source == mUseEnabledIfPredicate)
            {
                if (!mUseEnabledIfPredicate.isSelected())
                {
                    mEnabledIfPredicateEditor.setPredicate(mDefaultPredicate);
                }
                mEnabledIfPredicateEditor.setEnabled(mUseEnabledIfPredicate.isSelected());
            }
        }
    }

    /**
     * Rows added to or removed from either editor change the preferred height, so each predicate
     * change refits the window.
     */
    private class PredicateChangeHandler implements PropertyChangeListener
    {

        @Override
        public void propertyChange(PropertyChangeEvent e)
        {
            adjustHeight();
        }

    }

    /**
     * Stays null in the empty-template case, which is what setMessage checks.
     */
    private BG_TInfoTextArea mMessage;

    private JPanel mMessageContainer;

    private BG_TCheckBox mUseVisibleIfPredicate;
    /**
     * The result read by getVisibleIfPredicate, written only in yes().
     */
    private BG_IPredicate mVisibleIfPredicate;
    private BG_TPredicateEditor mVisibleIfPredicateEditor;

    private BG_TCheckBox mUseEnabledIfPredicate;
    /**
     * The result read by getEnabledIfPredicate, written only in yes().
     */
    private BG_IPredicate mEnabledIfPredicate;
    private BG_TPredicateEditor mEnabledIfPredicateEditor;

    /**
     * Shared by both editors as their reset value. It is null when there are no templates.
     */
    private BG_IPredicate mDefaultPredicate;

}
