package com.veltaria.cutsongs.Models

// x: index of the segment's last point, yposition: points in the segment less one, times in ms
class SelectionPoint(var x: Int, var yposition: Int, var startsec: Double, var endsec: Double)
