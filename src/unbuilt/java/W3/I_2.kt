/*
 * Runs one of several unrelated callback bodies, chosen by the kind code fixed at construction.
 * Each call casts x, target and arg to the types its branch expects, then runs that branch. The
 * secondary constructors fix kinds 10, 9 and 16. Most branches return Unit. Kind 0 and the default
 * branch return whatever their last call yields.
 */
package W3

import Bb.A1_2
import Bb.E1_2
import android.app.Activity
import com.android.billingclient.api.Purchase
import java.io.File
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Lambda

// Several unrelated one-argument lambda bodies share this class; [kind] selects which one runs.
class I_2(val kind: Int, val target: Any?, val arg: Any?) : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Kind 10 receives a map and tells f whether any value carries the token s.
     */
    constructor(f: Function1<*, *>, s: String) : this(10, f, s)
    /**
     * Kind 9 puts list ahead of each received list before passing the joined list on.
     */
    constructor(f: Function1<*, *>, list: List<*>) : this(9, f, list)
    /**
     * Kind 16 reports granted only when state.o() also returns true.
     */
    constructor(f: Function1<*, *>, state: qc.h_2) : this(16, f, state)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(x: Any?): Any? {
        // Any kind outside 0..18 falls to the last branch and runs the popup code. A target or arg
        // of the wrong type makes its cast throw ClassCastException.
        return when (kind) {
            0 -> {
                val states = x as j_2?
                val loadType = target as E_2
                // With no states, D_2.f is the starting value and mediator stays null.
                val current = states?.d ?: D_2.f
                val mediator: D_2? = states?.e
                // Each of the three load-type ordinals picks a different second argument for
                // D_2.a. Any other ordinal throws.
                val updated = when (loadType.ordinal) {
                    0 -> D_2.a(current, 6)
                    1 -> D_2.a(current, 5)
                    2 -> D_2.a(current, 3)
                    else -> throw gf.p_2(0)
                }
                w7.j_2.k(arg as w7.j_2?, states, updated, mediator)
            }
            1 -> {
                val th = x as Throwable?
                val completer = target as x1.h_2

                if (th != null) {
                    // Cancellation is not passed on as a failure. It only marks the completer
                    // through d and tries to cancel its future.
                    if (th is CancellationException) {
                        completer.d = true
                        val future = completer.b
                        // The three fields are cleared only when a future exists and its
                        // cancel(true) reports success. Otherwise they stay set.
                        if (future != null && future.b.cancel(true)) {
                            completer.a = null
                            completer.b = null
                            completer.c = null
                        }
                    } else {
                        completer.b(th)
                    }
                } else {
                    // A null throwable means normal completion, so the value from arg's A() goes
                    // to the completer.
                    completer.a((arg as Ef.K_2).A())
                }
                Unit
            }
            2 -> {
                val entryName = x as String?

                if (entryName == (target as File).name) {
                    val channel = arg as Gf.y_2
                    val sent = channel.d.l(Unit)
                    if (sent is Gf.p_2) {
                        // The non-blocking send failed; fall back to a blocking send.
                        Ef.G_2.E(EmptyCoroutineContext, Gf.s_2(channel, Unit, null))
                    }
                }
                Unit
            }
            3 -> {
                val cause = x as Throwable?
                (target as W0.z0_2).invoke(cause)

                val queue = (arg as Z8.A_2).d as Gf.j_2
                queue.n(cause, false)

                // Fail every message still waiting in the queue.
                do {
                    // The loop ends at the first null, so an empty queue completes nothing.
                    val message = Gf.q_2.a(queue.f())

                    // A null cause still fails each message, using a new CancellationException
                    // built here.
                    if (message != null) {
                        (message as d2.b0_2).b.Z(
                            cause ?: CancellationException("DataStore scope was cancelled before updateData could complete")
                        )
                    }
                } while (message != null)
                Unit
            }
            4 -> {
                val owner = target as ec.m_2
                val job = arg as Ef.K_2?
                synchronized(owner.e) {
                    // The slot is cleared only if it still holds this same job, so a different job
                    // stored there meanwhile is kept. Holding the lock on owner.e keeps the
                    // compare and the clear together.
                    if (owner.f === job) {
                        owner.f = null
                    }
                }
                Unit
            }
            5 -> {
                // The received token is passed to target's f.a along with arg's g field.
                val token = x as String
                (target as lc.i_2).f.a(token, (arg as sc.M_2).g)
                Unit
            }
            6 -> {
                // The received type is combined with the purchase, the remaining arguments left
                // null, and the result is handed to target.
                val type = x as Bb.Q0_2
                (target as B.i_2).invoke(
                    Q7.e_2.E(arg as Purchase?, type, null, null, null, null)
                )
                Unit
            }
            7 -> {
                val client = x as v5.a_2
                // target and arg may be null and are passed to e as they are.
                val launched = client.e(target as Activity?, arg as v5.e_2?)
                // A code of 0 in launched.a logs nothing. Any other code is logged with the result
                // attached.
                val result = if (launched.a == 0) null else launched

                if (result != null) {
                    // The intent is a constant, so the switch below always takes the same row of
                    // the ordinal table.
                    val intent = Mb.F_2.GOOGLE_ERROR
                    val message = A1_2(intent, result, 1)
                    // Values 1, 5, 8 and 9 log at debug. Values 2, 6, 12 and 14 go to g. Values 3,
                    // 10, 11 and 13 log at warn, and 4 and 7 at info. Any other value logs
                    // nothing.
                    when (Mb.H_2.`$SwitchMap$Mb$F_2`[intent.ordinal]) {
                        1, 5, 8, 9 -> {
                            val level = Bb.d0_2.DEBUG
                            val handler = Mb.I_2.a
                            // Output is written only when the threshold in Mb.n_2.a is at or below
                            // the level. The message text is built only inside this check.
                            if (Mb.n_2.a <= level) {
                                handler.n(A1.c_2.h(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                            }
                        }
                        // This path has no threshold check, so the message is always built and
                        // passed to g.
                        2, 6, 12, 14 -> Mb.I_2.a.g(message.invoke() as String, null)
                        3, 10, 11, 13 -> {
                            val level = Bb.d0_2.WARN
                            val handler = Mb.I_2.a
                            if (Mb.n_2.a <= level) {
                                handler.e(A1.c_2.h(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                            }
                        }
                        4, 7 -> {
                            val level = Bb.d0_2.INFO
                            val handler = Mb.I_2.a
                            if (Mb.n_2.a <= level) {
                                handler.p(A1.c_2.h(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                            }
                        }
                        else -> {}
                    }
                }
                Unit
            }
            8 -> {
                val intent = Mb.F_2.PURCHASE
                // This branch uses the same level switch as kind 7, here with a fixed purchase
                // intent. After logging, target is always invoked with false.
                val message = Rb.e0_2(20, intent, arg as sc.l_2?)
                when (Mb.H_2.`$SwitchMap$Mb$F_2`[intent.ordinal]) {
                    1, 5, 8, 9 -> {
                        val level = Bb.d0_2.DEBUG
                        val handler = Mb.I_2.a
                        if (Mb.n_2.a <= level) {
                            handler.n(A1.c_2.h(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                        }
                    }
                    2, 6, 12, 14 -> Mb.I_2.a.g(message.invoke() as String, null)
                    3, 10, 11, 13 -> {
                        val level = Bb.d0_2.WARN
                        val handler = Mb.I_2.a
                        if (Mb.n_2.a <= level) {
                            handler.e(A1.c_2.h(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                        }
                    }
                    4, 7 -> {
                        val level = Bb.d0_2.INFO
                        val handler = Mb.I_2.a
                        if (Mb.n_2.a <= level) {
                            handler.p(A1.c_2.h(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                        }
                    }
                    else -> {}
                }

                (target as E1_2).invoke(false)
                Unit
            }
            9 -> {
                // The constructor's list comes first: with arg [a] and x [b, c], target receives
                // [a, b, c].
                val inAppPurchases = x as List<Any?>
                (target as Function1<Any?, Any?>).invoke((arg as List<Any?>) + inAppPurchases)
                Unit
            }
            10 -> {
                val purchases = x as Map<*, *>
                // A null token matches only values whose e is null. An empty map gives false.
                val token = arg as String?
                val found = purchases.values.any { (it as sc.M_2).e == token }

                (target as Function1<Any?, Any?>).invoke(found)
                Unit
            }
            11 -> {
                val client = x as v5.a_2
                val owner = target as nc.c_2
                val type = (owner.h as nc.n_2).d
                // Any type other than INAPP or SUBS yields null, which then defaults to "inapp".
                val typeName = when (type) {
                    Bb.Q0_2.INAPP -> "inapp"
                    Bb.Q0_2.SUBS -> "subs"
                    else -> null
                }

                try {
                    // An lc.l_2 thrown here becomes a StoreProblemError passed to owner.i. Its
                    // text joins the exception's message and its cause's message, for example
                    // "timeout: null" when there is no cause.
                    nc.c_2.h(owner, client, typeName ?: "inapp", arg as Set<*>?, ea.h_2(owner, 21))
                } catch (e: lc.l_2) {
                    (owner.i as Function1<Any?, Any?>).invoke(
                        Bb.b1_2(Bb.c1_2.StoreProblemError, "${e.message}: ${e.cause?.message}")
                    )
                }
                Unit
            }
            12 -> {
                val unconsumedInApps = x as Map<Any?, Any?>
                val owner = target as nc.c_2
                // Map plus keeps the right-hand value on duplicate keys, so a received entry
                // replaces arg's entry for the same key.
                val received = (arg as Map<Any?, Any?>) + unconsumedInApps

                (owner.g as Function1<Any?, Any?>).invoke(received)
                Unit
            }
            13 -> {
                val config = x as Bb.j0_2
                val result = arg as Jc.b_2
                val placementId = target as String
                val placements = config.c
                val offering: Bb.f0_2?

                if (placements != null) {
                    val byPlacement = placements.b as Map<*, *>
                    // An absent key and a key mapped to null both give a null offeringId here.
                    val offeringId = byPlacement[placementId] as String?
                    var chosen = if (offeringId != null) config.a(offeringId) else null
                    val fallbackId = placements.a
                    val fallback = if (fallbackId != null) config.a(fallbackId) else null
                    // containsKey tells those two cases apart. Only an absent key may use the
                    // fallback id from placements.a.
                    val containsKey = byPlacement.containsKey(placementId)
                    // A placement mapped to no usable offering does not fall back.
                    if (chosen == null) {
                        chosen = if (containsKey) null else fallback
                    }
                    // A chosen offering still passes through s with the placement id and config.d
                    // before use.
                    offering = if (chosen != null) i6.c_2.s(chosen, placementId, config.d) else null
                } else {
                    offering = null
                }

                // A found offering is handed to a coroutine together with a callback on result.
                // Otherwise the result succeeds with null at once.
                if (offering != null) {
                    val callback = oc.b_2(result, 1)
                    Ef.G_2.B(pc.f_2.b, null, null, pc.j_2(callback, offering, null), 3)
                } else {
                    result.a.success(null)
                }
                Unit
            }
            14 -> {
                val customerInfo = x as Map<*, *>
                val result = target as J8.c_2
                val transaction = arg as sc.M_2
                // Both productIdentifier entries take the first element of transaction.b.
                val productIdentifier = Pair("productIdentifier", transaction.b[0])
                val customerInfoPair = Pair("customerInfo", customerInfo)
                val transactionId = transaction.a
                // purchaseTime is sent both as raw milliseconds and, wrapped in a Date, as the
                // formatted purchaseDate.
                val purchaseTime = transaction.d
                val purchaseToken = transaction.e
                // The transaction id is used when present. Without one, the purchase token stands
                // in only for the one store type checked here, and other types report null.
                val identifier = if (transactionId == null) {
                    if (transaction.l == sc.D_2.AMAZON_PURCHASE) purchaseToken else null
                } else {
                    transactionId
                }

                result.E(
                    mapOf(
                        productIdentifier,
                        customerInfoPair,
                        Pair(
                            "transaction",
                            mapOf(
                                Pair("transactionIdentifier", identifier),
                                Pair("productIdentifier", transaction.b.first()),
                                Pair("purchaseDateMillis", purchaseTime),
                                Pair("purchaseDate", pc.f_2.a(Date(purchaseTime))),
                                Pair("purchaseToken", purchaseToken),
                                Pair("originalJson", transaction.i.toString()),
                                Pair("signature", transaction.h)
                            )
                        )
                    )
                )
                Unit
            }
            15 -> {
                // arg may be null and is passed to D2.e_2.Q as is.
                val customerInfo = x as Map<*, *>
                (target as J8.c_2).E(
                    mapOf(
                        Pair("result", D2.e_2.Q(arg as rc.h_2?)),
                        Pair("customerInfo", customerInfo)
                    )
                )
                Unit
            }
            16 -> {
                // The && short-circuits, so o() is not called when granted is false.
                val granted = x as Boolean
                (target as Function1<Any?, Any?>).invoke(granted && (arg as qc.h_2).o())
                Unit
            }
            // x.g combines x with arg, and the result goes to target's g0.
            17 -> {
                (target as V0.J_2).g0((x as w0.r_2).g(arg as w0.r_2?))
                Unit
            }
            // i receives target, two fixed zeros and arg's o.
            18 -> {
                (x as T0.b0_2).i(target as T0.c0_2?, 0, 0, (arg as w0.v_2).o)
                Unit
            }
            else -> {
                val popup = target as w1.u_2
                // The provider is set before j() runs, and the branch then returns a new w1.f_2.
                popup.setPositionProvider(arg as w1.x_2?)
                popup.j()
                w1.f_2()
            }
        }
    }
}
