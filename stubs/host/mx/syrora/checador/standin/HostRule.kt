// Host side of a run (stand-in for the phone and its backend): installs the stand-in keystore and
// starts the backend stand-in with its seed before the app starts, and resets them after.
package mx.syrora.checador.standin

import org.junit.rules.ExternalResource

class HostRule : ExternalResource() {
    override fun before() {
        StandInKeyStore.install()
        Backend.start()
        Backend.reset()
    }

    override fun after() {
        Backend.reset()
    }
}
