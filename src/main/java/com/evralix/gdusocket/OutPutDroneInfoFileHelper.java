/*
 * Records drone telemetry to a binary log file. A background thread wakes every 500 ms and wraps
 * each of the two latest frames held in GlobalVariable into a 98-byte record, made of a three-byte
 * header, the frame and a trailing checksum, then appends the record. The file is named from the
 * serial number and the current time and is opened on the first record. Before it is created, one
 * old log may be deleted to keep the directory near 40 files. End_VDRLOG_Run makes the thread
 * append a text trailer and close the file, and the next start then opens a new log.
 */
package com.evralix.gdusocket;

import android.text.TextUtils;

import com.evralix.config.GduConfig;
import com.evralix.gdusocketmodel.GlobalVariable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class OutPutDroneInfoFileHelper {
    private static OutPutDroneInfoFileHelper outPutDroneInfoFileHelper;

    /**
     * Created on the first call and returned on every later call.
     */
    public static OutPutDroneInfoFileHelper getInstance() {
        if (outPutDroneInfoFileHelper == null) {
            outPutDroneInfoFileHelper = new OutPutDroneInfoFileHelper();
        }
        return outPutDroneInfoFileHelper;
    }

    /**
     * Root of the log tree, scanned recursively when pruning; writeFile names new logs under the
     * same path.
     */
    public static String VDR_FilePath = GduConfig.BaseDirectory  + "/" + GduConfig.DroneFlogFile ;

    private Thread thread;

    /**
     * Clears the stop flag before deciding. A new thread starts only when none is held or the held
     * one has ended, so repeated calls leave a single recorder running.
     */
    public void Start_VDRLOG_Thread() {
        closerun = false;
        if (thread == null) {
            //如果线程不存在
            thread = newRecordThread();
            thread.start();
        } else if (thread.getState() == Thread.State.TERMINATED) {
            thread = newRecordThread();
            thread.start();
        }
    }

    /**
     * Each pass writes the frame_contentBC record before the frame_contentBD record. tryTime is
     * reset here, so every run gets its own ten chances to wait for the serial number.
     */
    private Thread newRecordThread(){
        return new Thread() {
            @Override
            public void run() {
                try {
                    tryTime=0;
                    // The stop flag is seen at most one 500 ms sleep after End_VDRLOG_Run; the
                    // file is then finished and closed. A recorder replaced by a restart ends there
                    // too, leaving the open file to the new one.
                    while (closerun == false && OutPutDroneInfoFileHelper.this.thread == this) {
                        append_A_Content();
                        append_B_Content();
                        Thread.sleep(500);
                    }
                    if (closerun) {
                        finishFile();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private byte[] getByteArray(byte b) {
        byte[] bt = new byte[1];
        bt[0] = b;
        return bt;
    }

    private File file = null;
    private OutputStream out = null;

    /**
     * Record layout: header 0x0A 0x62 0x01, the frame from offset 3, zero padding, and the
     * checksum in byte 97. A frame therefore stays intact only up to 94 bytes, and a frame over 95
     * bytes makes arraycopy throw. Nothing is written until a frame has arrived.
     */
    private void append_A_Content() {
        if (GlobalVariable.frame_contentBC == null) {
            return;
        }
        int index = 0;
        byte[] content_bytes = new byte[98];
        byte[] header = new byte[]{0x0A, 0x62, 0x01};
        System.arraycopy(header, 0, content_bytes, index, header.length);
        index += header.length;
        System.arraycopy(GlobalVariable.frame_contentBC, 0, content_bytes, index, GlobalVariable.frame_contentBC.length);
        index += GlobalVariable.frame_contentBC.length;
        addFinallyByte(content_bytes);
    }

    /**
     * Same layout as append_A_Content, with 0x48 as the third header byte and frame_contentBD as
     * the body.
     */
    private void append_B_Content() {
        if (GlobalVariable.frame_contentBD == null) {
            return;
        }
        int index = 0;
        byte[] content_bytes = new byte[98];
        byte[] header = new byte[]{0x0A, 0x62, 0x48};
        System.arraycopy(header, 0, content_bytes, index, header.length);
        index += header.length;
        System.arraycopy(GlobalVariable.frame_contentBD, 0, content_bytes, index, GlobalVariable.frame_contentBD.length);
        index += GlobalVariable.frame_contentBD.length;

        addFinallyByte(content_bytes);
    }

    /**
     * 对帧进行校验和处理
     */
    private void addFinallyByte(byte[] content_bytes) {
        // Sums the first 97 bytes into a byte, so the total wraps modulo 256. A record holding
        // only the header 0x0A 0x62 0x01 gets 10 + 98 + 1 = 109, which is 0x6D.
        byte endByte = 0;
        for (int i = 0; i < content_bytes.length - 1; i++) {
            endByte += content_bytes[i];
        }
        content_bytes[content_bytes.length - 1] = endByte;
        writeFile(content_bytes);
    }

    /**
     * Counts records dropped while the serial number is empty; once it reaches 10, the file is
     * opened with whatever SN holds.
     */
    int tryTime = 0;

    /**
     * Takes seconds since the epoch and formats them to the minute in the device's default time
     * zone.
     */
    public static String SwitchTimestamp_ymdhm(long timestamp) {
        SimpleDateFormat sdr = new SimpleDateFormat("yyyyMMdd_HHmm");
        return sdr.format(new Date(timestamp * 1000L));
    }

    private void writeFile(byte[] record) {
        // The name is fixed on the first record of a run. With two records per pass, waiting for
        // the serial number costs about 2.5 s, which is ten dropped records.
        if (file == null) {
            if (TextUtils.isEmpty(GlobalVariable.SN) && tryTime < 10) {
                tryTime++;
                return;
            }
            // Prunes before naming the new file, so the new log is not counted.
            initVdrFile();
            String VDR_FileName = GduConfig.BaseDirectory  + "/" + GduConfig.DroneFlogFile + "/Android_"
                    + GlobalVariable.SN + "_" + SwitchTimestamp_ymdhm((new Date().getTime()) / 1000) + ".hj";
            file = new File(VDR_FileName);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
        }

        // Checked after the file is set up, so a malformed record still triggers naming and
        // pruning but is not written.
        if (record == null || record.length != 98) {
            return;
        }
        try {
            if (out == null) {
                // Opened in append mode on the first record and kept open until finishFile closes
                // it.
                out = new FileOutputStream(file, true);
            }
            out.write(record, 0, record.length);
            out.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initVdrFile() {
        List<File> logList = getFileSort(VDR_FilePath);
        // The list is oldest first, so index 0 is the least recently modified log. Only one file
        // is removed per call, so a tree well over 40 files shrinks by one per new log.
        if (logList.size() > 40) {
            // 超过最大个数，则删除第一个
            logList.get(0).delete();
        }
    }

    /**
     * Orders files by last-modified time, oldest first; files with equal times keep their listing
     * order because Collections.sort is stable.
     */
    private List<File> getFileSort(String path) {
        List<File> list = getFiles(path, new ArrayList<File>());
        if (list != null && list.size() > 0) {
            Collections.sort(list, new Comparator<File>() {
                public int compare(File file, File newFile) {
                    if (file.lastModified() < newFile.lastModified()) {
                        return -1;
                    } else if (file.lastModified() == newFile.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }
        return list;
    }

    /**
     * Collects regular files depth-first into the given list; a path that is not a directory
     * leaves the list unchanged.
     */
    private List<File> getFiles(String realpath, List<File> files) {
        File realFile = new File(realpath);
        if (realFile.isDirectory()) {
            File[] subfiles = realFile.listFiles();
            for (File file : subfiles) {
                if (file.isDirectory()) {
                    getFiles(file.getAbsolutePath(), files);
                } else {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * 记录结束时，加上系统标识以及SN
     */
    private void finishFile() {
        // Writes the text "Android系统;sn:" plus SN in the platform default charset after the last
        // 98-byte record. It then clears out and file so the next recorder opens a fresh log.
        // Nothing happens if no stream was ever opened.
        StringBuilder builder = new StringBuilder();
        builder.append("Android系统");
        builder.append(";sn:" + GlobalVariable.SN);
        byte[] deviceinfo = builder.toString().getBytes();

        if (out != null) {
            try {
                out.write(deviceinfo, 0, deviceinfo.length);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (out != null) {
                    out.close();
                }
                out = null;
                file = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stop flag: Start_VDRLOG_Thread clears it, End_VDRLOG_Run sets it, and the recorder loop
     * checks it on each pass.
     */
    private boolean closerun;

    public void End_VDRLOG_Run() {
        closerun = true;
        // Dropping the reference lets Start_VDRLOG_Thread create a new recorder even before this
        // one finishes; this one then stops without writing again.
        thread = null;
    }
}
