package a.a.a.a;

/**
 * Stand-in for the DFU library's progress listener (the library is not served here): each
 * method is one step of a firmware transfer to the device with the given address.
 */
public interface b {
    void a(String deviceAddress);                       // connecting

    void b(String deviceAddress);                       // DFU process starting

    void c(String deviceAddress);                       // enabling DFU mode

    void a(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int totalParts);

    void d(String deviceAddress);                       // validating

    void e(String deviceAddress);                       // disconnecting

    void f(String deviceAddress);                       // completed

    void g(String deviceAddress);                       // aborted

    void a(String deviceAddress, int error, int errorType, String message);
}
