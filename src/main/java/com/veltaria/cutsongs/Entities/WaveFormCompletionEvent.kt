package com.veltaria.cutsongs.Entities

/** Posted on EventBus when the waveform cache of the song at path has been written. */
class WaveFormCompletionEvent(val path: String)
