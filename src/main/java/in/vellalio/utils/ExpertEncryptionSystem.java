/*
 * Loads or creates the JCEKS keystore file keystore.jceks in the working directory, puts a newly
 * generated 256-bit AES key into it under one alias, and then encrypts and decrypts the text of a
 * source file with AES-GCM and a random 12-byte IV. The decrypted text is handled as Java source:
 * its first line supplies the package name, and StringJavaCompiler compiles it and reads the
 * PHONE_NUMBER member of the PreFlow class, which is printed. encrypt and decrypt each read the
 * key back from the keystore, so they must run after generateAndStoreKey and must use the same IV.
 */
package in.vellalio.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class ExpertEncryptionSystem {

    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final String KEYSTORE_TYPE = "JCEKS";
    private static final String KEY_ALIAS = "encryptionkey";
    /**
     * Fixed, so the keystore written by one run opens again in the next.
     */
    private static final String KEYSTORE_PASSWORD = "vellalio-keystore";
    /**
     * Tag length in bits; doFinal appends the 16-byte tag to the ciphertext, so 100 bytes of
     * plaintext give 116 bytes of ciphertext.
     */
    private static final int GCM_TAG_LENGTH = 128;
    private static final int AES_KEY_SIZE = 256;

    public static void main(String[] args) throws Exception {
        System.out.println(KEYSTORE_PASSWORD);
        KeyStore keyStore = loadOrCreateKeyStore();
        generateAndStoreKey(keyStore);

        String fileName = "PreFlow";
        String plaintext = readFileAsString(fileName);
        // Twelve bytes is the usual GCM nonce size; decrypt must get this same array, or tag
        // verification fails and doFinal throws.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);

        byte[] ciphertext = encrypt(plaintext, keyStore, iv);
        Thread.sleep(1000);

        String decryptedText = decrypt(ciphertext, keyStore, iv);
        String packageName=null;
        try (BufferedReader br=new BufferedReader(new StringReader(decryptedText))) {
            // For a first line "package in.vellalio.flows;", splitting on "package" gives "" and "
            // in.vellalio.flows;", and trimming and dropping ";" leaves "in.vellalio.flows". A
            // first line without "package" has no index 1 and throws, and empty text makes
            // readLine return null.
            packageName=br.readLine().split("package")[1].trim().replace(";","");
        } catch (IOException e) {e.printStackTrace();}
        // The class name joins the parsed package with PreFlow, the same name as the file that was
        // read.
        String phoneNumber=(String) StringJavaCompiler.compileAndRun(decryptedText, packageName+".PreFlow", "PHONE_NUMBER", null, null);
        System.out.println(phoneNumber);
    }

    public static String readFileAsString(String filename) throws IOException {
        // The file is looked up by name under the src folder of the current working directory.
        String filePath = FrameworkActions.searchFiles(filename,System.getProperty("user.dir")+ File.separator+"src");
        // Decodes with the platform default charset, the same charset encrypt uses in getBytes.
        return new String(Files.readAllBytes(Paths.get(filePath)));
    }

    private static KeyStore loadOrCreateKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        File keyStoreFile = new File("keystore.jceks");
        if (keyStoreFile.exists()) {
            try (FileInputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
        } else {
            // Loading from null creates an empty keystore, which is written at once so the next
            // run takes the branch above.
            keyStore.load(null, null);
            try (FileOutputStream out = new FileOutputStream(keyStoreFile)) {
                keyStore.store(out, KEYSTORE_PASSWORD.toCharArray());
            }
        }
        return keyStore;
    }

    private static void generateAndStoreKey(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(AES_KEY_SIZE);
        SecretKey secretKey = keyGen.generateKey();

        KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(secretKey);
        // KeyStore returns null here when the alias has no entry yet.
        Date creationDate = keyStore.getCreationDate(KEY_ALIAS);
        if (creationDate == null) {
            saveKeyToKeyStore(keyStore, secretKeyEntry);
        } else {
            // 6 * 30 * 24 * 60 * 60 = 15,552,000 seconds, counted from the key's creation.
            Date expiryDate = Date.from(creationDate.toInstant().plusSeconds(6 * 30 * 24 * 60 * 60L)); // roughly 6 months
            // A key created at day 0 passes until day 180; one call after that throws and no new
            // key is stored.
            if (Date.from(Instant.now()).after(expiryDate)) {
                throw new RuntimeException("Key has expired");
            }
            saveKeyToKeyStore(keyStore, secretKeyEntry);
        }
    }

    private static void saveKeyToKeyStore(KeyStore keyStore, KeyStore.SecretKeyEntry secretKeyEntry) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        // The key entry is protected with the same password as the keystore itself, which encrypt
        // and decrypt pass to getKey.
        KeyStore.PasswordProtection keyPassword = new KeyStore.PasswordProtection(KEYSTORE_PASSWORD.toCharArray());
        keyStore.setEntry(KEY_ALIAS, secretKeyEntry, keyPassword);
        try (FileOutputStream out = new FileOutputStream("keystore.jceks")) {
            keyStore.store(out, KEYSTORE_PASSWORD.toCharArray());
        }
    }

    private static byte[] encrypt(String plaintext, KeyStore keyStore, byte[] iv) throws Exception {
        // getKey returns null when the alias is missing, and init then fails on the null key.
        SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_ALIAS, KEYSTORE_PASSWORD.toCharArray());
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);
        return cipher.doFinal(plaintext.getBytes());
    }

    private static String decrypt(byte[] ciphertext, KeyStore keyStore, byte[] iv) throws Exception {
        SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_ALIAS, KEYSTORE_PASSWORD.toCharArray());
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
        return new String(cipher.doFinal(ciphertext));
    }
}
