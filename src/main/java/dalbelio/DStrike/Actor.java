package dalbelio.DStrike;

/**
 * A thing that moves on the field: an enemy (kind 81) or a shell in flight (kind 106). x and y
 * are its centre in field pixels. A shell's health is the number of ticks it has left.
 */
public final class Actor {
    int kind;
    int x;
    int y;
    int health;
    /**
     * The heading 0..7 a shell flies along.
     */
    int heading;

    Actor(int kind, int x, int y, int health) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.health = health;
    }
}
