/*
 * One shared frame stacks activity panels vertically. addActivity creates the frame when it is
 * needed and adds a panel only once. It places the frame at the top right of the screen of the
 * given component, but only if the frame is not yet visible. removeActivity takes a panel out and
 * disposes the frame once no panels remain; the windowClosed handler then clears the static
 * instance, so the next addActivity builds a new frame. After each add or remove, row backgrounds
 * are recomputed by index.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

public class BG_TActivityWindow extends JFrame
{
	/**
	 * This is null until the first addActivity and is set back to null when the frame closes.
	 */
	private static BG_TActivityWindow sInstance;

	public static void addActivity(Component aComponent,BG_TActivityPanel aPanel)
	{
		BG_TActivityWindow hInstance = getInstance();
		if(hInstance == null)
		{
			hInstance = createInstance();
		}
		
		hInstance.addActivityPanel(aPanel);
		
		// Positioning happens only when the frame is first shown, so adding more panels does not
		// move a frame the user can already see.
		if(!hInstance.isVisible())
		{
			hInstance.setWindowLocationRelativeTo(aComponent);
		}
		
		hInstance.setVisible(true);
	}
	
	public static void removeActivity(BG_TActivityPanel aPanel)
	{
		BG_TActivityWindow hInstance = getInstance();
		// When no frame exists there is nothing to remove, and the call does nothing.
		if(hInstance != null)
		{
			hInstance.removeActivityPanel(aPanel);
		}
	}
	
	private static BG_TActivityWindow getInstance()
	{
		return sInstance;
	}
	
	private static BG_TActivityWindow createInstance()
	{
		BG_TActivityWindow hInstance = new BG_TActivityWindow();
		hInstance.addWindowListener(new ActivityWindowClosedHandler());
		sInstance = hInstance;
		return hInstance;
	}
	
	public BG_TActivityWindow()
	{
		setResizable(false);
		// The close button is ignored; the frame goes away only when its last panel is removed.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
		if(BG_TSystem.WINDOWS)
		{
			setIconImage( new BG_TImageIcon("Upload_busy").getImage() );
		}
		
		if(BG_TSystem.MAC_OS_X)
		{
			final JMenuBar menuBar = new JMenuBar();
		    menuBar.add(new BG_TWindowMenu());
		    setJMenuBar(menuBar);
		}

		setTitle(Loc.translate("application.activity.title"));
		getContentPane().setBackground(new Color(169, 169, 169));
		setLayout(new BG_TPageBoxLayout(1));
	}
	
	public void addActivityPanel(BG_TActivityPanel aPanel)
	{
		Component[] hComponents = getContentPane().getComponents();
		
		if(hComponents != null)
		{
			for(Component lComponent : hComponents)
			{
				// The check compares identity, so a panel that is already shown returns early
				// without repacking.
				if(lComponent == aPanel)
				{
					// panel is already shown
					return;
				}
			}
		}
	
		getContentPane().add(aPanel);
		updateBackgroundColors();
		pack();
	}
	
	public void removeActivityPanel(BG_TActivityPanel aPanel)
	{
		getContentPane().remove(aPanel);
		updateBackgroundColors();
		
		// With panels left, the frame shrinks to fit them. With none left, dispose fires
		// windowClosed, which clears sInstance.
		if(getContentPane().getComponentCount() > 0)
		{
			pack();
		}
		else
		{
			dispose();
		}
	}
	
	public void setWindowLocationRelativeTo(Component aComponent)
	{
		int spacing = 0;
		Dimension size = getSize();

		GraphicsConfiguration config = null;

		if(aComponent != null)
		{
			config = aComponent.getGraphicsConfiguration();
		}

		// The screen is taken first from the component's configuration, then from this frame's,
		// then from its owner's, and otherwise from the default screen size.
		if(config == null)
		{
			config = getGraphicsConfiguration();
		}

		if(config == null)
		{
			Window hOwner = getOwner();
			if (hOwner != null)
			{
				config = hOwner.getGraphicsConfiguration();
			}
		}

		if(config != null)
		{
			Rectangle hBounds = config.getBounds();
			// This aligns the right edge of the frame with the right edge of that screen. For
			// example, screen bounds x=1920, y=0, width 1920 and a frame 400 wide give x = 1920 -
			// 400 - 0 + 1920 = 3440 and y = 0.
			setLocation(hBounds.getSize().width - size.width - spacing + (int)hBounds.getX(), spacing + (int)hBounds.getY());
		}
		else
		{
			Dimension size2 = getToolkit().getScreenSize();
			setLocation(size2.width - size.width - spacing, spacing);
		}
	}

	private void updateBackgroundColors()
	{
		final Color leven;
		final Color lodd;
		
		if (BG_TSystem.MAC_OS_X) 
		{
			leven = new Color(255, 255, 255);	
			lodd = new Color(240, 244, 249);	
		} 
		else 
		{
			leven = new Color(255, 255, 255);	
			lodd = new Color(255, 255, 255);
		}
		
		for(int i = 0; i < getContentPane().getComponentCount(); i++)
		{
			Component component = getContentPane().getComponent(i);
			// Panels at indexes 0, 2, 4 get the even colour and the others get the odd colour;
			// outside Mac OS X both colours are white, so no stripes show.
			if( i%2 == 0 )
			{
				component.setBackground(leven);
			} 
			else
			{
				component.setBackground(lodd);
			}
		}
	}
	
	private static class ActivityWindowClosedHandler extends WindowAdapter
	{
		public void windowClosed(WindowEvent aEvent)
		{
			// Only the instance built by createInstance has this handler, so closing that frame
			// resets the shared reference.
			if(aEvent.getSource() instanceof BG_TActivityWindow)
			{
				sInstance = null;
			}
		}
	}
}
