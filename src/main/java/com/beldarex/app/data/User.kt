/*
 * Plain user record whose fields default to empty strings.
 */
package com.beldarex.app.data

data class User(
    val user_id: String = "",
    val account: String = "",
    val phone: String = "",
    val nickname: String = ""
)
