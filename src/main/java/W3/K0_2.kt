/*
 * Stores a single key and hands back the identical object from a().
 */
package W3

class K0_2(val key: Any) : M0_2() {
    override fun a(): Any {
        return key
    }
}
