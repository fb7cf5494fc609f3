/*
 * Empty marker class with no state or behaviour.
 */
package payload

class Payload
