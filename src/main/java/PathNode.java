/**
 * A tile a unit can reach this turn: its position, the node it was reached from and the steps
 * taken from the unit's start tile.
 */
public final class PathNode
{
    public int x;
    public int y;

    /**
     * Index in Unit.pathNodes of the node this one was reached from; -1 for the start tile.
     */
    public int parent = -1;

    /**
     * Steps from the start tile.
     */
    public int steps = 0;

    /**
     * Manhattan distance from this node to the goal tile.
     */
    public final int distanceTo(int goalX, int goalY)
    {
        int dx = x - goalX;
        int dy = y - goalY;
        if (dx < 0)
        {
            dx = -dx;
        }
        if (dy < 0)
        {
            dy = -dy;
        }
        return dx + dy;
    }
}
