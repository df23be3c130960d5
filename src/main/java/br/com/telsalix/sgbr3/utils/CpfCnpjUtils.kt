/*
 * Checks Brazilian CPF and CNPJ numbers by recomputing both check digits as weighted sums modulo
 * 11 and comparing them with the last two digits. CPF input is stripped of dots and dashes first,
 * while CNPJ input is used exactly as given.
 */
package br.com.telsalix.sgbr3.utils

import kotlin.text.Regex

class CpfCnpjUtils {
    companion object {
        /**
         * Anything that is not exactly 11 digits after removing dots, dashes and outer blanks
         * returns false.
         */
        fun isCPFValid(cpf: String): Boolean {
            var cpf = cpf
            cpf = cpf.replace(".", "").replace("-", "").trim()
            if (cpf.length != 11) return false
            if (!cpf.matches(Regex("^\\d{11}\$"))) return false

            val cpfDigits = cpf.toCharArray().map { it.toString().toInt() }.toIntArray()

            val expectedFirstVerifier = cpfDigits[9]
            val expectedSecondVerifier = cpfDigits[10]

            // Calculate the 1st verifier
            var sum = 0
            for (i in 0..8) {
                sum += cpfDigits[i] * (10 - i)
            }
            // A remainder of 0 or 1 gives 0, otherwise 11 minus the remainder: a sum of 105 leaves
            // 6, so the verifier must be 5.
            val calculatedFirstVerifier = if (sum % 11 < 2) 0 else 11 - (sum % 11)

            if (calculatedFirstVerifier != expectedFirstVerifier) return false

            // Calculate the 2nd verifier
            sum = 0
            for (i in 0..8) {
                sum += cpfDigits[i] * (11 - i)
            }
            // Weights run from 11 down to 3 over the nine base digits, and the first verifier
            // takes weight 2.
            sum += calculatedFirstVerifier * 2
            val calculatedSecondVerifier = if (sum % 11 < 2) 0 else 11 - (sum % 11)

            return calculatedSecondVerifier == expectedSecondVerifier
        }

        fun isCNPJValid(cnpj: String): Boolean {
            // The input must be 14 bare digits, because a punctuation mark or letter makes
            // digitToInt throw instead of returning false.
            if (cnpj.length != 14) return false

            val firstMultipliers = arrayOf(5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2)
            val secondMultipliers = arrayOf(6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2)

            val cnpjBaseNumbers = cnpj.subSequence(0, 12).toString()
            val firstExpectedVerifierNumber = cnpj[12].digitToInt()
            val secondExpectedVerifierNumber = cnpj[13].digitToInt()

            val firstCalculatedVerifierNumber = getRealVerifierNumber(
                calculateCnpjBaseNumbers(
                    firstMultipliers,
                    cnpjBaseNumbers
                )
            )
            if (firstCalculatedVerifierNumber != firstExpectedVerifierNumber) return false

            // The given 13th digit can be reused because it has already matched the computed first
            // verifier.
            val cnpjBaseNumbersAndFirstCalculatedVerifierNumber = cnpj.subSequence(0, 13).toString()
            val secondCalculatedVerifierNumber = getRealVerifierNumber(
                calculateCnpjBaseNumbers(
                    secondMultipliers,
                    cnpjBaseNumbersAndFirstCalculatedVerifierNumber
                )
            )

            return secondCalculatedVerifierNumber == secondExpectedVerifierNumber
        }

        private fun calculateCnpjBaseNumbers(base: Array<Int>, numbers: String): Int =
            base.mapIndexed { i, value ->
                numbers[i].digitToInt() * value
            }.reduce { acc, product -> acc + product }

        private fun getRealVerifierNumber(calculationTotal: Int): Int =
            with(calculationTotal % 11) { if (this < 2) 0 else 11 - this }
    }
}
