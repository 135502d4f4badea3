/*
 * Only the preferred size is computed here, and laying out is left to FlowLayout; inside a scroll
 * pane this gives a height that grows with the wrapped rows instead of one long row.
 */
package de.obnoro.virtualhub;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/** A FlowLayout whose preferred size wraps its rows to the width of the parent, such as a scroll pane's viewport. */
public class WrapLayout extends FlowLayout {
	private static final long serialVersionUID = 1L;
	
	public WrapLayout(int align) {
		super(align);
	}
	
	@Override
	public Dimension preferredLayoutSize(Container target) {
		synchronized (target.getTreeLock()) {
			Container parent = target.getParent();
			Insets insets = target.getInsets();
			// Uses the parent's width once it has one, else the target's own; the gap on each side
			// is taken off.
			int max = (parent != null && parent.getWidth() > 0 ? parent.getWidth() : target.getWidth()) - insets.left - insets.right - getHgap() * 2;
			int x = 0, rowHeight = 0, width = 0, height = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) continue;
				Dimension d = c.getPreferredSize();
				// A component starts a new row when the row already holds something and the
				// component would pass max; a component wider than max still gets a row of its
				// own.
				if (x > 0 && x + d.width > max) {
					height += rowHeight + getVgap();
					x = 0;
					rowHeight = 0;
				}
				x += d.width + getHgap();
				rowHeight = Math.max(rowHeight, d.height);
				width = Math.max(width, x);
			}
			// With a parent 100 wide and gaps of 5: max = 90, two 40-wide components fill x up to
			// 90, the third wraps, and the height is 35 + 30 + 10 = 75.
			return new Dimension(width + getHgap() + insets.left + insets.right, height + rowHeight + getVgap() * 2 + insets.top + insets.bottom);
		}
	}
	
	@Override
	public Dimension minimumLayoutSize(Container target) {
		// The minimum equals the preferred size, so the wrapped height also holds when a parent
		// asks for the minimum.
		return preferredLayoutSize(target);
	}
}
