/*
 * Collects a partial payment amount on an on-screen digit pad, checks it against the amount still
 * due, and passes the controller, now holding the entered amount, to a card payment screen chosen
 * by terminal model. Each digit or backspace key shifts characters in a fixed-point character
 * buffer. The buffer is then parsed into floatEnterValue and shown through Mask.currency. The
 * confirm button reads only floatEnterValue, and cancel returns the controller as the result.
 * onCreate must read the "payment" extra before any handler runs, because every handler uses
 * paymentController.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.application.PaymentController
import br.com.telsalix.sgbr3.model.Conta
import br.com.telsalix.sgbr3.utils.Mask

class PaymentSplitActivity : BaseActivity() {

    /**
     * Set only from the "account" extra. When that extra is absent it stays null, and null is what
     * gets forwarded as "account" to the payment screen.
     */
    var conta: Conta? = null
    /**
     * Parses the keypad buffer as text. The buffer always holds digits around one point, so
     * "0000001.23" gives 1.23f. Any parse failure is logged and read as 0.
     */
    private fun charArrayToFloat(charArray: CharArray): Float {
        val charString: String = String(charArray)
        return try {
            charString.toFloat()
        } catch (e: NumberFormatException) {
            Log.e("PaymentSplit", e.toString())
            0f
        }
    }

    /**
     * Number of digits typed, kept between 0 and 7. Leading zeros count too, so pressing 0 first
     * uses a slot without changing the value.
     */
    private var keyIndex = 0
    /**
     * Fixed-point buffer with nine digit slots and the point always at index 7, so the last two
     * slots are cents. Seven typed digits fill slots 2 to 9, which gives at most 99999.99.
     */
    private var keyPad = charArrayOf('0', '0', '0', '0', '0', '0', '0', '.', '0', '0');
    private var floatEnterValue: Float = 0f
    private var stringEnterValue: String = ""

    // Shifts the digits one place to the left, keeping the decimal point at index 7
    private fun addNumber(num: Char) {
        // Starting from "0000000.00", pressing 1, 2, 3 gives "0000000.01", then "0000000.12", then
        // "0000001.23". Presses after the seventh digit are ignored.
        if (keyIndex < 7) {
            for (n in 0 until keyPad.size) {
                if (n > 5) {
                    if (n == 6) {
                        // Index 6 skips over the point at index 7 and takes the first cent digit.
                        keyPad[n] = keyPad[n + 2]
                    } else if (n == 7) {
                        keyPad[n + 1] = keyPad[n + 2]
                    }
                } else {
                    keyPad[n] = keyPad[n + 1]
                }
            }
            keyPad[9] = num
            keyIndex++
        }
    }

    // Shifts the digits one place to the right, keeping the decimal point at index 7
    private fun backNumber() {
        if (keyIndex > 0) {
            // Undoes addNumber. Slot 9 takes slot 8, slot 8 takes slot 6 across the point, index 7
            // is left alone, and slots 6 down to 1 each take their left neighbour. For example,
            // "0000001.23" becomes "0000000.12". With no digits typed, the key does nothing.
            for (n in keyPad.size - 1 downTo 1) {
                if (n == keyPad.size-1) {
                    keyPad[n] = keyPad[n - 1]
                } else if (n == keyPad.size-2) {
                    keyPad[n] = keyPad[n - 2]
                } else if (n < keyPad.size - 3) {
                    keyPad[n] = keyPad[n - 1]
                }
            }
            keyPad[0] = '0'
            keyIndex--
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val v = this.window.decorView
        // onCreate sets the immersive flags only once. Re-applying the sticky flags whenever the
        // window regains focus, such as after one of the alert dialogs closes, hides the bars
        // again.
        if (hasFocus) {
            v.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    private var paymentController: PaymentController? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pagar_parcial)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        // The intent must carry extras, and in practice a "payment" extra as well, because the
        // residual label below dereferences the controller.
        if (intent.extras!!.getSerializable("payment") != null)
        {
            paymentController = intent.extras!!.getSerializable("payment") as PaymentController
        }
        if (intent.extras!!.getSerializable("account") != null)
        {
            conta = intent.extras!!.getSerializable("account") as Conta
            Log.e("SPLIT", conta!!.ID_DM006.toString())
        }

        val textViewResidualPayment = findViewById<TextView>(R.id.text_residual_payment_parcial)
        // Shows the full amount still due. The confirm check uses this same value as its upper
        // bound.
        textViewResidualPayment.text = Mask.currency(paymentController!!.paymentValue)

        findViewById<Button>(R.id.btn_cancelar_pagar).setOnClickListener {
            // Cancel still reports RESULT_OK. The caller reads the controller from
            // "paymentControllerSplit", including any paymentValue set by an earlier confirm.
            val intent_back = Intent()
            intent_back.putExtra("paymentControllerSplit", paymentController)
            setResult(RESULT_OK, intent_back)
            finish()
        }

        findViewById<Button>(R.id.btn_confirma_pagar_parcial).setOnClickListener {
            // These are Float comparisons. A value equal to paymentValue is accepted, and exactly
            // 1.00 is rejected as well as anything below.
            if (floatEnterValue > paymentController!!.paymentValue) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Erro no valor")
                builder.setMessage("Valor informado é superior ao valor de pagamento")
                builder.setPositiveButton("OK") { dialog, _ ->
                    // Fecha o pop-up
                    dialog.dismiss()
                }
                // Cria e exibe o AlertDialog
                val alertDialog = builder.create()
                alertDialog.show()
            }
            else if(floatEnterValue <= 1)
            {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Erro no valor")
                builder.setMessage("Valor informado deve ser superior a R\$ 1,00")
                builder.setPositiveButton("OK") { dialog, _ ->
                    // Fecha o pop-up
                    dialog.dismiss()
                }
                // Cria e exibe o AlertDialog
                val alertDialog = builder.create()
                alertDialog.show()
            }
            else {
                // paymentValue is overwritten before the payment screen starts, so the controller
                // passed on carries only the entered amount. A model other than 2 or 4 starts no
                // activity but keeps this new value.
                paymentController!!.paymentValue = floatEnterValue
                // The terminal model comes from global parameters. If those parameters are null,
                // the model is null and no payment screen starts.
                val model = MainController.global_application.global_terminal_parameters?.IN_MODELO
                if (model == 2) {
                    Log.d("PAYMENT", "PAGBANK")
                    val intent = Intent(this, PaymentPagBankActivity::class.java)
                    intent.putExtra("payment", paymentController)
                    intent.putExtra("account", conta)
                    // Both payment screens get request code 0 and the same "payment" and "account"
                    // keys that this screen reads.
                    startActivityForResult(intent, 0)
                }
                else if (model == 4) {
                    Log.d("PAYMENT", "STONE")
                    val intent = Intent(this, PaymentStoneActivity::class.java)
                    intent.putExtra("payment", paymentController)
                    intent.putExtra("account", conta)
                    startActivityForResult(intent, 0)
                }
            }
        }

        // Before any key press the entered value is the keypad's 0.00, the same value the display
        // below shows until a key is pressed.
        floatEnterValue = charArrayToFloat(keyPad)
        // stringEnterValue is assigned only here. Key presses update the label directly from
        // floatEnterValue.
        stringEnterValue = Mask.currency(floatEnterValue)

        val textViewPayment = findViewById<TextView>(R.id.text_payment_parcial)
        textViewPayment.text = stringEnterValue

        // Every digit handler works in the same order: shift the buffer, re-parse it, then
        // redisplay. floatEnterValue must be refreshed before confirm reads it.
        findViewById<Button>(R.id.button1_parcial).setOnClickListener {
            addNumber('1')
            floatEnterValue = charArrayToFloat(keyPad)
            textViewPayment.text = Mask.currency(floatEnterValue)
        }

        findViewById<Button>(R.id.button2_parcial).setOnClickListener {
            addNumber('2')
            floatEnterValue = charArrayToFloat(keyPad)
            textViewPayment.text = Mask.currency(floatEnterValue)
        }

        findViewById<Button>(R.id.button3_parcial).setOnClickListener {
            addNumber('3')
            floatEnterValue = charArrayToFloat(keyPad)
            textViewPayment.text = Mask.currency(floatEnterValue)
        }

        findViewById<Button>(R.id.button4_parcial).setOnClickListener {
            addNumber('4')
            floatEnterValue = charArrayToFloat(keyPad)
            textViewPayment.text = Mask.currency(floatEnterValue)
        }

        findViewById<Button>(R.id.button5_parcial).setOnClickListener {
            addNumber('5')
            floatEnterValue = charArrayToFloat(keyPad)
            textViewPayment.text = Mask.currency(floatEnterValue)
        }

        findViewById<Button>(R.id.button6_parcial).setOnClickListener {
            addNumber('6')
            floatEnterValue = charArrayToFloat(keyPad)
            textViewPayment.text = Mask.currency(floatEnterValue)
        }

        findViewById<Button>(R.id.button7_parcial).setOnClickListener {
            addNumber('7')
            floatEnterValue = charArrayToFloat(keyPad)
            textViewPayment.text = Mask.currency(floatEnterValue)
        }

        findViewById<Button>(R.id.button8_parcial).setOnClickListener {
            addNumber('8')
            floatEnterValue = charArrayToFloat(keyPad)
            textViewPayment.text = Mask.currency(floatEnterValue)
        }

        findViewById<Button>(R.id.button9_parcial).setOnClickListener {
            addNumber('9')
            floatEnterValue = charArrayToFloat(keyPad)
            textViewPayment.text = Mask.currency(floatEnterValue)
        }

        findViewById<Button>(R.id.button0_parcial).setOnClickListener {
            addNumber('0')
            floatEnterValue = charArrayToFloat(keyPad)
            textViewPayment.text = Mask.currency(floatEnterValue)
        }

        // Follows the same shift, parse and redisplay order as the digit keys, so confirm sees the
        // shortened value.
        findViewById<Button>(R.id.button_backspace_parcial).setOnClickListener {
            backNumber()
            floatEnterValue = charArrayToFloat(keyPad)
            textViewPayment.text = Mask.currency(floatEnterValue)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow goes through onBackPressed, the Back key path. It does not take the cancel
        // button's path, which sets a result carrying the controller.
        onBackPressed();
        return true;
    }

}
