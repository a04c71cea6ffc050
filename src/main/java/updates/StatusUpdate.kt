/*
 * A class with no state, passed along only as a status update value.
 */
package updates

class StatusUpdate
