/*
 * Groups integer codes under one nested object per payment provider, for example
 * Terminal.Stone.PIX. The same name can hold different values, such as CREDIT being 1 for
 * PagSeguro and 3 for Sicredi.
 */
package br.com.telsalix.sgbr3.utils

class Terminal {
    object PagSeguro {
        const val DEBIT = 2
        const val CREDIT = 1
        const val PIX = 5
        const val MODERNINHASMART2 = 2
    }
    object Stone {
        const val DEBIT = 2
        const val CREDIT = 1
        const val PIX = 5
        const val SMARTPOSP2 = 4
    }
    object Cielo {
        const val LIO = 6
    }
    object Sicredi {
        const val PIX = 122
        const val DEBIT = 2
        const val CREDIT = 3
        const val DX8000 = 7
    }
    object Smartphone {
        const val DEFAULT = 8
    }

}
