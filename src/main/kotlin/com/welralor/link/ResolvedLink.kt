package com.welralor.link

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Resultado da resolução de um token de link, indicando o tipo ([kind]),
 * o identificador da app ([app_id]), o id do utilizador criador
 * ([creator_user_id]) e o payload ([payload]).
 */
@Serializable
data class ResolvedLink(
    val token: String,
    val app_id: String,
    val kind: String,
    val payload: JsonObject,
    val creator_user_id: String,
)
