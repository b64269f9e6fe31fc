/*
 * Keeps a ring of queued bodies behind a head link; StageController fills it and launches from it.
 * Bodies come from GameWorld's sleeping pool, and clearing stops each body's sprite and hands its
 * link back through GameWorld.parkLink.
 */
package game;

public final class EntityList {
    static Link entities;

    static int entityCount;

    public static int reloadTimer;

    /**
     * The head is created only on first use, which is also the only time the count and reloadTimer
     * are zeroed. The neighbour is saved first so the walk can go on after the current link is
     * unlinked and parked.
     */
    public static void clearEntities() {
        if (entities == null) {
            LinkUtil.initSelf(entities = new Link());
            entityCount = 0;
            reloadTimer = 0;
        }

        Link cur = entities.next;
        Link next;
        Animation sprite;
        while (cur != null && cur != entities) {
            if ((sprite = cur.entry.sprite) != null) {
                sprite.playing = false;
                cur.entry.sprite = null;
            }
            next = cur.next;

            LinkUtil.unlink(cur);

            GameWorld.parkLink(cur);

            cur = next;
        }

        LinkUtil.initSelf(entities);
    }

    public static void queueAtBack(int kind) {
        int slot;
        Actor2 actor;

        // If no sleeping body is free (-1), nothing is queued.
        if ((slot = GameWorld.takeSleepingBody()) != -1) {
            int colour = Utils.randomInt(0, 6);

            OrbitSimulation.initOrbit(actor = GameWorld.getBody(slot), colour, kind);

            LinkUtil.insertAfter(entities, actor.route);
        }
    }

    public static void queueAtFront(int kind) {
        int slot;
        Actor2 actor;

        if ((slot = GameWorld.takeSleepingBody()) != -1) {
            int colour = Utils.randomInt(0, 6);

            OrbitSimulation.initOrbit(actor = GameWorld.getBody(slot), colour, kind);

            LinkUtil.insertBefore(entities, actor.route);
        }
    }
}
