/*
 * A component entry wraps a source, and the source wraps the provider that yields the component.
 */
package components

import providers.ValueProvider

class ComponentSource(val provider: ValueProvider)

class ComponentEntry(val source: ComponentSource)
