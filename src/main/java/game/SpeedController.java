/*
 * Adjusts an actor's speed each frame under one of three policies chosen by the static mode field.
 * Mode 0 eases toward the unit's speed stat and slows the leader near the end of progress, mode 1
 * accelerates hard to a fixed cap, and mode 2 accelerates up to four times the speed stat. All
 * three read the stats for ctx.target, floor reverse speed at minus the reverse limit, and drop
 * backward motion once progress reaches zero. Navigator calls applySpeedMode before moving an
 * actor by the resulting speed.
 */
package game;

public final class SpeedController {
   /**
    * Policy selector for applySpeedMode. Values other than 0, 1 and 2 leave speed unchanged.
    */
   static int mode;

   /**
    * Moves speed toward the unit's speed. It decelerates at 500 per time unit from above and
    * accelerates by the acceleration stat from below, never overshooting.
    */
   private static int clampSpeed(Actor2 actor, Pending ctx) {
      GameState state = ctx.target;
      int speed;
      // A speed already equal to the stat falls through both branches and is returned as is.
      if ((speed = actor.speed) > UnitStats.getSpeed(state)) {
         if ((speed -= FixedMath.fixedMultiply(FixedMath.toFixed(500), ctx.seconds)) < UnitStats.getSpeed(state)) {
            speed = UnitStats.getSpeed(state);
         }
      } else if (speed < UnitStats.getSpeed(state)) {
         speed += FixedMath.fixedMultiply(UnitStats.getAcceleration(state), ctx.seconds);
         if (speed > UnitStats.getSpeed(state)) {
            speed = UnitStats.getSpeed(state);
         }
      }

      return speed;
   }

   public static void applySpeedMode(Actor2 actor, Pending ctx) {
      GameState state;
      switch(mode) {
      case 0:
         state = ctx.target;
         int speed;
         // When reversing, the reverse brake stat pulls speed back toward zero. The result is capped at
         // the speed stat and floored at minus the reverse limit stat.
         if ((speed = actor.speed) < 0) {
            if ((speed += FixedMath.fixedMultiply(UnitStats.getReverseBrake(state), ctx.seconds)) > UnitStats.getSpeed(state)) {
               speed = UnitStats.getSpeed(state);
            }

            if (speed < -UnitStats.getReverseLimit(state)) {
               speed = -UnitStats.getReverseLimit(state);
            }
         } else if (state.leader == actor) {
            // limit is 100 in fixed point, so mid is 0.85 on the 1024 scale, and the leader slows
            // once progress reaches 85%.
            int limit = FixedMath.toFixed(100);
            int mid = FixedMath.fixedDivide(FixedMath.toFixed(85), limit);
            int progress;
            if ((progress = state.progress) >= mid) {
               // ramp falls from 1024 toward 0 as progress grows past mid, so speed blends from 70%
               // toward 40% of the top speed.
               int ramp = 1024 - FixedMath.ratio(mid, 1024, progress);
               int topSpeed;
               int fast = FixedMath.fixedMultiply(topSpeed = UnitStats.getSpeed(state), FixedMath.fixedDivide(FixedMath.toFixed(70), limit));
               // Halfway from 0.85 to 1, ramp is about 512, so speed is about 55% of the top
               // speed.
               if ((speed = FixedMath.lerp(FixedMath.fixedMultiply(topSpeed, FixedMath.fixedDivide(FixedMath.toFixed(40), limit)), fast, ramp)) > UnitStats.getSpeed(state)) {
                  speed = UnitStats.getSpeed(state);
               }

               if (speed < -UnitStats.getReverseLimit(state)) {
                  speed = -UnitStats.getReverseLimit(state);
               }
            } else if (speed != UnitStats.getSpeed(state)) {
               speed = clampSpeed(actor, ctx);
            }
         } else if (speed != UnitStats.getSpeed(state)) {
            speed = clampSpeed(actor, ctx);
         }

         // Backward motion is dropped once progress has run out.
         if (state.progress <= 0 && speed < 0) {
            actor.speed = 0;
         } else {
            actor.speed = speed;
         }
         break;
      case 1:
         state = ctx.target;
         // Mode 1 gains 5500 per unit of ctx.seconds going forward and caps at 150, both in fixed
         // point, regardless of the unit stats.
         if ((actor.speed < 0)) {
            actor.speed += FixedMath.fixedMultiply(UnitStats.getReverseBrake(state), ctx.seconds);
         } else {
            actor.speed += FixedMath.fixedMultiply(FixedMath.toFixed(5500), ctx.seconds);
         }

         if (actor.speed > FixedMath.toFixed(150)) {
            actor.speed = FixedMath.toFixed(150);
         }

         if (actor.speed < -UnitStats.getReverseLimit(state)) {
            actor.speed = -UnitStats.getReverseLimit(state);
         }

         if (state.progress <= 0 && actor.speed < 0) {
            actor.speed = 0;
         }
         break;
      case 2:
         state = ctx.target;
         if (actor.speed < 0) {
            actor.speed += FixedMath.fixedMultiply(UnitStats.getReverseBrake(state), ctx.seconds);
         } else {
            actor.speed += FixedMath.fixedMultiply(UnitStats.getAcceleration(state), ctx.seconds);
         }

         // Mode 2 caps forward speed at four times the speed stat.
         int cap = FixedMath.fixedMultiply(UnitStats.getSpeed(state), FixedMath.toFixed(4));
         if (actor.speed > cap) {
            actor.speed = cap;
         }

         if (actor.speed < -UnitStats.getReverseLimit(state)) {
            actor.speed = -UnitStats.getReverseLimit(state);
         }

         if (state.progress <= 0 && actor.speed < 0) {
            actor.speed = 0;
         }
      }

   }
}
