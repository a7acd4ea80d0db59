/*
 * Draws a two-column Swing table that pairs each job's name with a beam of its milestones across a
 * shared date window. The window lives in iValues, holding an interval code, the current time and
 * the window's start and end dates. The show and step methods rewrite it and push it to the header
 * renderer and the beam models. Each row's beam model is built lazily in getModelFor, keyed by job
 * id in an access-ordered cache. Milestones are loaded by one background worker at a time, which
 * triggers a repaint when done. Milestone change events from the event broker evict the job's
 * cache entry so that its beam is rebuilt.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_IIF;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSideBorder;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

class PL_TMSBeamTable extends BG_TTable implements BG_IFreeable
{
    /**
     * Supplies the rows. Column 1 holds an Object[] of job id and date, which getModelAt and
     * BeamRenderer read.
     */
    private PL_TMSBeamTableModel iTableModel;
    private PL_TMSModel iMSModel;
    private BeamRenderer iBeamRenderer;
    private PL_TMSBeamHeaderRenderer iHeaderBeamRenderer;
    private JobNameRenderer iJobNameRenderer;
    /**
     * Loaded once per table and set as the icon of every job-name cell.
     */
    private BG_TImageIcon sJobIcon = BG_TImageIcon.LoadImageFor("jobfolder_closed-folder");


    /**
     * Maps a job id to its beam model. Only refresh and the event Handler remove entries, apart
     * from the cache's own eviction.
     */
    private Map<String, PL_TMSAlignedBeamModel> iCache;
    /**
     * Holds the one background fetch that may run at a time. getModelFor starts a new one only
     * after this one is done.
     */
    private FetchMilestonesWorker iWorker;
    /**
     * Slots are: 0 the interval code (a Short), 1 the time of the last window change, 2 the window
     * start and 3 the window end. The same array is handed to the header renderer and to every
     * beam model's initialize.
     */
    private Object[] iValues = new Object[4];
    private DB_TFilterSet iCurrentSet;
    /**
     * Kept together with iCurrentSet so that refresh() can rerun the last query with the same
     * filter and sort order.
     */
    private short[] iCurrentOrder;
    private PL_TProxyProvider iProxyProvider;
    private PL_TMSAlignedBeamModel iPreviousSelectedModel;
    private EB_IHandler iHandler;
    /**
     * Row selection for rendering follows this id and iSelectedMilestoneId, not the table's own
     * selection model.
     */
    private String iSelectedJobId;
    private String iSelectedMilestoneId;
    /**
     * Passed as the sort order of every milestone query that the fetch worker issues.
     */
    protected static final short[] sDueOrder = {6};

    public PL_TMSBeamTable(PL_TMSBeamTableModel pTableModel, PL_TMSModel pMSModel)
    {
        super();
        // This client property is read back by both cell renderers. It decides whether selected
        // rows get a grey background when the table is not active.
        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
        // this cache takes care of not having to recalculate milestones and
        // beams when scrolling back into a certain area that already exists
        // in the cache
        iCache = new LruHashMap<String, PL_TMSAlignedBeamModel>(100);
        iTableModel = pTableModel;
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setModel(iTableModel);
        
		// Renderers are attached by column index, with 0 for the job name and 1 for the beam.
		// Moving columns would pair cells with the wrong renderer.
		getTableHeader().setReorderingAllowed(false);
		
        for(int c=0; c<this.getModel().getColumnCount(); c++)
            setSortable(c, false);
        
        iMSModel = pMSModel;
        iBeamRenderer = new BeamRenderer();
        iHeaderBeamRenderer = new PL_TMSBeamHeaderRenderer();
        iJobNameRenderer = new JobNameRenderer();
        
        setShowHorizontalLines(true);
        setShowVerticalLines(true);
        setGridColor(new Color(212, 212, 212));
        
        iHeaderBeamRenderer.setBorder(new BG_TSideBorder(getGridColor(), 1, false, false, false, true));
        
        setRowHeight(40);
        
        this.getColumnModel().getColumn(1).setCellRenderer(iBeamRenderer);
        this.getColumnModel().getColumn(1).setHeaderRenderer(iHeaderBeamRenderer);
        this.getColumnModel().getColumn(0).setCellRenderer(iJobNameRenderer);
        this.getColumnModel().getColumn(0).setHeaderRenderer(new JobNameHeaderRenderer());
        // Width changes reach the header renderer through this listener, so that its scale can be
        // redrawn.
        this.getColumnModel().addColumnModelListener(new TableColumnHandler());
        for(int c=0; c<this.getModel().getColumnCount(); c++)
            this.getColumnModel().getColumn(c).setPreferredWidth(iTableModel.getColumnWidth(c));
        
        // Sets the initial one-week window before any rows are painted.
        showDays(7);
        
        startListening();
    }
    
    public void setProxyProvider(PL_TProxyProvider pProxyProvider)
    {
        iProxyProvider = pProxyProvider;
        iTableModel.setHost(iProxyProvider.GetHost());
    }
    
    /**
     * Checks the top-left corner of each selected row's job-name cell and stops as soon as one is
     * inside the visible area. If none is, the loop leaves rect at the last selected row, and that
     * is the row scrolled into view.
     */
    public void ensureRowIsVisible()
    {
        int[] sel = getSelectedRows();
        Rectangle rect = null;
        
        if(sel.length == 0) return;
        
        Rectangle vis = getVisibleRect();
        
        for(int i=0; i<sel.length; i++)
        {
            rect = getCellRect(sel[i], 0, true);
            
            if(vis.contains(rect.x, rect.y)) return;
        }
        
        if(rect != null)
            scrollRectToVisible(rect);
    }

    public void setSelectedMilestone(String pJobID, String pMilestoneID)
    {
        iSelectedJobId = pJobID;
        iSelectedMilestoneId = pMilestoneID;
    }
    
    public String getSelectedMilestone()
    {
        return iSelectedMilestoneId;
    }
    
    public void removeJob(String pJobID)
    {
        iTableModel.remove(pJobID);
    }

    /**
     * Adds nothing itself. It reruns the current query and clears the beam cache.
     */
    public void addJob()
    {
        refresh();
    }

    /**
     * Moves both window bounds by the same number of days while keeping the width. For example, -7
     * moves a week back. Slot 1 is reset to now, and the header is updated through paint().
     */
    public void stepDays(int pDays)
    {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime((Date) iValues[2]);
        calendar.add(Calendar.DAY_OF_MONTH, pDays);
        iValues[2] = calendar.getTime();
        GregorianCalendar calendar1 = new GregorianCalendar();
        calendar1.setTime((Date) iValues[3]);
        calendar1.add(Calendar.DAY_OF_MONTH, pDays);
        iValues[3] = calendar1.getTime();
        iValues[1] = new Date();
        paint();
    }

    /**
     * Centres the window on pDate. A one-day view spans from midnight of the day found by
     * calculateBegin to the next midnight. A 7-day view starts 3 days before that begin and ends 4
     * days after it. Other widths start pDays/2 days before and end pDays later. For example,
     * pDays 5 spans from begin-2 to begin+3.
     */
    public void showDate(Date pDate, int pDays)
    {
        // setInterval must run first. It stores the interval in slot 0, which is then read back to
        // compute the begin.
        if(pDays == 1)
            setInterval((short) 2);
        else
            setInterval((short) 1);
        
        short interval = (Short) iValues[0];
        
        iValues[1] = new Date();
        
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(pDate);
        calendar.setTimeInMillis(PL_TMSUtilities.calculateBegin(interval, pDate));
        if(pDays == 1)
        {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            iValues[2] = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            iValues[3] = calendar.getTime();
        }
        else if(pDays == 7)
        {
            calendar.add(Calendar.DAY_OF_MONTH, -3);
            iValues[2] = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, 7);
            iValues[3] = calendar.getTime();
        }
        else
        {
            calendar.add(Calendar.DAY_OF_MONTH, -(pDays / 2));
            iValues[2] = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, pDays);
            iValues[3] = calendar.getTime();
        }
        
        paint();
    }

    /**
     * Works like showDate, but anchors on the next begin after the current time, found by
     * calculateNextBegin.
     */
    public void showDays(int pDays)
    {
        if(pDays == 1)
            setInterval((short) 2);
        else
            setInterval((short) 1);
        
        short interval = (Short) iValues[0];
        
        Date currentDate = new Date();
        iValues[1] = currentDate;
        
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(currentDate);
        calendar.setTimeInMillis(PL_TMSUtilities.calculateNextBegin(interval, currentDate));
        if(pDays == 1)
        {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            iValues[2] = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            iValues[3] = calendar.getTime();
        }
        else if(pDays == 7)
        {
            calendar.add(Calendar.DAY_OF_MONTH, -3);
            iValues[2] = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, 7);
            iValues[3] = calendar.getTime();
        }
        else
        {
            calendar.add(Calendar.DAY_OF_MONTH, -(pDays / 2));
            iValues[2] = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, pDays);
            iValues[3] = calendar.getTime();
        }
        paint();
    }

    public void refresh()
    {
        refresh(iCurrentSet, iCurrentOrder);
    }

    /**
     * Clearing the cache makes every row build a new beam model and fetch its milestones again
     * after the table model reloads.
     */
    public void refresh(DB_TFilterSet pSet, short[]  order)
    {
        iCurrentSet = pSet;
        iCurrentOrder = order;
        iCache.clear();
        iTableModel.refresh(iCurrentSet, iCurrentOrder);
    }

    public short getInterval()
    {
        return (Short)iValues[0];
    }

    public void filterSelected(DB_TFilterSet pSet)
    {
        // Sorts the filtered rows by order code 3 instead of keeping the previous order.
        refresh(pSet, new short[]{3});
    }

    /**
     * Returns the milestone drawn under pPoint, or null for the job-name column or a point below
     * the last row. The caller's Point is changed in place into coordinates local to the cell.
     * Because the beam renderer is shared, it is first pointed at this row's model.
     */
    public MS_TWrapper getMilestoneAtPoint(Point pPoint)
    {
        int col = columnAtPoint(pPoint);
        if(col == 0) return null;
        int row = rowAtPoint(pPoint);
        if(row == -1) return null;
        Rectangle rect = getCellRect(row, col, false);

        pPoint.x = (int) pPoint.getX() - (int) rect.getX();
        pPoint.y = (int) pPoint.getY() - (int) rect.getY();

        BeamRenderer rend = (BeamRenderer)getCellRenderer(row, col);
        rend.setModel(getModelAt(row));
        return rend.getMilestoneAtPoint(new Dimension((int)rect.getWidth(), (int)rect.getHeight()), pPoint);
    }

    /**
     * Uses the same cell lookup and point translation as getMilestoneAtPoint, but asks the beam to
     * select the milestone it finds.
     */
    public MS_TWrapper selectMilestoneAtPoint(Point pPoint)
    {
        int col = columnAtPoint(pPoint);
        if(col == 0) return null;
        int row = rowAtPoint(pPoint);
        if(row == -1) return null;
        Rectangle rect = getCellRect(row, col, false);

        pPoint.x = (int) pPoint.getX() - (int) rect.getX();
        pPoint.y = (int) pPoint.getY() - (int) rect.getY();

        BeamRenderer rend = (BeamRenderer)getCellRenderer(row, col);
        rend.setModel(getModelAt(row));
        return rend.selectMilestoneAtPoint(new Dimension((int)rect.getWidth(), (int)rect.getHeight()), pPoint);
    }

    /**
     * Swing asks for a tooltip on each hover. Null, when no milestone is under the mouse, means no
     * tooltip is shown.
     */
    public String getToolTipText(MouseEvent pEvent)
    {
        MS_TWrapper ms = getMilestoneAtPoint(pEvent.getPoint());
        if(ms == null) return null;
        return getToolTip(ms);
    }

    /**
     * Loads one job's milestones away from the event thread. done() runs on the event thread.
     */
    private class FetchMilestonesWorker extends SwingWorker<MS_TWrapper[], Void>
    {
        private String mJobId;
        private PL_TMSAlignedBeamModel mModel;

        public FetchMilestonesWorker(String pJobId, PL_TMSAlignedBeamModel pModel)
        {
            mJobId = pJobId;
            mModel = pModel;
        }

        protected MS_TWrapper[] doInBackground() throws Exception
        {
            DB_TFilterSet set = new DB_TFilterSet();
            // Filters on milestone column 2 equal to the job id, and sorts with sDueOrder.
            set.Add(new DB_TFilter(MS_IIF.sCols[2], " = ", mJobId));
            return iProxyProvider.getMilestoneProxy().QueryAll(set, sDueOrder);
        }

        @Override
        protected void done()
        {
            try
            {
                MS_TWrapper[] mss = get();
                // A null result becomes an empty array so that getMilestones() is non-null.
                // Otherwise getModelFor would start another fetch on every paint.
                if(mss == null)
                    mss = new MS_TWrapper[0];
                // The model may have been reused for another job while the query ran. Results are
                // applied only if it still belongs to the same job.
                if(mJobId.equals(mModel.getJobId()))
                    mModel.setMilestones(mss);
                repaint();
            }
            catch(CancellationException ignore) { }
            catch(InterruptedException ignore) { }
            catch(Exception e)
            {
                e.printStackTrace();
                // On failure the beam gets no milestones rather than staying unloaded. This also
                // stops repeated fetches for the job.
                if(mJobId.equals(mModel.getJobId()))
                    mModel.setMilestones(new MS_TWrapper[0]);
                repaint();

            }
        }
    }

    private class JobNameRenderer extends BG_TDefaultTableCellRenderer
    {
        public JobNameRenderer()
        {
        }

        /**
         * Shows a cell as selected only when its row's job id equals iSelectedJobId, whatever
         * JTable passes in isSelected. If the row is not in the model cache, or the lookup throws,
         * the cell is drawn unselected.
         */
        public Component getTableCellRendererComponent(JTable jtable, Object obj, boolean isSelected, boolean hasFocus, int row, int column)
        {
            boolean selected = false;
            
            try
            {
                BG_ICacheData o = iTableModel.getObjectInCacheAt(row);
                if ( o != null )
                {
                    String jobId = ( (PL_TJobElement) o ).GetWrapper().getJID();

                    if (( jobId != null) && ( jobId.equals(iSelectedJobId ) ))
                        selected = true;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            super.getTableCellRendererComponent(jtable, obj, selected, hasFocus, row, column);
            if ( !BG_TSystem.MAC_OS_X )
            {
                if (selected)
                {
                    // Outside Mac OS X, a selected row in a table that is not active gets a fixed
                    // grey instead of the normal selection colour, if the client property set in
                    // the constructor is on.
                    Boolean oldProp = (Boolean) jtable.getClientProperty("paintInactiveSelectionBackground");
                    if(oldProp != null && oldProp)
                    {
                        if(!BG_TFocusColor.isActive(jtable))
                            setBackground(new Color(212, 212, 212));
                    }
                }
            }
            setIcon(sJobIcon);
            
            return this;
        }
    }

    /**
     * One instance paints every beam cell. A cell that is not an Object[] gets a null model.
     */
    private class BeamRenderer extends JPanel implements TableCellRenderer
    {
        private PL_TMSAlignedBeam iBeam;
        public BeamRenderer()
        {
            super();
            setOpaque(true);
            setBackground(Color.white);
            iBeam = new PL_TMSAlignedBeam();
            this.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(0,0,0,0);
            c.weightx = 1.0;
            c.fill = GridBagConstraints.BOTH;
            this.add(iBeam, c);
        }

        /**
         * Selection comes from the beam model's own flag, which getModelFor sets from
         * iSelectedJobId. The track colour is the selection background when selected and the table
         * is active or the client property is off. Otherwise it is grey, or the inactive selection
         * colour on Mac OS X.
         */
        public Component getTableCellRendererComponent(JTable jtable, Object obj, boolean isSelected, boolean hasFocus, int row, int column)
        {
            PL_TMSAlignedBeamModel pmsbm = null;
            if(obj instanceof Object[])
            {
                Object[] values = (Object[]) obj;
                String jobId = (String) values[0];
                Date date = (Date) values[1];
                pmsbm = getModelFor(jobId, date);
            }
            boolean selected = false;
            if(pmsbm != null && pmsbm.isSelected())
                selected = true;

            Color c;
            if(selected) {
                Boolean oldProp = (Boolean) jtable.getClientProperty("paintInactiveSelectionBackground");
                if(oldProp != null && oldProp)
                {
                    if(!BG_TFocusColor.isActive(jtable))
                    {
                        if(BG_TSystem.MAC_OS_X) {
                            c = BG_TFocusColor.getInactiveSelectionBackground();
                        }
                        else
                            c = new Color(212, 212, 212);
                    }
                    else
                    {
                        c = jtable.getSelectionBackground();
                    }
                }
                else
                {
                    c = jtable.getSelectionBackground();
                }
            }
            else {
                if(BG_TSystem.MAC_OS_X) {
                    c = BG_TFocusColor.getInactiveSelectionBackground();
                }
                else
                    c = new Color(212, 212, 212);
            }
            iBeam.setTrackColor(c);
            iBeam.setModel(pmsbm);
            
            return this;
        }

        private MS_TWrapper getMilestoneAtPoint(Dimension pSize, Point pPoint)
        {
            return iBeam.getMilestoneAtPoint(pSize, pPoint);
        }

        private MS_TWrapper selectMilestoneAtPoint(Dimension pSize, Point pPoint)
        {
            return iBeam.selectMilestoneAtPoint(pSize, pPoint);
        }

        private void setModel(PL_TMSAlignedBeamModel pModel)
        {
            iBeam.setModel(pModel);
        }
    }

    /**
     * Reacts only to milestone create, delete and update events from the element server whose ID
     * value is a milestone wrapper with a job id.
     */
    private class Handler implements EB_IHandler
    {
        public void HandleEvent(Hashtable<?, ?> pProps)
        {
            if(!"ElemServer".equals(pProps.get("Type"))) return;
            if(!"ms".equals(pProps.get("ElemType"))) return;
            Object op = pProps.get("Operation");
            if(!("MSCreated".equals(op) || "MSDeleted".equals(op) || "MSUpdated".equals(op))) return;
            Object id = pProps.get("ID");
            if(!(id instanceof MS_TWrapper)) return;
            MS_TWrapper ms = (MS_TWrapper) id;
            final String jobId = ms.getJID();
            if(jobId == null) return;
            // The cache and table model are touched on the event thread. Evicting the job and
            // repainting its beam cell makes getModelFor rebuild the model and fetch the
            // milestones again.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    iCache.remove(jobId);
                    int row = iTableModel.getRowForUniqueIDInCache(jobId);
                    if(row != -1)
                        iTableModel.fireTableCellUpdated(row, 1);
                }
            });
        }

    }

    public PL_TMSAlignedBeamModel getPreviousSelectedModel()
    {
        return iPreviousSelectedModel;
    }

    public void setPreviousSelectedModel(PL_TMSAlignedBeamModel pModel)
    {
        iPreviousSelectedModel = pModel;
    }

    /**
     * Reads the row's column 1 value as an Object[] of job id and date, and resolves the row's
     * beam model through the cache. This may start a fetch.
     */
    public PL_TMSAlignedBeamModel getModelAt(int pRow)
    {
        Object[] values = (Object[]) getValueAt(pRow, 1);
        return getModelFor((String) values[0], (Date) values[1]);
    }

    /**
     * Builds an HTML table with three rows: milestone name, job name and due date. The name is the
     * definition's display name when iMSModel knows the milestone, else the translated raw name.
     */
    private String getToolTip(MS_TWrapper pMilestone)
    {
        MS_TNameWrapper msName =  iMSModel.getMilestoneDefinition(pMilestone.getName());
        String name = msName == null ? Loc.translate(pMilestone.getName()) : msName.getDisplayName();
        StringBuffer buffer = new StringBuffer();
        buffer.append("<html>");
        buffer.append("<table>");

        buffer.append("<tr>");
        buffer.append("<td>");
        buffer.append(Loc.translate("ms.msname"));
        buffer.append("</td>");
        buffer.append("<td>");
        buffer.append(name);
        buffer.append("</td>");
        buffer.append("</tr>");

        buffer.append("<tr>");
        buffer.append("<td>");
        buffer.append(Loc.translate("ms.jobname"));
        buffer.append("</td>");
        buffer.append("<td>");
        buffer.append(pMilestone.getJobName());
        buffer.append("</td>");
        buffer.append("</tr>");
		
		buffer.append("<tr>");
		buffer.append("<td>");
		buffer.append(Loc.translate("ms.duedate"));
		buffer.append("</td>");
		buffer.append("<td>");
		// Uses the default locale's date and time format.
		buffer.append(DateFormat.getDateTimeInstance().format(pMilestone.getDueDate()));
		buffer.append("</td>");
		buffer.append("</tr>");

        buffer.append("</table>");
        buffer.append("</html>");

        return buffer.toString();
    }

    /**
     * Returns null for a null job id. Otherwise it returns the cached model or creates one from
     * iValues with no milestones yet. While milestones are missing, a fetch starts only if no
     * other worker is running, so rows that are skipped retry on the repaint triggered when that
     * worker finishes. Selection flags are applied only once milestones are loaded.
     */
    private PL_TMSAlignedBeamModel getModelFor(String pJobId, Date pSubmitDate)
    {
        if(pJobId == null) return null;
        PL_TMSAlignedBeamModel pmsbm = iCache.get(pJobId);
        if(pmsbm == null)
        {
            pmsbm = new PL_TMSAlignedBeamModel();
            pmsbm.initialize(iValues);
            pmsbm.setMilestones(null, pJobId, pSubmitDate);
            iCache.put(pJobId, pmsbm);
        }
        if(pmsbm.getMilestones() == null)
        {
            if(iWorker == null || iWorker.isDone())
            {
                iWorker = new FetchMilestonesWorker(pJobId, pmsbm);
                iWorker.execute();
            }
            return pmsbm;
        }
        else
        {
            if(pJobId != null && pJobId.equals(iSelectedJobId))
            {
                pmsbm.setSelected(true);
                pmsbm.setSelectedMilestone(iSelectedMilestoneId);
            }
            else
            {
                pmsbm.setSelected(false);
                pmsbm.setSelectedMilestone(null);
            }
        }
        return pmsbm;
    }

    /**
     * Stores the interval, updates the header and reinitializes the beam model of every row. Going
     * through getModelAt can create cache entries and start a fetch.
     */
    public void setInterval(short pInterval)
    {
        iValues[0] = pInterval;
        iHeaderBeamRenderer.setValues(iValues);
        for(int i=0; i<getRowCount(); i++)
        {
            if(getModelAt(i) != null)
                getModelAt(i).initialize(iValues);
        }
    }

    /**
     * Returns null unless exactly one row is selected. A failed cache lookup is printed, and null
     * is returned.
     */
    public PL_TJobElement getSelectedJob()
    {
        if(getSelectedRowCount() != 1) return null;
        int t = getSelectedRow();
        PL_TJobElement obj = null;
        try
        {
            obj = iTableModel.getObjectInCacheAt(t);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return obj;
    }
    
    public List<PL_TJobElement> getSelectedJobs()
    {
    	return BG_TScrollableTableUtilities.getSelectedObjects(this);
    }

    /**
     * Unregisters the event handler and disposes of the table model. Afterwards the model,
     * renderers and handler fields are null, and methods that use them will not find them.
     */
    public void BGFree()
    {
        try
        {
            if(iHandler != null)
                BG_TEBListener.GetInstance().RemoveEBListener(iHandler);
            if(iTableModel != null)
                iTableModel.dispose();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        iHandler = null;
        iTableModel = null;
        iBeamRenderer = null;
        iHeaderBeamRenderer = null;
        iJobNameRenderer = null;
        iPreviousSelectedModel = null;
    }

    /**
     * If the broker instance cannot be obtained, no listener is added. If adding the filter fails,
     * the handler is still registered, and it checks Type and ElemType itself.
     */
    private void startListening()
    {
        iHandler = new Handler();
        BG_TEBListener l = null;
        try
        {
            l = BG_TEBListener.GetInstance();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        if(l == null) return;

        Hashtable<String, String> filter = new Hashtable<String, String>();
        filter.put("Type", "ElemServer");
        filter.put("ElemType", "ms");
        try
        {
            l.AddFilter(filter);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        l.AddEBListener(iHandler);
    }

    private class TableColumnHandler implements TableColumnModelListener
    {
        public void columnSelectionChanged(ListSelectionEvent e)
        {
        }

        /**
         * Column width changes alter the beam column's pixel scale, so the header is refreshed to
         * match.
         */
        public void columnMarginChanged(ChangeEvent e)
        {
            iHeaderBeamRenderer.refresh();
        }

        public void columnMoved(TableColumnModelEvent e)
        {
        }

        public void columnRemoved(TableColumnModelEvent e)
        {
        }

        public void columnAdded(TableColumnModelEvent e)
        {
        }
    }

    /**
     * Pushes the current window to the header and redraws both the table and its header after a
     * window change.
     */
    private void paint()
    {
        iHeaderBeamRenderer.setValues(iValues);
        revalidate();
        repaint();
        getTableHeader().revalidate();
        getTableHeader().repaint();
    }

    /**
     * Because of the access order set in the super call, get() moves an entry to the end, and
     * removal always takes the entry used least recently.
     */
    private static class LruHashMap<K, V> extends LinkedHashMap<K, V>
    {
        private int mCacheSize = 0;

        public LruHashMap(int cacheSize)
        {
            super(16, 0.75f, true);
            setCacheSize(cacheSize);
        }

        /**
         * Trims oldest entries until size is below the limit. With a limit of 100 the map keeps at
         * most 99 entries. A limit of 0 or less trims nothing.
         */
        public void setCacheSize(int cacheSize)
        {
            mCacheSize = cacheSize;
            if(mCacheSize > 0)
            {
                Iterator<K> it = keySet().iterator();
                while(size() >= mCacheSize)
                {
                    it.next();
                    it.remove();
                }
            }
        }

        /**
         * Runs after each put with the new entry already counted. For a limit of 100, the 100th
         * entry evicts the eldest and leaves 99. With no positive limit, LinkedHashMap's default
         * keeps every entry.
         */
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
        {
            if(mCacheSize > 0)
            {
                return size() >= mCacheSize;
            }
           else
            {
                return super.removeEldestEntry(eldest);
            }
        }
    }

    /**
     * Draws the job-name column header as a blank white cell, so the header row shows only the
     * grid lines.
     */
    private class JobNameHeaderRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value, 
        boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setBackground(Color.white);
            setBorder(createBorder(table.getGridColor()));
            setText(" ");
            return this;
        }

        /**
         * Draws a full-width grid line along the bottom. The right-hand divider sits inside an
         * 8-pixel bottom gap, so it stops 8 pixels above that line.
         */
        private Border createBorder(Color gridColor)
        {
            return new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, gridColor),
                new CompoundBorder(
                    new EmptyBorder(0, 0, 8, 0),
                    new MatteBorder(0, 0, 0, 1, gridColor)
                        
                )
            );
        }


    }

}
