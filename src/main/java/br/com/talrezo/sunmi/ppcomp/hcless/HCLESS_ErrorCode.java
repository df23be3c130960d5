/*
 * Maps an integer return code onto a smaller set of HCLESS return codes. Any non-negative input
 * means success (0), listed negative codes fall into groups, and any other negative code becomes
 * -3. Each call logs the input and output pair before returning.
 */
package br.com.talrezo.sunmi.ppcomp.hcless;

import android.util.Log;

public class HCLESS_ErrorCode {
    // Converte o código de erro do SDK para o código de retorno HCLESS
    protected static int translateError(int offSet) {
        // -3 is the fallback for any negative code not matched below, so -9999 gives -3.
        int error = -3;
        // Zero and all positive values count as success, whatever their size, so 7 gives 0.
        if (offSet >= 0) {
            error = 0;
        } else {
            // Several input codes share one output, so -4105 gives -80 while -4106 gives -84.
            // Adding a code means placing it in the group that has the wanted result.
            switch (offSet) {
                case -4138:
                case -4005:
                case -50026:
                case -50025:
                    error = -85;
                    break;

                case -4137:
                case -4111:
                case -4129:
                case -4128:
                case -4127:
                case -4126:
                case -4124:
                case -4123:
                case -4122:
                case -4121:
                case -4119:
                case -4118:
                case -4117:
                case -4116:
                case -4115:
                case -4114:
                case -4113:
                case -4109:
                case -4108:
                case -4103:
                    error = -82;
                    break;

                case -4132:
                case -4131:
                    error = -5;
                    break;

                case -4002:
                case -2804:
                case -2801:
                case -2550:
                case -2520:
                case -4102:
                case -4101:
                case -4100:
                    error = -23;
                    break;

                case -2803:
                    error = -22;
                    break;

                case -4001:
                case -4144:
                case -4141:
                case -4120:
                    error = -89;
                    break;

                case -4500:
                case -50019:
                    error = -1;
                    break;

                case -4506:
                    error = -83;
                    break;

                case -2002:
                    error = -96;
                    break;

                case -4125:
                case -4107:
                case -4106:
                    error = -84;
                    break;

                case -4105:
                    error = -80;
                    break;

                case -4104:
                    error = -81;
                    break;

                // Leaves the -3 set above.
                default:
                    break;

            }
        }
        // HCLESS_Log.show has an empty body, so only the Log.d call below produces output.
        HCLESS_Log.show("HCLESS_ErrorCode.translateError - in = [%d] - out = [%d]", offSet, error);
        Log.d("BCSunMi v1.43", "<HCLESS.translateError> in("+ offSet + ") - out(" + error + ")");

        return error;
    }
}
