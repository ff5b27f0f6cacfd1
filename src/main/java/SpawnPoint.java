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
