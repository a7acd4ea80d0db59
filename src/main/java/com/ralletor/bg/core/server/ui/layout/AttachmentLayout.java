package com.ralletor.bg.core.server.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Layout manager that arranges all components in terms of position and size.
 * Layout-related properties and attachments can be defined for any component.
 * A component can be attached to its container as well as to any other visible
 * component within the same container. Constraints to both bottom and right
 * attachment simultaneously cause a component to be resized according to these
 * constraints.
 */
public class AttachmentLayout implements LayoutManager {
	// Debugging message to System.out
	private boolean iDebug = false;

	private void debug ( String s ) {
		if ( iDebug )
			System.out.println( s );
	}

	/**
	 * Each map is keyed by component and holds one Attachment per axis: horizontal in
	 * horAttachments and vertical in vertAttachments.
	 */
	private Hashtable	 		 horAttachments, vertAttachments;
	private AttachmentLayoutInterface iLayoutObj;
	/**
	 * This flag ensures performLayout is called exactly once.
	 */
	private boolean				 iLaidOut = false;
	Dimension					 minimumSize = new Dimension ();

	/**
	 * These are the only side values accepted; any other value throws IllegalArgumentException.
	 */
	public static final int ATTACH_LEFT = 0, ATTACH_TOP = 1, ATTACH_RIGHT = 2,
			ATTACH_BOTTOM = 3, ATTACH_HOR_CENTER = 4, ATTACH_VERT_CENTER = 5;
	/**
	 * This is the gap in pixels used by the attach methods that take no offset.
	 */
	public static final int DEFAULT_OFFSET = 2;


	/**
	 * Constructor
	 * @param layoutObj Specifies the component for which this layoutmanager is
	 * 		created. The performLayout-method of this component will be called
	 * 		exactly once, when the layout is requested or performed for the
	 * 		first time.
	 */
	public AttachmentLayout ( AttachmentLayoutInterface layoutObj) {
		super ();
		iLayoutObj = layoutObj;
		horAttachments = new Hashtable ();
		vertAttachments = new Hashtable ();
	}

	/**
	 * Constructor
	 * @param layoutObj	Specifies the component for which this layoutmanager is
	 * 		created. The performLayout-method of this component will be called
	 * 		exactly once, when the layout is requested or performed for the
	 * 		first time.
	 * @param minimumSize Minimum size of this layoutmanager
	 */
	public AttachmentLayout ( AttachmentLayoutInterface layoutObj, Dimension minimumSize ) {
		this ( layoutObj );
		this.minimumSize = minimumSize;
	}

	/**
	 * Constructor
	 * @param layoutObj Specifies the component for which this layoutmanager is
	 * 		created. The performLayout-method of this component will be called
	 * 		exactly once, when the layout is requested or performed for the
	 * 		first time.
	 * @param width Minimum width of this layoutmanager.
	 * @param height Minimum height of this layoutmanager.
	 */
	public AttachmentLayout ( AttachmentLayoutInterface layoutObj, int width, int height ) {
		this ( layoutObj, new Dimension (width, height) );
	}


	/**
	 * Not used. Required to implement the LayoutManager-interface.
	 */
	public void addLayoutComponent ( String name, Component component ) {
	}

	/**
	 * Not used. Required to implement the LayoutManager-interface.
	 */
	public void removeLayoutComponent ( Component component ) {
	}

	/**
	 * Returns the minimumsize of the container that is needed to fullfill
	 * all attachment constraints. If no explicit size has been entered,
	 * it is assumed to be the preferred size of the component.<br>
	 * If all attachments are properly defined, it shows up that the preferred
	 * size of the containers parent is equal to its current size (ie. the
	 * layoutmanager plays nice with its immediate environment).
	 * @param container The component for which the new preferred size should
	 * 		be calculated.
	 * @return New preferred size of <code>container</code>
	 */
	public Dimension preferredLayoutSize ( Container container ) {
		debug ("preferredLayoutSize");

		// This runs on whichever of preferredLayoutSize or layoutContainer is called first. The
		// flag is set only after performLayout returns, so if it throws, it is called again next
		// time.
		if (! iLaidOut) {
			iLayoutObj.performLayout ();
			iLaidOut = true;
		}

		Dimension size = new Dimension ();
		int prefSize[] = new int[3];
		for (int i=0; i<container.getComponentCount(); i++) {
			Component comp = container.getComponent (i);

			// check horizontal
			prefSize = getPreferredSize (horAttachments, container, comp, new Vector ());
			// The span this component needs is its leading space, its size and its trailing space
			// added together. The container takes the largest span over all its components.
			size.width = Math.max (size.width, prefSize[0] + prefSize[1] + prefSize[2]);

			// check vertical
			prefSize = getPreferredSize (vertAttachments, container, comp, new Vector ());
			size.height = Math.max(size.height, prefSize[0] + prefSize[1] + prefSize[2]);
		}

		Insets insets = container.getInsets ();
		size.width += insets.left + insets.right;
		size.height += insets.top + insets.bottom;

		// The stored minimum acts as a lower bound on the preferred size.
		size.width = Math.max (size.width, minimumSize.width);
		size.height = Math.max (size.height, minimumSize.height);

		return size;
	}

