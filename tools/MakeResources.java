import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources: placeholder art (flat colours), short MIDI sounds, the
 * English string table and the square-root table. Run: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {
    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();

        // c.pcf, indexed by Main.loadImage. Buttons, panel and row are 18 px high, so the 7-row main
        // menu (7*18+6 = 132 px) fits under the 40 px header on a 176x220 screen. Button faces are
        // 128 wide: TextButton centres its label at x=64 and cuts it to 124 px.
        pcf("c.pcf",
            png(24, 24, 0xFFFFD040, true, null),    // 0 title screen icon, bottom right
            png(16, 16, 0x80000000, false, null),   // 1 pause overlay tile (half-transparent)
            png(176, 220, 0xFF203060, false, null), // 2 title picture, centred
            png(120, 12, 0xFF40C040, false, null),  // 3 loading bar
            png(120, 60, 0xFF3070C0, false, null),  // 4 splash 2
            png(120, 60, 0xFFC07030, false, null),  // 5 splash 1
            png(32, 32, 0xFF6797D9, false, null),   // 6 menu sky tile
            png(176, 64, 0x50FFFFFF, false, null),  // 7 cloud overlay
            png(128, 18, 0xFFE08020, false, null),  // 8 button, selected
            png(24, 12, 0xFF000000, false, "DEL"),  // 9 name-entry soft key
            png(128, 18, 0xFF505050, false, null),  // 10 button, greyed
            png(28, 12, 0xFF000000, false, "BACK"), // 11 right soft key
            png(28, 12, 0xFF000000, false, "SKIP"), // 12 splash skip
            png(128, 18, 0xFF802060, false, null),  // 13 caption panel / pressed button
            png(20, 12, 0xFF000000, false, "OK"),   // 14 left soft key: select
            png(20, 12, 0xFF000000, false, "II"),   // 15 left soft key in play: pause
            png(150, 18, 0xFF304870, false, null),  // 16 option/score row (drawn at x-25 and right-anchored at x+241)
            png(128, 18, 0xFF2050A0, false, null),  // 17 button face
            png(176, 40, 0xFF182848, false, null)); // 18 header

        // level_general.pcf: HUD digits 0-9, the ':' separator (on a half-dark box so they read on
        // any level), the in-game backdrop tile.
        List<byte[]> general = new ArrayList<>();
        for (int i = 0; i < 10; i++) general.add(png(9, 12, 0x80000000, false, "" + i));
        general.add(png(4, 12, 0x80000000, false, ":"));
        general.add(png(32, 32, 0xFF101830, false, null));
        pcf("level_general.pcf", general.toArray(new byte[0][]));

        // sprite_marble.pcf feeds Marble's pixel renderer: grey (red == blue) is tinted per player.
        // Marble.pixelBuffer holds 165 pixels, and frame 0 must be at most 11 high (state 4 counts
        // frames up to its height in the 11-entry ANIMATIONS[0]). 0-9 roll, 10-13 stun, 14-19 crash.
        List<byte[]> marble = new ArrayList<>();
        for (int i = 0; i < 20; i++)
            marble.add(i < 14 ? png(11, 11, i < 10 ? 0xFFE0E0E0 : 0xFFA0A0A0, true, null)
                              : png(13, 23 - i, 0xFFC0C0C0, true, null));
        pcf("sprite_marble.pcf", marble.toArray(new byte[0][]));

        // Actor sprite packs: count = highest index the class draws + 1 (hammer/cage: margin, the
        // classes are new). The rods image must be 6x10: SpikeTrap cuts 6-wide strips from it.
        pack("sprite_blackmarble", 3, 11, 11, 0xFF202020, true);
        pack("sprite_blob", 15, 12, 10, 0xFF40B040, true);
        pack("sprite_birdofprey", 3, 16, 10, 0xFF806040, false);
        pack("sprite_crawler", 39, 12, 12, 0xFF9040C0, false);
        pack("sprite_rods", 1, 6, 10, 0xFFB0B0B0, false);
        pack("sprite_catapult", 4, 16, 12, 0xFFC08040, false);
        pack("sprite_bridge", 5, 20, 12, 0xFF8C6A3C, false);
        pack("sprite_wave", 1, 24, 8, 0xFF40C0D0, false);
        pack("sprite_hammer", 8, 16, 16, 0xFF707070, false);
        pack("sprite_cage", 8, 20, 20, 0xFFA0A040, false);
        pack("sprite_bomb", 6, 10, 10, 0xFF303030, true);
        pack("sprite_groundtrap", 11, 16, 10, 0xFFC04040, false);
        pack("sprite_flags", 6, 8, 12, 0xFFE0E040, false);
        pack("sprite_tubewtls", 2, 6, 6, 0xFF40E040, true);
        pack("sprite_hoover", 2, 24, 24, 0xFF6080A0, false);

        // sounds.pcf: 25 one-track MIDI files (0 menu music, 1 countdown tick, 2 go, 3 finish,
        // 4 out of time, the rest short effects).
        int[][] tunes = {{60, 64, 67, 72, 67, 64, 60, 55}, {72}, {84}, {72, 76, 79, 84}, {60, 55, 48}};
        byte[][] sounds = new byte[25][];
        for (int i = 0; i < 25; i++) sounds[i] = midi(i < tunes.length ? tunes[i] : new int[] {40 + 2 * i});
        pcf("sounds.pcf", sounds);

        // sqrt: FixedMath's tiers 0-7 (32 shorts) and 8 (32 ints). Tier k entry i covers inputs
        // s_k + i*4^k .. + 4^k - 1 and holds sqrt(1024*x) at the bucket's middle (1024 in, 1024 out).
        ByteArrayOutputStream sq = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(sq);
        for (int k = 0, s = 0; k < 9; s += 32 << (2 * k), k++)
            for (int i = 0; i < 32; i++) {
                long v = Math.round(Math.sqrt(1024.0 * (s + ((long) i << (2 * k)) + ((1L << (2 * k)) - 1) / 2.0)));
                if (k < 8) d.writeShort((int) v); else d.writeInt((int) v);
            }
        write("sqrt", sq.toByteArray());

        // en.txt: StringTable's int count + writeUTF strings. Unused indices are empty.
        ByteArrayOutputStream st = new ByteArrayOutputStream();
        d = new DataOutputStream(st);
        d.writeInt(STRINGS.length);
        for (String s : STRINGS) d.writeUTF(s);
        write("en.txt", st.toByteArray());
    }

    static final String[] STRINGS = {
        /* 0 */ "Press any key", "Play", "Resume", "High scores", "Help", "About", "Exit", "Game type", "", "Level complete",
        /* 10 */ "", "", "", "", "", "Menu", "Continue", "Exit", "Are you sure?", "Yes",
        /* 20 */ "No", "Select game", "Beginner", "Expert", "Chase", "Back", "OK", "Done", "Next", "Next",
        /* 30 */ "", "Beginner scores", "Expert scores", "Chase scores", "How to play", "Next",
        "Roll your marble down the course and reach the goal before the time runs out. Time left over is carried into the next level. Falls, enemies and traps cost you time.",
        /* 37 */ "Controls", "Next",
        "Arrow keys or 2, 4, 6, 8 roll the marble. 1, 3, 7, 9 roll it diagonally. The left soft key pauses the game.",
        /* 40 */ "Game modes", "Back",
        "Race: play the levels in order against the clock. Practice: play any level you have reached. Chase: race a friend over Bluetooth.",
        /* 43 */ "About", "Next", "Continue", "Save & exit", "Quit", "Start", "Retry",
        /* 50 */ "Quit", "Loading", "Help", "Finished!", "Time up!", "Chase", "Host game", "Join game", "Waiting for player", "Searching...",
        /* 60 */ "Cancel", "OK", "Level 6", "", "Connection lost", "Waiting for opponent", "", "Settings", "Sound", "On",
        /* 70 */ "Off", "Vibration", "On", "Off", "Back", "Beginner levels", "Level 1", "Level 2", "Level 3", "Level 4",
        /* 80 */ "Level 5", "Back", "Expert levels", "Level 1", "Level 2", "Level 3", "Level 4", "Level 5", "Back",
        /* 89 name-entry keys 0-9 */ " 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9",
        /* 99 */ "Beginner levels", "Expert levels", "Level 6", "Time left", "Time bonus", "Time carried", "Score",
        /* 106 */ "Race", "Practice", "Select level", "Back",
        /* 110 */ "WELL DONE", "GAME OVER", "COMPLETE", "FAILED", "LOST", "", "You completed all levels!", "",
        /* 118 */ "Opponent", "You", "Wins", "Losses", "YOU WIN", "YOU LOSE", "DRAW",
        /* 125 */ "Tips", "Next",
        "Bonus time is added to your score at the end of each level. Look out for shortcuts, but a long drop stuns the marble.",
        /* 128 */ "Saving", "Back",
        "Save & exit in the pause menu keeps your race. Resume it from the main menu. Scores and settings stay on the phone.",
        /* 131 */ "Invincible", "All levels open", "Beginner", "Expert", "Chase", "Beginner practice", "Expert practice", "Chase practice",
        /* 139 */ "You reached level ", ". ", "No high score.", "New high score!", "*",
        /* 144 lower case */ " 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "*"};

    static void pack(String name, int count, int w, int h, int argb, boolean oval) throws IOException {
        byte[][] images = new byte[count][];
        for (int i = 0; i < count; i++) images[i] = png(w, h, argb, oval, null);
        pcf(name + ".pcf", images);
    }

    /** A flat image: filled rectangle or disc, with optional centred white text. */
    static byte[] png(int w, int h, int argb, boolean oval, String text) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(argb, true));
        if (oval) g.fillOval(0, 0, w, h); else g.fillRect(0, 0, w, h);
        if (text != null) {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h - 2));
            FontMetrics m = g.getFontMetrics();
            g.drawString(text, (w - m.stringWidth(text)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    /** Format 0 MIDI file, 96 ticks per beat at the default 120 bpm: one eighth note per pitch. */
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int n : notes) track.write(new byte[] {0, (byte) 0x90, (byte) n, 100, 48, (byte) 0x80, (byte) n, 0});
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        track.writeTo(d);
        return out.toByteArray();
    }

    /** ResourceLoader's container: 2-byte entry count, then a 3-byte length and the data per entry. */
    static void pcf(String name, byte[]... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(entries.length >> 8);
        out.write(entries.length);
        for (byte[] e : entries) {
            out.write(e.length >> 16);
            out.write(e.length >> 8);
            out.write(e.length);
            out.write(e);
        }
        write(name, out.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }
}
