/*
 * Checks three helpers without a database or a window: wrapping and cutting names, binary sizes
 * with the German decimal comma, and the height WrapLayout gives to wrapped rows.
 */
package de.obnoro.virtualhub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class AssistantTest {
	@Test
	void shortenFileNameBreaksAndCutsTheName() {
		assertEquals("a.txt", Assistant.shortenFileName(new File("a.txt"), 15, 2));
		assertEquals("abcdefghijklmno<br>pq.txt", Assistant.shortenFileName(new File("abcdefghijklmnopq.txt"), 15, 2));
		// 36 + 4 = 40 characters pass the limit of 30, so 27 are kept and "..." is added, which
		// breaks into two lines of 15.
		assertEquals("abcdefghijklmno<br>pqrstuvwxyz0...", Assistant.shortenFileName(new File("abcdefghijklmnopqrstuvwxyz0123456789.txt"), 15, 2));
	}
	
	@Test
	void formatBinarySizeUsesBinaryUnits() {
		assertEquals("512 B", Assistant.formatBinarySize(512, 2));
		assertEquals("1,50 KiB", Assistant.formatBinarySize(1536, 2));
		assertEquals("3,0 GiB", Assistant.formatBinarySize(3L << 30, 1));
	}
	
	@Test
	void wrapLayoutWrapsRowsToTheParentsWidth() {
		JPanel parent = new JPanel(null), view = new JPanel(new WrapLayout(FlowLayout.LEFT));
		parent.add(view);
		parent.setSize(100, 100);
		for (int i = 0; i < 3; i++) {
			JPanel button = new JPanel();
			button.setPreferredSize(new Dimension(40, 30));
			view.add(button);
		}
		// The parent 100 wide leaves 90 for the rows, so two 40-wide panels fit in a row and the
		// third wraps: two rows of 30, one gap between them and one above and below.
		assertEquals(2 * 30 + 5 + 2 * 5, view.getPreferredSize().height);
	}
}
