/*
 * Implements a modal dialog that divides the copy count of one queued cutting job into several
 * ordered parts and submits that list to the devices proxy. The constructor reads the job's
 * "Amount" and starts with two near-equal parts. SplitJobPane draws the parts as proportional
 * segments with draggable divider knobs, and a formatted text field edits the selected part's
 * count. One PropertyChangeHandler keeps the pane and the field in step, and updateActions enables
 * or disables adding and removing parts. yes() sends the parts via splitJobTAB, shows a localized
 * error on failure, and then finishes through the base class.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.timeline;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TColor;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.server.dev.clt.DEV_EHttpException;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Dialog state lives in these fields, with the splitter's list as the single source of the parts.
 * Every edit path (text field, drag, add, remove) is written to keep the parts summing to
 * mCopiesTotal with each part at least one.
 */
public class D_TKongsbergSplitJobDialog extends BG_TOptionDialog
{
    private DEV_TProxy mDevicesProxy;
    private D_TQueueEntry mQueueEntry;
    /**
     * Total copies of the job, read once from the "Amount" property and never changed afterwards.
     */
    private int mCopiesTotal;
    private BG_TFormattedTextField mCopiesTextField;
    private SplitJobPane mSplitter;
    private AddPartAction mAddPartAction;
    private RemovePartAction mRemovePartAction;

    /**
     * Static entry point. The packed size becomes the minimum size so the layout cannot shrink
     * below it, and because the dialog is modal, setVisible blocks until it is closed.
     */
    public static void split(Window iParent, DEV_TProxy iDevicesProxy, D_TQueueEntry iQueueEntry)
    {
        D_TKongsbergSplitJobDialog lDialog = new D_TKongsbergSplitJobDialog(iParent, iDevicesProxy, iQueueEntry);
        lDialog.pack();
        lDialog.setMinimumSize(lDialog.getSize());
        lDialog.setLocationRelativeTo(null); // centers on screen
        lDialog.setVisible(true);
    }

    @Override
    public void yes()
    {
        // This runs before the parts are read, so the list sent is whatever the splitter holds
        // after this call.
        BG_TSwingUtilities.commitWindow(this);

        String lDeviceId = mQueueEntry.getDevice().getId2();
        // The job id is taken from the entry's "ID" property and cast to String, so a non-string
        // value there throws ClassCastException, which the generic catch below reports.
        String lJobId = (String) mQueueEntry.getProperties().get("ID");

        // The parts are passed in display order, left to right.
        List<Integer> lParts = mSplitter.getParts();

        try {
            mDevicesProxy.splitJobTAB(lDeviceId, lJobId, lParts);
        } catch (DEV_EHttpException e) {
            e.printStackTrace();
            int lStatusCode = e.getStatusCode();
            // HTTP 403 and 404 get their own explanatory text. Any other status falls through to
            // the generic message with the exception details.
            if (lStatusCode == 403) {
                String lMessage = Loc.translate("devices.info.SPLIT_CUT_JOB_FORBIDDEN");
                Msg.err(this, Loc.translate("devices.message.FAILED_TO_SPLIT_JOB"), lMessage);
            } else if (lStatusCode == 404) {
                String lMessage = Loc.translate("devices.info.SPLIT_CUT_JOB_NOT_FOUND");
                Msg.err(this, Loc.translate("devices.message.FAILED_TO_SPLIT_JOB"), lMessage);
            } else
                Msg.exerr(this, Loc.translate("devices.message.FAILED_TO_SPLIT_JOB"), e.getLocalizedMessage(), e);
        } catch (Exception e) {
            e.printStackTrace();
            Msg.exerr(this, Loc.translate("devices.message.FAILED_TO_SPLIT_JOB"), e.getLocalizedMessage(), e);
        }

        // Reached after success and after an error message alike, so the dialog completes through
        // the base class either way.
        super.yes();
    }

