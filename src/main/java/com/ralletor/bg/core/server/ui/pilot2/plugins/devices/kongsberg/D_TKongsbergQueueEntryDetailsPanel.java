/*
 * Shows one queue entry's fields as labelled rows under a background-loaded preview image.
 * setQueueEntry fills each value label through a formatter from the utilities class, shows the
 * estimated finish time as a short time of day, and passes the entry on to the preview pane. The
 * preview pane runs a SwingWorker that fetches the job preview through the device proxy and waits
 * until the image is fully loaded, and a newer entry cancels any fetch still running. All content
 * stays hidden until a non-null entry is set and is hidden again when null is passed.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TImagePane;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IPluginProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceUtilities;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.text.DateFormat;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Panel for the details of a Kongsberg queue entry
 */
public class D_TKongsbergQueueEntryDetailsPanel extends BG_TDetailsPane
{
    /**
     * Passed to the device utilities when working out an entry's estimated finish date.
     */
    private D_IPluginProvider mPluginProvider;
    
    private PreviewPane mPreviewPane;
    
    /**
     * One value label per shown field; each is created empty and filled only by setQueueEntry.
     */
    private JLabel mJobName;
    private JLabel mMaterial;
    private JLabel mAmount;
    private JLabel mAmountProduced;
    private JLabel mAmountRejected;
    private JLabel mStatus;
    private JLabel mEstimatedDuration;
    private JLabel mFinishesAt;
    
    private JLabel mCuttingProfile;
    private JLabel mToolingPreset;
    private JLabel mOptimisation;
    private JLabel mProductionSetup;
    
    /**
     * Passed to every row container in the second box.
     */
    private BG_TParameterGroup mParameterGroup;
    private BG_TPageBox mContainer;
    
    /**
     * Ctor;
     */
    public D_TKongsbergQueueEntryDetailsPanel(D_IPluginProvider pluginProvider)
    {
        mPluginProvider = pluginProvider;
        
        mPreviewPane = new PreviewPane();
        
        mJobName = createValueComponent("");
        mMaterial = createValueComponent("");
        mAmount = createValueComponent("");
        mAmountProduced = createValueComponent("");
        mAmountRejected = createValueComponent("");
        mStatus = createValueComponent("");
        mEstimatedDuration = createValueComponent("");
        mFinishesAt = createValueComponent("");
        
        mCuttingProfile = createValueComponent("");
        mToolingPreset = createValueComponent("");
        mOptimisation = createValueComponent("");
        mProductionSetup = createValueComponent("");
        
        mParameterGroup = new BG_TParameterGroup(true);
        
        BG_TPageBox firstBox = new BG_TPageBox();
        firstBox.setBorder(new EmptyBorder(5, 5, 5, 5));
        
        // The first box holds only the preview image.
        firstBox.add(mPreviewPane);
        
        BG_TPageBox secondBox = new BG_TPageBox();
        secondBox.setBorder(new EmptyBorder(5, 5, 5, 5));
        secondBox.add(new BG_TParameterContainer(mParameterGroup, mJobName, createLabel(Loc.translate("devices.label.JOB_NAME"))));
        // 13-pixel struts set the job name apart from the amount and status rows, and those rows
        // apart from the cutting settings.
        secondBox.add(Box.createVerticalStrut(13));
        secondBox.add(new BG_TParameterContainer(mParameterGroup, mMaterial, createLabel(Loc.translate("devices.label.MATERIAL"))));
        secondBox.add(new BG_TParameterContainer(mParameterGroup, mAmount, createLabel(Loc.translate("devices.label.COPIES"))));
        secondBox.add(new BG_TParameterContainer(mParameterGroup, mAmountProduced, createLabel(Loc.translate("devices.label.COPIES_PRODUCED"))));
        secondBox.add(new BG_TParameterContainer(mParameterGroup, mAmountRejected, createLabel(Loc.translate("devices.label.COPIES_REJECTED"))));
        secondBox.add(new BG_TParameterContainer(mParameterGroup, mStatus, createLabel(Loc.translate("devices.label.STATE"))));
        secondBox.add(new BG_TParameterContainer(mParameterGroup, mEstimatedDuration, createLabel(Loc.translate("devices.label.ESTIMATED_DURATION"))));
        secondBox.add(new BG_TParameterContainer(mParameterGroup, mFinishesAt, createLabel(Loc.translate("devices.label.FINISHES_AT"))));
        secondBox.add(Box.createVerticalStrut(13));
        secondBox.add(new BG_TParameterContainer(mParameterGroup, mCuttingProfile, createLabel(Loc.translate("devices.label.CUTTING_PROFILE"))));
        secondBox.add(new BG_TParameterContainer(mParameterGroup, mToolingPreset, createLabel(Loc.translate("devices.label.TOOLING_PRESET"))));
        secondBox.add(new BG_TParameterContainer(mParameterGroup, mOptimisation, createLabel(Loc.translate("devices.label.OPTIMISATION"))));
        secondBox.add(new BG_TParameterContainer(mParameterGroup, mProductionSetup, createLabel(Loc.translate("devices.label.PRODUCTION_SETUP"))));
        
        mContainer = new BG_TPageBox();
        mContainer.add(firstBox);
        mContainer.add(createSeparator());
        mContainer.add(secondBox);
        // Stays hidden until setQueueEntry receives a non-null entry.
        mContainer.setVisible(false);
        
        setLayout(new BorderLayout());
        add(mContainer, BorderLayout.NORTH);
    }
    
