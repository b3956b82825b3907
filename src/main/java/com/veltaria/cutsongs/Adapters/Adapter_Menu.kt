/*
 * Turns a fixed list of nine string resources into drawer rows. The titles are resolved once,
 * through the constructor's context, and inflated rows display them in the order given below. A
 * bound row reports its displayed title text, not its position, to the listener.
 */
package com.veltaria.cutsongs.Adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veltaria.cutsongs.R

// The drawer's rows; a tap hands the row's title to the listener
class Adapter_Menu(context: Context, private val listener: ListenerOnMenuItemClick) : RecyclerView.Adapter<Adapter_Menu.MenuHolder>() {

    interface ListenerOnMenuItemClick {
        fun Item(Title: String?)
    }

    /**
     * The array order is the on-screen order, and the listener gets the resolved text, so it must
     * tell rows apart by these localized strings.
     */
    private val titles = intArrayOf(R.string.menu_home, R.string.menu_history, R.string.menu_gopro, R.string.menu_feedback,
            R.string.menu_shareapp, R.string.menu_smartsuggestion, R.string.menu_invitefriends, R.string.menu_settings,
            R.string.menu_about).map { context.getString(it) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            MenuHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_menu, parent, false))

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        holder.title.text = titles[position]
        // The click lambda captures position at bind time, which stays correct because the list
        // never changes after construction.
        holder.itemView.setOnClickListener { listener.Item(titles[position]) }
    }

    override fun getItemCount() = titles.size

    class MenuHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.menu_title)
    }
}
