/*
 * Holds one shared selected unit, which Screen.render clears on each game frame.
 */
package game;

public final class SelectedUnit {
   public static GameState unit;
}
