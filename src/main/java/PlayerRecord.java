/*
 * Holds one name and score and moves them to and from an RMS record store as two text records, the
 * name first and then the score as decimal digits.
 */
import javax.microedition.rms.RecordStore;

public class PlayerRecord {

	public String name;
	public int score;

	public PlayerRecord() {
		this("PLAYER", 0);
	}

	public PlayerRecord(String name, int score) {
		this.name = name;
		this.score = score;
	}

	public boolean loadRecord(RecordStore rs, int id) {

		if (id < 0)
			return false;

		byte[] value;
		byte[] scoreValue;

		// Slot id maps to record IDs 2*id+1 for the name and 2*id+2 for the score, so slot 0 reads
		// records 1 and 2. Any failure, including a non-numeric score, returns false.
		id = ((id << 1) + 1);

		try {

			value = rs.getRecord(id + 0);
			scoreValue = rs.getRecord(id + 1);

			name = new String(value);
			score = Integer.parseInt(new String(scoreValue));

			return true;
		}
		catch (Exception ex) { }

		return false;
	}

	public boolean saveRecord(RecordStore rs) {

		try {

			String str = Integer.toString(score);
			byte[] nameBytes = name.getBytes();

			rs.addRecord(nameBytes, 0, nameBytes.length);
			rs.addRecord(str.getBytes(), 0, str.length());

			return true;
		}
		catch (Exception ex) { }

		return false;
	}
}
