/*
 * Keeps a small map of named slots per token id, encrypted with AES-GCM and stored through Store
 * under a scope key derived from the token id. read decrypts a scope and returns one slot together
 * with the record's revision. commit checks that revision against the caller's, applies the
 * changes, encrypts revision+1, writes it, then reads it back and verifies it. A scope whose write
 * outcome is unknown stays in the uncertain map, which blocks reads and lets commits only repeat
 * the same write until one verifies. read, commit and randomToken are synchronized, so the
 * uncertain map and the SecureRandom are used by one thread at a time.
 */
package ru.zaltavan.rubezh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AccessVault {
    /**
     * Equals 2^53 − 1, the largest integer a double holds exactly; commit accepts expected
     * revisions only below it, so the next revision never exceeds it, and decrypt rejects any
     * envelope above it.
     */
    static final long MAX_REVISION = 9007199254740991L;
    private static final int MAX_SLOTS = 32;
    private static final int MAX_VALUE_BYTES = 32768;
    private static final int MAX_BYTES = 65536;
    /**
     * Accepts exactly "meta", "legacy", or "session:" or "access:" followed by a lowercase
     * hyphenated UUID such as session:0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0; uppercase hex or any
     * other name fails checkSlot.
     */
    private static final Pattern SLOT = Pattern.compile("(?:meta|legacy|(?:session|access):[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})");

    static final class Failure extends Exception {
        final String code;
        Failure(String code) { super(code); this.code = code; }
    }

    /**
     * Returned by read and commit: scope and revision are what the caller passes back to commit;
     * value is the slot text, null when the slot is absent and always null from commit.
     */
    static final class Value {
        final String scope;
        final long revision;
        final String value;
        Value(String scope, long revision, String value) {
            this.scope = scope; this.revision = revision; this.value = value;
        }
    }

    interface Store {
        String read(String scope) throws Exception;
        boolean write(String scope, String value) throws Exception;
        boolean hasRecords() throws Exception;
    }

    interface Keys { SecretKey get(boolean create) throws Exception; }

    /**
     * Decrypted contents of one scope; revision 0 with no slots stands for a scope the store holds
     * nothing for.
     */
    private static final class Record {
        final long revision;
        final Map<String, String> slots;
        Record(long revision, Map<String, String> slots) {
            this.revision = revision; this.slots = slots;
        }
    }

    /**
     * A write whose outcome is unknown: before is the envelope the commit was based on (null for a
     * new scope), candidate the exact envelope handed to the store.
     */
    private static final class Pending {
        final String before;
        final String candidate;
        Pending(String before, String candidate) {
            this.before = before; this.candidate = candidate;
        }
    }

    private final Store store;
    private final Keys keys;
    private final SecureRandom random = new SecureRandom();
    /**
     * While a scope is here, read fails with PERSIST_FAILED and commit can only repeat the same
     * candidate.
     */
    private final Map<String, Pending> uncertain = new HashMap<>();

    AccessVault(Store store, Keys keys) { this.store = store; this.keys = keys; }

    /**
     * Hex-encodes the SHA-256 of the token id, giving 64 lowercase characters used as the store
     * key.
     */
    static String scope(String tokenId) throws Failure {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(tokenId.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            // b & 0xff turns each byte into 0–255 so it formats as exactly two digits; byte -1
            // becomes "ff".
            for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) { throw new Failure("UNAVAILABLE"); }
    }

    /**
     * A missing record reads as revision 0 with a null value; store, key or format errors other
     * than a Failure become UNAVAILABLE.
     */
    synchronized Value read(String tokenId, String slot) throws Failure {
        checkSlot(slot);
        String scope = scope(tokenId);
        if (uncertain.containsKey(scope)) throw new Failure("PERSIST_FAILED");
        try {
            Record record = decrypt(tokenId, store.read(scope));
            return new Value(scope, record.revision, record.slots.get(slot));
        } catch (Failure f) { throw f; }
        catch (Exception e) { throw new Failure("UNAVAILABLE"); }
    }

    /**
     * Each change sets a slot or, with a null value, removes it. Example: stored revision 3,
     * expected 3 and changes {meta: "x"} write revision 4 and return it; expected 2 gives
     * CONFLICT.
     */
    synchronized Value commit(String tokenId, String scope, long expected,
                              Map<String, String> changes) throws Failure {
        String actual = scope(tokenId);
        // The scope from an earlier read must still belong to this token id, so a Value cannot be
        // committed under another token.
        if (!actual.equals(scope)) throw new Failure("SCOPE_CHANGED");
        if (expected < 0 || expected >= MAX_REVISION || changes == null ||
            changes.isEmpty() || changes.size() > 16) {
            throw new Failure("INVALID_ARGUMENT");
        }
        for (Map.Entry<String, String> change : changes.entrySet()) {
            checkSlot(change.getKey());
            if (change.getValue() != null) checkedBytes(change.getValue(), MAX_VALUE_BYTES);
        }
        try {
            Pending pending = uncertain.get(scope);
            // A retry starts from the snapshot taken before the first attempt, not from the store,
            // so it computes the same next record even if the uncertain write did land.
            String before = pending == null ? store.read(scope) : pending.before;
            Record current = decrypt(tokenId, before);
            if (current.revision != expected) throw new Failure("CONFLICT");
            Map<String, String> slots = new TreeMap<>(current.slots);
            for (Map.Entry<String, String> change : changes.entrySet()) {
                if (change.getValue() == null) slots.remove(change.getKey());
                else slots.put(change.getKey(), change.getValue());
            }
            // Checked after merging, so removals in the same change set count toward the 32-slot
            // limit.
            if (slots.size() > MAX_SLOTS) throw new Failure("INVALID_ARGUMENT");
            Record next = new Record(current.revision + 1, slots);
            byte[] plaintext = encode(next);
            String candidate;
            // Cipher.init without parameters lets the provider pick a fresh IV each time, so a
            // retry reuses the pending envelope; the read-back then matches whichever attempt
            // reached the store.
            if (pending == null) candidate = encrypt(tokenId, next.revision, plaintext);
            else {
                Record previous = decrypt(tokenId, pending.candidate);
                // A retry must produce the same record as the uncertain attempt; different changes
                // are refused until that write is settled.
                if (previous.revision != next.revision || !previous.slots.equals(next.slots)) {
                    throw new Failure("PERSIST_FAILED");
                }
                candidate = pending.candidate;
            }
            // Recorded before writing, so an exception or false result from the write or read-back
            // leaves the scope uncertain and the catch reports PERSIST_FAILED.
            uncertain.put(scope, new Pending(before, candidate));
            if (!store.write(scope, candidate)) throw new Failure("PERSIST_FAILED");
            if (!candidate.equals(store.read(scope))) throw new Failure("PERSIST_FAILED");
            Record persisted = decrypt(tokenId, store.read(scope));
            if (persisted.revision != next.revision || !persisted.slots.equals(next.slots)) {
                throw new Failure("PERSIST_FAILED");
            }
            uncertain.remove(scope);
            return new Value(scope, next.revision, null);
        } catch (Failure f) { throw f; }
        catch (Exception e) { throw new Failure(uncertain.containsKey(scope) ?
            "PERSIST_FAILED" : "UNAVAILABLE"); }
    }

    /**
     * 32 bytes from the shared SecureRandom, base64url without padding, give a 43-character
     * string.
     */
    synchronized String randomToken() throws Failure {
        try {
            byte[] value = new byte[32];
            random.nextBytes(value);
            return b64(value);
        } catch (Exception e) { throw new Failure("UNAVAILABLE"); }
    }

    private String encrypt(String tokenId, long revision, byte[] plaintext) throws Exception {
        // A new key may be created only while the store holds no records; otherwise the existing
        // key is required.
        SecretKey key = keys.get(!store.hasRecords());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(aad(tokenId, revision));
        byte[] ciphertext = cipher.doFinal(plaintext);
        if (cipher.getIV().length != 12) throw new Failure("UNAVAILABLE");
        // Layout: version "1", decimal revision, then base64url IV and ciphertext with tag,
        // colon-separated, e.g. "1:4:<iv>:<ct>" for revision 4.
        return "1:" + revision + ":" + b64(cipher.getIV()) + ":" + b64(ciphertext);
    }

    private Record decrypt(String tokenId, String envelope) throws Exception {
        if (envelope == null) return new Record(0, new TreeMap<>());
        if (envelope.length() > 100_000) throw new Failure("UNAVAILABLE");
        // Limit -1 keeps trailing empty fields, so "1:4:iv:" yields four parts and then fails the
        // ciphertext length check.
        String[] parts = envelope.split(":", -1);
        if (parts.length != 4 || !"1".equals(parts[0])) throw new Failure("UNAVAILABLE");
        long revision = Long.parseLong(parts[1]);
        // Comparing with Long.toString rejects forms like "04" or "+4" that parse to the same
        // number; non-numbers throw and reach the callers' catch.
        if (revision <= 0 || revision > MAX_REVISION || !Long.toString(revision).equals(parts[1])) {
            throw new Failure("UNAVAILABLE");
        }
        byte[] iv = Base64.getUrlDecoder().decode(parts[2]);
        byte[] ciphertext = Base64.getUrlDecoder().decode(parts[3]);
        // A 12-byte IV and at least the 16-byte tag are required; the upper bound is the largest
        // encoded record plus the tag.
        if (iv.length != 12 || ciphertext.length < 16 || ciphertext.length > MAX_BYTES + 16) {
            throw new Failure("UNAVAILABLE");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keys.get(false), new GCMParameterSpec(128, iv));
        // The token id and header revision must match the AAD used at encryption or doFinal
        // throws, so an envelope moved to another scope or given another header revision is
        // rejected.
        cipher.updateAAD(aad(tokenId, revision));
        Record record = decode(cipher.doFinal(ciphertext));
        if (record.revision != revision) throw new Failure("UNAVAILABLE");
        return record;
    }

    private static byte[] aad(String tokenId, long revision) {
        return ("rubezh-vault-v1\n" + tokenId + "\n" + revision)
            .getBytes(StandardCharsets.UTF_8);
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void checkSlot(String slot) throws Failure {
        if (slot == null || !SLOT.matcher(slot).matches()) throw new Failure("INVALID_ARGUMENT");
    }

    /**
     * UTF-8 encoding replaces unpaired surrogates, so the decode-and-compare rejects strings that
     * would not round-trip, as well as those over the byte limit.
     */
    private static byte[] checkedBytes(String value, int limit) throws Failure {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > limit || !new String(bytes, StandardCharsets.UTF_8).equals(value)) {
            throw new Failure("INVALID_ARGUMENT");
        }
        return bytes;
    }

    private static void writeString(DataOutputStream out, String value, int limit) throws Exception {
        byte[] bytes = checkedBytes(value, limit);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Checking the length against available() before allocating keeps a corrupt length from
     * requesting a huge array; the re-encode comparison rejects malformed UTF-8.
     */
    private static String readString(DataInputStream in, int limit) throws Exception {
        int length = in.readInt();
        if (length < 0 || length > limit || length > in.available()) throw new Failure("UNAVAILABLE");
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (!Arrays.equals(value.getBytes(StandardCharsets.UTF_8), bytes)) {
            throw new Failure("UNAVAILABLE");
        }
        return value;
    }

    /**
     * Layout: int version 1, long revision, int slot count, then for each slot a length-prefixed
     * UTF-8 key and value. commit passes a TreeMap, so equal contents encode in the same order.
     */
    private static byte[] encode(Record record) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        out.writeInt(1);
        out.writeLong(record.revision);
        out.writeInt(record.slots.size());
        for (Map.Entry<String, String> slot : record.slots.entrySet()) {
            writeString(out, slot.getKey(), 128);
            writeString(out, slot.getValue(), MAX_VALUE_BYTES);
        }
        out.flush();
        if (raw.size() > MAX_BYTES) throw new Failure("INVALID_ARGUMENT");
        return raw.toByteArray();
    }

    /**
     * Rejects anything encode would not produce: another version, a non-positive revision, over 32
     * slots, invalid slot names, duplicate keys or trailing bytes.
     */
    private static Record decode(byte[] value) throws Exception {
        if (value.length > MAX_BYTES) throw new Failure("UNAVAILABLE");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(value));
        if (in.readInt() != 1) throw new Failure("UNAVAILABLE");
        long revision = in.readLong();
        int count = in.readInt();
        if (revision <= 0 || count < 0 || count > MAX_SLOTS) throw new Failure("UNAVAILABLE");
        Map<String, String> slots = new TreeMap<>();
        for (int i = 0; i < count; i++) {
            String slot = readString(in, 128);
            checkSlot(slot);
            if (slots.put(slot, readString(in, MAX_VALUE_BYTES)) != null) {
                throw new Failure("UNAVAILABLE");
            }
        }
        if (in.available() != 0) throw new Failure("UNAVAILABLE");
        return new Record(revision, slots);
    }
}
