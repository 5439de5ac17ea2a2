/*
 * Declares the callbacks a machine's live connection invokes, one for each kind of event it
 * receives. Every callback is passed the Machine the event belongs to.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.CollabRequest
import com.renralio.mob.data.DesktopEvent
import com.renralio.mob.data.Machine
import com.renralio.mob.data.Session

/** Callbacks for what arrives on a machine's live connection. */
interface MachineEvents {
    /**
     * Only the last three callbacks have default bodies, so an implementer must supply these
     * seven.
     */
    fun onSession(m: Machine, s: Session, before: Session?)
    fun onQueue(m: Machine, queued: Int)
    fun onSeed(m: Machine, sessions: List<Session>)
    fun onReset(m: Machine)
    fun onDeleted(m: Machine, id: String)
    fun onUnauthorized(m: Machine, token: String?)
    fun onLive(m: Machine, live: Boolean)
    /** The machine's settings were updated. No-op by default. */
    fun onSettings(m: Machine) {}
    /** A `collab` request update arrived. No-op by default. */
    fun onCollab(m: Machine, r: CollabRequest) {}
    /** A desktop event arrived for the machine. No-op by default. */
    fun onDesktopEvent(m: Machine, e: DesktopEvent) {}
}
