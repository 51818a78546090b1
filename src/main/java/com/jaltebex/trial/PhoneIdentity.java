package com.jaltebex.trial;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Persistent host identity, encrypted with an AndroidKeyStore AES key and cached for the process.
 */
final class PhoneIdentity {
  static final String ORIGIN = System.getProperty("remote.origin", "https://remote-test.example");
  private static final String ALIAS = "private-remote-trial-host-v1";
  private static PhoneIdentity cached;
  private final AtomicFile file;
  final String token;
  volatile String password;
  volatile String salt;
  volatile String id = "";

  private PhoneIdentity(AtomicFile file, String token, String password, String salt, String id) {
    this.file = file; this.token = token; this.password = password;
    this.salt = salt; this.id = id;
  }

  static synchronized PhoneIdentity load(Context context) throws Exception {
    if (cached != null) return cached;
    AtomicFile identityFile = new AtomicFile(new File(context.getFilesDir(), "host.identity.enc"));
    // AtomicFile may leave only its ".bak" file behind, so either file counts as existing.
    boolean fileExists = identityFile.getBaseFile().exists()
        || new File(identityFile.getBaseFile() + ".bak").exists();
    if (!fileExists) {
      // A key with no file means the file was lost. Creating a new identity here would replace the
      // enrolled one, so loading fails instead.
      KeyStore existingKeys = KeyStore.getInstance("AndroidKeyStore");
      existingKeys.load(null);
      if (existingKeys.containsAlias(ALIAS)) {
        throw new IllegalStateException("本机身份文件缺失，未创建替代身份");
      }
      PhoneIdentity created = new PhoneIdentity(identityFile,
          random(32), newPassword(), random(16), "");
      created.save();
      cached = created;
      return cached;
    }
    byte[] encrypted = identityFile.readFully();
    // The file holds a 12-byte IV followed by ciphertext with a 16-byte GCM tag. Sizes are limited
    // to 29 bytes through 16 KiB.
    if (encrypted.length < 12 + 16 + 1 || encrypted.length > 16 * 1024) {
      throw new IllegalStateException("本机身份无法读取");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(identityFile),
        new GCMParameterSpec(128, encrypted, 0, 12));
    byte[] plain = cipher.doFinal(encrypted, 12, encrypted.length - 12);
    try {
      JSONObject object = new JSONObject(new String(plain, StandardCharsets.UTF_8));
      PhoneIdentity result = new PhoneIdentity(identityFile,
          object.getString("token"), object.getString("password"),
          object.getString("salt"), object.getString("id"));
      // The id is empty until enrolment, otherwise nine digits. The token must be 43 characters
      // decoding to 32 bytes, the password 8 to 64 characters, and the salt 16 bytes.
      if ((!result.id.isEmpty() && !result.id.matches("[0-9]{9}"))
          || WireSession.unbase(result.token).length != 32 || result.token.length() != 43
          || result.password.length() < 8 || result.password.length() > 64
          || WireSession.unbase(result.salt).length != 16) {
        throw new IllegalStateException("本机身份无法读取");
      }
      cached = result;
      return cached;
    } finally { Arrays.fill(plain, (byte) 0); }
  }

  static synchronized String knownId() { return cached == null ? "" : cached.id; }

  private static SecretKey key(AtomicFile backingFile) throws Exception {
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    if (keys.containsAlias(ALIAS)) return (SecretKey) keys.getKey(ALIAS, null);
    boolean fileExists = backingFile.getBaseFile().exists()
        || new File(backingFile.getBaseFile() + ".bak").exists();
    // A file with no key cannot be decrypted. Generating a new key would orphan the file, so this
    // fails instead.
    if (fileExists) {
      throw new IllegalStateException("本机身份无法解锁，未创建替代身份");
    }
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
    return generator.generateKey();
  }

