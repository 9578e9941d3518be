package com.norvazo.app.assist;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;

import org.junit.Test;

/** The SJIS charset that the sample print screen encodes with. */
public class Charset_SJISTest {
	@Test
	public void aLongTextWrittenThroughAWriterKeepsEveryCharacter() throws IOException {
		// 5000 kana: 10000 EUC-JP bytes pass the 1024-byte staging buffer, and 10000 Shift_JIS bytes the writer's 8192-byte buffer
		String text = String.join("", Collections.nCopies(2500, "あい"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the writer flushes its buffer before the bytes are compared.
		try (Writer writer = new OutputStreamWriter(out, new Charset_SJIS())) {
			writer.write(text);
		}
		// The JDK's own Shift_JIS encoder gives the expected bytes, so a character lost at a
		// buffer edge shows as a mismatch.
		assertArrayEquals(text.getBytes("Shift_JIS"), out.toByteArray());
	}
}
