/*
 * Declares the pinpad operations behind AcessoDiretoPinpad. Several operations come in pairs: a
 * Start call taking the input text, and a Get call taking an output buffer. AcessoDiretoPinpad
 * repeats the Get call while it returns 1 and forwards its output on 2. Output buffers are read
 * back as zero-terminated ISO-8859-1 text.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.comum;

import br.com.talrezo.sunmi.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.abecs.output.AbecsFinishExecOutput;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.abecs.output.AbecsGetRespOutput;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.abecs.output.AbecsLookRespOutput;

/**
 * A API ABECS do pinpad (funções PP_* e comandos abecs*). Retornos: códigos ABECS, 1 = ainda
 * processando, 2 = notificação no buffer de saída.
 */
public interface PPCompAndroid {
    int PP_Open(InterfaceUsuarioPinpad interfaceUsuario);
    int PP_Close();
    int PP_Abort();
    int PP_EncryptBuffer(String data, byte[] dataOut);
    int PP_GetInfo(String tag, byte[] dataOut);
    int PP_GetTimestamp(String tag, byte[] dataOut);
    int PP_GetDUKPT(String data, byte[] dataOut);
    int PP_TableLoadInit(String field);
    int PP_TableLoadRec(String field);
    int PP_TableLoadEnd();
    int PP_StartGetCard(String field);
    int PP_GetCard(byte[] dataOut);
    int PP_StartGetPIN(String field);
    int PP_GetPIN(byte[] dataOut);
    int PP_StartCheckEvent(String lista);
    int PP_CheckEvent(byte[] dataOut);
    int PP_StartGoOnChip(String lista);
    int PP_GoOnChip(byte[] dataOut);
    int PP_StartCmdGen(String lista);
    int PP_CmdGen(byte[] dataOut);
    int PP_StartChipDirect(String lista);
    int PP_ChipDirect(byte[] dataOut);
    int PP_StartRemoveCard(String lista);
    int PP_RemoveCard(byte[] dataOut);
    int PP_FinishChip(String param1, String param2, byte[] dataOut);
    int PP_CheckSerialization(byte[] dataOut);
    int PP_ExecSerialization(byte[] dataInOut);
    void PP_AbortSerializedCmd();
    /**
     * The abecs result methods return void: abecsFinishExec, abecsLookResp and abecsGetResp hand
     * back their results in the fields of the output object passed in.
     */
    int abecsStartCmd(String data);
    int abecsSetParam(int param, int len, String data);
    int abecsExecNBlk();
    int abecsStartExec();
    void abecsFinishExec(AbecsFinishExecOutput output);
    void abecsLookResp(int param, AbecsLookRespOutput output);
    void abecsGetResp(int param, AbecsGetRespOutput output);
    /**
     * Takes the same InterfaceUsuarioPinpad type as PP_Open.
     */
    void setInterfacePinpad(InterfaceUsuarioPinpad interfaceUsuario);
}
