/*
 * Draws each row of the directory list in GRSImport_TDirSelector as an indented tree line, reading
 * the row's node vector from select.iDisplayNodes by list index. A node vector holds its depth at
 * 0, an open flag at 2, a type string at 3, a BG_TURL at 4, and receives layout positions at 5 and
 * 6 that the renderer computes and stores back. getListCellRendererComponent sets icon, text,
 * indent and colours and records the index, so the following paint draws the expand box and
 * connector lines for that same row. Guide lines are found by scanning later rows for the next
 * node at a given depth.
 */
package com.ralletor.bg.core.grsimport.panelv2;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

class GRSImport_TCellRenderer extends JLabel implements ListCellRenderer{

    Icon diropn;
    Icon dircls;
    Icon jobcont;
    JLabel labicon1;
    JLabel labicon2;

    /**
     * Left x where this row's text begins (indent plus icon width plus 15), also stored in element
     * 6 of the node.
     */
    int xcomponent;
    int offset;
    int level;
    GRSImport_TDirSelector select;
    /**
     * Only read and reset within this class, never enlarged here.
     */
    Dimension iDim = new Dimension(360,0);
    JList iList;
    int iIndex;
    boolean iSelected;
    boolean iFocus;
    public GRSImport_TCellRenderer(GRSImport_TDirSelector parent){
        select = parent;
        diropn  = UIManager.getIcon("Tree.openIcon");
        dircls  = UIManager.getIcon("Tree.closedIcon");
        jobcont = UIManager.getIcon("FileView.hardDriveIcon");
        labicon1 = new JLabel();
        labicon2 = new JLabel();
    }

