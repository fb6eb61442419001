/*
 * Holds a video's type, size, duration in milliseconds and optional poster.
 */
package com.dormetia.app.data

data class VideoInfo(
    val type: String,
    val size: Long,
    val durationMs: Long,
    val poster: String?,
)
