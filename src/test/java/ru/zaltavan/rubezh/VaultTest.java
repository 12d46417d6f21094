/*
 * Tests the encrypted vault through the activity's bridge methods vaultRead, vaultCommit and
 * vaultRandomToken. Each test registers an empty in-memory keystore provider and starts a fresh
 * activity, then reads a slot to learn the current scope and commits changes at a given revision.
 * It checks round trips and removal, that stored preferences hold no plaintext, refusal of stale
 * revisions, changed servers and bad arguments, and the shape of random tokens.
 */
package ru.zaltavan.rubezh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.zaltavan.rubezh.MainActivityTest.bridge;

import android.content.Context;

import keystore.AndroidKeyStoreStandIn;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /**
     * An "access:" slot keyed by a UUID, the kind of slot name the vault accepts besides "meta".
     */
    private static final String ACCESS = "access:123e4567-e89b-12d3-a456-426614174000";
    private MainActivity activity;

    @Before public void start() throws Exception {
        // Must run before the activity starts, so that the activity finds the AndroidKeyStore
        // provider holding no keys.
        AndroidKeyStoreStandIn.install();
        activity = MainActivityTest.start().get();
    }

    private JSONObject read(String slot) throws Exception {
        return new JSONObject((String) bridge(activity, "vaultRead", slot));
    }

    /**
     * The revision is a double because a JavaScript number reaches the bridge as one; this lets a
     * test send 0.5.
     */
    private JSONObject commit(String scope, double revision, String fields) throws Exception {
        return new JSONObject((String) bridge(activity, "vaultCommit", scope, revision, fields));
    }

    @Test public void commitsReadsBackAndRemovesSlotsEncrypted() throws Exception {
        JSONObject empty = read("meta");
        // An unused slot reads as revision 0 with a null value, and the scope it returns is what
        // commits must name.
        assertEquals(0, empty.getLong("revision"));
        assertTrue(empty.isNull("value"));
        String scope = empty.getString("scope");

        JSONObject stored = commit(scope, 0,
            "{\"meta\":\"plain-meta-value\",\"" + ACCESS + "\":\"plain-access-value\"}");
        assertTrue(stored.toString(), stored.getBoolean("ok"));
        assertEquals(1, stored.getLong("revision"));
        assertEquals("plain-meta-value", read("meta").getString("value"));
        assertEquals("plain-access-value", read(ACCESS).getString("value"));

        String prefs = activity.getSharedPreferences("rubezh_access_v1", Context.MODE_PRIVATE)
            .getAll().toString();
        // The vault's preferences file must not contain either plaintext value.
        assertFalse(prefs.contains("plain-meta-value") || prefs.contains("plain-access-value"));

        // A null field removes that slot, the revision goes from 1 to 2, and the other slot is
        // kept.
        assertEquals(2, commit(scope, 1, "{\"meta\":null}").getLong("revision"));
        assertTrue(read("meta").isNull("value"));
        assertEquals("plain-access-value", read(ACCESS).getString("value"));
    }

    @Test public void staleRevisionAndChangedServerAreRefused() throws Exception {
        String scope = read("meta").getString("scope");
        commit(scope, 0, "{\"meta\":\"first\"}");
        // After the first commit the revision is 1, so committing again at 0 is a conflict.
        assertEquals("CONFLICT", commit(scope, 0, "{\"meta\":\"second\"}").getString("error"));

        String server = (String) bridge(activity, "getServerUrl");
        assertTrue((Boolean) bridge(activity, "setServerUrl", "https://other.example"));
        // The scope read under the old server no longer matches, so the commit is refused even at
        // the current revision.
        assertEquals("SCOPE_CHANGED", commit(scope, 1, "{\"meta\":\"elsewhere\"}").getString("error"));
        // Under the new server the vault reads as empty at revision 0.
        assertEquals(0, read("meta").getLong("revision"));

        assertTrue((Boolean) bridge(activity, "setServerUrl", server));
        // Restoring the earlier origin brings back the value committed under it.
        assertEquals("first", read("meta").getString("value"));
    }

    @Test public void badSlotAndFractionalRevisionAreInvalid() throws Exception {
        assertEquals("INVALID_ARGUMENT", read("session:not-a-uuid").getString("error"));
        String scope = read("meta").getString("scope");
        // 0.5 is not a whole revision, and "other" is neither "meta" nor a known slot form, so
        // both are refused.
        assertEquals("INVALID_ARGUMENT", commit(scope, 0.5, "{\"meta\":\"x\"}").getString("error"));
        assertEquals("INVALID_ARGUMENT", commit(scope, 0, "{\"other\":\"x\"}").getString("error"));
    }

    @Test public void randomTokensAreUrlSafeAndDiffer() throws Exception {
        String first = new JSONObject((String) bridge(activity, "vaultRandomToken")).getString("value");
        String second = new JSONObject((String) bridge(activity, "vaultRandomToken")).getString("value");
        // 43 URL-safe base64 characters without padding encode exactly 32 bytes: 32 × 8 = 256 bits
        // needs 43 six-bit characters.
        assertTrue(first.matches("[A-Za-z0-9_-]{43}"));
        assertTrue(second.matches("[A-Za-z0-9_-]{43}"));
        assertNotEquals(first, second);
    }
}
