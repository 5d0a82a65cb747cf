/*
 * A java.security Provider that stands in for the phone's AndroidKeyStore, registering a KeyStore
 * of type "AndroidKeyStore" and an AES KeyGenerator. Gen takes the alias from the
 * KeyGenParameterSpec passed to init, makes a random 256-bit AES key and puts it in the static
 * KEYS map; Store answers lookups, aliases and deletes from that same map. Keys therefore live
 * only in memory, are shared by every Store and Gen instance, and last until removed. There are no
 * certificates or dates, and load and store do nothing.
 */
package com.torritix.app;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** The phone's AndroidKeyStore for the host: AES keys kept in memory under their alias. */
final class TestKeystore extends Provider {
    /**
     * Static, so every keystore instance sees keys made by any generator.
     */
    static final Map<String, SecretKey> KEYS = new HashMap<>();

    TestKeystore() {
        // The provider name must be exactly "AndroidKeyStore" to answer lookups made under that
        // name.
        super("AndroidKeyStore", "1", "test keystore");
        // newInstance returns a fresh Store directly rather than leaving the base class to build
        // one from the class name.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Gen.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Gen(); }
        });
    }

    static final class Gen extends KeyGeneratorSpi {
        private String alias;
        @Override protected void engineInit(SecureRandom r) {}
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            // A spec of any other type throws ClassCastException here.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        @Override protected void engineInit(int size, SecureRandom r) {}
        /**
         * If init with a KeyGenParameterSpec was skipped, alias is still null and the key is
         * stored under the null key. 32 random bytes make a 256-bit AES key.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            SecretKey k = new SecretKeySpec(b, "AES");
            KEYS.put(alias, k);
            return k;
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
        @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
            // For an alias with no key, SecretKeyEntry is given null and throws
            // NullPointerException.
            return new KeyStore.SecretKeyEntry(KEYS.get(a));
        }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) {}
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {}
        @Override public void engineSetCertificateEntry(String a, Certificate c) {}
        /**
         * Deleting removes the alias for every Store instance.
         */
        @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * Every entry is a secret-key entry, so this matches engineContainsAlias.
         */
        @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream o, char[] p) {}
        @Override public void engineLoad(InputStream i, char[] p) {}
    }
}
