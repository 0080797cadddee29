package jetbrains.youtrack.core.job

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.core.configuration.IntParameter
import mu.KLogging

/** A background job of this server instance. */
abstract class LocalJob(val description: String) {
    abstract fun execute()

    override fun toString() = description
}

/** Jobs of one group (equal keys) never run at the same time. */
class JobExclusionGroup(keys: Array<String>) {
    private val keys = keys.toList()

    /**
     * Equal by key list, order included: keys a, b and keys b, a are different groups.
     */
    override fun equals(other: Any?) = other is JobExclusionGroup && other.keys == keys
    override fun hashCode() = keys.hashCode()
    override fun toString() = keys.joinToString()
}

/** A pool of daemon threads named after the pool. */
abstract class AbstractJobThreadPool(name: String, maxPoolSize: IntParameter) : Executor {
    private val count = AtomicInteger()
    /**
     * The size is read once, at construction. Values below 1 become 1, since a fixed pool needs at
     * least one thread.
     */
    private val executor = Executors.newFixedThreadPool(maxOf(1, maxPoolSize.value)) { task ->
        Thread(task, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
    }

    override fun execute(command: Runnable) = executor.execute(command)
}

/**
 * Runs jobs on a thread pool. Jobs submitted exclusively run one after another within their
 * group, and a job whose group already has a job waiting to start is dropped (the waiting one
 * does the same work).
 */
abstract class AbstractLocalJobProcessor<J : LocalJob>(private val threadPool: AbstractJobThreadPool) {
    private val lanes = ConcurrentHashMap<JobExclusionGroup, CompletableFuture<Unit>>()
    private val waiting: MutableSet<JobExclusionGroup> = ConcurrentHashMap.newKeySet()

    /** Starts [job]; one queued inside a transaction starts once that transaction has committed. */
    fun queue(job: J) = afterCommit { threadPool.execute { run(job) } }

    /** Starts [job] after the jobs of its [group]; inside a transaction, and its group marked waiting, once that has committed. */
    fun submitExclusively(job: J, group: JobExclusionGroup) = afterCommit {
        // add fails while the group already has a job waiting to start, and then this job is
        // dropped.
        if (!waiting.add(group)) return@afterCommit
        // compute chains onto the group's last future atomically. Jobs of a group therefore run in
        // submission order, each after the previous one has finished.
        lanes.compute(group) { _, previous ->
            (previous ?: CompletableFuture.completedFuture(Unit)).thenApplyAsync({
                // Cleared before running, so a job submitted during this run queues behind it
                // instead of being dropped.
                waiting.remove(group)
                run(job)
            }, threadPool)
        }
    }

    private fun afterCommit(start: () -> Unit) {
        val session = TransientEntityStore.threadSession
        // Outside a transaction the job starts at once.
        if (session != null) session.afterCommit(start) else start()
    }

    /**
     * Exceptions are logged, not rethrown. A failing job thus completes its future normally, and
     * later jobs of its group still run.
     */
    private fun run(job: J) {
        try {
            job.execute()
        } catch (e: Exception) {
            logger.error(e) { "Job '$job' failed" }
        }
    }

    companion object : KLogging()
}
