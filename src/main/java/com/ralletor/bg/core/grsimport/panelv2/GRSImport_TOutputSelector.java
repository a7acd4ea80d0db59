/*
 * Shows the model's DestinationDir option as a read-only path, with a button to change it. The
 * panel registers a listener for DestinationDir on the model, which also enables firing for that
 * option, so each setOption of DestinationDir refreshes the field. The button, or a double click
 * on the field, opens a GRSImport_TDirSelector for that option, starting at the current
 * destination when one is set.
 */
package com.ralletor.bg.core.grsimport.panelv2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;


public class GRSImport_TOutputSelector extends JPanel{
	
	 protected GRSImport_TModel iModel;
	 protected JLabel iLabel;
	 protected JTextField iField;
	 protected JButton iBrowse;
		
	
	public GRSImport_TOutputSelector(GRSImport_TModel model) {
		
		

		iModel=model;

    	iLabel=new JLabel(Loc.translate("grsimport.advanced.caption.Outdir"));
    	iBrowse=new JButton(Loc.translate("grsimport.advanced.caption.Browse"));
    	iField=new JTextField();
    	iField.setEditable(false);	
		iModel.addPropertyChangeListener("DestinationDir",new outputDirListener());
		
    	iBrowse.addActionListener(new browseListener());
		iField.addMouseListener(new fieldListener());
	
    	layoutonpanel();
    	
    	
	}
	
	
	/**
	 * One GridBagConstraints object is reused, so settings carry over: the field and button keep
	 * the insets and northwest anchor, and the button also keeps horizontal fill, while only the
	 * field's weight of 4 takes extra width.
	 */
	private void layoutonpanel() {
		GridBagLayout g=new GridBagLayout();
		this.setLayout(g);//whole panel
		
		GridBagConstraints c=new GridBagConstraints();
		
	 	c.gridx=0;
	 	c.gridy=0;
	 	c.gridheight=1;
	 	c.gridwidth=1;
	 	c.weightx=0;
	 	c.fill=GridBagConstraints.NONE;
	 	c.anchor=GridBagConstraints.NORTHWEST;
	 	c.insets=new Insets(5,5,5,5); //distance top,left,bottom, right
	 	g.addLayoutComponent(iLabel, c);
	 	this.add(iLabel);
	 	
	 	c.gridx=1;
	 	c.weightx=4;
	 	c.fill=GridBagConstraints.HORIZONTAL;
	 	
	 	g.addLayoutComponent(iField, c);	 	
	 	this.add(iField);
	 	
	 	c.gridx=2;
	 	c.weightx=0;
	 	
	 	g.addLayoutComponent(iBrowse, c);	 	
	 	this.add(iBrowse);
	
		
	}

	/**
	 * If no destination is set but the job folder has a URL, that URL becomes DestinationDir, and
	 * the field then shows it through outputDirListener because this panel enabled firing for that
	 * option.
	 */
	public void update() {
		
		if (iModel.getOption("DestinationDir")!=null)
			iField.setText(((BG_TURL)iModel.getOption("DestinationDir")).GetPath());
		else if ((iModel.GetJobFolder()).GetUrl()!=null)
			iModel.setOption("DestinationDir", iModel.GetJobFolder().GetUrl());
		else if ((iModel.GetJobFolder()).GetUrl()==null)
			iField.setText("");
		
		
	}

	class outputDirListener implements PropertyChangeListener
    {
      @Override
      public void propertyChange(PropertyChangeEvent event)
      {
    	  // While no destination is set, the field keeps its current text.
    	  if (iModel.getOption("DestinationDir")!=null)
  			iField.setText(((BG_TURL)iModel.getOption("DestinationDir")).GetPath());
      }
    }
	class browseListener implements ActionListener
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {	  	   		   
		GRSImport_TDirSelector brows;
		if (iModel.getOption("DestinationDir")!=null)
			brows=new GRSImport_TDirSelector(iModel,"DestinationDir",(BG_TURL) iModel.getOption("DestinationDir"),"DestinationBrowser",null);//start in the current destination directory
		else
			brows=new GRSImport_TDirSelector(iModel,"DestinationDir",null,"DestinationBrowser",null);
		// The final copy lets the anonymous listener dispose of this dialog when its window is
		// closed.
		final GRSImport_TDirSelector browz=brows;
		brows.addWindowListener(new WindowAdapter() {
			 @Override
			 public void windowClosing(WindowEvent e)
			      {
			        browz.dispose();
			      }
			    	
			    });
		brows.setVisible(true);
      }
    
	}
    
	class fieldListener implements MouseListener
    {
      @Override
      public void mouseClicked(MouseEvent event)
      {
    	  // Only a double click opens the selector, since the field itself is not editable.
    	  if (event.getClickCount()==2)
    	  {
    		  GRSImport_TDirSelector brows2;
    		  if (iModel.getOption("DestinationDir")!=null)
    			  brows2=new GRSImport_TDirSelector(iModel,"DestinationDir",(BG_TURL) iModel.getOption("DestinationDir"),"DestinationBrowser",null);//start in the current destination directory
    		  else
    			  brows2=new GRSImport_TDirSelector(iModel,"DestinationDir",null,"DestinationBrowser",null);

			  final GRSImport_TDirSelector browz=brows2;
			  brows2.addWindowListener(new WindowAdapter() {
				  @Override
				  public void windowClosing(WindowEvent e)
	      			{
					  	browz.dispose();
	      			}
				});

			  
    		  brows2.setVisible(true);
    	  }
      }
	  @Override
	  public void mousePressed (MouseEvent event){}
	  @Override
	  public void mouseReleased (MouseEvent event){}
	  @Override
	  public void mouseEntered (MouseEvent event){}
	  @Override
	  public void mouseExited (MouseEvent event){}
    }
    
	

	
	
}
