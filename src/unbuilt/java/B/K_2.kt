/*
 * Dispatches one two-argument callback to one of six bodies chosen by switchId, reading its
 * captured values from the four untyped arg fields. Each body casts those fields to its own types,
 * so a K_2 works only when it is built with the argument layout its switchId body expects; the
 * secondary constructor fixes that layout for body 2. The bodies cover an alpha-animated content
 * layout, customer-info and user-change callbacks that log and update shared managers, turning
 * resolved receipt tokens into a map of transactions, and two zip extra-field readers that write
 * parsed values into holder objects.
 */
package B

import Bb.I1_2
import Bb.Y1_2
import Bb.b1_2

import C.I0_2
import C.M0_2
import C.R0_2
import C.S0_2
import C.U0_2

import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData

import java.io.IOException

import k0.r0_2

/**
 * Holder shared by several two-argument lambdas; [switchId] selects which body runs.
 */
class K_2(
    @JvmField val arg0: Any?,
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    @JvmField val arg3: Any?,
    @JvmField val switchId: Int
) : kotlin.jvm.internal.r_2<Any?>(2), Function2<Any?, Any?, Any?> {

    /**
     * Maps function to arg0, list to arg1, data to arg2 and function1 to arg3 with switchId 2,
     * which is the layout onTokensResolved casts against.
     */
    constructor(
        owner: Fb.h_2,
        function: Function1<*, *>,
        list: List<*>,
        data: UserData,
        function1: Function1<*, *>
    ) : this(function, list, data, function1, 2)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Any switchId other than 0 to 4 falls to the else branch. An argument of the wrong type
        // throws ClassCastException from the casts.
        when (this.switchId) {
            0 -> {
                renderContent(p1 as k0.o, (p2 as Number).toInt())
                return Unit
            }

            1 -> {
                onCustomerInfoReceived(p1 as Bb.v_2, p2 as Boolean)
                return Unit
            }

            2 -> {
                onTokensResolved(p1 as Map<Any?, Any?>, p2 as Map<Any?, Any?>)
                return Unit
            }

            3 -> {
                readNtfsExtra((p1 as Number).toInt(), (p2 as Number).toLong())
                return Unit
            }

            4 -> {
                readExtendedTimestamp((p1 as Number).toInt(), (p2 as Number).toLong())
                return Unit
            }

            else -> {
                onUserCustomerInfo(p1 as Bb.v_2, p2 as Boolean)
                return Unit
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun renderContent(composer: k0.o, changed: Int) {
        val targetState = this.arg2
        val empty = k0.n_2.a
        val zero = 0
        val composerImpl = composer as k0.t_2
        // Bits of changed decide whether this pass does the work. When N returns false, the else
        // branch calls Q and nothing below runs.
        if (composerImpl.N(changed and 1, (changed and 3) != 2)) {
            val transition = this.arg0 as M0_2
            val spec = f_2(this.arg1 as C.E_2, 1)
            val converter: U0_2 = C.f_2.j
            val seeking = transition.g()
            val state: S0_2 = transition.a
            var current: Any?
            if (!seeking) {
                composerImpl.W(1666599280)
                val changedTransition = composerImpl.f(transition)
                current = composerImpl.K()
                if (changedTransition || current === empty) {
                    // Read the current state without registering a snapshot read observation.
                    val snapshot = k8.A_2.d()
                    val readObserver = snapshot?.e()
                    val previous = k8.A_2.p(snapshot)
                    try {
                        current = state.p()
                    } finally {
                        // Restoring in finally brings back the previous snapshot state even when p
                        // throws.
                        k8.A_2.s(snapshot, previous, readObserver)
                    }
                    composerImpl.h0(current)
                }
                composerImpl.p(false)
            } else {
                composerImpl.W(1666853325)
                composerImpl.p(false)
                current = state.p()
            }
            composerImpl.W(1378811975)
            // The start value is 1.0f only when the current state equals the arg2 target, and 0.0f
            // otherwise.
            val initialAlpha = if (current == targetState) 1.0f else 0.0f
            composerImpl.p(false)

            val changedTarget = composerImpl.f(transition)
            var targetHolder = composerImpl.K()
            // The holders from J_2 are cached per transition, so a new transition recreates them.
            // Variant 0 supplies the target compared below, and variant 1 supplies the segment
            // passed to spec.
            if (changedTarget || targetHolder === empty) {
                targetHolder = k0.b_2.p(J_2(transition, 0))
                composerImpl.h0(targetHolder)
            }
            val value = (targetHolder as k0.c1_2).value
            composerImpl.W(1378811975)
            val targetAlpha = if (value == targetState) 1.0f else 0.0f
            composerImpl.p(false)

            val changedSegment = composerImpl.f(transition)
            var segmentHolder = composerImpl.K()
            if (changedSegment || segmentHolder === empty) {
                segmentHolder = k0.b_2.p(J_2(transition, 1))
                composerImpl.h0(segmentHolder)
            }
            // R0_2.c animates between the two alphas. For example, if the current state equals
            // arg2 and the target does not, the value goes from 1.0f to 0.0f, a fade-out.
            val animation: I0_2 = R0_2.c(
                transition,
                initialAlpha,
                targetAlpha,
                spec.invoke((segmentHolder as k0.c1_2).value, composerImpl, zero) as C.E_2,
                converter,
                composerImpl,
                0
            )

            val modifier = w0.o.a
            val changedAnimation = composerImpl.f(animation)
            var layerBlock = composerImpl.K()
            // The layer block is rebuilt only when the animation object changes.
            if (changedAnimation || layerBlock === empty) {
                layerBlock = A0.n_2(animation, 4)
                composerImpl.h0(layerBlock)
            }
            val layerModifier = androidx.compose.ui.graphics.a_2.a(modifier, layerBlock as Function1<Any?, Unit>)
            val content = this.arg3 as s0.c_2
            val measurePolicy = K.p_2.d(w0.c_2.a, false)
            val compositeKeyHash = composerImpl.T.hashCode()
            val locals: r0_2 = composerImpl.l()
            val materialized = w0.a_2.c(composerImpl, layerModifier)
            val nodeFactory = V0.j_2.b
            // a0 opens the node and the final p(true) closes it. S selects between creating a node
            // through nodeFactory and reusing the existing one via k0.
            composerImpl.a0()
            if (composerImpl.S) {
                composerImpl.k(nodeFactory)
            } else {
                composerImpl.k0()
            }
            k0.b_2.w(measurePolicy, composerImpl, V0.j_2.f)
            k0.b_2.w(locals, composerImpl, V0.j_2.e)
            val setCompositeKeyHash = V0.j_2.g
            // The composite hash is written only when inserting or when the value in the current
            // slot differs from it.
            if (composerImpl.S || composerImpl.K() != compositeKeyHash) {
                A1.c_2.r(compositeKeyHash, composerImpl, compositeKeyHash, setCompositeKeyHash)
            }
            k0.b_2.w(materialized, composerImpl, V0.j_2.d)
            // Content receives the fixed arg2 target, not the animated value.
            content.invoke(targetState, composerImpl, zero)
            composerImpl.p(true)
        } else {
            composerImpl.Q()
        }
    }

    /**
     * Order matters here: the I1_2 task goes to purchases.g before Y1_2.e runs, and the arg2
     * callback fires last.
     */
    private fun onCustomerInfoReceived(customerInfo: Bb.v_2, flag: Boolean) {
        val purchases = this.arg0 as Y1_2
        purchases.g(I1_2(this.arg3 as d0.n_2, customerInfo, flag, 0))
        Y1_2.e(purchases, customerInfo, this.arg1 as String)
        (this.arg2 as Function0<*>).invoke()
    }

    @Suppress("UNCHECKED_CAST")
    private fun onTokensResolved(tokensToSkusMap: Map<Any?, Any?>, errors: Map<Any?, Any?>) {
        // All error keys are joined with newlines into one log message.
        if (!errors.isEmpty()) {
            val joinToString = errors.keys.joinToString("\n")
            val f = Mb.F_2.AMAZON_ERROR
            val message = Ec.e_2(f, joinToString, 1)
            // The switch map turns the category ordinal into a log level. Debug, warn and info
            // entries invoke message only when the configured level in Mb.n_2.a is at or below
            // that level. Cases 2, 6, 12 and 14 always go to g.
            when (Mb.H_2.`$SwitchMap$Mb$F_2`[f.ordinal]) {
                1, 5, 8, 9 -> {
                    val level = Bb.d0_2.DEBUG
                    val handler = Mb.I_2.a
                    if (Mb.n_2.a.compareTo(level) <= 0) {
                        handler.n(A1.c_2.h(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                    }
                }
                2, 6, 12, 14 -> Mb.I_2.a.g(message.invoke() as String, null)
                3, 10, 11, 13 -> {
                    val level = Bb.d0_2.WARN
                    val handler = Mb.I_2.a
                    if (Mb.n_2.a.compareTo(level) <= 0) {
                        handler.e(A1.c_2.h(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                    }
                }
                4, 7 -> {
                    val level = Bb.d0_2.INFO
                    val handler = Mb.I_2.a
                    if (Mb.n_2.a.compareTo(level) <= 0) {
                        handler.p(A1.c_2.h(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                    }
                }
                else -> {}
            }
        }
        // With no resolved tokens, the arg0 callback gets an InvalidReceiptError and arg3 is never
        // called.
        if (tokensToSkusMap.isEmpty()) {
            val error = b1_2(
                Bb.c1_2.InvalidReceiptError,
                "Error fetching purchase history. All receipts are invalid."
            )
            (this.arg0 as Function1<Any?, Any?>).invoke(error)
            return
        }

        val receiptList = this.arg1 as List<Receipt>
        val userData = this.arg2 as UserData
        val receiptMap = ArrayList<Pair<Any?, Any?>>()
        for (receipt in receiptList) {
            val map3: Pair<Any?, Any?>?
            val marketplace = tokensToSkusMap[receipt.receiptId] as String?
            if (marketplace == null) {
                val f = Mb.F_2.AMAZON_ERROR
                val message = Fb.g_2(f, 1)
                when (Mb.H_2.`$SwitchMap$Mb$F_2`[f.ordinal]) {
                    1, 5, 8, 9 -> {
                        val level = Bb.d0_2.DEBUG
                        val handler = Mb.I_2.a
                        if (Mb.n_2.a.compareTo(level) <= 0) {
                            handler.n(A1.c_2.h(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                        }
                    }
                    2, 6, 12, 14 -> Mb.I_2.a.g(message.invoke() as String, null)
                    3, 10, 11, 13 -> {
                        val level = Bb.d0_2.WARN
                        val handler = Mb.I_2.a
                        if (Mb.n_2.a.compareTo(level) <= 0) {
                            handler.e(A1.c_2.h(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                        }
                    }
                    4, 7 -> {
                        val level = Bb.d0_2.INFO
                        val handler = Mb.I_2.a
                        if (Mb.n_2.a.compareTo(level) <= 0) {
                            handler.p(A1.c_2.h(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                        }
                    }
                    else -> {}
                }
                map3 = null
            } else {
                val transaction = P4.x_2.K(
                    receipt,
                    marketplace,
                    null,
                    sc.C_2.UNSPECIFIED_STATE,
                    userData
                )
                val receiptId = receipt.receiptId
                // The map key is Mb.I_2.p(receiptId), not the raw receipt id.
                map3 = Pair(Mb.I_2.p(receiptId), transaction)
            }
            val pair = map3
            if (pair != null) {
                receiptMap.add(pair)
            }
        }
        val factory = this.arg3 as Function1<Any?, Any?>
        // toMap keeps the last pair for a duplicate key. For example, with three receipts of which
        // one is unresolved, arg3 receives a map with two entries.
        factory.invoke(receiptMap.toMap())
    }

    /** Parses the NTFS extra attribute (tag 0x0001). */
    @Suppress("UNCHECKED_CAST")
    private fun readNtfsExtra(headerId: Int, size: Long) {
        val source = this.arg1 as ag.D_2
        // Headers other than 1 are ignored, and nothing is read from source.
        if (headerId == 1) {
            val modified = this.arg0 as kotlin.jvm.internal.I_2<Any?>
            // A non-null value in the arg0 holder means this tag was already seen in the same
            // extra field.
            if (modified.a != null) {
                throw IOException("bad zip: NTFS extra attribute tag 0x0001 repeated")
            }
            // The size must be exactly 24 bytes to cover the three j reads that follow.
            if (size != 24L) {
                throw IOException("bad zip: NTFS extra attribute tag 0x0001 size != 24")
            }
            // The values are stored in a fixed order: first into arg0, then arg2, then arg3.
            modified.a = source.j()
            (this.arg2 as kotlin.jvm.internal.I_2<Any?>).a = source.j()
            (this.arg3 as kotlin.jvm.internal.I_2<Any?>).a = source.j()
        }
    }

    /** Parses the extended timestamp extra field (0x5455); flag bits select which times follow. */
    @Suppress("UNCHECKED_CAST")
    private fun readExtendedTimestamp(headerId: Int, size: Long) {
        val source = this.arg0 as ag.l_2
        if (headerId == 21589) {
            // required counts the flag byte plus 4 bytes for each timestamp flagged present.
            var required = 1L
            if (size < 1L) {
                throw IOException("bad zip: extended timestamp extra too short")
            }
            val flags = source.readByte().toInt()
            val boolean = (flags and 1) == 1
            val boolean2 = (flags and 2) == 2
            val boolean3 = (flags and 4) == 4
            if (boolean) {
                required = 5L
            }
            if (boolean2) {
                required += 4L
            }
            // Example: flags 7 sets all three bits, so required is 1 + 4 + 4 = 9 and size must be
            // at least 13. Flags 4 alone needs a size of 5.
            if (size < (if (boolean3) required + 4L else required)) {
                throw IOException("bad zip: extended timestamp extra too short")
            }
            // Only the flagged timestamps are read, in bit order, into arg1, arg2 and arg3.
            // Holders for unflagged times keep their previous values.
            if (boolean) {
                (this.arg1 as kotlin.jvm.internal.I_2<Any?>).a = source.X()
            }
            if (boolean2) {
                (this.arg2 as kotlin.jvm.internal.I_2<Any?>).a = source.X()
            }
            if (boolean3) {
                (this.arg3 as kotlin.jvm.internal.I_2<Any?>).a = source.X()
            }
        }
    }

    private fun onUserCustomerInfo(customerInfo: Bb.v_2, flag: Boolean) {
        val manager = this.arg0 as qc.h_2
        val previousUserId = this.arg2 as String
        val userId = this.arg3 as String
        // Holding the manager lock keeps the log and the user-id updates from interleaving with
        // other code that locks on manager. The chained arg1 call after the block runs once the
        // lock is released.
        synchronized(manager) {
            val f = Mb.F_2.USER
            val message = I1_2(f, userId, flag, 6)
            when (Mb.H_2.`$SwitchMap$Mb$F_2`[f.ordinal]) {
                1, 5, 8, 9 -> {
                    val level = Bb.d0_2.DEBUG
                    val handler = Mb.I_2.a
                    if (Mb.n_2.a.compareTo(level) <= 0) {
                        handler.n("[Purchases] - " + level.name, message.invoke() as String)
                    }
                }
                2, 6, 12, 14 -> Mb.I_2.a.g(message.invoke() as String, null)
                3, 10, 11, 13 -> {
                    val level = Bb.d0_2.WARN
                    val handler = Mb.I_2.a
                    if (Mb.n_2.a.compareTo(level) <= 0) {
                        handler.e("[Purchases] - " + level.name, message.invoke() as String)
                    }
                }
                4, 7 -> {
                    val level = Bb.d0_2.INFO
                    val handler = Mb.I_2.a
                    if (Mb.n_2.a.compareTo(level) <= 0) {
                        handler.p("[Purchases] - " + level.name, message.invoke() as String)
                    }
                }
                else -> {}
            }
            // previousUserId is cleared from b and c before userId is stored. Then h and d receive
            // both ids, and h.i runs last.
            manager.b.d(previousUserId)
            manager.e(userId)
            manager.c.y(previousUserId)
            manager.f(userId)
            manager.b.c(customerInfo, userId)
            manager.h(previousUserId, userId)
            manager.d(previousUserId, userId)
            manager.h.i()
        }
        (this.arg1 as K_2).invoke(customerInfo, flag)
    }
}
