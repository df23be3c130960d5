// Stand-in for the Sunmi pay SDK's terminal parameters of the EMV kernel (hex text).
package com.sunmi.pay.hardware.aidlv2.bean;

public class EmvTermParamV2 {
    public String capability;
    public String addCapability;
    public String terminalType;
    public String countryCode;
}