    /**
     * Picks the icon from the node vector: depth-0 rows and "jobcontainer" types get the drive
     * icon, "Folder" and "hidden" use the look-and-feel tree folder icons, and other types load a
     * BG_TImageIcon named type plus "_open-folder" or "_closed-folder". Any exception gives null.
     */
    private Icon GetIcon(Object node){
        boolean open = ((Boolean)(((Vector)node).elementAt(2))).booleanValue();
        int op = ((Integer)(((Vector)node).elementAt(0))).intValue();
        String url1 = ((BG_TURL)((Vector)node).elementAt(4)).toString2();
        String url = url1.substring(
            url1.lastIndexOf("/")+1,url1.length());
        System.out.println(url);
        System.out.print("open or closed: ");
        System.out.println(open);
        String fn = new String();
        String type = (String)(((Vector)node).elementAt(3));
        System.out.println(type);
        try{
            if (type.equals("jobcontainer") || op==0)  return jobcont;
            if (open){
                if (type.equals("Folder") || type.equals("hidden")) return diropn;
                else return new BG_TImageIcon(type+"_open-folder");
            }
            else{
                if (open){
                    if (type.equals("Folder") || type.equals("hidden")) return diropn;
                    else return new BG_TImageIcon(type+"_open-folder");
                }
                else{
                    if (type.equals("Folder") || type.equals("hidden")) return dircls;
                    else return new BG_TImageIcon(type+"_closed-folder");
                }
            }
        }
        catch(Exception e1){
            e1.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the text x stored in element 6 of row idx, so it reflects the last time that row was
     * rendered.
     */
    public int getx(int idx){
        return ((Integer)(((Vector)((Vector)(select.iDisplayNodes.elementAt(idx)))).elementAt(6))).intValue();
    }

    /**
     * Returns a two-element vector [level, level + 8]; for example level 20 gives [20, 28].
     */
    public Vector getCrossInterval(int level){
        Vector interv = new Vector();
        int low = level;
        int up = level+8;
        interv.addElement(new Integer(low));
        interv.addElement(new Integer(up));
        return interv;
    }

    public Component getListCellRendererComponent(JList list,
                                                     Object value,
                                                     int index,
                                                     boolean isSelected,
                                                     boolean cellHasFocus)
    {
        iList = list;
        iSelected = isSelected;
        iFocus = cellHasFocus;
        iIndex = index;
        level = ((Integer)(((Vector)((Vector)(select.iDisplayNodes.elementAt(iIndex)))).elementAt(0))).intValue();
        // Worked indent: depth 2 gives offset 22, and element 5 stores 22 + 2*8 = 38; depth 0
        // stores plain 2.
        offset = level*10+2;
        if ((level == 0))
            ((Vector)((Vector)(select.iDisplayNodes.elementAt(iIndex)))).setElementAt(new Integer(offset),5);
        else ((Vector)((Vector)(select.iDisplayNodes.elementAt(iIndex)))).setElementAt(new Integer(offset+level*8),5);
        try{
            Graphics g = getGraphics();
            String nwfn = ((BG_TURL)((Vector)(((Vector)(select.iDisplayNodes.elementAt(iIndex)))).elementAt(4))).toString2();
            nwfn = nwfn.substring(
                nwfn.lastIndexOf("/")+1,nwfn.length());
            setIcon(GetIcon(select.iDisplayNodes.elementAt(iIndex)));
            setText(nwfn);
            if (((Integer)(Integer)(((Vector)((Vector)(select.iDisplayNodes.elementAt(iIndex)))).elementAt(0))).intValue()>0)
                offset = offset+level*8;
            // With depth 2 and a 16-pixel icon, xcomponent = 38 + 16 + 15 = 69.
            xcomponent = offset+getIcon().getIconWidth()+15;
            ((Vector)((Vector)(select.iDisplayNodes.elementAt(iIndex)))).setElementAt(new Integer(xcomponent),6);
            // The 15-pixel extra left inset leaves room for the expand box and connector that
            // paint draws left of the icon.
            setBorder(new EmptyBorder(1, 15+offset, 1, 0));
            if (!iSelected){
                setOpaque(false);
                setBackground(UIManager.getColor("ComboBox.background"));
                setForeground(UIManager.getColor("ComboBox.foreground"));
                iList.setBackground(Color.white);
             }
            else {
                iList.setBackground(Color.white);
                setOpaque(true);
                setBackground(UIManager.getColor("ComboBox.selectionBackground"));
                setForeground(UIManager.getColor("ComboBox.selectionForeground"));
            }
            System.out.println(iDim);
            if (iFocus) setToolTipText(nwfn);
            // The label ends up opaque either way; only the colours set above differ between
            // selected and unselected rows.
            setOpaque(true);
            return this;
        }
        catch (java.lang.Exception e) {return this;}
    }

    public Dimension getDim(){
        return iDim;
    }

    public void resetDim(){
        iDim = new Dimension(360,0);
    }

    /**
     * Paints the label, then over it an 8x8 box at offset, a minus sign inside it, and a short
     * horizontal connector to the icon. It also draws a vertical line up to the row above, a line
     * down when a later sibling exists, and guide lines for ancestor depths.
     */
    public void paint (Graphics g){
        super.paint(g);
        int h = getHeight();
        int a = h/2;
        int x1 = offset;
        int x2=0;
        g.setColor(Color.black);
        g.drawRect(x1,a-4,8,8);
        g.drawLine(x1+2,a,x1+6,a);
        // A closed node gets the extra vertical stroke that turns the minus into a plus.
        if (!((Boolean)(Boolean)(((Vector)(select.iDisplayNodes.elementAt(iIndex))).elementAt(2))).booleanValue())
            g.drawLine(x1+4,a-2,x1+4,a+2);
        else {
            g.setColor(Color.gray);
        }
        g.setColor(Color.gray);
        g.drawLine(x1+10,a,x1+14,a);

        x2 = x1+4;
        g.drawLine(x1+4,0,x1+4,a-4);
        try{
            // Next row at the same depth means a sibling follows directly; on the last row
            // iIndex+1 is out of range, the catch swallows it, and no downward line is drawn.
            if ((((Integer)(Integer)(((Vector)(select.iDisplayNodes.elementAt(iIndex))).elementAt(0))).intValue() )==
                (((Integer)(Integer)(((Vector)(select.iDisplayNodes.elementAt(iIndex+1))).elementAt(0))).intValue())){
                g.drawLine(x2,a+4,x2,h);
            }
            else{
                boolean found=false;
                int i=iIndex;
                int level = ((Integer)(Integer)(((Vector)(select.iDisplayNodes.elementAt(iIndex))).elementAt(0))).intValue();
                int next = level;

                // scan forward for a sibling at the same level before leaving this subtree
                while ((found==false) && (i+1<select.iDisplayNodes.size()) && ((next-level)>=0)){
                    i=i+1;
                    next = ((Integer)(Integer)(((Vector)(select.iDisplayNodes.elementAt(i))).elementAt(0))).intValue();
                    if ((level-next) == 0) found = true;
                }
                if (found){
                    g.drawLine(x2,a+4,x2,h);}
                }
            }catch (Exception e){}
        // For each ancestor depth k from morig-1 down to 0, looks ahead for a later row at depth k
        // before any shallower one; if one exists that ancestor's line continues through this row.
        int morig = ((Integer)(Integer)(((Vector)(select.iDisplayNodes.elementAt(iIndex))).elementAt(0))).intValue();
        int k = morig - 1;
        int j=iIndex;
        // draw the vertical guide lines of the ancestor levels that continue below this row
        for (int i = morig; i>0;i--){
            boolean yes = false;
            int current = j;
            j =iIndex;
            while (!yes && j < select.iDisplayNodes.size()){
                try{
                int lv = ((Integer)(((Vector)(select.iDisplayNodes.elementAt(j+1))).elementAt(0))).intValue();
                if (lv == k) {
                yes = true;
                }
                else if (lv < k) break;
                }catch (Exception aie){
                }
                j++;
            }
            j=current;
            if (yes){
                // The guide x moves left by 8 plus icon width per level of distance and right by 6
                // per level plus 4; with distance 1 and a 16-pixel icon it lands at offset - 24 +
                // 10 = offset - 14.
                int shift = (morig - k)* 6 + 4;
                g.drawLine (x1-(morig - k)*(8+getIcon().getIconWidth())+shift, 0, x1-(morig - k)*(8+getIcon().getIconWidth())+shift, h);
            }
            k--;
        }
    }



}
