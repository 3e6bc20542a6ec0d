/*
 * Stand-in for the TUN device: Robolectric has no VpnService.Builder.establish(), so this shadow
 * hands back a real descriptor on a plain file. Registered in robolectric.properties.
 */
package app.fenvalio.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class TunDevice {
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return ParcelFileDescriptor.open(new File("target/tun"),
            ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
