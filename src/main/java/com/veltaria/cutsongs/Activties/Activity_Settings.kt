/*
 * Runs the settings screen: it loads preferences from an XML resource and copies changed values
 * into SharedPref. For the ringtone toggle and the notification schedule it also reschedules
 * SuggestionJobScheduler. A picked ringtone is applied by finding its MediaStore row, inserting
 * that row again as a ringtone and making it the system default. The change listener is only
 * registered between onStart and onStop, so sharedPref and mHandler from onCreate exist before any
 * callback fires. The ringtone path runs onSharedPreferenceChanged, then getCursor, then
 * ChangeRingtone, then a posted GetCurrentRingtone that refreshes every preference screen.
 */
package com.veltaria.cutsongs.Activties

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceGroup
import android.preference.PreferenceManager
import android.preference.PreferenceScreen
import android.preference.RingtonePreference
import android.provider.MediaStore
import android.provider.Settings
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.Toast

import com.veltaria.cutsongs.Entities.SuggestionJobScheduler
import com.veltaria.cutsongs.R
import com.veltaria.cutsongs.UILapplication
import com.veltaria.cutsongs.Utils.SharedPref
import com.veltaria.cutsongs.Views.CustomEditTextPreference

import java.io.File

import org.jetbrains.anko.alert

