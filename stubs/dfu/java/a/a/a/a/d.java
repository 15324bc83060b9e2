/*
 * Gathers the address, name, bond flag, file type and path as extras of one intent, then starts
 * the given service with a copy of it.
 */
package a.a.a.a;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the DFU library's request builder: it collects the target device and the
 * firmware file and starts the DFU service with them.
 */
public class d {
    static final String EXTRA_ADDRESS = "a.a.a.a.extra.ADDRESS";
    static final String EXTRA_NAME = "a.a.a.a.extra.NAME";
    static final String EXTRA_KEEP_BOND = "a.a.a.a.extra.KEEP_BOND";
    static final String EXTRA_FILE_TYPE = "a.a.a.a.extra.FILE_TYPE";
    static final String EXTRA_FILE_PATH = "a.a.a.a.extra.FILE_PATH";

    private final Intent request = new Intent();

    public d(String deviceAddress) {
        request.putExtra(EXTRA_ADDRESS, deviceAddress);
    }

    public d a(String deviceName) {
        request.putExtra(EXTRA_NAME, deviceName);
        return this;
    }

    public d a(boolean keepBond) {
        request.putExtra(EXTRA_KEEP_BOND, keepBond);
        return this;
    }

    public d a(int fileType, String path) {
        request.putExtra(EXTRA_FILE_TYPE, fileType);
        request.putExtra(EXTRA_FILE_PATH, path);
        return this;
    }

    public void a(Context context, Class<? extends a_2> service) {
        context.startService(new Intent(request).setClass(context, service));
    }
}
