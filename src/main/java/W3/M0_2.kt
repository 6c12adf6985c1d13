/*
 * Base of the key wrappers J0_2 and K0_2: a() returns the wrapped object.
 */
package W3

abstract class M0_2 {
    abstract fun a(): Any
}
