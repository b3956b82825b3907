/*
 * Kinds of music file; RINGTONE is the only one defined.
 */
package com.veltaria.cutsongs.Models

enum class MusicType { RINGTONE }
