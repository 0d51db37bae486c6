package com.example.logpass;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stores the accounts in accounts.yml, each as a random salt and a PBKDF2 hash, so the file never
 * holds a password.
 */
public class DataManager {

    private static final int ITERATIONS = 65536;

    private final JavaPlugin plugin;
    private final File file;
    private final SecureRandom random = new SecureRandom();
    private final YamlConfiguration data;

    public DataManager(JavaPlugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Every change writes the whole file. A failed write is only logged, and the in-memory change
     * stays.
     */
    private void save() {
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save accounts.yml", e);
        }
    }

    /**
     * Lowercased, so two accounts never differ by case alone.
     */
    private String key(String name) {
        return name.toLowerCase();
    }

    public boolean accountExists(String name) {
        return data.contains(key(name));
    }

    /** Creates the account, or replaces its password, with a new salt. */
    public void setPassword(String name, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        data.set(key(name) + ".salt", Base64.getEncoder().encodeToString(salt));
        data.set(key(name) + ".hash", Base64.getEncoder().encodeToString(hash(password, salt)));
        save();
    }

    /** False for an unknown account. */
    public boolean checkPassword(String name, String password) {
        String salt = data.getString(key(name) + ".salt");
        String hash = data.getString(key(name) + ".hash");
        if (salt == null || hash == null) {
            return false;
        }
        return MessageDigest.isEqual(Base64.getDecoder().decode(hash), hash(password, Base64.getDecoder().decode(salt)));
    }

    /** False when there was no such account. */
    public boolean deleteAccount(String name) {
        if (!accountExists(name)) {
            return false;
        }
        data.set(key(name), null);
        save();
        return true;
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Every Java 17 runtime provides PBKDF2WithHmacSHA256.
            throw new IllegalStateException(e);
        }
    }
}
