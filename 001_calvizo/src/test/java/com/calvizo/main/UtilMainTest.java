/*
 * Feeds typed text to UtilMain.main through a swapped System.in and captures what it prints. It
 * then drops the prompt lines and AES-decrypts the rest, so each test states the plaintext lines
 * the console accepted.
 */
package com.calvizo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.calvizo.utils.conn.EsSecretUtils;

class UtilMainTest {

	@Test
	void printsTheAesFormOfEachNonBlankLineUntilExitOrBye() throws Exception {
		// Empty and whitespace-only lines print nothing, and the line after the stop word is not
		// encrypted.
		assertEquals(List.of("changeme"), encryptedLines("changeme\n\n   \nExit\nnot read\n"));
		assertEquals(List.of("a", "b"), encryptedLines("a\nb\nBYE\nnot read\n"));
	}

	/** 运行控制台，返回它打印的密文解密后的内容 */
	private static List<String> encryptedLines(String typed) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8)));
			// Autoflush and UTF-8 make every printed line reach the buffer in a form the decoding
			// below reads back.
			System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
			UtilMain.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		List<String> decrypted = new ArrayList<>();
		for (String line : printed.toString(StandardCharsets.UTF_8).split("\\R")) {
			if (!line.startsWith("请输入")) {
				decrypted.add(EsSecretUtils.aesDecrypt(line));
			}
		}
		return decrypted;
	}
}