	/**
	 * Returns the minimumsize of the container.
	 * @param container The component for which the new minimum size should
	 * 		be calculated.
	 * @return New minimum size of <code>container</code>
	 */
	public Dimension minimumLayoutSize ( Container container ) {
		return minimumSize;
	}

	/**
	 * Resizes all components of <code>container</code> according to the
	 * stored attachments and the required preferred size.
	 * @param container The component for which the layout should be performed.
	 */
	public void layoutContainer ( Container container ) {
		debug ("layoutContainer");

		if (! iLaidOut) {
			iLayoutObj.performLayout ();
			iLaidOut = true;
		}

		int horBounds[] = new int[2];
		int vertBounds[] = new int[2];

		final Dimension size = container.getSize ();

		debug ("parentSize = " + size);

		final Insets insets = container.getInsets ();
		// Bounds are computed inside the insets; the insets are added back when setBounds is
		// called.
		size.width -= insets.left + insets.right;
		size.height -= insets.top + insets.bottom;

		for (int i=0; i<container.getComponentCount(); i++) {
			debug ("i="+i);

			Component comp = container.getComponent(i);

			// get horizontal attachments
			horBounds = getBounds (horAttachments, container, comp, size.width, new Vector ());
			// get vertical attachments
			vertBounds = getBounds (vertAttachments, container, comp, size.height, new Vector ());

			debug ("xbounds= "+horBounds[0]+" "+horBounds[1]+" "+vertBounds[0]+" "+vertBounds[1]);

			comp.setBounds (    horBounds[0] + insets.left,
							vertBounds[0] + insets.top,
							horBounds[1],
							vertBounds[1]  );

		}
	}


	/**
	 * Attaches one component to another (with default offset). The reference
	 * component is attached at its left side.
	 * @param referenceComp The component that will be attached to
	 *		<code>attachComp</code>.
	 * @param attachComp The attachment component
	 */
	public void attachL ( Component referenceComp, Component attachComp ) {
		attach ( referenceComp, attachComp, ATTACH_LEFT, DEFAULT_OFFSET );
	}

	/**
	 * Attaches one component to another. The reference component is attached at
	 * its left side.
	 * @param referenceComp The component that will be attached to
	 *		<code>attachComp</code>.
	 * @param attachComp The attachment component
	 * @param offset The number of pixels that must be present between
	 *		<code>referenceComp</code> and <code>attachComp</code>
	 */
	public void attachL ( Component referenceComp, Component attachComp, int offset ) {
		attach ( referenceComp, attachComp, ATTACH_LEFT, offset );
	}

	/**
	 * Attaches one component to another. The reference component is attached at
	 * its right side.
	 * @param referenceComp The component that will be attached to
	 *		<code>attachComp</code>.
	 * @param attachComp The attachment component
	 * @param offset The number of pixels that must be present between
	 *		<code>referenceComp</code> and <code>attachComp</code>
	 */
	public void attachR ( Component referenceComp, Component attachComp, int offset ) {
		attach ( referenceComp, attachComp, ATTACH_RIGHT, offset );
	}

	/**
	 * Attaches one component to another (with default offset). The reference
	 * component is attached at its right side.
	 * @param referenceComp The component that will be attached to
	 *		<code>attachComp</code>.
	 * @param attachComp The attachment component
	 */
	public void attachR ( Component referenceComp, Component attachComp ) {
		attach ( referenceComp, attachComp, ATTACH_RIGHT, DEFAULT_OFFSET );
	}

