package br.com.selvetix.receiptgenerator.model.common

import br.com.selvetix.receiptgenerator.R

data class Company(
    val name: String,
    val taxIdentificationNumber: String
) {
    /**
     * The label for the tax id: CPF for an 11-digit number, CNPJ otherwise.
     */
    val stringResourceToTaxIdentificationNumber: Int
        get() = if (taxIdentificationNumber.filter { it.isDigit() }.length == 11) {
            R.string.receipt_manager_cpf
        } else {
            R.string.receipt_manager_cnpj
        }
}
