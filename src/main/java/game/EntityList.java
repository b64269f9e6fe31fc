package game;

public final class EntityList {
    static Link entities;

    static int entityCount;

    public static int cursor;

    public static void clearEntities() {
        if (entities == null) {
            LinkUtil.initSelf(entities = new Link());
            entityCount = 0;
            cursor = 0;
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

    public static void attachEffect(int idx) {
        int slot;
        Actor2 actor;

        if ((slot = GameWorld.takeSleepingBody()) != -1) {
            int variant = Utils.randomInt(0, 6);

            OrbitSimulation.initOrbit(actor = GameWorld.getBody(slot), variant, idx);

            LinkUtil.insertAfter(entities, actor.route);
        }
    }

    public static void detachEffect(int idx) {
        int slot;
        Actor2 actor;

        if ((slot = GameWorld.takeSleepingBody()) != -1) {
            int variant = Utils.randomInt(0, 6);

            OrbitSimulation.initOrbit(actor = GameWorld.getBody(slot), variant, idx);

            LinkUtil.insertBefore(entities, actor.route);
        }
    }
}
