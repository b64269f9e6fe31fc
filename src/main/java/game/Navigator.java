/*
 * Moves a track actor along its route each frame. updateNavigation drives free movement: it checks
 * the entry ahead on the route, lets SpeedController set the speed, moves forward or back by speed
 * times time, and may destroy the actor. runState instead switches on a static state shared by all
 * callers, set through setState or overwritten by updateNavigation, to brake, reverse or hold a
 * gap behind the entry ahead. Both update the heading only while segmentIndex is at least -1 and
 * below the track's last segment index.
 */
package game;

final class Navigator {
   /**
    * Shared movement state for runState. updateNavigation overwrites it with 1, 3 or 4 whenever it
    * moves the actor.
    */
   private static int state;
   private static Point tmpPointA = new Point();
   private static Point tmpPointB = new Point();

   public static void setState(int value) {
      state = value;
   }

   public static void updateNavigation(Actor2 actor, Pending ctx) {
      GameState target = ctx.target;
      Link end = target.chain;
      boolean canSwitch = true;
      int radius = actor.radius;
      Link link = actor.route;
      Link prev = link.prev;
      Link next = link.next;
      // With no successor before the chain's end, the actor may not move this frame.
      if (next == end) {
         canSwitch = false;
      } else if (prev != end && prev.entry.state != 5) {
         PointMath.copyPosition(actor, tmpPointA);
         OrbitSimulation.computePosition(prev.entry, tmpPointB, target);
         int prevSegment;
         // The entry ahead blocks the move if it is further along by segment, or at the same segment
         // with a greater segmentOffset, or if the two are within twice the radius of each other.
         if ((prevSegment = prev.entry.segmentIndex) > actor.segmentIndex) {
            canSwitch = false;
         } else if (prevSegment == actor.segmentIndex && prev.entry.segmentOffset > actor.segmentOffset) {
            canSwitch = false;
         } else if (Geometry.withinRadius(tmpPointA.x, tmpPointA.y, radius, tmpPointB.x, tmpPointB.y, radius)) {
            canSwitch = false;
         }

         prev.entry.checked = 1;
      }

      // prev.entry can be null when prev is the chain end. When the actor is pushed, it also moves
      // past a state 5 predecessor.
      if ((prev.entry == null || prev.entry.state != 5 || actor.pushed) && canSwitch) {
         // A push ends once the actor is moving forward again.
         if (actor.pushed && actor.speed > 0) {
            actor.pushed = false;
         }

         SpeedController.applySpeedMode(actor, ctx);
         // Distance is speed times elapsed time. Negative speed moves backward, and the sign picks
         // the state: 1 for forward, 3 for pushed reverse, 4 for unpushed reverse.
         int distance = FixedMath.fixedMultiply(actor.speed, ctx.seconds);
         if (actor.speed >= 0) {
            state = 1;
            OrbitSimulation.advanceAlong(actor, target, actor.segmentIndex, actor.segmentOffset, distance);
         } else {
            if (actor.pushed) {
               state = 3;
            } else {
               state = 4;
            }

            // Negating turns the backward distance positive, and a zero distance skips the move.
            if (-distance > 0) {
               OrbitSimulation.advanceBack(actor, target, actor.segmentIndex, actor.segmentOffset, -distance);
            }
         }

         // Backing past the start clamps the index to -1.
         if (actor.segmentIndex < 0) {
            actor.segmentIndex = -1;
         }

         if (actor.segmentIndex >= -1 && actor.segmentIndex < TrackMotion.lastSegmentIndex(target)) {
            OrbitSimulation.updateHeading(actor, target);
         }
      }

      // If the actor may move and has a successor, it is destroyed when that successor's state is
      // 0 or 1. Otherwise it is destroyed unless its own state is 14.
      if ((canSwitch && link.next != end) ? link.next.entry.state == 0 || link.next.entry.state == 1 : actor.state != 14) {
         OrbitSimulation.destroy(actor);
      }
   }

