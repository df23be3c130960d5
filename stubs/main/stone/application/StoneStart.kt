// Stand-in for the Stone SDK's start-up. A Kotlin object: the app calls both getSDKInitialized() and the
// SDKInitialized field, and logs StoneStart itself.
package stone.application

import android.content.Context
import stone.user.UserModel
import stone.utils.Stone
import stone.utils.keys.StoneKeyType

object StoneStart {
    @JvmField
    var SDKInitialized: Boolean = false

    @JvmStatic
    fun getSDKInitialized(): Boolean = SDKInitialized

    /** Starts the SDK with the QR code keys; the terminal has one merchant user. */
    @JvmStatic
    fun init(context: Context, keys: Map<StoneKeyType, String>): List<UserModel> {
        val users = listOf(UserModel())
        Stone.setUserModels(users)
        SDKInitialized = true
        return users
    }
}
