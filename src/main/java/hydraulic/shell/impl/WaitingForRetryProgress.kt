package hydraulic.shell.impl

import dev.progress4j.api.MutableProgressReport
import dev.progress4j.api.ProgressReport

class WaitingForRetryProgress private constructor(
    private val r: MutableProgressReport,
    val statusCode: Int?,
) : MutableProgressReport by r {

    /**
     * The total is the delay in seconds, one unit per second waited.
     */
    constructor(delayInSeconds: Int, statusCode: Int?) : this(
        ProgressReport.create(
            "Download failed, waiting $delayInSeconds seconds to retry" +
                if (statusCode != null) " [HTTP $statusCode]" else "",
            delayInSeconds.toLong(),
        ).mutableReport(),
        statusCode,
    )

    // Reports progress once per second while counting up to the expected total.
    internal fun doWait(tracker: ProgressReport.Tracker) {
        // A report before each second waited, so a 3-second delay reports 0, 1 and 2 and ends at 3.
        for (i in 0 until expectedTotal) {
            tracker.report(this)
            Thread.sleep(1_000)
            increment(1)
        }
    }
}
