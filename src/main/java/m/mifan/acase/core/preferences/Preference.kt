package m.mifan.acase.core.preferences

/**
 * One row of a settings list. key is the command the camera knows the setting by; setValue is what
 * is sent to it after the user changed the row, and restore() puts the row back when the camera
 * refused the change.
 */
open class Preference {
    /**
     * Empty for rows that name no command.
     */
    var key = ""
    var title = ""
    var description = ""
    private var summaryText = ""

    /** The text shown under the title. */
    open val summary: String get() = summaryText

    fun setSummary(summary: String) {
        summaryText = summary
    }

    /**
     * By default the summary text itself is sent.
     */
    open val setValue: String get() = summaryText

    /**
     * Rows that keep no old value have nothing to put back.
     */
    open fun restore() {}

    interface PreferenceChangeEvent {
        /** The user changed the row's value or confirmed its action. */
        fun onPreferenceChange(preference: Preference)

        /** The user tapped a row that opens another page. */
        fun onPreferenceClick(preference: Preference)
    }
}

/** A choice of a list: the text shown, the value sent and an optional line under it. */
class Entry(val title: String, val value: String, val summary: String = "")

/** A group title between rows. */
class HeaderPreference(title: String) : Preference() {
    init {
        this.title = title
    }
}

/** A row that opens another page (Wi-Fi name or password). */
class ActionPreference : Preference()

class ListPreference(title: String, val entries: Array<Entry>, value: String) : Preference() {
    var value = value
        private set
    /**
     * Holds only the value before the last select(), so restore() undoes one change.
     */
    private var oldValue = value

    init {
        this.title = title
    }

    /**
     * -1 when value is not among the entries.
     */
    val selectedIndex: Int get() = entries.indexOfFirst { it.value == value }

    /**
     * index must lie within entries.
     */
    fun select(index: Int) {
        oldValue = value
        value = entries[index].value
    }

    /**
     * Falls back to the raw value when it matches no entry.
     */
    override val summary: String get() = entries.getOrNull(selectedIndex)?.title ?: value
    override val setValue: String get() = value

    override fun restore() {
        value = oldValue
    }
}

/**
 * on and off are what the camera is sent for checked and unchecked.
 */
class SwitchPreference(val on: String, val off: String, checked: Boolean) : Preference() {
    var checked = checked
        private set
    private var oldChecked = checked

    fun check(checked: Boolean) {
        oldChecked = this.checked
        this.checked = checked
    }

    override val setValue: String get() = if (checked) on else off

    override fun restore() {
        checked = oldChecked
    }
}

/** A level from 0 to max; the camera knows level n as "LEVELn". */
class SeekBarPreference(title: String, val max: Int, value: Int) : Preference() {
    var progress = value
        private set
    private var oldProgress = value

    init {
        this.title = title
    }

    /**
     * Like select(), this keeps one step to undo.
     */
    fun moveTo(progress: Int) {
        oldProgress = this.progress
        this.progress = progress
    }

    override val summary: String get() = progress.toString()
    override val setValue: String get() = "LEVEL$progress"

    override fun restore() {
        progress = oldProgress
    }
}

/** A text value; digits limits the characters allowed, maxLength (0: none) the length. */
class InputPreferences(title: String, value: String) : Preference() {
    var digits: String? = null
    var maxLength = 0
    var value = value
        private set
    private var oldValue = value

    init {
        this.title = title
    }

    fun input(value: String) {
        oldValue = this.value
        this.value = value
    }

    override val summary: String get() = value
    override val setValue: String get() = value

    override fun restore() {
        value = oldValue
    }
}

/** Formats the SD card named by cmd once the user confirmed tips. */
class SDCardPreference(title: String, val tips: String, cmd: String) : Preference() {
    init {
        this.title = title
        this.key = cmd
    }
}

/** Restores the camera's factory settings once the user confirmed tips. */
class ResetPreference(title: String, val tips: String, cmd: String) : Preference() {
    init {
        this.title = title
        this.key = cmd
    }
}

/**
 * Shows label as its summary; path names the storage it stands for.
 */
class StoragePreference(val label: String, val path: String) : Preference() {
    override val summary: String get() = label
}

/** Opens the about-device page; the other values name the menu values that page shows. */
class AboutPreference(
    val value: String,
    val fwVersion: String,
    val runningTime: String,
    val loginInfo0: String,
    val loginInfo1: String,
    val loginInfo2: String
) : Preference() {
    override val summary: String get() = value
}

/** Uploads a firmware file the user picks. */
class UploadPreference(title: String, description: String, cmd: String) : Preference() {
    init {
        this.title = title
        this.description = description
        this.key = cmd
    }
}
