/*
 * Carries an IllegalAccessException as the cause of a general Exception.
 */
package vd

class WrappedIllegalAccessException(cause: IllegalAccessException) : Exception(cause)
