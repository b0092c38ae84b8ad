/*
 * Orders a set of certificates into a chain and builds X509 trust managers whose issuers are
 * checked against a key store. ˊ indexes the input by a principal read reflectively, then walks
 * from the first certificate, taking the entry keyed by each certificate's issuer principal and
 * appending it when isIssuerOf and signs both pass. ˋ initialises a TrustManagerFactory, then
 * checkAcceptedIssuers probes the resulting manager and matches each accepted issuer against
 * per-entry digests of the store through ˏ. Class names, method names and messages come from
 * tableString reading the static table. The two static counters are reassigned on most steps and
 * are shared across the methods, including tableString, whose branch depends on their parity.
 */
package com.jalvetro.dexguard.runtime.net;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Builds a leaf-to-root ordered chain from a supplied set of certificates, and creates X509 trust
 * managers whose accepted issuers must all be present in a given key store.
 */
final class u2cb {

    // Counters updated throughout; their parity selects branches here and in the string decoder.
    private static int branchCounter = 1;

    /**
     * Each assignment reduces modulo 128, so after its first update it stays in 0..127, and it is
     * always derived from branchCounter or the reverse.
     */
    private static int shadowCounter;

    /**
     * Filled once with 519 bytes by the static initializer; every tableString call and several
     * numeric arguments read fixed indexes of it.
     */
    private static final byte[] table;

    /**
     * Assigned once at class initialisation and only read afterwards, shifted or masked into start
     * offsets for tableString.
     */
    private static int tableKey;

