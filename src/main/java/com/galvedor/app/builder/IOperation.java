package com.galvedor.app.builder;

/**
 * An operation of an application distribution: an entry of its jar, at a path relative to the jar's root.
 */
interface IOperation {
}
