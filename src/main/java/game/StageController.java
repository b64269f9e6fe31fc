/*
 * Runs a small stage machine that queues bodies into EntityList and fires them through Camera2.
 * setStage does the entry work for each stage, and launchNext, advancePhase and updateTimer are
 * the per-update steps that read currentStage and stageTable. Stages 3 and 5 queue one body and
 * fall straight back to stage 0, and stage 1 times out to 0. Stage 4 returns to 0 after its sixth
 * queue call, and stage 2 clears the list and blocks launching and refilling.
 */
package game;

public final class StageController {
    private static int stageTimer;

    private static int phase;

    public static int currentStage;

    // Rows are stages; columns hold the effect id, the timer duration and further tuning values.
    private static int[][] stageTable;

    static {
        (stageTable = new int[6][5])[0][0] = -1;
        stageTable[0][1] = -1;
        stageTable[0][2] = FixedMath.toFixed(225);
        stageTable[0][3] = 125;
        stageTable[0][4] = 200;
        stageTable[1][0] = -1;
        // Only stages 1 and 4 carry a duration, and updateTimer counts down only stage 1's.
        stageTable[1][1] = 15000;
        stageTable[1][2] = FixedMath.toFixed(325);
        stageTable[1][3] = 125;
        stageTable[1][4] = 200;
        stageTable[3][0] = 0;
        stageTable[3][1] = -1;
        stageTable[3][2] = FixedMath.toFixed(225);
        stageTable[3][3] = 125;
        stageTable[3][4] = 200;
        stageTable[4][0] = 2;
        stageTable[4][1] = 15000;
        stageTable[4][2] = FixedMath.toFixed(225);
        stageTable[4][3] = 125;
        stageTable[4][4] = 200;
        stageTable[5][0] = 1;
        stageTable[5][1] = -1;
        stageTable[5][2] = FixedMath.toFixed(225);
        stageTable[5][3] = 125;
        stageTable[5][4] = 200;
        stageTable[2][0] = -1;
        stageTable[2][1] = -1;
        stageTable[2][2] = FixedMath.toFixed(225);
        stageTable[2][3] = 125;
        stageTable[2][4] = 200;
    }

    private static int getEffectId() {
        return stageTable[currentStage][0];
    }

    private static int getStageDuration() {
        return stageTable[currentStage][1];
    }

    public static int getMinDelay() {
        return stageTable[currentStage][3];
    }

    public static int getMaxDelay() {
        return stageTable[currentStage][4];
    }

    /**
     * Stage 0, and any value without a case, only sets currentStage.
     */
    public static void setStage(int stage) {
        currentStage = stage;
        switch (stage) {
            case 1: {
                GameFlow.clearPendingEvent();
                stageTimer = getStageDuration();
                break;
            }
            case 2: {
                EntityList.clearEntities();
                phase = 0;
                stageTimer = 0;
                break;
            }
            case 3: {
                GameFlow.clearPendingEvent();
                // Queued before setStage(0) because getEffectId reads the row of currentStage,
                // which must still be this stage.
                EntityList.queueAtFront(getEffectId());
                setStage(0);
                break;
            }
            case 4: {
                GameFlow.clearPendingEvent();
                EntityList.clearEntities();
                EntityList.queueAtBack(getEffectId());
                // The body just queued counts as phase 1, and advancePhase adds one per queue call
                // and ends the stage at 6, so six queue calls happen in all.
                phase = 1;
                EntityList.reloadTimer = getMaxDelay();
                stageTimer = getStageDuration();
                break;
            }
            case 5: {
                GameFlow.clearPendingEvent();
                EntityList.queueAtFront(getEffectId());
                setStage(0);
                break;
            }
        }
    }

    /**
     * Takes the link just before the head, and only when its countdown has run out. It is
     * unlinked, fired with column 2 of the stage row, and the reload timer restarts at the maximum
     * delay.
     */
    public static void launchNext() {
        Link link;
        if (currentStage != 2) {
            link = EntityList.entities;
            if (!LinkUtil.isSingle(link)) {
                link = link.prev;

                if (link.entry.countdown <= 0) {
                    LinkUtil.unlink(link);
                    Camera2.fireBody(link.entry, stageTable[currentStage][2]);
                    EntityList.reloadTimer = getMaxDelay();
                }
            }
        }
    }

    public static void advancePhase() {
        if (currentStage != 2) {
            // A new body is queued after any hit, or once no unit is active.
            if (GameWorld.getTotalHits() > 0 || GameWorld.countActiveUnits() == 0) {
                EntityList.queueAtBack(getEffectId());
                phase++;
            }

            if (currentStage == 4) {
                if (phase >= 6) {
                    setStage(0);
                }
            }
        }
    }

    public static void updateTimer(Pending pending) {
        if (currentStage == 1) {
            // The timer is checked before it is reduced, so the stage ends on the update after the
            // timer reaches zero or below.
            if ((stageTimer <= 0 ? 1 : 0) != 0) {
                setStage(0);
            } else {
                stageTimer -= pending.elapsed;
            }
        }
    }
}
