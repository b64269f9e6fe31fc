/*
 * Runs the level's numbered game states. update is called once per tick with the elapsed time and
 * either does work or moves to another state. setState runs exit effects for the old state, such
 * as score awards and event codes, then stores the new state and runs its entry effects in
 * enterState. delay, unitIndex and markerCount are shared by the timed states: delay counts down
 * tick.elapsed, and states 7 and 8 use the other two to walk the five units. pendingEvent is left
 * for the caller to read after a tick.
 */
package game;

public final class GameFlow {
   /**
    * Countdown in tick.elapsed units: 300 on entering 4, 500 on entering 10 or 11, and 100 between
    * bonus markers in state 8.
    */
   private static int delay;
   /**
    * Index into the first five units during the bonus walk; 5 means all are done.
    */
   private static int unitIndex;
   /**
    * Markers already placed along the current unit's track; it goes back to 0 when unitIndex moves
    * on.
    */
   private static int markerCount;
   public static int state;
   /**
    * Event code set by transitions; -1 at start, and 0 after clearPendingEvent or on entry to
    * state 5 or 7.
    */
   public static int pendingEvent = -1;
   /**
    * Scratch point reused for each bonus marker's position, so no point is allocated per marker.
    */
   private static Point spawnPoint = new Point();

   public static int getState() {
      return state;
   }

   public static void setState(int newState) {
      // Setting the current state again does nothing, so exit and entry effects never repeat.
      if(state == newState) {
         return;
      }

      // Exit effects switch on the state being left, before the assignment below.
      switch(state) {
         case 7:
            if(Screen.mode != 3) {
               // Finishing within LevelLoader2.getTimeLimit() scores 1000, otherwise 500; not
               // awarded in mode 3.
               ScoreBoard.addScore(LevelLoader2.elapsed < LevelLoader2.getTimeLimit()?1000:500);
            }
            break;
         case 8:
            if(Screen.mode != 3) {
               // Leaving state 8 outside mode 3 queues an event code; leaving 12 does so in every
               // mode.
               pendingEvent = 184549690;
            }
            break;
         case 12:
            pendingEvent = 184549689;
      }

      // The state is stored before enterState so that its switch sees the new state.
      state = newState;
      enterState();
   }

   /**
    * Entry effects for the state just stored; it is public, so it can rerun them without exit
    * effects.
    */
   public static void enterState() {
      switch(state) {
         case 1:
         case 2:
         default:
            break;
         case 3:
            ScoreBoard.restoreScore();
            break;
         case 4:
            // State 4 starts with a fresh world and a wait of 300 before update chooses state 5 or
            // 6.
            GameWorld.resetWorld();
            delay = 300;
            break;
         case 5:
            pendingEvent = 0;
            break;
         case 6:
            if(!SaveGame.bonusTimeTipShown) {
               SaveGame.bonusTimeTipShown = true;
               Screen.tipText = GameStrings.bonusTimeText;
               Screen.tipTitle = GameStrings.bonusTimeTitle;
               Screen.icon = null;
               return;
            }
            break;
         case 7:
            // Outside mode 3, the first five units are set idle and the event code is cleared.
            if(Screen.mode != 3) {
               for(int i = 0; i < 5; ++i) {
                  TrackMotion.setIdle(LevelLoader.units[i]);
               }

               pendingEvent = 0;
            }

            delay = 0;
            unitIndex = 0;
            markerCount = 0;
            break;
         case 8:
            // Mode -1 skips ranking, the demo check and unlocking.
            if(Screen.mode != -1) {
               // Rank 2 only when not in mode 3 and elapsed is within
               // LevelLoader2.getTimeLimit(), otherwise rank 1.
               byte rank = 1;
               if(Screen.mode != 3 && LevelLoader2.elapsed <= LevelLoader2.getTimeLimit()) {
                  rank = 2;
               }

               // In demo mode with a level limit, reaching the last allowed level (demoLevels - 1)
               // goes to screen 36 instead of unlocking the next level; state 6 makes the same
               // check.
               if(Control.demoMode != 0 && Control.demoLevels > 0 && Phase.levelIndex >= Control.demoLevels - 1) {
                  GameFlow2.changeState(36);
               } else {
                  SaveGame.unlockNext(Phase.levelIndex, rank);
               }
            }

            delay = 0;
            unitIndex = 0;
            markerCount = 0;
            EntityList.clearEntities();
            break;
         case 10:
            // State 10 also releases the world, then falls through to share state 11's wait of
            // 500.
            GameWorld.releaseAll();
         case 11:
            delay = 500;
            unitIndex = 0;
            markerCount = 0;
            break;
         case 12:
            StageController.setStage(2);
            EntityList.clearEntities();

            // Entering state 12 resets the positions of each of the first five units.
            for(int i = 0; i < 5; ++i) {
               TrackMotion.resetPosition(LevelLoader.units[i]);
            }
      }

   }

