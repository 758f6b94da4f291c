/*
 * Static helpers: file-name and device-name constants, byte-order swaps, a record directory
 * created on external storage at class load, and reflective calls on a BluetoothDevice for bonding
 * and PIN entry. There is no instance state, and isExampleCanDeleted is the only mutable static.
 */
package com.taltavel.babynet;

import android.bluetooth.BluetoothDevice;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;

public class Utils {
    public static final String F_NAME = "f_name";
    public static final String RECORD_FILE = "record_file";
    public static final String MANUAL_FETAL = "manual_fetal";
    public static final String MANUAL_SUFFIX = ".fhr";
    public static final String RECORD_SUFFIX = ".wav";
    public static final String DEVICE_NAME = "L8D";
    public static final String DEVICE_NAME2 = "iFM";
    public static final String DEVICE_NAME3 = "LC";
    public static final int RING_BUFFER_SIZE = 54;
    public static final int DISCOVER_COUNT = 5;
    public static final int EXAMPLE_WEEK = 32;// gestational weeks
    public static final int EXAMPLE_DAY = 5;// gestational days
    public static final String EXAMPLE_PREFIX = "example";
    public static boolean isExampleCanDeleted = false;//Whether the example can be deleted
    // the record data directory
    public static final File RecordFile = getRecordDir();

    /**
     * Swaps the two bytes: 0x1234 becomes 0x3412. The mask after the shift drops sign bits from
     * negative values.
     */
    public static short BigEndian2LittleEndian16(short Big){
        return (short) (((Big & 0xff) << 8) | ((Big >> 8) & 0xff));
    }

    /**
     * Reverses all four bytes: 0x12345678 becomes 0x78563412.
     */
    public static int BigEndian2LittleEndian32(int Big) {
        return ((Big & 0xff) << 24) | (((Big >> 8) & 0xff) << 16) | (((Big >> 16) & 0xff) << 8)
                | ((Big >> 24) & 0xff);
    }

    /**
     * Creates external storage/TMB/DATA one level at a time when a level is not yet a directory,
     * ignoring mkdir's result, and returns the inner path whether or not it exists. RecordFile
     * calls it once, when the class is first loaded.
     */
    public static File getRecordDir(){
        File mYM = new File(Environment.getExternalStorageDirectory(), BabyApplication.TMB);
        if(mYM == null || !mYM.isDirectory()){
            mYM.mkdir();
        }
        mYM = new File(mYM, BabyApplication.DATA);
        if(mYM == null || !mYM.isDirectory()){
            mYM.mkdir();
        }
        return mYM;
    }

    /**
     * Calls the public no-argument createBond, looked up on btClass, against btDevice and returns
     * its Boolean; any reflection failure is thrown to the caller.
     */
    static public boolean createBond(Class btClass, BluetoothDevice btDevice)
            throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    /**
     * Calls setPin(byte[]) declared on btClass with str encoded in the platform default charset;
     * any failure is printed and false is returned.
     */
    static public boolean setPin(Class btClass, BluetoothDevice btDevice,
                                 String str) throws Exception {
        Boolean returnValue = false;
        try {
            Method removeBondMethod = btClass.getDeclaredMethod("setPin",
                    byte[].class);
            returnValue = (Boolean) removeBondMethod.invoke(btDevice,
                    new Object[] { str.getBytes() });
            XLog.v("returnValue", "" + returnValue);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * @param s device name
     * @return true if the name starts with one of the known device names
     */
    static public boolean checkDeviceName(String s){
        // s must not be null; the match is by prefix, so any name beginning with LC, iFM or L8D
        // passes.
        return s.startsWith(DEVICE_NAME3) || s.startsWith(DEVICE_NAME2) || s.startsWith(DEVICE_NAME);
    }
}