    private D_TKongsbergSplitJobDialog(Window iParent, DEV_TProxy iDevicesProxy, D_TQueueEntry iQueueEntry)
    {
        super(iParent);
        setModal(true);
        setTitle(Loc.translate("devices.title.SPLIT_JOB"));

        mDevicesProxy = iDevicesProxy;
        mQueueEntry = iQueueEntry;
        // "Amount" may be any Number subtype; only its int value is used.
        mCopiesTotal = ((Number) iQueueEntry.getProperties().get("Amount")).intValue();

        BG_TDecimalRangeFormat lCopiesFormat = new BG_TDecimalRangeFormat();
        lCopiesFormat.setMinimumValue(1);
        // The upper bound keeps at least one copy for the second initial part. updateCopies
        // recomputes it whenever the number of parts changes.
        lCopiesFormat.setMaximumValue(mCopiesTotal-1);    // max value is updated later!
        lCopiesFormat.setParseIntegerOnly(true);

        // The first part gets the rounded-up half: 7 copies give 4 and 3, 10 copies give 5 and 5.
        int lParts0 = (mCopiesTotal+1)/2;
        int lParts1 = mCopiesTotal-lParts0;

        mCopiesTextField = new BG_TFormattedTextField();
        mCopiesTextField.setColumns(5);
        mCopiesTextField.setFormat(lCopiesFormat);
        // The field shows the first part because the splitter starts with index 0 selected.
        mCopiesTextField.setValue(lParts0);

        List<Integer> lParts = new ArrayList<>(2);
        lParts.add(lParts0);
        lParts.add(lParts1);

        mSplitter = new SplitJobPane();
        // This replaces the 5/5 placeholder list that SplitJobPane builds in its own constructor.
        mSplitter.setParts(lParts);

        BG_TParameterGroup lGroup = new BG_TParameterGroup();

        BG_TParameterContainer lPartsValueContainer = new BG_TParameterContainer(lGroup, mCopiesTextField, new JLabel(Loc.translate("devices.label.COPIES")), 1);

        BG_TPageBox lPartsPageBox = new BG_TPageBox();
        lPartsPageBox.add(lPartsValueContainer);

        BG_TLineBox lCenterPanel = new BG_TLineBox(23);
        lCenterPanel.add(mSplitter, "Both");
        lCenterPanel.add(lPartsPageBox, "Vertical");

        BG_TPageBox lContentPanel = new BG_TPageBox(13);
        lContentPanel.add(new BG_TInfoTextArea(Loc.translate("devices.info.SPLIT_JOB")), "Horizontal");
        lContentPanel.add(lCenterPanel, "Both");
        setContent(lContentPanel);

        getYesButton().setText(Loc.translate("devices.button.SPLIT"));
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        mAddPartAction = new AddPartAction();
        mRemovePartAction = new RemovePartAction();

        BG_TButton lAddButton = new BG_TButton(mAddPartAction);
        BG_TButton lRemoveButton = new BG_TButton(mRemovePartAction);

        // On macOS the "+" and "-" labels are replaced by icons, and the two buttons are styled as
        // one segmented control through client properties.
        if (BG_TSystem.MAC_OS_X) {
            lAddButton.setText(null);
            lAddButton.setIcon(BG_TImageIcon.LoadImageFor(BG_TSystem.MAC_OS_X?"mac_plus":"scope_button_add"));
            lAddButton.putClientProperty("JButton.buttonType", "segmented");
            lAddButton.putClientProperty("JButton.segmentPosition", "first");
            lRemoveButton.setText(null);
            lRemoveButton.setIcon(BG_TImageIcon.LoadImageFor(BG_TSystem.MAC_OS_X?"mac_min":"scope_button_remove"));
            lRemoveButton.putClientProperty("JButton.buttonType", "segmented");
            lRemoveButton.putClientProperty("JButton.segmentPosition", "last");
        }

        BG_TLineBox lLeftPanel = new BG_TLineBox();
        lLeftPanel.add(lAddButton);
        lLeftPanel.add(lRemoveButton);
        addActionButton(lLeftPanel);

        // A single handler serves both sources and tells events apart only by property name.
        PropertyChangeHandler lHandler = new PropertyChangeHandler();
        mSplitter.addPropertyChangeListener(lHandler);
        mCopiesTextField.addPropertyChangeListener(lHandler);

        // Sets the initial enabled state, since no property event has fired yet.
        updateActions();
    }

