/*
 * Checks that MobileDiagnosticLog, once initialised with the application context, writes
 * level-tagged lines with a date-stamped prefix to diagnostic.log in the files directory. It also
 * checks that a throwable passed to error appears on the next line, and that the file moves to
 * diagnostic.log.1 once it grows past 512 KiB.
 */
package com.allalia.mobile.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MobileDiagnosticLogTest {
    @Test
    fun linesLandInTheLogFileOfTheFilesDir() {
        val context = RuntimeEnvironment.getApplication()
        MobileDiagnosticLog.init(context)

        MobileDiagnosticLog.info("log-test info line")
        MobileDiagnosticLog.warn("log-test warn line")
        MobileDiagnosticLog.error("log-test error line", IllegalStateException("log-test cause"))

        // The filter on the log-test marker leaves out any other lines in the shared log. The
        // error call yields two matching lines, its own and the exception header, which gives four
        // in total.
        val lines = File(context.filesDir, "diagnostic.log").readLines().filter { "log-test" in it }
        assertEquals(4, lines.size)
        assertTrue(lines[0], lines[0].matches(Regex("^\\d{4}-\\d\\d-\\d\\dT\\S+ I log-test info line$")))
        assertTrue(lines[1], lines[1].endsWith(" W log-test warn line"))
        assertTrue(lines[2], lines[2].endsWith(" E log-test error line"))
        assertTrue(lines[3], lines[3].startsWith("java.lang.IllegalStateException: log-test cause"))

        // The file is bounded: past 512 KiB it moves to diagnostic.log.1 and a new one starts.
        val filler = "x".repeat(1000)
        // 600 lines of 1000 characters come to about 600 KB, more than the 524,288-byte limit, so
        // at least one move to diagnostic.log.1 must happen.
        repeat(600) { MobileDiagnosticLog.info(filler) }
        val current = File(context.filesDir, "diagnostic.log")
        assertTrue(File(context.filesDir, "diagnostic.log.1").length() > 512L * 1024L)
        assertTrue(current.length() in 1L..512L * 1024L)
    }
}
