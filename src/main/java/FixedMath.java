/*
 * Fixed-point vector math where 1024 stands for 1.0: cross shifts each product back from 20 to 10
 * fractional bits, normalize divides each component by a magnitude from sqrt, and crossNormalized
 * chains the two. sqrt reads nine 32-entry lookup tables, which the static initializer allocates
 * and fills through loadTables, so every call depends on that load.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FixedMath
{
  public static short[] sqrtTier0;
  public static short[] sqrtTier1;
  public static short[] sqrtTier2;
  public static short[] sqrtTier3;
  public static short[] sqrtTier4;
  public static short[] sqrtTier5;
  public static short[] sqrtTier6;
  public static short[] sqrtTier7;
  public static int[] sqrtTier8;
  
  public static final void cross(short[] p1, short[] p2, short[] v)
  {
    v[0] = (short) (((p1[1] * p2[2]) - (p1[2] * p2[1]))>>10);
    v[1] = (short) ((-((p1[0] * p2[2]) - (p1[2] * p2[0])))>>10);
    v[2] = (short) (((p1[0] * p2[1]) - (p1[1] * p2[0]))>>10);
  }
  
  public static final void normalize(short[] v)
  {
    // Each square is shifted down by 10 before summing, so the sum keeps the 10-bit scale; the
    // components are then shifted up by 10 before dividing so the quotient keeps that scale too.
    int magnitude = sqrt(((v[0] * v[0])>>10) + ((v[1] * v[1])>>10) + ((v[2] * v[2])>>10));
    v[0] = (short) ((v[0] << 10) / magnitude);
    v[1] = (short) ((v[1] << 10) / magnitude);
    v[2] = (short) ((v[2] << 10) / magnitude);
  }
  
  public static final void crossNormalized(short[] p1, short[] p2, short[] v)
  {
    cross(p1, p2, v);
    normalize(v);
  }
  
  // table lookup square root; each tier covers a wider range with coarser steps
  public static final int sqrt(int n)
  {
    int tier = n;
    if (tier < 0)
    {
      return 1024;
    }
    
    // Tier k starts where tier k-1 ends and steps by 4 to the power k, so each table has 32
    // entries; for example n = 200 falls in tier 2 and reads sqrtTier2[(200 - 160) >> 4], which is
    // sqrtTier2[2].
    if (tier < 32)
    {
      return sqrtTier0[tier];
    }
    if (tier < 160)
    {
	tier = (tier - 32)>>2;
	return sqrtTier1[tier];
    }
    if (tier < 672)
    {
	tier = (tier - 160)>>4;
	return sqrtTier2[tier];
    }
    if (tier < 2720)
    {
	tier = (tier - 672)>>6;
	return sqrtTier3[tier];
    }
    if (tier < 10912)
    {
	tier = (tier - 2720)>>8;
	return sqrtTier4[tier];
    }
    if (tier < 43680)
    {
	tier = (tier - 10912)>>10;
	return sqrtTier5[tier];
    }
    if (tier < 174752)
    {
	tier = (tier - 43680)>>12;
	return sqrtTier6[tier];
    }
    if (tier < 699040)
    {
	tier = (tier - 174752)>>14;
	return sqrtTier7[tier];
    }
    if (tier < 2796192)
    {
	tier = (tier - 699040)>>16;
	return sqrtTier8[tier];
    }
    // Inputs of 2796192 and above reuse the last entry of the widest table.
    return sqrtTier8[31];
  }
  
  public static void readShorts(short[] table, DataInputStream input) throws IOException
  {
    for (int i = 0; i < table.length; i++)
    {
      table[i] = input.readShort();
    }
  }
  
  public static void readInts(int[] table, DataInputStream input) throws IOException
  {
    for (int i = 0; i < table.length; i++)
    {
      table[i] = input.readInt();
    }
  }
  
  /**
   * Reads big-endian values in a fixed order: eight tiers of 32 shorts, then 32 ints for tier 8,
   * 640 bytes in all.
   */
  public static void loadTables(InputStream input) throws IOException
  {
    DataInputStream data = new DataInputStream(input);
    readShorts(sqrtTier0, data);
    readShorts(sqrtTier1, data);
    readShorts(sqrtTier2, data);
    readShorts(sqrtTier3, data);
    readShorts(sqrtTier4, data);
    readShorts(sqrtTier5, data);
    readShorts(sqrtTier6, data);
    readShorts(sqrtTier7, data);
    readInts(sqrtTier8, data);
  }
  
  static
  {
    try
    {
      sqrtTier0 = new short[32];
      sqrtTier1 = new short[32];
      sqrtTier2 = new short[32];
      sqrtTier3 = new short[32];
      sqrtTier4 = new short[32];
      sqrtTier5 = new short[32];
      sqrtTier6 = new short[32];
      sqrtTier7 = new short[32];
      sqrtTier8 = new int[32];
      
      // Any exception here, including a missing resource, is discarded, which leaves the tables
      // zero-filled or only partly filled.
      InputStream input = Class.forName("Main").getResourceAsStream("sqrt");
      try
      {
        loadTables(input);
      }
      finally
      {
        input.close();
      }
    }
    catch (Exception e) { }
  }
}