  private synchronized void save() throws Exception {
    String serialized = new JSONObject().put("id", id).put("token", token)
        .put("password", password).put("salt", salt).toString();
    byte[] plain = serialized.getBytes(StandardCharsets.UTF_8);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher picks one. It is written first, matching the 12 bytes that
    // load() reads.
    cipher.init(Cipher.ENCRYPT_MODE, key(file));
    byte[] ciphertext;
    try { ciphertext = cipher.doFinal(plain); } finally { Arrays.fill(plain, (byte) 0); }
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(cipher.getIV());
      output.write(ciphertext);
      file.finishWrite(output);
    } catch (Exception error) {
      if (output != null) file.failWrite(output);
      throw error;
    }
  }

  void enroll() throws Exception {
    // Enrolment happens only once. A non-empty id means this device is already registered.
    if (!id.isEmpty()) return;
    // Only the SHA-256 of the token is sent, as 64 lowercase hex characters.
    byte[] tokenHash = MessageDigest.getInstance("SHA-256")
        .digest(token.getBytes(StandardCharsets.UTF_8));
    StringBuilder hostKeyHash = new StringBuilder();
    for (byte value : tokenHash) {
      hostKeyHash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    String json = new JSONObject()
        .put("name", name()).put("hostKeyHash", hostKeyHash.toString()).toString();
    OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).callTimeout(12, TimeUnit.SECONDS)
        .followRedirects(false).build();
    try (Response response = client.newCall(new Request.Builder()
        .url(ORIGIN + "/api/devices").post(RequestBody.create(json,
            MediaType.get("application/json; charset=utf-8"))).build()).execute()) {
      // contentLength() is -1 when unknown, so the loop below enforces the 16 KiB limit again.
      if (!response.isSuccessful() || response.body() == null
          || response.body().contentLength() > 16 * 1024) {
        throw new IllegalStateException("暂时无法登记本机");
      }
      StringBuilder responseText = new StringBuilder();
      char[] buffer = new char[2048];
      Reader reader = response.body().charStream();
      int read;
      while ((read = reader.read(buffer)) != -1) {
        if (responseText.length() + read > 16 * 1024) {
          throw new IllegalStateException("登记响应过大");
        }
        responseText.append(buffer, 0, read);
      }
      String registeredId = new JSONObject(
          responseText.toString()).getString("device");
      if (!registeredId.matches("[0-9]{9}")) throw new IllegalStateException("设备编号无效");
      // The id is assigned and saved under the same lock used by save() and updatePassword().
      synchronized (this) {
        id = registeredId;
        save();
      }
    } finally {
      // This client is built for one call, so its threads and connections are released here.
      client.dispatcher().executorService().shutdown();
      client.connectionPool().evictAll();
    }
  }

  synchronized void updatePassword(String value) throws Exception {
    if (value.length() < 8 || value.length() > 64) {
      throw new IllegalArgumentException("密码需为 8 到 64 个字符");
    }
    // If saving fails, the old password and salt are restored so memory matches the file.
    String previousPassword = password, previousSalt = salt;
    password = value; salt = random(16);
    try { save(); } catch (Exception error) {
      password = previousPassword; salt = previousSalt; throw error;
    }
  }

  synchronized byte[] passwordKey() throws Exception {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
        WireSession.unbase(salt), 200000, 256);
    try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
    finally { spec.clearPassword(); }
  }
  /**
   * Model names are cut to 50 characters.
   */
  static String name() { String value = Build.MODEL; return value.length() > 50 ? value.substring(0, 50) : value; }
  static String random(int size) { byte[] bytes = new byte[size]; new SecureRandom().nextBytes(bytes); return WireSession.base(bytes); }
  /**
   * The alphabet leaves out I, O, l, o, 0 and 1. Twelve characters fall within the 8 to 64 length
   * limit.
   */
  private static String newPassword() { String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"; SecureRandom random = new SecureRandom(); StringBuilder result = new StringBuilder(); for (int index = 0; index < 12; index++) { result.append(alphabet.charAt(random.nextInt(alphabet.length()))); } return result.toString(); }
}
