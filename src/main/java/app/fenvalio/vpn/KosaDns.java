/*
 * The DNS of Account's HTTP client: answers every lookup from the Dns it is given.
 */
package app.fenvalio.vpn;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

final class KosaDns implements Dns {
    final Dns delegate;

    KosaDns(Dns delegate) {
        this.delegate = delegate;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        return delegate.lookup(hostname);
    }
}
