package game;

final class ObjectPool {
  
  /**
   * The sentinel closes a circular list; an empty list has sentinel linked to itself.
   */
  ListNode sentinel = new ListNode();
  int index;
  int flags;
  public FlagSet state;
  int timer;
  int tag;
  
  public ObjectPool() {
    LinkUtil.initSelfNode(sentinel);
    index = 0;
    flags = 0;
    state = new FlagSet();
  }
  
  /**
   * Walks backwards through prev links, clearing each nested pool before resetting this list.
   */
  public final void clearList() {
    ObjectPool pool = this;
    ListNode node = sentinel.prev;
    while (node != null && node != pool.sentinel) {
      // The next link is saved first because clearing the item may relink the node.
      ListNode next = node.prev;
      node.item.clearList();
      node = next;
    }
    LinkUtil.initSelfNode(pool.sentinel);
    state.active = false;
  }
}
