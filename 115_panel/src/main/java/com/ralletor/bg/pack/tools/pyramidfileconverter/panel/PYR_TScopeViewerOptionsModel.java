/*
 * Option model for a viewer variant of the task. It keeps every option in the options map, fills
 * MergeSimilarInks from the configuration server once, and reports the output section as disabled.
 * TicketsToLaunch always builds a single ticket that holds all input URLs, with no multiple-input
 * check. The addItem overloads are grid-bag layout helpers; each fills in one default and calls
 * the next, ending in the nine-argument form.
 */
package com.ralletor.bg.pack.tools.pyramidfileconverter.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JComponent;

public class PYR_TScopeViewerOptionsModel extends TGF_TAbstractOptionsModel {

	static final String sAutoFilmSet = "AutoFilmSet";
	static final String sMergeSimilarInks = "MergeSimilarInks";

	/**
	 * Answers true if public parameters are allowed to be changed.
	 * @return a boolean value
	 */
	public boolean getAllowPublicParameters() {
		return true;
	}

	public void update () {

		CFS_TProxy proxy;
		Boolean value;

		value = (Boolean) getOptions ().get (sMergeSimilarInks);

		// The config server is queried only while the option is unset; once a value is stored,
		// later update calls reuse it.
		if (value == null) {

			proxy = GetProxyProvider().GetConfigServerProxy();

			try {

				// A missing key is ignored. Other exceptions are printed, including a
				// ClassCastException from a non-Boolean value. The finally block then turns any
				// null result into FALSE before it is stored.
				value = (Boolean) proxy.Get ("Resources/Viewer/" + sMergeSimilarInks);

			} catch (CFS_TProxy.CFS_EValueNotSet e1) {
				/* silence */
			} catch (Exception e2) {
				e2.printStackTrace();
			} finally {
				if (value == null) {
					value = Boolean.FALSE;
				}
			}

			getOptions ().put (sMergeSimilarInks, value);
		}

	}

    public boolean IsOutputSectionDisabled () {
        return true;
    }

	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] inputs, AT_TTicket ticket, TGFS_ITaskLaunchOptionsModel launchModel) {

		// Null or empty input gives null; two inputs give one ticket whose input vector holds
		// exactly those two URLs.
		if ( (inputs == null) || (inputs.length < 1) ) {
			return null;
		}

		AT_TTicket [] tickets = new AT_TTicket[1];

		int startIndex;
		int stopIndex;

		startIndex = 0;
		stopIndex = inputs.length;

		int i;
		Vector ti;

		tickets [0] = (AT_TTicket)UTL_TObjectCopier.Copy (ticket);
		ti = tickets[0].Inputs ();
		ti.removeAllElements ();
		ti.ensureCapacity (inputs.length);

		for (i = startIndex; i < stopIndex; i++) {
			ti.addElement (inputs[i].GetURL ());
		}

		return tickets;
	}

    public Object setOption(String key, Object value) {
        return getOptions().put(key, value);
    }


	public Object getOption(String key) {
		// AutoFilmSet defaults to TRUE and is stored on first read; any other unset key returns
		// null.
		if (sAutoFilmSet.equals (key)) {
			Object value = getOptions().get (key);
			if (value == null) {
				value = Boolean.TRUE;
				getOptions ().put (key, Boolean.TRUE);
			}
			return value;
		}
		else
			return getOptions ().get (key);
	}

    /**
     * Defaults chain as gridwidth REMAINDER, then anchor WEST, then fill NONE.
     */
    void addItem (Container container, JComponent component, GridBagConstraints constraints, Insets insets, int aGridx, int aGridy) {
        addItem (container, component, constraints, insets, aGridx, aGridy, GridBagConstraints.REMAINDER);
    }

    void addItem (Container container, JComponent component, GridBagConstraints constraints, Insets insets, int aGridx, int aGridy, int aGridWidth) {
        addItem (container, component, constraints, insets, aGridx, aGridy, aGridWidth, GridBagConstraints.WEST);
    }

    void addItem (Container container, JComponent component, GridBagConstraints constraints, Insets insets, int aGridx, int aGridy, int aGridwidth, int aAnchor) {
        addItem (container, component, constraints, insets, aGridx, aGridy, aGridwidth, aAnchor, GridBagConstraints.NONE);
    }

    /**
     * The container must use GridBagLayout, or the cast throws ClassCastException.
     * GridBagLayout.setConstraints keeps its own copy, so one constraints object can be reused
     * across calls. Fields not set here, such as the weights, carry over from earlier calls.
     */
    void addItem (Container container, JComponent component, GridBagConstraints constraints, Insets insets, int aGridx, int aGridy, int aGridwidth, int aAnchor, int aFill) {
        constraints.insets = insets;
        constraints.gridx = aGridx;
        constraints.gridy = aGridy;
        constraints.gridwidth = aGridwidth;
        constraints.anchor = aAnchor;
        constraints.fill = aFill;
        ((GridBagLayout) container.getLayout()).setConstraints (component, constraints);
        container.add(component);
    }
}
