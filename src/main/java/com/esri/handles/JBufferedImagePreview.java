/*
 * Debug window that shows one BufferedImage on a red background, drawn upside down.
 */
package com.esri.handles;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

public class JBufferedImagePreview extends JFrame {

	private static final long serialVersionUID = -984496094040843892L;

	BufferedImage image;

	public JBufferedImagePreview() {
		setSize(150, 150);
		setVisible(true);
	}

	public void setImage(BufferedImage image) {
		this.image = image;
		setSize(image.getWidth() + 50, image.getHeight() + 50);
		repaint();
		requestFocus();
	}

	@Override
	public void paint(Graphics g) {
		g.setColor(Color.red);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (image != null) {
			// A negative height flips the image vertically: its bottom row is drawn at y 30, so
			// the top row ends up lowest.
			g.drawImage(image, 10, 30 + image.getHeight(), image.getWidth(), -image.getHeight(), null);
		}
	}

}
