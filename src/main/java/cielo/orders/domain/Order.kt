package cielo.orders.domain

import cielo.orders.aidl.ParcelableOrder
import cielo.sdk.order.payment.Payment
import java.io.Serializable
import java.security.InvalidParameterException
import java.util.Date

/**
 * An order built from a [ParcelableOrder], holding its items, payments and status.
 *
 * Status changes are only allowed when the current status permits them.
 */
class Order(parcelabelOrder: ParcelableOrder) : Serializable {

    /**
     * Represents the order id
     */
    val id: String

    /**
     * This method returns the order price
     * @return order price
     */
    var price: Long = 0
        private set

    /**
     * This method returns the order paid amount
     * @return paid amount
     */
    var paidAmount: Long = 0
        private set

    /**
     * This method returns the order pending amount
     * @return pending amount
     */
    var pendingAmount: Long = 0
        private set

    /**
     * This method returns the order status
     * @return order status
     */
    var status: Status
        private set

    /**
     * creationDate represents the creation date of this order
     */
    val createdAt: Date

    /**
     * This method returns the last modified date
     * @return last modified date
     */
    var updatedAt: Date

    /**
     * This method returns a list of items
     * @return items list
     */
    val items: MutableList<Item> = ArrayList()

    /**
     * This method returns the release date of this order
     * @return release date
     */
    var releaseDate: Date? = null
        private set

    /**
     * Represents the order type.
     */
    val type: OrderType

    /**
     * Represents the order reference
     */
    var reference = ""

    /**
     * Represents the order number
     */
    var number = ""

    /**
     * Represents the order notes
     */
    var notes = ""

    /**
     * This method returns the order payments
     * @return order payments
     */
    val payments: MutableList<Payment> = ArrayList()

    /**
     * This method marks the current order as paid
     * @return true for succeed, otherwise false
     */
    fun markAsPaid(): Boolean {
        // changeStatus always returns true, so the result is the permission check alone; when it
        // is false the status stays unchanged.
        return status.allowMarkAsPaid() && changeStatus(Status.PAID)
    }

    /**
     * This method cancels the current order
     * @return true for succeed, otherwise false
     */
    fun cancel(): Boolean {
        return status.allowCancellation() && changeStatus(Status.CANCELED)
    }

    /**
     * This method marks the current order as rejected
     * @return true for succeed, otherwise false
     */
    fun markAsRejected(): Boolean {
        return status.allowRejection() && changeStatus(Status.REJECTED)
    }

    /**
     * This method approves the current order
     * @return true for succeed, otherwise false
     */
    fun markAsApproved(): Boolean {
        return status.allowApproval() && changeStatus(Status.APPROVED)
    }

    /**
     * This method closes the current order
     * @return true for succeed, otherwise false
     */
    fun close(): Boolean {
        return status.allowClosing() && changeStatus(Status.CLOSED)
    }

    /**
     * This method re-enters the current order
     * @return true for succeed, otherwise false
     */
    fun reenter(): Boolean {
        return status.allowReEntering() && changeStatus(Status.RE_ENTERED)
    }

    /**
     * This method places the current order
     * @return true for succeed, otherwise false
     */
    fun place(): Boolean {
        // && binds tighter than ||, so an order already ENTERED returns true with no status
        // change, even when ENTERED itself does not allow entering.
        return status == Status.ENTERED || status.allowEntering() && changeStatus(Status.ENTERED)
    }

    /**
     * This method adds an item to the current object and updates it's current amount
     * @param sku used to identify the item on the catalog.
     * @param name is used to determine how the product will be shown on the customer checkout
     * @param unitPrice product unit price
     * @param quantity represents the item quantity
     * @param unitOfMeasure item unit of measure
     */
    fun addItem(sku: String, name: String, unitPrice: Long, quantity: Int, unitOfMeasure: String): Item? {
        // Status is checked before the SKU, so a locked order returns null instead of throwing,
        // even for an empty SKU.
        if (status.allowItemEdition()) {
            // Only an empty SKU is rejected; name, price and quantity are passed through
            // unchecked.
            if (sku.length <= 0) {
                throw InvalidParameterException("Parâmetro SKU Não pode estar vazio ou nulo.")
            }
            val item = Item(sku, name, unitPrice, quantity, unitOfMeasure)
            items.add(item)
            updateAmount()
            return item
        }
        return null
    }

