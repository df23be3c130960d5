// Stand-in for the Sunmi pay SDK's CA public key record of the EMV kernel.
package com.sunmi.pay.hardware.aidlv2.bean;

public class CapkV2 {
    public byte[] rid;
    public byte index;
    public byte[] modul;
    public byte[] exponent;
    public byte[] checkSum;
}
