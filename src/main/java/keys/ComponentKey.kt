/*
 * A class with no state, so its instances differ only by identity.
 */
package keys

class ComponentKey
