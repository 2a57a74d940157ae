// Stand-in for the progress4j API, which no registry here serves: only the members this library calls.
package dev.progress4j.api

/** A snapshot of how far a task has got: [completed] of [expectedTotal] [units], or an unknown total of -1. */
interface ProgressReport {
    val message: String?
    val expectedTotal: Long
    val completed: Long
    val units: Units

    enum class Units { ABSTRACT_CONSISTENT, BYTES }

    /** Receives progress reports. */
    fun interface Tracker {
        fun report(progress: ProgressReport)
    }

    /** Something that can report its progress to a [Tracker]. */
    interface Trackable {
        fun trackProgressWith(tracker: Tracker): Trackable
    }

    fun withExpectedTotal(expectedTotal: Long): ProgressReport = create(message, expectedTotal, completed, units)

    fun withIncremented(amount: Long): ProgressReport = create(message, expectedTotal, completed + amount, units)

    fun mutableReport(): MutableProgressReport = Report(message, expectedTotal, completed, units)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(message: String?, expectedTotal: Long, completed: Long = 0, units: Units = Units.ABSTRACT_CONSISTENT): ProgressReport =
            Report(message, expectedTotal, completed, units)

        @JvmStatic
        fun createIndeterminate(message: String?): ProgressReport = create(message, -1)
    }
}

/** A report whose total and count can be changed in place. */
interface MutableProgressReport : ProgressReport {
    override var expectedTotal: Long
    fun increment(amount: Long)
}

private data class Report(
    override val message: String?,
    override var expectedTotal: Long,
    override var completed: Long,
    override val units: ProgressReport.Units,
) : MutableProgressReport {
    override fun increment(amount: Long) {
        completed += amount
    }
}
