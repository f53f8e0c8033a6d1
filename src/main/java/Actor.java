/*
 * Base for level objects: each keeps its owning game state, that state's map grid and a
 * three-element position array allocated by the constructor, while subclasses decide how to
 * advance, draw and react to the player.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor {
        public GameState world; // the game state that owns this actor
        public MapGrid map;     // the level's cell grid
        public int kind = 0;
        public int phase = 0;

        public int[] position = null;
        public int[] scratch = null;

        public Actor(GameState world) {
                this.world = world;
                this.map = this.world.map ;
                this.kind = 0;
                this.phase = 0;
                this.position = new int[3];
        }

        /**
         * Copies the first three position components into the caller's array, which needs at least
         * three elements.
         */
        public void getPosition(int[] out) {
                out[0] = this.position[0];
                out[1] = this.position[1];
                out[2] = this.position[2];
        }

        public abstract boolean tick(int elapsed, int param);

        public abstract void render(Graphics g, int x, int y);

        public abstract void collide(Marble player);
}
