// Stand-in for the Sunmi pay SDK's first-generation system options (only named as a field type).
package com.sunmi.pay.hardware.aidl.system;

public class BasicOpt {
}
