/*
 * A Window menu type that adds no members to BG_TWindowMenu.
 */
package com.ralletor.bg.core.server.ui.pilot2.menus;

import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;

public class PL_TWindowMenu
    extends BG_TWindowMenu
{
}
