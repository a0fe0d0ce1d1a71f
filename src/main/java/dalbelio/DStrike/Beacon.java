package dalbelio.DStrike;

/**
 * A route point of stage 2 (kind 70), at its centre in field pixels.
 */
public final class Beacon {
    int kind;
    int x;
    int y;

    Beacon(int kind, int x, int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;
    }
}