	/**
	 * Attaches one component to another. The reference component is attached at
	 * its top side.
	 * @param referenceComp The component that will be attached to
	 *		<code>attachComp</code>.
	 * @param attachComp The attachment component
	 * @param offset The number of pixels that must be present between
	 *		<code>referenceComp</code> and <code>attachComp</code>
	 */
	public void attachT ( Component referenceComp, Component attachComp, int offset ) {
		attach ( referenceComp, attachComp, ATTACH_TOP, offset );
	}

	/**
	 * Attaches one component to another (with default offset). The reference
	 * component is attached at its top side.
	 * @param referenceComp The component that will be attached to
	 *		<code>attachComp</code>.
	 * @param attachComp The attachment component
	 */
	public void attachT ( Component referenceComp, Component attachComp ) {
		attach ( referenceComp, attachComp, ATTACH_TOP, DEFAULT_OFFSET );
	}

	/**
	 * Attaches one component to another. The reference component is attached at
	 * its bottom side.
	 * @param referenceComp The component that will be attached to
	 *		<code>attachComp</code>.
	 * @param attachComp The attachment component
	 * @param offset The number of pixels that must be present between
	 *		<code>referenceComp</code> and <code>attachComp</code>
	 */
	public void attachB ( Component referenceComp, Component attachComp, int offset ) {
		attach ( referenceComp, attachComp, ATTACH_BOTTOM, offset );
	}

	/**
	 * Attaches one component to another (with default offset). The reference
	 * component is attached at its bottom side.
	 * @param referenceComp The component that will be attached to
	 *		<code>attachComp</code>.
	 * @param attachComp The attachment component
	 */
	public void attachB ( Component referenceComp, Component attachComp ) {
		attach ( referenceComp, attachComp, ATTACH_BOTTOM, DEFAULT_OFFSET );
	}

	/**
	 * Attaches one component to another with fixed offset.
	 * @param referenceComp The component that will be attached to
	 *		<code>attachComp</code>.
	 * @param attachComp The attachment component
	 * @param side One of the following constants:
	 *		<ul><li>ATTACH_LEFT</li>
	 *		<li>ATTACH_RIGHT</li>
	 *		<li>ATTACH_TOP</li>
	 *		<li>ATTACH_BOTTOM</li>
	 * 		<li>ATTACH_HOR_CENTER (center attachment)</li>
	 *		<li>ATTACH_VERT_CENTER (center attachment)</li></ul>
	 * @param offset The number of pixels that must be present between
	 *		<code>referenceComp</code> and <code>attachComp</code>
	 */
	public void attach ( Component referenceComp, Component attachComp, int side, int offset ) {
		debug ("attach side offset here");

		Container parent = referenceComp.getParent ();
		if ( parent == null )
			throw new IllegalArgumentException ("Parent of reference component unknown.");
		// The attachment target must be either the reference component's own parent or a sibling
		// in that same parent; anything else throws.
		if ( parent != attachComp
			&& parent != attachComp.getParent () ) {

			debug ("ref= "+referenceComp.toString());
			debug ("ref.parent= "+parent.toString());
			debug ("ref.parent.parent= "+referenceComp.getParent().getParent().toString());
			debug ("att= "+attachComp.toString());
			debug ("att.parent= "+attachComp.getParent().toString());

			throw new IllegalArgumentException ("Invalid attachment component.");
		}

		Attachment attachment;
		// The first switch picks the axis and creates that axis's record on first use. The second
		// switch picks which end of the record is written.
		switch ( side ) {
			case ATTACH_LEFT:
			case ATTACH_RIGHT:
			case ATTACH_HOR_CENTER:
				if ( ! horAttachments.containsKey(referenceComp) )
					horAttachments.put ( referenceComp, new Attachment() );
				attachment = (Attachment) horAttachments.get (referenceComp);
				break;

			case ATTACH_TOP:
			case ATTACH_BOTTOM:
			case ATTACH_VERT_CENTER:
				if ( ! vertAttachments.containsKey(referenceComp) )
					vertAttachments.put ( referenceComp, new Attachment() );
				attachment = (Attachment) vertAttachments.get (referenceComp);
				break;

			default:
				throw new IllegalArgumentException ("Unknown attachment side.");
		}

		// store attachment in referencecomponent's attachment record
		switch ( side ) {
			case ATTACH_LEFT:
			case ATTACH_TOP:
				attachment.ulAttachment = attachComp;
				attachment.ulOffset = offset;
				// For the left/top end, the container's edge is at fraction 0, while a sibling's
				// far edge is at fraction 100.
				if ( parent == attachComp )
					attachment.ulFraction = 0;
				else
					attachment.ulFraction = 100;
				break;

			case ATTACH_RIGHT:
			case ATTACH_BOTTOM:
				attachment.brAttachment = attachComp;
				attachment.brOffset = offset;
				// For the right/bottom end, the container's far edge is at fraction 100, while a
				// sibling's near edge is at fraction 0.
				if ( parent == attachComp )
					attachment.brFraction = 100;
				else
					attachment.brFraction = 0;
				break;

			case ATTACH_HOR_CENTER:
			case ATTACH_VERT_CENTER:
				attachment.centerAttachment = attachComp;
				attachment.centerOffset = offset;
				attachment.centerFraction = 50;
				break;

			default:
				throw new IllegalArgumentException ("Unknown attachment side.");
		}
	}

