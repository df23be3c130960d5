// Stand-in for the Sunmi pay SDK's candidate application of an EMV selection.
package com.sunmi.pay.hardware.aidlv2.bean;

public class EMVCandidateV2 {
    public String aid;
    public String appName;
}
