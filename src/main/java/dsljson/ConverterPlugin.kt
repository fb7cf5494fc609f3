/*
 * Marker interface for converter plugin classes; it has no members of its own.
 */
package dsljson

interface ConverterPlugin
