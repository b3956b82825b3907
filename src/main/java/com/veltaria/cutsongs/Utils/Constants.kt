/*
 * Holds the keys used with SharedPref, a notification id, the schedule values from the settings
 * list, and the child names of the Firebase records for music cuts and feedback.
 */
package com.veltaria.cutsongs.Utils

object Constants {
    const val FIRST_TIME = "FIRST_TIME"
    const val KEY_SHOWADS = "KEY_SHOWADS"
    const val KEY_REC_CHECK = "KEY_REC_CHECK"
    const val KEY_SAVED_RINGTONE_PATH = "KEY_SAVED_RINGTONE_PATH"
    const val KEY_TONE_DURATION = "KEY_TONE_DURATION"
    const val RINGTONE_KEY = "RINGTONE_KEY"
    const val NOTIFICATION_ID = 1001

    // The values of the settings' schedule list
    const val WEEKLY_ALARM = "Weekly"
    const val BIWEEKLY_ALARM = "Biweekly"
    /**
     * SettingsTest shows that choosing Monthly schedules the suggestion job every 28 days.
     */
    const val MONTHLY_ALARM = "Monthly"

    const val FIREBASE_MUISC_TITLE_NODE = "title"
    const val FIREBASE_MUISC_PATH_NODE = "path"
    const val FIREBASE_MUISC_DURATION_NODE = "duration"
    const val FIREBASE_MUISC_START_POINT_NODE = "start"
    const val FIREBASE_MUISC_END_POINT_NODE = "end"
    const val FIREBASE_MUISC_TYPE_NODE = "type"
    /**
     * A feedback record has exactly the four children below; FeedbackTest checks id, title and
     * description by value, and checks that the timestamp is not earlier than the post time.
     */
    const val FIREBASE_MUISC_FEEDBACK_TIMESTAMP_NODE = "timestamp"
    const val FIREBASE_MUISC_FEEDBACK_FEEDBACK_ID_NODE = "id"
    const val FIREBASE_MUISC_FEEDBACK_DESCRIPTION_NODE = "description"
    const val FIREBASE_MUISC_FEEDBACK_TITLE_NODE = "title"
}
