/*
 * Eases animations: findFactor gives 1 - 0.5^(elapsed * 3.5e-8) since lastTime, reaching 0.5 after
 * about 28.6 million time units; a static switch forces 1.
 */
package com.esri.handles;

public class AnimData {

	public AnimData(long lastTime) {
		this.lastTime = lastTime;
	}

	long lastTime=-1;
	private static boolean isAnimationActive = true;

	public static void setAnimationActive(boolean isAnimationActive) {
		AnimData.isAnimationActive = isAnimationActive;
	}

	final public float findFactor(long now) {
		if (!isAnimationActive)
			return 1f;
		return 1f - (float) Math.pow(.5, ((now - lastTime) * 0.000000035d));
	}

}
