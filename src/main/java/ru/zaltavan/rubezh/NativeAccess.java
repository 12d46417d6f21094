/*
 * Holds one process-wide instance that keeps the canonical server origin, saved under "serverUrl",
 * and fronts an AccessVault whose records are scoped to that origin. The vault gets a record store
 * backed by a separate private preferences file, and a key supplier for an AES-256 GCM key in the
 * Android Keystore that it can ask either to create the key or only to load it. Each bridge method
 * is synchronized and returns a JSON string with an "ok" flag. AccessVault.Failure codes become
 * error objects, and any other exception becomes "UNAVAILABLE". Read and commit first need a valid
 * origin.
 */
package ru.zaltavan.rubezh;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Native bridge that keeps the server origin and the Keystore-backed access vault, answering
 * with JSON result strings.
 */
final class NativeAccess {
  private static final String ALIAS = "ru.zaltavan.rubezh.access.v1";
  private static NativeAccess instance;

  static synchronized NativeAccess get(Context context, String defaultUrl) {
    // Only the first call's defaultUrl counts; later calls get the same instance whatever they
    // pass. The application context is kept so the instance outlives any single activity.
    if (instance == null) instance = new NativeAccess(context.getApplicationContext(), defaultUrl);
    return instance;
  }

  private final SharedPreferences settings;
  private final AccessVault vault;
  private String origin;

  private NativeAccess(Context context, String defaultUrl) {
    settings = context.getSharedPreferences("rubezh", Context.MODE_PRIVATE);
    try {
      // The saved URL is canonicalized again on load. If it is invalid, origin stays null, so read
      // and commit answer INVALID_SERVER until setServerUrl succeeds.
      origin = ServerOrigin.canonical(settings.getString("serverUrl", defaultUrl));
    } catch (Exception e) {
      origin = null;
    }
    SharedPreferences store = context.getSharedPreferences("rubezh_access_v1", Context.MODE_PRIVATE);
    vault = new AccessVault(new AccessVault.Store() {
      @Override public String read(String key) { return store.getString(key, null); }
      @Override public boolean hasRecords() { return !store.getAll().isEmpty(); }
      @Override public boolean write(String key, String value) {
        // commit() writes synchronously and reports whether the write was saved, so the vault can
        // see a failed write.
        return store.edit().putString(key, value).commit();
      }
    }, create -> {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      // An existing alias is reused. If it holds something other than a secret key, the supplier
      // fails rather than replacing it.
      if (ks.containsAlias(ALIAS)) {
        Key existing = ks.getKey(ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        throw new AccessVault.Failure("UNAVAILABLE");
      }
      // A new key is generated only when the vault asks for creation; a plain load with no key
      // fails.
      if (!create) throw new AccessVault.Failure("UNAVAILABLE");
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      // Randomized encryption is required, so the Keystore chooses the GCM IV for each encryption.
      generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setKeySize(256)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setRandomizedEncryptionRequired(true)
          .build());
      return generator.generateKey();
    });
  }

  synchronized String getServerUrl() { return origin == null ? "" : origin; }

  synchronized boolean setServerUrl(String candidate) {
    String canonical = ServerOrigin.canonical(candidate);
    if (canonical == null) return false;
    try {
      // The value is read back after commit, and the in-memory origin changes only if it matches.
      // A failed save keeps the previous origin.
      if (!settings.edit().putString("serverUrl", canonical).commit() ||
          !canonical.equals(settings.getString("serverUrl", ""))) return false;
      origin = canonical;
      return true;
    } catch (Exception e) { return false; }
  }

  synchronized String read(String slot) {
    try {
      requireOrigin();
      AccessVault.Value value = vault.read(origin, slot);
      return new JSONObject()
          .put("ok", true).put("scope", value.scope).put("revision", value.revision)
          .put("value", value.value == null ? JSONObject.NULL : value.value).toString();
    } catch (AccessVault.Failure failure) { return error(failure.code); }
    catch (Exception e) { return error("UNAVAILABLE"); }
  }

  synchronized String commit(String scope, double revision, String fieldsJson) {
    try {
      requireOrigin();
      // The revision must be a finite whole number from 0 to MAX_REVISION, so the long cast below
      // is exact. For example, 2.5, -1 or NaN are rejected. The JSON text is capped at 100000
      // characters.
      if (fieldsJson == null || fieldsJson.length() > 100000 ||
          !Double.isFinite(revision) || revision != Math.floor(revision)
          || revision < 0 || revision > AccessVault.MAX_REVISION) {
        return error("INVALID_ARGUMENT");
      }
      JSONObject object;
      try { object = new JSONObject(fieldsJson); }
      catch (Exception e) { return error("INVALID_ARGUMENT"); }
      // Between 1 and 16 fields are allowed.
      if (object.length() < 1 || object.length() > 16) return error("INVALID_ARGUMENT");
      Map<String, String> fields = new HashMap<>();
      for (Iterator<String> it = object.keys(); it.hasNext();) {
        String name = it.next();
        Object value = object.get(name);
        // Each field value must be a string or JSON null. Numbers, booleans and nested objects are
        // rejected, and null is kept as a null map entry.
        if (value != JSONObject.NULL && !(value instanceof String)) return error("INVALID_ARGUMENT");
        fields.put(name, value == JSONObject.NULL ? null : (String) value);
      }
      AccessVault.Value stored = vault.commit(origin, scope, (long) revision, fields);
      return new JSONObject().put("ok", true).put("scope", stored.scope).put("revision", stored.revision).toString();
    } catch (AccessVault.Failure failure) { return error(failure.code); }
    catch (Exception e) { return error("UNAVAILABLE"); }
  }

  synchronized String randomToken() {
    try { return new JSONObject().put("ok", true).put("value", vault.randomToken()).toString(); }
    catch (Exception e) { return error("UNAVAILABLE"); }
  }

  private void requireOrigin() throws AccessVault.Failure {
    if (origin == null) throw new AccessVault.Failure("INVALID_SERVER");
  }

  private static String error(String code) { return "{\"ok\":false,\"error\":\"" + code + "\"}"; }
}
