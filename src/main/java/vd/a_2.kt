package vd

/**
 * Always wraps an IllegalAccessException; the message comes from the cause's toString.
 */
class a_2(cause: IllegalAccessException) : Exception(cause)