	/**
	 * Attaches one component to another at a relative position.
	 * @param referenceComp The component that will be attached to
	 *		<code>attachComp</code>.
	 * @param attachComp The attachment component
	 * @param side One of the following constants:
	 *		<ul><li>ATTACH_LEFT</li>
	 *		<li>ATTACH_RIGHT</li>
	 *		<li>ATTACH_TOP</li>
	 *		<li>ATTACH_BOTTOM</li>
	 * 		<li>ATTACH_HOR_CENTER (center attachment)</li>
	 *		<li>ATTACH_VERT_CENTER (center attachment)</li></ul>
	 * @param offset The number of pixels that must be present between
	 *		<code>referenceComp</code> and <code>attachComp</code>
	 * @param fraction The percentage of the width of <code>attachComp</code> of
	 *		which <code>referenceComp</code> must be in from
	 *		<code>attachComp</code>
	 * @see #ATTACH_LEFT ATTACH_LEFT, ATTACH_RIGHT etc.
	 */
	public void attach ( Component referenceComp, Component attachComp, int side, int offset, int fraction ) {
		debug ("attach side offset fraction");

		Container parent = referenceComp.getParent ();
		if ( parent == null ) {
			throw new IllegalArgumentException ("Parent of reference component unknown.");
		}
		if ( parent != attachComp
			&& parent != attachComp.getParent () )
				throw new IllegalArgumentException ("Invalid attachment component.");

		// Fractions are percentages of the target's extent, so only 0 to 100 is accepted.
		if ( fraction < 0 || fraction > 100 )
			throw new IllegalArgumentException ("Invalid fraction.");

		Attachment attachment;
		switch ( side ) {
			case ATTACH_LEFT:
			case ATTACH_RIGHT:
			case ATTACH_HOR_CENTER:
				if ( ! horAttachments.containsKey(referenceComp) )
					horAttachments.put ( referenceComp, new Attachment() );
				attachment = (Attachment) horAttachments.get (referenceComp);
				break;

			case ATTACH_TOP:
			case ATTACH_BOTTOM:
			case ATTACH_VERT_CENTER:
				if ( ! vertAttachments.containsKey(referenceComp) )
					vertAttachments.put ( referenceComp, new Attachment() );
				attachment = (Attachment) vertAttachments.get (referenceComp);
				break;

			default:
				throw new IllegalArgumentException ("Unknown attachment side.");

		}

		// store attachment in referencecomponent's attachment record
		switch ( side ) {
			case ATTACH_LEFT:
			case ATTACH_TOP:
				attachment.ulAttachment = attachComp;
				attachment.ulOffset = offset;
				attachment.ulFraction = fraction;
				break;

			case ATTACH_RIGHT:
			case ATTACH_BOTTOM:
				attachment.brAttachment = attachComp;
				attachment.brOffset = offset;
				attachment.brFraction = fraction;
				break;

			case ATTACH_HOR_CENTER:
			case ATTACH_VERT_CENTER:
				attachment.centerAttachment = attachComp;
				attachment.centerOffset = offset;
				attachment.centerFraction = fraction;
				break;

			default:
				throw new IllegalArgumentException ("Unknown attachment side.");
		}
	}


