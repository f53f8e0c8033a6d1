/*
 * Loads a shared table from a stream holding an int count and then that many readUTF strings. It
 * returns false on any read error, which can leave a partly filled array.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class StringTable {

	public static String[] strings;

	public static boolean load(InputStream in) {

		DataInputStream tmp;

		int i, stringCount;

		try {
			tmp = new DataInputStream(in);

			stringCount = tmp.readInt();
			strings = new String[stringCount];

			for (i = 0; i < stringCount; ++ i)
				strings[i] = tmp.readUTF();

			return true;
		}
		catch (Exception ex) { }

		return false;
	}
}
