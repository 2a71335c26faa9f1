package m.mifan.acase.core

/**
 * status is one of SD_STATE_*; used, free and total are the sizes the camera gives, and the
 * *Format and *Unit fields hold them as shown to the user.
 */
class SdcardInfo(val status: Int, val used: Int, val free: Int, val total: Int) {
    /**
     * Empty until set; the constructor fills in only the raw sizes.
     */
    var totalFormat = ""
    var freeFormat = ""
    var usedFormat = ""
    var totalUnit = ""
    var usedUnit = ""
    var freeUnit = ""
}
