package m.mifan.acase.core.upload

/**
 * Told how many of a request body's bytes have been written.
 */
interface Callback {
    /**
     * length is the body's contentLength, -1 when unknown.
     */
    fun onWriteProgress(writeSize: Long, length: Long)
}
