/*
 * Draws a square percentage graph, 0 to 100 on both axes, with a grid, axes, tick labels and one
 * polyline per sampled curve. Each paint first recomputes the plot area from the panel size, and
 * every drawing method then maps values through rescale_x and rescale_y using those offsets.
 * setCurve or setCurves replace the curve list and trigger a repaint. In preview mode the corner
 * label becomes a two-entry legend whose sample lines use the two static strokes.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.JPanel;

class DGC_TBasicGraph extends JPanel
{      
   public static BasicStroke sActiveCurveStroke=new BasicStroke(1.0f); 
   /**
    * Dashed stroke of 4 pixels drawn and 4 pixels skipped, shared by every instance because it is
    * static.
    */
   public static BasicStroke sProcessedPlateStroke=new BasicStroke(1.0f,
                                                        BasicStroke.CAP_BUTT,
                                                        BasicStroke.JOIN_BEVEL,0,
                                                        new float[] {4.0f,4.0f},0);

   protected int     iWidth;
   protected int     iHeight;
   protected int     iEffectiveWidth;
   protected int     iEffectiveHeight;
   protected int     iLeftMargin=30;
   protected int     iRightMargin=30;
   protected int     iTopMargin=30;
   protected int     iBottomMargin=30;
   /**
    * Offsets are the margin plus any padding added to keep the plot area square; all drawing
    * coordinates are measured from these.
    */
   protected int     iLeftOffset;
   protected int     iRightOffset;
   protected int     iTopOffset;
   protected int     iBottomOffset;
   protected boolean iKeepSquare=true;
   protected boolean iUsedInPreview=false;
  
   Color              iColorOfText=Color.black;
   Color              iColorOfAxes=Color.black;   
   Color              iColorOfGrid=new Color(170,170,170);
   
   ICPro_TSampledCurve[] iCurves=null;
   
   public DGC_TBasicGraph()
   {
      super();
      setSizesAndOffsets();
   }
   
   public void Update()
   {
      repaint();
   }
   
   
   /**
    * Example: a 400x300 panel with 30-pixel margins gives 340x240 inside the margins, so 50 pixels
    * are added to each side and the plot area becomes 240x240. With an odd difference the integer
    * division drops a pixel, so the area can be one pixel wider than it is tall. The effective
    * sizes are only assigned while iKeepSquare is true.
    */
   private void setSizesAndOffsets()
   {
      iWidth=getWidth();
      iHeight=getHeight();
      int widthWithoutMargins=iWidth-iLeftMargin-iRightMargin;
      int heightWithoutMargins=iHeight-iTopMargin-iBottomMargin;
      
      if(iKeepSquare)
      {
         //set proportional sizes
         if(widthWithoutMargins>heightWithoutMargins)
         {
            int x=Math.round((widthWithoutMargins-heightWithoutMargins)/2);
            iLeftOffset=iLeftMargin+x;
            iRightOffset=iRightMargin+x;
            iTopOffset=iTopMargin;
            iBottomOffset=iBottomMargin;
         }
         else
         {
            int x=Math.round((heightWithoutMargins-widthWithoutMargins)/2);
            iLeftOffset=iLeftMargin;
            iRightOffset=iRightMargin;
            iTopOffset=iTopMargin+x;
            iBottomOffset=iBottomMargin+x;
         }
         
         iEffectiveWidth=iWidth-iLeftOffset-iRightOffset;
         iEffectiveHeight=iHeight-iTopOffset-iBottomOffset;
      }
   }
   
   /**
    * Nothing is repainted here; the new margins take effect at the next paint, when the offsets
    * are recomputed.
    */
   public void setMargins(int top,int left,int bottom,int right)
   {
     iLeftMargin=left;
	 iRightMargin=right;
     iTopMargin=top;
     iBottomMargin=bottom;
   }
   
   public void setUsedInPreview(boolean inPreview)
   {
     iUsedInPreview=inPreview;
   }
   
   public void paint(Graphics g)
   {
     super.paint(g);
     // The sizes are recomputed on every paint so the graph follows panel resizes, because the
     // constructor only sees the initial size.
     setSizesAndOffsets();
     
     drawGrid(g);
	 drawAxis(g);
     drawCoordinates(g);
	 ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
     if(iCurves!=null)
     {
       for(int i=0;i<iCurves.length;i++)
       {
         drawCompensationCurve(g,iCurves[i].getColor(),
                               iCurves[i].getStroke(),
							   iCurves[i].getCompensationTable());
       }
     } 
   }
   
   public void setCurve(ICPro_TSampledCurve c)
   {
      iCurves=new ICPro_TSampledCurve[1];
      iCurves[0]=c;
      Update();
   }
   
   
   public void setCurves(ICPro_TSampledCurve[] c)
   {
	   int n=c.length;
       iCurves=new ICPro_TSampledCurve[n];
       // The caller's array is copied, so later changes to its slots do not alter what is drawn.
       for(int i=0;i<n;i++) iCurves[i]=c[i];
       Update();
   }
   
   /**
    * Samples are spread evenly across the x axis. With 11 values, sample 5 maps to x = 50 percent.
    * The values are read as percentages on the y axis.
    */
   public void drawCompensationCurve(Graphics g,Color c,Stroke s,double[] values)
   {
      g.setColor(c);
	  int n=values.length;
      int[] x=new int[n];
      int[] y=new int[n];
      for(int i=0;i<n;i++)
      {
		x[i]=rescale_x(((double) i)/(n-1)*100.0);
		y[i]=rescale_y(values[i]);
      }

	  ((Graphics2D)g).setColor(c);
	  ((Graphics2D)g).setStroke(s);
	  ((Graphics2D)g).drawPolyline(x,y,n);
   }
   
   protected int rescale_x(double v)
   {
	  return (int) Math.round(v*iEffectiveWidth/100.0)+iLeftOffset;
   }
   

   /**
    * Screen y grows downward, so a value of 0 lands on the bottom edge of the plot area and 100
    * lands on its top edge.
    */
   protected int rescale_y(double v)
   {
      int p=(int) Math.round(v*iEffectiveHeight/100.0);
      return iHeight-iBottomOffset-p;
   }

   public void drawGrid(Graphics g)
   {
      g.setColor(iColorOfGrid);
      int numberOfGridBoxes=10;
      double boxSizeX=(double)iEffectiveWidth/(double)numberOfGridBoxes;   
      double boxSizeY=(double)iEffectiveHeight/(double)numberOfGridBoxes;   
      // The loop runs from 0 through 10, giving 11 lines in each direction that bound the 10
      // boxes.
      for(int i=0;i<=numberOfGridBoxes;i++)
      {
         int x=(int) Math.round((double)i*boxSizeX+(double)iLeftOffset);
         g.drawLine(x,iTopOffset,x,iHeight-iBottomOffset);
         int y=(int) Math.round((double)i*boxSizeY+(double)iTopOffset);
         g.drawLine(iLeftOffset,y,iWidth-iRightOffset,y);
      }
   }
      
   public void drawCoordinates(Graphics g)
   {
     int numberOfGridBoxes=10;
     double boxSizeX=(double)iEffectiveWidth/(double)numberOfGridBoxes;   
     double boxSizeY=(double)iEffectiveHeight/(double)numberOfGridBoxes;  
	 if(!iUsedInPreview)
	 {
		g.setColor(iColorOfText);
		g.drawString(
			Loc.translate("dgceditor.label.dgc.FILM")+"%",
			iLeftOffset+3,iTopOffset+12);
	 }
	 else
	 {
		String proc_plate=new String("Processed Plate%");
		String dig_film=new String("Digital Film%");

		FontMetrics fm=getFontMetrics(getFont());
		int dig_width=fm.stringWidth(dig_film);
		int proc_width=fm.stringWidth(proc_plate);
		int previewTextHeight=fm.getHeight();

		// Both legend sample lines end at the same x so they line up after the longer label.
		int maxWidth;
		if(dig_width>proc_width) maxWidth=dig_width; else maxWidth=proc_width;

		((Graphics2D)g).setColor(ICPro_TPreviewDialog.sDigFilmColor);
		((Graphics2D)g).drawString(dig_film,iLeftOffset+4,iTopOffset+previewTextHeight);
		((Graphics2D)g).setStroke(sActiveCurveStroke);
		((Graphics2D)g).drawLine(iLeftOffset+dig_width+8,iTopOffset+previewTextHeight-4,
			iLeftOffset+maxWidth+43,iTopOffset+previewTextHeight-4);

		((Graphics2D)g).setColor(ICPro_TPreviewDialog.sProcPlateColor);
		((Graphics2D)g).drawString(proc_plate,iLeftOffset+4,iTopOffset+2*previewTextHeight);
		((Graphics2D)g).setStroke(sProcessedPlateStroke);
		((Graphics2D)g).drawLine(iLeftOffset+proc_width+8,iTopOffset+2*previewTextHeight-4,
			iLeftOffset+maxWidth+43,iTopOffset+2*previewTextHeight-4);
	 }

     g.setColor(iColorOfText);
	 g.drawString(
		Loc.translate("dgceditor.label.dgc.JOB")+"%",
		iWidth-iRightOffset-28,iHeight-iBottomOffset-2);
      
     int x1=iLeftOffset-5;
     int y1=iHeight-iBottomOffset+15;   
      
     for(int i=0;i<=numberOfGridBoxes;i++)
     {
       // With 10 boxes the labels step by 10. The y labels run 100 down to 10 from the top, and
       // the x labels run 10 to 100, so no 0 is drawn at the origin.
       String ys=String.valueOf(Math.abs(100-i*numberOfGridBoxes));
       String xs=String.valueOf(i*numberOfGridBoxes);
         
       // Each y label is shifted left by about 6 pixels per character so it ends just left of the
       // axis.
       if(i<numberOfGridBoxes) g.drawString(ys,x1-ys.length()*6,(int)Math.round((double)iTopOffset+4+(double)i*boxSizeY)); 
       if(i>0) g.drawString(xs,(int)Math.round((double)iLeftOffset+(double)i*boxSizeX-5-(double)xs.length()),y1);
     }
   }
  
  public void drawAxis(Graphics g)
  {
    g.setColor(iColorOfAxes);
    // The vertical axis runs along the left edge and the horizontal axis along the bottom edge,
    // which together form the origin corner.
    g.drawLine(iLeftOffset,iTopOffset,iLeftOffset,iHeight-iBottomOffset);
    g.drawLine(iLeftOffset,iHeight-iBottomOffset,iWidth-iRightOffset,iHeight-iBottomOffset);
  }
}
