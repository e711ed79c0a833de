package mpi.annex.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a text file as UTF-8 when UTF8Validator accepts it, else as ISO-8859-1.
 */
public class FlexEncReader extends BufferedReader {
	public FlexEncReader(File f) throws IOException {
		super(new InputStreamReader(new FileInputStream(f),
				UTF8Validator.validateFile(f.getPath()) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
	}
}
