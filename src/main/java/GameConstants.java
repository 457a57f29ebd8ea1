/**
 * Adds no members of its own; implementers get only what LevelTables declares.
 */
public interface GameConstants extends LevelTables {
}
