/*
 * Six chance values, one each for depth 0 to 4 and one for deeper.
 */
package game;

public final class Rect {
	int				depth0Chance, depth1Chance, depth2Chance, depth3Chance, depth4Chance, deeperChance;
}
