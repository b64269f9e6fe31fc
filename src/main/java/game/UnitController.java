/*
 * Acts for track actors. handleAction and runAction apply a special effect, chosen by kind, to an
 * actor at waypoint 7; in GameFlow state 12, handleAction discards the actor instead and runAction
 * skips it. updateMotion places an actor before or after its leader in the leader's route list. It
 * projects both actors' previous positions along their recent movement, scaled by speed over
 * tick.elapsed, compares the result with the segment frame from TrackMotion and relinks the actor.
 * The static scratch Points are shared by every call, so no Points are allocated per tick.
 */
package game;

public final class UnitController {
   /**
    * Within a call, each scratch point is written before it is read.
    */
   private static Point scratchA = new Point();
   private static Point scratchB = new Point();
   private static Point scratchC = new Point();
   private static Point scratchD = new Point();
   private static Point scratchE = new Point();
   private static Point scratchF = new Point();
   private static Point scratchG = new Point();
   private static Point scratchH = new Point();
   private static Point scratchI = new Point();
   private static Point scratchJ = new Point();
   private static Point scratchK = new Point();
   private static Point scratchL = new Point();
   private static Point scratchM = new Point();
   private static Point scratchN = new Point();
   private static Point scratchO = new Point();
   private static Point scratchP = new Point();
   private static Point scratchQ = new Point();
   private static Point scratchR = new Point();
   private static Point scratchS = new Point();
   private static Point scratchT = new Point();
   private static Point scratchU = new Point();
   private static Point scratchV = new Point();
   private static Point scratchW = new Point();

   /**
    * Setting waypoint 0 and kind -1 is how the action methods mark an actor as handled.
    */
   public static void setUnitState(Actor2 actor, int waypoint, int kind) {
      actor.waypoint = waypoint;
      actor.kind = kind;
   }

   public static void handleAction(Actor2 actor, Actor2 leader, GameState track, Pending tick, int speed) {
      // Only waypoint 7 with kind 0, 1 or 2 is handled here; anything else prints a message and
      // falls through to updateMotion.
      if(actor.waypoint == 7) {
         switch(actor.kind) {
            case 0:
               // In state 12, each kind discards the actor without applying its effect.
               if(GameFlow.getState() != 12) {
                  int cannonIndex;
                  // allocCannon returns -1 when no cannon is free; the cannon is then skipped, but
                  // the event is still cleared and the actor discarded.
                  if((cannonIndex = GameWorld.allocCannon()) != -1) {
                     PointMath.copyPosition(leader, scratchA);
                     Throttle cannon = GameWorld.getCannon(cannonIndex);
                     cannon.setTargetValue(0);
                     PointMath.setPosition(cannon.limiter, scratchA.x, scratchA.y);
                     // The range is the width of frameIcons[0] × 13/4 in fixed point; a width of
                     // 16 gives toFixed(52).
                     cannon.setRange(FixedMath.toFixed(GameAssets.frameIcons[0].getWidth() * 13 / 4), 700);
                  }

                  GameFlow.clearPendingEvent();
               }

               OrbitSimulation.discard(actor);
               return;
            case 1:
               if(GameFlow.getState() != 12) {
                  int cannonIndex;
                  if((cannonIndex = GameWorld.allocCannon()) != -1) {
                     PointMath.copyPosition(leader, scratchA);
                     Throttle cannon = GameWorld.getCannon(cannonIndex);
                     cannon.setTargetValue(1);
                     PointMath.setPosition(cannon.limiter, scratchA.x, scratchA.y);
                     // Kind 1's cannon gets a range of -1 and 2000 and takes the leader's id as
                     // its current value.
                     cannon.setRange(-1, 2000);
                     cannon.setCurrentValue(leader.id);
                  }

                  // Kind 1 docks the actor instead of discarding it.
                  OrbitSimulation.markDocked(actor);
                  GameFlow.clearPendingEvent();
                  int emitterIndex;
                  if((emitterIndex = GameWorld.allocEmitter()) != -1) {
                     ObjectPool emitter = GameWorld.getEmitter(emitterIndex);
                     PointMath.copyPosition(actor, scratchB);
                     Point origin = scratchB;
                     emitter.tag = 3;
                     PointMath.setPosition(emitter.state, origin.x, origin.y);
                     emitter.state.active = true;
                     // The sentinel is linked to itself, forming an empty list, before particles
                     // are inserted after it.
                     LinkUtil.initSelfNode(emitter.sentinel);
                     emitter.elapsed = 0;
                     emitter.spawnDelay = 0;
                     emitter.timer = 3000;

                     // Tries to create 20 particles at the emitter's position, each with a random
                     // angle and speed; a full particle pool simply yields fewer.
                     for(int n = 0; n < 20; ++n) {
                        Node2 sentinel = emitter.sentinel;
                        int x = emitter.state.x;
                        int y = emitter.state.y;
                        int angle = FixedMath.toFixed(Utils.randomInt(0, 360));
                        int velocity = FixedMath.toFixed(Utils.randomInt(55, 75));
                        int particleIndex;
                        if((particleIndex = GameWorld.allocParticle()) != -1) {
                           Slot particle;
                           (particle = GameWorld.getParticle(particleIndex)).motion.active = true;
                           particle.image = GameAssets.weaponShadows[Utils.randomInt(0, GameAssets.weaponShadows.length)];
                           PointMath.setPosition(particle.motion, x, y);
                           PointMath.setVelocity(particle.motion, angle, velocity);
                           LinkUtil.insertAfterNode(sentinel, particle.link);
                        }
                     }
                  }
                  return;
               }

               OrbitSimulation.discard(actor);
               return;
            case 2:
               if(GameFlow.getState() != 12) {
                  // Kind 2 fires a shot from the leader with argument 11, resets the world tick
                  // and docks the actor.
                  OrbitSimulation.tryLaunchShot(leader, track, 11, false);
                  GameWorld.resetTick();
                  OrbitSimulation.markDocked(actor);
                  GameFlow.clearPendingEvent();
                  return;
               }

               OrbitSimulation.discard(actor);
               return;
            default:
               break;
         }
      }

      System.out.println("ERROR probably shouldn't get here");
      updateMotion(actor, leader, track, tick, speed);
   }

