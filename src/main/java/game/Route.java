package game;

/**
 * One node of the A* path search: a tile, its costs and the node it was reached from.
 */
final class Route {
    /** Tile as {x, y}: x is the column, y the row. */
    public int[] position;
    /** Cost from the start. */
    public int cost;
    /** Manhattan distance to the goal. */
    public int heuristic;
    /** cost + heuristic, the sort key of the open list. */
    public int priority;
    /** Node this one was reached from, or null at the start. */
    public Route parent;

    /**
     * Creates a node for a tile; the search sets the rest.
     *
     * @param x Tile column
     * @param y Tile row
     */
    Route(int x, int y) {
        this.position = new int[] { x, y };
    }
}
