/*
 * Wraps data with a success flag and code, defaulting to failure, -1.
 */
package m.mifan.acase.core

class DataResult<T>(val data:T, val success:Boolean=false, val code:Int=-1)