    //
    // Internals
    //
    private void updateCopies()
    {
        // Copies the selected part's count into the field. The maximum is total minus one copy per
        // other part: 10 copies in 3 parts allow at most 8. If setValue reports a "value" change,
        // updateParts sees equal numbers and returns at once.
        Integer lSelectedPart = mSplitter.getParts().get(mSplitter.getSelectedPartIndex());
        int lMax = mCopiesTotal - (mSplitter.getParts().size()-1);
        BG_TDecimalRangeFormat lFormat = (BG_TDecimalRangeFormat) mCopiesTextField.getFormat();
        lFormat.setMaximumValue(lMax);
        mCopiesTextField.setValue(lSelectedPart);
    }

    /**
     * Applies a new field value to the selected part and rebalances the others so the total stays
     * fixed. A larger value takes copies from later parts first, leaving each at no less than 1,
     * then from earlier parts. A smaller value gives all freed copies to a single neighbour.
     */
    private void updateParts()
    {
        int lSelectedPart = mSplitter.getSelectedPartIndex();
        int lSelectedPartValue = mSplitter.getParts().get(lSelectedPart);
        int lValueFromTextField = ((Number) mCopiesTextField.getValue()).intValue();
        if (lSelectedPartValue == lValueFromTextField)
            return; // no change

        // A copy is edited so the splitter's current list is not changed in place before setParts.
        ArrayList lParts = new ArrayList<Integer>(mSplitter.getParts());
        int lDiff = lValueFromTextField - lSelectedPartValue;
        lParts.set(lSelectedPart, lValueFromTextField);
        // larger value?
        if (lDiff >= 0) {
            // larger value; reduce other counts to match total
            int lAmountLeftToReduce = lDiff;
            // Example: parts [5,3,2], index 0 set to 8 (diff 3). Part 1 gives 2 and drops to 1,
            // part 2 gives 1 and drops to 1, so the result is [8,1,1].
            for (int i=lSelectedPart+1; i<lParts.size(); ++i) {
                int lPartValue = (Integer) lParts.get(i);
                int lAmountToReduce = Math.min(lAmountLeftToReduce, lPartValue-1);
                int lReduced = lPartValue-lAmountToReduce;
                lAmountLeftToReduce -= lAmountToReduce;
                lParts.set(i, lReduced);
                if (lAmountLeftToReduce==0)
                    break;
            }
            // Example: parts [2,5,3], last index set to 7 (diff 4). There are no later parts, so
            // part 1 gives 4 and the result is [2,1,7].
            if (lAmountLeftToReduce!=0) {
                for (int i=lSelectedPart-1; i>=0; --i) {
                    int lPartValue = (Integer) lParts.get(i);
                    int lAmountToReduce = Math.min(lAmountLeftToReduce, lPartValue-1);
                    int lReduced = lPartValue-lAmountToReduce;
                    lAmountLeftToReduce -= lAmountToReduce;
                    lParts.set(i, lReduced);
                    if (lAmountLeftToReduce==0)
                        break;
                }
            }
            // setParts only stores and repaints and fires no event, so this cannot loop back into
            // the handler.
            mSplitter.setParts(lParts);
        } else {
            // smaller value; increase other counts to match total
            int lAmountToIncrease = -lDiff;

            // Example: [5,3,2] with index 1 set to 1 gives [5,1,4]; with the last index set to 1
            // it gives [5,4,1]. Only one part receives the whole difference.
            int lIncreasePart;
            if (lSelectedPart+1<lParts.size())
                lIncreasePart = lSelectedPart+1; // prefer increasing next part over previous
            else
                lIncreasePart = lSelectedPart-1;

            int lIncreasedValue = (Integer) lParts.get(lIncreasePart) + lAmountToIncrease;
            lParts.set(lIncreasePart, lIncreasedValue);
            mSplitter.setParts(lParts);
        }
    }
    
