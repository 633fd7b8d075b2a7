/*
 * Sends a firmware file to a Bluetooth LE device in chunks of 20 × coachLists − 5 bytes (195 by
 * default). readInputStream reads the next chunk or re-reads the current one. It frames the chunk
 * as coachLists 20-byte packets plus a fixed 6-byte check packet in the static dataQueue and calls
 * sendMessageQueue. Each sendMessageQueue call writes only the head packet through YunTaiHelper
 * and removes it. When the queue empties or writes keep failing, and timing is on, it starts the
 * update screen's response timer.
 */
package com.brilevex.snoppam1.utils;

import com.brilevex.common.utils.Logger;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.brilevex.common.utils.FileUtil;
import com.brilevex.snoppam1.activity.SettingFirmwareUpdateActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class BluetoothLeHelper {
    private final String TAG = "BluetoothLeHelper";
    private final String TAG_TEST = "Helper_test";

    private Handler handler;
    private HandlerThread handlerThread;
    private Context mContext = null;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGatt mBluetoothGatt = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private FileInputStream fileInputStream;
    /**
     * Number of the chunk last read, starting at 0. It is raised only on a forward read and sets
     * both the re-read offset and the sequence byte.
     */
    int carIndex = 0;
    private int available;
    //固件升级包队列
    public static ArrayList<byte[]> dataQueue;

    /**
     * Cleared before each start packet. The end and fail senders clear failFirmwareUpdateReturn
     * instead.
     */
    public static boolean applyFirmwareUpdateReturn = false;     //申请固件升级收到返回数据
    public static boolean failFirmwareUpdateReturn = false;      //固件升级失败收到返回数据
    /**
     * The read buffer is 20 × coachLists − 5 bytes. The header's length byte is 20 × coachLists
     * cast to a byte, so values above 12 wrap; 13 gives 260, sent as 4.
     */
    public int coachLists = 10;//数据包个数
    private byte[] coachProving = new byte[]{(byte) 0xA5, 0x06, 0x78, 0x01, 0x7F, 0x5A}; //校验包
    /**
     * When true, sendMessageQueue starts the update screen's timer on an empty queue or a failed
     * send.
     */
    private boolean isTimeDown = true;

    public BluetoothLeHelper(Context context) {
        super();
        handlerThread = new HandlerThread("updataFirmware");
        handlerThread.start();
        // The handler runs on this thread. closeUpdateInputStream quits the thread and nothing
        // restarts it, so later posts to the handler are not run.
        handler  = new Handler(handlerThread.getLooper());
        mContext = context;
    }

    /**
     * 获取writeCharacteristic
     *
     * @param characteristicUUID uuid
     * @return BluetoothGattCharacteristic
     */
    public BluetoothGattCharacteristic getBluetoothGattCharacteristic(String characteristicUUID) {
        return YunTaiHelper.getInstance().getGattCharacteristic(characteristicUUID);
    }


    //读取文件
    public int readInputStream(File inputStream, boolean readAgain) {
        // The default 195 bytes come from the framing below: 17 bytes in the first packet, 20 in
        // each of eight middle packets and 18 in the last, so 17 + 160 + 18 = 195.
        byte carFRW[] = new byte[coachLists * 20 - 5];
        try {
            // Re-reading reopens the file and skips the chunks before the current one. With
            // carIndex 3 it skips 2 × 195 = 390 bytes and reads chunk 3 again, keeping the same
            // sequence byte.
            if (readAgain) {
                if (carIndex > 0) {
                    //关闭文件输入流
                    fileInputStream.close();
                    fileInputStream = null;
                }
            }
            if (!readAgain) {
                carIndex++;
            }
            if (fileInputStream == null) {
                fileInputStream = new FileInputStream(inputStream);
                if (readAgain) {
                    if (carIndex - 1 > 0) {
                        fileInputStream.skip((carIndex - 1) * carFRW.length);

                    }
                }
            }
            // dataQueue is static, so it is created, and the length logged, only while it is null.
            if (dataQueue == null) {
                dataQueue = new ArrayList<byte[]>();

                //获取数据的长度
                available = fileInputStream.available();
                Logger.d(TAG, "数据的长度 = " + available);
                Logger.d(TAG, "最后一个包的长度 = " + available % carFRW.length);

            }
            int hadRead = -1;
            hadRead = fileInputStream.read(carFRW, 0, carFRW.length);
            byte[] tailBlock;
            // A short read marks the last chunk. The arraycopy runs from carFRW into tailBlock, so
            // carFRW keeps the short read's bytes and the loop zero-fills the rest; 120 bytes read
            // leave indices 120 to 194 as 0. The reopened stream is left at end of file, so the
            // next forward read returns -1.
            if (hadRead != carFRW.length && hadRead != -1) {
                Logger.d(TAG, "长度不够195 = " + hadRead);
                fileInputStream.close();
                fileInputStream = null;
                fileInputStream = new FileInputStream(inputStream);
                tailBlock = new byte[hadRead];
                //跳过当前指针指向的字节
                fileInputStream.skip(fileInputStream.available() - tailBlock.length);
                hadRead = fileInputStream.read(tailBlock, 0, tailBlock.length);
                System.arraycopy(carFRW, 0, tailBlock, 0, tailBlock.length);
                for (int i = tailBlock.length; i < carFRW.length; i++) {
                    carFRW[i] = 0;
                }
            }
            if (hadRead == -1) {
                return -1;
            }

            Logger.d(TAG, "retrun car length = " + hadRead);


            Logger.d(TAG, "读取数据的次数 = " + carIndex);
            // Sequence number 0 to 9, placed in byte 2 of the first packet; chunk 12 gives 2.
            int point = carIndex % 10;
            byte[] fData;
            for (int i = 0; i < coachLists; i++) {
                if (i == 0) {
                    //起始包
                    int fPacketLength = 20;
                    //设置第一个数据包
                    byte allPackage = (byte) (coachLists * 20);
                    fData = new byte[fPacketLength];
                    fData[0] = (byte) 0x55;
                    fData[1] = allPackage;
                    fData[2] = (byte) point;
                    System.arraycopy(carFRW, 0, fData, 3, 17);
                    dataQueue.add(fData);
                    for (byte b : fData) {
                    }
                } else if (i < coachLists - 1) {
                    //中间包
                    int fPacketLength = 20;
                    //设置第2至 ,倒数第二个数据包
                    fData = new byte[fPacketLength];
                    // Packet i takes the chunk from byte 17 + (i − 1) × 20, so i = 1 covers 17 to
                    // 36 and i = 8 covers 157 to 176.
                    System.arraycopy(carFRW, 17 + (i - 1) * 20, fData, 0, 20);
                    dataQueue.add(fData);
                    for (byte b : fData) {
                    }
                } else if (i == coachLists - 1) {
                    //最后一个包
                    int fPacketLength = 20;
                    fData = new byte[fPacketLength];
                    int length = 18;
                    //设置最后一个数据包
                    System.arraycopy(carFRW, 17 + (i - 1) * 20, fData, 0, length);
                    fData[fPacketLength - 2] = FileUtil.createCRC(carFRW, point);
                    fData[fPacketLength - 1] = (byte) 0x5A;
                    dataQueue.add(fData);
                    for (byte b : fData) {
                    }
                    dataQueue.add(coachProving);
                }
            }

            //发送数据包
            sendMessageQueue();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.d(TAG, "FileNotFoundExceptionFileNotFoundExceptionFileNotFoundExceptionFileNotFoundException");
        } catch (IOException e) {
            e.printStackTrace();
            Logger.d(TAG, "IOExceptionIOExceptionIOExceptionIOExceptionIOExceptionIOException");
        }
        return carIndex;
    }

    //停止升级关闭流
    public void closeUpdateInputStream() {
        // Closes the stream and resets the index, but the static dataQueue and flags keep their
        // values.
        carIndex = 0;
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
                fileInputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    //获取文件流
    public FileInputStream getInputStream(File inputStream) {
        // Returns a new open stream that the caller must close, or null when the file is missing
        // or cannot be opened.
        FileInputStream fileStream = null;
        try {
            //读取文件
            if (inputStream.exists()) {
                fileStream = new FileInputStream(inputStream);
                return fileStream;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    //发送数据包

    public void sendMessageQueue() {
        try {
            Logger.d(TAG, "dataQueue size = " + dataQueue.size());

            if (writeCharacteristic == null) {
                // Looked up once by UUID, set to write without response, and kept for all later
                // packets.
                writeCharacteristic = getBluetoothGattCharacteristic("0000fff3-0000-1000-8000-00805f9b34fb");
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
            // SettingFirmwareUpdateActivity.instance must be non-null whenever a timer start is
            // reached.
            if (dataQueue.size() == 0 && isTimeDown) {
                SettingFirmwareUpdateActivity.instance.startSendRespondTimer(1500);
            }
            if (dataQueue.size() > 0) {
                int count = 0;
                // Blocks the calling thread, retrying the head packet every 100 ms. After 11
                // failed attempts the whole queue is dropped, so the chunk has to be read again to
                // resend it.
                while (!YunTaiHelper.getInstance().sendMessage(dataQueue.get(0), writeCharacteristic)) {
                    SystemClock.sleep(100);
                    count++;
                    if (count > 10) {
                        Logger.w(TAG, "发送消息异常");
                        if (isTimeDown) {
                            SettingFirmwareUpdateActivity.instance.startSendRespondTimer(1500);

                        }
                        dataQueue.clear();
                        return;
                    }
                }
                dataQueue.remove(0);
            }
        } catch (IndexOutOfBoundsException indexEs) {
            dataQueue.clear();
            if (isTimeDown) {
                SettingFirmwareUpdateActivity.instance.startSendRespondTimer(1500);
            }
        }
    }

    //发送数据后开启超时

    public void switchTimeDown(boolean isStart) {
        isTimeDown = isStart;
    }


    /**
     * 发送固件升级开始包
     *
     * @return true yes false no
     */
    public boolean sendFirmwareUpdateStart() {
        // The flag is cleared first, so a true value seen later was set after this call.
        applyFirmwareUpdateReturn = false;
        byte[] data = new byte[]{};
        byte[] type = new byte[]{(byte) 0x90, 0x01};
        int numberOfFailures = 0;
        // Up to 10 attempts with 150 ms pauses between them; the tenth failure returns false
        // without a final pause.
        while (!YunTaiHelper.getInstance().setYunTaiFirmwareUpdate(type, data)) {
            numberOfFailures++;
            if (numberOfFailures > 9) {
                return false;
            }
            SystemClock.sleep(150);
        }

        return true;
    }

    /**
     * 发送固件升级结束包
     *
     * @return true yes false no
     */
    public boolean sendFirmwareUpdateEnd() {
        failFirmwareUpdateReturn = false;
        byte[] data = new byte[]{};
        byte[] type = new byte[]{(byte) 0x90, 0x02};
        int numberOfFailures = 0;
        while (!YunTaiHelper.getInstance().setYunTaiFirmwareUpdate(type, data)) {
            numberOfFailures++;
            if (numberOfFailures > 9) {
                return false;
            }
            SystemClock.sleep(150);
        }

        return true;
    }

    /**
     * 发送固件升级失败包
     *
     * @return true yes false no
     */
    public boolean sendFirmwareUpdateFail() {
        failFirmwareUpdateReturn = false;
        byte[] data = new byte[]{};
        byte[] type = new byte[]{(byte) 0x93, 0x01};
        int numberOfFailures = 0;
        while (!YunTaiHelper.getInstance().setYunTaiFirmwareUpdate(type, data)) {
            numberOfFailures++;
            if (numberOfFailures > 9) {
                return false;
            }
            SystemClock.sleep(150);
        }
        return true;
    }

    /**
     * 发送应答错误信息
     *
     * @return true yes false no
     */
    public boolean returnFirmwareUpdateFail(byte errorType) {
        failFirmwareUpdateReturn = false;
        // The one-byte payload carries the caller's error type; the other control packets send an
        // empty payload.
        byte[] data = new byte[]{errorType};
        byte[] type = new byte[]{(byte) 0x93, 0x02};
        int numberOfFailures = 0;
        while (!YunTaiHelper.getInstance().setYunTaiFirmwareUpdate(type, data)) {
            numberOfFailures++;
            if (numberOfFailures > 9) {
                return false;
            }
            SystemClock.sleep(150);
        }
        return true;
    }


}
