/*
 * Holds the app-wide state in one Serializable data class, built entirely from default values and
 * then changed field by field. The groups cover: connection settings (protocol strings, IP, port,
 * request path, URL), terminal and activation identity, the current attendant and their flags,
 * loaded lists of companies, environments, departments, groups, products, complements and flavors,
 * the open account with its totals and payment list, and SiTef card-payment settings. Nullable
 * fields start as null until a caller assigns them.
 */
package br.com.telsalix.sgbr3.model

import androidx.fragment.app.Fragment
import br.com.telsalix.sgbr3.utils.AlertDialogModel
import br.com.telsalix.sgbr3.utils.LoadDialogModel
import java.io.Serializable
import org.json.JSONArray

/**
 * Being a data class, equals, hashCode, toString and copy cover every constructor property, so two
 * instances with equal lists compare equal. Because copy is shallow, a copied instance shares the
 * same ArrayList, JSONArray and Fragment objects, and a change made through one copy shows in the
 * other. The few val fields, the token, the protocol strings and the request path, can only be
 * changed by passing new values to the constructor or copy.
 */
data class ApplicationModel(
    var global_load_dialog: LoadDialogModel? = null,
    var global_alert_dialog: AlertDialogModel?=null,
    var global_imei:String="0",
    val global_token:String="YOUR_API_TOKEN",
    var global_ip:String="0",
    var global_port:String="0",
    var global_activation_code:String="0",
    var global_terminal_code:String="0",
    var global_debug:Boolean=false,
    var global_terminal_id_071:Int=0,
    val global_protocol:String = "http://",
    val global_protocol_https:String = "https://",
    var global_url:String = "",
    val global_request_uri:String = "/datasnap/rest/Tdm_ServerMethods/",
    var global_empresas:ArrayList<Empresas>?=null,
    var global_empresa:Empresas?=null,
    var global_atendente: Atendente?=null,
    var global_atendente_nome: String="",
    var global_atendente_id: String="",
    var global_atendente_cd: String="-",
    var global_atendente_notificacao: String="N",
    var global_atendente_layout: String="E",
    var global_atendente_pagamento: String="N",
    var global_parametros:Parametros?=null,
    var global_terminal_parameters:TerminalParameters?=null,
    var global_terminalConf: TerminalConf = TerminalConf(),

    var global_ambientes: ArrayList<Ambientes>?=null,
    var global_ambiente: Int=-1,
    var global_current_conta:CurrentConta?=null,
    var global_nr_conta:Int=0,
    var global_ds_local:String="",
    var global_id_cliente:Int=0,
    var global_departamentos: ArrayList<Grupo>?=null,
    var global_grupos: ArrayList<Grupo>?=null,
    var global_produtos: ArrayList<Produto>?=null,
    var global_complementos: ArrayList<Complementos>?=null,
    var global_sabores: ArrayList<Sabor>?=null,
    var global_sabor_data: SaborData?=null,
    var fragment_active_main_activite: Fragment?=null,
    var global_in_bottom_bar:String="",
    var global_cd_pessoa:Int=0,
    var global_vl_conta:Float=0f,
    var global_vl_conta_original:Float=0f,
    var global_payment_list: JSONArray = JSONArray(),
    var flagPaymentTip: Boolean = false,
    var global_idDm006:Int=0,

    var global_sitef_operador:String="0001",
    var global_sitef_empresaSitef:String="00000000",
    var global_sitef_CNPJ_CPF:String="12345678909",
    var global_sitef_cnpj_automacao:String="00000000000000",
    var global_sitef_cnpj_facilitador:String="12345678909",

    var global_sitef_enderecoSitefExterno:String="sicredi.softwareexpress.com.br:443",
    var global_sitef_enderecoSitef:String="172.25.42.233",
    var global_sitef_enderecoSitefPorta:String="17024",
    var global_sitef_enderecoSitefExternoCaixa:String="caixapos.softwareexpress.com.br:443",
    var global_sitef_enderecoSitefCaixa:String="172.25.42.233",
    var global_sitef_enderecoSitefPortaCaixa:String="17025",
    var global_sitef_enderecoSitefExternoBin:String="binpos.softwareexpress.com.br:443",
    var global_sitef_enderecoSitefBin:String="172.25.42.233",
    var global_sitef_enderecoSitefPortaBin:String="17023",


    ):Serializable
