/*
 * Runs a modal dialog that walks through a list of local customers one at a time and lets the user
 * link each to a partner record found in the cloud. The constructor loads the first customer
 * through a one-item-per-page data provider. setLocalCustomer fills the left card and runs a
 * search that fills the right card. The Yes, No and Next handlers then advance the shared index
 * and call switchCustomerAnimated, which builds fresh cards and slides them in over the old ones.
 * After the last customer, the inherited yes() is called.
 */
package com.ralletor.bg.core.server.ui.customer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.animation.BG_TAbstractAnimator;
import com.ralletor.bg.core.server.ui.general.borders.BG_TDropShadowBorder;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollDataProvider;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPage;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBoxLayout;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.cloud.map.clt.CM_TIAMPartner;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The dialog keeps one shared cursor (mCustomerIndex, mCustomerCount) and one pair of card panels.
 * The button handlers, the status label and the animation all read and change them, so they must
 * stay in step.
 */
public class CU_TMatchMultipleDialog extends BG_TOptionDialog
{
	//------------------------------------------------------------------------
	// Class methods/members
	//-----------------------

	static 
	{
		// Registers the customer translation database when the class loads, before any constructor
		// calls Loc.translate with customer keys.
		Loc.addDatabase("customer");
	}

	/**
	 * Wraps plain ids in a provider that fetches each customer lazily by position. An empty list
	 * makes the constructor's first getPage(0, 1) call throw, because it reads element 0 of the id
	 * list.
	 */
	public static void matchAll(Window parent, List<String> customerIds)
	{
		CustomerDataProvider customerDataProvider =
				new CustomerDataProvider(customerIds);
		matchAll(parent, customerDataProvider);
	}