    /**
     * Remove is enabled only with more than two parts, so the UI never goes below two. Add is
     * enabled only when the selected part has at least two copies to divide.
     */
    private void updateActions()
    {
        boolean lCanRemove = false;
        boolean lCanAdd = false;

        // Note: made null safe to be able to use in constructor
        int lSelectedPart = mSplitter.getSelectedPartIndex();
        List<Integer> lParts = mSplitter.getParts();
        if (lParts!=null) {
            // remove part; possible if more than two parts
            if (lParts.size()>2)
                lCanRemove = true;
            // add part; possible if selected part has more than one copy
            if (lSelectedPart>=0 && lParts.get(lSelectedPart)>1)
                lCanAdd = true;
        }
        mAddPartAction.setEnabled(lCanAdd);
        mRemovePartAction.setEnabled(lCanRemove);
    }

    //
    // Classes
    //
    private class AddPartAction extends AbstractAction
    {
        public AddPartAction()
        {
            super("+");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Splits the selected part in two, keeping the larger half in place and inserting the
            // smaller half after it: 7 becomes 4 and 3. The new part is then selected.
            int lSelectedPartIndex = mSplitter.getSelectedPartIndex();
            int lSelectedPartValue = mSplitter.getParts().get(lSelectedPartIndex);
            if (lSelectedPartValue<=1)
                return; // can't divide by 1
            // divide in two; second part is smaller than first by default
            int lSplitPartValue = lSelectedPartValue/2;
            ArrayList lParts = new ArrayList<Integer>(mSplitter.getParts());
            lParts.set(lSelectedPartIndex, lSelectedPartValue-lSplitPartValue);
            lParts.add(lSelectedPartIndex+1, lSplitPartValue);
            mSplitter.setParts(lParts);
            // Neither setParts nor setSelectedPartIndex fires an event, so the field and actions
            // are refreshed directly below.
            mSplitter.setSelectedPartIndex(lSelectedPartIndex+1);

            updateCopies();
            updateActions();
        }
    }
    private class RemovePartAction extends AbstractAction
    {
        public RemovePartAction()
        {
            super("-");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Deletes the selected part and adds its copies to the part before it. When the first
            // part is removed, they go to the part that moves into index 0: [5,3,2] removing index
            // 0 gives [8,2], and removing index 2 gives [5,5].
            int lRemovedIndex = mSplitter.getSelectedPartIndex();
            int lRemovedPartValue = mSplitter.getParts().get(lRemovedIndex);
            ArrayList lParts = new ArrayList<Integer>(mSplitter.getParts());
            lParts.remove(lRemovedIndex);
            int lPrevious = Math.max(0, lRemovedIndex-1);
            // The index is read after the removal, so for index 0 this is the former second part.
            int lAddToPrevious = (Integer) lParts.get(lPrevious) + lRemovedPartValue;
            lParts.set(lPrevious, lAddToPrevious);
            mSplitter.setParts(lParts);
            mSplitter.setSelectedPartIndex(lPrevious);

            updateCopies();
            updateActions();
        }
    }
    private class PropertyChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // "parts" comes from divider drags and "selectedPart" from clicks on the splitter;
            // both push the selected count into the field. "value" comes from the text field and
            // pushes it back into the parts. Other property names, such as ordinary component
            // properties of the panel, are ignored.
            if ("parts".equals(evt.getPropertyName())) {
                updateCopies();
                updateActions();
            } else if ("selectedPart".equals(evt.getPropertyName())) {
                updateCopies();
                updateActions();
            } else if ("value".equals(evt.getPropertyName())) {
                updateParts();
                updateActions();
            }
        }
    }
    /**
     * Horizontal bar with one segment per part, each segment's width proportional to its copy
     * count. Clicking selects a part, and dragging a knob between two parts moves copies between
     * only those two.
     */
    private static class SplitJobPane extends JPanel
    {
        /**
         * Knob diameter in pixels, shared by painting and by hit testing in
         * locationToDividerIndex.
         */
        private int mDividerKnobWidth = 14;
        private List<Integer> mParts;
        private int mSelectedPart = 0;
        /**
         * Cached total of mParts, used as the denominator of every pixel-per-copy scale. It is
         * recomputed only in setParts; drags keep it valid because they leave the sum unchanged.
         */
        private int mSum;

        public SplitJobPane()
        {
            List<Integer> lDefaultCopies = new ArrayList<Integer>();
            lDefaultCopies.add(5);
            lDefaultCopies.add(5);
            setParts(lDefaultCopies);

            MouseHandler lHandler = new MouseHandler();
            addMouseListener(lHandler);
            addMouseMotionListener(lHandler);
        }

        public void setParts(List<Integer> iParts)
        {
            mParts = iParts;
            mSum = 0;
            for (Integer lPart : mParts)
                mSum += lPart;
            repaint();
        }
        public List<Integer> getParts()
        {
            return mParts;
        }
        public void setSelectedPartIndex(int iIndex)
        {
            mSelectedPart = iIndex;
            repaint();
        }
        public int getSelectedPartIndex()
        {
            return mSelectedPart;
        }

        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension(300, 68);
        }

        @Override
        public Dimension getMaximumSize()
        {
            return getPreferredSize();
        }

        @Override
        protected void paintComponent(Graphics iGraphics)
        {
            super.paintComponent(iGraphics);

            // Works on a copy of the graphics so the rendering hints set here do not leak to other
            // painting. The copy is disposed in the finally block.
            Graphics2D g = (Graphics2D) iGraphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Apply the desktop font rendering hints to the graphics context
                @SuppressWarnings("unchecked")
                Map<RenderingHints.Key, ?> lDesktopHints =
                    (Map<RenderingHints.Key, ?>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
                if (lDesktopHints != null) {
                    g.addRenderingHints(lDesktopHints);
                }

                int lX = 0;
                int lY = 0;
                int lW = getWidth()-1;
                int lH = getHeight()-1;

                // Pixels per copy. With width 299 and 10 copies this is 29.9, so a part of 2
                // starting after 3 copies spans x 89 to 148.
                double lScale = ((double)lW/(double)mSum);

                int lLeft = 0;
                // First pass paints only unselected parts. The second pass paints the selected
                // part and the knobs on top, so the selected part's extra pixel and the knobs are
                // not covered by neighbours.
                for (int i=0; i<mParts.size(); ++i) {
                    Integer lPart = mParts.get(i);
                    int lX0 = (int) (lX + lLeft*lScale);
                    int lX1 = (int) (lX + (lLeft+lPart)*lScale)-1;
                    int lW1 = lX1-lX0;
                    lLeft += lPart;
                    if (i!=mSelectedPart) {
                        boolean lFirst = i==0;
                        boolean lLast = i==mParts.size()-1;
                        boolean lSelected = i==mSelectedPart;
                        paintPart(g, lPart.toString(), lSelected, lX0, lY, lW1, lH, lFirst, lLast);
                    }
                }

                lLeft = 0;
                for (int i=0; i<mParts.size(); ++i) {
                    Integer lPart = mParts.get(i);
                    int lX0 = (int) (lX + lLeft*lScale);
                    int lX1 = (int) (lX + (lLeft+lPart)*lScale)-1;
                    int lW1 = lX1-lX0;
                    lLeft += lPart;
                    boolean lFirst = i==0;
                    boolean lLast = i==mParts.size()-1;
                    boolean lSelected = i==mSelectedPart;
                    if (i==mSelectedPart)
                        paintPart(g, lPart.toString(), lSelected, lX0, lY, lW1, lH, lFirst, lLast);
                    // Every part except the first gets a knob centred on its left boundary. Two
                    // translucent dark ovals, one pixel apart vertically, form a shadow under a
                    // white oval two pixels smaller.
                    if (i>0) {
                        int lDivW = mDividerKnobWidth;
                        int lDivX = lX0-lDivW/2-1;
                        int lDivY = (lH-lDivW)/2+1;
                        g.setColor(new Color(0, 0, 0, 20));
                        g.fillOval(lDivX, lDivY, lDivW, lDivW);
                        lDivY--;
                        g.setColor(new Color(0, 0, 0, 45));
                        g.fillOval(lDivX, lDivY, lDivW, lDivW);
                        lDivW -= 2;
                        lDivX++;
                        lDivY++;
                        g.setColor(Color.WHITE);
                        g.fillOval(lDivX, lDivY, lDivW, lDivW);
                    }
                }
            } finally {
                g.dispose();
            }
        }

        //
        // Internals
        //
        private int locationToIndex(Point iPoint)
        {
            // Returns the first part whose scaled right edge lies to the right of the point, or -1
            // past the last edge.
            double lScale = ((double)getWidth()/(double)mSum);
            int lX = 0;
            int lLeftPrev = 0;
            int lLeft = 0;
            for (int i=0; i<mParts.size(); ++i) {
                // right edge of part
                lLeft += mParts.get(i);
                if (iPoint.x<lX+(int)(lLeft*lScale))
                    return i;
            }
            return -1;
        }
        /**
         * Hits only inside a vertical band as tall as the knob, centred vertically, and within
         * half a knob width of a boundary. Boundaries are measured from the right edge. The result
         * is the index of the part left of the boundary, and the left end yields -1, which callers
         * treat as no divider.
         */
        private int locationToDividerIndex(Point iPoint)
        {
            double lScale = ((double)getWidth()/(double)mSum);
            int lY = (getHeight()-mDividerKnobWidth)/2;
            if (iPoint.y<lY || iPoint.y>lY+mDividerKnobWidth)
                return -1;

            int lRight = 0;
            for (int i=mParts.size()-1; i>=0; --i) {
                lRight += mParts.get(i);
                int lX = getWidth()-(int)(lRight*lScale);
                if (iPoint.x<lX+mDividerKnobWidth/2 && iPoint.x>lX-mDividerKnobWidth/2)
                    return i-1;
            }
            return -1;
        }
        private void paintPart(Graphics2D iGraphics,
                               String iText,
                               boolean iSelected,
                               int iX, int iY,
                               int iWidth, int iHeight,
                               boolean iLeft, boolean iRight)
        {
            Graphics2D g = iGraphics;

            Color lColor;
            // The selected part uses the look-and-feel table selection colour. Others get a faint
            // translucent black whose outer edge shows as a border.
            if (iSelected)
                lColor = new Color(UIManager.getColor("Table.selectionBackground").getRGB());
            else
                lColor = new Color(0, 0, 0, 30);

            // A selected part that is not last starts one pixel further left, overlapping its
            // neighbour for a tab-like look.
            if (iSelected && !iRight) {
                // for 'tabbed effect', selected part is 1 pixel bigger
                --iX;
                ++iWidth;
            }
            // The caller's width is x1 - x0, so one more pixel makes the fill reach x1 inclusive.
            ++iWidth;
            g.setColor(lColor);
            g.fillRect(iX, iY, iWidth, iHeight);

            // The inner fill is inset one pixel on the right for every part, and on the left only
            // for the last or selected part. Adjacent unselected parts therefore share a single
            // one-pixel separator.
            if (iRight || iSelected) {
                ++iX;
                --iWidth;
            }
            ++iY;
            --iWidth;
            iHeight -= 2;

            Paint lPaint;
            // The selected fill fades vertically from a lighter tint at the top to the selection
            // colour at the bottom. Unselected parts use the plain table background.
            if (iSelected) {
                Color lColor0 = new Color(UIManager.getColor("Table.selectionBackground").getRGB());
                Color lColor1 = BG_TColor.createLighterColor(lColor0, 0.2F);
                lPaint = new GradientPaint(0, iY, lColor1, 0, iY+iHeight, lColor0, false);
            } else {
                lPaint = UIManager.getColor("Table.background");
            }
            g.setPaint(lPaint);

            g.fillRect(iX, iY, iWidth, iHeight);

            if (iText!=null) {
                Color lColor2;
                if (iSelected)
                    lColor2 = UIManager.getColor("Table.selectionForeground");
                else
                    lColor2 = UIManager.getColor("Table.foreground");
                g.setFont(UIManager.getFont("Label.font"));
                g.setColor(lColor2);
                Rectangle2D lTextBounds = g.getFontMetrics().getStringBounds(iText, g);
                // The count is drawn centred and only when it fits the inner width. Subtracting
                // the bounds' y, which is negative for text above the baseline, turns the
                // top-based position into a baseline.
                if (lTextBounds.getWidth()<iWidth)
                    g.drawString(iText, iX+(iWidth-(int)lTextBounds.getWidth())/2, iY+(iHeight-(int)lTextBounds.getHeight())/2- (int)lTextBounds.getY());
            }
        }
        //
        // Classes
        //
        private class MouseHandler extends MouseAdapter
        {
            /**
             * Index of the part left of the dragged knob, or -1 when no drag is in progress.
             */
            private int mDividerIndex = -1;
            /**
             * Copies in all parts before mDividerIndex. It fixes where the left part of the
             * dragged pair begins in pixels.
             */
            private int mCopiesOffset;

            @Override
            public void mousePressed(MouseEvent iEvent)
            {
                // A knob hit takes priority over selecting the part underneath it.
                int lDividerIndex = SplitJobPane.this.locationToDividerIndex(iEvent.getPoint());
                if (lDividerIndex>=0) {
                    // we have a divider
                    mDividerIndex = lDividerIndex;
                    mCopiesOffset = 0;
                    for (int i=0; i<mDividerIndex; ++i)
                        mCopiesOffset += mParts.get(i);
                } else {
                    int lIndex = SplitJobPane.this.locationToIndex(iEvent.getPoint());
                    if (lIndex>=0) {
                        int lPrev = SplitJobPane.this.mSelectedPart;
                        SplitJobPane.this.mSelectedPart = lIndex;
                        repaint();
                        // The old and new indices are passed so that clicking an already selected
                        // part fires no event.
                        firePropertyChange("selectedPart", lPrev, SplitJobPane.this.mSelectedPart);
                    }
                }
            }
            @Override
            public void mouseReleased(MouseEvent iEvent)
            {
                mDividerIndex = -1;
                mCopiesOffset = -1;
            }
            @Override
            public void mouseDragged(MouseEvent iEvent)
            {
                // Only the two parts on either side of the knob change, and their combined sum
                // stays fixed. The pointer's x position is mapped linearly across their combined
                // span and clamped so each keeps at least one copy. Example: parts [4,6] at width
                // 300 (30 px per copy), dragging knob 0 to x 150 gives 0.5 of 10, so the parts
                // become [5,5].
                if (mDividerIndex>=0) {
                    int lDivider0Value = mParts.get(mDividerIndex);
                    int lDivider1Value = mParts.get(mDividerIndex+1);
                    int lSum = lDivider0Value + lDivider1Value;

                    double lScale = ((double)getWidth()/(double)mSum);

                    int lDividerLeft = (int) (mCopiesOffset*lScale);
                    int lDividerRight = (int) ((mCopiesOffset+lSum)*lScale);
                    int lNewDivider0Value = -1;
                    int lNewDivider1Value = -1;

                    int lEventX = iEvent.getPoint().x;
                    if (lEventX<=lDividerLeft) {
                        lNewDivider0Value = 1;
                        lNewDivider1Value = lSum-lNewDivider0Value;
                    } else if (lEventX>=lDividerRight) {
                        lNewDivider1Value = 1;
                        lNewDivider0Value = lSum-lNewDivider1Value;
                    } else {
                        // round to int values
                        double lPercentage = ((double)lEventX-lDividerLeft)/(lDividerRight-lDividerLeft);
                        lNewDivider0Value = (int) Math.round(lPercentage*lSum);
                        lNewDivider0Value = Math.min(lSum-1, Math.max(1, lNewDivider0Value));
                        lNewDivider1Value = lSum-lNewDivider0Value;
                    }
                    // Returns early when rounding yields the same split, so no repaint or event
                    // fires while the pointer moves within one step.
                    if (lNewDivider0Value==mParts.get(mDividerIndex))
                        return;
                    // copy list and fill with values
                    ArrayList lNewParts = new ArrayList<Integer>(mParts);
                    lNewParts.set(mDividerIndex, lNewDivider0Value);
                    lNewParts.set(mDividerIndex+1, lNewDivider1Value);
                    // A new list is installed rather than editing mParts in place, so the event
                    // carries distinct old and new values with different contents.
                    List<Integer> lOldValue = mParts;
                    mParts = lNewParts;
                    repaint();
                    firePropertyChange("parts", lOldValue, mParts);
                }
            }
        }
    }
}
