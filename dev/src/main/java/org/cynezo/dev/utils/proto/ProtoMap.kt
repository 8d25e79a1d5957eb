package org.cynezo.dev.utils.proto

/**
 * Numbered fields of a service reply, as the image upload cache keeps them.
 */
class ProtoMap(val fields: Map<Int, Any>)
