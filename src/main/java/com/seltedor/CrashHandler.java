/*
 * Installs itself as the process-wide default uncaught-exception handler; on a crash it writes the
 * stack-trace chain to a timestamped file, sends it with a timestamp line over a TCP socket from a
 * new thread, waits one second and kills the process. init must run first so the previous default
 * handler is captured; that handler is used only when handleException declines, which happens just
 * for a null throwable. Payloads up to 10240 bytes go out as one framed packet, larger ones as a
 * series of chunk packets.
 */
package com.seltedor;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CrashHandler";
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private static CrashHandler INSTANCE = new CrashHandler();
    private Context mContext;
    private Map<String, String> infos = new HashMap<String, String>();
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        // Delegation needs both a declined (null) throwable and an earlier handler; every other
        // case, including null with no earlier handler, ends in killing the process.
        if (!handleException(ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The pause gives the sender thread started by sendCrashInfoToServer time to write
                // before the process dies; the thread is not joined, so a send that takes longer
                // is cut off.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, "error : ", e);
            }

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        sendCrashInfoToServer(ex);
        return true;
    }
    private String versionName;
    private String addr = "";//crash report server address
    private int port = 8196;//crash report server port

    /**
     * Writes value's low bytes most significant first: length 1 keeps the low byte, 2 the low two,
     * any other length fills the first four slots, so lengths above 4 leave trailing zeros and 0
     * or 3 throw. E.g. 258 with length 2 gives 0x01 0x02.
     */
    public static byte[] intToBigEndia(int value, int length) {
        byte[] data = new byte[length];
        if (length == 1) {
            data[0] = (byte) (value & 0xFF);
        } else if (length == 2) {
            data[0] = (byte) ((value >>> 8) & 0xFF);
            data[1] = (byte) (value & 0xFF);
        } else {
            data[0] = (byte) ((value >>> 24) & 0xFF);
            data[1] = (byte) ((value >>> 16) & 0xFF);
            data[2] = (byte) ((value >>> 8) & 0xFF);
            data[3] = (byte) (value & 0xFF);
        }
        return data;
    }

    /*
    *send crashmessage to server...
    * @param ex
    * */
    public void sendCrashInfoToServer(Throwable ex) {
        String timestamp = formatter.format(new Date());
        // saveCrashInfoToFile also writes the crash file as a side effect before the text is
        // returned here.
        final String data = new StringBuffer().append(timestamp + "\n").append(saveCrashInfoToFile(ex)).toString();
        final byte[] bytes = data.getBytes();
        // Length is in encoded bytes from the platform default charset, not characters, so the
        // size threshold applies to bytes.
        final int dataLen = bytes.length;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    Log.e("SendCrashInfo", "send crash info to server");
                    Socket s = new Socket(addr, port);
                    OutputStream out = s.getOutputStream();
                    if (dataLen <= 10240) {
                        Log.e("SendCrashInfo", "datalen <= 10240");

                        // Single frame: type 1, a length equal to the payload plus the trailing
                        // zero byte, the payload, one zero byte, then a 4-byte value 2; a 100-byte
                        // payload gives length 101 and 113 bytes in total.
                        ByteArrayOutputStream bao1 = new ByteArrayOutputStream();
                        DataOutputStream dos1 = new DataOutputStream(bao1);
                        dos1.write(intToBigEndia(1, 4));//type = 1
                        dos1.write(intToBigEndia(dataLen + 1, 4));
                        dos1.write(bytes);
                        dos1.write(intToBigEndia(0, 1));
                        dos1.write(intToBigEndia(2, 4));
                        byte[] arr1 = bao1.toByteArray();
                        dos1.close();
                        bao1.close();

                        out.write(arr1);
                        out.flush();
                    } else {
                        int onetime_size = 10240;
                        // E.g. 25000 bytes gives times 3: chunks at offsets 0 and 10240 of 10240
                        // bytes each, and a last one at 20480 holding the remaining 4520.
                        int times = (int) Math.ceil(dataLen / (float) onetime_size);
                        int sum = dataLen;
                        byte[] datapkg = null;
                        int sublen = onetime_size;
                        // chunk i starts at byte onetime_size * i
                        for (int i = 0, k = 0; i < times; i++, k++) {
                            // The last chunk copies the remaining sum bytes; its length field adds
                            // one for the zero byte, 4521 in the example.
                            if (i == times - 1) {
                                datapkg = Arrays.copyOfRange(bytes, onetime_size * i, onetime_size * i + sum);
                                sublen = sum + 1;
                            } else {
                                datapkg = Arrays.copyOfRange(bytes, onetime_size * i, onetime_size * i + sublen);
                                // A full chunk reports 10241, the data plus its zero byte; sublen
                                // is reset to the chunk size after each write.
                                sublen += 1;
                            }
                            ByteArrayOutputStream bao1 = new ByteArrayOutputStream();
                            DataOutputStream dos1 = new DataOutputStream(bao1);
                            // Chunk header is type 0, length, then k, times and i as 4-byte
                            // fields; k always equals i because both start at 0 and advance
                            // together.
                            dos1.write(intToBigEndia(0, 4));//type = 0
                            dos1.write(intToBigEndia(sublen, 4));
                            dos1.write(intToBigEndia(k, 4));
                            dos1.write(intToBigEndia(times, 4));
                            dos1.write(intToBigEndia(i, 4));
                            dos1.write(datapkg);
                            dos1.write(intToBigEndia(0, 1));

                            // Only the final chunk carries the trailing 4-byte 2, matching how the
                            // single frame ends.
                            if (i == times - 1)
                                dos1.write(intToBigEndia(2, 4));

                            byte[] arr1 = bao1.toByteArray();
                            dos1.close();
                            bao1.close();
                            out.write(arr1);
                            out.flush();
                            sublen = onetime_size;
                            sum -= onetime_size;
                        }
                    }
                    s.close();

                } catch (UnknownHostException e) {
                    // Network failures are only printed; the crash file already written on disk is
                    // kept.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /*
    * get crash message and write it to a crash file.
    * @param ex
    * return crashMessage, also when the file could not be written
    * */
    private String saveCrashInfoToFile(Throwable ex) {
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        // Each cause is printed again on its own after ex's trace, which already includes its
        // Caused by sections, so causes appear more than once.
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = info.toString();
        try {
            long timestamp = System.currentTimeMillis();
            String time = formatter.format(new Date());
            Log.e(TAG, "CrashHandler error : " + result);
            // The name combines epoch milliseconds with the formatted time; the leading slash
            // joins it onto the string from SDKCallback.getWritableFolder().
            String fileName = "/crash-" + timestamp + "-" + time + ".txt";
            FileOutputStream fos = new FileOutputStream(SDKCallback.getWritableFolder() + fileName);
            fos.write(result.getBytes());
            fos.close();
            return result;
        } catch (Exception e) {
            // A failed write is only logged; the trace text is still returned so the send goes
            // ahead.
            Log.e(TAG, "an error occured while writing file...", e);
        }
        return result;
    }

}
