package a.a.a.a;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the DFU library's listener registry: the service reports each step to the
 * listeners registered here.
 */
public class e {
    static final List<b> listeners = new CopyOnWriteArrayList<b>();

    public static void a(Context context, b listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void b(Context context, b listener) {
        listeners.remove(listener);
    }
}
