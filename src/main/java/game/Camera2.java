/*
 * Steers and renders a launcher. Arrow keys turn a fixed-point heading, and other keys jump the
 * launch point to the next idle path actor, reorder the two foremost queued entries or fire the
 * next one. update() then advances every queued entity through OrbitSimulation. All state is
 * static and shared, so reset() must run before update() or render(). render() draws a row of hero
 * icons along the heading, the foremost entry, a 16-direction pointer at the launch point and
 * markers for the next queued entries, reusing scratch Point fields instead of allocating.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Camera2 {
   /**
    * Transform code for each of the 16 pointer directions, indexed by the same frame number that
    * picks the pointer icon in render().
    */
   private static final int[] frameOrder = new int[]{0, 0, 0, 4, 5, 5, 5, 2, 3, 3, 3, 7, 6, 6, 6, 1};
   /**
    * Heading before this frame's turn. update() adds the key deltas to it and wraps the sum into
    * one full turn.
    */
   private static int baseAngle;
   public static int sinceLastShot;
   /**
    * Index into LevelLoader.paths of the current launch target. It is -1 after reset, so the first
    * advance lands on index 0.
    */
   private static int cursor;
   private static int camX;
   private static int camY;
   private static int zoom;
   private static int heading;
   /**
    * One sixteenth of a full turn, 22.5 degrees in fixed point. Together with angleStep, half of
    * it, this snaps headings to 16 directions.
    */
   private static int step = FixedMath.fixedDivide(FixedMath.toFixed(360), FixedMath.toFixed(16));
   private static int angleStep;
   private static Point scratch;
   private static Point tmpPos;
   private static Point renderPos;
   private static Point tmpDelta;
   private static Point tmpOffset;
   private static Point tmpBase;
   private static Point tmpDraw;

   /**
    * Rounds heading to the nearest of 16 directions, because adding half a step before dividing
    * turns the truncation into rounding. For 280 degrees, (280 + 11.25) / 22.5 = 12.94, whole part
    * 12, giving 270. The modulo folds 355 degrees, which gives 16, back to 0.
    */
   public static int snappedHeading() {
      return FixedMath.fromFixed(FixedMath.fixedDivide(heading + angleStep, step)) % 16 * step;
   }

   public static void getPosition(Point out) {
      out.x = camX;
      out.y = camY;
   }

   public static void reset() {
      zoom = 5120;
      // Centers the launch point on the canvas. The shift by 10 bits puts it in the fixed-point
      // form that render() turns back with fromFixed.
      camX = Control.canvasWidth / 2 << 10;
      camY = Control.canvasHeight / 2 << 10;
      cursor = -1;
      sinceLastShot = 0;
      baseAngle = heading = FixedMath.toFixed(270);
      StageController.setStage(0);
   }

   /**
    * Starts actor from a point one zoom length out from the launch point along the heading, then
    * adds it to the flying ring. After reset, zoom is 5120, which is 5 in fixed point.
    */
   static void fireBody(Actor2 actor, int speed) {
      scratch.setAngle(heading);
      scratch.x = FixedMath.fixedMultiply(scratch.x, zoom);
      scratch.y = FixedMath.fixedMultiply(scratch.y, zoom);
      OrbitSimulation.initCapture(actor, camX + scratch.x, camY + scratch.y, heading, speed, actor.id, actor.kind);
      GameWorld.addToFlyingRing(actor);
   }

   public static void resetCursor() {
      cursor = 0;
      advanceTarget();
   }

   /**
    * Walks LevelLoader.paths circularly from the entry after cursor until it finds an actor whose
    * state is 0 and that is active. It then moves the launch point to that actor's position.
    */
   private static void advanceTarget() {
      Actor actor = null;
      int index = cursor;

      do {
         // The modulo wraps past the last path back to index 0.
         index = (index + 1) % LevelLoader.paths.length;
      } while((actor = LevelLoader.paths[index]).getState() != 0 || !actor.isActive());

      cursor = index;
      actor.copyPosition(tmpPos);
      camX = tmpPos.x;
      camY = tmpPos.y;
   }

   static void update(Pending info) {
      sinceLastShot += info.elapsed;
      int deltaLeft = 0;
      int deltaRight = 0;
      int angle = baseAngle;
      // Any of these three keys moves the launch point to the next eligible path actor.
      if (KeyInput.isPressed(1048576) || KeyInput.isPressed(524288) || KeyInput.isPressed(131072)) {
         advanceTarget();
      }

      if (KeyInput.isPressed(64) || KeyInput.isHeld(64)) {
         // Turns at 115 degrees per unit of info.seconds, signed by direction.
         deltaLeft = -FixedMath.fixedMultiply(FixedMath.toFixed(115), info.seconds);
      }

      // Both turn keys can act in one frame. Because the deltas are summed, holding opposite keys
      // cancels the turn.
      if (KeyInput.isPressed(32) || KeyInput.isHeld(32)) {
         deltaRight = FixedMath.fixedMultiply(FixedMath.toFixed(115), info.seconds);
      }

      if (KeyInput.isPressed(128)) {
         // half turn
         deltaLeft = 184320;
         // Clearing deltaRight makes the half turn replace any turn held this frame.
         deltaRight = 0;
      }

      // Needs at least two entries besides the sentinel, which the check that next differs from
      // both stepLink and the sentinel confirms. Both are unlinked, then inserted before the
      // sentinel, stepLink first and next second.
      if (KeyInput.isPressed(256) && !LinkUtil.isSingle(EntityList.entities)) {
         Link stepLink;
         Link next;
         if ((next = (stepLink = EntityList.entities.prev).prev) != stepLink && next != EntityList.entities) {
            LinkUtil.unlink(stepLink);
            LinkUtil.unlink(next);
            LinkUtil.insertBefore(EntityList.entities, stepLink);
            LinkUtil.insertBefore(EntityList.entities, next);
         }
      }

      int newAngle = angle + (deltaLeft + deltaRight);
      // Fires only when the time since the last shot exceeds the stage's minimum delay, and
      // restarts that count.
      if (KeyInput.isPressed(16) && sinceLastShot > StageController.getMinDelay()) {
         sinceLastShot = 0;
         StageController.launchNext();
      }

      // Wraps the angle into 0 up to 368640, which is 0 to 360 degrees in fixed point.
      if (newAngle != baseAngle) {
         if (newAngle < 0) {
            newAngle += 368640;
         } else if (newAngle >= 368640) {
            newAngle -= 368640;
         }

         baseAngle = newAngle;
         heading = newAngle;
      }

      int count = 0;
      // Walks the queue from its front, the sentinel's prev. updateEntity returns the link to
      // visit next, so the loop never follows prev itself. info.count holds the 1-based position
      // of the entity being updated and is reset to 0 afterwards.
      for(Link link = EntityList.entities.prev; link != null && link != EntityList.entities; link = OrbitSimulation.updateEntity(link.entry, info)) {
         info.count = count + 1;
         ++count;
      }

      EntityList.entityCount = count;
      info.count = 0;
      // With fewer than 3 entities, reloadTimer counts down. When it runs out, the next stage
      // starts and reloadTimer reloads from its limit.
      if (EntityList.entityCount < 3) {
         if (EntityList.reloadTimer > 0) {
            EntityList.reloadTimer -= info.elapsed;
         } else {
            StageController.advancePhase();
            EntityList.reloadTimer = StageController.getMaxDelay();
         }
      }

   }

   public static void updateWorld(Pending ctx) {
      StageController.updateTimer(ctx);
      OrbitSimulation.updateRingStates(EntityList.entities, ctx);
   }

   public static void render(Graphics g) {
      getPosition(renderPos);
      Point cam = renderPos;
      int angle = heading;
      int iconIndex = 6;
      int entries = 1;
      // In stage 1 three icons are drawn, and a front entry of kind -1 picks the icon by its id.
      // Otherwise icon 6 is drawn once.
      if (StageController.currentStage == 1) {
         entries = 3;
         Link first;
         if ((first = EntityList.entities.prev) != EntityList.entities && first.entry.kind == -1) {
            iconIndex = first.entry.id;
         }
      }

      tmpDelta.setAngle(angle);
      int stride = FixedMath.toFixed(GameAssets.cellWidth + 7);
      tmpOffset.setAngle(angle);
      tmpOffset.x = FixedMath.fixedMultiply(tmpOffset.x, stride);
      tmpOffset.y = FixedMath.fixedMultiply(tmpOffset.y, stride);
      tmpBase.set(cam.x + tmpOffset.x, cam.y + tmpOffset.y);
      // The first icon sits two strides out along the heading: tmpBase is one stride from the
      // launch point and tmpDraw adds another. The stride is cellWidth + 7 pixels in fixed point.
      tmpDraw.set(tmpBase.x + FixedMath.fixedMultiply(tmpDelta.x, stride), tmpBase.y + FixedMath.fixedMultiply(tmpDelta.y, stride));

      for(int i = 0; i < entries; ++i) {
         GameAssets.heroIcons[iconIndex].drawAnchored(g, FixedMath.fromFixed(tmpDraw.x), FixedMath.fromFixed(tmpDraw.y), Graphics.HCENTER | Graphics.VCENTER);
         // Each further icon moves out by two more cell widths.
         stride += FixedMath.toFixed(GameAssets.cellWidth << 1);
         tmpDraw.set(tmpBase.x + FixedMath.fixedMultiply(tmpDelta.x, stride), tmpBase.y + FixedMath.fixedMultiply(tmpDelta.y, stride));
      }

      Link link;
      // Draws the front queued entry in full.
      if ((link = EntityList.entities.prev) != null && link != EntityList.entities) {
         ActorRenderer.drawActor(g, link.entry);
      }

      // Uses the same 16-way snapping as snappedHeading. Odd frames use fadeIcon, multiples of 4
      // use scrollIcon and the rest use scrollBar, and frameOrder gives the transform.
      int frame = FixedMath.fromFixed(FixedMath.fixedDivide(heading + angleStep, step)) % 16;
      TileImage icon = GameAssets.scrollBar;
      if (frame % 2 == 1) {
         icon = GameAssets.fadeIcon;
      } else if (frame % 4 == 0) {
         icon = GameAssets.scrollIcon;
      }

      icon.drawTransformed(g, FixedMath.fromFixed(camX), FixedMath.fromFixed(camY), Graphics.HCENTER | Graphics.VCENTER, frameOrder[frame]);

      int skipped = 0;
      // Moves back from the front by up to two links, stopping early at the sentinel on short
      // queues.
      for(link = EntityList.entities.prev; skipped < 2 && link != EntityList.entities; link = link.prev, skipped++) {
         // skip the two foremost entries
      }

      // If that walk reached the sentinel, the code steps to its next link. The two checks below
      // skip the sentinel and the front entry, so at most two markers are drawn, walking forward
      // by next.
      if (link == EntityList.entities) {
         link = link.next;
      }

      if (link != null && link != EntityList.entities && link != EntityList.entities.prev) {
         ActorRenderer.drawActorMarker(g, link.entry);
         link = link.next;
      }

      if (link != null && link != EntityList.entities && link != EntityList.entities.prev) {
         ActorRenderer.drawActorMarker(g, link.entry);
      }

   }

   static {
      // Half a direction step, 11.25 degrees, used to round headings to the nearest direction.
      angleStep = FixedMath.fixedDivide(step, FixedMath.toFixed(2));
      scratch = new Point();
      tmpPos = new Point(0, 0);
      renderPos = new Point();
      tmpDelta = new Point();
      tmpOffset = new Point();
      tmpBase = new Point();
      tmpDraw = new Point();
   }
}
