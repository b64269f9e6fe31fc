package game;

/**
 * Eases limiter.velX from 0 toward a target over duration time units.
 */
final class Throttle {
	private static final int maxScreenSize = Control.canvasWidth > Control.canvasHeight ? Control.canvasWidth : Control.canvasHeight;
	private int currentValue;
	private int targetValue;
	private int endValue;
	private int duration;
	private int elapsed;
	public Vec2 limiter;

	public final int getCurrentValue() { return this.currentValue; }

    public final void setCurrentValue(final int currentValue) { this.currentValue = currentValue; }

    public final void setTargetValue(final int targetValue) { this.targetValue = targetValue; }

    public final int getTargetValue()
    {
        return this.targetValue;
    }

    public Throttle() { this.limiter = new Vec2(); }

	/**
	 * duration is the time span and endValue the end value. An endValue of -1 means twice the larger
	 * screen side.
	 */
	public final void setRange(final int endValue, final int duration) {
		this.currentValue = -1;
		this.limiter.velX = 0;
		this.elapsed = 0;
		this.endValue = endValue;
		this.duration = duration;
	}

	public final void step(final Pending pending) {
		// Once elapsed reaches duration, the limiter is switched off and reset to 0.
		if (this.elapsed < this.duration) {
			this.elapsed += pending.elapsed;
			final int progress = FixedMath.ratio(0, this.duration, this.elapsed);
			// Progress is scaled by 512 before the cubic, then doubled after it.
			final int t = FixedMath.fixedMultiply(progress, 512);
			final int t2 = FixedMath.fixedMultiply(t, t);
			final int t3 = FixedMath.fixedMultiply(t2, t);

			// Cubic easing: (3t^2 - 2t^3) scaled by 2
            final int eased = FixedMath.fixedMultiply(-FixedMath.fixedMultiply(FixedMath.toFixed(2), t3) + FixedMath.fixedMultiply(FixedMath.toFixed(3), t2), FixedMath.toFixed(2));

			if (this.endValue == -1) {
				final int span = maxScreenSize << 1;
				this.limiter.velX = FixedMath.lerp(0, FixedMath.toFixed(span), eased);
			}
			else {
				this.limiter.velX = FixedMath.lerp(0, this.endValue, eased);
			}
		}
		else {
			this.limiter.active = false;
			this.limiter.velX = 0;
		}
	}
}