class Activity_Settings : PreferenceActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    internal var sharedPref: SharedPref? = null
    /**
     * The order matters because getCursor uses StorageSelection as the index: 0 is the internal
     * audio table and 1 is the external one.
     */
    internal var contentUris = arrayOf(
            MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
    /**
     * It is created on the UI thread in onCreate, so every runnable posted to it runs on the main
     * thread after the current callback returns.
     */
    internal var mHandler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPref = SharedPref(this)


        mHandler = Handler()
        // This is set before setContentView so that the layout and the preferences inflate with
        // this style.
        setTheme(R.style.SettingsStyle)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.app_default_background)
        }
        setContentView(R.layout.activity_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_activity)


        // When no value is stored, getString returns the default URI, the comparison holds, and
        // the default is written explicitly. A stored non-default value is left unchanged.
        val storedRingtoneUri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_PREF_RINGTONE, Settings.System.DEFAULT_RINGTONE_URI.toString()))
        if (storedRingtoneUri == Settings.System.DEFAULT_RINGTONE_URI)
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_PREF_RINGTONE, Settings.System.DEFAULT_RINGTONE_URI.toString()).apply()


        addPreferencesFromResource(R.xml.preferences)
        // This must follow addPreferencesFromResource, and the cast throws if the XML entry for
        // this key is of another type.
        val customEditTextPreference = findPreference(KEY_PREF_User_Name) as CustomEditTextPreference
        customEditTextPreference.setSummary(sharedPref?.LoadString(KEY_PREF_User_Name, resources.getString(R.string.default_display_name)))

        GetCurrentRingtone()

        toolbar.isClickable = true
        toolbar.setNavigationIcon(getResIdFromAttribute(this, R.attr.homeAsUpIndicator))
        toolbar.title = getString(R.string.main_menu_settings)
        toolbar.setTitleTextColor(resources.getColor(R.color.white))
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val scanLibraryPref = findPreference(KEY_PREF_PUSH_LIBRARY)
        // The broadcast is deferred through mHandler. On KitKat and later only the public Music
        // directory is scanned. Older versions get a media-mounted broadcast for the whole
        // external storage root. Returning true marks the click as handled.
        scanLibraryPref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val r = Runnable {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    val f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                    val contentUri = Uri.fromFile(f)
                    mediaScanIntent.data = contentUri
                    sendBroadcast(mediaScanIntent)
                } else
                    sendBroadcast(Intent(
                            Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())))
                // mHandler already runs on the main thread, so runOnUiThread shows the toast at
                // once rather than queuing it again.
                runOnUiThread { Toast.makeText(this@Activity_Settings, R.string.settings_Refreshing_toast, Toast.LENGTH_LONG).show() }
            }
            mHandler?.post(r)
            true
        }

        val clearCachePref = findPreference(KEY_PREF_CLEAR_CACHE)
        // The outer runnable posts the inner one, so ClearCache runs on the main thread two
        // message-loop turns after the click.
        clearCachePref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val r = Runnable {
                val r = Runnable {
                    ClearCache()

                }
                mHandler?.post(r)

            }
            mHandler?.post(r)
            true
        }

    }

    /**
     * KEY_PREF_PUSH_RINGTONE ("PREF_RINGTONE") is a boolean toggle. KEY_PREF_RINGTONE
     * ("defaultRingtone") holds the picked ringtone URI; the two keys must not be confused.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {

        if (key == KEY_PREF_User_Name) {
            val connectionPref = findPreference(key)
            // Set summary to be the user-description for the selected value
            sharedPref?.let { it.SaveString(KEY_PREF_User_Name, sharedPreferences.getString(key, "")!!) }
            connectionPref.summary = sharedPreferences.getString(key, "")
        } else if (key == KEY_PREF_PUSH_RINGTONE) {
            val status = sharedPreferences.getBoolean(key, false)
            sharedPref?.let { it.SaveBoolean(KEY_PREF_PUSH_RINGTONE,status) }

            // The scheduler is rebuilt after the new value is saved, so it reads the updated
            // setting. A time-schedule change saves the value without rebuilding.
            SuggestionJobScheduler(this, true)
        } else if (key == KEY_PREF_PUSH_NOTIFICATION_SCHEDULE) {
            val status = sharedPreferences.getString(key, "")
            sharedPref?.let { it.SaveString(KEY_PREF_PUSH_NOTIFICATION_SCHEDULE,status!!) }
            SuggestionJobScheduler(this, true)
        } else if (key == KEY_PREF_PUSH_TIME_SCHEDULE) {
            val status = sharedPreferences.getString(key, "")
            sharedPref?.let { it.SaveString(KEY_PREF_PUSH_TIME_SCHEDULE,status!!) }
        } else if (key == KEY_PREF_RINGTONE) {

            // The fallback string is only parsed when the key is missing, which is unlikely
            // because this branch runs on a change to that key.
            val strRingtonePreference = sharedPreferences.getString(KEY_PREF_RINGTONE, "DEFAULT_RINGTONE_URI")
            val ringtoneUri = Uri.parse(strRingtonePreference)
            val ringtone = RingtoneManager.getRingtone(this, ringtoneUri)

            val Title: String = ringtone.getTitle(this)
            // The counting cursor is closed by use, and a fresh query is made for ChangeRingtone.
            // If the internal table has any matching rows, it is used; otherwise the external
            // table is used, even when that query is empty.
            if (getCursor(Title, 0)!!.use { it.count } > 0)
            //it's in Internal Media
                ChangeRingtone(getCursor(Title, 0), Title)
            else
            //it's in External Media
                ChangeRingtone(getCursor(Title, 1), Title)

        }
    }

    /**
     * Column indexes follow getCursor's projection: 0 DATA, 2 MIME_TYPE, 3 SIZE, 4 ARTIST. Index 1
     * (TITLE) is replaced by the Title argument. Each matching row is re-inserted and set as the
     * default, so with several rows the last one wins. A failure shows an alert and the loop goes
     * on.
     */
    fun ChangeRingtone(cursor: Cursor?, Title: String) {

        while (cursor!!.moveToNext()) {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DATA, cursor.getString(0))
            values.put(MediaStore.MediaColumns.TITLE, Title)
            values.put(MediaStore.MediaColumns.MIME_TYPE, cursor.getString(2))
            values.put(MediaStore.MediaColumns.SIZE, cursor.getString(3))
            values.put(MediaStore.Audio.Media.ARTIST, cursor.getString(4))
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 1)
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0)


            // getContentUriForPath chooses the internal or external audio table from the file
            // path, not from the table the cursor came from.
            val newUri = MediaStore.Audio.Media.getContentUriForPath(cursor.getString(0))
            // The old row for the same path is deleted first, so after the insert the file has a
            // single row carrying the ringtone flags.
            contentResolver.delete(newUri,
                    MediaStore.MediaColumns.DATA + "=?", arrayOf(cursor.getString(0)))
            val uri = contentResolver.insert(newUri, values)
            try{

            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri)
            val r = Runnable { GetCurrentRingtone() }
            mHandler?.post(r)
            } catch(e:Throwable){
                alert("error while setting new ringtone","error"){
                    positiveButton(android.R.string.ok){}
                }.show()
            }

        }
        cursor.close()
    }

    /**
     * Changes made while the activity is stopped are not copied into SharedPref and do not trigger
     * a reschedule.
     */
    override fun onStop() {
        super.onStop()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onStart() {
        super.onStart()
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * This reads the actual system default instead of the stored preference, so the summary shows
     * what the system really uses. The list views are invalidated and then every adapter is
     * notified.
     */
    fun GetCurrentRingtone() {
        val defaultRintoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
        val r = RingtoneManager.getRingtone(this, defaultRintoneUri)
        val ringToneName = r.getTitle(this)
        val mPreference = findPreference(KEY_PREF_RINGTONE) as RingtonePreference
        mPreference.setSummary(ringToneName)
        listView.invalidateViews()
        listView.invalidateViews()
        updateAll_PrefereneScreens(preferenceScreen)
    }

    /**
     * This walks the preference tree depth-first. Each PreferenceScreen found notifies its root
     * adapter, and any nested group is visited recursively.
     */
    private fun updateAll_PrefereneScreens(group: PreferenceGroup) {
        if (group is PreferenceScreen) {

            val listAdapter = group.rootAdapter as BaseAdapter
            listAdapter.notifyDataSetChanged()
        }
        val count = group.preferenceCount
        // For a group with zero preferences the range is empty and the loop body never runs.
        for (i in 0..count - 1) {
            val pref = group.getPreference(i)
            if (pref is PreferenceGroup)
                updateAll_PrefereneScreens(pref)
        }
    }

    /**
     * StorageSelection indexes contentUris: 0 is internal and 1 is external. Any other value
     * throws. Title is bound as a selection argument.
     */
    fun getCursor(Title: String, StorageSelection: Int): Cursor? {

        val ringtoneSelection = MediaStore.Audio.Media.IS_RINGTONE + " != 0  AND " + MediaStore.MediaColumns.TITLE + " = ? "
        val projection = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.Audio.Media.ARTIST)
        return contentResolver.query(contentUris[StorageSelection], projection, ringtoneSelection, arrayOf(Title), null)
    }

    /**
     * The toast appears only when the cache path is no longer a directory after deletion. If
     * deletion left the directory behind, nothing is shown.
     */
    fun ClearCache() {
        val dir = File(UILapplication.musicCache)
        deleteRecursive(dir)
        if (!dir.isDirectory)
            Toast.makeText(this, R.string.settings_Cache_clear_toast, Toast.LENGTH_LONG).show()
    }

    /**
     * Children are deleted before their parent because File.delete only removes empty directories;
     * a plain file is deleted directly.
     */
    fun deleteRecursive(fileOrDirectory: File) {


        if (fileOrDirectory.isDirectory) {
            val files = fileOrDirectory.listFiles()
            for (i in files.indices) {
                val child = files[i]
                deleteRecursive(child)
            }
        }


        fileOrDirectory.delete()
    }

    /**
     * These are shared preference keys. KEY_PREF_User_Name, PUSH_RINGTONE and the two schedule
     * keys are also the SharedPref keys that values are copied to.
     */
    companion object {

        val KEY_PREF_User_Name = "PREF_USERNAME"
        val KEY_PREF_PUSH_RINGTONE = "PREF_RINGTONE"
        val KEY_PREF_PUSH_NOTIFICATION_SCHEDULE = "PREF_NOTIFICATION_SCHEDULE"
        val KEY_PREF_PUSH_TIME_SCHEDULE = "PREF_TIME_SCHEDULE"
        val KEY_PREF_PUSH_LIBRARY = "PREF_LIBRARY_SCAN"
        val KEY_PREF_RINGTONE="defaultRingtone"
        val KEY_PREF_CLEAR_CACHE = "PREF_CLEAR_CACHE"
        val TAG = "PreferenceActivity"


        /**
         * An attr of 0 returns 0 right away. Otherwise the attribute is resolved through
         * references in the activity theme. For example, homeAsUpIndicator yields the drawable id
         * used for the toolbar navigation icon, and an attribute that is not resolved leaves
         * resourceId at 0.
         */
        private fun getResIdFromAttribute(activity: Activity, attr: Int): Int {
            if (attr == 0)
                return 0
            val typedvalueattr = TypedValue()
            activity.theme.resolveAttribute(attr, typedvalueattr, true)
            return typedvalueattr.resourceId
        }
    }

}
