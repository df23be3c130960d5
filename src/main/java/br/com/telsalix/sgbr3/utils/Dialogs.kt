/*
 * Declares an empty Dialogs class with no members or behavior.
 */
package br.com.telsalix.sgbr3.utils

class Dialogs
