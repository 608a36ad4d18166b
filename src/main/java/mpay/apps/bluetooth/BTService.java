/*
 * Keeps a Bluetooth connection alive in the background. The first handled intent sets a static
 * flag and enters an endless loop. Every five seconds the loop checks Util.connection and, if it
 * is not connected, asks it to connect to the device saved in the "xac" preferences. The static
 * waitConnection and stopWaiting methods let other code block until that connection reports
 * connected, a timeout passes, or the wait is cancelled.
 */
package mpay.apps.bluetooth;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import mpay.apps.util.Util;

public class BTService extends IntentService {

    private static boolean isStarted = false;
    private static boolean isConnected = false;
    private static Thread waitThread;

    private static String pairCode = "0000";

    public BTService(){
        super("BT Service");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The flag is static and is never cleared here, so only the first intent in the process
        // starts the loop. startService never returns, so this worker thread stays busy.
        if(isStarted){
            Log.i("BTService", "BT Service had started. Skipped.");
        }else{
            isStarted = true;
            Log.i("BTService", "BT Service starting");
            startService();
        }
    }


    private String getXacDevice(){
        return getApplicationContext().getSharedPreferences("xac", Context.MODE_PRIVATE).getString("device", "");
    }

    private void startService(){
        while(true){
            if(Util.connection != null){
                // service status 3 means connected
                if(Util.connection.getServiceStatus() != Connection.STATE_CONNECTED){
                    isConnected = false;
                    // Connecting is skipped when no device is saved (the default is "") or when
                    // the saved name starts with "MP200".
                    if(getXacDevice()!=null && !getXacDevice().isEmpty() && !getXacDevice().startsWith("MP200"))
                        Util.connection.connect(getXacDevice(), pairCode, -1);
                }else{
                    // Logs "Connected" once per change from disconnected to connected, not on
                    // every poll.
                    if(!isConnected) {
                        isConnected = true;
                        Log.i("BTService", "Connected");

                    }
                }
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Blocks the caller for up to timeout ms while a helper thread polls every min(timeout, 1000)
     * ms. For example, 500 polls every 500 ms and 3000 polls every 1000 ms. The result must be
     * read from Util.connection afterwards.
     */
    public static void waitConnection(long timeout){

        long delay = 1000;

        if(timeout < 1000)
            delay = timeout;

        // Interrupting the earlier poller ends its loop before the shared field is replaced.
        if(waitThread != null) {
            waitThread.interrupt();
        }

        final long sleepDelay = delay;
        waitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true){
                    if(Util.connection == null || Util.connection.getServiceStatus() != Connection.STATE_CONNECTED) {
                        try {
                            Thread.sleep(sleepDelay);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }else{
                        break;
                    }

                }
            }
        });
        waitThread.start();
        try {
            // join returns at the timeout even if the poller is still running. A timeout of 0
            // gives a 0 ms poll and a join that waits until connected or interrupted.
            waitThread.join(timeout);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The poller breaks out of its loop on InterruptedException, which also ends a join in
     * progress.
     */
    public static void stopWaiting(){
        if(waitThread != null){
            try {
                waitThread.interrupt();
            }catch(Exception e){

            }
        }
    }
}
