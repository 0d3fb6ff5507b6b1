// Stand-in for the host's hover control: which object (attribute row, handle) the mouse is over.
package org.corebounce.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;

public class HoverObjectControl {
	public static final HoverObjectControl instance = new HoverObjectControl();
	public Object currentHover;
	public Color color;
	final List<MouseTrackListener> listeners = new ArrayList<>();

	public void addHoverListener(MouseTrackListener l) { listeners.add(l); }
	public void removeHoverListener(MouseTrackListener l) { listeners.remove(l); }

	public void mouseEnter(Object hover, Color color, MouseEvent e) {
		currentHover = hover;
		this.color = color;
		for (MouseTrackListener l : new ArrayList<>(listeners)) l.mouseEnter(e);
	}

	public void mouseExit(MouseEvent e) {
		currentHover = null;
		color = null;
		for (MouseTrackListener l : new ArrayList<>(listeners)) l.mouseExit(e);
	}
}
