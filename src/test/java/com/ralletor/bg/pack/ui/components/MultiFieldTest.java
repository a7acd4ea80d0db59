package com.ralletor.bg.pack.ui.components;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Test;

public class MultiFieldTest {

	private static List<JTextField> boxes(MultiField field) {
		List<JTextField> boxes = new ArrayList<JTextField>();
		for (Component c : field.getComponents())
			if (c instanceof JTextField)
				boxes.add((JTextField) c);
		return boxes;
	}

	@Test
	public void textPastedIntoTheLastBoxIsKeptWhole() throws Exception {
		// a licence key row: 5 boxes of 6 characters, all empty
		MultiField field = new MultiField(5, 6);
		List<JTextField> boxes = boxes(field);
		assertEquals(5, boxes.size());

		// two boxes' worth pasted into the last box
		boxes.get(4).getDocument().insertString(0, "ABCDEFGHIJKL", null);

		assertEquals("ABCDEFGHIJKL", field.getText());
		assertEquals("ABCDEF", boxes.get(0).getText());
		assertEquals("GHIJKL", boxes.get(1).getText());
	}
}