	/**
	 * Removes an attachment.
	 * @param referenceComp The component which attachments should be removed.
	 * @param side Defines the attachment that should be removed.
	 * @see #ATTACH_LEFT ATTACH_LEFT, ATTACH_RIGHT etc.
	 */
	public void detach ( Component referenceComp, int side ) {
		debug ("detach");

		if ( referenceComp.getParent () == null )
			throw new IllegalArgumentException ("Parent of reference component unknown.");

		Attachment attachment;
		switch ( side ) {
			case ATTACH_LEFT:
			case ATTACH_RIGHT:
			case ATTACH_HOR_CENTER:
				attachment = (Attachment) horAttachments.get (referenceComp);
				break;

			case ATTACH_TOP:
			case ATTACH_BOTTOM:
			case ATTACH_VERT_CENTER:
				attachment = (Attachment) vertAttachments.get (referenceComp);
				break;

			default:
				throw new IllegalArgumentException ("Unknown attachment side.");

		}

		// A component with no record on this axis has nothing to clear. A record that is cleared
		// stays in the map, so any size set for it is kept.
		if (attachment == null)
			return;

		// clear attachment in referencecomponent's attachment record
		switch ( side ) {
			case ATTACH_LEFT:
			case ATTACH_TOP:
				attachment.ulAttachment = null;
				attachment.ulOffset = 0;
				attachment.ulFraction = 0;
				break;

			case ATTACH_RIGHT:
			case ATTACH_BOTTOM:
				attachment.brAttachment = null;
				attachment.brOffset = 0;
				attachment.brFraction = 0;
				break;

			case ATTACH_HOR_CENTER:
			case ATTACH_VERT_CENTER:
				attachment.centerAttachment = null;
				attachment.centerOffset = 0;
				attachment.centerFraction = 0;
				break;

			default:
				throw new IllegalArgumentException ("Unknown attachment side.");
		}
	}



	/**
	 * All components specified are ensured to have the same width. The actual
	 * width is determined by the actual largest width.
	 * @param referenceComps The components that must have an equal width.
	 */
	public void sameWidth ( Component[] referenceComps ) {
		// Starting at 0 means an empty array changes nothing.
		int div = 0;

		// find maximum size
		for (int i=0; i<referenceComps.length; i++) {
			int width = getWidth (referenceComps[i]);
			if (width > div)
				div = width;
		}

		// set size of all components equal to maximum size
		for (int i=0; i<referenceComps.length; i++) {
			// Every size is stored as a fixed pixel value, even one that was relative before.
			setWidth (referenceComps[i], div, false);
		}
	}

	/**
	 * All components specified are ensured to have the same width. The actual
	 * width is determined by the actual largest width.
	 * @param refComp1 First component to adjust
	 * @param refComp2 Second component to adjust
	 */
	public void sameWidth ( Component refComp1, Component refComp2 ) {
		sameWidth ( new Component[] {refComp1, refComp2} );
	}

	/**
	 * All components specified are ensured to have the same height. The actual
	 * height is determined by the actual largest height.
	 * @param referenceComps The components which must have an equal height.
	 */
	public void sameHeight ( Component[] referenceComps ) {
		int div = 0;

		// find maximum size
		for (int i=0; i<referenceComps.length; i++) {
			int height = getHeight (referenceComps[i]);
			if (height > div)
				div = height;
		}

		// set size of all components equal to maximum size
		for (int i=0; i<referenceComps.length; i++) {
			setHeight (referenceComps[i], div, false);
		}
	}

	/**
	 * Two specified components which are ensured to have the same height. The
	 * actual height is determined by the actual largest height.
	 * @param refComp1 First component to adjust
	 * @param refComp2 Second component to adjust
	 */
	public void sameHeight ( Component refComp1, Component refComp2 ) {
		sameHeight ( new Component[] {refComp1, refComp2} );
	}


	/**
	 * Sets a fixed horizontal position of a component. No attachments
	 * will be made that can have influence from the current position.
	 * @param comp The component which position should be set.
	 * @param offset The number of pixels preceding the component.
	 */
	public void setX ( Component comp, int offset ) {
		if ( ! horAttachments.containsKey (comp) )
			horAttachments.put ( comp, new Attachment() );

		Attachment a = (Attachment) horAttachments.get (comp);
		if ( a.ulAttachment == null )
			a.ulAttachment = comp.getParent ();
		a.ulOffset = offset;
	}

	/**
	 * Sets a fixed vertical position of a component. No attachments
	 * will be made that can have influence from the current position.
	 * @param comp The component which position should be set.
	 * @param offset The number of pixels preceding the component.
	 */
	public void setY ( Component comp, int offset ) {
		if ( ! vertAttachments.containsKey (comp) )
			vertAttachments.put ( comp, new Attachment() );

		Attachment a = (Attachment) vertAttachments.get (comp);
		if ( a.ulAttachment == null )
			a.ulAttachment = comp.getParent ();
		a.ulOffset = offset;
	}



