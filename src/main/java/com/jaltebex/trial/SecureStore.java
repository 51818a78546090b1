/*
 * Keeps the saved device list (id, name, password) in one AES-GCM encrypted file whose key lives
 * in the Android keystore. save() serializes the list to JSON, encrypts it, and writes the IV
 * followed by the ciphertext through AtomicFile. load() reverses this and rejects the whole file
 * if its size or any entry is out of range. key() creates the key only when no file exists yet, so
 * a file whose key is lost throws instead of being overwritten.
 */
package com.jaltebex.trial;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class SecureStore {
    /**
     * Changing this alias would make key() throw for any existing file, because it would look as
     * if the key were lost.
     */
    private static final String ALIAS = "private-remote-trial-devices-v2";

    private final AtomicFile file;

    SecureStore(Context context) {
        // AtomicFile's base file is checked together with the ".bak" file it keeps during a write,
        // so an interrupted save still counts as existing data.
        file = new AtomicFile(new File(context.getFilesDir(), "devices.enc"));
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        // Fail closed if an encrypted file exists but its key is gone. Never
        // replace it with an empty-looking store and silently lose devices.
        if (file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists()) {
            throw new IllegalStateException("设备记录无法解锁");
        }
        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    ArrayList<Device> load() throws Exception {
        ArrayList<Device> result = new ArrayList<>();
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) {
            return result;
        }
        byte[] bytes = file.readFully();
        // 29 bytes is the smallest possible record: a 12-byte IV, one byte of ciphertext and a
        // 16-byte GCM tag.
        if (bytes.length < 29 || bytes.length > 64 * 1024) {
            throw new IllegalStateException("设备记录无法读取");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the IV that save() wrote ahead of the ciphertext; the tag is 128
        // bits, and doFinal throws if the data or key does not match.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, bytes, 0, 12));
        byte[] plain = cipher.doFinal(bytes, 12, bytes.length - 12);
        try {
            JSONArray array = new JSONArray(new String(plain, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String id = item.getString("id");
                String password = item.getString("password");
                // Any bad entry aborts the whole load instead of being skipped; ids must be
                // exactly nine digits and passwords 8 to 64 characters, and getString throws if
                // either field is absent.
                if (!id.matches("[0-9]{9}") || password.length() < 8
                        || password.length() > 64) {
                    throw new IllegalStateException("设备记录已损坏");
                }
                // A missing name falls back to the same default name that RemoteLink uses.
                result.add(new Device(id, item.optString("name", "电脑"), password));
            }
        } finally {
            // The decrypted bytes are zeroed whether parsing succeeds or throws.
            Arrays.fill(plain, (byte) 0);
        }
        return result;
    }

    void save(ArrayList<Device> devices) throws Exception {
        JSONArray array = new JSONArray();
        for (Device device : devices) {
            array.put(new JSONObject()
                    .put("id", device.id)
                    .put("name", device.name)
                    .put("password", device.password));
        }
        byte[] plain = array.toString().getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is given, so the provider generates a random one; it is read back from getIV() and
        // stored as the file prefix that load() expects.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] protectedBytes;
        try {
            protectedBytes = cipher.doFinal(plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(cipher.getIV());
            output.write(protectedBytes);
            file.finishWrite(output);
        } catch (Exception error) {
            // failWrite drops the partial write and leaves the previous file in place; the error
            // is then rethrown to the caller.
            if (output != null) {
                file.failWrite(output);
            }
            throw error;
        }
    }

    /**
     * Immutable holder for one saved device, as read by load() and written by save().
     */
    static final class Device {
        final String id;
        final String name;
        final String password;

        Device(String id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }
}
