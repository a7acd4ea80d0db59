/*
 * Loads a panel implementation by reflection when constructed, places the component it builds in
 * the center of a BorderLayout, and forwards update and launch calls to it. If loading fails, the
 * panel stays empty and both calls do nothing.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilder;

public class TGC_TShuttleSoapPanel extends JPanel
{
	  /**
	   * Null when reflective loading fails; each method checks it before delegating.
	   */
	  private IShuttleSoap iPanel = null;

	  public TGC_TShuttleSoapPanel(TGF_IOptions aForm, String aLabel, T_TName aTemplateName, ThreadLocal<DocumentBuilder> aBuilder, TGC_IInkSelection aSelection, PL_TProxyProvider prov)
	  {
	    super(new BorderLayout());

	    try
	    {
	      // Needs a public no-argument constructor and an IShuttleSoap implementation; any
	      // failure, including a failed cast, is caught below.
	      iPanel = ((IShuttleSoap) Class.forName("com.dorviza.wfs.bs.panel.XU_TSimplePanel").getConstructor(new Class[]{}).newInstance(new Object[]{}));
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }

	    if (iPanel != null)
	    {
	      add("Center", iPanel.createComponent(aForm, aLabel, aTemplateName, aBuilder,
	        aSelection, prov));
	    }
	  }

	  public void update()
	  {
	    if (iPanel != null)
	      iPanel.update();
	  }

	  public void launch()
	  {
	    if (iPanel != null)
	      iPanel.launch();
	  }

	  public static abstract interface IShuttleSoap
	  {
	    public abstract JComponent createComponent(TGF_IOptions aForm, String aLabel, T_TName aTemplateName, ThreadLocal<DocumentBuilder> aBuilder, TGC_IInkSelection aSelection, PL_TProxyProvider prov);

	    public abstract void update();

	    public abstract void launch();
	  }
}
