/*
 * Owns one native sensor handle, mhDevice, opened over a transport device. Every native call is
 * made under deviceLock and checks the handle first, because capture threads, the matching-service
 * callback and the caller can all touch it. Opening goes in this order: transport, native handle,
 * fake-finger setting, DPI (which sets the image size), wait-finger-up, firmware version, then
 * callback registration and service init unless only-capture mode is set. Capture threads are
 * started per index through the pool; each calls capture() and stores the template results back
 * here. close() undoes the open in reverse.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.quanetia.android.biometric.FingerprintExceptionListener;
import com.quanetia.android.biometric.SlkIDCapV0;
import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;
import com.quanetia.zkfinger.FingerprintService;
import com.quanetia.zkfinger.ZKFingerConfig;
import com.quanetia.zkfinger.ZKFingerService;

import java.util.HashMap;
import java.util.Map;

public class FingerprintSensor extends BiometricDevice implements FingerprintInterface {
    private static final String SDK_Version = "2.1.22\t20190822";

    private ZKFPCallBack zkfpCallBack = null;

    private int imageWidth = 0;
    private int imageHeight = 0;
    private int lastTempLen = 0;
    private String lastTempBase64 = "";

    /**
     * When true, close and destroy leave ZKFingerService running, so the caller must free it.
     */
    private boolean bManualReleaseZKFinger = false;

    /**
     * 0 means no device is open; methods either return early or throw while it is 0.
     */
    private long mhDevice = 0;

    private int FingerFakeStatus = 0;
    private int mExceptStatus = 0;
    private int checkFakeFunOn = 0;
    /**
     * Chooses how tryOpenDevice opens the native handle, so it must be set before open.
     */
    private boolean mbLibusb = false;
    private int MajorVer = 0;
    private int MinorVer = 0;
    /**
     * Read during open; setCaptureMode accepts only 0 or 1 and ignores any other value.
     */
    private int captureMode = 0;
    private int lastQuality = 0;
    private FingerprintExceptionListener fingerprintExceptionListener = null;

    public void setLibusbFlag(boolean blibUsb){
        mbLibusb = blibUsb;
    }

    public void setCaptureMode(int mode){
        if (mode == 0 || mode == 1){
            captureMode = mode;
        }
    }

    @Override
    public void SetFingerprintExceptionListener(FingerprintExceptionListener listener) {
        fingerprintExceptionListener = listener;
    }


    public FingerprintExceptionListener getFingerprintExceptionListener(){
        return fingerprintExceptionListener;
    }



    public int getDeviceStatus(int index){
        synchronized (deviceLock) {
            // No handle gives -1; a native 0 becomes 1, and other codes pass through unchanged.
            if (0 == mhDevice) {
                return -1;
            }
            else {
                int ret = SlkIDCapV0.status(mhDevice);
                if(0 == ret){
                    ret = 1;
                }
                return ret;
            }
        }
    }

    public int getExceptStatus(){
        return mExceptStatus;
    }

    public void wdtEnable(int index, int timesecond) {
        synchronized (deviceLock) {

            if (0 != mhDevice) {
                SlkIDCapV0.wdtEnable(mhDevice, timesecond);
            }
        }
    }

    public boolean wdtReset(int index){
        synchronized (deviceLock) {
            if (0 != mhDevice) {
                int ret = SlkIDCapV0.wdtReset(mhDevice);
                // Any non-negative native result counts as success; with no handle the result is
                // false.
                return (ret >= 0);
            }
            return false;
        }
    }

    public void rebootDevice(int index) throws FingerprintException {
        synchronized (deviceLock) {
            if (0 != mhDevice) {
                // The native result is discarded.
                SlkIDCapV0.reboot(mhDevice);
            }
        }
    }


    public void setManualReleaseZKFinger(boolean bManual) {
        bManualReleaseZKFinger = bManual;
    }

    public void setImageDPI(int index,float fDPI){

        // Values of 0 or less are ignored. The float is truncated by the cast, so 500.9 is sent as
        // 500.
        if (fDPI<=0){
            return;
        }
        synchronized (deviceLock) {
            if (0 == mhDevice) {
                return;
            }
            SlkIDCapV0.setParameter(mhDevice,3, int2ByteArray((int)fDPI),4);//参数：kSensor_Image_DPI设置分辨率
            byte[] bufValue = new byte[4];
            int[] retSize = new int[1];
            retSize[0]=4;
            // Codes 1 and 2 are read back as little-endian ints into imageWidth and imageHeight
            // after the DPI change.
            SlkIDCapV0.getParameter(mhDevice,1,bufValue, retSize);

            imageWidth =  byteArray2Int(bufValue,0);
            // Set back to 4 so the second read passes the same size as the first, even if the
            // first call changed it.
            retSize[0]=4;
            SlkIDCapV0.getParameter(mhDevice,2,bufValue, retSize);
            imageHeight =  byteArray2Int(bufValue,0);
        }
    }

    /**
     * Keyed by KEY_CAPTURE_LISTENER_PREFIX plus the sensor index; capture threads look their
     * listener up here.
     */
    private  Map<String, FingerprintCaptureListener>    fingerprintCaptureListenerList = new HashMap<>();
    public final static String KEY_CAPTURE_LISTENER_PREFIX = "key.working.listener.";


    public String getSDK_Version(){
        return SDK_Version;
    }

    @Override
    public int getImageWidth() {
        return imageWidth;
    }

    @Override
    public int getImageHeight() {
        return imageHeight;
    }

    public int getFakeStatus(){
        return FingerFakeStatus;
    }

    @Override
    public int getLastTempLen() {
        return lastTempLen;
    }

    public void setFakeFunOn(int fakeFunOn) {
        // Stored even when no device is open; tryOpenDevice applies it again after opening, so a
        // setting made before open still takes effect.
        checkFakeFunOn = fakeFunOn;
        synchronized (deviceLock) {
            if (0 != mhDevice) {
                SlkIDCapV0.setParameter(mhDevice, 2002, int2ByteArray(fakeFunOn), 4);//参数：kSensor_ID_FakeOn关,1开。2强模式
            }
        }
    }

    public int getFakeFunOn(){
        return checkFakeFunOn;
    }

    protected void setLastTempLen(int lastTempLen) {
        this.lastTempLen = lastTempLen;
    }
    protected void setLastTempBase64(String strTemplate) {
        lastTempBase64 = strTemplate;
    }
    public String getLastTempBase64(){
        return lastTempBase64;
    }
    public int getLastQuality(){
        return lastQuality;
    }

    @Override
    public String getStrSerialNumber() {
        return transportDevice.getSerialNumber(0);
    }

    @Override
    public String getFirmwareVersion(){
        return MajorVer + "." + MinorVer;
    }

    public FingerprintSensor(Context context, TransportType transportType, Map<String, Object> parameters) {
        super(context, transportType, parameters);
    }
    public FingerprintSensor(){

    }
    public Map<String, FingerprintCaptureListener> getFingerprintCaptureListenerList() {
        return fingerprintCaptureListenerList;
    }

    public void openAndReboot(int index) {
        try {
            // Opens the transport just long enough to send a reboot through its connection object,
            // without a native handle; transport exceptions are caught and ignored.
            this.transportDevice.init();
            this.transportDevice.open(index);
            SlkIDCapV0.rebootEx(transportDevice.getConnectionService());
            this.transportDevice.close(index);
        } catch (BiometricTransportException e) {
        }
    }

    private void tryOpenDevice(int index,UsbDevice usbDevice) throws FingerprintException {
        synchronized (deviceLock) {
            try {
                // An explicit UsbDevice is opened directly; otherwise the transport is initialised
                // and the device at index is opened.
                mExceptStatus = 0;
                if (null != usbDevice) {
                    transportDevice.open(usbDevice);
                } else {
                    transportDevice.init();
                    transportDevice.open(index);
                }

                if(mbLibusb ){
                    // One-element arrays act as out-parameters that getUsbConnectionConfig fills
                    // with vendor id, product id, file descriptor and the two endpoints.
                    int[] vid = new int[1];
                    int[] pid = new int[1];
                    int[] fd = new int[1];
                    int[] inEndpoint = new int[1];
                  int[] outEndpoint = new int[1];
                    transportDevice.getUsbConnectionConfig(index, vid, pid,fd,inEndpoint,outEndpoint);
                    mhDevice = SlkIDCapV0.openDeviceByLibusb(vid[0], pid[0], fd[0],inEndpoint[0],outEndpoint[0] );
                }
                else{
                    mhDevice = SlkIDCapV0.openDevice(transportDevice.getConnectionService());
                }

                if (0 == mhDevice) {
                    // A 0 handle means the native open failed; the transport is closed and freed
                    // before the exception.
                    transportDevice.close(index);
                    transportDevice.free(index);
                    throw FingerprintException.openFingerprintSensorFailed(-1);
                }

                this.setFakeFunOn(checkFakeFunOn);

                // The DPI call also reads the width and height that capture threads use to size
                // their image buffers.
                setImageDPI(index, 500);

                // Both branches write 0 to code 5 and differ only in the size argument.
                if(captureMode == 0){
                    SlkIDCapV0.setParameter(mhDevice, 5, int2ByteArray(0), 4);//参数：kCaptureImage_WaitFingerUp  等待抬手
                }
                else{
                    SlkIDCapV0.setParameter(mhDevice, 5, int2ByteArray(0), 1);//参数：kCaptureImage_WaitFingerUp  false，否则触发二次采图
                }

                byte[] paramvalue = new byte[4];
                int[] retSize = new int[1];
                retSize[0]=4;
                SlkIDCapV0.getParameter(mhDevice, 202,paramvalue, retSize);
                // Byte 1 is the major and byte 0 the minor number, so bytes {3, 2, ...} are
                // reported as "2.3" by getFirmwareVersion.
                MajorVer = paramvalue[1];
                MinorVer = paramvalue[0];

                if (!ZKFingerConfig.isOnlyCapture()) {


                    // The callback is registered once per open; close and destroy set it back to
                    // null, so a reopen registers a new one.
                    if (null == zkfpCallBack) {
                        zkfpCallBack = new ZKFPCallBack(this);
                        FingerprintService.SetCallBack(zkfpCallBack);
                    }


                    // On init failure the native handle and the transport are closed, and the
                    // transport freed, before the exception is thrown.
                    int ret = ZKFingerService.init();
                    if (0 != ret) {
                        LogHelper.e("Init zkfinger10 fail");
                        SlkIDCapV0.closeDevice(mhDevice);
                        mhDevice = 0;
                        transportDevice.close(index);
                        transportDevice.free(index);
                        throw FingerprintException.initFpServiceFailed(ret);
                    }

                    byte[] version = new byte[128];
                    ZKFingerService.setParameter(1,50);
                    FingerprintService.version(version);
                    System.out.println("version=" +  new String(version).trim());

                }
            } catch (BiometricTransportException e) {
                LogHelper.e("Open fingerprint sensor " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                // The transport failure's internal code is carried into the FingerprintException.
                throw FingerprintException.openFingerprintSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    @Override
    public void open(int index) throws FingerprintException {
        tryOpenDevice(index,null);
    }

    public void open(UsbDevice usbDevice) throws FingerprintException {
        tryOpenDevice(0, usbDevice);
    }

    @Override
    public void close(int index) throws FingerprintException {
        synchronized (deviceLock) {
            try {
                if (0 != mhDevice) {
                    // The native handle is closed before the transport it uses.
                    SlkIDCapV0.closeDevice(mhDevice);
                    mhDevice = 0;
                }

                transportDevice.close(index);
                transportDevice.free(index);
                if (!ZKFingerConfig.isOnlyCapture()) {
                    FingerprintService.ResetCallBack(zkfpCallBack);
                    if(!bManualReleaseZKFinger) {
                        ZKFingerService.free();
                    }
                }
                // Cleared even in only-capture mode, so the next open starts with no callback.
                zkfpCallBack = null;
                mExceptStatus = 0;
            } catch (BiometricTransportException e) {
                LogHelper.e("Close fingerprint sensor " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.closeFingerprintSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    @Override
    public void setFingerprintCaptureListener(int index,FingerprintCaptureListener listener) {
        fingerprintCaptureListenerList.put(KEY_CAPTURE_LISTENER_PREFIX + index,listener);
    }

    @Override
    public void startCapture(int index) throws FingerprintException {
        synchronized (deviceLock) {
            // index must lie in 0 to listener count minus 1; with one listener registered, only
            // index 0 is accepted.
            if (0 > index || 0 >= fingerprintCaptureListenerList.size() || index >= fingerprintCaptureListenerList.size()) {
                LogHelper.e("Start fingerprint capture thread failed!");
                throw FingerprintException.startCaptureThreadFailed();
            }

            FingerprintCaptureThreadPool.start(this, index);
            LogHelper.d("Start fingerprint capture thread " + index + " OK");
        }
    }


     public void setParameter(int index,int code, int value){
         synchronized (deviceLock) {
             if (0 == mhDevice) {
                 return;
             } else {
                 SlkIDCapV0.setParameter(mhDevice, code, int2ByteArray(value), 4);
             }
         }
     }

    public boolean upgrade(int index,byte[] data, int size) {
        synchronized (deviceLock) {
            if (0 == mhDevice) {
                return false;
            }
            int retVal = SlkIDCapV0.upgrade(mhDevice,data,size);
            if (retVal == 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void destroy() {
        // Cancelled before deviceLock is taken, so a loop waiting for it can end its pass.
        FingerprintCaptureThreadPool.destroy();
        synchronized (deviceLock) {
            if (!ZKFingerConfig.isOnlyCapture()) {
                if(null !=zkfpCallBack) {
                    FingerprintService.ResetCallBack(zkfpCallBack);
                    zkfpCallBack = null;
                }
                if(!bManualReleaseZKFinger) {
                    ZKFingerService.free();
                }
            }

            // Listeners are cleared after the pool is destroyed, so no capture thread still looks
            // them up.
            fingerprintCaptureListenerList.clear();
            transportDevice.destroy();
            deviceLock = null;
        }
    }

    @Override
    public void stopCapture(int index) throws FingerprintException {
        // Same index rule as startCapture, checked without deviceLock.
        if (0 > index || 0 >= fingerprintCaptureListenerList.size() || index >= fingerprintCaptureListenerList.size()) {
            LogHelper.e("Stop fingerprint capture thread failed!");
            throw FingerprintException.stopCaptureThreadFailed();
        }

        FingerprintCaptureThreadPool.cancel(this, index);
    }

    public void capture(int index, byte[] fpImg) throws FingerprintException {
        synchronized (deviceLock) {
            if (0 == mhDevice) {
                throw FingerprintException.openFingerprintSensorFailed(-1);
            }
            // A result of 0 or less is a failure; fake status and quality are zeroed, so stale
            // values from the last good capture are not reported.
            int ret = SlkIDCapV0.capture(mhDevice, fpImg, fpImg.length);
            if (ret <= 0) {
                FingerFakeStatus = 0;//kLivescan_Failed
                lastQuality = 0;
                throw FingerprintException.CaptureFail(ret);
            }
            byte[] paramValue = new byte[4];
            int[] retSize = new int[1];
            retSize[0]=4;
            // After a good capture, code 2004 is read into FingerFakeStatus and code 1016 into
            // lastQuality, reusing one 4-byte buffer.
            SlkIDCapV0.getParameter(mhDevice, 2004, paramValue, retSize);
            FingerFakeStatus = byteArray2Int(paramValue, 0);

            retSize[0]=4;
            SlkIDCapV0.getParameter(mhDevice, 1016, paramValue, retSize);
            lastQuality = byteArray2Int(paramValue, 0);
        }
    }

    /**
     * Lets FingerprintService query the sensor through the current handle while it is open.
     */
    class ZKFPCallBack implements FingerprintService.CBInterface {
        FingerprintSensor fingerprintSensor = null;

        ZKFPCallBack(FingerprintSensor fingerprintSensor) {
            this.fingerprintSensor = fingerprintSensor;
        }

        public int CheckSensor(int code) {
            synchronized (deviceLock) {
                if (0 != mhDevice) {
                    // With no device open, the check answers 0 without calling native code.
                    return SlkIDCapV0.checkSensor(mhDevice, code);
                }
                return 0;
            }
        }

    }

    public static int byteArray2Short(byte[] bufValue, int offset) {
        // Unsigned 16-bit little-endian read; a null buffer or fewer than offset+2 bytes gives 0.
        // {0x34, 0x12} gives 0x1234 = 4660.
        if (null == bufValue || (bufValue.length < (2 + offset))) {
            return 0;
        }
        int value = bufValue[offset] & 0xff;
        value += ((bufValue[offset + 1] << 8) & 0xff00);
        return value;
    }

    public static byte[] int2ByteArray(int number) {
        // Little-endian, low byte first: 500 (0x1F4) becomes {0xF4, 0x01, 0x00, 0x00}.
        byte[] value = new byte[4];
        value[0] = (byte) (number & 0xff);
        value[1] = (byte) ((number & 0xff00) >> 8);
        value[2] = (byte) ((number & 0xff0000) >> 16);
        value[3] = (byte) ((number & 0xFF000000) >> 24);
        return value;
    }

    public static int byteArray2Int(byte[] bufValue, int offset) {
        // Inverse of int2ByteArray; a null buffer or fewer than offset+4 bytes gives 0.
        if (null == bufValue || (bufValue.length < (4 + offset))) {
            return 0;
        }
        // Each byte is masked with 0xff, so the byte -12 (0xF4) adds 244 rather than a
        // sign-extended value; {0xF4, 0x01, 0, 0} gives 500.
        int value = bufValue[offset] & 0xff;
        value += ((bufValue[offset + 1] << 8) & 0xff00);
        value += ((bufValue[offset + 2] << 16) & 0xff0000);
        // A top byte of 0x80 or more sets the sign bit, so the result is negative.
        value += ((bufValue[offset + 3] << 24) & 0xFF000000);
        return value;
    }
}
