/*
 * Keeps settings and progress in a RecordStore as twelve records: the name as raw bytes and every
 * other value as decimal text. save appends the records in field order and load reads them back by
 * ids 1 to 12, so a save only matches those ids when written to an empty store.
 */
import javax.microedition.rms.RecordStore;

/**
 * Settings and progress. The first twelve fields are stored, one record each in the order below;
 * score and bonus belong to the run being played and are not stored.
 */
public class SaveData {

	public int resultCode = 0;
	public String playerName = "PLAYER";
	public boolean hasSaved = false;
	public int savedDifficulty = 0;
	public int savedLevel = 0;
	public int savedScore = 0;
	public int storedBonus = 0;
	/**
	 * 1 plays sound, 0 keeps it off.
	 */
	public int soundIndex = 1;
	public int vibrateIndex = 1;
	public int levelsUnlocked = 0;
	public int advancedUnlocked = 0;
	public int skillLevel = 1;

	public int score = 0;
	public int bonus = 0;

	/**
	 * Any failure returns false and leaves a partial load. If record 5 fails, resultCode through
	 * savedDifficulty hold loaded values and the rest keep their old ones.
	 */
	public boolean load(RecordStore rs) {

		try {

			// Record ids start at 1.
			resultCode = readInt(rs, 1);
			// Record 2 is the only one not parsed as a number.
			playerName = new String(rs.getRecord(2));
			hasSaved = readInt(rs, 3) == 1;
			savedDifficulty = readInt(rs, 4);
			savedLevel = readInt(rs, 5);
			savedScore = readInt(rs, 6);
			storedBonus = readInt(rs, 7);
			soundIndex = readInt(rs, 8);
			vibrateIndex = readInt(rs, 9);
			levelsUnlocked = readInt(rs, 10);
			advancedUnlocked = readInt(rs, 11);
			skillLevel = readInt(rs, 12);

			return true;
		}
		catch (Exception ex) { }

		return false;
	}

	public boolean save(RecordStore rs) {

		try {

			byte[] name = playerName.getBytes();

			writeInt(rs, resultCode);
			rs.addRecord(name, 0, name.length);
			writeInt(rs, hasSaved ? 1 : 0);
			writeInt(rs, savedDifficulty);
			writeInt(rs, savedLevel);
			writeInt(rs, savedScore);
			writeInt(rs, storedBonus);
			writeInt(rs, soundIndex);
			writeInt(rs, vibrateIndex);
			writeInt(rs, levelsUnlocked);
			writeInt(rs, advancedUnlocked);
			writeInt(rs, skillLevel);

			return true;
		}
		catch (Exception ex) { }

		return false;
	}

	private static int readInt(RecordStore rs, int id) throws Exception {

		return Integer.parseInt(new String(rs.getRecord(id)));
	}

	private static void writeInt(RecordStore rs, int value) throws Exception {

		String str = Integer.toString(value);

		// A decimal string has one byte per char, so length() is the byte count: -12 gives "-12",
		// 3 bytes.
		rs.addRecord(str.getBytes(), 0, str.length());
	}
}
