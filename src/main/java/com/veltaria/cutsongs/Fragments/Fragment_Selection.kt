/*
 * One list screen used in two modes, chosen by the History argument. Home loads every song from
 * DBHelper, and history lists the files in the app's RingTone folder on external storage, sorted
 * by name, with only path and title filled in. allRows holds the full set, and the adapter shows
 * either all of it or a filtered copy. SearchQuery and RestoreToDefault rely on onActivityCreated
 * having built the adapter; before that they change nothing.
 */
package com.veltaria.cutsongs.Fragments

import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.veltaria.cutsongs.DataBase.DBHelper
import com.veltaria.cutsongs.Models.MusicFile
import com.veltaria.cutsongs.R
import com.veltaria.cutsongs.Utils.AdsController
import com.veltaria.cutsongs.Utils.Constants
import com.veltaria.cutsongs.Utils.SharedPref
import java.io.File

/**
 * Home lists the songs in the database, history the tones SuggestionsService has cut.
 */
class Fragment_Selection : Fragment() {
    /**
     * Searches always filter this full list, not what is on screen, so widening a query after
     * narrowing it brings rows back.
     */
    private var allRows: List<MusicFile> = emptyList()
    private var adapter: ArrayAdapter<MusicFile>? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(R.layout.fragment_selection, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // arguments!! requires the fragment to be built through newInstance.
        allRows = if (arguments!!.getBoolean(ARG_HISTORY)) {
            // listFiles returns null when the folder is missing or unreadable, which the next line
            // turns into an empty list.
            val dir = File(Environment.getExternalStorageDirectory(), getString(R.string.app_name) + "/RingTone/")
            (dir.listFiles() ?: emptyArray()).sortedBy { it.name }.map { MusicFile(it.absolutePath, it.nameWithoutExtension, null, null, null) }
        } else DBHelper.getInstance(activity!!).GetAllMusic()
        adapter = object : ArrayAdapter<MusicFile>(activity!!, android.R.layout.simple_list_item_2, android.R.id.text1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = super.getView(position, convertView, parent)
                // ArrayAdapter would otherwise print the data class's toString, so both lines are
                // overwritten; history rows have a null artist and show a blank second line.
                row.findViewById<TextView>(android.R.id.text1).text = getItem(position)!!.musicTitle
                row.findViewById<TextView>(android.R.id.text2).text = getItem(position)!!.artist ?: ""
                return row
            }
        }
        view!!.findViewById<ListView>(R.id.selection_list).adapter = adapter
        RestoreToDefault()
        CheckAdsVisibilityStatus()
    }

    fun SearchQuery(text: String?) {
        val query = text ?: ""
        // Case-insensitive match on title or artist, so "bea" matches "Beat It"; a null or empty
        // query matches every row, because contains("") is true.
        show(allRows.filter { it.musicTitle.orEmpty().contains(query, true) || it.artist.orEmpty().contains(query, true) })
    }

    fun RestoreToDefault() = show(allRows)

    private fun show(rows: List<MusicFile>) {
        adapter?.clear()
        adapter?.addAll(rows)
    }

    // The banner shows while ads are on and is gone once the app is paid for
    fun CheckAdsVisibilityStatus() {
        val banner = view?.findViewById<AdView>(R.id.adView) ?: return
        // The default is true, so ads show until the flag has been saved as false.
        if (SharedPref(activity!!).LoadBoolean(Constants.KEY_SHOWADS, true)) {
            banner.visibility = View.VISIBLE
            banner.loadAd(AdsController.adRequest)
        } else banner.visibility = View.GONE
    }

    companion object {
        private const val ARG_HISTORY = "History"

        fun newInstance(History: Boolean?): Fragment_Selection {
            val fragment = Fragment_Selection()
            val args = Bundle()
            // A null History is treated as false, which opens home.
            args.putBoolean(ARG_HISTORY, History == true)
            fragment.arguments = args
            return fragment
        }
    }
}
