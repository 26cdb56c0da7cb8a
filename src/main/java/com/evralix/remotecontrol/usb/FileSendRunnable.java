/*
 * Runs the engine's test file send on its own thread: it refuses with a toast while
 * engine.fileSending is set, checks that engine.testFilePath exists, then schedules a FileReadTask
 * on a new Timer 300 ms later and sets the flag.
 */
package com.evralix.remotecontrol.usb;

import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;

class FileSendRunnable implements Runnable {

    final UsbAccessoryEngine engine;

    FileSendRunnable(UsbAccessoryEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {

        try {

            // Toast.makeText needs a Looper on the calling thread; startTestFileSend gives each
            // run a new thread, so prepare is called only once on it.
            Looper.prepare();

            if (engine.fileSending) {
                Toast.makeText(engine.context, "Warnning： 数据之前已经在发送中...", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(engine.context, "开始发送数据...", Toast.LENGTH_LONG).show();

            File file = new File(engine.testFilePath);
            if (file.exists() == false) {
                Toast.makeText(engine.context, "打开的文件不存在！！！", Toast.LENGTH_LONG).show();
            } else {
                Timer timer = new Timer();
                timer.schedule(new FileReadTask(this), 300);

                engine.fileSending = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
