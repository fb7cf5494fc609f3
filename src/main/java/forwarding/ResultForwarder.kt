/*
 * Holds the ListListener that receives lists of results.
 */
package forwarding

import listeners.ListListener

class ResultForwarder(val listener: ListListener)