    static {
        try {
            byte[] data = new byte[519];
            System.arraycopy(""
                    .getBytes("ISO-8859-1"), 0, data, 0, 519);
            table = data;
            tableKey = 219;
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged during class initialisation; the throw
            // statement lets the compiler see that the block cannot finish without assigning the
            // final field.
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns a leaf-to-root ordered chain starting from {@code certificates[0]}.
     */
    static X509Certificate[] ˊ(X509Certificate[] certificates) throws CertificateException {
        try {
            // Keyed by a principal obtained reflectively from each certificate; if two
            // certificates give equal keys, only the later one is kept.
            HashMap<Object, X509Certificate> byPrincipal = new HashMap<>();
            int length = certificates.length;

            for (int i = 0; i < length; i++) {
                shadowCounter = (branchCounter + 29) % 128;
                X509Certificate certificate = certificates[i];
                branchCounter = (shadowCounter + 23) % 128;
                Object principal;
                try {
                    short s = (short) (tableKey >>> 1);
                    byte b = (byte) -table[511];
                    Class<?> certificateClass = Class.forName(tableString(s, b, (byte) (b - 3)));
                    byte b1 = table[323];
                    principal = certificateClass.getMethod(tableString((short) 142, (byte) (b1 - 1), (byte) -table[117]))
                            .invoke(certificate);
                } catch (Throwable e) {
                    // Invocation failures are unwrapped so the exception raised by the invoked
                    // method propagates instead of the reflective wrapper; failures with no cause
                    // are rethrown as they are.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                byPrincipal.put(principal, certificate);
                shadowCounter = (branchCounter + 99) % 128;
            }

            Exception failure;
            building:
            {
                X509Certificate certificate;
                X509Certificate issuer;
                List<X509Certificate> chain;
                try {
                    certificate = certificates[0];
                    // Get and remove are paired so every successful lookup consumes its entry;
                    // this bounds the walk by the map size and stops a self-issued root from being
                    // found again as its own issuer.
                    issuer = byPrincipal.get(certificate.getIssuerX500Principal());
                    byPrincipal.remove(certificate.getIssuerX500Principal());

                    chain = new LinkedList<>();
                    chain.add(certificate);
                } catch (Exception e) {
                    failure = e;
                    break building;
                }
                shadowCounter = (branchCounter + 57) % 128;

                // Each pass either ends at a null issuer or removes one entry from the map, so the
                // loop ends after at most one pass per input certificate plus one.
                while (true) {
                    if (issuer == null) {
                        X509Certificate[] ordered;
                        try {
                            int size = chain.size();
                            short s = (short) (tableKey >>> 1);
                            byte b = (byte) -table[511];
                            // The target array is created at the exact chain size, so toArray
                            // fills it rather than allocating a new one.
                            ordered = (X509Certificate[]) chain.toArray(
                                    (Object[]) Array.newInstance(Class.forName(tableString(s, b, (byte) (b - 3))), size));
                        } catch (Exception e) {
                            failure = e;
                            break building;
                        }
                        int parity = branchCounter + 35;
                        shadowCounter = parity % 128;
                        if (parity % 2 != 0) {
                            // throws a NullPointerException on this path
                            int unused = ((Object[]) null).length;
                        }
                        return ordered;
                    }

                    boolean issued;
                    try {
                        issued = isIssuerOf(issuer, certificate);
                    } catch (Exception e) {
                        failure = e;
                        break building;
                    }
                    // When either check fails, certificate is not advanced, and the next lookup
                    // repeats a key that was already removed, so the chain ends at the current
                    // certificate.
                    if (issued) {
                        shadowCounter = (branchCounter + 59) % 128;
                        boolean signed;
                        try {
                            signed = signs(issuer, certificate);
                        } catch (Exception e) {
                            failure = e;
                            break building;
                        }
                        if (signed) {
                            int parity = branchCounter + 91;
                            shadowCounter = parity % 128;
                            try {
                                chain.add(issuer);
                                if (parity % 2 != 0) {
                                    // throws an ArithmeticException on this path
                                    int quotient = 6 / 0;
                                }
                            } catch (Exception e) {
                                failure = e;
                                break building;
                            }
                            certificate = issuer;
                        }
                    }

                    try {
                        issuer = byPrincipal.get(certificate.getIssuerX500Principal());
                        byPrincipal.remove(certificate.getIssuerX500Principal());
                    } catch (Exception e) {
                        failure = e;
                        break building;
                    }
                    shadowCounter = (branchCounter + 3) % 128;
                }
            }
            // Reached only through break building, with the caught exception kept as the cause;
            // the enclosing catch rethrows this CertificateException unchanged.
            throw (CertificateException) new CertificateException().initCause(failure);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Compares a principal of {@code issuer}, read reflectively, with the issuer principal of
     * {@code certificate}.
     */
    private static boolean isIssuerOf(X509Certificate issuer, X509Certificate certificate) {
        try {
            shadowCounter = (branchCounter + 69) % 128;
            branchCounter = (shadowCounter + 61) % 128;
            X500Principal principal;
            try {
                short s = (short) (tableKey >>> 1);
                byte b = (byte) -table[511];
                Class<?> certificateClass = Class.forName(tableString(s, b, (byte) (b - 3)));
                byte b1 = table[323];
                principal = (X500Principal) certificateClass.getMethod(tableString((short) 142, (byte) (b1 - 1),
                        (byte) -table[117])).invoke(issuer);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // A null principal from the reflective call raises a NullPointerException here, which
            // leaves through sneakyThrow.
            boolean matches = principal.equals(certificate.getIssuerX500Principal());

            int parity = branchCounter + 99;
            shadowCounter = parity % 128;
            if (parity % 2 != 0) {
                ((u2cb) null).superHashCode();
            }
            return matches;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Whether {@code certificate} verifies against the public key of {@code issuer}.
     */
    private static boolean signs(X509Certificate issuer, X509Certificate certificate) {
        // Every verification failure, whether from a mismatched key or an unsupported signature
        // algorithm, becomes false, so callers cannot tell these cases apart.
        branchCounter = (shadowCounter + 69) % 128;
        try {
            certificate.verify(issuer.getPublicKey());
        } catch (Exception e) {
            return false;
        }

        branchCounter = (shadowCounter + 43) % 128;
        shadowCounter = (branchCounter + 91) % 128;
        branchCounter = (shadowCounter + 113) % 128;
        return true;
    }

    /**
     * Creates a trust manager for {@code store}, or for the platform default when it is null.
     * A non-null store may hold certificate entries only.
     */
    static X509TrustManager ˋ(KeyStore store) {
        branchCounter = (shadowCounter + 21) % 128;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm()
            );
            // A null store uses the platform's default trust material and skips every store check,
            // including checkAcceptedIssuers below.
            if (store == null) {
                factory.init((KeyStore) null);
            } else {
                branchCounter = (shadowCounter + 55) % 128;

                // Only zero versus non-zero matters: each certificate entry adds 1 or 3 depending
                // on parity, so one entry already gives 1 or 3 and passes the check at the end of
                // the loop.
                int count = 0;
                try {
                    Enumeration<String> aliases = store.aliases();
                    while (aliases.hasMoreElements()) {
                        branchCounter = (shadowCounter + 21) % 128;
                        String alias = aliases.nextElement();
                        // A single key entry rejects the whole store even if it also holds
                        // certificates; aliases that are neither kind are skipped without being
                        // counted.
                        if (store.isKeyEntry(alias)) {
                            throw new IllegalArgumentException(
                                    tableString((short) table[37], (byte) table[40], (byte) table[63])
                            );
                        }
                        if (!store.isCertificateEntry(alias)) {
                            continue;
                        }
                        int step = shadowCounter + 1;
                        branchCounter = step % 128;
                        count += step % 2 == 0 ? 3 : 1;
                        branchCounter = (shadowCounter + 71) % 128;
                    }
                } catch (KeyStoreException e) {
                    // Typically reached when the store was never loaded; the original exception is
                    // dropped and only the decoded message is kept.
                    throw new IllegalArgumentException(
                            tableString((short) (tableKey & 0x3ef), (byte) table[97], (byte) -table[1])
                    );
                }

                if (count == 0) {
                    throw new IllegalArgumentException(
                            tableString((short) 243, (byte) table[92], (byte) table[115])
                    );
                }

                int parity = shadowCounter + 101;
                branchCounter = parity % 128;
                factory.init(store);
                if (parity % 2 == 0) {
                    // throws an ArithmeticException on this path
                    int quotient = 99 / 0;
                }
            }

            // A null result from u2ca.ˋ falls back to the factory's own managers; only the first
            // manager is used, and the cast fails if it is not an X509TrustManager.
            TrustManager[] managers = u2ca.ˋ(factory);
            X509TrustManager manager =
                    (X509TrustManager) (managers == null ? factory.getTrustManagers() : managers)[0];

            if (store != null) {
                branchCounter = (shadowCounter + 49) % 128;
                checkAcceptedIssuers(manager, store);
            }

            return manager;
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new IllegalArgumentException(
                    tableString((short) -table[31], (byte) table[22], (byte) (table[71] - 1))
            );
        }
    }

    /**
     * Checks that {@code manager} rejects a chain holding a null certificate and that each of its
     * accepted issuers matches a certificate in {@code store}.
     */
    private static void checkAcceptedIssuers(X509TrustManager manager, KeyStore store) {
        // Runs only for a non-null store, after the factory has been initialised with it.
        shadowCounter = (branchCounter + 55) % 128;
        boolean acceptsNullCertificate = false;

        try {
            short s = (short) (tableKey >>> 1);
            byte b = (byte) -table[511];
            // A one-element array whose only slot is null; any exception from checkServerTrusted
            // counts as a rejection, and only a normal return sets the flag.
            X509Certificate[] probe = (X509Certificate[]) Array.newInstance(
                    Class.forName(tableString(s, b, (byte) (b - 3))), 1
            );
            probe[0] = null;
            manager.checkServerTrusted(probe, TrustManagerFactory.getDefaultAlgorithm());
            acceptsNullCertificate = true;
        } catch (Exception e) {
            // a rejection is the expected outcome
        }

        if (acceptsNullCertificate) {
            throw new IllegalStateException(
                    tableString((short) 323, (byte) table[97], (byte) -table[171])
            );
        }

        // A null or empty issuer list skips the matching and ends at the final throw, so the
        // manager must report at least one accepted issuer.
        X509Certificate[] acceptedIssuers = manager.getAcceptedIssuers();
        if (acceptedIssuers != null) {
            int parity = branchCounter + 49;
            shadowCounter = parity % 128;
            int length = acceptedIssuers.length;
            if (parity % 2 != 0) {
                ((u2cb) null).superHashCode();
            }

            if (length != 0) {
                // Store digests are computed once and reused for every accepted issuer.
                LongBuffer[] storeKeys = publicKeyDigests(store);
                try {
                    for (int i = 0; i < length; i++) {
                        int step = branchCounter + 41;
                        shadowCounter = step % 128;
                        boolean matched = ˏ(acceptedIssuers[i], storeKeys);
                        if (step % 2 != 0) {
                            ((u2cb) null).superHashCode();
                        }
                        // One unmatched issuer fails the whole check, even if all the others
                        // matched.
                        if (!matched) {
                            throw new IllegalStateException(
                                    tableString((short) 376, (byte) table[97], (byte) table[460])
                            );
                        }
                        branchCounter = (shadowCounter + 1) % 128;
                    }
                } catch (NoSuchAlgorithmException e) {
                    throw new IllegalStateException(
                            tableString((short) 164, (byte) -table[171], (byte) table[328])
                    );
                }
                return;
            }
        }

        // Reached only when the accepted issuer list is null or empty.
        throw new IllegalStateException(
                tableString((short) 433, (byte) table[97], (byte) table[40])
        );
    }

    /**
     * Produces one digest per certificate entry, in alias order; other entries are skipped. The
     * list is presized to store.size(), which counts every entry, and a non-X509 certificate fails
     * at the cast.
     */
    private static LongBuffer[] publicKeyDigests(KeyStore store) {
        try {
            List<LongBuffer> buffers = new ArrayList<>(store.size());
            Enumeration<String> aliases = store.aliases();

            while (aliases.hasMoreElements()) {
                branchCounter = (shadowCounter + 11) % 128;
                String alias = aliases.nextElement();
                if (store.isCertificateEntry(alias)) {
                    int parity = branchCounter + 49;
                    shadowCounter = parity % 128;
                    buffers.add(publicKeyDigest((X509Certificate) store.getCertificate(alias)));
                    if (parity % 2 != 0) {
                        // throws an ArithmeticException on this path
                        int quotient = 78 / 0;
                    }
                }
                shadowCounter = (branchCounter + 1) % 128;
            }

            LongBuffer[] result = buffers.toArray(new LongBuffer[0]);
            shadowCounter = (branchCounter + 35) % 128;
            return result;
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new IllegalArgumentException(
                    tableString((short) (tableKey & 0x3ef), (byte) table[97], (byte) -table[1])
            );
        }
    }

    /**
     * Compares the digest of one certificate's public key with each precomputed digest and returns
     * true on the first match; an empty array gives false.
     */
    static boolean ˏ(X509Certificate certificate, LongBuffer[] buffers) throws NoSuchAlgorithmException {
        // Computed once, outside the loop, and compared against each entry.
        Buffer key = publicKeyDigest(certificate);
        int length = buffers.length;
        branchCounter = (shadowCounter + 99) % 128;

        for (int i = 0; i < length; i++) {
            shadowCounter = (branchCounter + 101) % 128;
            // Both buffers are rewound on each comparison, so an earlier comparison cannot leave a
            // position that hides elements; LongBuffer equality compares the remaining longs,
            // which means only whole 8-byte groups of each digest are compared.
            if (buffers[i].rewind().equals(key.rewind())) {
                branchCounter = (shadowCounter + 53) % 128;
                return true;
            }
            shadowCounter = (branchCounter + 125) % 128;
        }

        int parity = shadowCounter + 71;
        branchCounter = parity % 128;
        if (parity % 2 == 0) {
            ((u2cb) null).superHashCode();
        }
        return false;
    }

    /**
     * Two reflective calls do the work: a static method of a decoded class, given the decoded
     * selector, returns an instance, and a second method on that instance maps the encoded public
     * key bytes to the output array. The declared NoSuchAlgorithmException can only arrive as an
     * unwrapped cause rethrown through sneakyThrow.
     */
    private static LongBuffer publicKeyDigest(X509Certificate certificate) throws NoSuchAlgorithmException {
        try {
            shadowCounter = (branchCounter + 95) % 128;
            String selector = tableString((short) 291, (byte) -table[171], (byte) (tableKey & 0x165));
            branchCounter = (shadowCounter + 21) % 128;
            shadowCounter = (branchCounter + 97) % 128;

            Object instance;
            try {
                byte b = (byte) -table[511];
                Class<?> type = Class.forName(tableString((short) 297, b, (byte) (b + 4)));
                byte b1 = table[323];
                instance = type.getMethod(tableString((short) 504, (byte) (b1 - 1), (byte) 61), String.class)
                        .invoke(null, selector);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }

            byte[] encoded = certificate.getPublicKey().getEncoded();
            branchCounter = (shadowCounter + 55) % 128;
            shadowCounter = (branchCounter + 119) % 128;

            byte[] output;
            try {
                byte b = (byte) -table[511];
                output = (byte[]) Class.forName(tableString((short) 297, b, (byte) (b + 4)))
                        .getMethod(tableString((short) 61, (byte) table[248], (byte) -table[31]), byte[].class)
                        .invoke(instance, (Object) encoded);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // The output is viewed in the default big-endian order as longs; with 20 output bytes,
            // for example, the view holds 2 longs and the last 4 bytes are left out.
            return ByteBuffer.wrap(output).asLongBuffer();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Decodes a string from the embedded byte table as a running sum of its entries.
     */
    private static String tableString(short start, byte first, byte size) {
        int parity = branchCounter + 109;
        shadowCounter = parity % 128;

        int length;
        int value;
        byte[] data;
        int position;
        byte[] out;
        int index;
        // Parity picks the length formula, the starting offset and the first output index; in the
        // odd branch out[0] is never written and stays zero.
        if (parity % 2 == 0) {
            length = 72 - size;
            value = first + 65;
            data = table;
            position = start + 4;
            out = new byte[length];
            index = 0;
        } else {
            length = size + 115;
            value = first + 13;
            data = table;
            position = start + 104;
            out = new byte[length];
            index = 1;
        }

        while (true) {
            // Position is incremented before each read, so the first byte read is start+5 in the
            // even branch and start+105 in the odd one.
            position++;
            int next = index + 1;
            out[index] = (byte) value;
            if (next == length) {
                // With a high byte of 0, the deprecated String(byte[], int) constructor maps each
                // byte to a char in 0..255; intern returns the canonical instance for equal
                // strings.
                return new String(out, 0).intern();
            }
            byte delta = data[position];
            shadowCounter = (branchCounter + 53) % 128;
            value = value + delta - 2;
            index = next;
        }
    }

    /**
     * T is inferred as an unchecked type at each call site and the cast is erased, so any
     * throwable, checked ones included, escapes undeclared; the RuntimeException return type lets
     * callers write throw sneakyThrow(t) so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
