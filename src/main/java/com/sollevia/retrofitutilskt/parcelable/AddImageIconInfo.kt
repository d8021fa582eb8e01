package com.sollevia.retrofitutilskt.parcelable

/**
 * List item for the "add image" cell.
 */
class AddImageIconInfo
