/*
 * Supplies a string rule renderer with the names of all users known to UserInfo. It also supplies
 * the shared button icon and a translated prompt and column label from the filter localization
 * database. The name list is rebuilt on every getStrings call.
 */
package com.ralletor.bg.core.server.ui.filter.filterrenderer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.dorviza.server.auth.clt.A_TUser;

import java.util.List;

import javax.swing.Icon;

public class FV_TOperatorStringRuleRenderer extends BG_TStringRuleRenderer
{
	static
	{
		Loc.addDatabase("filter");
	}

	public FV_TOperatorStringRuleRenderer()
	{
		super(new UserStringProvider());
	}

	private static class UserStringProvider implements BG_IStringProvider
	{
		@Override
		public Icon getIcon()
		{
			return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
		}

		@Override
		public String getMessage()
		{
			return Loc.translate("filter.label.SELECT_ONE_ORE_MORE_USERS");
		}

		@Override
		public String getAttributeName()
		{
			return Loc.translate("filter.column.USER");
		}

		@Override
		public String[] getStrings()
		{
			return getUserNames();
		}

		private static String[] getUserNames()
		{
			try
			{
				// Each element is cast to A_TUser below, so the output keeps the list's order and
				// length; three users give a three-name array.
				List userList = UserInfo.getAllUsers();
				String[] userNames = new String[userList.size()];
				for (int i = 0; i < userList.size(); ++i)
				{
					A_TUser user = (A_TUser) userList.get(i);
					userNames[i] = user.getName();
				}
				return userNames;
			}
			catch (Exception ex)
			{
				// Any failure, including a failed cast, drops the names collected so far and
				// returns an empty array.
				ex.printStackTrace();
				return new String[0];
			}
		}
	}
}
