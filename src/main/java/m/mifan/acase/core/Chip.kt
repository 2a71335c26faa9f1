package m.mifan.acase.core

/**
 * The camera family, told apart by the address of the camera's Wi-Fi gateway.
 */
enum class Chip {
    /**
     * None means the address matched neither camera family.
     */
    None, MStart, Hisi
}
