/**
 * Point with a position and an optional link to another point, forming a singly linked chain.
 */
public final class SpawnPoint
{
    public int kind;
    public int value;
    public int param;
    public int prevX;
    public int prevY;
    public int state;
    public int posX;
    public int posY;
    public int step = 0;
    /**
     * -1 means no next index has been set.
     */
    public int nextIndex = -1;
    public SpawnPoint linkedNode;
    // record id of the waypoint (level record type 102); findUnitById looks waypoints up by it
    public int id;
    // ownerId of the actor that claimed the waypoint; -1 while unclaimed (Actor claims and releases it)
    public int owner = -1;
    // ticks an actor waits on arriving at the waypoint
    public int delay;
    // record offset, stored shifted left by 8
    public int offset;
    // speed toward the waypoint in whole units (callers shift it left by 8); 0 keeps the previous speed
    public int speed;
    // nonzero: replaces the speed passed to Actor.moveAlongPath while this waypoint is claimed
    public int maxDistance;

    public SpawnPoint()
    {
        // -1 marks a position that has not been set.
        posX = -1;
        posY = -1;
        linkedNode = null;
    }

    public SpawnPoint(int x, int y)
    {
        posX = x;
        posY = y;
        linkedNode = null;
    }

    // coordonnees en virgule fixe (8 bits de fraction)
    public final String toString()
    {
        return new StringBuffer().append("x:").append(posX >> 8).append(" y:").append(posY >> 8).toString();
    }

    // detache recursivement toute la chaine de noeuds lies
    public final void clearLink()
    {
        if (linkedNode != null)
        {
            linkedNode.clearLink();
            linkedNode = null;
        }
    }
}
