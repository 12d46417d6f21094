/*
 * Tests AccessVault against an in-memory map as its Store and one AES-256 key from the JDK, so a
 * test can edit a stored record or make writes fail between calls. One test makes the first
 * commit's write fail and expects reads, and a commit with different fields at the same revision,
 * to report PERSIST_FAILED until the same commit is replayed and lands at revision 1. The other
 * test alters one character of the stored envelope and expects the read to report UNAVAILABLE.
 */
package ru.zaltavan.rubezh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

public class AccessVaultTest {
    /**
     * The token is a server URL, and each test derives its scope from it with AccessVault.scope
     * before committing.
     */
    private static final String TOKEN = "https://game-server.example:8443";
    private final Map<String, String> records = new HashMap<>();
    /**
     * While set, the store's write returns false and keeps nothing, which is how the tests make a
     * write fail.
     */
    private boolean writesFail;
    private final AccessVault vault;

    public AccessVaultTest() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        // The key source ignores its argument and hands back the same generated key every time, so
        // all commits and reads in one test share a key.
        vault = new AccessVault(new AccessVault.Store() {
            @Override public String read(String scope) { return records.get(scope); }
            @Override public boolean hasRecords() { return !records.isEmpty(); }
            @Override public boolean write(String scope, String value) {
                if (writesFail) return false;
                records.put(scope, value);
                return true;
            }
        }, create -> key);
    }

    private static Map<String, String> meta(String value) {
        Map<String, String> changes = new HashMap<>();
        changes.put("meta", value);
        return changes;
    }

    /**
     * Passes only if the call throws a Failure with this code; a normal return reaches fail(),
     * whose AssertionError is not a Failure and so is not caught here.
     */
    private static void assertFails(String code, ThrowingCall call) {
        try {
            call.run();
            fail("expected " + code);
        } catch (AccessVault.Failure failure) {
            assertEquals(code, failure.code);
        }
    }

    private interface ThrowingCall { void run() throws AccessVault.Failure; }

    @Test public void failedWriteStaysUncertainUntilTheSameCommitLands() throws Exception {
        String scope = AccessVault.scope(TOKEN);
        writesFail = true;
        assertFails("PERSIST_FAILED", () -> vault.commit(TOKEN, scope, 0, meta("first")));
        assertFails("PERSIST_FAILED", () -> vault.read(TOKEN, "meta"));

        writesFail = false;
        // With writes working again, a commit at revision 0 with other fields is still refused
        // while the failed one is pending.
        assertFails("PERSIST_FAILED", () -> vault.commit(TOKEN, scope, 0, meta("other")));
        // Replaying the exact failed commit lands, and its revision becomes 1.
        assertEquals(1, vault.commit(TOKEN, scope, 0, meta("first")).revision);
        assertEquals("first", vault.read(TOKEN, "meta").value);
    }

    @Test public void tamperedEnvelopeReadsAsUnavailable() throws Exception {
        String scope = AccessVault.scope(TOKEN);
        vault.commit(TOKEN, scope, 0, meta("value"));
        String envelope = records.get(scope);
        // Picks the tenth character from the end and swaps it: 'A' becomes 'B' and any other
        // character becomes 'A', so the stored text always changes.
        int at = envelope.length() - 10;
        records.put(scope, envelope.substring(0, at) + (envelope.charAt(at) == 'A' ? 'B' : 'A') +
            envelope.substring(at + 1));
        assertFails("UNAVAILABLE", () -> vault.read(TOKEN, "meta"));
    }
}
