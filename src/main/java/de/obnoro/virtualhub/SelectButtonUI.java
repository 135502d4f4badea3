package de.obnoro.virtualhub;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

/** Fills the content area of a button while it is set to be filled, and paints the children as usual. */
public class SelectButtonUI extends BasicButtonUI {
	public static ComponentUI createUI(JComponent c) {
		return new SelectButtonUI();
	}
	
	@Override
	public void paint(Graphics g, JComponent c) {
		if (((AbstractButton) c).isContentAreaFilled()) {
			g.setColor(Color.decode("#444444"));
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
		}
		super.paint(g, c);
	}
}
