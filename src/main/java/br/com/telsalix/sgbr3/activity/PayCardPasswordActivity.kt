/*
 * Runs a card PIN entry screen: it reads a PaymentController from the launching intent, shows its
 * amount and description, and wires a ten-digit keypad plus a delete key. Every key press goes
 * through addNumber or backSpaceNumber, which edit passwordString and passwdSize together and then
 * call updatePinText. updatePinText redraws the display as stars only, so the typed digits are
 * never shown.
 */
package br.com.telsalix.sgbr3.activity

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.PaymentController
import br.com.telsalix.sgbr3.utils.Mask

class PayCardPasswordActivity : BaseActivity() {

    /**
     * Filled from the "payment" extra in onCreate; later lines dereference it with !!, so the
     * activity needs that extra to start.
     */
    private var paymentController: PaymentController? = null
    private var passwordString = ""
    /**
     * Kept equal to passwordString's length; updatePinText draws from this count rather than from
     * the string.
     */
    private var passwdSize = 0

    /**
     * Draws one star per digit, so three entered digits display as "***".
     */
    private fun updatePinText() {
        val pinmask = findViewById<TextView>(R.id.text_teclado_senha)

        var pinstars = ""
        for (i in 0 until passwdSize) {
            pinstars += "*"
        }

        pinmask.text = pinstars
    }

    private fun addNumber(c: Char) {
        // Caps the PIN at six digits; a seventh press changes nothing and does not redraw.
        if (passwdSize < 6) {
            passwordString += c
            passwdSize++
            updatePinText()
        }
    }

    private fun backSpaceNumber() {
        // Guard makes delete on an empty PIN a no-op, so passwdSize never goes below zero.
        if (passwdSize >= 1) {
            passwordString = passwordString.dropLast(1)
            passwdSize -= 1
            updatePinText()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = getIntent()
        setContentView(R.layout.activity_pagar_senha)
        // extras!! throws if the intent carries no extras at all.
        if (intent.extras!!.getSerializable("payment") != null)
            paymentController = intent.extras!!.getSerializable("payment") as PaymentController

        val textViewValue = findViewById(R.id.text_valor_cartao) as TextView
        var valueString = "Valor: "
        // Both value labels receive the same "Valor: " prefix and formatted amount.
        valueString += Mask.currency(paymentController!!.paymentValue)
        textViewValue.text = valueString


        val textViewValueTeclado = findViewById(R.id.text_valor_teclado_senha) as TextView
        var valueTecladoString = "Valor: "
        valueTecladoString += Mask.currency(paymentController!!.paymentValue)
        textViewValueTeclado.text = valueTecladoString

        // Clears the PIN display to match the starting count of zero.
        findViewById<TextView>(R.id.text_teclado_senha).text = ""

        val textViewModoCartao = findViewById(R.id.text_modo_cartao) as TextView
        textViewModoCartao.text = paymentController!!.paymentDesc

        findViewById<Button>(R.id.button_confirma_teclado_senha).setOnClickListener() {
            Log.d("PASSWORD", "OK")
        }

        // Each digit key appends its own character through addNumber, which enforces the six-digit
        // limit.
        findViewById<Button>(R.id.button1_teclado_senha).setOnClickListener {
            this.addNumber('1')
        }
        findViewById<Button>(R.id.button2_teclado_senha).setOnClickListener {
            this.addNumber('2')
        }
        findViewById<Button>(R.id.button3_teclado_senha).setOnClickListener {
            this.addNumber('3')
        }
        findViewById<Button>(R.id.button4_teclado_senha).setOnClickListener {
            this.addNumber('4')
        }
        findViewById<Button>(R.id.button5_teclado_senha).setOnClickListener {
            this.addNumber('5')
        }
        findViewById<Button>(R.id.button6_teclado_senha).setOnClickListener {
            this.addNumber('6')
        }
        findViewById<Button>(R.id.button7_teclado_senha).setOnClickListener {
            this.addNumber('7')
        }
        findViewById<Button>(R.id.button8_teclado_senha).setOnClickListener {
            this.addNumber('8')
        }
        findViewById<Button>(R.id.button9_teclado_senha).setOnClickListener {
            this.addNumber('9')
        }
        findViewById<Button>(R.id.button0_teclado_senha).setOnClickListener {
            this.addNumber('0')
        }
        findViewById<Button>(R.id.buttonDelete_teclado_senha).setOnClickListener {
            this.backSpaceNumber()
        }
    }
}
