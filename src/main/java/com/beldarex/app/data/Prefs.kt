/*
 * Keeps the login token, the account and three notification switches in one app-wide preferences
 * store. init must run before any property or clear is used. It tries encrypted preferences with
 * an AES-256 GCM master key, and if that setup throws, it falls back to plain private preferences
 * under the same name. Writes use apply, so they are committed asynchronously.
 */
package com.beldarex.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object Prefs {
    private const val NAME = "huwo_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_ACCOUNT = "account"
    private const val KEY_NOTIFY_DONE = "notify_done"
    private const val KEY_NOTIFY_CONFIRM = "notify_confirm"
    private const val KEY_NOTIFY_ALERT = "notify_alert"

    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // 加密 SharedPreferences（存 token）
        prefs = try {
            val master = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context, NAME, master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Throwable) {
            // 万一加密初始化失败，降级到普通存储，保证不崩
            context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        }
    }

    /**
     * A missing or null stored value reads as an empty string.
     */
    var token: String
        get() = prefs.getString(KEY_TOKEN, "") ?: ""
        set(v) { prefs.edit().putString(KEY_TOKEN, v).apply() }

    var account: String
        get() = prefs.getString(KEY_ACCOUNT, "") ?: ""
        set(v) { prefs.edit().putString(KEY_ACCOUNT, v).apply() }

    /**
     * Notification switches that were never set read as true.
     */
    var notifyDone: Boolean
        get() = prefs.getBoolean(KEY_NOTIFY_DONE, true)
        set(v) { prefs.edit().putBoolean(KEY_NOTIFY_DONE, v).apply() }

    var notifyConfirm: Boolean
        get() = prefs.getBoolean(KEY_NOTIFY_CONFIRM, true)
        set(v) { prefs.edit().putBoolean(KEY_NOTIFY_CONFIRM, v).apply() }

    var notifyAlert: Boolean
        get() = prefs.getBoolean(KEY_NOTIFY_ALERT, true)
        set(v) { prefs.edit().putBoolean(KEY_NOTIFY_ALERT, v).apply() }

    /**
     * Only the token is removed, so the account and the notification switches survive.
     */
    fun clear() { prefs.edit().remove(KEY_TOKEN).apply() }
}
