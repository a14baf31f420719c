/*
 * Carries the editor server's JSON: a response wraps a list of items, and a save request sends one
 * item together with its photo changes.
 */
package cz.jalmevel.cityguide.preparator

/** The editor server's answer: the items, or a non-null [errorCode] with its message and description. */
data class EditorItemResponse(
    val errorCode: Int?,
    val message: String?,
    val description: String?,
    val items: List<EditorItemWithAttributesRes?>?
)

/**
 * One item as the server sends it; the fields with no property of their own travel in attributes,
 * by key.
 */
data class EditorItemWithAttributesRes(
    val id: String?,
    val slug: String?,
    val title: String?,
    val description: String?,
    val category: String?,
    val photos: List<String>?,
    val attributes: Map<String, String>?
)

/** A new or edited [item] with its new photos (base64 JPEG) and the urls of the photos it no longer has. */
data class EditorItemSaveRequest(val item: EditorItemWithAttributesRes, val photos: List<String>, val removedImageUrls: List<String>)
