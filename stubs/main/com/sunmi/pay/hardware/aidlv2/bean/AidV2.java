// Stand-in for the Sunmi pay SDK's AID record of the EMV kernel.
package com.sunmi.pay.hardware.aidlv2.bean;

public class AidV2 {
    public byte[] aid;
    public byte[] version;
    public byte[] floorLimit;
    public byte[] transLimit;
    public byte[] cvmLimit;
}
