/*
 * Shows the layers of one input file as a checkbox list and keeps the sheets option
 * "LayerSelection" in step with the checks. update() reads the inputs and the current option from
 * the model, asks the sheets plug-in for the file's layers, and fills the list model and the
 * name-to-flag table. Each click flips one flag, and launch() writes the checked indices back to
 * the model. The renderer and the listeners share the list model and the flag table, so update()
 * must fill them before rows are drawn.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * List of the layers that are available on a file.
 *
 */
public class TGC_TLayersList extends BG_TGroup
{
    protected final static byte sNone = 1;
    protected final static byte sAll = 2;

    private final static String sLayerNameKey = "Name";
    
    private TGC_ISheetsOptionsModel iModel;
    private JList iList;
    /**
     * Maps a layer name to its checked flag. Because it is keyed by name, two layers with the same
     * name share one flag.
     */
    private Hashtable iIntListData;
    private Vector iIntListModel;
    
    public TGC_TLayersList(TGC_ISheetsOptionsModel pModel)
    {
        super("tgc.sheets.caption.layers");

        iModel = pModel;
        iIntListData = new Hashtable(20);
        iIntListModel = new Vector(20);
        
        iList = new JList();
        iList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        iList.addMouseListener(new SheetMouseListener());
        iList.addListSelectionListener(new SheetSelectionListener());
        iList.setCellRenderer(new SheetCellRenderer());
        iList.setVisibleRowCount(4);
        
        JScrollPane iPane = new JScrollPane();
        iPane.getViewport().add(iList);
        
        this.setLayout(new BorderLayout());
        this.add("Center", iPane );
    }

    public void update() throws Exception
    {
        BG_TFileInfo pInputs[];
        TGC_ISheetsPlugIn pPlugIn;
        Vector vSelectedLayers;
        Object pTypedInfoSelectedLayers;
        
        iIntListModel.setSize(0);
        iIntListData.clear();

        pInputs = iModel.getInputs();

        // With no input or with several inputs, the list stays empty.
        if (pInputs.length == 1)
        {
            pPlugIn = iModel.getSheetsPlugIn();
            
            try
            {
                vSelectedLayers = null;

                BG_TURL pURL = pInputs[0].GetURL();

                pTypedInfoSelectedLayers = iModel.getSheetsOption("LayerSelection");

                int iSelected = 0;
                
                // A String option means every layer starts checked, and so does a missing or
                // unknown option. A Vector holds BG_TUInt32 indices of checked layers. In that
                // case every layer starts unchecked, and the loop below checks only the listed
                // ones.
                if (pTypedInfoSelectedLayers instanceof String)
                {
                    iSelected = sAll;
                }
                else if (pTypedInfoSelectedLayers instanceof Vector)
                    vSelectedLayers = (Vector)pTypedInfoSelectedLayers;
                else
                {
                    //
                    // nothing is defined, so check all layers by default
                    //
                    iSelected = sAll;
                }
                
                Vector vLayers = pPlugIn.getLayers(pURL);

                Hashtable pLayerHashTable;

                for (int iLayer = 0; vLayers != null && iLayer < vLayers.size(); iLayer++)
                {
                    pLayerHashTable = (Hashtable)vLayers.elementAt(iLayer);
                    String sLayerName = (String)(pLayerHashTable.get(sLayerNameKey));
                    iIntListModel.addElement(sLayerName);
                    // Every layer first gets a flag, so the renderer and the click handler always
                    // find one for a listed name.
                    iIntListData.put(sLayerName, ((iSelected == sAll) ? Boolean.TRUE : Boolean.FALSE));
                }

                if (vSelectedLayers != null)
                {
                    BG_TUInt32 iLayerIndex;
                    for (int iIndex = 0; iIndex < vSelectedLayers.size(); iIndex++)
                    {
                        iLayerIndex = (BG_TUInt32)vSelectedLayers.elementAt(iIndex);

                        // Indices outside the list are ignored. For example, with layers A, B, C
                        // and a selection of [0, 5], only A ends up checked.
                        if (iLayerIndex.intValue() >= 0 && iLayerIndex.intValue() < iIntListModel.size())
                        {
                            String sLayerName = (String)iIntListModel.elementAt(iLayerIndex.intValue());

                            if (iIntListData.remove(sLayerName) != null)
                            {
                                // Replace the old boolean object with TRUE
                                iIntListData.put(sLayerName, Boolean.TRUE);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                throw e;
            }
            finally
            {
                upd_();
            }
        }
        
        upd_();
    }

    private void upd_()
    {
        iList.setListData(iIntListModel);
        iList.clearSelection();
        this.revalidate();
        this.repaint();
    }
    
    /**
     * Stores positions, not names, in the order of the list model. For example, with A and C
     * checked among A, B, C, the option becomes [0, 2]. After any click, the option is always a
     * Vector, even if it started as the "all" String.
     */
    public void launch()
    {
        Object pKey;
        Boolean bVal;
        
        Vector vSelectedLayers = new Vector(iIntListData.size());
        
        for (int i = 0; i < iIntListModel.size(); i++)
        {
            pKey = iIntListModel.elementAt(i);
            bVal = (Boolean)iIntListData.get(pKey);

            if (bVal != null && bVal.booleanValue())
            {
                vSelectedLayers.addElement(new BG_TUInt32(i));
            }
        }

        iModel.setSheetsOption("LayerSelection", vSelectedLayers);
    }
    
    /**
     * The checkbox state shows the choice, while row colours always use the list's own background
     * and foreground.
     */
    private class SheetCellRenderer extends JCheckBox implements ListCellRenderer
    {
        public Component getListCellRendererComponent(JList pList, Object value, int iIndex, boolean bSelect, boolean bFocus)
        {
            String sLabel = value.toString();
            setSelected((Boolean)iIntListData.get(sLabel));
            setText(sLabel);

            boolean bSheetSelected = false;
            setBackground(bSheetSelected ? UIManager.getColor("List.selectionBackground") : iList.getBackground());
            setForeground(bSheetSelected ? UIManager.getColor("List.selectionForeground") : iList.getForeground());
            return this;
        }
    }

    private class SheetMouseListener extends MouseAdapter
    {
        public void mouseClicked(MouseEvent e)
        {
            JList iList = (JList)e.getSource();
            int iIndex = iList.locationToIndex(e.getPoint());

            if (iIndex < 0)
                return;

            Rectangle pBounds = iList.getCellBounds(iIndex, iIndex);

            if (pBounds != null)
            {
                Object pKey;
                Boolean bVal;
                boolean bChecked;
                
                pKey = iIntListModel.elementAt(iIndex);
                bVal = (Boolean)iIntListData.get(pKey);
                bChecked = bVal.booleanValue();

                // The flip happens before launch(), so the option written to the model already
                // includes this click. Only the clicked cell is then repainted.
                iIntListData.put(pKey, (bChecked ? Boolean.FALSE : Boolean.TRUE));

                launch();

                iList.repaint(pBounds.x, pBounds.y, pBounds.width, pBounds.height);
            }
        }
    }

    private class SheetSelectionListener implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent e)
        {
            if (e.getValueIsAdjusting())
                return;

            JList iList = (JList)e.getSource();

            // The list's selection is cleared at once, so no row stays highlighted and only the
            // checkboxes carry meaning.
            if (!iList.isSelectionEmpty())
                iList.clearSelection();
        }
    }
}