   public static void clearPendingEvent() {
      pendingEvent = 0;
   }

   /**
    * Advances the current state by one tick; tick.elapsed is the elapsed time used by every
    * countdown.
    */
   public static void update(Pending tick) {
      switch(state) {
         // States 1 and 2 each last one tick: 1 goes to 2, and 2 goes to 4.
         case 1:
            setState(2);
            break;
         case 2:
            setState(4);
            break;
         case 3:
            // State 3 was entered with the saved score restored, and it moves straight on to 4.
            GameWorld.resetWorld();
            setState(4);
            break;
         case 4:
            // Tips are checked on every tick in state 4. Each one sets its SaveGame flag, so it
            // appears only once. The final else-if chain shows at most one of its four tips.
            if(3 == Screen.mode) {
               if(!SaveGame.survivalTipShown) {
                  SaveGame.survivalTipShown = true;
                  Screen.tipText = GameStrings.survivalText;
                  Screen.tipTitle = GameStrings.survivalTitle;
                  Screen.icon = null;
               }
            } else if(!SaveGame.howToPlayTipShown) {
               SaveGame.howToPlayTipShown = true;
               Screen.tipText = GameStrings.howToPlayText;
               Screen.tipTitle = GameStrings.howToPlayTitle;
               Screen.icon = null;
            } else {
               Wall[] walls;
               if(!SaveGame.wallsTipShown) {
                  walls = LevelLoader.walls;
                  int i = 0;

                  // Searches the walls for a solid one; the walls tip shows only when one exists.
                  wallCheck:
                  while(true) {
                     boolean found;
                     if(i < walls.length) {
                        if(!walls[i].solid) {
                           ++i;
                           continue;
                        }

                        found = true;
                     } else {
                        found = false;
                     }

                     if(!found) {
                        break;
                     }

                     SaveGame.wallsTipShown = true;
                     Screen.tipText = GameStrings.wallsText;
                     Screen.tipTitle = GameStrings.wallsTitle;
                     Screen.icon = null;
                     break wallCheck;
                  }
               }

               if(!SaveGame.portalsTipShown) {
                  GameState[] units = LevelLoader.units;
                  int i = 0;

                  // Looks for an active unit on a portal track (type 31), the track type that
                  // allUnitsDone leaves out.
                  unitCheck:
                  while(true) {
                     boolean found;
                     if(i < units.length) {
                        if(!units[i].active || units[i].type != 31) {
                           ++i;
                           continue;
                        }

                        found = true;
                     } else {
                        found = false;
                     }

                     if(!found) {
                        break;
                     }

                     SaveGame.portalsTipShown = true;
                     Screen.tipText = GameStrings.portalsText;
                     Screen.tipTitle = GameStrings.portalsTitle;
                     Screen.icon = null;
                     break unitCheck;
                  }
               }

               // The level-specific tips are tied to Phase.levelIndex 3, 6 and 7.
               if(!SaveGame.targetsTipShown && LevelLoader2.hasActiveKind(2)) {
                  SaveGame.targetsTipShown = true;
                  Screen.tipText = GameStrings.targetsText;
                  Screen.tipTitle = GameStrings.targetsTitle;
                  Screen.icon = GameAssets.statusIcons[0];
               } else if(!SaveGame.swapTipShown && Phase.levelIndex == 3) {
                  SaveGame.swapTipShown = true;
                  Screen.tipText = GameStrings.swapText;
                  Screen.tipTitle = GameStrings.swapTitle;
                  Screen.icon = null;
               } else if(!SaveGame.aimingTipShown && Phase.levelIndex == 6) {
                  SaveGame.aimingTipShown = true;
                  Screen.tipText = GameStrings.aimingText;
                  Screen.tipTitle = GameStrings.aimingTitle;
                  Screen.icon = GameAssets.tipLabel;
               } else if(!SaveGame.turnAroundTipShown && Phase.levelIndex == 7) {
                  SaveGame.turnAroundTipShown = true;
                  Screen.tipText = GameStrings.turnAroundText;
                  Screen.tipTitle = GameStrings.turnAroundTitle;
                  Screen.icon = null;
               }
            }

            // Example with delay 300 and elapsed 200: the delay goes from 300 to 100, then to
            // -100. On the third tick the game leaves for state 6 if no unit is active, or for 5
            // otherwise.
            if(delay > 0) {
               delay -= tick.elapsed;
            } else if(0 == GameWorld.countActiveUnits()) {
               setState(6);
            } else {
               setState(5);
            }
         // State 4 falls into this break; state 5 itself does nothing here.
         case 5:
            break;
         case 6:
            // allIdle becomes false if any of the first 16 paths is active and in path state 2 or
            // 3.
            boolean allIdle = true;
            Actor[] paths = LevelLoader.paths;

            for(int i = 0; i < 16; ++i) {
               if(paths[i].isActive() && (2 == paths[i].getState() || 3 == paths[i].getState())) {
                  allIdle = false;
                  break;
               }
            }

            boolean canFinish;
            // The level can end once the bonus is used up or every path is idle, and only after
            // every pool entry is free.
            if(ScoreBoard.getBonus() <= 0 || allIdle) {
               canFinish = true;
            } else {
               canFinish = false;
            }

            if(canFinish && EntryPool.countActive() == 0) {
               SaveGame.recordMax(Phase.levelIndex, ScoreBoard.getScore());
               SaveGame.recordMin(Phase.levelIndex, LevelLoader2.elapsed);
               byte rank = 1;
               byte screenId = 53;
               // Ending with all paths idle earns rank 2 and screen 52; otherwise the rank is 1
               // and the screen 53.
               if(allIdle) {
                  rank = 2;
                  screenId = 52;
               }

               if(Control.demoMode != 0 && Control.demoLevels > 0 && Phase.levelIndex >= Control.demoLevels - 1) {
                  screenId = 36;
               } else {
                  SaveGame.unlockNext(Phase.levelIndex, rank);
               }

               GameFlow2.changeState(screenId);
               EntryPool.freeAll();
               // Scores and unlocks are recorded before save, so the saved data includes them.
               SaveGame.save();
               setState(9);
               if(Screen.mode != 3) {
                  pendingEvent = 184549690;
               }
            }
            break;
         case 7:
            // Delay restarts after reaching 200 while units remain; it does not gate anything else
            // here.
            if(unitIndex < 5 && (delay += tick.elapsed) >= 200) {
               delay = 0;
            }

            // Outside mode 3, leaving 7 through setState awards the time score and enters the
            // bonus walk in 8; mode 3 goes to 12 instead.
            if(allUnitsDone()) {
               if(Screen.mode != 3) {
                  setState(8);
               } else {
                  setState(12);
               }
            }
            break;
         case 8:
            EntityList.clearEntities();
            int cellSize = FixedMath.toFixed(GameAssets.cellWidth);
            if(delay > 0) {
               delay -= tick.elapsed;
            } else {
               GameState[] units = LevelLoader.units;
               int divisor = FixedMath.toFixed(100);
               // Example: a cellWidth of 16 gives a step of toFixed(32), so markers sit two cell
               // widths apart.
               int step = FixedMath.fixedMultiply(cellSize, FixedMath.fixedDivide(FixedMath.toFixed(200), divisor));

               // Skips units that are not active or have type 31; such units earn no points.
               while(unitIndex < 5 && (!units[unitIndex].active || units[unitIndex].type == 31)) {
                  ++unitIndex;
               }

               if(unitIndex < 5 && units[unitIndex].active && units[unitIndex].type != 31) {
                  // Example: markerCount 0, 1 and 2 place markers at the clamped progress, then
                  // one step and two steps further on.
                  int unitProgress = units[unitIndex].progress;
                  int offset;
                  // Places one 25-point marker per step along the track until the offset passes
                  // the last node, then moves on to the next unit.
                  if((offset = TrackMotion.clampOffset(unitProgress, units[unitIndex]) + FixedMath.fixedMultiply(step, FixedMath.toFixed(markerCount))) < TrackMotion.getLastNodeOffset(units[unitIndex])) {
                     TrackMotion.interpolatePoint(spawnPoint, offset, units[unitIndex]);
                     ScoreBoard.spawnText(spawnPoint.x, spawnPoint.y, FixedMath.toFixed(30), 6, GameStrings.bonusLabel, 0, 25, 0);
                     ScoreBoard.addScore(25);
                     ++markerCount;
                  } else {
                     ++unitIndex;
                     markerCount = 0;
                  }
               } else if(EntryPool.countActive() == 0) {
                  SaveGame.recordMax(Phase.levelIndex, ScoreBoard.getScore());
                  SaveGame.recordMin(Phase.levelIndex, LevelLoader2.elapsed);
                  SaveGame.save();
                  setState(9);
                  GameFlow2.changeState(51);
               }

               // Spacing of 100 between markers, counted down by tick.elapsed.
               delay = 100;
            }
            break;
         case 10:
            // States 10 and 11 each wait out their delay of 500, so 10 leads to 11 and then back
            // to 2.
            EntityList.clearEntities();
            if(delay > 0) {
               delay -= tick.elapsed;
            } else {
               setState(11);
            }
            break;
         case 11:
            EntityList.clearEntities();
            if(delay > 0) {
               delay -= tick.elapsed;
            } else {
               setState(2);
            }
            break;
         case 12:
            if(allUnitsDone()) {
               GameWorld.releaseAll();
               SoundPlayer.stopCurrent();
               if(Screen.mode != 3) {
                  // Outside mode 3, entering state 3 restores the saved score, and screen 36
                  // follows in demo mode, screen 56 otherwise.
                  setState(3);
                  if(Control.demoMode != 0) {
                     GameFlow2.changeState(36);
                  } else {
                     GameFlow2.changeState(56);
                  }
               } else {
                  int level = Phase.levelIndex;
                  // best is read before recordMax, so the comparison uses the previous record.
                  int best = SaveGame.slots[level].y;
                  SaveGame.recordMax(level, ScoreBoard.getScore());
                  SaveGame.recordMin(level, LevelLoader2.elapsed);
                  // A new best saves and shows screen 54. Otherwise screen 55 shows, and state 10
                  // waits before restarting through 11 and 2.
                  if(ScoreBoard.getScore() > best) {
                     SaveGame.save();
                     GameFlow2.changeState(54);
                     setState(9);
                  } else {
                     GameFlow2.changeState(55);
                     setState(10);
                  }
               }
            }
            break;
         default:
            // Any state not listed, including 0 and 9, is sent back to 1.
            setState(1);
      }

   }

   /**
    * True when no unit among the first five is active with type other than 31 and a multi-entry
    * chain.
    */
   private static boolean allUnitsDone() {
      boolean done = true;
      GameState[] units = LevelLoader.units;

      for(int i = 0; i < 5; ++i) {
         if(units[i].active && units[i].type != 31 && !LinkUtil.isSingle(units[i].chain)) {
            done = false;
            break;
         }
      }

      return done;
   }
}
