/*
 * Checks OwnedHalResources.cleanup against a fake Backend. The fixture's before-snapshot holds
 * ports 3, 4 and 20, config 30 and patch 40. The module adds the probe's tagged port 21, config 31
 * on that port, config 32 on port 4 with the tag's input handle, and patch 41 joining 31 and 32.
 * It also adds port 22, config 33 and patch 42, which belong to others. Cleanup has to remove only
 * the probe's additions, patches before configs before ports and only once. It must hold off while
 * streams may be open or the module cannot be read, report each refused removal, and treat a
 * changed epoch as the old instance being gone.
 */
package net.renvezo.homepodbridge.halprobe

import java.io.IOException
import net.renvezo.homepodbridge.halprobe.OwnedHalResources.Config
import net.renvezo.homepodbridge.halprobe.OwnedHalResources.Patch
import net.renvezo.homepodbridge.halprobe.OwnedHalResources.Port
import net.renvezo.homepodbridge.halprobe.OwnedHalResources.Snapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OwnedHalResourcesTest {
    /**
     * The tag's address and input handle are what mark a new port or config as the probe's.
     */
    private val tag = OwnedHalResources.Tag("HomePodBridgeDirect:n", 3, 4, 0x40000001, 0x60000001)
    private val before = Snapshot("10:5", listOf(Port(3, 0, ""), Port(4, 0, ""), Port(20, 11, "other")),
        listOf(Config(30, 20, 0)), listOf(Patch(40, listOf(30), listOf(30))))

    /** A module holding what the probe created next to what was there and what others added. */
    private inner class Module : OwnedHalResources.Backend {
        val calls = ArrayList<String>()
        var closed = true
        var epoch = "10:5"
        var dead = false
        // Port 21 carries the tag's address; port 22 has a different address, so it is not the
        // probe's.
        var ports = before.ports() + Port(21, 143, tag.address()) + Port(22, 11, "someone")
        // Config 31 sits on the tagged port and config 32 carries the tag's input handle. Config
        // 33 is on the same port as 32 but has handle 77, so it is left alone.
        var configs = before.configs() + Config(31, 21, 0) + Config(32, 4, tag.inputHandle()) + Config(33, 4, 77)
        // Patch 41 joins only owned configs. Patch 42 uses config 33 and the pre-existing config
        // 30, so it stays.
        var patches = before.patches() + Patch(41, listOf(31), listOf(32)) + Patch(42, listOf(33), listOf(30))

        override fun snapshot(): Snapshot {
            if (dead) throw IOException("Binder unavailable but original module still exists")
            return Snapshot(epoch, ports, configs, patches)
        }
        // Each removal is logged and applied, so the next snapshot no longer shows it and a second
        // cleanup finds nothing left to do.
        override fun removePatch(id: Int) { calls += "patch $id"; patches = patches.filter { it.id() != id } }
        override fun removeConfig(id: Int) { calls += "config $id"; configs = configs.filter { it.id() != id } }
        override fun disconnectPort(id: Int) { calls += "port $id"; ports = ports.filter { it.id() != id } }
        override fun streamsClosed() = closed
    }

    @Test fun onlyTaggedNewResourcesAreRemovedPatchesFirstAndOnlyOnce() {
        val module = Module()
        val resources = OwnedHalResources(module, before, tag)
        val result = resources.cleanup()
        // The expected order is the patch, then config 32 before config 31, then the port.
        assertEquals(listOf("patch 41", "config 32", "config 31", "port 21"), module.calls)
        assertTrue(result.complete())
        assertFalse(result.oldInstanceGone())
        assertEquals(emptyList<String>(), result.errors())
        // Others' config 33, patch 42 and port 22 stay; a second cleanup changes nothing.
        assertTrue(resources.cleanup().complete())
        assertEquals(4, module.calls.size)
        // Of the ports above 4, only the pre-existing 20 and the other party's 22 remain.
        assertEquals(listOf(20, 22), module.ports.map { it.id() }.filter { it > 4 })
    }

    @Test fun nothingIsRemovedWhileStreamsMayBeOpenOrTheModuleIsUnreadable() {
        val module = Module()
        val resources = OwnedHalResources(module, before, tag)
        // While streams may be open, cleanup reports incomplete and removes nothing.
        module.closed = false
        assertFalse(resources.cleanup().complete())
        module.closed = true
        module.dead = true
        val unreadable = resources.cleanup()
        assertFalse(unreadable.complete())
        // A snapshot failure becomes a single error string that begins with the exception's simple
        // class name.
        assertTrue(unreadable.errors().single().startsWith("IOException"))
        assertTrue(module.calls.isEmpty())
        module.dead = false
        // Once the module can be read again, the same instance completes its cleanup.
        assertTrue(resources.cleanup().complete())
    }

    @Test fun aRefusedRemovalLeavesCleanupIncompleteAndANewEpochMeansGone() {
        // Delegating to Module keeps every other backend call working, while every config removal
        // throws.
        val module = object : OwnedHalResources.Backend by Module() {
            override fun removeConfig(id: Int) = throw IllegalStateException("busy")
        }
        val failed = OwnedHalResources(module, before, tag).cleanup()
        assertFalse(failed.complete())
        // There is one error for each owned config, so cleanup went on to the second config after
        // the first one failed.
        assertEquals(listOf("IllegalStateException: busy", "IllegalStateException: busy"), failed.errors())
        // The epoch differs from the before-snapshot's "10:5" and nothing is left, as after a
        // restart of the module.
        val restarted = Module().apply { epoch = "11:9"; ports = emptyList(); configs = emptyList(); patches = emptyList() }
        val gone = OwnedHalResources(restarted, before, tag).cleanup()
        assertTrue(gone.complete() && gone.oldInstanceGone())
        // A changed epoch means nothing is removed from the new instance.
        assertTrue(restarted.calls.isEmpty())
    }
}