	/**
	 * Sets a preferred width of a component. The width may be defined
	 * relative to the component's parent or as a fixed length.
	 * @param comp The component which size should be set.
	 * @param width The preferred width.
	 * @param relative TRUE if width must be considered as a percentage of the
	 * 		parent's width (FALSE if otherwise)
	 */
	public void setWidth ( Component comp, int width, boolean relative ) {
		if ( relative && width > 100 )
			throw new IllegalArgumentException ("Width > 100% not allowed");
		if ( width < 0 )
			throw new IllegalArgumentException ("Negative width not allowed.");

		if ( ! horAttachments.containsKey (comp) )
			horAttachments.put ( comp, new Attachment() );

		Attachment a = (Attachment) horAttachments.get (comp);
		a.relSize = relative;
		a.size = width;
	}

	/**
	 * Returns the preferred width of a component. The width is returned
	 * relative to the parent width if necessary. If no size has ever been
	 * specified, the preferred size is returned instead.
	 * @param comp The component for which the preferred width should be
	 * 		returned.
	 * @return The preferred width.
	 */
	public int getWidth ( Component comp ) {
		if ( horAttachments.containsKey (comp) ) {
			Attachment a = (Attachment) horAttachments.get (comp);
			if ( a.size != -1 ) {
				if ( a.relSize )
					return (comp.getParent().getSize().width * a.size / 100);
				else
					return a.size;
			}
		}
		debug ("getwidth = "+comp.getPreferredSize().width);
		return comp.getPreferredSize().width;
	}


	/**
	 * Sets a preferred height of this component. The height may be defined
	 * relative to the component's parent or as a fixed length.
	 * @param comp The component which size should be set.
	 * @param height The preferred height.
	 * @param relative TRUE if height must be considered as a percentage of the
	 * 		parent's height (FALSE if otherwise)
	 */
	public void setHeight ( Component comp, int height, boolean relative ) {
		if ( relative && height > 100 )
			throw new IllegalArgumentException ("Height > 100% not allowed");
		if ( height < 0 )
			throw new IllegalArgumentException ("Negative height not allowed.");

		if ( ! vertAttachments.containsKey (comp) )
			vertAttachments.put ( comp, new Attachment() );

		Attachment a = (Attachment) vertAttachments.get (comp);
		a.relSize = relative;
		a.size = height;
	}

	/**
	 * Returns the preferred height of a component. The height is returned
	 * relative to the parent height if necessary. If no size has ever been
	 * specified, the preferred size is returned instead.
	 * @param comp The component for which the preferred height should be
	 * 		returned.
	 * @return The preferred height.
	 */
	public int getHeight ( Component comp ) {
		if ( vertAttachments.containsKey (comp) ) {
			Attachment a = (Attachment) vertAttachments.get (comp);
			if ( a.size != -1 ) {
				if ( a.relSize )
					return (comp.getParent().getSize().height * a.size / 100);
				else
					return a.size;
			}
		}
		debug ("getheight = "+comp.getPreferredSize().height);
		return comp.getPreferredSize().height;
	}



