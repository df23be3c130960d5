// Stands in for the restaurant's server: the DataSnap-style REST methods (Tdm_ServerMethods/fprg_*) the app calls.
// Loads standin/server-seed.json from the class path and keeps its state in memory; listens on 127.0.0.1.
// The terminal's model and operation mode come from the system properties standin.modelo / standin.operacao
// (standin.debug=true turns the remote log on), or later through terminal().
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

public class ServerStandIn {
    private static final String PREFIX = "/datasnap/rest/Tdm_ServerMethods/";
    private final HttpServer server;
    private final JsonObject seed;
    private final List<Conta> contas = new ArrayList<>();
    /** Device ids that asked for their terminal (fprg_GetTerminalImeiJSON). */
    public final Set<String> dispositivos = new LinkedHashSet<>();
    /** What the app posted to the base URL (remote log) and the conferences sent to a printer. */
    public final List<JsonObject> logs = new ArrayList<>(), impressoes = new ArrayList<>();
    private int nextConta = 1, nextPagamento = 1, nextTicket = 1;

    static class Conta {
        int id, idEmpresa; long nr; String local, cliente = "", cnpj = "", situacao = "AB", emUso = "0"; int idCliente;
        final List<JsonObject> itens = new ArrayList<>(), pagamentos = new ArrayList<>(), tickets = new ArrayList<>();
    }

    public static ServerStandIn start(int port) throws IOException {
        ServerStandIn s = new ServerStandIn(port);
        if (System.getProperty("standin.modelo") != null) s.terminal().addProperty("IN_MODELO", Integer.getInteger("standin.modelo"));
        if (System.getProperty("standin.operacao") != null) s.terminal().addProperty("IN_TIPO_OPERACAO", System.getProperty("standin.operacao"));
        if (System.getProperty("standin.debug") != null) s.terminal().addProperty("DEBUG", Boolean.getBoolean("standin.debug"));
        return s;
    }

