/*
 * Holds the Consumer that relayed events are given to.
 */
package relay

import support.Consumer

class Event

class EventRelay(val eventConsumer: Consumer)
