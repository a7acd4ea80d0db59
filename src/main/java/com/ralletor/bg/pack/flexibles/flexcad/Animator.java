/*
 * Animates the appearances of all open document windows from a low-priority daemon thread, while a
 * 500 ms Swing timer asks each document to report its changes. Shared state is guarded by
 * Appearance.sAnimationLock. The thread animates one eligible appearance per pass in round-robin
 * order and waits on the lock when none is eligible. update() runs on construction, on document
 * change, on pause and on resume: when there is work it wakes the thread and starts the timer, and
 * otherwise it stops the timer with one last GUI refresh.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Appearance;
import com.ralletor.bg.pack.flexibles.JNI.Document;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Timer;

public class Animator implements CADDocumentListener
{
	Timer iRedrawTimer;
	
	public void pause()
	{
		synchronized( Appearance.sAnimationLock )
		{
			// While paused the eligible list comes back empty, so update stops the timer and the
			// thread goes into its wait.
			iPauzed = true;
			update();
		}
	}
	
	
	public void resume()
	{
		synchronized( Appearance.sAnimationLock )
		{
			iPauzed = false;
			update();
		}
	}
	
	
	public boolean isPauzed()
	{
		synchronized( Appearance.sAnimationLock )
		{
			return iPauzed;
		}
	}
	
	
	public Animator()
	{
		// Registers for changes to any document, so an appearance that starts animating wakes the
		// loop through documentChanged.
		CADDocument.addStaticDocumentListener( this );
	    
        iRedrawTimer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // redraw gui elements every 500ms
            	updateGUI();
            }
        });
		
		Thread animatorThread = new Thread()
		{
			public void run()
			{
                // Position of the next appearance to animate; it goes back to 0 when the list
                // shrinks, e.g. index 3 with a two-item list starts over at 0.
                int lastAnimated = 0;
				while( true )
				{
					try
					{
						// pause the thread's operation for some ms (reduces cpu load, gives other threads 
						// a chance to do their thing)
						Thread.sleep( 5 );
					}
					catch ( InterruptedException e )
					{}
					
					synchronized ( Appearance.sAnimationLock )
					{
						// The list is rebuilt on every pass, so added, stalled or removed
						// appearances take effect on the next iteration.
						ArrayList<Appearance> animationAppearances = getAnimationAppearances();
						if ( animationAppearances.size() == 0 )
						{
							try
                            {
                            	// Woken by notifyAll in update; the loop rebuilds the list after
                            	// waking.
                            	Appearance.sAnimationLock.wait();  // releases the lock while waiting
                            }
                            catch ( InterruptedException e )
                            {}
                        }
                        else
                        {
                             if ( lastAnimated >= animationAppearances.size() )
                                 lastAnimated = 0;
                             animationAppearances.get( lastAnimated ).animate();
                             lastAnimated++;
                        }
                    }
                }
            }
        };
		animatorThread.setPriority( Thread.MIN_PRIORITY );
        animatorThread.setDaemon( true );
        animatorThread.start(); 

        // iRedrawTimer is assigned before this call, which matters because update dereferences it
        // when animations exist.
        update();
	}
	

	public void documentChanged( CADDocument inCADDocument )
	{
		update();
	}
	
	
	private void update()
	{
		synchronized( Appearance.sAnimationLock )
		{
			// Because of the isRunning check, the final redraw happens only on the change from
			// animating to idle.
			if ( getAnimationAppearances().size() == 0 )
			{
				// stop redrawing and do one final redraw
                if ( iRedrawTimer != null && iRedrawTimer.isRunning() )
                {
                    iRedrawTimer.stop();
                    updateGUI();
				}
			}
			else
			{
				Appearance.sAnimationLock.notifyAll();
				if ( ! iRedrawTimer.isRunning() )
					iRedrawTimer.start();
			}
		}
	}
	
	
	private ArrayList<Appearance> getAnimationAppearances()
	{
		ArrayList<Appearance> res = new ArrayList<Appearance>(); 
		if ( ! iPauzed )
		{
			for ( int k = 0; k < DocumentWindow.getNrOfInstances(); k++ )
			{
				Document doc = DocumentWindow.getInstance( k ).getDocument();
				for ( int i = 0; i < doc.getNrOfAppearances(); i++ )
				{
					Appearance app = doc.getAppearance( i );
					// The contains check keeps an appearance reached through several windows to a
					// single entry, so each one is animated once per round.
					if ( app.isAnimating() && ! app.isAnimationStalled() && ! res.contains( app ) )
						res.add( app );
				}
			}
		}
		return res;
	}
	
	

	void updateGUI()
	{
		// let every open document report its pending changes
        synchronized( Appearance.sAnimationLock )
        {
        	for ( int k = 0; k < DocumentWindow.getNrOfInstances(); k++ )
        	{
        		CADDocument doc = DocumentWindow.getInstance( k ).getDocument();
        		doc.checkDocumentChanged();
        	}
        }
    }




	/**
	 * Read and written only while Appearance.sAnimationLock is held.
	 */
	boolean iPauzed = false;
}
