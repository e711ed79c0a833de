/*
 * Checks bytes against the UTF-8 lead and continuation bit patterns. validateUTF8 walks the data,
 * matches each lead byte against the BITMASKS/BITSEQS pairs to learn how many continuation bytes
 * must follow, and tests those bytes with CONTMASK/CONTSEQ. validateFile reads a file in 1000-byte
 * chunks and validates each chunk separately. OUTPUT switches trace printing on.
 */
package mpi.annex.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A quick hack to validate UTF8 encoded text files. <br>
 * Checks if characters fit the UTF8 scheme <br>
 * (certain bit sequences denote a new character sequence and other <br>
 *  bit sequences denote a continuation of a character sequence).
 */
public class UTF8Validator 
{
	public static boolean OUTPUT = false;
	public static int[] BITSEQS = new int [] {
			Integer.parseInt("00000000",2),
			Integer.parseInt("11000000",2),
			Integer.parseInt("11100000",2),
			Integer.parseInt("11110000",2),
			Integer.parseInt("11111000",2),
			Integer.parseInt("11111100",2) 
	};
	public static int[] BITMASKS = new int [] {
			Integer.parseInt("10000000",2),
			Integer.parseInt("11100000",2),
			Integer.parseInt("11110000",2),
			Integer.parseInt("11111000",2),
			Integer.parseInt("11111100",2),
			Integer.parseInt("11111110",2)
	};
	public static int CONTSEQ = Integer.parseInt("10000000",2);
	public static int CONTMASK = Integer.parseInt("11000000",2);

	/**
	 * Check given byte array.
	 * @param data
	 * @param length How many bytes of the data array should be checked.
	 * @param contonly Set to true if file might start just with continuation bytes.
	 * @return Returns -1 if invalid UTF8 was detected, otherwise the number of continuation bytes following lead bytes.
	 */
	public static int validateUTF8(byte[] data, int length, boolean contonly) 
	{	
		// Counts the continuation bytes consumed and becomes -1 at the first error; once it is -1
		// it is never incremented, so a later valid byte cannot restore it.
		int retval = 0;		
		// Number of continuation bytes still expected after the last lead byte.
		int contcount = 0;
		int i = 0;		
		int u = 0;		
		
		if (OUTPUT) System.out.println("[[validateUTF8]] ");
		
		while (i < length) {
			u = unsignedByteToInt(data[i]);
			if (contcount == 0 && u >= 128) { // 1000 0000
				int t = 1;
				boolean multibyte = false;
				// Tries pairs 1 to 5 in order. For example, 226: 226 & 11100000 is not 11000000,
				// but 226 & 11110000 equals 11100000, so t=2 and two continuation bytes are
				// expected.
				while (t <= 5) {
					// lead byte of a multibyte sequence
					if ((u & BITMASKS[t]) == BITSEQS[t]) {
						if (OUTPUT) System.out.print(u + "[MULTI" + t + "] ");
						contcount = t;
						multibyte = true;
						break;
					}
					t++;
				}
				if (!multibyte) {
					// the only case when a continuation sequence can show up without a backing character sequence
					if (contonly && ((u & CONTMASK) == CONTSEQ)) {
						if (OUTPUT) System.out.print(u + "[IGNORE-CONT] ");
					}
					else {
						if (OUTPUT) System.out.println(u + "[INIT-ERROR]");
						contcount = 0;
						retval = -1;
					}					
				}
			}
			else {
				// This branch also catches an ASCII byte that arrives while continuation bytes are
				// pending; that case is an error.
				if (contcount > 0) {
					if ((u & CONTMASK) == CONTSEQ) {
						if (OUTPUT) System.out.print(u + "[CONT] ");
						contcount--;
						if (retval > -1)
							retval++;
					}
					else {
						if (OUTPUT) System.out.println(u + "[CONT-ERROR] ");
						contcount = 0;
						retval = -1;
					}
				}
				else {
					// An ASCII byte with nothing pending ends the tolerance for leading
					// continuation bytes.
					contonly = false;
					if (OUTPUT) System.out.print((char)u);
				}
			}
			i++;
		}
		if (OUTPUT) System.out.println("[SUCCESS] result=" + retval);		
		return retval;
	}
	
	/**
	 * Converts a Java byte (signed 8bit) to unsigned.
	 * @param b
	 * @return 0..255
	 */
	public static int unsignedByteToInt(byte b) 
	{		
		// Masking undoes sign extension: the byte -61 becomes 195.
		return b & 0xFF;
	}
	
	/**
	 * Check given file.
	 * 
	 * May start with continuation data (end of old byte sequence).
	 * @param filename
	 * @return true if the given file is considered to be a valid UTF8 file.
	 */
	public static boolean validateFile(String filename) 
	{
		// A file that cannot be read is printed and reported as not valid.
		boolean retval = true; // be optimistic ..
		
		try {
			FileInputStream fis = new FileInputStream(filename);
			byte chunk[] = new byte[1000];
			while (fis.available() > 0) {
				int read = fis.read(chunk);
				// only check the bytes actually read
				if (read > 0 && validateUTF8(chunk, read, true) < 0) {
					retval = false;
				}
			}
			fis.close();		
		} catch (IOException e) {
			e.printStackTrace();
			retval = false;
		}
		
		return retval;
	}

	/**
	 * Only constructs a FlexEncReader on a fixed file path; the validator itself is not called
	 * here.
	 */
	public static void main(String[] args) 
	{		
		try {
			new FlexEncReader(new File("C:\\cygwin\\home\\user\\examples\\Aas.txt"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
