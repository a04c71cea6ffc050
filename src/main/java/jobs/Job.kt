/*
 * Wraps the runnable that holds a job's work.
 */
package jobs

class Job(val runnable: Runnable)
