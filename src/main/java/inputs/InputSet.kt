/*
 * Wraps an entry registry, which may be null.
 */
package inputs

import processing.EntryRegistry

class InputSet(val entries: EntryRegistry?)
