package a.a.a.a;

/**
 * Stand-in for the DFU library's listener adapter: every step is ignored unless overridden.
 */
public class c implements b {
    public void a(String deviceAddress) {}

    public void b(String deviceAddress) {}

    public void c(String deviceAddress) {}

    public void a(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int totalParts) {}

    public void d(String deviceAddress) {}

    public void e(String deviceAddress) {}

    public void f(String deviceAddress) {}

    public void g(String deviceAddress) {}

    public void a(String deviceAddress, int error, int errorType, String message) {}
}