	/**
	 * Calculates the size of a component, taking all attachment constraints
	 * into account.
	 * @param attachments The set of attachments where <code>referenceComp</code>
	 *		is located.
	 * @param referenceComp The component the calculate the size for.
	 * @return The size that is needed to fullfill the attachment constraints.
	 */
	private int[] getPreferredSize ( Hashtable attachments, Component container, Component referenceComp, Vector path ) {
		// These flags are set only when an end is pinned to the container at a position that needs
		// scaling.
		boolean ulSelf = false, brSelf = false;

		// sanity check
		if ( container != referenceComp.getParent() )
			throw new RuntimeException ("Component with wrong parent.");

		// circular reference-check
		if ( path.contains (referenceComp) )
			throw new RuntimeException ("Circular reference in attachmentlayout.");
		path.addElement (referenceComp);

		Attachment attachments_ = (Attachment) attachments.get (referenceComp);

		// get preferred size
		int prefSize[] = new int[3];
		if ( attachments == horAttachments )				// horizontal
			if ( attachments_ != null && attachments_.size != -1 ) {
				if ( attachments_.relSize )
					prefSize[1] = ( referenceComp.getPreferredSize().width * 100 / attachments_.size );
				else
					prefSize[1] = attachments_.size;
			}
			else
				prefSize[1] = referenceComp.getPreferredSize().width;

		else												// vertical
			if ( attachments_ != null && attachments_.size != -1 ) {
				if ( attachments_.relSize )
					prefSize[1] = ( referenceComp.getPreferredSize().height * 100 / attachments_.size );
				else
					prefSize[1] = attachments_.size;
			}
			else
				prefSize[1] = referenceComp.getPreferredSize().height;


		// Without a record the component needs only its size, with no space before or after.
		if (attachments_ == null)
			return prefSize;				// if no explicit attachments: stick to preferred size

		prefSize[0] = attachments_.ulOffset;
		prefSize[2] = attachments_.brOffset;

		// Without a left/top target the stored offset is ignored.
		if ( attachments_.ulAttachment == null )
			prefSize[0] = 0;				// no attachment: no offset
		else if (  attachments_.ulAttachment == container ) {
			// A fraction of 0 pins the start to the container's own edge, which needs no scaling;
			// only a position further in does.
			if (attachments_.ulFraction != 0)
				ulSelf = true;
		}
		else {
			// attached to a sibling
			int[] us = getPreferredSize ( attachments,
										  container,
										  attachments_.ulAttachment,
										  path );
			// The path holds only the current chain of references. Removing the sibling after its
			// branch returns lets another branch reach the same sibling without it being taken for
			// a cycle.
			path.removeElement (attachments_.ulAttachment);

			// increase size of preferredSize to fit constraints
			prefSize[0] += us[0] + us[1] * attachments_.ulFraction / 100;
		}

		// Without a right/bottom target the stored offset is ignored.
		if ( attachments_.brAttachment == null )
			prefSize[2] = 0;
		else if ( attachments_.brAttachment == container ) {
			// A fraction of 100 pins the end to the container's far edge, which needs no scaling.
			if (attachments_.brFraction != 100)
				brSelf = true;
		}
		else {
			// attached to a sibling
			int[] br = getPreferredSize ( attachments, container, attachments_.brAttachment, path );
			path.removeElement (attachments_.brAttachment);

			// increase parentSize to fit constraints
			prefSize[2] += br[1] * (100-attachments_.brFraction) / 100 + br[2];
		}

		if ( ulSelf && brSelf ) {
			// If the right/bottom fraction is not above the left/top fraction, no container size
			// can satisfy both ends; this check also keeps the divisions below from dividing by
			// zero.
			if (attachments_.brFraction - attachments_.ulFraction <= 0)
				throw new RuntimeException ("Constraints conflict.");
			int prefsum = prefSize[0] + prefSize[1] + prefSize[2];
			// Both ends are pinned to the container, so the component with its offsets must fill
			// exactly (brFraction - ulFraction) percent of it. That makes the total prefsum * 100
			// / (brFraction - ulFraction), and each side takes its share of it. For example, with
			// fractions 25 and 75 and prefsum 100, the total is 200, and 50 is added before and 50
			// after.
			prefSize[0] += prefsum * attachments_.ulFraction / (attachments_.brFraction - attachments_.ulFraction);
			prefSize[2] += prefsum * (100 - attachments_.brFraction) / (attachments_.brFraction - attachments_.ulFraction);
		}

		else if ( ulSelf ) {
			if ( attachments_.ulFraction == 100 )
				throw new RuntimeException ("GUI component outside parent boundaries.");
			// Only the left/top end is pinned at ulFraction percent of the container, so
			// everything from there on must fill the remaining (100 - ulFraction) percent. For
			// example, with a fraction of 50 and a sum of 80, 80 is added before, giving a total
			// of 160 with the start at 80.
			prefSize[0] += (prefSize[0] + prefSize[1] + prefSize[2]) * attachments_.ulFraction / (100 - attachments_.ulFraction);
		}
		else if ( brSelf ) {
			if ( attachments_.brFraction == 0 )
				throw new RuntimeException ("GUI component outside parent boundaries.");
			// Only the right/bottom end is pinned at brFraction percent, so the sum must fill that
			// share and the rest goes after. For example, with a fraction of 75 and a sum of 60,
			// 20 is added after, giving a total of 80 with the end at 60.
			prefSize[2] += (prefSize[0] + prefSize[1] + prefSize[2]) * (100 - attachments_.brFraction) / attachments_.brFraction;
		}

		return prefSize;

	}



