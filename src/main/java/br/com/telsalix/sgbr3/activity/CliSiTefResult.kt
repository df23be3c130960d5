/*
 * Maps the integer return codes of CliSiTef calls to named values and to Portuguese messages for
 * display. fromCode finds the entry whose code matches. An unlisted code, such as 4 or -7, falls
 * back to INTERNAL_ERROR. getDescription then gives the message for the chosen value. Zero is the
 * only success; every other entry describes a failure or a cancellation.
 */
package br.com.telsalix.sgbr3.activity

/**
 * Enum representing the possible return values from CliSiTef
 */
enum class CliSiTefResult(val code: Int) {
    /**
     * Only this entry, code 0, stands for success.
     */
    SUCCESS(0),
    INVALID_IP(1),
    INVALID_STORE_CODE(2),
    INVALID_TERMINAL_CODE(3),
    TCP_IP_INITIALIZATION_ERROR(6),
    OUT_OF_MEMORY(7),
    CLISITEF_NOT_FOUND(8),
    SERVER_CONFIG_EXCEEDED(9),
    ACCESS_ERROR(10),
    INVALID_DATA(11),
    SAFE_MODE_NOT_ACTIVE(12),
    INVALID_DLL_PATH(13),
    /**
     * A denial reported with a positive code, apart from TRANSACTION_DENIED_SITEEF at -40.
     */
    DENIED_BY_AUTHORIZER(14),

    // Negative return values
    MODULE_NOT_INITIALIZED(-1),
    /**
     * The cancellations are kept apart by code: -2 by the operator, -6 by the user at the pinpad
     * and -15 by the automation. Callers can branch on the source of the cancellation.
     */
    OPERATION_CANCELLED_OPERATOR(-2),
    INVALID_FUNCTION_PARAMETER(-3),
    OUT_OF_MEMORY_PDV(-4),
    NO_COMMUNICATION_WITH_SITEEF(-5),
    OPERATION_CANCELLED_USER(-6),
    CONTINUE_FUNCTION_NOT_STARTED(-9),
    MISSING_PARAMETER(-10),
    ITERATIVE_EXECUTION_ERROR(-12),
    FISCAL_DOCUMENT_NOT_FOUND(-13),
    OPERATION_CANCELLED_AUTOMATION(-15),
    /**
     * The _2 suffix keeps the name unique, since INVALID_FUNCTION_PARAMETER (-3) already exists.
     */
    INVALID_FUNCTION_PARAMETER_2(-20),
    BANK_ERROR(-25),
    FILE_ACCESS_ERROR(-30),
    TRANSACTION_DENIED_SITEEF(-40),
    /**
     * Separate from INVALID_DATA (11) by sign and code. The suffix only makes the name unique.
     */
    INVALID_DATA_2(-41),
    PINPAD_EXECUTION_ERROR(-43),
    UNSAFE_TRANSACTION(-50),
    INTERNAL_MODULE_ERROR(-100),
    /**
     * Also the fallback of fromCode, so a real -101 and an unknown code look the same to callers.
     */
    INTERNAL_ERROR(-101);

    companion object {
        /**
         * Converts an integer return code to a CliSiTefResult enum value
         * @param code The integer return code from CliSiTef
         * @return The corresponding CliSiTefResult enum value, or INTERNAL_ERROR if not found
         */
        fun fromCode(code: Int): CliSiTefResult {
            // Linear search over all entries. The codes in this table are unique, so at most one
            // entry matches. For example, fromCode(-43) gives PINPAD_EXECUTION_ERROR and
            // fromCode(4) gives INTERNAL_ERROR.
            return values().firstOrNull { it.code == code } ?: INTERNAL_ERROR
        }
    }

    /**
     * Gets a human-readable description of the result
     */
    fun getDescription(): String {
        // The when covers every entry with no else, so adding an entry without a message fails to
        // compile.
        return when (this) {
            SUCCESS -> "Operação realizada com sucesso"
            INVALID_IP -> "Endereço IP inválido ou não resolvido"
            INVALID_STORE_CODE -> "Código da loja inválido"
            INVALID_TERMINAL_CODE -> "Código de terminal inválido"
            TCP_IP_INITIALIZATION_ERROR -> "Erro na inicialização do Tcp/Ip"
            OUT_OF_MEMORY -> "Falta de memória"
            CLISITEF_NOT_FOUND -> "Não encontrou a CliSiTef ou ela está com problemas"
            SERVER_CONFIG_EXCEEDED -> "Configuração de servidores SiTef foi excedida."
            ACCESS_ERROR -> "Erro de acesso na pasta CliSiTef (possível falta de permissão para escrita)"
            INVALID_DATA -> "Dados inválidos passados pela automação."
            SAFE_MODE_NOT_ACTIVE -> "Modo seguro não ativo"
            INVALID_DLL_PATH -> "Caminho DLL inválido (o caminho completo das bibliotecas está muito grande)."
            DENIED_BY_AUTHORIZER -> "Negada pelo autorizador."
            MODULE_NOT_INITIALIZED -> "Módulo não inicializado. O PDV tentou chamar alguma rotina sem antes executar a função configura."
            OPERATION_CANCELLED_OPERATOR -> "Operação cancelada pelo operador."
            INVALID_FUNCTION_PARAMETER -> "O parâmetro função / modalidade é inexistente/inválido."
            OUT_OF_MEMORY_PDV -> "Falta de memória no PDV."
            NO_COMMUNICATION_WITH_SITEEF -> "Sem comunicação com o SiTef."
            OPERATION_CANCELLED_USER -> "Operação cancelada pelo usuário (no pinpad)."
            CONTINUE_FUNCTION_NOT_STARTED -> "A automação chamou a rotina ContinuaFuncaoSiTefInterativo sem antes iniciar uma função iterativa."
            MISSING_PARAMETER -> "Algum parâmetro obrigatório não foi passado pela automação comercial."
            ITERATIVE_EXECUTION_ERROR -> "Erro na execução da rotina iterativa. Provavelmente o processo iterativo anterior não foi executado até o final (enquanto o retorno for igual a 10000)."
            FISCAL_DOCUMENT_NOT_FOUND -> "Documento fiscal não encontrado nos registros da CliSiTef. Retornado em funções de consulta tais como ObtemQuantidadeTransaçõesPendentes."
            OPERATION_CANCELLED_AUTOMATION -> "Operação cancelada pela automação comercial."
            INVALID_FUNCTION_PARAMETER_2 -> "Parâmetro inválido passado para a função."
            BANK_ERROR -> "Erro no Correspondente Bancário: Deve realizar sangria."
            FILE_ACCESS_ERROR -> "Erro de acesso ao arquivo. Certifique-se que o usuário que roda a aplicação tem direitos de leitura/escrita."
            TRANSACTION_DENIED_SITEEF -> "Transação negada pelo servidor SiTef."
            INVALID_DATA_2 -> "Dados inválidos."
            PINPAD_EXECUTION_ERROR -> "Problema na execução de alguma das rotinas no pinpad."
            UNSAFE_TRANSACTION -> "Transação não segura."
            INTERNAL_MODULE_ERROR -> "Erro interno do módulo."
            INTERNAL_ERROR -> "Erros detectados internamente pela rotina."
        }
    }
}
