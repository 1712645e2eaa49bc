package com.bramerio.tvwatch

import android.content.Context
import org.json.JSONObject

/** The provider's support contact and account state, as the sync server and login report them. */
object Remote {
    /** A screen that names what the user is doing on it. */
    interface Screen {
        val screenLabel: String
    }

    private lateinit var appContext: Context
    private var subscriptionEnded = false

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** Keeps the contact the sync server sent; null removes the saved one. */
    fun saveContact(contact: JSONObject?) {
        val edit = appContext.getSharedPreferences("remote", Context.MODE_PRIVATE).edit()
        if (contact == null) edit.remove("contact") else edit.putString("contact", contact.toString())
        edit.apply()
    }

    fun setSubscriptionEnded(ended: Boolean) {
        subscriptionEnded = ended
    }
}
