/*
 * One song's path, tags, duration and optional type; only the path is non-null.
 */
package com.veltaria.cutsongs.Models

data class MusicFile(var musicPath: String, var musicTitle: String?, var artist: String?, var album: String?,
                     var duration: Int?, var type: String? = null)
