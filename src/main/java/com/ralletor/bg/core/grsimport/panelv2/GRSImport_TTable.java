/*
 * Table that places tooltips at the hovered row's top, left edge or middle.
 */
package com.ralletor.bg.core.grsimport.panelv2;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 *
 * Concrete class to implement tooltipping on a JTable.
 *
 */

public class GRSImport_TTable extends JTable {
    public GRSImport_TTable(TableModel model){
	super(model);
    }

    //tooltippen bij jtabel mogelijk maken:

    public Point getToolTipLocation(MouseEvent event){
	Point p = new Point();
	int rowstart;
	int columnstart;
	// Integer division snaps to the row top: with height 16, y 37 gives 32. The x is 0 in the left
	// half of the total column width, else that half.
	rowstart = ((event.getY()/this.getRowHeight())*this.getRowHeight());
	if (event.getX() < (this.getColumnModel().getTotalColumnWidth()/2))columnstart = 0;
	else columnstart = this.getColumnModel().getTotalColumnWidth()/2;
	    p.setLocation(columnstart, rowstart);
	return(p);
    }
}
