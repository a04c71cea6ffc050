/*
 * Keeps a reference to one VideoSetup and has no behavior of its own.
 */
package retry

import video.VideoSetup

class RetryTask(val setup: VideoSetup)
