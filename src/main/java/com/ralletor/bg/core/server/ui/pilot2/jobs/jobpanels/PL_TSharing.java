/*
 * A read-only tab showing whether the current job is shared. Init fills four value labels from the
 * job wrapper: with no cloud ML data it shows a not-shared status and dashes, otherwise who
 * shared, the recipient list, the date and a clickable location. Nothing is saved and template
 * jobs are ignored.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TURILabel;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobPanelComponent;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.text.DateFormat;

import javax.swing.JLabel;

public class PL_TSharing extends PL_TJobPanelComponent 
{
    private BG_TLabel      mSharedBy;
    private BG_TLabel      mSharedWith;
    private BG_TLabel      mSharedDate;
    private BG_TURILabel   mSharedAt;

    public PL_TSharing()
    {
        setOpaque(false);
        setBorder(BG_TBorderFactory.createDefaultTabBorder());
        mSharedBy = BG_TLabel.createValueLabel();
        mSharedWith = BG_TLabel.createValueLabel();
        mSharedDate = BG_TLabel.createValueLabel();
        mSharedAt = BG_TURILabel.createURIValueLabel();

        BG_TParameterGroup dg = new BG_TParameterGroup(true);

        
        setLayout(new BG_TPageBoxLayout(4));
        add(new BG_TParameterContainer(dg, mSharedBy, new JLabel(Loc.translate("pilot2.label.SHARED_BY"))));
        add(new BG_TParameterContainer(dg, mSharedWith, new JLabel(Loc.translate("pilot2.label.SHARED_WITH"))));
        add(new BG_TParameterContainer(dg, mSharedDate, new JLabel(Loc.translate("pilot2.label.SHARED_DATE"))));
        add(new BG_TParameterContainer(dg, mSharedAt, new JLabel(Loc.translate("pilot2.label.SHARED_AT"))));

     
    }
    /**
     * With no job the labels keep whatever text they had.
     */
    public void Init()
    {
        PL_TJobElement job = GetJob();
        if (job != null)
        {
            J_TJobWrapper wrapper = job.GetWrapper();
            // Null or empty ML counts as not shared; the URI is cleared too, so no earlier
            // location stays linked.
            if (wrapper.getCloudML() == null || wrapper.getCloudML().isEmpty())
            {
                mSharedBy.setText(Loc.translate("pilot2.status.NOT_SHARED"));
                mSharedWith.setText("--");
                mSharedDate.setText("--");
                mSharedAt.setText("--");
                mSharedAt.setURI(null);
            }
            else
            {
                String cl = wrapper.getCloudCL();
                // Strips the first and last characters and adds a space after each comma, e.g.
                // "[a,b]" becomes "a, b"; a string of two characters or fewer is shown unchanged.
                if (cl != null && cl.length() > 2)
                {
                    cl = cl.substring(1, cl.length() - 1);
                    cl = cl.replaceAll(",", ", ");
                }
                String path = wrapper.getCloudPath();
                String labelPath = path;
                // The label shows the decoded path while the URI keeps the raw path.
                if (labelPath != null)
                    labelPath = CM_TProxy.decodePath(path);
                mSharedBy.setText(wrapper.getCloudBy());
                mSharedWith.setText(cl);
                // A missing date shows a dash; otherwise it uses the default locale's short date
                // and time format.
                mSharedDate.setText(wrapper.getCloudAt() == null ?
                    "--" : DateFormat.getInstance().format(wrapper.getCloudAt()));
                mSharedAt.setText(labelPath);
                mSharedAt.setURI(path);
            }
        }
    }
    public String getName()
    {
        return Loc.translate("pilot2.name.SHARING"); //$NON-NLS-1$
    }
    public void SetTemplateJob(PL_TJobElement job)
    {
        // no template handling
    }
    /**
     * Nothing on this tab is editable, so there is nothing to commit.
     */
    public String Save()
    {
        return null;
    }

}
