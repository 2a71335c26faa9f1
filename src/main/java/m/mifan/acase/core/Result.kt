/*
 * A single flag telling whether an operation succeeded or not.
 */
package m.mifan.acase.core

class Result(val success: Boolean)
