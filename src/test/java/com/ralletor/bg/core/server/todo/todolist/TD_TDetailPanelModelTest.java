/*
 * Builds a detail panel model with a null proxy provider over two blank to-dos, and checks that
 * their outputs count as equal and that it gives no subject.
 */
package com.ralletor.bg.core.server.todo.todolist;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.util.Arrays;

import org.junit.Test;

/**
 * The model of the to-do detail panel for the selected to-dos.
 */
public class TD_TDetailPanelModelTest
{
	@Test
	public void selectedTodosWithoutSubject() throws Exception
	{
		// The cast gives the null argument the type PL_TProxyProvider.
		TD_TDetailPanelModel model = new TD_TDetailPanelModel((PL_TProxyProvider) null);
		model.setToDos(Arrays.asList(new TD_TTodoWrapper(), new TD_TTodoWrapper()));

		assertTrue(model.todoOutputsEqual());
		assertNull(model.getSubject());
	}
}