    private ServerStandIn(int port) throws IOException {
        try (Reader r = new InputStreamReader(ServerStandIn.class.getResourceAsStream("server-seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        String agora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        for (JsonObject c : list("chamados")) { c.addProperty("DT_CHAMADO", agora); c.addProperty("IN_RESPOSTA", ""); }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }
    /** The terminal's parameters (IN_MODELO 2 PagBank, 4 Stone, 6 Cielo, 7 Sicredi, 8 by hand; IN_TIPO_OPERACAO "E"/"P"; DEBUG). */
    public JsonObject terminal() { return seed.getAsJsonObject("terminal"); }
    /** A table of the seed as the server keeps it ("empresas", "chamados"...), for a test to add rows or read answers. */
    public JsonArray tabela(String nome) { return seed.getAsJsonArray(nome); }

    private List<JsonObject> list(String name) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(name)) l.add(e.getAsJsonObject());
        return l;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getRawPath();
            if (!path.startsWith(PREFIX)) throw new FileNotFoundException(path);
            String[] raw = path.substring(PREFIX.length()).split("/", -1);
            String[] a = new String[raw.length + 16];
            Arrays.fill(a, "");
            for (int i = 0; i < raw.length; i++) a[i] = URLDecoder.decode(raw[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            String m = a[0].replace("\"", "");
            JsonElement in = body.isBlank() ? new JsonArray() : JsonParser.parseString(body);
            if (in.isJsonObject() && in.getAsJsonObject().has("_parameters")) in = in.getAsJsonObject().get("_parameters");
            synchronized (this) {
                Object r = call(m, Arrays.copyOfRange(a, 1, a.length), in);
                if (r == null) { status = 500; out = "{\"error\":\"Relatório não encontrado\"}"; }
                else {
                    JsonArray result = new JsonArray();
                    if (r instanceof String) result.add((String) r); else result.add((JsonElement) r);
                    JsonObject o = new JsonObject();
                    o.add("result", result);
                    out = o.toString();
                }
            }
        } catch (FileNotFoundException e) {
            status = 404; out = "{\"error\":\"" + e.getMessage() + "\"}";
        } catch (Exception e) {
            status = 500; out = new Gson().toJson(Collections.singletonMap("error", String.valueOf(e)));
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    /** Answers one method: a String or a JsonElement becomes result[0]; null means HTTP 500. */
    private Object call(String m, String[] a, JsonElement in) throws FileNotFoundException {
        JsonObject t = terminal();
        switch (m) {
            case "": for (JsonObject o : objs(in)) logs.add(o); return "OK";
            case "fprg_TesteConexao": return a[0] + " Retorno do Servidor Touch";
            case "fprg_GetTerminalImeiJSON": {
                dispositivos.add(a[0]);
                return rows(pick(t, "CD_TERMINAL", "CD_ATIVACAO_POS", "DEBUG"));
            }
            case "fprg_GetEmpresaJSON": return rows(list("empresas"));
            case "fprg_validaSenhaAtendenteJSON": {
                JsonObject at = atendente("SENHA", a[0]), r = new JsonObject();
                r.addProperty("result", at != null && "S".equals(at.get("IN_ATIVO").getAsString()));
                r.addProperty("msg", at == null ? "Senha inválida!" : r.get("result").getAsBoolean() ? "" : "Atendente inativo!");
                if (at != null) for (String k : new String[]{"ID_DM011", "NM_ATENDENTE", "CD_ATENDENTE", "IN_NOTIFICACAO_CHAMADA", "IN_REALIZA_PAGAMENTO"}) r.add(k, at.get(k));
                return r;
            }
            case "fprg_GetParametrosAutomacaoJSON": return rows(seed.getAsJsonObject("parametros"));
            case "fprg_GetParametrosTerminalJSON":
                return rows(a[1].equals(t.get("CD_TERMINAL").getAsString()) ? List.of(t) : List.of());
            case "fprg_GetAmbientesJSON": return rows(list("ambientes"));
            case "fprg_GetDepartamentosJSON": return rows(list("departamentos"));
            case "fprg_GetGruposJSON_APP": return rows(list("grupos"));
            case "fprg_GetProdutosJSON_APP": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject p : list("produtos")) {
                    int amb = p.get("ID_DM070").getAsInt();
                    if (amb == 0 || a[1].equals("-1") || a[1].equals(String.valueOf(amb))) l.add(p);
                }
                return rows(l);
            }
            case "fprg_GetComplementosJSON": return rows(list("complementos"));
            case "fprg_GetSaboresJSON": return rows(list("sabores"));
            case "fprg_GetComplementosByProdutoJSON": return rows(filter(list("complementos"), "ID_DM004", a[0]));
            case "fprg_GetSaboresJSONByProdutoJSON": return rows(filter(list("sabores"), "ID_DM004", a[0]));
            case "fprg_GetPessoasJSON": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject p : filter(list("pessoas"), "ID_DM000", a[0]))
                    if (a[1].isEmpty() || (a[2].equals("CD_PESSOA") ? p.get("CD_PESSOA").getAsString().equals(a[1])
                            : p.get("NM_RAZAO_SOCIAL").getAsString().toUpperCase().contains(a[1].toUpperCase()))) l.add(p);
                return rows(l);
            }
            case "fprg_GetContasAbertasByJSON": case "fprg_ConferenciaIDJSON": case "fprg_ConferenciaJSON": {
                List<JsonObject> l = new ArrayList<>();
                for (Conta c : contas)
                    if (String.valueOf(c.idEmpresa).equals(a[0]) && (c.situacao.equals("AB") || c.situacao.equals("CO"))
                            && (m.equals("fprg_ConferenciaJSON") || a[1].isEmpty() || a[2].isEmpty()
                            || (a[2].equals("C") ? String.valueOf(c.nr).equals(a[1]) : c.local.toUpperCase().contains(a[1].toUpperCase())))) {
                        JsonObject o = new JsonObject();
                        o.addProperty("ID_DM006", c.id);
                        o.addProperty("NR_CONTA", c.nr);
                        o.addProperty("DS_LOCAL", c.local);
                        o.addProperty("NM_RAZAO_SOCIAL", c.cliente);
                        o.addProperty("VL_VENDA", total(c));
                        o.addProperty("IN_SITUACAO", c.situacao);
                        l.add(o);
                    }
                return rows(l);
            }
            case "fprg_IncluirContaVerificarPessoaJSON": {
                JsonObject r = new JsonObject();
                Conta c = conta(a[2], a[0]);
                JsonObject p = first(filter(filter(list("pessoas"), "ID_DM000", a[2]), "CD_PESSOA", a[0]));
                if (c != null && c.situacao.equals("CO")) {
                    r.addProperty("result", false);
                    r.addProperty("msg", "Conta já conferida!");
                    return r;
                }
                if (c == null) c = abrir(Integer.parseInt(a[2]), Long.parseLong(a[0]), a[1]);
                if (c.local.isEmpty()) c.local = a[1];
                if (p != null) {
                    c.idCliente = p.get("ID_DM001").getAsInt();
                    c.cliente = p.get("NM_RAZAO_SOCIAL").getAsString();
                    r.add("pessoa", pick(p, "ID_DM001", "NM_RAZAO_SOCIAL"));
                }
                r.addProperty("result", true);
                r.addProperty("msg", "Conta " + c.nr + " aberta");
                return r;
            }
            case "fprg_BloqueiaConta": {
                for (JsonObject o : objs(in)) { Conta c = conta(o.get("ID_DM006").getAsInt()); if (c != null) c.emUso = o.get("IN_EM_USO").getAsString(); }
                return "OK";
            }
            case "fprg_GetContaEmUso": {
                Conta c = conta(Integer.parseInt(a[0]));
                if (c == null) return rows(List.of());
                JsonObject r = new JsonObject(), at = c.emUso.matches("-?\\d+") ? atendente("ID_DM011", String.valueOf(Math.abs(Integer.parseInt(c.emUso)))) : null;
                r.addProperty("IN_EM_USO", c.emUso);
                r.addProperty("IN_SITUACAO", c.situacao);
                r.addProperty("CD_ATENDENTE", at == null ? "" : at.get("CD_ATENDENTE").getAsString());
                r.addProperty("NM_ATENDENTE", at == null ? "" : at.get("NM_ATENDENTE").getAsString());
                return rows(r);
            }
            case "fprg_AlteraSituacaoDm006JSON": {
                for (JsonObject o : objs(in)) { Conta c = conta(o.get("ID_DM006").getAsInt()); if (c != null && !c.situacao.equals("FE")) c.situacao = o.get("IN_SITUACAO").getAsString(); }
                return "OK";
            }
            case "fprg_FinalizarPedido": return pedido(a, in);
            case "fprg_ConferenciaAtendentesJSON": case "fprg_ConferenciaItensJSON": {
                Conta c = conta(Integer.parseInt(a[1]));
                List<JsonObject> l = new ArrayList<>();
                if (c != null) for (JsonObject i : c.itens) l.add(m.equals("fprg_ConferenciaItensJSON")
                        ? pick(i, "CD_ITEM", "DS_ITEM", "IN_SITUACAO", "QT_VENDA_ITEM", "DS_COMPLEMENTO", "VL_VENDA_ITEM_TOTAL")
                        : pick(i, "HR_PEDIDO", "NM_ATENDENTE", "CD_ITEM", "NR_CONTA", "QT_VENDA_ITEM"));
                return rows(l);
            }
            case "fprg_GetConferenciaJSON": {
                Conta c = conta(a[1], a[0]);
                if (c == null) return new JsonObject();
                JsonObject r = new JsonObject();
                r.addProperty("NR_CONTA", c.nr);
                r.addProperty("DS_LOCAL", c.local);
                r.addProperty("NM_ATENDENTE", c.itens.isEmpty() ? "" : c.itens.get(0).get("NM_ATENDENTE").getAsString());
                JsonArray itens = new JsonArray();
                for (JsonObject i : c.itens) itens.add(pick(i, "QT_VENDA_ITEM", "DS_ITEM", "VL_VENDA_ITEM", "VL_VENDA_ITEM_TOTAL"));
                r.add("ITENS", itens);
                double total = total(c), taxa = taxa(c.idEmpresa, total);
                r.addProperty("VL_TOTAL", total);
                r.addProperty("VL_TAXA_SERVICO", taxa);
                r.addProperty("VL_TAXA_SERVICO_OPCIONAL", round(total * 0.1));
                r.addProperty("VL_TOTAL_GERAL", round(total + taxa));
                return r;
            }
            case "fprg_StringQRCodePix": {
                Conta c = conta(a[0], a[1]);
                if (c == null) return new JsonObject();
                JsonObject e = empresa(c.idEmpresa), r = new JsonObject();
                double total = total(c), pago = pago(c), devido = round(Math.max(0, total - pago)), comTaxa = round(Math.max(0, total + total * 0.1 - pago));
                r.addProperty("pix", pix(e, devido, c));
                r.addProperty("pix_taxa", pix(e, comTaxa, c));
                r.addProperty("pix_valor", devido);
                r.addProperty("pix_valor_taxa", comTaxa);
                r.addProperty("taxa_servico", e.get("IN_TAXA_SERVICO").getAsString());
                r.addProperty("taxa_obrigatoria", e.get("IN_TAXA_SERVICO_OBRIGATORIA").getAsString());
                return r;
            }
            case "fprg_ImpressorasJSON": return rows(list("impressoras"));
            case "fprg_ImprimirConferenciaJSON": {
                Conta c = conta(a[2], a[0]);
                JsonObject imp = first(filter(list("impressoras"), "ID_DM069", a[1])), r = new JsonObject();
                if (c == null || imp == null) r.addProperty("result", c == null ? "Conta não encontrada!" : "Impressora não encontrada!");
                else {
                    JsonObject job = new JsonObject();
                    job.addProperty("NR_CONTA", c.nr);
                    job.addProperty("DS_IMPRESSORA", imp.get("DS_IMPRESSORA").getAsString());
                    job.add("CONFERENCIA", (JsonElement) call("fprg_GetConferenciaJSON", new String[]{a[0], a[2]}, in));
                    impressoes.add(job);
                    r.addProperty("result", "Conferência da conta " + c.nr + " enviada para " + imp.get("DS_IMPRESSORA").getAsString());
                }
                return r;
            }
            case "fprg_consultaChamadoAtendenteJSON": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject c : filter(list("chamados"), "ID_DM000", a[0]))
                    if (c.get("IN_RESPOSTA").getAsString().isEmpty() && (c.get("ID_DM011").getAsInt() == 0 || c.get("ID_DM011").getAsString().equals(a[1])))
                        l.add(pick(c, "ID_DM203", "DT_CHAMADO", "DS_LOCAL", "NR_CONTA"));
                return rows(l);
            }
            case "fprg_finalizaChamadoAtendenteJSON": {
                for (JsonObject o : objs(in)) for (JsonObject c : filter(list("chamados"), "ID_DM203", o.get("ID_DM203").getAsString())) {
                    c.addProperty("IN_RESPOSTA", o.get("IN_RESPOSTA").getAsString());
                    c.addProperty("ID_DM011_RESPOSTA", a[1]);
                }
                return "OK";
            }
            case "fprg_GetFormasPagamentoTerminalJSON": return rows(filter(list("formas_pagamento"), "ID_DM071", a[0]));
            case "fprg_ConferenciaID_DM006JSON": {
                Conta c = conta(Integer.parseInt(a[1]));
                if (c == null) return rows(List.of());
                JsonObject r = new JsonObject();
                r.addProperty("VL_VENDA", total(c));
                r.addProperty("VL_PAGO", pago(c));
                return rows(r);
            }
            case "fprg_GetPagamentosContaJSON": {
                Conta c = conta(Integer.parseInt(a[0]));
                return rows(c == null ? List.of() : c.pagamentos);
            }
            case "fprg_SetClienteConta": {
                for (JsonObject o : objs(in)) {
                    Conta c = conta(o.get("ID_DM006").getAsInt());
                    if (c != null) { c.cliente = str(o, "NM_RAZAO_SOCIAL"); c.cnpj = str(o, "NR_CNPJ"); }
                }
                return "OK";
            }
            case "fprg_InserePagamentoDm008JSON": {
                List<JsonObject> l = objs(in);
                for (JsonObject o : l) if (!o.has("ID_DM006") || conta(o.get("ID_DM006").getAsInt()) == null) return "Conta não encontrada!";
                for (JsonObject o : l) {
                    Conta c = conta(o.get("ID_DM006").getAsInt());
                    JsonObject p = o.deepCopy();
                    p.addProperty("ID_DM008", nextPagamento++);
                    p.addProperty("IN_PAGO", "S");
                    p.addProperty("CD_TRANSACAO_PAGBANK", str(o, "CD_TRANSACAO_PAGBANK"));
                    p.addProperty("ID_TRANSACAO_PAGBANK", str(o, "ID_TRANSACAO_PAGBANK"));
                    p.addProperty("DT_PAGAMENTO", System.currentTimeMillis());
                    c.pagamentos.add(p);
                    if (o.has("IN_PAGAMENTO_FINAL") ? "S".equals(str(o, "IN_PAGAMENTO_FINAL")) : pago(c) >= total(c) - 0.005) { c.situacao = "FE"; c.emUso = "0"; }
                }
                return "OK";
            }
            case "fprg_ExcluirPagamentoDm008JSON": {
                for (JsonObject o : objs(in)) {
                    Conta c = conta(o.get("ID_DM006").getAsInt());
                    if (c != null && c.pagamentos.removeIf(p -> p.get("ID_DM008").getAsInt() == o.get("ID_DM008").getAsInt()) && c.situacao.equals("FE")) c.situacao = "AB";
                }
                return "OK";
            }
            case "fprg_GetContaTicketJSON": {
                Conta c = conta(Integer.parseInt(a[1]));
                if (c == null) return rows(List.of());
                if (c.tickets.isEmpty()) for (JsonObject i : c.itens) {
                    JsonObject g = first(filter(list("grupos"), "ID_DM003", i.get("ID_DM003").getAsString()));
                    for (int n = 0; n < Math.max(1, (int) Math.ceil(i.get("QT_VENDA_ITEM").getAsDouble())); n++) {
                        JsonObject k = pick(i, "CD_ITEM", "DS_ITEM", "ID_DM003");
                        k.addProperty("VL_UNIT", i.get("VL_VENDA_ITEM").getAsDouble());
                        k.addProperty("DS_GRUPO", g == null ? "" : g.get("DS_GRUPO").getAsString());
                        k.addProperty("ID_DM066", nextTicket);
                        k.addProperty("DS_TEXTO_AUTENTICACAO", String.format("%s-%06d-%s", a[3], nextTicket++, Integer.toHexString((c.id * 31 + n) * 7919).toUpperCase()));
                        c.tickets.add(k);
                    }
                }
                return rows(c.tickets);
            }
            case "fprg_GetValidaUsuarioReimpressao": {
                JsonObject at = atendente("NM_ATENDENTE", a[1]), r = new JsonObject();
                if (at == null) at = atendente("CD_ATENDENTE", a[1]);
                boolean ok = at != null && at.get("SENHA").getAsString().equals(a[2]);
                r.addProperty("IN_REEMITE_TICKET", ok ? at.get("IN_REEMITE_TICKET").getAsString() : "N");
                r.addProperty("ID_DM011", ok ? at.get("ID_DM011").getAsInt() : 0);
                r.addProperty("IN_ATIVO", ok ? at.get("IN_ATIVO").getAsString() : "N");
                r.addProperty("NM_USUARIO", at != null ? at.get("NM_ATENDENTE").getAsString() : a[1]);
                return r;
            }
            case "fprg_GetVendasPorTerminal": return relatorio(a);
        }
        throw new FileNotFoundException(m);
    }

    /** The order: _parameters = [[[item],[item],...], imei]; items go to the account of their NrConta (opened if none). */
    private Object pedido(String[] a, JsonElement in) {
        JsonObject r = new JsonObject();
        List<JsonObject> itens = in.isJsonArray() && in.getAsJsonArray().size() > 0 ? objs(in.getAsJsonArray().get(0)) : List.of();
        Conta c = null;
        String hora = new SimpleDateFormat("HH:mm:ss").format(new Date());
        for (JsonObject i : itens) {
            String nr = i.get("NrConta").getAsString();
            c = conta(a[0], nr);
            if (c == null) c = abrir(Integer.parseInt(a[0]), Long.parseLong(nr), str(i, "NrLocal"));
            if (i.has("IdCliente") && i.get("IdCliente").getAsInt() > 0) c.idCliente = i.get("IdCliente").getAsInt();
            double qt = i.get("qt_venda_item").getAsDouble(), compl = 0, sab = 0;
            StringBuilder ds = new StringBuilder();
            for (JsonObject k : objs(i.get("complementos"))) { compl += complemento(k); ds.append(ds.length() > 0 ? "; " : "").append(str(k, "ds_item")); }
            for (JsonObject s : objs(i.get("sabores"))) {
                if ("S".equals(str(i, "IN_GERAR_ITEM_SABOR"))) sab += s.get("qt_proporcao").getAsDouble() * s.get("VL_ITEM_SABOR").getAsDouble();
                for (JsonObject k : objs(s.get("complementos"))) sab += complemento(k);
                ds.append(ds.length() > 0 ? "; " : "").append(str(s, "ds_proporcao")).append(" ").append(str(s, "ds_item"));
            }
            double unit = ("S".equals(str(i, "IN_GERAR_ITEM_SABOR")) ? 0 : i.get("vl_venda_item").getAsDouble()) + compl + sab;
            JsonObject it = new JsonObject();
            it.addProperty("CD_ITEM", i.get("cd_item").getAsLong());
            it.addProperty("DS_ITEM", str(i, "ds_item"));
            it.addProperty("ID_DM003", i.get("ID_DM003").getAsInt());
            it.addProperty("IN_SITUACAO", "AB");
            it.addProperty("QT_VENDA_ITEM", qt);
            it.addProperty("VL_VENDA_ITEM", round(unit));
            it.addProperty("VL_VENDA_ITEM_TOTAL", round(unit * qt));
            it.addProperty("DS_COMPLEMENTO", ds.toString().trim());
            it.addProperty("HR_PEDIDO", hora);
            it.addProperty("NM_ATENDENTE", a[2]);
            it.addProperty("ID_DM011", a[1]);
            it.addProperty("NR_CONTA", c.nr);
            it.addProperty("DT_PEDIDO", System.currentTimeMillis());
            c.itens.add(it);
            c.situacao = "AB";
        }
        r.addProperty("situacao", c == null ? "Pedido sem itens" : "ok");
        r.addProperty("ID_DM006", c == null ? 0 : c.id);
        JsonArray l = new JsonArray();
        l.add(r);
        return l;
    }

    private static double complemento(JsonObject k) {
        return k.get("vl_venda_complemento").getAsDouble() * Math.max(k.get("qtd").getAsDouble(), 1);
    }

    /** Sales of the terminal in the period, one row per attendant; HTTP 500 when the terminal is unknown. */
    private Object relatorio(String[] a) {
        JsonObject t = terminal();
        if (!a[1].equals(t.get("ID_DM071").getAsString())) return null;
        long de, ate;
        try {
            SimpleDateFormat f = new SimpleDateFormat("d/M/yyyy H:m:s");
            de = f.parse(a[2] + "/" + a[3] + "/" + a[4] + " " + a[5] + ":" + a[6] + ":" + a[7]).getTime();
            ate = f.parse(a[8] + "/" + a[9] + "/" + a[10] + " " + a[11] + ":" + a[12] + ":" + a[13]).getTime();
        } catch (Exception e) { return null; }
        Map<String, JsonObject> porAtendente = new LinkedHashMap<>();
        for (Conta c : contas) {
            if (!String.valueOf(c.idEmpresa).equals(a[0])) continue;
            for (JsonObject i : c.itens) {
                long d = i.get("DT_PEDIDO").getAsLong();
                if (d < de || d > ate) continue;
                JsonObject linha = somar(linhaAtendente(porAtendente, i.get("ID_DM011").getAsString()).getAsJsonArray("itens"), "codigo", i.get("CD_ITEM").getAsLong());
                linha.addProperty("descricao", i.get("DS_ITEM").getAsString());
                linha.addProperty("vlunitario", i.get("VL_VENDA_ITEM").getAsDouble());
                linha.addProperty("quantidade", linha.get("quantidade").getAsDouble() + i.get("QT_VENDA_ITEM").getAsDouble());
                linha.addProperty("vltotal", round(linha.get("vltotal").getAsDouble() + i.get("VL_VENDA_ITEM_TOTAL").getAsDouble()));
            }
            for (JsonObject p : c.pagamentos) {
                long d = p.get("DT_PAGAMENTO").getAsLong();
                if (d < de || d > ate || !t.get("ID_DM071").getAsString().equals(str(p, "ID_DM071"))) continue;
                JsonObject linha = somar(linhaAtendente(porAtendente, str(p, "ID_DM011")).getAsJsonArray("FormasPag"), "CodForma", p.get("ID_DM010").getAsLong());
                linha.addProperty("FormaPagamento", str(p, "DS_FORMA_PAGAMENTO"));
                linha.addProperty("Valor", round(linha.get("Valor").getAsDouble() + p.get("VL_VENDA_PAGAMENTO").getAsDouble()));
            }
        }
        return rows(new ArrayList<>(porAtendente.values()));
    }

    private JsonObject linhaAtendente(Map<String, JsonObject> m, String id) {
        return m.computeIfAbsent(id, k -> {
            JsonObject at = atendente("ID_DM011", k), t = terminal(), r = new JsonObject();
            r.addProperty("Id", t.get("ID_DM071").getAsInt());
            r.addProperty("CodTerminal", t.get("ID_DM071").getAsInt());
            r.addProperty("Identificador", t.get("DS_IDENTIFICADOR").getAsString());
            r.addProperty("CodAtendente", at == null ? 0 : at.get("ID_DM011").getAsInt());
            r.addProperty("Atendente", at == null ? "" : at.get("NM_ATENDENTE").getAsString());
            r.add("itens", new JsonArray());
            r.add("FormasPag", new JsonArray());
            return r;
        });
    }

    private static JsonObject somar(JsonArray l, String chave, long valor) {
        for (JsonElement e : l) if (e.getAsJsonObject().get(chave).getAsLong() == valor) return e.getAsJsonObject();
        JsonObject o = new JsonObject();
        o.addProperty(chave, valor);
        for (String k : chave.equals("codigo") ? new String[]{"quantidade", "vltotal"} : new String[]{"Valor"}) o.addProperty(k, 0.0);
        l.add(o);
        return o;
    }

    private Conta abrir(int empresa, long nr, String local) {
        Conta c = new Conta();
        c.id = nextConta++;
        c.idEmpresa = empresa;
        c.nr = nr;
        c.local = local;
        contas.add(c);
        return c;
    }

    private Conta conta(int id) {
        for (Conta c : contas) if (c.id == id) return c;
        return null;
    }

    /** The company's account with this number that is not closed. */
    private Conta conta(String empresa, String nr) {
        for (Conta c : contas)
            if (String.valueOf(c.idEmpresa).equals(empresa) && String.valueOf(c.nr).equals(nr) && !c.situacao.equals("FE") && !c.situacao.equals("CA")) return c;
        return null;
    }

    private JsonObject atendente(String campo, String valor) {
        for (JsonObject at : list("atendentes")) if (at.get(campo).getAsString().equalsIgnoreCase(valor)) return at;
        return null;
    }

    private JsonObject empresa(int id) { return first(filter(list("empresas"), "ID_DM000", String.valueOf(id))); }

    private static double total(Conta c) {
        double t = 0;
        for (JsonObject i : c.itens) if (i.get("IN_SITUACAO").getAsString().equals("AB")) t += i.get("VL_VENDA_ITEM_TOTAL").getAsDouble();
        return round(t);
    }

    private static double pago(Conta c) {
        double t = 0;
        for (JsonObject p : c.pagamentos) t += p.get("VL_VENDA_PAGAMENTO").getAsDouble();
        return round(t);
    }

    private double taxa(int empresa, double total) {
        return "S".equals(empresa(empresa).get("IN_TAXA_SERVICO").getAsString()) ? round(total * 0.1) : 0;
    }

    /** A PIX "copia e cola" payload (EMV fields, CRC16-CCITT) for the amount, with the account as the reference. */
    private static String pix(JsonObject e, double valor, Conta c) {
        String conta = f("00", "br.gov.bcb.pix") + f("01", e.get("CHAVE_PIX").getAsString());
        String s = f("00", "01") + f("26", conta) + f("52", "0000") + f("53", "986") + f("54", String.format(Locale.ROOT, "%.2f", valor))
                + f("58", "BR") + f("59", cut(e.get("NM_FANTASIA").getAsString(), 25)) + f("60", cut(e.get("CIDADE").getAsString(), 15))
                + f("62", f("05", "CONTA" + c.nr)) + "6304";
        int crc = 0xFFFF;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return s + String.format("%04X", crc);
    }

    private static String f(String id, String v) { return id + String.format("%02d", v.length()) + v; }
    private static String cut(String s, int n) { return s.length() > n ? s.substring(0, n) : s; }
    private static double round(double v) { return Math.round(v * 100) / 100.0; }
    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    private static JsonArray rows(JsonObject o) { return rows(List.of(o)); }
    private static JsonArray rows(List<JsonObject> l) {
        JsonArray r = new JsonArray();
        for (JsonObject o : l) r.add(o);
        return r;
    }

    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) if (o.has(k)) r.add(k, o.get(k));
        return r;
    }

    private static List<JsonObject> filter(List<JsonObject> l, String campo, String valor) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : l) if (o.has(campo) && o.get(campo).getAsString().equals(valor)) r.add(o);
        return r;
    }

    private static JsonObject first(List<JsonObject> l) { return l.isEmpty() ? null : l.get(0); }

    /** The objects in a body, however deep the arrays around them. */
    private static List<JsonObject> objs(JsonElement e) {
        List<JsonObject> l = new ArrayList<>();
        if (e == null || e.isJsonNull()) return l;
        if (e.isJsonObject()) l.add(e.getAsJsonObject());
        else if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) l.addAll(objs(x));
        return l;
    }
}
