/*
 * Tracks one on-screen target with two live states: state 2 is an animated object that shakes when
 * hit, and state 3 is a bonus icon that pays points when hit. start() places the actor and picks
 * its state, and updateAttack() reacts to a marble striking it. updateMovement() computes the
 * shake offset, updateAnimation() advances frames and turns a finished state-2 actor into state 3,
 * and render() draws the result. Every update and draw method returns at once while the actor is
 * inactive, and the static scratch point holds a direction only during one shake calculation.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Actor
{

    private Point position;
    private Animation animation;
    private int hitCount;
    private int variant;
    private int radius;
    private boolean active;
    /**
     * enterState writes this: 0 after a reset, 2 for the animated target and 3 for the bonus icon.
     */
    public int state;
    /**
     * This is the remaining shake time, set to 800 on each hit and reduced by every update's
     * elapsed value.
     */
    private int countdown;
    private Point offset;
    private int hitAngle;
    private static Point scratch = new Point();

    public final int getState()
    {
        return state;
    }

    public final Point getPosition()
    {
        return position;
    }

    public final boolean isActive()
    {
        return active;
    }

    public final int getRadius()
    {
        return radius;
    }

    public Actor()
    {
        active = false;
        position = new Point();
        animation = null;
        hitCount = 0;
        variant = 0;
        countdown = 0;
        offset = new Point();
    }

    /**
     * Type 13 gives state 3 with a random icon variant, type 12 gives state 2 with a paused
     * animation, and type 10 clears everything to state 0; any other value changes nothing.
     */
    private void enterState(int newType)
    {
        switch (newType)
        {
            case 13:
                state = 3;
                hitCount = 0;
                radius = FixedMath.toFixed(GameAssets.progressIcons[0].getWidth() / 2);
                variant = Utils.randomInt(0, 3);
                break;

            case 12:
                state = 2;
                hitCount = 0;
                radius = FixedMath.toFixed(GameAssets.statusIcons[0].getHeight() / 2);
                int slot;
                // An animation already held is reused, and a new slot is taken only when none is
                // held. When no slot is free the actor stays in state 2 with no animation, so it
                // neither draws nor ever reaches state 3.
                if (animation == null && (slot = GameWorld.allocSlot()) != -1)
                {
                    animation = GameWorld.getSlot(slot);
                }
                if (animation != null)
                {
                    animation.setFrames(GameAssets.statusIcons, 125, false);
                    // The animation starts paused, and only the second hit in updateAttack
                    // releases it.
                    animation.paused = true;
                    System.out.println("animation " + animation.tag + " is paused");
                }
                offset.set(0, 0);
                break;

            case 10:
                state = 0;
                animation = null;
                hitCount = 0;
                radius = 0;
                variant = 0;
                countdown = 0;
                offset.set(0, 0);
                break;
        }
    }

    public final void copyPosition(Point point)
    {
        if (active)
        {
            point.x = position.x;
            point.y = position.y;
        }
    }

    public final void start(int newType, Point point)
    {
        // Countdown and offset are cleared here because only type 10 resets them inside
        // enterState.
        countdown = 0;
        offset.set(0, 0);
        enterState(newType);
        position.x = point.x;
        position.y = point.y;
        active = true;
    }

    public final void stop()
    {
        active = false;
        hitCount = 0;
        radius = 0;
        if (animation != null)
        {
            // Playing is cleared before the reference is dropped, which stops the slot's
            // animation.
            animation.playing = false;
            animation = null;
        }
    }

    public final void updateAttack(Actor2 marble)
    {
        if (!active)
        {
            return;
        }
        switch (state)
        {
            default:
                break;

            case 3:
            {
                // The marble is consumed whichever state was hit; in this state the bonus is
                // collected and the actor deactivates.
                OrbitSimulation.discard(marble);
                int n = 0;
                // Variants 0, 1 and 2 pay 300, 400 and 500 points; any other variant pays 0, and
                // the text is still spawned.
                switch (variant)
                {
                    default:
                        break;

                    case 0:
                        n = 300;
                        break;

                    case 1:
                        n = 400;
                        break;

                    case 2:
                        n = 500;
                        break;
                }

                ScoreBoard.spawnText(position.x, position.y, FixedMath.toFixed(30), 6, GameStrings.bonusLabel, 0, n, 0);
                ScoreBoard.addScore(n);
                GameFlow.clearPendingEvent();
                active = false;
                if (animation != null)
                {
                    animation.playing = false;
                    animation = null;
                }
                break;
            }

            case 2:
            {
                // Each hit restarts the full 800 shake in the direction of that hit, even while an
                // earlier shake is still running.
                hitAngle = marble.angle;
                countdown = 800;
                OrbitSimulation.discard(marble);
                hitCount++;
                // After the first hit nothing plays; from the second hit on, the animation runs
                // until it finishes, and updateAnimation then turns the actor into the bonus.
                if (hitCount >= 2 && animation != null)
                {
                    animation.paused = false;
                    System.out.println("animation " + animation.tag + " is unpaused");
                }
                break;
            }
        }
    }

    public final void updateMovement(Pending evt)
    {
        if (!active)
        {
            return;
        }
        if (state != 2)
        {
            return;
        }
        if (countdown > 0)
        {
            int start = 0;
            // The duration is 800 in fixed point, matching the countdown set on a hit, so progress
            // follows the remaining shake time.
            int duration = FixedMath.toFixed(800);
            int remaining = FixedMath.toFixed(countdown);
            int progress = FixedMath.ratio(start, duration, remaining);
            int frequency = 368640;
            int cycles = FixedMath.toFixed(4);
            frequency = FixedMath.fixedMultiply(frequency, cycles);
            int wave = FixedMath.sin(FixedMath.fixedMultiply(progress, frequency));
            int half = 512;
            int t = FixedMath.fixedMultiply(progress, half);
            int halfOffset = 512;
            // At t = 0.5 the curve below is 0.75 - 0.25 - 0.5 = 0, and at t = 1 it is 3 - 2 - 0.5
            // = 0.5.
            t += halfOffset;
            // smoothstep-like curve: 3t^2 - 2t^3 - 0.5
            int squared = FixedMath.fixedMultiply(t, t);
            int cubed = FixedMath.fixedMultiply(squared, t);
            int two = FixedMath.toFixed(2);
            cubed = FixedMath.fixedMultiply(two, cubed);
            int curve = FixedMath.toFixed(3);
            curve = FixedMath.fixedMultiply(curve, squared);
            curve -= 512;
            curve = (-cubed + curve);
            // The curve is doubled, multiplied by the sine wave and doubled again, so at a curve
            // of 0.5 the shake reaches twice the wave value.
            int amplitude = FixedMath.fixedMultiply(curve, FixedMath.toFixed(2));
            amplitude = FixedMath.fixedMultiply(amplitude, wave);
            amplitude = FixedMath.fixedMultiply(amplitude, FixedMath.toFixed(2));
            // The offset scales the x and y of scratch, filled from the hit angle, by the
            // amplitude.
            scratch.setAngle(hitAngle);
            offset.x = FixedMath.fixedMultiply(scratch.x, amplitude);
            offset.y = FixedMath.fixedMultiply(scratch.y, amplitude);
            countdown -= evt.elapsed;
        }
        else
        {
            offset.set(0, 0);
        }
    }

    public final void updateAnimation(Pending evt)
    {
        if (!active)
        {
            return;
        }
        if (state == 2 && animation != null)
        {
            // A finished animation is stopped and released, and the actor then becomes a state-3
            // bonus icon at the same position.
            if (animation.finished)
            {
                animation.playing = false;
                animation = null;
                enterState(13);
            }
            else
            {
                animation.advance(evt.elapsed);
            }
        }
    }

    public final void render(Graphics g)
    {
        if (!active)
        {
            return;
        }
        switch (state)
        {
            case 2:
            {
                // Only the animated target gets the shake offset; state 3 draws at the plain
                // position.
                int screenX = FixedMath.fromFixed(position.x + offset.x);
                int screenY = FixedMath.fromFixed(position.y + offset.y);
                if (animation != null)
                {
                    animation.drawCurrent(g, screenX, screenY);
                }
                break;
            }

            case 3:
                int screenX = FixedMath.fromFixed(position.x);
                int screenY = FixedMath.fromFixed(position.y);
                GameAssets.progressIcons[variant].drawAnchored(g, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                break;
        }
    }

    public final void renderShadow(Graphics g)
    {
        if (!active)
        {
            return;
        }
        int screenX = FixedMath.fromFixed(position.x);
        int screenY = FixedMath.fromFixed(position.y);
        // The shadow is drawn for every active actor, whatever its state, at the position without
        // the shake.
        GameAssets.tipLabel.drawAnchored(g, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
    }
}