	private static void matchAll(
		Window parent,
		BG_IScrollDataProvider<J_TCustomerWrapper> customerDataProvider)
	{
		// The dialog is modal, so setVisible(true) blocks here until the user closes it. The
		// dialog is centred on the screen rather than on the parent, because null is passed to
		// setLocationRelativeTo.
		CU_TMatchMultipleDialog dialog =
			new CU_TMatchMultipleDialog(parent, customerDataProvider);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
	
	//------------------------------------------------------------------------
	// Instance methods/members
	//-----------------------

	private Icon mLinked;
	/**
	 * Shown when the right card's nodeId does not equal the local customer's cloud id, or when
	 * either side is missing.
	 */
	private Icon mNotLinked;

	private BG_TButton mYesButton;
	private BG_TButton mNoButton;
	private BG_TButton mPreviousButton;
	private BG_TButton mNextButton;

	/**
	 * The customer currently shown on the left. The Yes and No handlers write to or match against
	 * this object.
	 */
	private J_TCustomerWrapper mLocalCustomer;
	/**
	 * The best cloud hit for mLocalCustomer, or null when the search returned nothing. It decides
	 * whether Yes is enabled and which link icon is shown.
	 */
	private CM_TIAMPartner mEskoCloudCustomer;
	/**
	 * These card and link fields are replaced on every animated switch. Code that touches them
	 * must do so after switchCustomerAnimated has swapped them in.
	 */
	private BusinessCardPanel mLocalCustomerCard;

	private JLabel mLink;

	private BusinessCardPanel mEskoCloudCustomerCard;

	private BG_TSoftLabel mStatus;

	//------------------------------------------------------------------------
	// this contains all customers that need to be matched
	//-----------------------------------------------------

	private BG_IScrollDataProvider<J_TCustomerWrapper> mCustomerDataProvider;
	
	//------------------------------------------------------------------------
	// currently active customer index (in [0..mCustomerCount - 1])
	//-------------------------------------------------------------

	private int mCustomerIndex;
	/**
	 * The total reported by the first page. It is read once and not refreshed, so the index bounds
	 * rely on the id list staying the same while the dialog is open.
	 */
	private int mCustomerCount;
	
	/**
	 * Null until the first switch. Each handler checks isRunning() on it so that clicks arriving
	 * mid-slide cannot change the index or swap the cards twice.
	 */
	private SlideAnimator mSlideAnimator;

	private CU_TMatchMultipleDialog(
		Window parent,
		BG_IScrollDataProvider<J_TCustomerWrapper> customerDataProvider)
	{
		super(parent);

		setModal(true);
		setResizable(false);
		
		setTitle(Loc.translate("customer.title.matchmultiple"));
		{
			// Trims 4 pixels from the left and right content insets inherited from the option
			// dialog, which leaves more room for the two fixed-width cards.
			Insets contentInsets = getContentInsets();
			contentInsets.left -= 4;
			contentInsets.right -= 4;
			setContentInsets(contentInsets);
		}

		mLinked = new BG_TImageIcon("linked_1");
		mNotLinked = new BG_TImageIcon("linked_0");

		mPreviousButton = new BG_TButton(Loc.translate("customer.button.previous"));
		mNextButton = new BG_TButton(Loc.translate("customer.button.next"));

		// The question row shows "same customer?" followed by No and Yes. These are separate from
		// the dialog's own action buttons, whose Yes is relabelled Done further down.
		mNoButton = new BG_TButton(Loc.translate("applications.caption.NO"));
		mYesButton = new BG_TButton(Loc.translate("applications.caption.YES"));

		mStatus = new BG_TSoftLabel(" ");

		JPanel content;
		{
			BG_TParameterBox buttonBox = new BG_TParameterBox();
			{
				buttonBox.setBorder(new EmptyBorder(0, 0, 13, 0));

				buttonBox.add(Box.createHorizontalGlue());
				buttonBox.add(new JLabel(Loc.translate("customer.message.samecustomer") + " "));
				buttonBox.add(mNoButton);
				buttonBox.add(mYesButton);
				buttonBox.add(Box.createHorizontalGlue());
			}

			mLocalCustomerCard = new BusinessCardPanel();

			mLink = new JLabel();
			{
				mLink.setIcon(mNotLinked);
			}

			mEskoCloudCustomerCard = new BusinessCardPanel();

			JPanel cardsPanel = createCardsPanel(
				mLocalCustomerCard, mLink, mEskoCloudCustomerCard);

			content = new JPanel();
			{
				content.setLayout(new BorderLayout());

				content.add(buttonBox, BorderLayout.PAGE_START);
				content.add(cardsPanel, BorderLayout.CENTER);
			}

		}
		setContent(content);

		// The inherited Yes button becomes Done, so the user can end the session before reaching
		// the last customer.
		getYesButton().setText(Loc.translate("customer.button.done"));
		getYesButton().setVisible(true);

		mCustomerDataProvider = customerDataProvider;

		{
			// Asks for a page of size 1 at position 0. That fetches the first customer and also
			// supplies the total count used for navigation.
			BG_TScrollPage<J_TCustomerWrapper> page =
				mCustomerDataProvider.getPage(0, 1);

			// Previous, Next and the status text are added only when there are at least two
			// customers. With one customer the buttons are still wired and updated, but they are
			// never shown.
			if(page.getTotal() > 1)
			{
				addActionButton(mPreviousButton);
				addActionButton(mNextButton);

				addActionButton(Box.createHorizontalStrut(7));
				addActionButton(mStatus);
			}

			mPreviousButton.addActionListener(new PreviousActionHandler());
			mNextButton.addActionListener(new NextActionHandler());

			mNoButton.addActionListener(new NoActionHandler());
			mYesButton.addActionListener(new YesActionHandler());

			mCustomerIndex = 0;
			mCustomerCount = page.getTotal();

			updateStatus();

			// Must run after mCustomerIndex and mCustomerCount are set, because setLocalCustomer
			// calls updateActions, which reads both.
			setLocalCustomer(page.getHits().get(0));
		}
	}

	private JPanel createCardsPanel(
		BusinessCardPanel leftCard,
		JLabel linkLabel,
		BusinessCardPanel rightCard)
	{
		// Puts 5 pixels of padding on each side of the link icon so it does not touch the card
		// shadows. The same layout serves the first panel and every panel built for a slide.
		linkLabel.setBorder(new EmptyBorder(0, 5, 0, 5));

		JPanel cardsPanel = new JPanel();
		{
			cardsPanel.setLayout(new BG_TParameterBoxLayout());

			cardsPanel.add(leftCard);
			cardsPanel.add(linkLabel);
			cardsPanel.add(rightCard);
		}

		return cardsPanel;
	}

	private void setLocalCustomer(J_TCustomerWrapper localCustomer)
	{
		mLocalCustomer = localCustomer;

		// Builds the second address line as zip, a space, then city, with the space added only
		// when both are present. For example, zip "12345" and city "Springfield" give "12345
		// Springfield", and a null zip with city "Springfield" gives "Springfield".
		String address2 = mLocalCustomer.getZip();
		if(address2 == null)
		{
			address2 = "";
		}
		if((mLocalCustomer.getCity() != null) &&
			(! mLocalCustomer.getCity().isEmpty()))
		{
			if(! address2.isEmpty())
			{
				address2 += " ";
			}
			address2 += mLocalCustomer.getCity();
		}

		mLocalCustomerCard.setPhoto(BG_TImageIcon.LoadImageFor("linked_local"));
		mLocalCustomerCard.setName(mLocalCustomer.getName());
		mLocalCustomerCard.setId(mLocalCustomer.getId());
		mLocalCustomerCard.setStreet1(mLocalCustomer.getStreet1());
		mLocalCustomerCard.setStreet2(mLocalCustomer.getStreet2());
		mLocalCustomerCard.setCity(address2);
		mLocalCustomerCard.setCountry(mLocalCustomer.getCountry());

		// Runs a synchronous remote search on the calling thread. Any failure comes back as a
		// RuntimeException and aborts the customer switch, or the construction of the dialog.
		setEskoCloudCustomer(getMatchingEskoCloudCustomer(mLocalCustomer));

		// Runs after setEskoCloudCustomer so that Yes is enabled from the new match and not the
		// previous one.
		updateActions();
		updateLinkIcon();
	}

	private void setEskoCloudCustomer(CM_TIAMPartner eskoCloudCustomer)
	{
		mEskoCloudCustomer = eskoCloudCustomer;

		// The placeholder text is set on every call, even when a match exists. The placeholder
		// card is only shown when details are hidden.
		mEskoCloudCustomerCard.setPlaceholderText(Loc.translate("customer.info.nomatchfound"));

		if(eskoCloudCustomer == null)
		{
			// With no match, the card flips to its placeholder page and every detail field is
			// blanked. This keeps a previous customer's data from showing if the details page is
			// displayed again.
			mEskoCloudCustomerCard.setDetailsVisible(false);
			mEskoCloudCustomerCard.setPhoto(BG_TImageIcon.GetEmptyIcon(22, 22));
			mEskoCloudCustomerCard.setName("");
			mEskoCloudCustomerCard.setId("");
			mEskoCloudCustomerCard.setStreet1("");
			mEskoCloudCustomerCard.setStreet2("");
			mEskoCloudCustomerCard.setCity("");
			mEskoCloudCustomerCard.setCountry("");
		}
		else
		{
			// Same zip-plus-city rule as the local card, applied to the cloud address fields.
			String address2 = eskoCloudCustomer.getAddrZip();
			if(address2 == null)
			{
				address2 = "";
			}

			if((eskoCloudCustomer.getAddrCity() != null) &&
				(! eskoCloudCustomer.getAddrCity().isEmpty()))
			{
				if(! address2.isEmpty())
				{
					address2 += " ";
				}
				address2 += eskoCloudCustomer.getAddrCity();
			}

			mEskoCloudCustomerCard.setPhoto(BG_TImageIcon.LoadImageFor("linked_eskocloud"));
			mEskoCloudCustomerCard.setName(eskoCloudCustomer.getName());
			mEskoCloudCustomerCard.setId(eskoCloudCustomer.getId());
			mEskoCloudCustomerCard.setStreet1(eskoCloudCustomer.getAddrStreet1());
			mEskoCloudCustomerCard.setStreet2(eskoCloudCustomer.getAddrStreet2());
			mEskoCloudCustomerCard.setCity(address2);
			mEskoCloudCustomerCard.setCountry(eskoCloudCustomer.getAddrCountry());
			// The details page is made visible only after every field is filled, so the card never
			// shows a half-updated page.
			mEskoCloudCustomerCard.setDetailsVisible(true);
		}

		// Called again here because the link icon depends on the new match; setLocalCustomer also
		// calls it after this method returns.
		updateLinkIcon();
	}

	private class PreviousActionHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			if((mSlideAnimator != null) && mSlideAnimator.isRunning())
			{
				return;
			}

			// The Previous button is disabled at index 0, so this decrement does not go below zero
			// when triggered through that button.
			mCustomerIndex--;
			updateStatus();
			updateActions();

			// Passing false gives a positive-to-negative offset flip. The new panel starts one
			// dialog width to the left and slides right.
			switchCustomerAnimated(false);
		}
	}
	
	private class NextActionHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			if((mSlideAnimator != null) && mSlideAnimator.isRunning())
			{
				return;
			}

			mCustomerIndex++;
			updateStatus();
			updateActions();

			// An index equal to mCustomerCount means every customer has been visited, so the
			// dialog finishes instead of loading a page that does not exist.
			boolean last = (mCustomerIndex >= mCustomerCount);

			if(last)
			{
				yes();
			}
			else
			{
				switchCustomerAnimated(true);
			}
		}
	}

	private class NoActionHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			if((mSlideAnimator != null) && mSlideAnimator.isRunning())
			{
				return;
			}

			// Hands the current local customer to the single-customer match flow. The dialog
			// advances only when that call returns true; otherwise the user stays on the same
			// customer.
			boolean confirmed = CU_TMatchDialog.matchCustomer(
				CU_TMatchMultipleDialog.this, mLocalCustomer);
			if(confirmed)
			{
				mCustomerIndex++;
				updateStatus();
				updateActions();

				boolean last = (mCustomerIndex >= mCustomerCount);

				if(last)
				{
					yes();
				}
				else
				{
					switchCustomerAnimated(true);
				}
			}
		}
	}

	private class YesActionHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			if((mSlideAnimator != null) && mSlideAnimator.isRunning())
			{
				return;
			}

			// Yes is enabled only when a match exists, so mEskoCloudCustomer is non-null here when
			// reached through the button. The link stores the partner's nodeId together with the
			// current time and the user who made it.
			mLocalCustomer.setCloudId(mEskoCloudCustomer.getNodeId());
			mLocalCustomer.setCloudAt(new Date());
			mLocalCustomer.setCloudBy(UserInfo.Who().toString2());

			try
			{
				(BG_TResourceContainer.getInstance().
					getResource(J_TProxy.class)).
						UpdateCustomer(mLocalCustomer);
			}
			catch(Exception e)
			{
				// When the save fails, an error is shown and the method returns before the index
				// moves. The user stays on the same customer and can retry. The in-memory wrapper
				// keeps the new cloud fields, however.
				e.printStackTrace();
				Msg.err(CU_TMatchMultipleDialog.this,
					Loc.translate("cus.message.matchcustomerfailed"),
					e.getLocalizedMessage());
				return;
			}

			// Advancing after a successful save follows the same path as Next: step the index,
			// refresh the status and buttons, then either finish or slide in the next customer.
			mCustomerIndex++;
			updateStatus();
			updateActions();

			boolean last = (mCustomerIndex >= mCustomerCount);

			if(last)
			{
				yes();
			}
			else
			{
				switchCustomerAnimated(true);
			}
		}
	}
	
	//------------------------------------------------------------------------
	// this method will let the center panel slide in/out as a new one is loaded
	//--------------------------------------------------------------------------

	private void switchCustomerAnimated(boolean left)
	{
		// grab current center content
		//----------------------------

		JPanel oldPanel = (JPanel)
			((BorderLayout)((JComponent)getContent()).
				getLayout()).
				getLayoutComponent(BorderLayout.CENTER);
		
		// create new center content
		//--------------------------

		mLocalCustomerCard = new BusinessCardPanel();

		// Fresh card and link components are built before setLocalCustomer runs, so the new data
		// goes into the incoming panel. The outgoing panel keeps the previous customer visible
		// while it slides away.
		mLink = new JLabel();
		{
			mLink.setIcon(mNotLinked);
		}

		mEskoCloudCustomerCard = new BusinessCardPanel();

		JPanel newPanel = createCardsPanel(
			mLocalCustomerCard, mLink, mEskoCloudCustomerCard);

		// load new content
		//-----------------

		setLocalCustomer(
			mCustomerDataProvider.getPage(mCustomerIndex, 1).getHits().get(0));

		// compute the amount by which the content should change (move left or move right)
		//---------------------------------------------------------------------------------
		
		int offset = - getWidth();
		// The offset is minus the dialog width by default and plus the width when left is true.
		// With a 600-pixel-wide dialog, Next gives +600: the new panel starts 600 pixels to the
		// right and both panels move left.
		if(left)
		{
			offset = - offset;
		}
		
		// now wrap a slider around the new panel and the old panel
		//---------------------------------------------------------

		mSlideAnimator = new SlideAnimator(oldPanel, newPanel, offset);
		
		// now start the animation, it will last about half a second...
		//-------------------------------------------------------------

		mSlideAnimator.start(450);
	}
	
	/**
	 * Moves two panels by hand across the content area for the length of the animation. It then
	 * restores the content's BorderLayout with the new panel in the centre.
	 */
	private class SlideAnimator extends BG_TAbstractAnimator
	{
		/**
		 * A signed distance in pixels. Each tick subtracts the eased share of it from both panels'
		 * starting x.
		 */
		private int mOffset;

		private JPanel mOldPanel;
		private Rectangle mOldRectangle;

		private JPanel mNewPanel;
		private Rectangle mNewRectangle;

		private BorderLayout mLayout;
		
		public SlideAnimator(
			JPanel oldPanel, JPanel newPanel, int offset)
		{
			mOldPanel = oldPanel;
			mNewPanel = newPanel;
			mOffset = offset;
		}

		@Override
		public synchronized void start(long durationMillis)
		{
			JComponent content = (JComponent)getContent();
			mLayout = (BorderLayout)content.getLayout();

			// Removing the layout manager stops BorderLayout from resetting the bounds set by hand
			// on each tick. The new panel is added without a constraint for the same reason.
			content.setLayout(null);
			content.add(mNewPanel);

			// The new panel takes the old panel's bounds, shifted by mOffset. validate() lays out
			// its cards before it first appears.
			mNewPanel.setBounds(mOldPanel.getBounds());
			mNewPanel.setLocation(
				mNewPanel.getLocation().x + mOffset,
				mNewPanel.getLocation().y);
			mNewPanel.validate();
			
			mOldRectangle = mOldPanel.getBounds();
			mNewRectangle = mNewPanel.getBounds();

			super.start(durationMillis);
		}

		@Override
		public synchronized void stop()
		{
			JComponent content = (JComponent)getContent();
			// The new panel is removed and added again under the CENTER constraint. It was first
			// added while no layout manager was set, so BorderLayout would not otherwise know
			// where to place it.
			content.remove(mNewPanel);
			content.setLayout(mLayout);
			content.remove(mOldPanel);
			content.add(mNewPanel, BorderLayout.CENTER);

			super.stop();
		}

		protected void tick()
		{
			// ease-in/ease-out of the linear progress
			double progress = getProgress();
			// Maps linear progress onto an ease-in/ease-out curve that still runs from 0 to 1. For
			// example, 0.25 becomes 0.125 and 0.75 becomes 0.875.
			if(progress < 0.5)
			{
				progress = 2 * progress * progress;
			}
			else
			{
				progress = -1 + (4 - 2 * progress) * progress;
			}

			// Progress 0.5 with mOffset 600 gives 300, so both panels sit 300 pixels to the left
			// of where they started. At progress 1 the new panel lands exactly on the old panel's
			// original x.
			int offset = (int)(mOffset * progress);

			// Copies are moved instead of the stored rectangles, so each tick works from the
			// original positions and rounding errors do not add up.
			Rectangle old = new Rectangle(mOldRectangle);
			old.x -= offset;
			Rectangle fresh = new Rectangle(mNewRectangle);
			fresh.x -= offset;
			
			mOldPanel.setBounds(old);
			mNewPanel.setBounds(fresh);
		}
	}

	private void updateActions()
	{
		boolean previousDisabled = (mCustomerIndex == 0);
		mPreviousButton.setEnabled(! previousDisabled);

  		// Next is disabled on the last customer; Yes and No still advance past it to finish the
  		// dialog.
  		boolean nextDisabled = (mCustomerIndex >= mCustomerCount - 1);
		mNextButton.setEnabled(! nextDisabled);

		if(mEskoCloudCustomer == null)
		{
			mYesButton.setEnabled(false);
		}
		else
		{
			mYesButton.setEnabled(true);
		}
	}
	
	private void updateLinkIcon()
	{
		boolean linked = false;
		if((mEskoCloudCustomer != null) && (mLocalCustomer != null))
		{
			// Returns true only when the partner's nodeId equals the cloud id stored on the local
			// customer, for example one saved earlier through Yes.
			linked = mEskoCloudCustomer.getNodeId().equals(mLocalCustomer.getCloudId());
		}

		mLink.setIcon(linked ? mLinked : mNotLinked);
	}

	private void updateStatus()
	{
		int index = mCustomerIndex;
		// Clamps the number shown once the index has run one past the end. With 3 customers and
		// index 3, the translation receives 3 and 3 instead of 4 and 3.
		index = Math.min(index, mCustomerCount - 1);
		mStatus.setText(Loc.translate(
			"customer.status.matchingcustomer",
			index + 1,
			mCustomerCount));
	}

	private CM_TIAMPartner getMatchingEskoCloudCustomer(J_TCustomerWrapper localCustomer)
	{
		BG_IPredicate predicate;

		String customerReference = localCustomer.getCloudId();
		// An existing cloud id gives an exact nodeId lookup. Without one, a heuristic predicate
		// built from the local customer's data is used.
		if((customerReference != null) && (! customerReference.isEmpty()))
		{
			// existing link
			//--------------

			predicate = new BG_TComparisonPredicate(
				"nodeId",
				new BG_TStringRule(
					BG_TStringRule.Operator.IS,
					customerReference));
		}
		else
		{
			// fresh match
			//------------

			predicate = CU_TMatchUtilities.getDefaultPredicate(localCustomer);
		}

		JsonObject query = CU_TCloudCustomersFilter.getQueryClauseBuilder().
			createQueryClause(predicate);

		// A null query means the predicate produced no clause. Either way, the request also
		// requires partnerType to exist.
		if(query != null)
		{
			// if there is at least one specific clause, then add the other constraint:
			// * partnerType is present [bool/must/exists]
			
			JsonObject partnerTypeClause = Json.createObjectBuilder().
				add("exists", Json.createObjectBuilder().
					add("field", "ec_s@partnerType")).
					build();

			query = Json.createObjectBuilder().add("bool",
				Json.createObjectBuilder().add("must",
					Json.createArrayBuilder().
						add(partnerTypeClause).
						add(query))).
					build();
		}
		else
		{
			// if there is no specific clauses, then add a single clause:
			// * partnerType is present [bool/must/exists]
			
			query = Json.createObjectBuilder().add("bool",
				Json.createObjectBuilder().add("must",
					Json.createObjectBuilder().add("exists",
						Json.createObjectBuilder().add("field",
							"ec_s@partnerType")).
					build())).
				build();
		}

		// Asks for at most five hits starting at the first. Only the first hit is used, so the
		// search's ordering decides which partner is proposed.
		JsonObject requestBuilder = Json.createObjectBuilder().
			add("from", 0).
			add("size", 5).
			add("query", query).
			build();

		try
		{
			String request = requestBuilder.toString();
			List<CM_TIAMPartner> customers = new ArrayList<CM_TIAMPartner>();
			BG_TResourceContainer.getInstance().getResource(CM_TProxy.class)
				.ListCustomersInCloud(customers, request);
			if(customers.isEmpty())
			{
				return null;
			}
			return customers.get(0);
		}
		catch(Exception exception)
		{
			// Checked failures from the proxy are rethrown unchecked, so callers such as
			// setLocalCustomer and the constructor need no throws clause but still abort.
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Serves pages of size 0, which carry only the count, or size 1, which fetches one customer by
	 * id. Each call goes to the server again; nothing is cached.
	 */
	private static class CustomerDataProvider
		implements BG_IScrollDataProvider<J_TCustomerWrapper>
	{
		private List<String> mCustomerIds;

		public CustomerDataProvider(List<String> customerIds)
		{
			mCustomerIds = customerIds;
		}

		@Override
		public BG_TScrollPage<J_TCustomerWrapper> getPage(int index, int total)
		{
			if(total == 0)
			{
				// count only, no hits
				//--------------------

				return new BG_TScrollPage<J_TCustomerWrapper>(
						mCustomerIds.size(),
						index,
						new ArrayList<J_TCustomerWrapper>());
			}
			else if(total == 1)
			{
				// load one by id...
				//------------------

				try
				{
					 // Looks up the id at the given position. An index outside the list throws,
					 // and that is wrapped in the RuntimeException below.
					 J_TCustomerWrapper customer = (BG_TResourceContainer.getInstance().
							getResource(J_TProxy.class)).
								GetCustomer(mCustomerIds.get(index));

					List<J_TCustomerWrapper> hits = new ArrayList<J_TCustomerWrapper>();
					{
						hits.add(customer);
					}

					return new BG_TScrollPage<J_TCustomerWrapper>(
							mCustomerIds.size(),
							index,
							hits);
				}
				catch(Exception exception)
				{
					exception.printStackTrace();
					throw new RuntimeException(exception);
				}
			}
			else
			{
				// Any page size other than 0 or 1 is rejected; the dialog only ever asks for 1.
				throw new RuntimeException("the size should be 0 or 1");
			}
		}
	}

	/**
	 * A card with two CardLayout pages: details and a centred placeholder message. The first page
	 * added, details, is shown until setDetailsVisible(false) is called.
	 */
	private static class BusinessCardPanel extends JPanel
	{
		private JLabel mPlaceholder;

		private JLabel mPhoto;
		private JLabel mName;
		private JLabel mId;
		private JLabel mStreet1;
		private JLabel mStreet2;
		private JLabel mCity;
		private JLabel mCountry;

		public BusinessCardPanel()
		{
			setOpaque(false);
			// The drop shadow sits outside a 9-pixel white matte, so the text never touches the
			// shadow edge.
			setBorder(new CompoundBorder(new BG_TDropShadowBorder(), new MatteBorder(9, 9, 9, 9, Color.WHITE)));

			// placeholder part
			//-----------------

			mPlaceholder = new BG_TSoftLabel(" ");
			{
				mPlaceholder.setForeground(Color.LIGHT_GRAY);
				mPlaceholder.setFont(mPlaceholder.getFont().deriveFont(Font.BOLD, 17));
			}

			// details part
			//-------------

			mName = BG_TLabel.createValueLabel();
			{
				mName.setFont(mName.getFont().deriveFont(Font.BOLD));
			}

			mId = BG_TLabel.createValueLabel();
			{
				mId.setForeground(Color.GRAY);
			}

			mStreet1 = BG_TLabel.createValueLabel();
			mStreet2 = BG_TLabel.createValueLabel();
			mCity = BG_TLabel.createValueLabel();
			mCountry = BG_TLabel.createValueLabel();

			JPanel detailsText = new JPanel();
			{
				detailsText.setBorder(new EmptyBorder(11, 17, 0, 11));
				detailsText.setBackground(Color.WHITE);

				detailsText.setLayout(new BG_TPageBoxLayout(3));

				detailsText.add(mName, "Horizontal");

				detailsText.add(mId, "Horizontal");

				detailsText.add(Box.createVerticalStrut(5), "Horizontal");

				detailsText.add(mStreet1, "Horizontal");
				detailsText.add(mStreet2, "Horizontal");
				detailsText.add(mCity, "Horizontal");
				detailsText.add(mCountry, "Horizontal");

				// The vertical glue takes up the spare height, which keeps the text lines packed
				// at the top.
				detailsText.add(Box.createVerticalGlue(), "Vertical");
			}

			mPhoto = new JLabel(BG_TImageIcon.GetEmptyIcon(16, 16));
			{
				mPhoto.setOpaque(false);
				mPhoto.setBorder(new EmptyBorder(0, 0, 0, 0));
			}

			BG_TParameterBox photo = new BG_TParameterBox();
			{
				photo.add(Box.createHorizontalGlue());
				photo.add(mPhoto);
			}

			JPanel details = new JPanel();
			{
				details.setLayout(new BorderLayout());
				details.setBackground(Color.WHITE);

				details.add(detailsText, BorderLayout.CENTER);
				details.add(photo, BorderLayout.PAGE_END);
			}

			BG_TPageBox placeholder = new BG_TPageBox();
			{
				placeholder.setOpaque(true);
				placeholder.setBackground(Color.WHITE);
				placeholder.add(Box.createVerticalGlue(), "Vertical");
				placeholder.add(mPlaceholder, "None");
				placeholder.add(Box.createVerticalGlue(), "Vertical");

				placeholder.add(Box.createVerticalGlue(), "Vertical");
			}
			
			// detailed panel
			//---------------

			setLayout(new CardLayout());

			add(details, "details");
			add(placeholder, "placeholder");
		}

		public void setDetailsVisible(boolean visible)
		{
			if(visible)
			{
				((CardLayout)getLayout()).show(this, "details");
			}
			else
			{
				((CardLayout)getLayout()).show(this, "placeholder");
			}
		}

		public void setPlaceholderText(String placeholder)
		{
			// The text is XML-escaped before being wrapped in HTML, so characters such as < or &
			// in a translation are shown literally. The HTML wrapper lets the label centre and
			// wrap long messages.
			String html = StringEscapeUtils.escapeXml(placeholder);
			{
				html = "<html><p style=\"text-align: center;\">" + html + "</p></html>";
			}

			mPlaceholder.setText(html);
		}
		
		public void setPhoto(Icon icon)
		{
			mPhoto.setIcon(icon);
		}

		@Override
		public void setName(String name)
		{
			// Null or empty values become a single space, so the label keeps its line height and
			// the card layout does not collapse. The same rule applies to id, street1, city and
			// country.
			if((name == null) || name.isEmpty())
			{
				name = " ";
			}

			mName.setText(name);
		}
		
		public void setId(String id)
		{
			if((id == null) || (id.length() == 0))
			{
				id = " ";
			}

			mId.setText(id);
		}

		public void setStreet1(String street1)
		{
			if((street1 == null) || (street1.length() == 0))
			{
				street1 = " ";
			}

			mStreet1.setText(street1);
		}
		
		public void setStreet2(String street2)
		{
			mStreet2.setText(street2);

			// The second street line is hidden rather than padded when empty, so the lines below
			// move up.
			mStreet2.setVisible(
				(street2 != null) &&
				(! street2.isEmpty()));
		}
		
		public void setCity(String city)
		{
			if((city == null) || city.isEmpty())
			{
				city = " ";
			}

			mCity.setText(city);
		}
		
		public void setCountry(String country)
		{
			if((country == null) || (country.length() == 0))
			{
				country = " ";
			}

			mCountry.setText(country);
		}

		@Override
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}
		
		@Override
		public Dimension getPreferredSize()
		{
			Dimension size = super.getPreferredSize();
			size.width = 340;
			// Fixes the card at 340 pixels wide with a 1.75:1 aspect ratio, giving a height of 194
			// after truncation. The minimum and maximum sizes return this same size, so the layout
			// cannot stretch or shrink the card.
			size.height = (int)(size.width / 1.75);
			return size;
		}
		
		@Override
		public Dimension getMaximumSize()
		{
			return getPreferredSize();
		}
	}
}
