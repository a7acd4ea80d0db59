package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.dorviza.core.predicate.BG_TStringRule;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.core.predicate.BG_IPredicate;

import java.awt.Color;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class TGC_TPredicateEditor extends BG_TPredicateEditor
{
	private TGF_IOptions mModel;
	private String mOption;

	private BG_IPredicate mDefaultPredicate;

	public TGC_TPredicateEditor(TGF_IOptions iModel, String aKey)
	{
		mModel = iModel;
		mOption = aKey;

        // Test for present predicate only.
        setAllowEmpty(false);

        setTopRowBorderPainted(false);

        setBorder(createDefaultBorder(getMargin()));

		addPropertyChangeListener("predicate", new PredicateChangeHandler());
	} // TGC_TPredicateEditor(TGF_IOptions,String)

	private class PredicateChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent theEvent)
		{
			try
			{
				BG_IPredicate aPredicate = (BG_IPredicate) theEvent.getNewValue();
				// A null predicate is never written, so clearing the editor leaves the previous
				// option value in the model.
				if (aPredicate != null)
				{
					mModel.setOption(mOption, aPredicate);
				}
			}
			catch (Exception anException)
			{
				// A failure in setOption is only printed and never reaches the code that changed
				// the predicate.
				anException.printStackTrace();
			} // try/catch Exception
		} // propertyChange(PropertyChangeEvent)
	} // class PredicateChangeHandler

	/**
	 * Copies of the templates whose text rules offer the smart names of the template model: a
	 * template with a string rule renderer gets that renderer with the model, a string rule
	 * template without one gets the default string rule renderer with the model; the others are
	 * kept as they are.
	 */
	public static BG_TTemplate[] withTemplateModel(BG_TTemplate[] theTemplates, SN_TModel theTemplateModel)
	{
		BG_TTemplate[] result = new BG_TTemplate[theTemplates.length];
		for (int i = 0; i < theTemplates.length; i++)
		{
			BG_TTemplate template = theTemplates[i];
			BG_IRuleRenderer renderer = template.getRuleRenderer();
			if (renderer == null && BG_TStringRule.class.equals(template.getRuleClass()))
			{
				renderer = new BG_TStringRuleRenderer();
			}
			if (renderer instanceof BG_TStringRuleRenderer)
			{
				template = template.withRuleRenderer(((BG_TStringRuleRenderer) renderer).withTemplateModel(theTemplateModel));
			}
			result[i] = template;
		}
		return result;
	} // withTemplateModel(BG_TTemplate[],SN_TModel)

	public void setDefaultPredicate(BG_IPredicate thePredicate)
	{
		mDefaultPredicate = thePredicate;
	} // setDefaultPredicate(BG_IPredicate)

	public void launch()
	{
	} // launch()

	public void update()
	{
		Object aPredicate = null;

		if (mModel == null)
		{
			// Return here. Doesn't make sense to continue (NullPointerException).
			return;
		} // if
		aPredicate = mModel.getOption(mOption);

        // Set the default predicate when the predicate is null.
        if (aPredicate == null)
        {
            aPredicate = mDefaultPredicate;
        } // if

		// If neither the option nor the default is a BG_IPredicate, the editor keeps whatever
		// predicate it already shows.
		if (aPredicate instanceof BG_IPredicate)
		{
			setPredicate((BG_IPredicate) aPredicate);
		}
	} // update()



    /**
     * When placing the panel in a scroll pane, use this method instead
     * of the usual using of the component with a scroll pane: create a new
     * scroll pane with this component as content instead.
     */
    public JScrollPane getScrollPane()
    {
        JScrollPane scrollPane = new JScrollPane(this);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        scrollPane.setBorder(createDefaultBorder(null));

        Insets margin = getMargin();

        if (margin == null)
        {
            margin = new Insets(0, 0, 0, 0);
        } // if

        // The framed border moves to the scroll pane and the panel keeps only its margin, so the
        // frame is not drawn twice. A null margin on macOS becomes zero insets.
        setBorder(new EmptyBorder(margin));

        return scrollPane;
    } // getScrollPane()

    private Insets getMargin()
    {
        Insets result = null;

        // No margin on macOS; elsewhere 2 pixels above and below.
        if (BG_TSystem.MAC_OS_X)
        {
            result = null;
        }
        else
        {
            result = new Insets(2, 0, 2, 0);
        } // if

        return result;
    } // getMargin()



    private Border createDefaultBorder(Insets theMargin)
    {
        Border result = null;

        if (BG_TSystem.MAC_OS_X)
        {
            // On macOS a one-pixel grey frame is used. Elsewhere the look and feel's scroll pane
            // border is used.
            result = BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(190, 190, 190));
        }
        else
        {
            result = UIManager.getBorder("ScrollPane.border");
        } // if

        if (theMargin != null)
        {
            result = new CompoundBorder(result, new EmptyBorder(theMargin));
        } // if

        return result;
    } // createDefaultBorder(Insets)
} // class TGC_TPredicateEditor
