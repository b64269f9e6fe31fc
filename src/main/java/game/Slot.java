package game;

/**
 * Pooled entry that returns itself to the world's free list through release().
 */
final class Slot {
	public TileImage	image;
	public int			index;
	public Vec2			position	= new Vec2();
	public Node2		queueLink;

	/**
	 * Detaches from its queue first, then clears the dirty flag, so the slot rejoins the free list
	 * unlinked and clean.
	 */
	public final void release() {
		LinkUtil.unlinkNode(queueLink);
		position.dirty = false;
		GameWorld.linkParticle(this);
	}
}
