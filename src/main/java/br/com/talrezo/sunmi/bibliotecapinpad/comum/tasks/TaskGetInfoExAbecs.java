/*
 * Runs the ABECS "GIX" command on the pinpad through PPCompAndroid and turns its responses into a
 * SaidaComandoGetInfoEx that goes to the caller's callback. GetCommand opens the command, then
 * picks one of four helpers by the requested info type. Each helper except the general one first
 * sets parameter 0x01 to a list of hex identifiers, executes without blocking, then reads one
 * response per identifier. On success each helper stores its output in saidaGIX and returns 0;
 * otherwise it returns a nonzero code early. onPostExecute runs after GetCommand, builds a failure
 * output for nonzero codes and hands saidaGIX to the callback.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.comum.tasks;

import br.com.talrezo.sunmi.bibliotecapinpad.comum.PPCompAndroid;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.abecs.output.AbecsFinishExecOutput;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.abecs.output.AbecsGetRespOutput;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.helper.RetornoPinpad;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.util.Utils;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.sunmi.bibliotecapinpad.entradas.EntradaComandoGetInfoEx;
import br.com.talrezo.sunmi.bibliotecapinpad.saidas.SaidaComandoGetInfo;
import br.com.talrezo.sunmi.bibliotecapinpad.saidas.SaidaComandoGetInfoEx;

import java.util.ArrayList;
import java.util.List;

public class TaskGetInfoExAbecs
extends StartGetCommandAbecs
{
    private static final String TAG = "TaskGIX";

    /**
     * The request: obtemTipoInfo selects the helper, and obtemIndiceInfo selects one index, or the
     * range 0 to 99 when it is negative.
     */
    private EntradaComandoGetInfoEx entradaGIX;
    private EntradaComandoGetInfoEx.GetInfoExCallback callback;

    /**
     * Written by a helper on success or by onPostExecute on failure; null before either runs.
     */
    private SaidaComandoGetInfoEx saidaGIX;

    public TaskGetInfoExAbecs( PPCompAndroid ppc,
                               EntradaComandoGetInfoEx entrada,
                               EntradaComandoGetInfoEx.GetInfoExCallback callback )
    {
        super( ppc );

        this.entradaGIX = entrada;
        this.callback = callback;
    }

    /**
     * Executes with no parameters set, then reads a fixed set of identifiers into one
     * SaidaComandoGetInfo, reusing one abecsOut for every read. A field is filled only when its
     * read returns 0, and a failed read does not stop the later ones.
     */
    private int getGIX_Geral()
    {
        int rc;
        // A nonzero execution code is returned unchanged, and onPostExecute turns it into the
        // failure output.
        rc = getPPComp().abecsExecNBlk();
        if ( rc != 0 ) return rc;

        SaidaComandoGetInfo saidaGeral = new SaidaComandoGetInfo();

        AbecsGetRespOutput abecsOut = new AbecsGetRespOutput();

        // Fabricante
        getPPComp().abecsGetResp( 0x8004, abecsOut );
        if ( abecsOut.returnCode == 0 )
        {
            saidaGeral.informaFabricantePinpad( Utils.parseString( abecsOut.respData ) );
        }

        // Modelo
        getPPComp().abecsGetResp( 0x8003, abecsOut );
        if ( abecsOut.returnCode == 0 )
        {
            saidaGeral.informaModeloPinpad( Utils.parseString( abecsOut.respData ) );
        }

        // Capacidades: a resposta é lida, mas as capacidades são fixas
        getPPComp().abecsGetResp( 0x8005, abecsOut );
        saidaGeral.informaCapacidadesPinpad(new SaidaComandoGetInfo.CapacidadesPinpad( true ) );

        getPPComp().abecsGetResp( 0x8006, abecsOut );
        if ( abecsOut.returnCode == 0 )
        {
            saidaGeral.informaVersaoSistemaOperacionalPinpad( Utils.parseString( abecsOut.respData ) );
        }

        getPPComp().abecsGetResp( 0x8007, abecsOut );
        if ( abecsOut.returnCode == 0 )
        {
            saidaGeral.informaVersaoEspecificacao( Utils.parseString( abecsOut.respData ) );
        }

        getPPComp().abecsGetResp( 0x8009, abecsOut );
        if ( abecsOut.returnCode == 0 )
        {
            saidaGeral.informaVersaoAplicacaoAbecs( Utils.parseString( abecsOut.respData ) );
        }

        getPPComp().abecsGetResp( 0x8001, abecsOut );
        if ( abecsOut.returnCode == 0 )
        {
            saidaGeral.informaNumeroSeriePinpad( Utils.parseString( abecsOut.respData ) );
        }

        getPPComp().abecsGetResp( 0x8002, abecsOut );
        if ( abecsOut.returnCode == 0 )
        {
            saidaGeral.informaPartNumberPinpad( Utils.parseString( abecsOut.respData ) );
        }

        getPPComp().abecsGetResp( 0x800A, abecsOut );
        if ( abecsOut.returnCode == 0 )
        {
            saidaGeral.informaVersaoAplicacaoExtensao( Utils.parseString( abecsOut.respData ) );
        }

        getPPComp().abecsGetResp( 0x8010, abecsOut );
        if ( abecsOut.returnCode == 0 )
        {
            saidaGeral.informaVersaoKernelEMV( Utils.parseString( abecsOut.respData ) );
        }

        getPPComp().abecsGetResp( 0x8011, abecsOut );
        if ( abecsOut.returnCode == 0 )
        {
            saidaGeral.informaVersaoKernelCtls( Utils.parseString( abecsOut.respData ) );
        }

        getPPComp().abecsGetResp( 0x8008, abecsOut );
        if ( abecsOut.returnCode == 0 )
        {
            saidaGeral.informaVersaoAplicacaoGerenciadora( Utils.parseString( abecsOut.respData ) );
        }

        // Reported as OK even when every individual read failed, because only execution failure
        // counts as an error here.
        saidaGeral.informaResultadoOperacao( CodigosRetorno.OK );

        List<Object> conteudoSaida = new ArrayList<>();
        conteudoSaida.add( saidaGeral );

        saidaGIX = new SaidaComandoGetInfoEx( EntradaComandoGetInfoEx.TipoInfo.INFO_GERAL,
                                              conteudoSaida, CodigosRetorno.OK );

        return 0;
    }

    /**
     * Requests EMV table versions for identifiers 0x9300 + i. Index 5 gives "9305", with a length
     * of 4. A negative index gives "9300" through "9363", which is 100 four-character identifiers
     * and 400 characters.
     */
    private int getGIX_TabelasEMV()
    {
        int inicio, fim, rc;

        if ( entradaGIX.obtemIndiceInfo() < 0 )
        {
            inicio = 0;
            fim = 99;
        }
        else
        {
            inicio = entradaGIX.obtemIndiceInfo();
            fim = inicio;
        }

        StringBuilder comando = new StringBuilder();
        for( int i = inicio; i <= fim; ++i)
            comando.append( String.format("%X",0x9300 + i) );

        // The length passed is the character count of the concatenated hex string, since %X adds
        // no separators.
        rc = getPPComp().abecsSetParam( 0x01, comando.toString().length(), comando.toString() );
        if ( rc != 0 ) return rc;

        rc = getPPComp().abecsExecNBlk();
        if ( rc != 0 ) return rc;

        AbecsGetRespOutput abecsOut = new AbecsGetRespOutput();
        List<Object> conteudoSaida = new ArrayList<>();

        // Only successful reads are added, so list positions do not match table indices and the
        // list may be empty.
        for( int i = inicio; i <= fim; ++i )
        {
            getPPComp().abecsGetResp( 0x9300 + i, abecsOut );
            if ( abecsOut.returnCode == 0 )
                conteudoSaida.add( Utils.parseString( abecsOut.respData ) );
        }

        saidaGIX = new SaidaComandoGetInfoEx( EntradaComandoGetInfoEx.TipoInfo.INFO_VERSAO_TABELAS_EMV,
                                              conteudoSaida, CodigosRetorno.OK );
        return 0;
    }

    /**
     * Reports DUKPT key presence per index, using base 0x9100 for PIN keys and 0x9200 for data
     * keys. For example, PIN index 3 sends "9103". Every index in the range gets one entry, so
     * list position i - inicio matches index i.
     */
    private int getGIX_KeyMap_DUKPT()
    {
        List<Object> conteudoSaida = new ArrayList<>();
        int inicio, fim, base, rc;

        if ( entradaGIX.obtemIndiceInfo() < 0 )
        {
            inicio = 0;
            fim = 99;
        }
        else
        {
            inicio = entradaGIX.obtemIndiceInfo();
            fim = inicio;
        }

        switch ( entradaGIX.obtemTipoInfo() )
        {
            case INFO_KEYMAP_DUKPT3DES_PIN:   base = 0x9100;  break;
            case INFO_KEYMAP_DUKPT3DES_DATA:  base = 0x9200;  break;
            // Any other type ends with code 11, which onPostExecute reports through
            // RetornoPinpad.parseCodigoRetorno.
            default: return 11;
        }

        StringBuilder comando = new StringBuilder();
        for( int i = inicio; i <= fim; ++i )
            comando.append( String.format("%X",base + i) );

        rc = getPPComp().abecsSetParam( 0x01, comando.toString().length(), comando.toString() );
        if ( rc != 0 ) return rc;

        rc = getPPComp().abecsExecNBlk();
        if ( rc != 0 ) return rc;

        AbecsGetRespOutput abecsOut = new AbecsGetRespOutput();
        SaidaComandoGetInfoEx.InformacaoChave info;

        for( int i = inicio; i <= fim; ++i )
        {
            info = new SaidaComandoGetInfoEx.InformacaoChave();

            getPPComp().abecsGetResp( base + i, abecsOut );
            if ( abecsOut.returnCode == 0 )
            {
                info.informaStatusChave( SaidaComandoGetInfoEx.InformacaoChave.StatusChave.CHAVE_PRESENTE );
                // The KSN is stored as the raw respData, unlike the other reads here, which go
                // through Utils.parseString.
                info.informaKSN( abecsOut.respData );
            }
            else
            {
                info.informaStatusChave( SaidaComandoGetInfoEx.InformacaoChave.StatusChave.CHAVE_AUSENTE );
            }

            conteudoSaida.add( info );
        }

        saidaGIX = new SaidaComandoGetInfoEx( entradaGIX.obtemTipoInfo(),
                                              conteudoSaida, CodigosRetorno.OK );
        return 0;
    }

    /**
     * Reads one key map instead of one identifier per index: 0x80 * 256 + 0x32 is 0x8032 and is
     * sent as "8032", while data keys use "8033". The index range is computed after execution and
     * only filters the map characters.
     */
    private int getGIX_KeyMap_MKSK()
    {
        List<Object> conteudoSaida = new ArrayList<>();
        int inicio, fim, base, rc;

        switch ( entradaGIX.obtemTipoInfo() )
        {
            case INFO_KEYMAP_MK3DES_PIN:   base = 0x80 * 256 + 0x32;  break;
            case INFO_KEYMAP_MK3DES_DATA:  base = 0x80 * 256 + 0x33;  break;
            default: return 11;
        }

        String comando = String.format( "%X", base );

        rc = getPPComp().abecsSetParam( 0x01, comando.length(), comando );
        if ( rc != 0 ) return rc;

        rc = getPPComp().abecsExecNBlk();
        if ( rc != 0 ) return rc;

        AbecsGetRespOutput abecsOut = new AbecsGetRespOutput();
        SaidaComandoGetInfoEx.InformacaoChave info;

        if ( entradaGIX.obtemIndiceInfo() < 0 )
        {
            inicio = 0;
            fim = 99;
        }
        else
        {
            inicio = entradaGIX.obtemIndiceInfo();
            fim = inicio;
        }

        // If this read fails, the list stays empty but the result is still OK.
        getPPComp().abecsGetResp( base, abecsOut );
        if ( abecsOut.returnCode == 0 )
        {
            // Mapa de chaves: um caractere por índice, '1' indica chave presente
            String mapaChaves = Utils.parseString( abecsOut.respData );

            for( int i = inicio; i <= fim; ++i )
            {
                info = new SaidaComandoGetInfoEx.InformacaoChave();

                // Indices past the end of the map count as absent. With the map "0110", index 2
                // reads '1' and is present, while index 50 is absent.
                if ( (i < mapaChaves.length()) && (mapaChaves.charAt( i ) == '1') )
                    info.informaStatusChave( SaidaComandoGetInfoEx.InformacaoChave.StatusChave.CHAVE_PRESENTE );
                else
                    info.informaStatusChave( SaidaComandoGetInfoEx.InformacaoChave.StatusChave.CHAVE_AUSENTE );

                conteudoSaida.add( info );
            }
        }

        saidaGIX = new SaidaComandoGetInfoEx( entradaGIX.obtemTipoInfo(),
                                              conteudoSaida, CodigosRetorno.OK );
        return 0;
    }

    @Override
    public int StartGetCmd()
    {
        return 0;
    }

    @Override
    public int GetCommand( AbecsFinishExecOutput finish )
    {
        // The GIX command must be started before any helper sets parameters or executes, so a
        // failure here returns before any helper runs.
        int rc = getPPComp().abecsStartCmd( "GIX" );
        if ( rc != 0 ) return rc;

        Integer ppRet;

        switch ( entradaGIX.obtemTipoInfo() )
        {
            case INFO_KEYMAP_DUKPT3DES_PIN:
            case INFO_KEYMAP_DUKPT3DES_DATA:
                ppRet = getGIX_KeyMap_DUKPT();
                break;

            case INFO_KEYMAP_MK3DES_PIN:
            case INFO_KEYMAP_MK3DES_DATA:
                ppRet = getGIX_KeyMap_MKSK();
                break;

            case INFO_VERSAO_TABELAS_EMV:
                ppRet = getGIX_TabelasEMV();
                break;

            case INFO_GERAL:
                ppRet = getGIX_Geral();
                break;

            default:
                // Unrecognised info types yield code 11 without any parameter or execution call.
                ppRet = 11;
                break;
        }

        return ppRet;
    }

    @Override
    public void onPostExecute( Integer ppRet )
    {
        // On any non-zero code the output carries the requested type and null content. Only its
        // result code tells callers why it failed.
        if ( ppRet != 0 )
            saidaGIX = new SaidaComandoGetInfoEx( entradaGIX.obtemTipoInfo(),
                                                  null, RetornoPinpad.parseCodigoRetorno( ppRet ) );

        // The callback is called on both paths, with either the helper's output or the failure
        // output built above.
        callback.comandoGetInfoExEncerrado( saidaGIX );
    }

    @Override
    public void onProgressUpdate( Integer... val )
    {

    }
}
