package com.welralor.link

import kotlinx.serialization.Serializable

/**
 * Metadados de pré-visualização de um link partilhável.
 * Apenas [title] é obrigatório; os restantes campos são opcionais.
 */
@Serializable
data class LinkPreview(
    val title: String,
    val description: String? = null,
    val image_url: String? = null,
    val web_url: String? = null,
)