    public void setQueueEntry(D_TQueueEntry queueEntry)
    {
        if (queueEntry != null)
        {
            // The short time format shows the estimated finish as a time of day only, with no
            // date.
            DateFormat offsetDateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            // A fresh set of formatters is created on every call.
            BG_IFormatter jobNameFormatter = D_TKongsbergUtilities.createJobNameFormatter();
            BG_IFormatter materialFormatter = D_TKongsbergUtilities.createMaterialFormatter();
            BG_IFormatter amountFormatter = D_TKongsbergUtilities.createAmountFormatter();
            BG_IFormatter amountProducedFormatter = D_TKongsbergUtilities.createAmountProducedFormatter();
            BG_IFormatter amountRejectedFormatter = D_TKongsbergUtilities.createAmountRejectedFormatter();
            BG_IFormatter statusFormatter = D_TKongsbergUtilities.createExtendedJobStatusFormatter();
            BG_IFormatter estimationFormatter = D_TKongsbergUtilities.createJobEstimationFormatter();
            
            BG_IFormatter cuttingProfileFormatter = D_TKongsbergUtilities.createCuttingProfileFormatter();
            BG_IFormatter toolingPresetFormatter = D_TKongsbergUtilities.createToolingPresetFormatter();
            BG_IFormatter optimisationFormatter = D_TKongsbergUtilities.createOptimisationFormatter();
            BG_IFormatter productionSetupFormatter = D_TKongsbergUtilities.createProductionSetupFormatter();
            
            mJobName.setText(jobNameFormatter.getString(queueEntry));
            mMaterial.setText(materialFormatter.getString(queueEntry));
            mAmount.setText(amountFormatter.getString(queueEntry));
            mAmountProduced.setText(amountProducedFormatter.getString(queueEntry));
            mAmountRejected.setText(amountRejectedFormatter.getString(queueEntry));
            mStatus.setText(statusFormatter.getString(queueEntry));
            mEstimatedDuration.setText(estimationFormatter.getString(queueEntry));
            mFinishesAt.setText(offsetDateFormat.format(D_TDeviceUtilities.getEstimatedFinishedDate(queueEntry, mPluginProvider)));
            
            mCuttingProfile.setText(cuttingProfileFormatter.getString(queueEntry));
            mToolingPreset.setText(toolingPresetFormatter.getString(queueEntry));
            mOptimisation.setText(optimisationFormatter.getString(queueEntry));
            mProductionSetup.setText(productionSetupFormatter.getString(queueEntry));
            
            // The preview is updated last; the pane skips refetching when it gets an equal entry
            // again.
            mPreviewPane.setQueueEntry(queueEntry);
        }
        
        // A null entry leaves the old texts and preview in place but hides the whole content.
        mContainer.setVisible(queueEntry != null);
    }

