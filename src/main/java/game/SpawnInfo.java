package game;

/**
 * One level of the level table (record 0x6e): its path, the indexes of its tables (-1 = the
 * defaults in LevelLoader2), its speed step, target score and par time.
 */
final class SpawnInfo {
	/**
	 * Each table index is -1 when the level uses LevelLoader2's default.
	 */
	int	pathIndex, rangeIndex, kindThresholdIndex, eventTimingIndex, depthChanceIndex, curveIndex;
	int	motionStep, targetScore, timeLimit;
}
