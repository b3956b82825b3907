package com.veltaria.cutsongs.Models

// x: index of the segment's last point, yposition: points in the segment less one
class SelectionPoint(var x: Int, var yposition: Int, var startMillisecs: Double, var endMillisecs: Double)