	/**
	 * Calculates the bounds of a component, taking all attachment constraints
	 * into account.
	 * @param attachments The set of attachments where <code>referenceComp</code>
	 *		is located.
	 * @param container The container the referenceComp is attached to.
	 * @param referenceComp The component the calculate the size for.
	 * @param containerWidth The inner width of <code>container</code>.
	 * @param path Vector in which all components already visited for
	 *		referenceComp are remembered. If <code>referenceComp</code> is in
	 *		this Vector as well, a circular reference is assumed.
	 * @return prefSize[0] = the left coordinate of referenceComp (measured
	 *		relative to container's inner upper left corner).<br>
	 *		prefSize[1] = the width of referenceComp.
	 */
	private int[] getBounds ( Hashtable attachments, Container container, Component referenceComp, int containerWidth, Vector path ) {
		// sanity check
		if ( container != referenceComp.getParent() )
			throw new RuntimeException ("Component with wrong parent.");

		// circular reference-check
		if ( path.contains (referenceComp) )
			throw new RuntimeException ("Circular reference in attachmentlayout.");
		path.addElement (referenceComp);

		Attachment attachments_ = (Attachment) attachments.get (referenceComp);

		// get preferred size
		int prefSize[] = new int[2];				// [0]=offset, [1]=width
		// The size is kept here because, when only the right/bottom end is attached, it is used to
		// place the start.
		int refSize;
		if ( attachments == horAttachments )
			refSize = getWidth ( referenceComp );
		else
			refSize = getHeight ( referenceComp );

		prefSize[1] = refSize;

		// Without a record the component sits at 0 with the size given by getWidth or getHeight.
		if (attachments_ == null) {
			return prefSize;				// if no explicit attachments: stick to preferred size
		}

		if ( attachments_.ulAttachment == null )
			prefSize[0] = 0;				// no attachment: no offset
		else if (  attachments_.ulAttachment == container )
			prefSize[0] = containerWidth * attachments_.ulFraction / 100 + attachments_.ulOffset;

		else {
			// find position of the sibling this component is attached to
			int[] us = getBounds ( attachments,
								   container,
								   attachments_.ulAttachment,
								   containerWidth,
								   path );
			path.removeElement (attachments_.ulAttachment);

			// The position lies ulFraction percent into the sibling, plus the offset. With the
			// default sibling fraction of 100, it is just past the sibling's end.
			prefSize[0] = us[0] + us[1] * attachments_.ulFraction / 100 + attachments_.ulOffset;
		}

		if ( attachments_.brAttachment == null )
			return prefSize;
		else if ( attachments_.brAttachment == container )
			prefSize[1] = containerWidth * attachments_.brFraction / 100 - attachments_.brOffset - prefSize[0];
		else {
			int[] br = getBounds ( attachments, container, attachments_.brAttachment, containerWidth, path );
			path.removeElement (attachments_.brAttachment);
			// The end lies brFraction percent into the sibling, less the offset. With the default
			// sibling fraction of 0, that is just before the sibling's start.
			prefSize[1] = br[0] + br[1] * attachments_.brFraction / 100 - attachments_.brOffset - prefSize[0];
		}

		// only the bottom/right side is attached: keep the size, move the position
		if ( attachments_.ulAttachment == null ) {
			// At this point prefSize[1] holds the attached right/bottom edge, measured from 0. The
			// start is moved back by the component's own size, which is kept. For example, an edge
			// of 300 and a refSize of 80 give a start of 220 and a size of 80.
			prefSize[0] = prefSize[1] - refSize;
			prefSize[1] -= prefSize[0];
		}

		return prefSize;

	}







	/**
	 * This record holds one axis of one component. The ul fields mean left or top, and the br
	 * fields mean right or bottom. Fractions are percentages of the target's extent, and offsets
	 * are in pixels.
	 */
	static class Attachment
	{
		Component				ulAttachment = null;
		int					 	ulOffset = 0, ulFraction = 0;

		Component				brAttachment = null;
		int						brOffset = 0, brFraction = 0;

		Component				centerAttachment = null;
		int						centerOffset = 0, centerFraction = 0;

		/**
		 * When relSize is true, size is a percentage from 0 to 100 of the parent's size.
		 */
		boolean					relSize = false;	// true: size in % of parent, false: fixed
		/**
		 * A size of -1 means no explicit size, so the component's preferred size is used.
		 */
		int						size = -1;			// -1 = preferred size
	}

}
