/**
 * Marker type adding nothing beyond the constants it inherits from GameConstants.
 */
public interface GameView extends GameConstants {
}
