package a.a.a.a;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the DFU library's service (the library is not served here). It "sends" an Intel
 * HEX file to the device: it checks every record of the file, then reports connecting, starting,
 * enabling DFU mode, the progress of the data records sent, validating, disconnecting and
 * completed to the listeners of e, one step at a time on the main thread. A file that can't be
 * read or isn't Intel HEX ends in an error; the local abort broadcast ends it with aborted. While
 * it runs it shows notification 283, whose tap opens the activity that a() names.
 */
public abstract class a_2 extends Service {
    public static final int ERROR_FILE_NOT_READABLE = 4097;
    public static final int ERROR_FILE_INVALID = 4099;
    static final String BROADCAST_ACTION = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION";
    static final String EXTRA_ACTION = "no.nordicsemi.android.dfu.extra.EXTRA_ACTION";
    static final int ACTION_ABORT = 2;
    static final int NOTIFICATION_ID = 283;
    static final long STEP_MILLIS = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> steps = new ArrayList<Runnable>();
    private String address;
    private boolean aborted;

    private final BroadcastReceiver abortReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(EXTRA_ACTION, 0) == ACTION_ABORT) aborted = true;
        }
    };

    /** The activity that the notification opens. */
    protected abstract Class<? extends Activity> a();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        address = intent.getStringExtra(d.EXTRA_ADDRESS);
        LocalBroadcastManager.getInstance(this).registerReceiver(abortReceiver, new IntentFilter(BROADCAST_ACTION));
        showNotification();

        report(l -> l.a(address));
        try {
            final List<Integer> records = readDataRecords(intent.getStringExtra(d.EXTRA_FILE_PATH));
            int total = 0;
            for (int size : records) total += size;
            report(l -> l.b(address));
            report(l -> l.c(address));
            int sent = 0;
            for (int size : records) {
                sent += size;
                final int percent = total == 0 ? 100 : (int) (100L * sent / total);
                report(l -> l.a(address, percent, 0f, 0f, 1, 1));
            }
            report(l -> l.d(address));
            report(l -> l.e(address));
            report(l -> l.f(address));
        } catch (final FirmwareException ex) {
            report(l -> l.a(address, ex.error, 1, ex.getMessage()));
        }
        handler.postDelayed(this::nextStep, STEP_MILLIS);
        return START_NOT_STICKY;
    }

    // One step of the transfer: it reaches every registered listener.
    private void report(Consumer<b> step) {
        steps.add(() -> { for (b l : e.listeners) step.accept(l); });
    }

    private void nextStep() {
        if (aborted) {
            for (b l : e.listeners) l.g(address);
            steps.clear();
        } else if (!steps.isEmpty()) {
            steps.remove(0).run();
        }
        if (steps.isEmpty()) {
            stopSelf();
        } else {
            handler.postDelayed(this::nextStep, STEP_MILLIS);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(abortReceiver);
        super.onDestroy();
    }

    private void showNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("dfu", "DFU", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, a()), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "dfu")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("DFU")
                .setContentText(address)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        nm.notify(NOTIFICATION_ID, notification);
    }

    /**
     * The sizes of the data records of an Intel HEX file, each record checked for its form and
     * checksum; the file must end with an end-of-file record.
     */
    static List<Integer> readDataRecords(String path) throws FirmwareException {
        List<Integer> sizes = new ArrayList<Integer>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            int number = 0;
            while ((line = reader.readLine()) != null) {
                number++;
                line = line.trim();
                if (line.isEmpty()) continue;
                byte[] record = parseRecord(line);
                if (record == null)
                    throw new FirmwareException(ERROR_FILE_INVALID, "Not an Intel HEX file (line " + number + ")");
                if (record[3] == 0x00) sizes.add(record[0] & 0xFF);
                else if (record[3] == 0x01) return sizes;
            }
        } catch (IOException ex) {
            throw new FirmwareException(ERROR_FILE_NOT_READABLE, "Firmware file not readable: " + path);
        }
        throw new FirmwareException(ERROR_FILE_INVALID, "Not an Intel HEX file (no end record)");
    }

    // ":" count(1) address(2) type(1) data(count) checksum(1), all bytes adding up to 0 mod 256
    private static byte[] parseRecord(String line) {
        if (!line.startsWith(":") || line.length() < 11 || line.length() % 2 == 0) return null;
        byte[] bytes = new byte[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(line.charAt(1 + 2 * i), 16);
            int lo = Character.digit(line.charAt(2 + 2 * i), 16);
            if (hi < 0 || lo < 0) return null;
            bytes[i] = (byte) (hi * 16 + lo);
            sum += hi * 16 + lo;
        }
        if ((bytes[0] & 0xFF) + 5 != bytes.length || (sum & 0xFF) != 0) return null;
        return bytes;
    }

    static class FirmwareException extends Exception {
        final int error;

        FirmwareException(int error, String message) {
            super(message);
            this.error = error;
        }
    }
}
