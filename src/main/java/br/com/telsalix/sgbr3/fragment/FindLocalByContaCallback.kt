/*
 * Defines a package-level lambda that does nothing and returns Unit.
 */
package br.com.telsalix.sgbr3.fragment

internal val findLocalByContaCallback = {
        Unit
}