   public static void runAction(Actor2 actor) {
      // The actor must be at waypoint 7 and the game not in state 12; unknown kinds do nothing.
      if(actor.waypoint == 7 && GameFlow.getState() != 12) {
         // Each kind applies its effect, then clears the actor to waypoint 0 and kind -1 so it
         // does not run again, then shows its tip once.
         switch(actor.kind) {
            case 0:
               // Kinds 0 to 3 select StageController stages 3, 5, 4 and 1 in that order.
               StageController.setStage(3);
               setUnitState(actor, 0, -1);
               if(!SaveGame.bombTipShown && GameFlow.getState() != 12) {
                  SaveGame.bombTipShown = true;
                  Screen.tipText = GameStrings.bombText;
                  Screen.tipTitle = GameStrings.bombTitle;
                  Screen.icon = GameAssets.dialogIcons[0];
                  return;
               }
               break;
            case 1:
               StageController.setStage(5);
               setUnitState(actor, 0, -1);
               if(!SaveGame.colourBlastTipShown && GameFlow.getState() != 12) {
                  SaveGame.colourBlastTipShown = true;
                  Screen.tipText = GameStrings.colourBlastText;
                  Screen.tipTitle = GameStrings.colourBlastTitle;
                  Screen.icon = GameAssets.dialogIcons[1];
               }
               break;
            case 2:
               StageController.setStage(4);
               setUnitState(actor, 0, -1);
               if(!SaveGame.poppingShotsTipShown && GameFlow.getState() != 12) {
                  SaveGame.poppingShotsTipShown = true;
                  Screen.tipText = GameStrings.poppingShotsText;
                  Screen.tipTitle = GameStrings.poppingShotsTitle;
                  Screen.icon = GameAssets.dialogIcons[2];
                  return;
               }
               break;
            case 3:
               StageController.setStage(1);
               setUnitState(actor, 0, -1);
               if(!SaveGame.fastShotsTipShown && GameFlow.getState() != 12) {
                  SaveGame.fastShotsTipShown = true;
                  Screen.tipText = GameStrings.fastShotsText;
                  Screen.tipTitle = GameStrings.fastShotsTitle;
                  Screen.icon = GameAssets.dialogIcons[3];
                  return;
               }
               break;
            case 4:
               // Kind 4 switches active units to state 1 and clears the pending event.
               GameWorld.setActiveUnitsState(1);
               GameFlow.clearPendingEvent();
               setUnitState(actor, 0, -1);
               if(!SaveGame.stopTipShown && GameFlow.getState() != 12) {
                  SaveGame.stopTipShown = true;
                  Screen.tipText = GameStrings.stopText;
                  Screen.tipTitle = GameStrings.stopTitle;
                  Screen.icon = GameAssets.dialogIcons[4];
                  return;
               }
               break;
            case 5:
               GameWorld.spawnEmitter();
               setUnitState(actor, 0, -1);
               if(!SaveGame.burstTipShown && GameFlow.getState() != 12) {
                  SaveGame.burstTipShown = true;
                  Screen.tipText = GameStrings.burstText;
                  Screen.tipTitle = GameStrings.burstTitle;
                  Screen.icon = GameAssets.dialogIcons[5];
                  return;
               }
               break;
            case 6:
               // Kind 6 switches active units to state 2 and starts the world timers.
               GameWorld.setActiveUnitsState(2);
               GameWorld.startTimers();
               GameFlow.clearPendingEvent();
               setUnitState(actor, 0, -1);
               if(!SaveGame.reverseTipShown && GameFlow.getState() != 12) {
                  SaveGame.reverseTipShown = true;
                  Screen.tipText = GameStrings.reverseText;
                  Screen.tipTitle = GameStrings.reverseTitle;
                  Screen.icon = GameAssets.dialogIcons[6];
                  return;
               }
               break;
            default:
               break;
         }
      }

   }

