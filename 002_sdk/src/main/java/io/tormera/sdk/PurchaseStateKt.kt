/*
 * Gives two text forms of a PurchaseState.
 */
package io.tormera.sdk

/**
 * Because the when is used as an expression, adding a state stops this from compiling until it
 * gets a branch.
 */
fun PurchaseState.stateNameFun() = when(this) {
  PurchaseState.PURCHASE_SUCCEEDED -> "PURCHASE_SUCCEEDED"
  PurchaseState.PURCHASE_PENDING -> "PURCHASE_PENDING"
}

/**
 * Lowercases the constant's name, so PURCHASE_PENDING gives "purchase_pending".
 */
fun PurchaseState.lowerCaseStateNameFun() = this.name.lowercase()
