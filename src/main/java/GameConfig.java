/**
 * Holds a static nameLength setting of 7 on top of ConfigBase.
 */
public class GameConfig extends ConfigBase {
        public static int nameLength = 7;
}