   public static void updateMotion(Actor2 actor, Actor2 leader, GameState track, Pending tick, int speed) {
      // Fills scratchC-F with the leader's segment frame; scratchF is used below in the passing
      // test, and segmentHeading is read just after this call.
      TrackMotion.getSegmentFrame(scratchC, scratchD, scratchE, scratchF, leader.segmentIndex, track);
      int segmentAngle = TrackMotion.segmentHeading;
      PointMath.copyPrevPosition(leader, scratchG);
      PointMath.copyPosition(leader, scratchH);
      FixedMath.subtractVectors(scratchI, scratchG, scratchH);
      int leaderDistance = FixedMath.sqrt(FixedMath.lengthSquared(scratchI)) << 5;
      // leaderDistance is zero when the leader has not moved, and then its current position is
      // used as J.
      if(leaderDistance != 0) {
         // J is the previous position moved along the normalized movement direction by distance ÷
         // tick.elapsed × speed.
         scratchK.set(FixedMath.fixedDivide(scratchI.x, leaderDistance), FixedMath.fixedDivide(scratchI.y, leaderDistance));
         int leaderScale = FixedMath.fixedMultiply(FixedMath.fixedDivide(leaderDistance, FixedMath.toFixed(tick.elapsed)), FixedMath.toFixed(speed));
         scratchL.copyFrom(scratchK);
         FixedMath.scaleVector(scratchL, scratchL, leaderScale);
         FixedMath.addVectors(scratchJ, scratchG, scratchL);
      } else {
         scratchJ.copyFrom(scratchH);
      }

      PointMath.copyPrevPosition(actor, scratchM);
      PointMath.copyPosition(actor, scratchN);
      FixedMath.subtractVectors(scratchO, scratchM, scratchN);
      // The same projection for the actor gives scratchP, or the actor's current position when it
      // has not moved.
      int actorDistance = FixedMath.sqrt(FixedMath.lengthSquared(scratchO)) << 5;
      if(actorDistance != 0) {
         scratchQ.set(FixedMath.fixedDivide(scratchO.x, actorDistance), FixedMath.fixedDivide(scratchO.y, actorDistance));
         int actorScale = FixedMath.fixedMultiply(FixedMath.fixedDivide(actorDistance, FixedMath.toFixed(tick.elapsed)), FixedMath.toFixed(speed));
         scratchR.copyFrom(scratchQ);
         scratchR.x = FixedMath.fixedMultiply(scratchR.x, actorScale);
         scratchR.y = FixedMath.fixedMultiply(scratchR.y, actorScale);
         FixedMath.addVectors(scratchP, scratchM, scratchR);
      } else {
         scratchP.copyFrom(scratchN);
      }

      FixedMath.subtractVectors(scratchS, scratchP, scratchJ);
      scratchT.copyFrom(scratchS);
      scratchT.x = FixedMath.fixedDivide(scratchT.x, 2048);
      scratchT.y = FixedMath.fixedDivide(scratchT.y, 2048);
      // U is J offset by the difference S scaled through fixedDivide by 2048.
      FixedMath.addVectors(scratchU, scratchJ, scratchT);
      // V is the direction at the segment heading plus a fixed angle offset.
      int angle = FixedMath.wrapAngle(segmentAngle + 92160);
      scratchV.setAngle(angle);
      // W is the normalized, clamped difference between J and U. V·W ≥ 0 sets facingForward, and
      // F·W < 0 means the actor has passed.
      FixedMath.subtractVectors(scratchW, scratchJ, scratchU);
      int length = FixedMath.sqrt(FixedMath.lengthSquared(scratchW)) << 5;
      scratchW.x = FixedMath.fixedDivide(scratchW.x, length);
      scratchW.y = FixedMath.fixedDivide(scratchW.y, length);
      FixedMath.clampVector(scratchW);
      boolean facingForward = FixedMath.dotProduct(scratchV, scratchW) >= 0;
      boolean passed = FixedMath.dotProduct(scratchF, scratchW) < 0;
      // The actor is unlinked first, so it can be reinserted on the correct side of the leader.
      LinkUtil.unlink(actor.route);
      // The radius is reset whichever side the actor ends up on.
      actor.radius = GameAssets.halfWidth;
      // Passing puts the actor after the leader in state 6, and a leader with facing 1 hands that
      // facing to the actor.
      if(passed) {
         LinkUtil.insertAfter(leader.route, actor.route);
         OrbitSimulation.setState(actor, 6);
         if(leader.facing == 1) {
            leader.facing = 0;
            actor.facing = 1;
         }

         OrbitSimulation.aimForward(actor, facingForward, scratchU, leader, track);
      } else {
         // Otherwise the actor goes before the leader in state 5.
         LinkUtil.insertBefore(leader.route, actor.route);
         OrbitSimulation.setState(actor, 5);
         OrbitSimulation.aimBackward(actor, facingForward, scratchU, leader, track);
      }

   }
}
