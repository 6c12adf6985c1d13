/*
 * Wraps one key object and returns that same object from a().
 */
package W3

class J0_2(val key: Any) : M0_2() {
    override fun a(): Any {
        return key
    }
}
