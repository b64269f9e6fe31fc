package game;

/**
 * Pooled entry that returns itself to the world's free list through release().
 */
final class Slot {
	public TileImage	image;
	public int			index;
	public Vec2			motion		= new Vec2();
	public Node2		link;

	/**
	 * Detaches from its queue first, then clears the active flag, so the slot rejoins the free list
	 * unlinked and clean.
	 */
	public final void release() {
		LinkUtil.unlinkNode(link);
		motion.active = false;
		GameWorld.linkParticle(this);
	}
}