    /**
     * @see com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane#getMinimumSize()
     */
    @Override
    public Dimension getMinimumSize()
    {
        // A zero minimum lets surrounding layouts shrink this pane to nothing regardless of its
        // contents' minimum sizes.
        return new Dimension(0, 0);
    }
    
    private static class PreviewPane extends BG_TImagePane
    {
        /**
         * Fixed height of 200; the width may range from 60 upward with no upper limit, so the pane
         * only stretches horizontally.
         */
        private int mHeight;
        
        private D_TQueueEntry mQueueEntry;
        private PreviewFetcher mPreviewFetcher;
        
        public PreviewPane()
        {
            setOpaque(false);
            
            mHeight = 200;
            
            setMinimumSize(new Dimension(60, mHeight));
            setPreferredSize(new Dimension(100, mHeight));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, mHeight));
        }
        
        public void setQueueEntry(D_TQueueEntry queueEntry)
        {
            // queueEntry must be non-null here; an equal entry keeps the current image and starts
            // no new fetch.
            if (queueEntry.equals(mQueueEntry))
            {
                return;
            }
            
            mQueueEntry = queueEntry;
            
            // Clears the old image so the previous job's preview is not shown while the new one
            // loads.
            setImage(null);
            
            if (mPreviewFetcher != null)
            {
                // cancel(true) interrupts the running fetch, and its done() then sees isCancelled
                // and does not set its image, so a late result cannot replace the newer one.
                mPreviewFetcher.cancel(true);
                mPreviewFetcher = null;
            }
            
            mPreviewFetcher = new PreviewFetcher(queueEntry);
            mPreviewFetcher.execute();
        }
        
        /**
         * doInBackground runs on a worker thread, and done runs on the Swing event thread once the
         * work ends.
         */
        private class PreviewFetcher extends SwingWorker<Image, Image>
        {
            /**
             * Holds the entry the fetch started with, even if the pane later moves on to another
             * entry.
             */
            private D_TQueueEntry mQueueEntry;
            
            public PreviewFetcher(D_TQueueEntry queueEntry)
            {
                mQueueEntry = queueEntry;
            }
            
            /**
             * @see javax.swing.SwingWorker#doInBackground()
             */
            @Override
            protected Image doInBackground() throws Exception
            {
                String deviceId = mQueueEntry.getDevice().getId2();
                String jobId = (String)mQueueEntry.getProperties().get("ID");
                
                // get() blocks the worker thread; any exception here surfaces in done() as an
                // ExecutionException.
                BG_TDataBlock image = getDeviceProxy().getJobPreviewTABAsync(deviceId, jobId).get();
                byte[] bytes = image.GetData();
                
                Image img = Toolkit.getDefaultToolkit().createImage(bytes);
                
                // Load image before returning
                MediaTracker tracker = new MediaTracker(PreviewPane.this);
                // createImage only starts producing the image, so waiting on the tracker here
                // keeps that loading off the event thread and hands done() a fully loaded image.
                tracker.addImage(img, 0);
                tracker.waitForAll();
                
                return img;
            }
            
            /**
             * @see javax.swing.SwingWorker#done()
             */
            @Override
            protected void done()
            {
                // A cancelled fetch leaves the pane as it is.
                if (isCancelled())
                {
                    return;
                }
                
                try
                {
                    // get() does not block here because done runs after the work has finished; on
                    // failure the error is printed and the pane keeps its cleared image.
                    Image image = get();
                    setImage(image);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                catch (ExecutionException e)
                {
                    e.printStackTrace();
                }
            }
            
            private DEV_TProxy getDeviceProxy() throws Exception
            {
                // The proxy comes from the global resource container rather than from a container
                // passed in.
                BG_IResourceContainer resourceContainer = BG_TResourceContainer.getInstance();
                return resourceContainer.getResource(DEV_TProxy.class);
            }
        }
    }
}
