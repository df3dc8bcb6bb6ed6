/*
 * Pairs a product ID with an ownership ID, and instances compare by reference.
 */
package com.evvaren.instructionmanualapp.model

class ProductOwnershipPair(val productId: Long, val ownershipId: Long)