    /**
     * This method finds the desired item on the current order and remove it from the item list
     * @param itemId used to identify the item on the catalog.
     */
    fun removeItem(itemId: String): Boolean {
        if (status.allowItemEdition()) {
            findItemById(itemId)?.let {
                items.remove(it)
                updateAmount()
                return true
            }
        }
        return false
    }

    /**
     * This method removes all items from the current order items list
     */
    fun removeAllItems(): Boolean {
        if (status.allowItemEdition()) {
            items.clear()
            updateAmount()
            return true
        }
        return false
    }

    /**
     * This method finds the desired item and increases its quantity
     * @param itemId used to identify the item on the catalog.
     */
    fun increaseQuantity(itemId: String): Item? {
        if (status.allowItemEdition()) {
            return findItemById(itemId)?.apply {
                increaseQuantity()
            }.also { updateAmount() }
        }
        return null
    }

    /**
     * This method finds the desired item and decreases its quantity, removing it when none is left
     * @param itemId used to identify the item on the catalog.
     */
    fun decreaseQuantity(itemId: String): Item? {
        if (!status.allowItemEdition()) {
            return null
        }
        val item = findItemById(itemId)
        item?.decreaseQuantity()

        // A missing item counts as quantity 0 and remove(null) changes nothing, so null means
        // either not found or just removed.
        if ((item?.quantity ?: 0) < 1) {
            items.remove(item)
            updateAmount()

            return null
        } else {
            updateAmount()
            return item
        }
    }

    /**
     * This method returns the pending order amount
     * @return pending amount
     */
    fun pendingAmount(): Long {
        // Calls paidAmount() first, so the stored paid amount is recomputed from payments. The
        // result is clamped at zero: price 1000, paid 1500 gives 0; paid 400 gives 600.
        val v = price - paidAmount()
        return if (v <= 0) 0 else v
    }

    /**
     * This method recalculates and returns the order paid amount
     * @return paid amount
     */
    fun paidAmount(): Long {
        // Replaces the paid amount copied from the parcelable order with the sum of current
        // payments; no payments gives 0.
        paidAmount = payments.map { it.amount }.sum()
        return paidAmount
    }

    /**
     * This method updates the price based on the current items list
     */
    fun updateAmount() {
        // Replaces the price copied from the parcelable order; an empty item list gives 0.
        this.price = items.map { it.amount }.sum()
    }

    private fun changeStatus(status: Status): Boolean {
        this.status = status
        return true
    }

    /**
     * Returns the first item with a matching SKU; with duplicate SKUs only that first one is
     * changed or removed.
     */
    private fun findItemById(sku: String): Item? {
        return items.find { it.sku == sku }
    }

    /**
     * Copies the order data, items and payments from the parcelable order.
     */
    init {
        id = parcelabelOrder.id
        // Amounts are taken as sent, not recomputed, until updateAmount() or paidAmount() is
        // called.
        price = parcelabelOrder.amount
        reference = parcelabelOrder.reference
        paidAmount = parcelabelOrder.paidAmount
        pendingAmount = parcelabelOrder.pendingAmount
        number = parcelabelOrder.number
        notes = parcelabelOrder.notes
        status = parcelabelOrder.status
        // Missing dates fall back to the time this object is built.
        createdAt = parcelabelOrder.createdAt ?: Date()
        updatedAt = parcelabelOrder.lastModificationDate ?: Date()
        type = parcelabelOrder.type
        for(item in parcelabelOrder.items){
            // Items are rebuilt through the Item constructor rather than kept as the parcelable
            // instances.
            items.add(Item(item.sku, item.name, item.unitPrice, item.quantity, item.unitOfMeasure))
        }

        // Each transaction becomes one Payment, so paidAmount() sums these.
        for(transaction in parcelabelOrder.transactions){
            payments.add(Payment(transaction))
        }
    }
}
