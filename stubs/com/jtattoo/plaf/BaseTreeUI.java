// Stand-in for JTattoo's com.jtattoo.plaf.BaseTreeUI: no served JTattoo version has the public fields
// paintHorizontalLine / paintVerticalLine that VirtualHub sets. It comes before the JTattoo jar on the class path.
package com.jtattoo.plaf;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTreeUI;

public class BaseTreeUI extends BasicTreeUI {
	public boolean paintHorizontalLine = true;
	public boolean paintVerticalLine = true;
	
	public static ComponentUI createUI(JComponent c) {
		return new BaseTreeUI();
	}
	
	@Override
	protected void paintVerticalLine(Graphics g, JComponent c, int x, int top, int bottom) {
		if (paintVerticalLine) drawDashedVerticalLine(g, x, top, bottom);
	}
	
	@Override
	protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
		if (paintHorizontalLine) drawDashedHorizontalLine(g, y, left, right);
	}
}
