package app.ui;

// Base64 encoder and decoder.
public class Base642 {
	private static final String lineSeparator = System.getProperty("line.separator");

    public static byte[] decode(String s) {
		return decode(s.toCharArray());
	} //End Decode
	/**
	 * Converts Base64 encoded data to a byte array.
	 * @param s the text data to be decoded.
	 */
	public static byte[] decode(char[] s) {
		return decodeRange(s, 0, s.length);
	}
	/**
	* Converts a range of Base64 encoded data to a byte array. Throws an
	* IllegalArgumentException if the length of the string is not a
	* multiple of 4.
	* @param s the string containing the data to be converted.
	* @param start the start of the range to be converted
	* @param length the length of range to be converted
	* @return a byte array of converted data.
	*/
	public static byte[] decodeRange(char[] s, int start, int length) {

		// Check special case
		int sLen = length;
		// Padding counts toward the length, so unpadded input such as "TWE" is rejected; empty
		// input passes and yields an empty array.
		if (sLen % 4 != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
    	}

		while (sLen > 0 && s[start+sLen-1] == '=') sLen--;
		// Each four characters give three bytes, less one per '=' stripped: "TWE=" leaves 3
		// characters, so 3 * 3 / 4 = 2 bytes.
		int len34 = sLen * 3 / 4;
		byte[] outBuff = new byte[len34];

		int i = start;
		int end = i + sLen;
		int o = 0;
		while (i < end) {
			/* Read four Base64 characters, using 'A' past the end of the range. */
			char c0 = s[i++];
			char c1 = s[i++];
			// A missing character reads as 'A', which decodes to zero bits; the writes below stop
			// at len34, so those bits are never stored.
			char c2 = 'A'; if (i < end) c2 = s[i++];
			char c3 = 'A'; if (i < end) c3 = s[i++];
			// Checked before indexing, since decodeTable covers only the 128 ASCII codes.
			if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			byte[] dt = decodeTable;
			byte b0 = dt[c0];
			byte b1 = dt[c1];
			byte b2 = dt[c2];
			byte b3 = dt[c3];
			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			int ob1 = (b1 & 0x0f) << 4 | b2 >>> 2;
			int ob2 = (b2 & 0x03) << 6 | b3;
			outBuff[o++] = (byte) (b0 << 2 | b1 >>> 4);
			if (o < len34) {
				outBuff[o++] = (byte) ob1;
	    	}
			if (o < len34) {
				outBuff[o++] = (byte) ob2;
	    	}
    	}
		return outBuff;
	}
	public static String decodeToString(String s) {
		// Uses the platform default charset, as does getBytes in encodeToString.
		return new String(decode(s));
	}

	// Mapping table from 6-bit nibbles to Base64 characters.
	private static final char[] alphabet = new char[64];

	static {
		int i=0;
		for (char c='A'; c<='Z'; c++) alphabet[i++] = c;
		for (char c='a'; c<='z'; c++) alphabet[i++] = c;
		for (char c='0'; c<='9'; c++) alphabet[i++] = c;
		alphabet[i++] = '+';
		alphabet[i++] = '/';
	}
	// Mapping table from Base64 characters to 6-bit nibbles.
	private static final byte[] decodeTable = new byte[128];
	static {
		// -1 marks every code outside the alphabet, which decoding rejects.
		for (int i=0; i<decodeTable.length; i++) {
			decodeTable[i] = -1;
		}
		for (byte i=0; i<64; i++) {
			decodeTable[alphabet[i]] = i;
    	}
	}
	
	/**
	 * Converts a byte array to Base64 encoded data.
	 * @param s the byte array to be encoded.
	 */
	public static char[] encode(byte[] s) {
		return encodeRange(s, 0, s.length);
	}
	
	/**
	 * Converts a range of a byte array to Base64 encoded data.
	 * @param s a byte array containing the data to be converted
	 * @param start the start of the range.
	 * @param length the length of the range.
	*/
	public static char[] encodeRange(byte[] s, int start, int length) {

		int sLen = length;
		// For 1 byte eLen is 2 and pLen 4, giving "xx=="; for 2 bytes eLen is 3, giving one '='.
		int eLen = (sLen * 4 + 2) / 3;    // Length of result minus padding
		int pLen = (sLen + 2) / 3 * 4;    // Length of result plus padding
		char[] outBuff = new char[pLen];  // The result with padding
		int end = start + sLen;
		int o = 0;
		int i = start;
		while (i < end) {
	    	// Read a group of three bytes
	    	int i0 = s[i++] & 0xFF;
	    	int i1 = i < end ? s[i++] & 0xFF : 0;
	    	int i2 = i < end ? s[i++] & 0xFF : 0;
	    	// Write four characters
	    	int o0 = i0 >>> 2;
	    	int o1 = (i0 & 3) << 4 | i1 >>> 4;
	    	int o2 = (i1 & 0x0f) << 2 | i2 >>> 6;
	    	int o3 = i2 & 0x3F;
	    	outBuff[o++] = alphabet[o0];
	    	outBuff[o++] = alphabet[o1];
			// o counts characters already written, so positions at or past eLen become '='.
			outBuff[o] = o < eLen ? alphabet[o2] : '=';
			o++;
			outBuff[o] = o < eLen ? alphabet[o3] : '=';
			o++;
		}
		return outBuff;
	}
		public static String encodeToString(String s) {
		return new String(encode(s.getBytes()));
	}
}// end of class base64
