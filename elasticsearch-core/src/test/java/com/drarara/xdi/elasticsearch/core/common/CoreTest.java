/*
 * Checks two parts of the shared core. Operator names are matched regardless of case, and unknown
 * names are refused with the unknown-operator message. A PKCS12 store loads from its file with the
 * right password and type, while a wrong password or an unknown type surfaces as
 * ElasticSearchException.
 */
package com.drarara.xdi.elasticsearch.core.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreTest {

	@Test
	void operatorFromStringIgnoresCaseAndRefusesUnknownNames() {
		assertEquals(Operator.SEARCH, assertDoesNotThrow(() -> Operator.fromString("Search")));
		assertEquals(Operator.UPSERT, assertDoesNotThrow(() -> Operator.fromString("upsert")));
		String text = Messages.getString(Messages.UNKNOWN_OPERATOR);
		// Both sides of the comparisons below are built from this text, so they would agree even
		// if the text were not the intended message; this check guards against that.
		assertFalse(text.startsWith("!"));
		assertEquals(String.format(text, "MERGE"), assertThrows(ElasticSearchException.class, () -> Operator.fromString("MERGE")).getMessage());
		// The cast passes one null argument rather than a null varargs array, so the expected text
		// is formatted just as the refused null name is.
		assertEquals(String.format(text, (Object) null), assertThrows(ElasticSearchException.class, () -> Operator.fromString(null)).getMessage());
	}

	@Test
	void storeLoadsPkcs12AndWrapsFailures(@TempDir Path dir) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with a null stream and a null password creates an empty store, which is then
		// filled in memory.
		ks.load(null, null);
		ks.setEntry("k", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
				new KeyStore.PasswordProtection("secret".toCharArray()));
		Path file = dir.resolve("store.p12");
		try (OutputStream out = Files.newOutputStream(file)) {
			ks.store(out, "secret".toCharArray());
		}
		assertTrue(new SslStore.Store(file.toString(), "PKCS12", "secret").getStore().containsAlias("k"));
		assertThrows(ElasticSearchException.class, () -> new SslStore.Store(file.toString(), "PKCS12", "wrong"));
		assertThrows(ElasticSearchException.class, () -> new SslStore.Store(file.toString(), "NOPE", "secret"));
		// With an empty path, no file is read and getStore returns null without an exception.
		assertNull(new SslStore.Store("", "PKCS12", "secret").getStore());
	}
}
