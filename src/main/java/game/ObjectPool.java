/*
 * Keeps items on a circular list through a sentinel node. clearList releases each item walking
 * backwards, then relinks the sentinel to itself and deactivates state.
 */
package game;

final class ObjectPool {
  
  Node2 sentinel = new Node2();
  int elapsed;
  int spawnDelay;
  public Vec2 state;
  int timer;
  int tag;
  
  public ObjectPool() {
    LinkUtil.initSelfNode(sentinel);
    elapsed = 0;
    spawnDelay = 0;
    state = new Vec2();
  }
  
  public final void clearList() {
    Node2 node = sentinel.prev;
    while (node != null && node != sentinel) {
      Node2 next = node.prev;
      node.item.release();
      node = next;
    }
    LinkUtil.initSelfNode(sentinel);
    state.active = false;
  }
}