   public static void runState(Actor2 actor, Pending ctx) {
      switch(state) {
      case 0: {
         GameState target = ctx.target;
         // Once the track state reaches 2, the actor leaves state 0 and behaves like updateNavigation with
         // speed mode 0.
         if (target.state == 2) {
            // The 4 set here is overwritten by 1, 3 or 4 below, depending on the sign of the
            // speed.
            state = 4;
            SpeedController.mode = 0;
            SpeedController.applySpeedMode(actor, ctx);
            int distance = FixedMath.fixedMultiply(actor.speed, ctx.seconds);
            if (actor.speed >= 0) {
               state = 1;
               OrbitSimulation.advanceAlong(actor, target, actor.segmentIndex, actor.segmentOffset, distance);
            } else {
               if (actor.pushed) {
                  state = 3;
               } else {
                  state = 4;
               }

               if (-distance > 0) {
                  OrbitSimulation.advanceBack(actor, target, actor.segmentIndex, actor.segmentOffset, -distance);
               }
            }

            if (actor.segmentIndex < 0) {
               actor.segmentIndex = -1;
            }
         } else if (actor.pushed) {
            if (actor.speed >= 0) {
               actor.pushed = false;
               actor.speed = 0;
            }

            if (actor.speed < 0) {
               actor.speed += FixedMath.fixedMultiply(UnitStats.getReverseBrake(target), ctx.seconds);
               if (actor.speed < -UnitStats.getReverseLimit(target)) {
                  actor.speed = -UnitStats.getReverseLimit(target);
               }

               int distance = FixedMath.fixedMultiply(actor.speed, ctx.seconds);
               state = 3;
               if (-distance > 0) {
                  OrbitSimulation.advanceBack(actor, target, actor.segmentIndex, actor.segmentOffset, -distance);
               }
            }
         } else {
            actor.speed = 0;
            state = 1;
         }

         if (actor.segmentIndex >= -1 && actor.segmentIndex < TrackMotion.lastSegmentIndex(target)) {
            OrbitSimulation.updateHeading(actor, target);
         }
         break;
      }
      // Keeps the actor a set distance behind the entry ahead, measured from that entry's segment
      // position rather than the actor's own.
      case 1: {
         GameState target = ctx.target;
         Link ahead = actor.route.prev;
         int radius = actor.radius;
         int doubled = radius << 1;
         int distance = doubled;
         int aheadState;
         if ((aheadState = ahead.entry.state) == 5 || aheadState == 6) {
            int countdown = ahead.entry.countdown;
            // Following a state 5 or 6 entry, the gap shrinks from twice the radius toward one
            // radius as countdown rises to 300.
            distance = FixedMath.lerp(radius, doubled, 1024 - FixedMath.ratio(0, FixedMath.toFixed(300), FixedMath.toFixed(countdown)));
         }

         // By the rule above, a countdown of 150 gives a ratio near one half, so the gap is about
         // 1.5 radii.
         OrbitSimulation.advanceAlong(actor, target, ahead.entry.segmentIndex, ahead.entry.segmentOffset, distance);
         if (actor.segmentIndex >= -1 && actor.segmentIndex < TrackMotion.lastSegmentIndex(target)) {
            OrbitSimulation.updateHeading(actor, target);
         }
         break;
      }
      case 2: {
         GameState target = ctx.target;
         // Row target.state, column 4 of UnitStats.table is the deceleration, and the result is floored
         // at minus the reverse limit stat.
         actor.speed -= FixedMath.fixedMultiply(UnitStats.table[target.state][4], ctx.seconds);
         if (actor.speed < -UnitStats.getReverseLimit(target)) {
            actor.speed = -UnitStats.getReverseLimit(target);
         }

         int distance;
         // The distance uses the absolute speed, so this state only ever moves backward, whatever
         // the sign of speed.
         if ((distance = FixedMath.fixedMultiply(Math.abs(actor.speed), ctx.seconds)) > 0) {
            OrbitSimulation.advanceBack(actor, target, actor.segmentIndex, actor.segmentOffset, distance);
         }

         if (actor.segmentIndex >= -1 && actor.segmentIndex < TrackMotion.lastSegmentIndex(target)) {
            OrbitSimulation.updateHeading(actor, target);
         }
         break;
      }
      // States 3 and 4 both hold the actor exactly two radii behind the entry ahead.
      case 3: {
         GameState target = ctx.target;
         Link link = actor.route.prev;
         int ahead = actor.radius << 1;
         OrbitSimulation.advanceAlong(actor, target, link.entry.segmentIndex, link.entry.segmentOffset, ahead);
         if (actor.segmentIndex >= -1 && actor.segmentIndex < TrackMotion.lastSegmentIndex(target)) {
            OrbitSimulation.updateHeading(actor, target);
         }
         break;
      }
      case 4: {
         GameState target = ctx.target;
         Link link = actor.route.prev;
         int path = actor.radius << 1;
         OrbitSimulation.advanceAlong(actor, target, link.entry.segmentIndex, link.entry.segmentOffset, path);
         if (actor.segmentIndex >= -1 && actor.segmentIndex < TrackMotion.lastSegmentIndex(target)) {
            OrbitSimulation.updateHeading(actor, target);
         }
         break;
      }
      default:
         break;
      }

   }
}
