package game;

final class ObjectPool {
  
  /**
   * The sentinel closes a circular list; an empty list has sentinel linked to itself.
   */
  Node2 sentinel = new Node2();
  int index;
  int flags;
  public Vec2 state;
  int timer;
  int tag;
  
  public ObjectPool() {
    LinkUtil.initSelfNode(sentinel);
    index = 0;
    flags = 0;
    state = new Vec2();
  }
  
  /**
   * Walks backwards through prev links, clearing each nested pool before resetting this list.
   */
  public final void clearList() {
    ObjectPool pool = this;
    Node2 node = sentinel.prev;
    while (node != null && node != pool.sentinel) {
      // The next link is saved first because clearing the item may relink the node.
      Node2 next = node.prev;
      node.item.release();
      node = next;
    }
    LinkUtil.initSelfNode(pool.sentinel);
    state.active = false;
  }
}
