/*
 * Stand-in for the protection runtime's trust-manager helper that u2cb calls: the trust managers
 * of the factory as it was initialised.
 */
package com.jalvetro.dexguard.runtime.net;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

final class u2ca {
    private u2ca() {
    }

    static TrustManager[] ˋ(TrustManagerFactory factory) {
        return factory.getTrustManagers();
    }
}
